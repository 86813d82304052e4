/*
 * Background thread that periodically logs how many entries sit in each queue held in
 * Global.indexDocumentsQueue. run first pauses for a minute, then repeats two steps: log every
 * queue's size, then wait freq seconds. stopThread sets the stop flag and wakes the wait through
 * this object's monitor, so the loop ends promptly instead of at the next period. An interrupt
 * also ends the loop.
 */
package oracle.rat.tfa;

import java.util.Date;
import java.util.Iterator;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

public class TFALuceneQueueMonitorThread extends Thread
{
   /**
    * Seconds between reports. The default is 3600, one hour.
    */
   private int freq    = 60*60;
   private Date lastRun = null;
   private boolean stopThread = false;
   public TFALuceneQueueMonitorThread()
   {
      HsJvmHeapDumper.installDumper(this);
   }

   public void setFrequency(int freq)
   {
      this.freq = freq;
   }
   
   public int getFrequency()
   {
      return freq;      
   }
   
   public void setLastRun(Date lastRun)
   {
      this.lastRun = lastRun;
   }
   
   public Date getLastRun()
   {
      return lastRun;
   }
   
   public synchronized void stopThread()
   {
      stopThread = true;
      notifyAll();
   }
   
   @Override
   public void run()
   {
      Thread.currentThread().setName("TFALuceneQueueMonitorThread");
      TFACLogger.logger.debug("Starting TFALuceneQueueMonitorThread...");
      try {
         synchronized(this) {
            // Initial 60-second delay. If stopThread is called during it, the wait wakes and the
            // loop sees the flag, so no report is logged.
            wait(60000);
         }
      }
      catch(Exception e)
      {
      }
      while (!stopThread)
      {
         try
         { 
             Iterator<String> iter = Global.indexDocumentsQueue.keySet().iterator();
             while ( iter.hasNext() )
             {
                 String indexFolderType = iter.next();
                 TFACLogger.logger.error("TFALuceneQueueMonitorThread queue size for indexFolderType "+indexFolderType+" : " +Global.indexDocumentsQueue.get(indexFolderType).size());
             }
             synchronized(this)
             {
                // freq*1000 is an int product, so freq must stay below about 2147483 seconds to
                // avoid overflow. 3600 gives 3600000 ms.
                wait(freq*1000);
             }
         } catch (InterruptedException e) {
          TFACLogger.logger.debug("InterruptedException in TFALuceneQueueMonitorThread");
         stopThread = true;
         } catch (Exception e) {
          TFACLogger.logger.error("Exception in TFALuceneQueueMonitorThread "+e.getMessage());
         e.printStackTrace();
         }
      }
   }
}
