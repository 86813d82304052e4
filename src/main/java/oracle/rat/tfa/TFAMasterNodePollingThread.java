package oracle.rat.tfa;

import oracle.rat.tfa.util.TFACLogger;

/** Re-decides the master node every minute (TFAHostManager.setMasterNode). */
public class TFAMasterNodePollingThread extends Thread
{
    private boolean stopThread = false;

    public TFAMasterNodePollingThread(String name)
    {
        super(name);
    }

    public synchronized void stopThread()
    {
        stopThread = true;
        notifyAll();
    }

    public void run()
    {
        while (true)
        {
            try
            {
                TFAHostManager.setMasterNode(false);
            }
            catch (Exception e)
            {
                TFACLogger.logger.error("TFAMasterNodePollingThread : " + e.getMessage());
            }
            synchronized (this)
            {
                try
                {
                    if (!stopThread)
                        wait(60 * 1000);
                }
                catch (InterruptedException e)
                {
                    stopThread = true;
                }
                if (stopThread)
                    return;
            }
        }
    }
}
