/*
 * Calls setMasterNode(false) in an endless loop, logging failures and pausing one minute between
 * rounds. stop is only checked after each pause, so the first decision is made at once.
 */
package oracle.rat.tfa;

import oracle.rat.tfa.util.TFACLogger;

/** Re-decides the master node every minute (TFAHostManager.setMasterNode). */
public class TFAMasterNodePollingThread extends StoppableThread
{

    public TFAMasterNodePollingThread(String name)
    {
        setName(name);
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
            pause(60 * 1000);
            if (stop)
                return;
        }
    }
}
