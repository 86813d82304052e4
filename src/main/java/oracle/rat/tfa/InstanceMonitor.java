/*
 * Polls the host's instance list every 30 seconds on its own thread and keeps real-time scanning
 * in step with it. Each pass sorts the fresh list and compares it with the static list from the
 * previous pass. When the scanner is running, tailing threads in Global.alertLogThreadMap are
 * stopped for instances that vanished, and Global.rtScanThread.addNewTailingThreads is called when
 * instances appear or lack a thread. When the scanner is not running, a startrtscan Action is
 * stored instead. stopThread ends the loop by setting a flag and waking the timed wait, and an
 * interrupt during the wait ends it too.
 */
package oracle.rat.tfa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.rat.tfa.analysis.DriverClassMT;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

public class InstanceMonitor extends Thread
{
    private boolean stopThread = false;
    /**
     * Static, so it is shared by every InstanceMonitor. It is empty before the first pass, and a
     * pass that throws before its end keeps the previous list.
     */
    public static List<String> instances = new ArrayList<String>();

    public InstanceMonitor()
    {
        HsJvmHeapDumper.installDumper(this);
    }

    public void run()
    {
        this.setName("InstanceMonitor");
        boolean newInstance;
        while ( !stopThread )
        {
            try
            {
                List<String> newInstances = Utilities.getOracleInstanceList(Properties.isWindows());

                if( newInstances.size() != 0 )
                    Collections.sort(newInstances);
                // Both lists must be sorted so that equals and the merge walk below compare names
                // by position. An empty previous list, as on the first pass, goes to the final
                // else instead.
                if( instances.size() != 0 )
                {
                    Collections.sort(instances);
                    if( !instances.equals(newInstances) )
                    {
                        newInstance = false;
                        if (Global.isRtScanRunning() )
                        {
                            // Walk both sorted lists; stop tailing threads of instances that went away
                            int i = 0;
                            int j = 0;
                            // Worked example with previous [a,b,d] and fresh [a,c,d]. First, a
                            // matches. Then b sorts before c, so b's thread is stopped. Then d
                            // sorts after c, so c is flagged new. Finally d matches, both indexes
                            // end at 3, and newInstance is true.
                            while ( i < instances.size() && j < newInstances.size() )
                            {
                                if( instances.get(i).compareTo(newInstances.get(j)) == 0 )
                                {
                                    i++;
                                    j++;
                                }
                                else if( instances.get(i).compareTo(newInstances.get(j)) < 0 )
                                {
                                    String instance = instances.get(i);
                                    Thread t = Global.alertLogThreadMap.get(instance);
                                    if( t != null && t.isAlive() )
                                    {
                                        TFACLogger.logger.info("Stopping thread: " + t.getName() + " as instance " + instance + " is not running");

                                        ((DriverClassMT)t).interruptRTScan();
                                        Global.alertLogThreadMap.remove(instance);
                                    }
                                    i++;
                                }
                                else
                                {
                                    newInstance = true;
                                    j++;
                                }
                            }
                            while(i < instances.size())
                            {
                                String instance = instances.get(i);
                                Thread t = Global.alertLogThreadMap.get(instance);
                                if( t != null && t.isAlive() )
                                {
                                    TFACLogger.logger.info("Stopping thread: " + t.getName() + "as instance " + instance + " is not running");
                                    ((DriverClassMT)t).interruptRTScan();
                                    Global.alertLogThreadMap.remove(instance);
                                }
                                i++;

                            }
                            // j below the size means fresh names remain past the last previous
                            // one, for example previous [a] and fresh [a,b]. Those names count as
                            // new just like flagged ones.
                            if( j < newInstances.size() || newInstance)
                            {
                                //If there are some new instances found add more threads
                                TFACLogger.logger.info("New instance(s) has/have been discovered adding new threads");
                                // The static list is replaced before addNewTailingThreads runs, so
                                // the fresh list is already in place during that call. The
                                // assignment after the branches repeats it.
                                instances = newInstances;
                                Global.rtScanThread.addNewTailingThreads();
                            }
                        }
                        else
                        {
                            // RtScan is not running, so restart the scanner
                            String hostname = new Host().getHostname().trim();
                            TFACLogger.logger.info("InstanceMonitor restarting scanner: " );
                            // The scanner start is requested by storing an Action for this host
                            // rather than by starting threads here. While the scanner reports not
                            // running, the same request is stored again on every pass.
                            Action a = new Action("startrtscan", hostname, "InstanceMonitor", "");
                            a.store();
                        }
                    }
                    else
                    {
                        if (Global.isRtScanRunning() )
                        {
                            // The lists are unchanged, but an instance may still have no tailing
                            // thread. One addNewTailingThreads call handles the whole list, so the
                            // loop stops at the first missing entry.
                            for(String instance: instances)
                            {
                                if( !Global.alertLogThreadMap.containsKey(instance) )
                                {
                                    Global.rtScanThread.addNewTailingThreads();
                                    break;
                                }
                            }
                        }
                        else
                        {
                            // RtScan is not running
                            String hostname = new Host().getHostname().trim();
                            TFACLogger.logger.info("InstanceMonitor restarting scanner: " );
                            Action a = new Action("startrtscan", hostname, "InstanceMonitor", "");
                            a.store();
                        }
                    }
                }    
                else
                {       
                    // With no previous instances, only a start request is possible. If the scanner
                    // already runs, or the fresh list is empty, nothing is done.
                    if( newInstances.size() > 0 && !Global.isRtScanRunning())
                    {
                        //if there are no tailing threads, and scan is not running, start them when we find newInstances
                        String hostname = new Host().getHostname().trim();
                        TFACLogger.logger.info("InstanceMonitor restarting scanner: " );
                        Action a = new Action("startrtscan", hostname, "InstanceMonitor", "");
                        a.store();
                    }
                }
                instances = newInstances;
                TFACLogger.logger.debug("Instance List : " + instances.toString());
                TFACLogger.logger.debug("InstanceMonitor wait begins");
                synchronized(this)
                {
                    // A timed wait on this object's monitor, which notifyAll in stopThread can end
                    // early; the loop then sees the flag and exits.
                    wait(30 * 1000);
                }
                TFACLogger.logger.debug("InstanceMonitor wait ends");
            }
            catch (InterruptedException ie)
            {
                stopThread = true;
            }
            catch (Exception e)
            {
                // Other exceptions are printed, and the next pass starts at once without the
                // 30-second wait.
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized because notifyAll needs this object's monitor, the same one the run loop waits
     * on.
     */
    public synchronized void stopThread()
    {
        stopThread = true;
        notifyAll();
    }
}
