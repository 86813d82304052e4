/*
 * Loops until stopped. Each round it saves a disk snapshot, measures the free space in the output
 * directory, and may store a stop or start action for the real-time scan. An error is logged, and
 * the loop still waits its interval before the next round.
 */
package oracle.rat.tfa;

import java.io.File;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

/**
 * Every diskUsageMonInterval minutes saves a disk usage snapshot, and stops the real-time scan while
 * the output file system has less than minSpaceForRTScan MB free (restarting it once space is back).
 */
public class DiskUsageMonitor extends StoppableThread {

  /**
   * Set only when this monitor stored the stop action, so it restarts only a scan it stopped
   * itself, never one that something else stopped.
   */
  private boolean scanStoppedHere = false;

  public void run() {
    while (!stop) {
      try {
        Utilities.triggerDiskSnapshot();
        // Usable bytes become whole MB, rounded down: 524,288,000 bytes gives 500.
        long freeMB = new File(Properties.outputDir).getUsableSpace() / 1048576L;
        String host = new Host().getHostname().trim();
        // With a minimum of 1024, 800 MB free stops a running scan. Once 1200 MB are free and the
        // scan is still down, it is started again.
        if (freeMB < Global.getMinSpaceForRTScan()) {
          if (Global.isRtScanRunning()) {
            TFACLogger.alertlogger.warn("Only " + freeMB + " MB free in " + Properties.outputDir + ", stopping the real time scan");
            new Action("stoprtscan", host, "DiskUsageMonitor", "").store();
            scanStoppedHere = true;
          }
        } else if (scanStoppedHere && !Global.isRtScanRunning()) {
          TFACLogger.alertlogger.info(freeMB + " MB free in " + Properties.outputDir + ", restarting the real time scan");
          new Action("startrtscan", host, "DiskUsageMonitor", "").store();
          scanStoppedHere = false;
        }
      } catch (Exception e) {
        TFACLogger.logger.error("DiskUsageMonitor : " + e.getMessage());
      }
      // The interval is read anew each round, so a changed setting applies from the next wait.
      pause(Global.getDiskUsageMonInterval() * 60000L);
    }
    Global.setDiskUsageMonRunning(false);
  }
}
