/*
 * Thread that launches extension tools on their schedules. For type TFAExt, run loads the
 * extension table from tfaext.xml once, if no other code has created it. Then every freq seconds
 * it checks each tool's frequency entries against the current time. A tool that is due and allowed
 * on this host is launched through executeTFAExtCommand, and its frequency list is updated with
 * the launch time. stopThread sets the flag and wakes the wait, and any exception ends the thread.
 */
package oracle.rat.tfa;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.type.TFAExt;
import oracle.rat.tfa.type.TFAExtFrequencyMap;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.TFAExtXMLReader;
import oracle.tfa.common.HsJvmHeapDumper;

public class TFAPluginMonitor extends Thread
{
   private boolean stopThread = false;
   /**
    * Seconds between scans of the extension table. The default is 60.
    */
   private int freq = 60;
   /**
    * Second-granularity format used to compare due times. Every instance shares it.
    */
   private static SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
   public String type;
   
    TFAPluginMonitor( String type )
    {
        this.type = type;
        HsJvmHeapDumper.installDumper(this);
    }
     
    @Override
    public void run() 
    {
        Thread.currentThread().setName("TFAPluginMonitor");
        try
        {
            String myhostname = Global.myhostname;
            // Any other type skips all work, and the thread ends at once after logging completion.
            if ( type.equals("TFAExt") )
            {
                // The table is shared through Properties, so it is filled only when it does not
                // exist yet.
                if ( Properties.tfaExtHash == null ) 
                {
                    Properties.tfaExtHash = new HashMap<String, TFAExt>();
                    TFAExtXMLReader.processXML(Properties.extDir + File.separator + "tfaext.xml", Properties.tfaExtHash );
                }

                TFACLogger.logger.info("TFAPluginMonitor Started");
                while ( ! stopThread)
                {
                    for (String tool_name: Properties.tfaExtHash.keySet())
                    {
                        TFACLogger.logger.debug("Tool Name : " +tool_name);
                        TFAExt tfaExt = Properties.tfaExtHash.get(tool_name);
                        ArrayList<TFAExtFrequencyMap> freqList = tfaExt.getFrequencyList();
                        String runScope = tfaExt.getRunScope();

                        // Frequency entries are checked in order. The break below launches a tool
                        // at most once per scan, even when several entries are due.
                        for ( int i = 0; i < freqList.size(); i++ )
                        {
                            long interval       = freqList.get(i).getFrequencyInterval();
                            Date timestamp      = freqList.get(i).getTimestamp();
                            TFACLogger.logger.debug("MASTER_NODE: "+Global.master_node);
                            Date date           = new Date();

                            // An entry is due when now is after its timestamp or formats to the
                            // same second. A timestamp equal to now to the second therefore counts
                            // as due even though after() is false.
                            if ( date.after(timestamp) || convertDateToString(date).equals(convertDateToString(timestamp)) )
                            {
                                // && binds tighter than ||, so a tool runs when its scope is ALL,
                                // or when its scope is MASTER and this host is the master node. A
                                // null scope never runs.
                                if ( runScope != null && ( runScope.equals("ALL") || runScope.equals("MASTER") && myhostname.equals(Global.master_node) ) )
                                {
                                    TFACLogger.logger.debug("TFAPluginMonitor: run: Frequency: " +interval+ " -> Frequency Timestamp: " + convertDateToString(timestamp) + " -> Timestamp: " + convertDateToString(date) );
                                    executeTFAExtCommand(tool_name, interval);
                                    // This is called with the launch time right after the command
                                    // starts, not after the command finishes.
                                    tfaExt.updateFrequencyList(date);
                                    break;
                                }
                            }
                        }
                    }
                    synchronized(this)
                    {
                       // Waits freq seconds, or less if stopThread calls notifyAll.
                       wait(freq*1000);
                    }
                }
            }
        }
        catch(InterruptedException e)
        {
            TFACLogger.logger.error("TFAPluginMonitor thread interrupted");
            e.printStackTrace();
        }
        catch(Exception e)
        {
            TFACLogger.logger.error("TFAPluginMonitor: Exception: thread interrupted");
            e.printStackTrace();
        }

        TFACLogger.logger.info("TFAPluginMonitor Completed");
    }
    
    
    /**
     * Formats to yyyyMMddHHmmss, which drops milliseconds so two times in the same second compare
     * equal.
     */
    public String convertDateToString(Date date)
    {
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return df.format(cal.getTime());
        
    }
    
    public static void executeTFAExtCommand(String tfaextName, long interval)
    {
        // Builds "<perl> <tfaHome>/bin/tfactl.pl <name> <interval>". exec(String) splits this
        // string on whitespace, so no part may contain spaces.
        String cmd         = Properties.perlexe+ " "+Properties.tfaHome+File.separator+"bin"+File.separator+"tfactl.pl "+tfaextName+" "+interval;
        
        TFACLogger.logger.debug("TFAPluginMonitor : executeTFAExtCommand : Frequency : " +interval+ " Command : " + cmd);
        
        try
        {
            TFACLogger.logger.info( "executeTFAExtCommand: Executing the command..."+cmd );
            // Starts the process and returns without waiting for it or reading its output.
            Runtime.getRuntime().exec(cmd);
           
        }
        catch(Exception e)
        {
            TFACLogger.logger.error("Perl command run failed...");
            e.printStackTrace();
        }
    }
    
    /**
     * Synchronized because notifyAll needs this object's monitor, which is the same one run waits
     * on.
     */
    public synchronized void stopThread()
    {
       stopThread = true;
       notifyAll();
    }
   
    public void setFreq(int freq)
    {
        this.freq = freq;
    }
   
    public int getFreq()
    {
        return freq;      
    }
}
