package oracle.rat.tfa;

import oracle.tfa.common.HsJvmHeapDumper;

/** A background thread of the daemon that works in passes and ends once stopThread() is called. */
public abstract class StoppableThread extends Thread {

  protected boolean stop = false;

  protected StoppableThread() {
    HsJvmHeapDumper.installDumper(this);
  }

  public synchronized void stopThread() {
    stop = true;
    notifyAll();
  }

  /** Waits ms milliseconds, or less when stopThread() is called; an interrupt stops the thread too. */
  protected synchronized void pause(long ms) {
    try {
      if (!stop) wait(ms);
    } catch (InterruptedException e) {
      stop = true;
    }
  }
}
