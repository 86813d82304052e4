package oracle.rat.tfa;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

/** Every manageLogsAutoPurgeInterval minutes purges the database logs older than manageLogsAutoPurgePolicyAge. */
public class ManageLogsAutoPurge extends Thread {

  private boolean stop = false;

  public ManageLogsAutoPurge() {
    HsJvmHeapDumper.installDumper(this);
  }

  public synchronized void stopThread() {
    stop = true;
    notifyAll();
  }

  public void run() {
    while (!stop) {
      TFACLogger.logger.debug("ManageLogsAutoPurge : purging logs older than " + Global.getManageLogsAutoPurgePolicyAge());
      Utilities.triggerAutoPurge(Global.getManageLogsAutoPurgePolicyAge());
      synchronized (this) {
        try {
          if (!stop) wait(Global.getManageLogsAutoPurgeInterval() * 60000L);
        } catch (InterruptedException e) {
          stop = true;
        }
      }
    }
    Global.setManageLogsAutoPurgeRunning(false);
  }
}
