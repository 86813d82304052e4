/*
 * Runs on its own thread to copy one remote collection zip into the local repository. run calls
 * transfer and logs any failure to the collection log. transfer takes the file name and tag from
 * the remote path, checks that the repository is open and that the target stays inside it, and
 * then requests the bytes over one TLS connection. It reads exactly the announced length, and only
 * then sends the delete request on the same connection.
 */
package oracle.rat.tfa;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Pulls a collection zip that a remote node finished ("completeddiagcollection <path>:<length>")
 * into this node's repository under the same tag, then has the remote delete its copy.
 */
public class DiagCollectionTransfer implements Runnable {

  private final String host;
  private final String args;

  public DiagCollectionTransfer(String host, String args) {
    this.host = host;
    this.args = args;
  }

  public void run() {
    try {
      transfer(host, args);
    } catch (Exception e) {
      TFACLogger.collectionlogger.error("Transfer of " + args + " from " + host + " failed : " + e.getMessage());
    }
  }

  /**
   * args is "<zip path on host>:<length>". The zip is asked for with the root-port request
   * "doziptransfer:<file>:<tag>", whose reply is the raw bytes; then "dozipdelete:<file>:<tag>".
   */
  static void transfer(String host, String args) throws IOException {
    // In the documented form, "/r/t1/c.zip:1048576" gives file c.zip, tag t1 and 1048576 bytes.
    String[] parts = args.trim().split(Properties.TFAARGSEP);
    File remote = new File(parts[0].trim());
    long length = Long.parseLong(parts[1].trim());
    // The remote path must have a parent directory, because that directory's name becomes the tag.
    String file = remote.getName(), tag = remote.getParentFile().getName();
    RepositoryManager rm = RepositoryManager.getInstance();
    if (!rm.isRepositoryOpen()) throw new IOException("Repository is full and closed");
    File repo = new File(rm.getDirectory()).getCanonicalFile();
    // The canonical form resolves ".." and links. A tag of ".." therefore lands outside the
    // repository, and the check below rejects it.
    File target = new File(new File(repo, tag), file).getCanonicalFile();
    if (!target.toPath().startsWith(repo.toPath()) || target.equals(repo))
      throw new IOException("Path is outside the repository: " + target);
    // The result of mkdirs is not checked. A directory that could not be made shows up when the
    // output file is opened.
    target.getParentFile().mkdirs();
    SSLSocket socket = SocketManager.getSecureSocketConnection(host, Global.getSocketPort(), Properties.trustStore,
        Properties.trustStorePassword);
    if (socket == null) throw new IOException("Unable to connect to " + host);
    String me = new Host().getHostname().trim();
    // The target file is created, or emptied, before the request is sent. A failed transfer
    // therefore leaves a partial file, and the resources close in reverse order.
    try (SSLSocket s = socket; PrintWriter out = new PrintWriter(s.getOutputStream(), true);
        InputStream in = s.getInputStream(); OutputStream os = new BufferedOutputStream(new FileOutputStream(target))) {
      out.println(me + ":doziptransfer:" + file + ":" + tag);
      byte[] buf = new byte[8192];
      // Each read is capped at the bytes still owed, so nothing past the zip is consumed. For
      // 20000 bytes the reads are 8192, 8192 and 3616.
      for (long left = length; left > 0;) {
        int n = in.read(buf, 0, (int) Math.min(buf.length, left));
        // An early end of stream throws before the delete request, so the remote copy is kept.
        if (n < 0) throw new IOException("Connection closed after " + (length - left) + " of " + length + " bytes");
        os.write(buf, 0, n);
        left -= n;
      }
      // The delete is sent only after every byte has arrived, and no reply to it is awaited.
      out.println(me + ":dozipdelete:" + file + ":" + tag);
    }
    TFACLogger.collectionlogger.info("Copied " + file + " (" + length + " bytes) from " + host + " to " + target);
  }
}
