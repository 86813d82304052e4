package oracle.rat.tfa;

import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

/** Every minute measures the repository, closing it when full and reopening it when there is room. */
public class RepositoryChecker extends Thread {

  private boolean stop = false;

  public RepositoryChecker() {
    HsJvmHeapDumper.installDumper(this);
  }

  public synchronized void stopThread() {
    stop = true;
    notifyAll();
  }

  public void run() {
    while (!stop) {
      try {
        RepositoryManager.getInstance().checkRepository();
      } catch (Exception e) {
        TFACLogger.logger.error("RepositoryChecker : " + e.getMessage());
      }
      synchronized (this) {
        try {
          if (!stop) wait(60000L);
        } catch (InterruptedException e) {
          stop = true;
        }
      }
    }
  }
}
