/*
 * Builds one health record per call for the given data type, where "1" means healthy, "0"
 * unhealthy and "-1" that a check threw. The checks run in this order: repository fill and state
 * from RepositoryManager output, then scanner thread states and crash counts, then each handler's
 * last healthy run against its period, then new "Exception" lines in the syserr file. The record
 * is indexed with timestamp as its unique field and added to LuceneCache, and this handler's own
 * run is then recorded. Global state carries over between calls: crash counts are reset after
 * being read, and the syserr file name and read offset are saved for the next call.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/************************************************************************ 
* 
* This class collects the TFA health telemetry: repository status, scanner
* status, handler run status and exceptions in the syserr file.
*
****************************************************************************/
public class TFATelemetryHealthData extends TFAQueryLucene implements TFAHandler {

  public static void execute( final String dataType ) {
    final boolean isHealthy = true;
    List<HashMap<String, String>> recordsList = new ArrayList<>();
    String currentTimestamp = dateFormat.format(new Date());
    String hostname = (new Host().getHostname()).trim();
    String repository_status = "1";
    String dduHandler = "1";
    String scanner = "1";
    String exceptions = "1";
    String repository_used = "";
    SimpleDateFormat fmt=new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    final DateFormat dateFormat1 = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    try {
      // TO get the repository status
      StringWriter strwriter = new StringWriter();
      PrintWriter pwriter = new PrintWriter(strwriter);
      RepositoryManager.getInstance().printRepository(pwriter);
      // Log repository status output for debugging
      TFACLogger.handlerlogger.debug(("REPOSITORY STATUS: " + strwriter.toString()));
      // The printRepository output is "!"-separated; field 1 is used as the total, field 2 as the
      // used amount and field 4 as the state. A missing field or a zero total throws, and the
      // whole record becomes "-1".
      String[] results = strwriter.toString().split("!");
      if ((results[4]).equals("CLOSED")) {
        repository_status = "0";
      }
      // Uses integer arithmetic, so 960 used of 1000 gives 96, which is over 95 and marks the
      // repository unhealthy, while 955 gives 95 and does not.
      int percent = (int) (Long.parseLong(results[2]) * 100 / Long.parseLong(results[1]));
      if (percent > 95) {
        repository_status = "0";
      }
      repository_used = Integer.toString(percent) + "%";
      // To get the scanner status from scanner threads
      for (String key : Global.rtScannerFileHash.keySet()) {
        int value = Global.rtScannerFileHash.get(key);
        if (value == 0) {
          scanner = "0";
          break;
        }
      }
      // To get the crash count from scanner threads
      if (scanner.equals("1")) {
      for (String key : Global.rtScannerFileCrashCountHash.keySet()) {
        int value = Global.rtScannerFileCrashCountHash.get(key);
        if (value >= 3) {
          scanner = "0";
          break;
        }
      }
    }
      // The counts are cleared even when they made this record unhealthy, so the next call only
      // counts crashes that happen after this one.
      for (String key : Global.rtScannerFileCrashCountHash.keySet()) {
        Global.rtScannerFileCrashCountHash.put(key, 0);
      }
      // To get the status of DDU handlers from their last healthy run
      IMCache cache = IMCache.getInstance();
      TFAHandler.Handler[] items = TFAHandler.Handler.values();
      // Stops at the first unhealthy handler; null and empty last-run values both mean unhealthy,
      // logged under different debug tags.
      for (TFAHandler.Handler it : items) {
        final String datatype = it.type();
        String lastRun = TFAHandler.getHandlerLastHealthyRun(datatype);
        TFACLogger.handlerlogger.debug(("DDU HANDLER: Datatype : " + datatype + " LastRun: " + lastRun));
        if(lastRun==null)
        {
          TFACLogger.handlerlogger.debug("DDUHANDLERSTATUS3: ");
          dduHandler = "0";
          break;
        }

        Date lastRunTime = null;
        if (lastRun.length() != 0) {
          lastRunTime=dateFormat1.parse(lastRun);
        } else {
        /* No previous healthy run of the handler is recorded */
        	TFACLogger.handlerlogger.debug("DDUHANDLERSTATUS1: ");
          dduHandler = "0";
          break;
        }
        // Check with server time , if not in 1.5x of it's periodicity , then the handler has not run
        // For example - 
        //   if handler is running every 60 seconds, then if it has not ran in last
        //   60 * 3/2 seconds then it's not healthy.
        Integer amt = Integer.valueOf(Global.dbUtlResTimeCatHash.get(datatype).getSeconds().intValue()*-3/2);

        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.SECOND, amt);

        // If now minus 90 s is still later than the last run, the handler has missed its window.
        if(c.getTime().after(lastRunTime)) {
          TFACLogger.handlerlogger.debug("DDUHANDLERSTATUS2: ");
      	  dduHandler = "0";
      	  break;
        }

      }
      // To check Exception count from syserr file
      String sysErrFileLine = "";
      RandomAccessFile sysErrorFileReader = null;
      String sysErrFile = Properties.logDir + File.separator + Properties.getSysLogFile();
      TFACLogger.handlerlogger.debug(("sysErrFile : " + sysErrFile));
      long readPosition = 0;
      // When the syserr file name changes, reading starts again at offset 0; only the same file
      // resumes from the saved position.
      if (Global.currentSYSErrorFile == null){
        Global.currentSYSErrorFile = sysErrFile;
      }
      else if(!Global.currentSYSErrorFile.equals(sysErrFile))
      {
        Global.currentSYSErrorFile = sysErrFile;
      }
      else{
        readPosition = Global.sysErrorFileReadPosition;
      }
      try{
        sysErrorFileReader = new RandomAccessFile(new File(sysErrFile),"r");   
        sysErrorFileReader.seek(readPosition);
        // Reads every remaining line to the end; any line containing "Exception" marks the record
        // unhealthy.
        while((sysErrFileLine = sysErrorFileReader.readLine()) != null){       
          if(sysErrFileLine.contains("Exception")) {
            exceptions = "0";
          }
        }
        // The offset is saved only after a complete read, so after a read failure the same lines
        // are scanned again on the next call.
        Global.sysErrorFileReadPosition = sysErrorFileReader.getFilePointer();
      }
      catch(Exception e)
      {
        // A failure while reading syserr is only logged, so the record is still built with the
        // flags found so far.
        TFACLogger.handlerlogger.error("TFATelemetryHealthData : Exception found while scanning the line - " + sysErrFileLine);
        e.printStackTrace();
      }
      finally {
        if (null != sysErrorFileReader) {
          sysErrorFileReader.close();
        }
      }
      HashMap<String, String> instanceData = new HashMap<>();
      instanceData.put("data_type", dataType);
      instanceData.put("timestamp", currentTimestamp);
      instanceData.put("hostname", hostname);
      instanceData.put("repository_status", repository_status);
      instanceData.put("repository_used", repository_used);
      instanceData.put("scanner", scanner);
      instanceData.put("dduHandler", dduHandler);
      instanceData.put("exceptions", exceptions);
      recordsList.add(instanceData);
    }catch (Exception ex1) {
      TFACLogger.handlerlogger.error("Exception running " + className + " handler " + ex1.getMessage());
      // The fallback record reports every check as "-1" but keeps the real data type, timestamp
      // and host name.
      HashMap<String, String> instanceData = new HashMap<>();
      instanceData.put("data_type", dataType);
      instanceData.put("timestamp", currentTimestamp);
      instanceData.put("hostname", hostname);
      instanceData.put("repository_status", "-1");
      instanceData.put("repository_used", "-1");
      instanceData.put("scanner", "-1");
      instanceData.put("dduHandler", "-1");
      instanceData.put("exceptions", "-1");
      recordsList.add(instanceData);
      ex1.printStackTrace();
    }
    List<String> uniqueFields = new ArrayList<>();
    uniqueFields.add("timestamp");
    TFAHandler.indexUniqueData(recordsList, uniqueFields, false);
    LuceneCache.addRecords(recordsList, uniqueFields, true);
    // isHealthy is a constant true, so the run is recorded as healthy even when the "-1" record
    // was written.
    TFAHandler.setHandlerLastHealthyRun(dataType, isHealthy);
  }
}
