/*
 * Each minute it samples the runtime, logs heap and thread counts at debug level, and checks the
 * entity store environment through DbManager. The warned flags make each alert fire once when its
 * condition starts, and again only after it has cleared.
 */
package oracle.rat.tfa;

import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Self-health watchdog: every minute logs the daemon's heap and thread use, and warns in the alert
 * log when the heap is nearly exhausted or the entity store environment has become invalid.
 */
public class TFAMonitor extends StoppableThread {

  public TFAMonitor() {
    setName("TFAMonitor");
  }

  public void run() {
    boolean heapWarned = false, dbWarned = false;
    while (!stop) {
      Runtime rt = Runtime.getRuntime();
      long usedMB = (rt.totalMemory() - rt.freeMemory()) / 1048576L, maxMB = rt.maxMemory() / 1048576L;
      TFACLogger.logger.debug("TFAMonitor : heap " + usedMB + "/" + maxMB + " MB, threads " + Thread.activeCount());
      // Tests for more than 90 percent without division: used 920 of max 1000 gives 9200 > 9000,
      // so the heap counts as high.
      boolean heapHigh = usedMB * 10 > maxMB * 9;
      if (heapHigh && !heapWarned)
        TFACLogger.alertlogger.warn("TFA heap usage is high : " + usedMB + " of " + maxMB + " MB");
      heapWarned = heapHigh;
      boolean dbBad = !DbManager.getInstance().isEnvironmentValid();
      if (dbBad && !dbWarned)
        TFACLogger.alertlogger.fatal("TFAMonitor : the BDB environment is invalid");
      dbWarned = dbBad;
      pause(60000L);
    }
  }
}
