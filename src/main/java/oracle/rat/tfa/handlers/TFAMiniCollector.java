/*
 * Gathers a small bundle of diagnostic files for one issue type into a subdirectory of a
 * collection location, running on its own thread. The caller builds it with incidents, the
 * location, the type name and a processedFiles set, sets the type-specific fields (alerts,
 * listeners, database, SID and so on), and then starts it, because run reads those fields on the
 * new thread. run loads the MiniCollection definition for the type and dispatches to one collect
 * method. Most collect methods find source directories through DirectoryMappings and pass each
 * file to addFileToCollection, which skips paths already in processedFiles and either copies the
 * file or keeps only its tail when it exceeds the definition's size limit. The OS type instead
 * runs an external Perl script.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.type.MiniCollection;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.MiniCollectionXMLReader;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * A class for supporting mini collector
 */
public class TFAMiniCollector extends Thread
{

  //list of incidents from which Mini Collect are built.
  private List<HashMap<String, String>> incidents = new ArrayList<HashMap<String, String>>();
  //collection location
  private String location;
  //Mini Collection details
  private MiniCollection collectionType;
  //collection type for example : DBBACKUP, OS, LISTENER, etc.
  private String type;
  //OS alerts for OS issue collection
  private Set<String> osAlerts;
  //Filesystems for OS issue collection
  private Set<String> fileSystems;
  //backup alert types for DBBACKUP issue collection
  private Set<String> backupAlerts;
  //For mini collection with multiple files, we keep track of processed files, because the same file may appear multiple times in incidents list.
  private Set<String> processedFiles;
  //listeners for LISTENER issue collection
  private Set<String> listeners;
  //log files for CSTATE issue collection
  private Set<String> cstateLogs;
  //Database for which mini collection is running 
  private String database;
  //SID used to run SQL for the DB-Backup collection
  private String oracleSid;
  //$ORACLE_HOME used to run SQL for the DB-Backup collection
  private String oracleHome;
  //Database owner used to run SQL for the mini collection
  private String dbOwner;
  //Instance name used to select the RDBMS trace directory
  private String oracleSidInst;
  /**
   * Regexes matched with find() against a file's absolute path; a match exempts that file from
   * size trimming. The list is static, so every collector instance uses the same patterns.
   */
  private static List<String> noTrimPatterns = new ArrayList<String>();
  /**
   * The separator is quoted so that a separator character with regex meaning, such as a backslash,
   * is matched literally.
   */
  private static String fileSep = Pattern.quote(File.separator);
  static
  {
    // Matches any path containing var/opt/oracle/log/<something>/obkup, which is the OBKUP_LOG
    // directory that collectDbBackup reads, so backup logs are copied whole whatever their size.
    noTrimPatterns.add(fileSep + "var" + fileSep + "opt" + fileSep + "oracle" + fileSep + "log" + fileSep + ".*?" + fileSep
        + "obkup");
  }

  /**
   * The incident maps are added to this thread's own list, and null leaves that list empty.
   * processedFiles is kept by reference, so a set passed to several collectors removes duplicates
   * across all of them; it must not be null, because addFileToCollection calls add on it.
   */
  public TFAMiniCollector(List<HashMap<String, String>> incidents, String location, String type, Set<String> processedFiles)
  {
    if (incidents != null)
    {
      this.incidents.addAll(incidents);
    }
    this.location = location;
    this.type = type;
    // Until setDatabase or setOracleSidInst is called, getTraceDirectory only matches mappings
    // whose database (and, for RDBMS, whose instance) is the empty string.
    this.database = "";
    this.oracleSidInst = "";
    this.processedFiles = processedFiles;
    //register this thread with the heap dumper
    HsJvmHeapDumper.installDumper(this);
  }

