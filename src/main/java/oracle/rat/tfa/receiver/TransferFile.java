/*
 * Receives one file over a connection by copying exactly the announced number of bytes into a
 * ".part" file beside the destination, then renaming it only when every byte arrived. When
 * logActivity is set, the received file is added to the metadata index, and a zip also starts a
 * ProcessCollection on a new thread. Any failure deletes the partial file and is logged.
 */
package oracle.rat.tfa.receiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import javax.json.Json;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Receives one file sent with "transferfile:<path>:<length>:<origin>": reads exactly length raw
 * bytes from the connection into clients/<from>/<file name>. With logActivity the file is also
 * recorded in the metadata index, and a received collection zip is processed.
 */
public class TransferFile implements Runnable {
  /**
   * Public and not set by the constructor, so it has to be assigned before run() starts.
   */
  public boolean logActivity;
  private final String from;
  private final String srcPath;
  private final String length;
  private final InputStream in;
  private final String reqFrom;

  public TransferFile(String from, String srcPath, String length, InputStream in, String reqFrom) {
    this.from = from;
    this.srcPath = srcPath;
    this.length = length;
    this.in = in;
    this.reqFrom = reqFrom;
  }

  public void run() {
    // Only the last name part of the sender's path is kept, so a second file with the same name
    // from the same host replaces the first.
    File dest = new File(RGlobal.clientDir(from), RGlobal.safe(new File(srcPath).getName()));
    File part = new File(dest.getPath() + ".part");
    try {
      long left = Long.parseLong(length.trim());
      dest.getParentFile().mkdirs();
      try (OutputStream out = new FileOutputStream(part)) {
        byte[] buf = new byte[8192];
        int n;
        // Each read is capped at the bytes still owed, so nothing past the announced length is
        // consumed; a length of 20000 reads at most 8192, then 8192, then 3616.
        while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) != -1) {
          out.write(buf, 0, n);
          left -= n;
        }
      }
      // Three cases count as a failed transfer: the stream ended early, an existing destination
      // could not be deleted, or the rename failed. The old destination is deleted first because
      // renameTo does not replace an existing file on every platform.
      if (left > 0 || (dest.exists() && !dest.delete()) || !part.renameTo(dest)) {
        throw new IOException("incomplete transfer, " + left + " bytes missing");
      }
      TFACLogger.logger.info("TransferFile: received " + srcPath + " from " + from + " into " + dest);
      if (logActivity) {
        MetadataIndexer.add(RGlobal.indexDir("metadataindex").getPath(), Collections.singletonList(MetadataIndexer.toDocument(
            Json.createObjectBuilder().add("data_type", "receivedfile").add("hostname", from).add("origin", reqFrom)
                .add("source_file", dest.getName()).add("source_path", dest.getPath()).add("size", dest.length())
                .add("timestamp", System.currentTimeMillis()).build())));
        if (dest.getName().endsWith(".zip")) {
          new Thread(new ProcessCollection(new Action("processcollection", new Host().getHostname().trim(), "Collector", dest.getPath())),
              "ProcessCollectionThread").start();
        }
      }
    } catch (IOException | RuntimeException e) {
      part.delete();
      TFACLogger.logger.error("TransferFile: failed to receive " + srcPath + " from " + from + ": " + e.getMessage());
    }
  }
}
