/*
 * run recomputes the quota once, then loops over check with a pause between passes until stop is
 * set. quotaBytes is static and volatile, because updateQuota may be called from other threads
 * while the loop runs. The full map remembers the last state reported for each collector, so an
 * action is stored only when that state flips.
 */
package oracle.rat.tfa.receiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;

import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.StoppableThread;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Receiver thread that shares the repository size among the collectors and, each minute, compares
 * each collector's folder with its share. A change of state stores the action
 * tfar_<collector>_diskQuotaFull / _diskQuotaAvailable (args "<receiver>:<word>:<collector>")
 * that the collector's polling thread fetches.
 */
public class RClientsDiskQuotaMonitor extends StoppableThread {
  /**
   * Volatile, so a value set by updateQuota on another thread is seen by the next check.
   */
  private static volatile long quotaBytes;
  /**
   * Last state reported per collector; absent until its first check.
   */
  private static final Map<String, Boolean> full = new ConcurrentHashMap<String, Boolean>();

  public RClientsDiskQuotaMonitor() {
    setName("RClientsDiskQuotaMonitor");
  }

  /** Recomputes the per-collector share after the collectors changed. */
  public static void updateQuota() {
    // A limit of 10240 MB shared by 4 collectors gives 2684354560 bytes each; max(1, ...) avoids
    // dividing by zero with no collectors, and the long literal keeps the product in long
    // arithmetic.
    quotaBytes = RepositoryManager.getInstance().getMaxSizeMegabytes() * 1048576L / Math.max(1, RGlobal.collectorKeys.size());
    TFACLogger.logger.debug("RClientsDiskQuotaMonitor: quota per collector " + quotaBytes + " bytes");
  }

  public void run() {
    updateQuota();
    while (!stop) {
      try {
        // Errors are logged and the loop goes on.
        check();
      } catch (Exception e) {
        TFACLogger.logger.error("RClientsDiskQuotaMonitor: " + e.getMessage());
      }
      pause(60000);
    }
  }

  private void check() {
    String host = new Host().getHostname().trim();
    // Copying the keys, which locks the synchronized set during toArray, lets the loop run without
    // holding the map's lock.
    for (String c : new ArrayList<String>(RGlobal.collectorKeys.keySet())) {
      File dir = RGlobal.clientDir(c);
      // A missing folder counts as not full; a folder at or above its share is full.
      boolean isFull = dir.isDirectory() && FileUtils.sizeOfDirectory(dir) >= quotaBytes;
      // put returns the previous state, null on the first pass, which never equals; so every
      // collector gets one action on the first pass and afterwards only when its state changes.
      if (!Boolean.valueOf(isFull).equals(full.put(c, isFull))) {
        String word = isFull ? "diskQuotaFull" : "diskQuotaAvailable";
        // Receiver r1 finding collector c1 full stores tfar_c1_diskQuotaFull with args
        // "r1:diskQuotaFull:c1".
        new Action("tfar_" + c.trim() + "_" + word, host, "Receiver", host + ":" + word + ":" + c.trim()).store();
        TFACLogger.logger.info("RClientsDiskQuotaMonitor: " + word + " for " + c);
      }
    }
  }
}
