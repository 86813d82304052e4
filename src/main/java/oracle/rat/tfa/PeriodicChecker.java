/*
 * Runs rediscovery on a schedule in its own thread. After an initial five-minute wait it may run a
 * one-time first rediscovery and record that in the config file. It then loops: it counts
 * one-minute waits until Global.rediscoveryInterval is reached, makes sure the previous
 * RediscoveryThread has ended or been told to stop, and starts the next one. Most runs are lite,
 * and one run in every 72 is full. All waits are on this object's monitor, so notifyAll in
 * stopThread cuts them short, and the stopThread flag is checked right after each one.
 */
package oracle.rat.tfa;

import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

public class PeriodicChecker extends Thread
{
    private boolean stopThread = false;
    /**
     * True when there is no rediscovery run to wait for. It is set false each time a run is
     * started, and back to true once that run has ended or been given its final wait.
     */
    private boolean stopOldThread = true;
    /**
     * Set when the first rediscovery and each full rediscovery start. Lite runs leave it
     * unchanged, and it stays null until one of those has run.
     */
    private Date lastRediscoveryRun = null;

    public PeriodicChecker()
    {
        HsJvmHeapDumper.installDumper(this);
    }
    public void run()
    {
        Thread.currentThread().setName("PeriodicChecker");

        RediscoveryThread rediscoveryThread = null;

        //sleep for a minute
        long sleep = 60 * 1000;

        //Counts rediscovery runs; a full rediscovery runs when it is 0, lite ones otherwise
        int hourlyRediscoveryCount = 1;

        TFACLogger.logger.info("PeriodicChecker : Waiting for 5 minutes before starting first rediscovery");

        try
        {
            //wait for 5 mins before starting rediscovery
            synchronized(this)
            {
                wait(5 * 60 * 1000);
            }
            if ( stopThread )
                return;

            TFACLogger.logger.info("Starting first rediscovery..." + Properties.sslSwitch + Properties.userCert + Global.firstDiscovery);
            // The first rediscovery happens only when Properties.sslSwitch or Properties.userCert
            // is nonzero and Global.firstDiscovery is still 0. Support mode makes that run lite
            // instead of full.
            if((Properties.sslSwitch != 0 || Properties.userCert != 0) && Global.firstDiscovery == 0 )
            {
               TFACLogger.alertlogger.info("PeriodicChecker : Starting first rediscovery...");
               lastRediscoveryRun = new Date();
               if(Properties.isSupportMode() )
               {
                   rediscoveryThread = new RediscoveryThread ("lite");
               }
               else
               {
                   rediscoveryThread = new RediscoveryThread ("full");
               }
               rediscoveryThread.start();
               stopOldThread = false;
               // Joined without a limit, so the periodic loop does not begin until the first run
               // has ended. The loop's first check then finds the thread dead and sets
               // stopOldThread back to true.
               rediscoveryThread.join();
               try
               {
                   // Saved to the config file and to Global so that later starts skip the first
                   // rediscovery. A failure here is logged, and the periodic loop still starts.
                   Utilities.writeToConfigPropertiesFile("firstDiscovery", "1");
                   Global.setFirstDiscovery(1);
                   
               }
               catch(Exception ex)
               {
                   TFACLogger.logger.error("Exception while updating config file " + ex.getMessage());
                   ex.printStackTrace();
               }
            }
        }
        catch (InterruptedException e)
        {
            TFACLogger.logger.debug("Caught Interrupt Signal in PeriodicChecker");
            stopThread = true;
            stopOldThread = true;
        }
        catch (Exception e)
        {
            TFACLogger.logger.error("Exception in PeriodicChecker" + e.getMessage());
            e.printStackTrace();
        }

        // Declared outside the loop so it persists across cycles; it is reset to 0 only once the
        // interval is reached.
        int hourIterationCount = 0;

        while ( !stopThread )
        {
            try
            {
                //Initially we start with 30, then it is refreshed from Global.rediscoveryInterval
                int rediscoveryInterval = 30;

                while( hourIterationCount < rediscoveryInterval )
                {
                    TFACLogger.logger.debug("periodicChecker wait begins");
                    // Re-read each minute, so a changed Global.rediscoveryInterval takes effect
                    // within the current cycle. For example, at 10 there are ten one-minute waits
                    // per cycle. Even at 0 one wait happens, because the initial 30 lets the first
                    // check through.
                    rediscoveryInterval = Global.rediscoveryInterval;
                    synchronized(this)
                    {
                        wait(sleep);
                    }
                    hourIterationCount++;
                    if ( stopThread )
                        return;
                    TFACLogger.logger.debug("periodicChecker wait ends");
                }

                if( hourIterationCount >= rediscoveryInterval )
                {  hourIterationCount = 0; }
                // Counting from 1, runs 1 through 71 are lite. At 72 the count resets to 0, that
                // run is full, and the count becomes 1 again.
                if( hourlyRediscoveryCount == 72 )
                { hourlyRediscoveryCount = 0; }

                int rediscoveryIterationCount = 1;
                // A new run cannot start until the previous one ends. Each check joins it for up
                // to a minute and, if it is still alive, waits interval minus 1 more minutes and
                // bumps the counter, which starts at 1.
                while( !stopOldThread )
                {
                    TFACLogger.logger.debug("Checking if rediscovery thread is alive : " + rediscoveryThread);
                    if( rediscoveryThread != null)
                    {
                        TFACLogger.logger.debug("isAlive : " + rediscoveryThread.isAlive());
                    }
                    if(rediscoveryThread != null && rediscoveryThread.isAlive())
                    {
                        //Wait for a minute then check if thread has finished
                        rediscoveryThread.join(sleep);
                        if(rediscoveryThread.isAlive())
                        {
                            //Rediscovery thread is still alive, wait for one minute less than the interval
                            TFACLogger.logger.debug("Rediscovery thread is still alive. So waiting for " + (rediscoveryInterval - 1) + " more minutes for "+rediscoveryIterationCount+ " times...");
                            synchronized(this)
                            {
                                // An interval of 1 skips the wait, since wait(0) in Java waits
                                // until notified.
                                if (rediscoveryInterval > 1)
                                    wait((rediscoveryInterval - 1) * 60 * 1000);
                                rediscoveryIterationCount++;
                            }
                        }
                        if ( stopThread )
                            return;
                        // With an interval of 30, each round is a one-minute join plus a 29-minute
                        // wait. The limit is reached after 11 rounds, about 330 minutes. The
                        // thread is then asked to stop and given one more 29-minute wait, and the
                        // new run starts whether or not it has ended.
                        if(rediscoveryIterationCount >= 12)//Case where scanner is never able to finish the scan
                        {
                            TFACLogger.logger.debug("Limit reached : "+rediscoveryIterationCount+" times. So stopping Rediscovery thread");
                            //stop the old rediscovery and give it one more interval to finish
                            rediscoveryThread.stopRediscovery();
                            TFACLogger.logger.debug("Last leg wait of " + (rediscoveryInterval - 1) + " more minutes waiting for rediscovery to stop");
                            synchronized(this)
                            {
                                if (rediscoveryInterval > 1)
                                    wait((rediscoveryInterval - 1) * 60 * 1000);
                            }
                            stopOldThread = true;
                        }
                    }
                    else
                    {
                        stopOldThread = true;
                    }
                }

                if ( stopThread )
                    return;
                if(hourlyRediscoveryCount == 0)
                {
                    lastRediscoveryRun = new Date();

                    TFACLogger.logger.info("PeriodicChecker : New full rediscovery thread started");
                    rediscoveryThread = new RediscoveryThread ("full");
                    // Not joined here; the next cycle's check loop waits on it after the interval
                    // has passed.
                    rediscoveryThread.start ();
                    stopOldThread = false;
                    hourlyRediscoveryCount++;
                }
                else
                {
                     // Logged when the count is a multiple of 12, that is at 12, 24, 36, 48 and
                     // 60, since the count resets before reaching 72 here.
                     if (hourlyRediscoveryCount%12 == 0)
                     {
                       TFACLogger.logger.info("PeriodicChecker : Lite rediscovery ran 12 times in last hour");
                     }
                     rediscoveryThread = new RediscoveryThread ("lite");
                     rediscoveryThread.start();
                     stopOldThread = false;
                     hourlyRediscoveryCount++;
                }
            }
            catch (InterruptedException e)
            {
                TFACLogger.logger.debug("Caught Interrupt Signal in PeriodicChecker");
                stopThread = true;
                stopOldThread = true;
            }
            catch (Exception e)
            {
                TFACLogger.logger.error("Exception in PeriodicChecker : " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized because notifyAll needs the monitor that the waits use. A join on the
     * rediscovery thread is not woken by this and runs up to its one-minute limit.
     */
    public synchronized void stopThread()
    {
        stopThread = true;
        stopOldThread = true;
        notifyAll();
    }

    public Date getLastRediscoveryRun()
    {
        return lastRediscoveryRun;
    }

    public void setLastRediscoveryRun(Date lastRediscoveryRun)
    {
        this.lastRediscoveryRun = lastRediscoveryRun;
    }
}
