/*
 * A thread that waits for a list of worker threads to finish, then writes a text info file into
 * the source directory, zips that directory to zipFileName and deletes the source tree. In an ATP
 * environment with an object store URL set, the finished zip is also uploaded. endTime is set in
 * run before writeZipInfo reads it, so the info file is only complete when written from run.
 */
package oracle.rat.tfa.handlers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

public class TFAZipMiniCollection extends Thread {

  private List<Thread> workers;
  private String source;
  private String zipFileName;
  private HashMap<String, Object> metadata;
  private Date startTime;
  private Date endTime;
  private String collectionId;

  /**
   * Stores the caller's list itself, not a copy, so the removals in run also change the caller's
   * list; the thread is registered with HsJvmHeapDumper on construction.
   */
  public TFAZipMiniCollection(List<Thread> blockingworkers, String source, String zipFileName, HashMap<String, Object> metadata, Date startTime, String collectionId) {
    this.workers = blockingworkers;
    this.zipFileName = zipFileName;
    this.source = source;
    this.metadata = metadata;
    this.startTime = startTime;
    this.collectionId = collectionId;
    HsJvmHeapDumper.installDumper(this);
  }

  @Override
  public void run() {
    TFACLogger.isalogger.info(("Thread for TFAZipMiniCollection Started"));
    // Polls once a second, removing null or finished workers, until the list is empty; an
    // interrupted sleep is logged and polling goes on.
    while (!workers.isEmpty()) {
      for (int i1 = 0; i1 < workers.size(); i1++) {
        Thread worker = workers.get(i1);
        if (worker == null || worker.isAlive() == false) {
          workers.remove(i1);
        }
      }
      try {
        synchronized (this) {
          Thread.sleep(1000);
        }
      }
      catch (Exception ex) {
        TFACLogger.isalogger.fatal(("Exception while waiting for workers in TFAZipMiniCollection"));
      }
    }
    try {
      TFACLogger.isalogger.debug(("Workers completed"));
      endTime = Calendar.getInstance().getTime();
      TFACLogger.isalogger.info(("Adding " + source + " to " + zipFileName));
      DateFormat outputFormat = new SimpleDateFormat("EEE_MMM_dd_HH_mm_ss_z_yyyy");
      if (Properties.timezone != null) {
        outputFormat.setTimeZone(TimeZone.getTimeZone(Properties.timezone));
      }
      // The name is the host name, ".tfa_mini_", the end time with underscores in place of spaces
      // and colons, and ".zip", using Properties.timezone when it is set.
      String diagName = Global.myhostname + ".tfa_mini_" + outputFormat.format(endTime) + ".zip";
      // The info file is written inside source before zipping, so it is included in the zip.
      writeZipInfo(source + File.separator + diagName + ".txt" , diagName, collectionId);
      FileHelper.zipDirectory(source, zipFileName);

      // A reverse sort puts each file before the directory that holds it, so directories are
      // already empty when their turn to be deleted comes.
      Files.walk(Paths.get(source))
        .sorted(Comparator.reverseOrder())
        .map(Path::toFile)
        .forEach(File::delete);
    }
    catch (Exception ex) {
      TFACLogger.isalogger.error(("Exception while adding " + source + " to " + zipFileName));
      ex.printStackTrace();
    }
    // The upload is attempted only when the zip file exists, even if zipping or deleting threw
    // above.
    if ((new File(zipFileName).exists())) {
      // we have created a diagcollection
      if (Properties.envType != null && Properties.envType.equals("ATP") && Global.ossUrl != null && !Global.ossUrl.isEmpty() && !Global.ossUrl.equals("null")) {
        // we are in ATP, and we have an oss URL.
        if (zipFileName == null || zipFileName.equalsIgnoreCase("null")) {
          return;
        }
        TFACLogger.isalogger.debug(("Uploading " + zipFileName + " to the Object Store"));
        Utilities.upload_to_OSS(zipFileName, endTime);
      }
    }
  }

  /**
   * Here zipFileName is the diag name built in run, not the zip path held in the field. Dates are
   * shown in Properties.timezone when set, otherwise in the JVM default zone.
   */
  private void writeZipInfo(String zipInfoFileName, String zipFileName, String collectionId) {
    File zipInfoFile = new File(zipInfoFileName);
    String bestTimeZone = Properties.timezone;
    DateFormat infoFormat = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss z");
    if (bestTimeZone != null) {
      infoFormat.setTimeZone(TimeZone.getTimeZone(bestTimeZone));
    }

    BufferedWriter bufWriter = null;

    try {
      bufWriter = new BufferedWriter(new FileWriter(zipInfoFileName));
      bufWriter.write("TFA Version : "  + Properties.tfaVersion + "\n");
      bufWriter.write("Build ID : "  + Properties.getTFABuildID() + "\n\n");
      bufWriter.write("Collection ID : "  + collectionId + "\n");
      bufWriter.write("Zip file name : "  + zipFileName + "\n");
      bufWriter.write("Zip file creation date : "  + infoFormat.format(endTime) + "\n");
      bufWriter.write("Host name : " + this.metadata.get("hostname") + "\n");
      bufWriter.write("Full hostname :" + this.metadata.get("hostnamelong") + "\n");
      bufWriter.write("Duration of Diagnostics :\n");
      bufWriter.write("  Start date : " + infoFormat.format(this.startTime) + "\n");
      bufWriter.write("  End date : " + infoFormat.format(endTime) + "\n");
      bufWriter.write("\n");

      // Each event map is read for name, a yyyyMMddHHmmssSSS timestamp, source_path and content; a
      // timestamp that fails to parse ends the writing, and the file keeps only what was written
      // before it.
      if(this.metadata.containsKey("events")) {
        bufWriter.write("Events triggering collection\n");
        bufWriter.write("------------------------------\n");
        List<HashMap<String, Object>> eventList = (List<HashMap<String, Object>>)this.metadata.get("events");
        for (HashMap<String, Object> objmap : eventList) { 
          bufWriter.write("Event: " + (String)objmap.get("name") + "\n");
          DateFormat dbDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
          Date eventTime  = dbDateFormat.parse((String)objmap.get("timestamp"));
          bufWriter.write("Event time: " + infoFormat.format(eventTime) + "\n");
          bufWriter.write("File containing event: " + (String)objmap.get("source_path") + "\n");
          bufWriter.write("String containing event: " + (String)objmap.get("content") + "\n\n");
        }
      }

    } catch (Exception ex) {
      TFACLogger.isalogger.error("Exception writing ZipInfo to " + zipInfoFileName);
      ex.printStackTrace();
    } finally {
      try{
        // If the writer was never opened, this close throws, and the inner catch prints that
        // error.
        bufWriter.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
