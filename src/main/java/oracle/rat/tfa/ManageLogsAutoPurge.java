/*
 * Loops until stopped, purging by the configured age and then waiting the configured interval in
 * minutes; both settings are read anew each round. On leaving the loop it clears its running flag.
 */
package oracle.rat.tfa;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

/** Every manageLogsAutoPurgeInterval minutes purges the database logs older than manageLogsAutoPurgePolicyAge. */
public class ManageLogsAutoPurge extends StoppableThread {

  public void run() {
    while (!stop) {
      TFACLogger.logger.debug("ManageLogsAutoPurge : purging logs older than " + Global.getManageLogsAutoPurgePolicyAge());
      Utilities.triggerAutoPurge(Global.getManageLogsAutoPurgePolicyAge());
      pause(Global.getManageLogsAutoPurgeInterval() * 60000L);
    }
    Global.setManageLogsAutoPurgeRunning(false);
  }
}
