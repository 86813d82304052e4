package oracle.rat.tfa.util;

import oracle.tfa.common.HsJvmHeapDumper;

/**
 * RetryUploadThread runs together with TFA main and periodically (every 30 mins) retries the upload
 * of already collected TFA collections.
 */
public class RetryUploadThread extends Thread {

    private boolean stopThread = false;

    public RetryUploadThread() {
		HsJvmHeapDumper.installDumper(this);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("RetryUploadThread");
        while (!stopThread) {
            TFACLogger.logger.debug("RetryUploadThread Started...");
            try {
                UploadCollection.retryUpload();
                synchronized (this) {
                    // Waits 30 * 60 * 1000 = 1,800,000 ms. stopThread() can wake it early through
                    // notifyAll.
                    if (!stopThread) {
                        wait(30 * 60 * 1000); // NOSONAR this is notifyable/interruptible sleep
                    }
                }
            } catch (InterruptedException e) {
                stopThread = true;
            } catch (Exception e) {
                // After a failed upload the wait is skipped, so the next retry starts at once.
                TFACLogger.logger.error("Exception in RetryUploadThread : " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized because notifyAll requires holding this monitor.
     */
    public synchronized void stopThread() {
        stopThread = true;
        notifyAll();
    }
}
