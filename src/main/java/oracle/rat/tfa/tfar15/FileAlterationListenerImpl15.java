/*
 * Turns lines appended to the watched files into newline-separated JSON records and ships them in
 * one batch per observer check. read adds records to batch and puts each file's next offset in
 * pending. onStop runs at the end of every check: it sends the batch, and only after a successful
 * send does it fold pending into offsets. A failed send keeps both, so the batch grows with the
 * next check's lines until a send succeeds. dumpFileList persists offsets, not pending, so a
 * restart resumes after the last delivered line.
 */
package oracle.rat.tfa.tfar15;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.Json;
import javax.net.ssl.SSLSocket;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationObserver;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Producer side of one watched folder: on each check it reads the whole new lines of the changed
 * files from their offsets and, at the end of the check, streams them to the receiver after
 * "transferdata" as JSON records {hostname, source_path, offset, msg}. Offsets move on only once
 * the batch was sent.
 */
public class FileAlterationListenerImpl15 extends FileAlterationListenerAdaptor {
  /**
   * Caps one read at 1 MiB. A longer backlog is taken in later checks, because the offset advances
   * only past the last newline read.
   */
  private static final int MAX_READ = 1 << 20;
  private final String receiver;
  private final int port;
  private final String key;
  private final String host = new Host().getHostname().trim();
  /**
   * Copied into a ConcurrentHashMap because the checkpoint timer thread iterates it in
   * dumpFileList while the monitor thread updates it.
   */
  private final Map<String, Long> offsets;
  private final Map<String, Long> pending = new HashMap<String, Long>();
  private final StringBuilder batch = new StringBuilder();

  public FileAlterationListenerImpl15(String receiver, int port, String key, Map<String, Long> offsets) {
    this.receiver = receiver;
    this.port = port;
    this.key = key;
    this.offsets = new ConcurrentHashMap<String, Long>(offsets);
  }

  @Override
  public void onFileCreate(File f) {
    // A newly created file always starts from byte 0, even if an offset was saved under the same
    // path.
    offsets.put(f.getPath(), 0L);
    read(f);
  }

  @Override
  public void onFileChange(File f) {
    read(f);
  }

  @Override
  public void onFileDelete(File f) {
    offsets.remove(f.getPath());
    pending.remove(f.getPath());
  }

  @Override
  public void onStop(FileAlterationObserver observer) {
    // The reset runs when nothing is waiting, or when the producer is still running, the
    // receiver's disk-quota flag is not set and send succeeds. The conditions short-circuit, so
    // send is never tried while stopping or while the quota is full.
    if (batch.length() == 0 || (FileMonitor15.keeprunning && !Boolean.TRUE.equals(RGlobal.kvBool.get("r.disk.quota.full")) && send())) {
      offsets.putAll(pending);
      batch.setLength(0);
      pending.clear();
    }
  }

  private void read(File f) {
    try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
      // Resumes from the pending offset of an unsent batch first, so lines already in batch are
      // not read again; otherwise from the committed offset, else 0.
      long off = pending.getOrDefault(f.getPath(), offsets.getOrDefault(f.getPath(), 0L));
      if (raf.length() < off) {
        off = 0; // truncated or replaced
      }
      // Example: length 5000 at offset 1000 reads 4000 bytes, never more than MAX_READ.
      byte[] buf = new byte[(int) Math.min(MAX_READ, raf.length() - off)];
      raf.seek(off);
      raf.readFully(buf);
      int start = 0;
      for (int i = 0; i < buf.length; i++) {
        if (buf[i] == '\n') {
          // The newline is excluded and a trailing CR is stripped, so CRLF and LF files give the
          // same msg.
          String msg = new String(buf, start, i - start, StandardCharsets.UTF_8).replaceFirst("\r$", "");
          // offset is the byte position where the line starts: off 100 with start 20 gives 120.
          batch.append(Json.createObjectBuilder().add("hostname", host).add("source_path", f.getPath())
              .add("offset", off + start).add("msg", msg).build()).append('\n');
          start = i + 1;
        }
      }
      // Only complete lines move the offset. A trailing partial line is read again, whole, on a
      // later check.
      pending.put(f.getPath(), off + start);
    } catch (IOException e) {
      TFACLogger.logger.debug("FileAlterationListenerImpl15: cannot read " + f + ": " + e.getMessage());
    }
  }

  private boolean send() {
    // A null socket is treated as an unreachable receiver. try-with-resources closes the socket
    // once the batch is written.
    try (SSLSocket s = SocketManager.getAuthenticatedSocketConnectionR(receiver, port, key)) {
      if (s == null) {
        TFACLogger.logger.debug("FileAlterationListenerImpl15: receiver " + receiver + " not reachable");
        return false;
      }
      OutputStream os = s.getOutputStream();
      // The header line names the sending host and announces the transfer before any record is
      // written.
      os.write((host + ":transferdata\n").getBytes(StandardCharsets.UTF_8));
      os.flush();
      Thread.sleep(500); // the receiver hands the raw stream to its TransferData reader first
      os.write(batch.toString().getBytes(StandardCharsets.UTF_8));
      os.flush();
      return true;
    } catch (Exception e) {
      TFACLogger.logger.error("FileAlterationListenerImpl15: sending to " + receiver + " failed: " + e.getMessage());
      return false;
    }
  }

  /**
   * A missing or unreadable file gives empty Properties, so callers fall back to their default
   * offsets.
   */
  static Properties load(File file) {
    Properties p = new Properties();
    if (file.exists()) {
      try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
        p.load(r);
      } catch (IOException e) {
        TFACLogger.logger.error("FileAlterationListenerImpl15: cannot read " + file + ": " + e.getMessage());
      }
    }
    return p;
  }

  /** Records the offsets of the files under dir in out (path=offset), keeping the other entries. */
  public void dumpFileList(File out, String dir) {
    // Locking on the class serialises the read, merge and write across all listener instances,
    // which share one output file.
    synchronized (FileAlterationListenerImpl15.class) {
      Properties p = load(out);
      // Only paths still in offsets are written. A file deleted since the last checkpoint keeps
      // its old entry in the output.
      for (Map.Entry<String, Long> e : offsets.entrySet()) {
        if (e.getKey().startsWith(dir)) {
          p.setProperty(e.getKey(), String.valueOf(e.getValue()));
        }
      }
      try (Writer w = Files.newBufferedWriter(out.toPath(), StandardCharsets.UTF_8)) {
        p.store(w, "producer file offsets");
      } catch (IOException e) {
        TFACLogger.logger.error("FileAlterationListenerImpl15: cannot write " + out + ": " + e.getMessage());
      }
    }
  }
}
