/*
 * Sends one notification to a registered plugin on its own worker thread, and only a plugin named
 * cns gets any work. In the default mode run waits until a poll deadline passes. It then searches
 * the index for events tagged with the plugin name between the start time and a freeze deadline,
 * and writes the result to a file. In JSON mode it writes the given string to the file at once. In
 * both modes it then runs the plugin's registered command with that file's path. resetPollDate,
 * setPollDate and setStartDate change the dates that run reads.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

public class TFAPluginNotification extends Thread
{
    /**
     * This is the thread that start() launches. It runs this object's run method under the name
     * TFAPluginNotification.
     */
    Thread mythread;
    private boolean stopThread = false;
    private Date lastRun   = null;
    private boolean genJsonNow = false;
    /**
     * Every instance shares this second-granularity format. formatDate and parseDate lock it
     * because SimpleDateFormat is not thread-safe.
     */
    private static SimpleDateFormat df  = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    /**
     * Per-instance format for the timestamp in the output file name.
     */
    private SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMddHHmmss");
    public String  pluginName;
    private Date   freezeDate = null;
    private Date   pollDate   = null;
    private Date   startDate  = null;
    /**
     * Seconds from the start time to the freeze deadline, which is also the end of the searched
     * window. The default is 180.
     */
    private int    freezeTime = 3*60;
    /**
     * Seconds from the start, or from the last reset, to the poll deadline. The default is 20.
     */
    private int    pollTime   = 20;
    private boolean notifyJSON = false;
    private String  jsonString = null;
    private int     documentCount = 0;
    
    public TFAPluginNotification(String pluginName)
    {
        this.pluginName = pluginName;
        mythread = new Thread(this, "TFAPluginNotification");
        HsJvmHeapDumper.installDumper(mythread);
        HsJvmHeapDumper.installDumper(this);
    }
    public TFAPluginNotification(String pluginName, String jsonString)
    {
        this.pluginName = pluginName;
        this.notifyJSON = true;
        this.jsonString         = jsonString;
        mythread = new Thread(this, "TFAPluginNotification");
        HsJvmHeapDumper.installDumper(mythread);
    }   
      
    public TFAPluginNotification(String pluginName, int freezeTime, int pollTime)
    {
        this.pluginName = pluginName;
        this.freezeTime = freezeTime;
        this.pollTime   = pollTime;
        mythread = new Thread(this, "TFAPluginNotification");
        HsJvmHeapDumper.installDumper(mythread);
    }   
    
    /**
     * Overrides Thread.start to launch mythread instead of this object, so run executes on
     * mythread.
     */
    public void start() 
    {
        TFACLogger.logger.info("TFAPluginNotification created"+mythread);
        mythread.start();
    }
    
    
    @Override
    public void run() 
    {
        // This is the id of mythread. It makes the output file name unique per notification.
        long threadId = Thread.currentThread().getId();
        try
        {
            new Host().getHostname().trim();
            String data       = "";
            
            // run needs both a registered command and the name cns. Otherwise it does nothing but
            // log completion.
            if ( ( Global.notification_plugins.get(pluginName)!= null ) && ( pluginName.equalsIgnoreCase("cns") ))
            {
                Date date1 = null;

                // A start date set earlier through setStartDate is kept. Otherwise the window
                // starts now.
                if ( startDate == null )
                    date1 = new Date();
                else
                    date1 = startDate;                
                                
                Calendar cal = Calendar.getInstance();
                cal.setTime(date1);
                cal.add(Calendar.SECOND, freezeTime);
                // Formatting the deadline to a string and parsing it back cuts it to whole
                // seconds.
                String frzStartDate = formatDate(cal.getTime());
                        
                freezeDate    = parseDate(frzStartDate);
                startDate     = date1;

                cal.setTime(date1);
                cal.add(Calendar.SECOND, pollTime);
                frzStartDate = formatDate(cal.getTime());
                        
                pollDate = parseDate(frzStartDate);
        
                if ( notifyJSON )
                {
                    TFACLogger.logger.debug("Inside TFAPluginNotification : Notifying "+ pluginName+ " with event " + jsonString);
                    data = jsonString;
                }
                else
                {
                    TFACLogger.logger.debug("Inside TFAPluginNotification : freeze : " + convertDateToString(freezeDate) + " -> poll: " + convertDateToString(pollDate) + " -> date: " + convertDateToString(date1) );

                    // Waits in one-second steps until now passes pollDate, or until pollDate is
                    // pushed to or past freezeDate. With the defaults and a start of 10:00:00,
                    // freeze is 10:03:00 and poll is 10:00:20, so the wait ends about 10:00:20. A
                    // reset at 10:02:50 sets poll to 10:03:10, which is past freeze, so the wait
                    // ends at once.
                    while ( freezeDate.after(pollDate) && pollDate.after(date1) )
                    {   
                        sleep(1000);
                        date1 = new Date();
                        TFACLogger.logger.debug("Inside TFAPluginNotification : freeze : " + convertDateToString(freezeDate) + " -> poll: " + convertDateToString(pollDate) + " -> date: " + convertDateToString(date1) );
                    }
                }
                // Only the waiting mode sets the plugin's entry to null, once the wait is over and
                // before the search runs.
                if ( notifyJSON == false )
                    Global.notification_plugins_thread_hash.put(pluginName, null);
                
                if ( notifyJSON == false )
                {
			        // The window always runs from startDate to freezeDate, even when the wait
			        // ended earlier. With the defaults that is 10:00:00 to 10:03:00.
			        String indexSearchJson = "{\"tags\":\""+pluginName+"\",\"from\":\""+convertDateToString(startDate)+"\",\"to\":\""+convertDateToString(freezeDate)+"\"}";
				String indexDir = Properties.outputDir + File.separator + "index";
                String[] indexSearchArgs = new String[8];
				indexSearchArgs[0] = "-tfahome";
				indexSearchArgs[1] = Properties.tfaHome;
				indexSearchArgs[2] = "-indexloc";
				indexSearchArgs[3] = indexDir;
				indexSearchArgs[4] = "-json";
				indexSearchArgs[5] = indexSearchJson;
				indexSearchArgs[6] = "-fields";
				indexSearchArgs[7] = "all";

				TFACLogger.logger.debug("Inside TFAPluginNotification : indexSearch : ARGS: -json " + indexSearchJson); 
				// An instance is built with the home and index paths before the static search
				// call, and the instance itself is not kept.
				new TFAIndexSearcher(Properties.tfaHome, indexDir);
                data = TFAIndexSearcher.indexSearch(indexSearchArgs);
                TFACLogger.logger.debug("Inside TFAPluginNotification : indexSearch : RESULT: " + data); 
                
                }
                //write to file
                String dirName = Properties.outputDir +
                                  File.separator  +
                                 "plugin";
    
                // The output directory is always plugin/cns under outputDir, whatever letter case
                // pluginName uses.
                dirName += File.separator +
                           "cns";            
                
                File dirs = new File(dirName);
            
                // A failure to create the directories is only logged. The file write below then
                // fails and is reported by the FileNotFoundException handler.
                if (!dirs.exists()) {
                    boolean dirsMade = dirs.mkdirs();
            
                    if (dirsMade) {
                        TFACLogger.logger.debug("Inside TFAPluginNotification : Plugin output directories are created!");
                    } else {
                        TFACLogger.logger.debug("Inside TFAPluginNotification : Plugin output directories are NOT created!");
                    }
                }
                cal.setTime(startDate);
                String start = df1.format(cal.getTime());
                // The name has the form <threadId>_cns_output_<yyyyMMddHHmmss of startDate>.out.
                // The thread id keeps apart two notifications started in the same second.
                String cns_notify_file = dirName + File.separator + String.valueOf(threadId)+"_cns_output_"+start+".out";
                TFACLogger.logger.debug("Inside TFAPluginNotification : File Name: " + cns_notify_file);
            
                PrintWriter out = new PrintWriter(cns_notify_file);                                        
                out.println(data);
                out.close();
                // The registered command gets the file path as its only argument. exec starts it
                // and returns without waiting.
                String cmd = Global.notification_plugins.get(pluginName)+ " "+ cns_notify_file;
                TFACLogger.logger.debug("Inside TFAPluginNotification : Notification Action: Command: " + cmd);
                Runtime.getRuntime().exec(cmd);
            }
            
        }
        catch(ParseException e)
        {
            TFACLogger.logger.error("TFAPluginNotification: ParseException: Thread interrupted");
            e.printStackTrace();
        }
        catch(InterruptedException e)
        {
            TFACLogger.logger.warn("TFAPluginNotification thread interrupted");
            e.printStackTrace();
        }
        catch(FileNotFoundException e)
        {
            TFACLogger.logger.error("TFAPluginNotification: FileNotFoundException : Thread interrupted");
            e.printStackTrace();
        }
        catch(Exception e)
        {
            TFACLogger.logger.error("TFAPluginNotification: Exception: Thread interrupted");
            e.printStackTrace();
        }

        TFACLogger.logger.info("TFAPluginNotification Completed");
    }
    
    
    /**
     * Formats with the shared MM/dd/yyyy HH:mm:ss pattern while holding its lock.
     */
    public String convertDateToString(Date date)
    {
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return formatDate(cal.getTime());
        
    }

    
    private static String formatDate(Date date)
    {
        synchronized (df)
        {
            return df.format(date);
        }
    }

    private static Date parseDate(String text) throws ParseException
    {
        synchronized (df)
        {
            return df.parse(text);
        }
    }

    public void stopThread()
    {
       stopThread = true;
    }
    
    public void setLastRun(Date lastRun)
    {
        this.lastRun = lastRun;
    }
  
    public Date getLastRun()
    {
        return lastRun;
    }
    
    /**
     * Works like resetPollDate without the logging. It moves pollDate to now plus pollTime, cut to
     * whole seconds.
     */
    public void setPollDate()
    {
        try
        {
            Date date1 = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date1);
            cal.add(Calendar.SECOND, pollTime);
            String frzStartDate = formatDate(cal.getTime());
            pollDate = parseDate(frzStartDate);
        }
        catch(ParseException e)
        {
            TFACLogger.logger.error("ParseException: Failed to reset Poll Date");
            e.printStackTrace();
        }
        catch(Exception e)
        {
            TFACLogger.logger.error("Exception: Failed to reset Poll Date");
            e.printStackTrace();
        }
    }
    
    public Date getPollDate()
    {
        return pollDate;
    }
    
    /**
     * Pushes the poll deadline to now plus pollTime. The wait loop in run reads pollDate on each
     * pass, so a later deadline extends the wait. A deadline that is not before freezeDate ends
     * the wait instead.
     */
    public void resetPollDate()
    {
        Date dateTmp = pollDate;
        Date date = new Date();
        try
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.SECOND, pollTime);
            String frzStartDate = formatDate(cal.getTime());
            pollDate = parseDate(frzStartDate);
            TFACLogger.logger.debug( "TFAPluginNotification: resetPollDate: " + convertDateToString(dateTmp) + " => " + convertDateToString(pollDate) );
        }
        catch(ParseException e)
        {
            TFACLogger.logger.error("ParseException: Failed to reset Poll Date");
            e.printStackTrace();
        }
        catch(Exception e)
        {
            TFACLogger.logger.error("Exception: Failed to reset Poll Date");
            e.printStackTrace();
        }
    }
    
    /**
     * Takes effect only if called before run computes its deadlines.
     */
    public void setStartDate(Date startDate)
    {
        this.startDate = startDate;
    }
    
    public Date getStartDate()
    {
        return startDate;
    }

}
