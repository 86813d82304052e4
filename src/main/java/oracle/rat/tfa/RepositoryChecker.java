/*
 * Loops until stopped, calling checkRepository and then waiting 60 s. An exception is logged, so
 * one failed check doesn't end the thread.
 */
package oracle.rat.tfa;

import oracle.rat.tfa.util.TFACLogger;

/** Every minute measures the repository, closing it when full and reopening it when there is room. */
public class RepositoryChecker extends StoppableThread {

  public void run() {
    while (!stop) {
      try {
        RepositoryManager.getInstance().checkRepository();
      } catch (Exception e) {
        TFACLogger.logger.error("RepositoryChecker : " + e.getMessage());
      }
      pause(60000L);
    }
  }
}