  /**
   * collectionType is assigned here, before any collect method runs; addFileToCollection, trimFile
   * and addFilesInDirectory all read its limits, so none of them can run before this lookup.
   */
  public void run()
  {
    //retrieving the mini collection definition for this type
    collectionType = MiniCollectionXMLReader.getInstance().getMiniCollections().get(type);
    if (collectionType == null)
    {
      // An unknown type ends the thread before any directory is created. A type that is defined
      // but matches none of the branches below also does nothing.
      TFACLogger.isalogger.error("MiniCollector '" + type + "' does not exist!");
      return;
    }
    //Based on collection type different subroutine is called.
    if (type.equals("ERRORS"))
    {
      collectErrors();
    }
    else if (type.equals("OS"))
    {
      collectOS();
    }
    else if (type.equals("CRS") || type.equals("ASM") || type.equals("RDBMS"))
    {
      // These three types share one routine, which uses the type both to find the diag directory
      // and to choose the alert log's file name.
      collectAvailability();
    }
    else if (type.equals("DYNAMIC"))
    {
      collectDynamicEvents();
    }
    else if (type.equals("DBBACKUP"))
    {
      collectDbBackup();
    }
    else if (type.equals("SERVICE"))
    {
      collectService();
    }
    else if (type.equals("LISTENER"))
    {
      collectListener();
    }
    else if (type.equals("DISKGROUP"))
    {
      collectDiskgroup();
    }
    else if (type.equals("CSTATE"))
    {
      collectCstate();
    }
    else if (type.equals("CRSERRORS"))
    {
      collectCrsErrors();
    }
  }

  private void addFileToCollection(String source, String target)
  {
    // Convenience overload that wraps a path string in a File.
    addFileToCollection(new File(source), target);
  }

  /**
   * This methods adds a file to collection based on max size of the file.
   * @param file
   * @param target
   */
  private void addFileToCollection(File file, String target)
  {
    String filePath = file.getAbsolutePath();
    TFACLogger.isalogger.info("Adding File: " + filePath);
    if (file != null && file.exists() && !file.isDirectory())
    {
      // Set.add returns false when the path is already present, so each absolute path is collected
      // at most once per shared set. The path is recorded before the copy, so a copy that fails is
      // not retried by a later call.
      if (processedFiles.add(filePath))
      {
        // The first division is integer division in KB and the second is floating point. For
        // example, 3,670,016 bytes gives 3584 KB and then 3.5 MB.
        double fileSizeMB = file.length() / 1024L / 1024.0;
        TFACLogger.isalogger.debug("SizeMB: " + fileSizeMB + " against " + collectionType.getMaxLogSize() + " MB");
        boolean needsTrimming = true;
        //Files larger than the max size are trimmed
        //Files matching a no-trim pattern are never trimmed
        for (String currPattern : noTrimPatterns)
        {
          // A pattern that fails to compile is only printed, and the file then stays eligible for
          // trimming.
          try
          {
            Pattern pattern = Pattern.compile(currPattern);
            Matcher matcher = pattern.matcher(file.getAbsolutePath());
            if (matcher.find())
            {
              needsTrimming = false;
              break;
            }
          }
          catch (PatternSyntaxException pse)
          {
            pse.printStackTrace();
          }
        }
        // Trimming happens only when the limit is positive, so a limit of 0 or less disables it.
        // With a limit of 10, a 12.5 MB file is trimmed, while a file of exactly 10.0 MB is
        // copied, because compare must be greater than 0.
        if (needsTrimming && collectionType.getMaxLogSize() > 0
            && Double.compare(fileSizeMB, collectionType.getMaxLogSize()) > 0)
        {
          // The target is only checked on the trim path, because FileWriter in trimFile will not
          // create missing parent directories.
          if (!new File(target).exists())
          {
            TFACLogger.isalogger.error("TFAMiniCollector addFileToCollection, path " + target + "does not exist");
            return;
          }
          trimFile(file, target);
        }
        else
        {
          TFACLogger.isalogger.info("Copying file" + filePath + " to " + target);
          // The copy keeps the source file's name inside the target directory.
          FileHelper.copy(filePath, target + File.separator + file.getName(), "1");
        }
      }
      else
      {
        TFACLogger.isalogger.warn("File: " + filePath + " was already processed");
      }
    }
    else
    {
      // A missing path or a directory is only logged; the caller carries on with its next file.
      TFACLogger.isalogger.error("File" + filePath + "does not exist");
    }
  }

