/*
 * run calls checkLogs, logs any exception and keeps looping, pausing 600000 ms (ten minutes) after
 * each pass, so the first check happens as soon as the thread starts. checkLogs reads the size and
 * count limits from Global and applies the size rules first. It then trims each family, skipping
 * the files currently being written.
 */
package oracle.rat.tfa;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Keeps the daemon's own logs within maxLogSize and maxLogCount: every ten minutes rolls tfa_main.trc
 * over and starts a new syserrorout file once either exceeds maxLogSize, and deletes the oldest files
 * of each log family beyond the newest maxLogCount.
 */
public class TFALogMonitorThread extends StoppableThread {

  /**
   * These are prefixes matched with startsWith; "syserrorout." includes the dot.
   */
  private static final String[] FAMILIES = { "tfa_main", "tfa_client", "tfa_alert", "tfa_isa", "syserrorout." };
  /**
   * These files are in use and are never deleted; the current sysLogFile is excluded separately.
   */
  private static final List<String> ACTIVE = Arrays.asList("tfa_main.trc", "tfa_client.trc", "tfa_alert.log", "tfa_isa.trc");

  public void run() {
    while (!stop) {
      try {
        checkLogs();
      } catch (Exception e) {
        TFACLogger.logger.error("TFALogMonitorThread : " + e.getMessage());
      }
      pause(600000L);
    }
  }

  /** Rolls the main trace file (tfa_main.trc to tfa_main_1.trc) when it is larger than maxSize bytes. */
  private void rollMainTrace(long maxSize) {
    Appender a = ((LoggerContext) LogManager.getContext(false)).getConfiguration().getAppender("TFACDefaultFileAppender");
    // This only acts when the appender named TFACDefaultFileAppender exists and is a
    // RollingRandomAccessFileAppender; otherwise nothing is rolled.
    if (a instanceof RollingRandomAccessFileAppender && new File(((RollingRandomAccessFileAppender) a).getFileName()).length() > maxSize) {
      TFACLogger.logger.info("TFALogMonitorThread : rolling over " + ((RollingRandomAccessFileAppender) a).getFileName());
      ((RollingRandomAccessFileAppender) a).getManager().rollover();
    }
  }

  private void checkLogs() {
    long maxSize = Global.getMaxLogSize();
    int maxCount = Global.getMaxLogCount();
    // A maxSize of zero or less turns off both size checks.
    if (maxSize > 0 && Properties.sysLogFile != null && new File(Properties.sysLogFile).length() > maxSize)
      Properties.setSysLogFile(null);
    if (maxSize > 0) rollMainTrace(maxSize);
    String current = Properties.sysLogFile == null ? "" : new File(Properties.sysLogFile).getName();
    if (maxCount <= 0) return;
    for (String family : FAMILIES) {
      // listFiles gives null when logDir is missing or unreadable, and that family is then
      // skipped.
      File[] logs = new File(Properties.logDir).listFiles((d, n) -> n.startsWith(family) && !ACTIVE.contains(n) && !n.equals(current));
      if (logs == null || logs.length <= maxCount) continue;
      // Files are sorted newest first, so entries from index maxCount on are the oldest. Example:
      // maxCount 3 with five matching tfa_client files deletes the two oldest.
      Arrays.sort(logs, Comparator.comparingLong(File::lastModified).reversed());
      for (int i = maxCount; i < logs.length; i++) {
        TFACLogger.logger.info("TFALogMonitorThread : deleting old log " + logs[i]);
        logs[i].delete();
      }
    }
  }
}
