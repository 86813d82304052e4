/*
 * Sets up the real-time producer on the shared static monitor. It builds one commons-io observer
 * per parent folder of the scan file records, each with a listener seeded with that folder's
 * starting offsets. It also starts a daemon timer that checkpoints every listener's offsets. Each
 * run replaces the observers from an earlier run and cancels the timer registered earlier for the
 * same receiver. run never calls monitor.start.
 */
package oracle.rat.tfa.tfar15;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import com.sleepycat.persist.EntityCursor;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The collector's real-time producer: watches the real-time files (the ScanFileEntity records)
 * with the shared commons-io monitor and streams their new lines to the receiver. Offsets resume
 * from <internal>/producer_files.prop, checkpointed every 5 minutes, unless discardMonitor.
 */
public class FileMonitor15 implements Runnable {
  /**
   * Cleared to stop. run then returns at once, and listeners stop sending in onStop.
   */
  public static volatile boolean keeprunning = true;
  /**
   * Polls every 5000 ms. Being static, it is shared by every run and every receiver.
   */
  public static final FileAlterationMonitor monitor = new FileAlterationMonitor(5000);
  private static volatile Thread monitorThread;
  static {
    // The producer does not keep a stopping daemon alive.
    monitor.setThreadFactory(r -> {
      Thread t = new Thread(r, "FileMonitor15");
      t.setDaemon(true);
      // Records the thread so isRunning can test it. Each start of the monitor asks for a new
      // thread, so this field holds the latest one.
      monitorThread = t;
      return t;
    });
  }

  /** True while the monitor runs: from monitor.start() until monitor.stop() ends its thread. */
  public static boolean isRunning() {
    Thread t = monitorThread;
    return t != null && t.isAlive();
  }
  private static final long CHECKPOINT_MS = 300000;
  private final String receiver;
  private final int port;
  private final String key;
  private final boolean discardMonitor;

  public FileMonitor15(String receiver, int port, String key, boolean discardMonitor) {
    this.receiver = receiver;
    this.port = port;
    this.key = key;
    this.discardMonitor = discardMonitor;
  }

  private static File offsetsFile() {
    return new File(Properties.internalDir, "producer_files.prop");
  }

  public void run() {
    if (!keeprunning || receiver == null) {
      return;
    }
    try {
      // With discardMonitor the saved offsets are ignored, so every file starts at its current
      // end.
      java.util.Properties saved = discardMonitor ? new java.util.Properties() : FileAlterationListenerImpl15.load(offsetsFile());
      Map<File, Map<String, Long>> dirs = new HashMap<File, Map<String, Long>>();
      try (EntityCursor<ScanFileEntity> ec = DbManager.getInstance().getAllEntities(ScanFileEntity.class).entities()) {
        for (ScanFileEntity s : ec) {
          File f = new File(s.getFileName());
          // Records whose file no longer exists, or is not a regular file, are skipped.
          if (f.isFile()) {
            dirs.computeIfAbsent(f.getParentFile(), k -> new HashMap<String, Long>())
                .put(f.getPath(), Long.valueOf(saved.getProperty(f.getPath(), String.valueOf(f.length()))));
          }
        }
      }
      // Old observers are removed first, so a rerun does not watch the same folder twice.
      for (FileAlterationObserver o : observers()) {
        monitor.removeObserver(o);
      }
      for (Map.Entry<File, Map<String, Long>> e : dirs.entrySet()) {
        Set<String> names = new HashSet<String>();
        for (String p : e.getValue().keySet()) {
          names.add(new File(p).getName());
        }
        // The filter admits only the recorded file names, so other files and subfolders in the
        // folder raise no events.
        FileAlterationObserver o = new FileAlterationObserver(e.getKey(), f -> names.contains(f.getName()));
        o.addListener(new FileAlterationListenerImpl15(receiver, port, key, e.getValue()));
        // initialize snapshots the folder now, so files already present are not reported as
        // created on the first check; their seeded offsets apply instead.
        o.initialize();
        monitor.addObserver(o);
      }
      // Daemon timer: first run after 5 minutes, then every 5 minutes.
      Timer timer = new Timer("FileMonitor15Checkpoint", true);
      timer.schedule(new TimerTask() {
        public void run() {
          for (FileAlterationObserver o : observers()) {
            // Each listener writes only the paths under its own folder, merging them into the
            // shared offsets file.
            for (FileAlterationListener l : o.getListeners()) {
              ((FileAlterationListenerImpl15) l).dumpFileList(offsetsFile(), o.getDirectory().getAbsolutePath());
            }
          }
        }
      }, CHECKPOINT_MS, CHECKPOINT_MS);
      // Keeps one checkpoint timer per receiver. The timer it displaces is cancelled, so repeated
      // runs do not pile up timer threads.
      Timer old = RGlobal.activeThreads.put(receiver, timer);
      if (old != null) {
        old.cancel();
      }
      TFACLogger.logger.info("FileMonitor15: watching " + dirs.size() + " folders for receiver " + receiver);
    } catch (Exception e) {
      TFACLogger.logger.error("FileMonitor15: failed to set up the producer: " + e.getMessage());
    }
  }

  /**
   * Works on a copy, so callers can remove observers from the monitor while walking the list.
   */
  private static List<FileAlterationObserver> observers() {
    List<FileAlterationObserver> l = new ArrayList<FileAlterationObserver>();
    monitor.getObservers().forEach(l::add);
    return l;
  }
}