  /**
   * @param sourceFile - File to be trimmed
   * @param target - directory for the trimmed copy
   * Copies roughly the last configured number of lines of the file into a .trim file.
   */
  private void trimFile(File sourceFile, String target)
  {
    TFACLogger.isalogger.info("Triming file :" + sourceFile.getAbsolutePath());
    RandomAccessFile reader = null;
    PrintWriter out = null;
    long lastPoint = 0;
    String line = null;
    // blockSize is an assumed average line length in bytes, used to estimate where the last
    // getLines() lines begin.
    int blockSize = 150;

    try
    {
      reader = new RandomAccessFile(sourceFile, "r");
      // Because replaceAll takes a regex, orcl_ora_123.trc becomes orcl_ora_123.trim. A name with
      // no match, such as alert.log, keeps its own name in the target.
      String traceTrimFileName = sourceFile.getName().replaceAll(".trc", ".trim");
      out = new PrintWriter(new FileWriter(target + File.separator + traceTrimFileName));
      lastPoint = 0;
      line = null;
      blockSize = 150;
      //start about getLines() lines of blockSize bytes before the end of the file
      long seekLocation = sourceFile.length() - (collectionType.getLines() * blockSize);
      if (seekLocation < 0)
      {
        seekLocation = 0;
      }
      reader.seek(seekLocation);
      // The seek usually lands inside a line, so the first line read is dropped. When the seek is
      // 0, this drops the file's real first line.
      reader.readLine(); //skip possible partial/bad
      while ((line = reader.readLine()) != null)
      {
        out.write(line + "\n");
      }
    }
    catch (Exception e)
    {
      // Any read or write error is only printed, which can leave a partly written .trim file in
      // the target.
      e.printStackTrace();
    }
    finally
    {
      // Both handles are closed here whether or not the copy succeeded. Closing the PrintWriter
      // flushes the buffered lines to disk.
      try
      {
        if (reader != null)
        {
          reader.close();
        }
        if (out != null)
        {
          out.close();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * 
   * @param sourceDir path of directory to add files from
   * @param target Target location
   */
  private void addFilesInDirectory(String sourceDir, String target)
  {
    // An empty filter means the name is not checked.
    addFilesInDirectory(sourceDir, target, "");
  }

  /**
   * 
   * @param path  - path of directory to add files from
   * @param target - Location
   * @param nameFilter - Filename should contain name
   */
  private void addFilesInDirectory(String path, String target, String nameFilter)
  {
    File directory = new File(path);
    if (directory.exists() && directory.isDirectory())
    {
      // setting start limit
      Calendar startTime = Calendar.getInstance();
      // Sets the start of the time window. For example, with getTime() of 60 at 10:00, only files
      // modified at or after 09:00 are taken.
      startTime.add(Calendar.MINUTE, -collectionType.getTime());
      long since = startTime.getTime().getTime();
      File[] fileList;
      // Both filters skip .trm files and names starting with crsctl. The filtered form also
      // requires the name to contain nameFilter as a substring.
      if (nameFilter != null && nameFilter.length() > 0)
      {
        fileList = directory.listFiles(x -> {
          return x.lastModified() >= since && !x.getName().endsWith(".trm")&&!x.getName().startsWith("crsctl") && x.getName().contains(nameFilter);
        });
      }
      else
      {
        fileList = directory.listFiles(x -> {
          return x.lastModified() >= since && !x.getName().endsWith(".trm")&&!x.getName().startsWith("crsctl");
        });
      }
      for (File f : fileList)
      {
        // The filter can also pass subdirectories. Only regular files are added, and
        // subdirectories are not searched.
        if (f.exists() && f.isFile())
        {
          addFileToCollection(f, target);
        }
      }
    }
  }

  /**
   * @param component Oracle Database Component such as CRS, RDBMS etc.
   * @return Directory of Interest namely Where all the traces are being generated
   */
  private Optional<DirectoryMappingType> getTraceDirectory(String component)
  {
    // Picks the first mapping whose path ends in trace and contains diag/<component in lower
    // case>, and whose database matches. For rdbms the instance must match oracleSidInst as well.
    // For example, ASM looks for diag/asm. When several mappings match, their order in the Vector
    // decides which one is used.
    Vector<DirectoryMappingType> dbList = DirectoryMappings.getInstance().getDirectories();
    String diagPath = "diag" + File.separator + component.toLowerCase();
    return component.equalsIgnoreCase("rdbms") ? dbList.stream()
        .filter(log -> log.directoryPath.endsWith("trace") && log.directoryPath.contains(diagPath) && log.database.equals(database)
            && log.instance.equals(oracleSidInst))
        .findFirst() : dbList.stream().filter(log -> log.directoryPath.endsWith("trace") && log.directoryPath.contains(diagPath)
            && log.database.equals(database))
        .findFirst();
  }

  /**
   * @param path
   * @return First mapped directory whose path ends with the given path
   */
  private Optional<DirectoryMappingType> getDirectory(String path)
  {
    // Matches on the path's suffix only, and returns the first mapping in Vector order.
    Vector<DirectoryMappingType> dbList = DirectoryMappings.getInstance().getDirectories();
    return dbList.stream().filter(log -> log.directoryPath.endsWith(path)).findFirst();
  }

  private void collectDiskgroup()
  {
    TFACLogger.isalogger.info("Processing Mini Collection for Diskgroup Availability issue");
    String asmAlertSource = null;
    // target ends with a separator, so the subdirectory names below are appended directly.
    String target = location + File.separator + type + File.separator;

    //collecting ASM Alert logs
    Optional<DirectoryMappingType> traceDirectory = getTraceDirectory("ASM");
    // Each of the three sources below is collected on its own, and only when it is mapped and
    // exists on disk. A missing source is skipped without logging.
    if (traceDirectory.isPresent())
    {
      TFACLogger.isalogger.info("DiskGroup Availability Issue - ASM alert logs");
      File frptRoot = new File(traceDirectory.get().directoryPath);
      if (frptRoot.exists() && frptRoot.isDirectory())
      {
        // The alert log name comes from the mapping's instance, for example alert_+ASM1.log.
        asmAlertSource = frptRoot.getAbsolutePath() + File.separator + "alert_" + traceDirectory.get().instance + ".log";
        new File(target + "asm").mkdirs();
        addFileToCollection(asmAlertSource, target + "asm");
      }
    }
    //collecting var/log/messages
    traceDirectory = getDirectory("/var/log");
    if (traceDirectory.isPresent())
    {
      TFACLogger.isalogger.info("DiskGroup Availability Issue - Logs Messages");
      File frptRoot = new File(traceDirectory.get().directoryPath);
      if (frptRoot.exists() && frptRoot.isDirectory())
      {
        new File(target + "messages").mkdirs();
        // Reads the literal /var/log rather than the mapped path, and takes only recent files
        // whose names contain messages.
        addFilesInDirectory("/var/log", target + "messages", "messages");
      }
    }
    //ExaWatcher health monitoring logs from archive.
    String exawatcherPath = "/oracle.ExaWatcher/archive";
    traceDirectory = getDirectory(exawatcherPath);
    if (traceDirectory.isPresent())
    {
      TFACLogger.isalogger.info("DiskGroup Availability Issue - ExaWatcher info");
      File frptRoot = new File(traceDirectory.get().directoryPath);
      if (frptRoot.exists() && frptRoot.isDirectory())
      {
        // Only subdirectories named *.ExaWatcher are taken. Each one is mirrored under target plus
        // the archive path and its own name, with the time filter applied.
        File[] exaWatcherDirs = new File(frptRoot.getAbsolutePath()).listFiles(x -> {
          return x.isDirectory() && x.getName().endsWith(".ExaWatcher");
        });
        for (File x : exaWatcherDirs)
        {
          new File(target + exawatcherPath + File.separator + x.getName()).mkdirs();
          addFilesInDirectory(x.getAbsolutePath(), target + exawatcherPath + File.separator + x.getName());
        }
      }
    }

  }

  /**
   * @param listener
   * @return Directory of Interest namely Where all the listener logs are being generated
   */
  private Optional<DirectoryMappingType> getTNSLSNRDirectory(String listener)
  {
    Vector<DirectoryMappingType> dbList = DirectoryMappings.getInstance().getDirectories();
    // The listener directory is found by host and listener name alone, so it is not tied to any
    // database.
    String tnslnserPath = "diag" + File.separator + "tnslsnr" + File.separator + Global.myhostname + File.separator
        + listener.toLowerCase();
    return dbList.stream().filter(log -> log.directoryPath.contains(tnslnserPath) && log.directoryPath.endsWith("trace")).findFirst();
  }

  private void collectDbBackup()
  {
    TFACLogger.isalogger.info("Processing Mini Collection for DbBackup DB:" + database);
    // Nothing is collected unless at least one backup alert is set. A null set is tolerated here.
    if (backupAlerts != null && backupAlerts.size() > 0)
    {
      String DCS_AGENT_LOG = File.separator + "opt" + File.separator + "oracle" + File.separator + "dcs" + File.separator
          + "log" + File.separator;
      String OBKUP_LOG = File.separator + "var" + File.separator + "opt" + File.separator + "oracle" + File.separator + "log"
          + File.separator + database + File.separator + "obkup";
      TFACLogger.isalogger.debug("DCSDIR: " + DCS_AGENT_LOG + " OBKUP_DIR: " + OBKUP_LOG);
      //Create the collection directory for the backup logs
      new File(location + File.separator + type).mkdir();
      String output = "";
      // Arcbackupmissing Alert
      if (backupAlerts.contains("arcbackupmissing"))
      {
        TFACLogger.isalogger.debug("Processing arcbackupmissing");
        String logPath = location + File.separator + type + File.separator + database + "_ARC_BACKUP_HISTORY";
        // Lists every step of each backup session that included an archivelog backup and started
        // within the last two days. Elapsed time is the difference in days times 86,400, in
        // seconds. The Java literals \\n and \\$ put a backslash before n and before $ in the text
        // passed to runSql, rather than real newlines.
        String query = "set linesize 145;\\n"
            + "rem\\n"
            + "break on session_recid skip 1\\n"
            + "col session_recid heading 'SESSION|RECID';\\n"
            + "col days_since format 99.99 heading 'DAYS|SINCE';\\n"
            + "col elapsed format 9,999 heading 'TIME|TAKEN';\\n"
            + "col operation format a38;\\n"
            + "rem\\n"
            + "select a.session_recid,\\n"
            + "LPAD(' ', 2 *row_LEVEL - 1)||operation operation,\\n"
            + "object_type,\\n"
            + " sysdate-start_time days_since,\\n"
            + "to_char(start_time,'yyyy-mm-dd hh24:mi:ss') start_time,\\n"
            + "to_char(end_time,'yyyy-mm-dd hh24:mi:ss') end_time,\\n"
            + "(end_time - start_time)*60*60*24 elapsed,\\n"
            + "status\\n"
            + "from v\\$rman_status a,(select distinct session_recid \\n"
            + "from v\\$rman_status \\n"
            + "where operation = 'BACKUP'\\n"
            + " and object_type = 'ARCHIVELOG' ) b \\n"
            + "where a.session_recid = b.session_recid\\n"
            + "and a.start_time > sysdate-2\\n"
            + "order by a.session_recid,a.stamp;\\n";
        TFACLogger.isalogger.debug("SQL Query: " + query);

        try
        {
          // The output is written even when it is empty. An IOException is logged with the path,
          // and any other failure is only printed.
          output = TFADbUtlHelper.runSql(getOracleHome(), getOracleSid(), query, "sysdba", getDbOwner());
          Files.write(Paths.get(logPath), output.getBytes()); //Creates the file
        }
        catch (IOException ioe)
        {
          TFACLogger.isalogger.error("Unable to create file " + logPath);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

      }
      // CDBbackupmissing Alert
      if (backupAlerts.contains("cdbbackupmissing"))
      {
        TFACLogger.isalogger.debug("Processing cdbbackupmissing");
        String logPath = location + File.separator + type + File.separator + database + "_CDB_BACKUP_HISTORY";
        // Same report as the archivelog query, but for sessions whose object_type compares equal
        // to 'DB%', over three days.
        String cdbquery = "set linesize 145;\\n"
            + "rem\\n"
            + "break on session_recid skip 1\\n"
            + "col session_recid heading 'SESSION|RECID';\\n"
            + "col days_since format 99.99 heading 'DAYS|SINCE';\\n"
            + "col elapsed format 9,999 heading 'TIME|TAKEN';\\n"
            + "col operation format a38;\\n"
            + "rem\\n"
            + "select a.session_recid,\\n"
            + "LPAD(' ', 2 *row_LEVEL - 1)||operation operation,\\n"
            + "object_type,\\n"
            + " sysdate-start_time days_since,\\n"
            + "to_char(start_time,'yyyy-mm-dd hh24:mi:ss') start_time,\\n"
            + "to_char(end_time,'yyyy-mm-dd hh24:mi:ss') end_time,\\n"
            + "(end_time - start_time)*60*60*24 elapsed,\\n"
            + "status\\n"
            + "from v\\$rman_status a,(select distinct session_recid \\n"
            + "from v\\$rman_status \\n"
            + "where operation = 'BACKUP'\\n"
            + " and object_type = 'DB%' ) b \\n"
            + "where a.session_recid = b.session_recid\\n"
            + "and a.start_time > sysdate-3\\n"
            + "order by a.session_recid,a.stamp;\\n";
        TFACLogger.isalogger.debug("SQL Query: " + cdbquery);
        try
        {
          String cdboutput = TFADbUtlHelper.runSql(getOracleHome(), getOracleSid(), cdbquery, "sysdba", getDbOwner());
          // Unlike the archivelog branch, an empty result produces no file.
          if (!cdboutput.equals(""))
          {
            Files.write(Paths.get(logPath), cdboutput.getBytes());
          }
        }
        catch (IOException ioe)
        {
          TFACLogger.isalogger.error("Unable to create file " + logPath);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

      }
      //packaging the DCS and obkup logs in mini collection
      addFileToCollection(DCS_AGENT_LOG + "dcs-agent.log", location + File.separator + type);
      addFileToCollection(DCS_AGENT_LOG + "dcs-admin.log", location + File.separator + type);
      addFileToCollection(DCS_AGENT_LOG + "dcsagent-stderr.log", location + File.separator + type);
      addFileToCollection(DCS_AGENT_LOG + "dcsagent-stdout.log", location + File.separator + type);
      addFilesInDirectory(OBKUP_LOG, location + File.separator + type);

    }
  }

  /**
   * This method collects all incidents and does mini collection of the same.
   */
  private void collectErrors()
  {
    TFACLogger.isalogger.info("Processing Mini Collection for Errors DB:" + database);
    // collectedFiles removes duplicate paths within this run, and processedFiles removes them
    // across collectors. A path is recorded only after it is found on disk, so a missing path is
    // not marked as seen.
    Set<String> collectedFiles = new HashSet<String>();
    // With no incidents, no output directory is created.
    if (incidents.size() > 0)
    {
      new File(location + File.separator + type).mkdir();
      incidents.forEach(i -> {
        //Source Path file
        if (i.get("source_path") != null && new File(i.get("source_path")).exists() && collectedFiles.add(i.get("source_path")))
        {
          addFileToCollection(i.get("source_path"), location + File.separator + type);
        }
        //Tracefile
        if (i.get("tracefile") != null && new File(i.get("tracefile")).exists() && collectedFiles.add(i.get("tracefile")))
        {
          addFileToCollection(i.get("tracefile"), location + File.separator + type);
        }
        //IncidentFile
        if (i.get("incidentfile") != null && new File(i.get("incidentfile")).exists() && collectedFiles.add(i.get("incidentfile")))
        {
          addFileToCollection(i.get("incidentfile"), location + File.separator + type);
        }
      });
    }
  }

  /**
   * Collects the comma separated source_path files of each DYNAMIC incident.
   */
  private void collectDynamicEvents()
  {
    TFACLogger.isalogger.info("Processing Mini Collection for DYNAMIC Incident");
    Set<String> collectedFiles = new HashSet<String>();
    if (incidents.size() > 0)
    {
      new File(location + File.separator + type).mkdir();
      incidents.forEach(i -> {
        //Source Path file
        if (i.get("source_path") != null)
        {
          // For example, "/x/a.log,/x/b.log" gives two files. The parts are not trimmed, so in
          // "a.log, b.log" the second entry keeps its leading space and fails the exists check.
          List<String> srlist = Arrays.asList(i.get("source_path").split(","));
          srlist.forEach(f -> {
            if (new File(f).exists() && collectedFiles.add(f))
            {
              addFileToCollection(f, location + File.separator + type);
            }
          });
        }
      });
    }
  }

  private void collectOS()
  {
    // Builds one command line for the script. osAlerts must be set before start, and fileSystems
    // is read only for the disk alert.
    StringBuilder mcCommand = new StringBuilder();
    mcCommand.append(Properties.perlexe + " " + Properties.tfaHome + File.separator + "bin" + File.separator + "scripts"
        + File.separator + "osminicollect.pl");
    // Flags follow the set's iteration order. For example, {disk, cpu} with file systems {/u01,
    // /u02} can give " -disks /u01,/u02 -cpu". Values other than disk, memory and cpu are ignored.
    osAlerts.forEach(os -> {
      if (os.equals("disk"))
      {
        mcCommand.append(" -disks ");
        if (fileSystems.size() > 0)
        {
          fileSystems.forEach(f -> mcCommand.append(f).append(","));
          // Removes the trailing comma after the last file system. With no file systems, -disks is
          // followed directly by the next flag.
          mcCommand.deleteCharAt(mcCommand.length() - 1);
        }
      }
      else if (os.equals("memory"))
      {
        mcCommand.append(" -memory");
      }
      else if (os.equals("cpu"))
      {
        mcCommand.append(" -cpu");
      }
    });
    // The script receives the bare location, not location/type, so the script decides the layout
    // beneath it.
    mcCommand.append(" -collectiondir ").append(location);
    mcCommand.append(" -hostname ").append(Global.myhostname);
    mcCommand.append(" -minutes ").append(collectionType.getTime());
    mcCommand.append(" -lines ").append(collectionType.getLines());
    TFACLogger.isalogger.debug("Executing command " + mcCommand.toString());
    // The command is given 30 seconds, and its result is not checked here.
    ExecUtil.execCommand(mcCommand.toString(), 30L, TimeUnit.SECONDS);
  }

  private void collectAvailability()
  {
    TFACLogger.isalogger.info("Processing Mini Collection for Availability: " + type);
    Optional<DirectoryMappingType> traceDirectory = getTraceDirectory(type);

    if (traceDirectory.isPresent())
    {
      TFACLogger.isalogger.info("Mini Collection for Dir: " + traceDirectory.get().directoryPath);
      File frptRoot = new File(traceDirectory.get().directoryPath);
      if (frptRoot.exists() && frptRoot.isDirectory())
      {
        new File(location + File.separator + type).mkdir();
        //Collecting Alert Log
        String alertLogPrefix = frptRoot.getAbsolutePath() + File.separator + "alert";
        // For example, CRS reads alert.log, while RDBMS with instance orcl1 reads alert_orcl1.log.
        if (type.equals("CRS"))
        {
          alertLogPrefix += ".log";
        }
        else if (type.equals("ASM") || type.equals("RDBMS"))
        {
          alertLogPrefix += "_" + traceDirectory.get().instance + ".log";
        }
        addFileToCollection(alertLogPrefix, location + File.separator + type);
        // The alert log is added first. When the directory scan finds it again, processedFiles
        // rejects it with a warning instead of a second copy.
        addFilesInDirectory(frptRoot.getAbsolutePath(), location + File.separator + type);
      }
    }
    else
    {
      TFACLogger.isalogger.error("No Trace dir for Mini Collector Availability: " + type);
    }
  }

  private void collectService()
  {
    // Listener logs go to type/<listener> first, then the RDBMS alert log goes to type. listeners
    // must be set before start.
    collectListener();
    Optional<DirectoryMappingType> traceDirectory = getTraceDirectory("RDBMS");
    if (traceDirectory.isPresent())
    {
      TFACLogger.isalogger.info("Mini Collection for Dir: " + traceDirectory.get().directoryPath);
      File frptRoot = new File(traceDirectory.get().directoryPath);
      if (frptRoot.exists() && frptRoot.isDirectory())
      {
        new File(location + File.separator + type).mkdir();
        //Collecting Alert Log
        String alertLogPrefix = frptRoot.getAbsolutePath() + File.separator + "alert";
        addFileToCollection(alertLogPrefix + "_" + traceDirectory.get().instance + ".log", location + File.separator + type);
      }
    }
  }

  private void collectListener()
  {
    TFACLogger.isalogger.info("Mini Collection for Listeners " + listeners.toString());
    // listeners must not be null. Each listener gets its own subdirectory, and a listener with no
    // mapped or existing directory is skipped without logging.
    listeners.forEach(listener -> {
      Optional<DirectoryMappingType> traceDirectory = getTNSLSNRDirectory(listener);
      if (traceDirectory.isPresent())
      {
        String lnserPath = traceDirectory.get().directoryPath;
        TFACLogger.isalogger.debug("Listener path: " + lnserPath);
        File frptRoot = new File(lnserPath);
        if (frptRoot.exists() && frptRoot.isDirectory())
        {
          String target = location + File.separator + type + File.separator + listener;
          new File(target).mkdirs();
          addFilesInDirectory(lnserPath, target);
        }
      }
    });
  }

  private void collectCstate()
  {
    String target = location + File.separator + type + File.separator;
    // mkdirs also creates location if it is missing, unlike the mkdir calls elsewhere.
    new File(target).mkdirs();
    cstateLogs.forEach(log -> {
      TFACLogger.isalogger.debug("Cstate log path: " + log);
      File logFile = new File(log);
      // Each path is added whole, with no time filter; only existing regular files are taken.
      if (logFile.exists() && logFile.isFile())
      {
        addFileToCollection(logFile, target);
      }
    });
  }

  private void collectCrsErrors()
  {
    TFACLogger.isalogger.info("Mini Collection for CRSERRORS ");
    Optional<DirectoryMappingType> traceDirectory = getTraceDirectory("CRS");
    if (traceDirectory.isPresent())
    {
      TFACLogger.isalogger.info("Mini Collection for Dir: " + traceDirectory.get().directoryPath);
      File frptRoot = new File(traceDirectory.get().directoryPath);
      if (frptRoot.exists() && frptRoot.isDirectory())
      {
        // Writes into the CRS directory, not CRSERRORS, so it shares output with a CRS
        // availability collection under the same location. A shared processedFiles stops the same
        // file being copied twice.
        new File(location + File.separator + "CRS").mkdir();
        //Collecting Alert Log
        addFileToCollection(frptRoot.getAbsolutePath() + File.separator + "alert.log", location + File.separator + "CRS");
        addFilesInDirectory(frptRoot.getAbsolutePath(), location + File.separator + "CRS");
      }
    }
    else
    {
      TFACLogger.isalogger.error("No Trace dir for Mini Collector CRSERRORS: ");
    }
  }

  public Set<String> getOsAlerts()
  {
    return osAlerts;
  }

  /**
   * Setters must be called before start, because run reads these fields on the collector thread.
   * Sets are stored by reference, not copied.
   */
  public void setOsAlerts(Set<String> osAlerts)
  {
    this.osAlerts = osAlerts;
  }

  public Set<String> getFileSystems()
  {
    return fileSystems;
  }

  public void setFileSystems(Set<String> fileSystems)
  {
    this.fileSystems = fileSystems;
  }

  public String getDatabase()
  {
    return database;
  }

  /**
   * Together with oracleSidInst, selects which trace mapping getTraceDirectory returns. It also
   * names the obkup directory and the history files for DBBACKUP.
   */
  public void setDatabase(String database)
  {
    this.database = database;
  }

  public Set<String> getBackupAlerts()
  {
    return backupAlerts;
  }

  public void setBackupAlerts(Set<String> backupAlerts)
  {
    this.backupAlerts = backupAlerts;
  }

  public String getOracleSid()
  {
    return oracleSid;
  }

  /**
   * oracleSid, oracleHome and dbOwner are passed only to runSql in the DBBACKUP queries.
   */
  public void setOracleSid(String oracleSid)
  {
    this.oracleSid = oracleSid;
  }

  public String getDbOwner()
  {
    return dbOwner;
  }

  public void setDbOwner(String dbOwner)
  {
    this.dbOwner = dbOwner;
  }

  public String getOracleHome()
  {
    return oracleHome;
  }

  public void setOracleHome(String oracleHome)
  {
    this.oracleHome = oracleHome;
  }

  public Set<String> getListeners()
  {
    return listeners;
  }

  public void setListeners(Set<String> listeners)
  {
    this.listeners = listeners;
  }

  public Set<String> getCstateLogs()
  {
    return cstateLogs;
  }

  public void setCstateLogs(Set<String> cstateLogs)
  {
    this.cstateLogs = cstateLogs;
  }

  public String getOracleSidInst()
  {
    return oracleSidInst;
  }

  /**
   * Used only when the RDBMS trace directory is looked up, to tell instances of the same database
   * apart.
   */
  public void setOracleSidInst(String oracleSidInst)
  {
    this.oracleSidInst = oracleSidInst;
  }
}
