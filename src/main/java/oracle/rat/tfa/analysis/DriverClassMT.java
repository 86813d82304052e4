/*
 * Scans one log file per thread, finds the timestamp on each line, and checks lines against
 * indexed search patterns for the file's type. Confirmed matches become index records,
 * critical-event entries, parameter-change records, and started scripts or handlers. The
 * constructor narrows the shared search strings to this file's type; run() checks that the index
 * holds patterns for the type, restores the checkpoint from the file entity and calls runRTScan.
 * runRTScan reads only through readNextLine, so currPos always holds the byte offset of the next
 * unread line. In RT mode the loop polls at end of file until shutdown, interruption or
 * truncation; in OD mode it stops at the first end of file. When restart points are enabled,
 * lastTimestamp, currPos and the character count since the last dated line are written back to the
 * file entity every 200 lines, at the end of run() and from interruptRTScan, so a later run can
 * resume.
 */
package oracle.rat.tfa.analysis;

import com.sleepycat.je.ThreadInterruptedException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlRunnerThread;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.LogEvent;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexUtils;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.type.InternalSearchString;
import oracle.rat.tfa.type.OracleVersionType;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.BogusException;
import oracle.rat.tfa.util.DateSearchResult;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RandomFileReader;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * One instance scans one file on its own thread; other code stops it through interruptRTScan or
 * interruptODScan, which clear keepReading so the read loop ends at its next check.
 */
public class DriverClassMT extends Thread
{
    /**
     * Persisted record of the scanned file; supplies name, type, checkpoint and version, and is
     * updated and stored as the scan advances.
     */
    private FileEntity fileEntity;
    /**
     * Shared date matcher singleton; the constructor takes it from MatchDates.getInstance() rather
     * than from its mdCopy argument.
     */
    private MatchDates dateMatcher;
    /**
     * Compared by content: run() treats only "RT" as real-time, runRTScan stops at end of file
     * only for "OD", and the collection step also requires "RT".
     */
    private String RTFlag; // Holds whether the DriverClassMT instance is of type RT or OD
    /**
     * Search strings whose search-file list names this file's type, keyed by event id; index hits
     * are confirmed by looking their id up here.
     */
    private Map<String, SearchString> mySearchStrings;
    /**
     * Filled only in RT mode when internal search strings are enabled; otherwise it stays null and
     * the internal-script step is skipped.
     */
    private Vector<InternalSearchString> internalSearchStrings;
    /**
     * Most recent date seen in the file, shifted by the session time-zone difference; used as the
     * event time and saved as the checkpoint timestamp.
     */
    private Date lastTimestamp;
    /**
     * Read-loop flag; cleared by the interrupt methods, by end of file in OD mode, by shutdown
     * detection at end of file, and by an interrupted sleep.
     */
    private boolean keepReading = true;
    private String printfac = "SCAN";
    private String type = null;
    /**
     * Used only by write_meta_to_file to format the event time in the metadata file.
     */
    private static final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Byte offset of the next line to read; advanced by readNextLine, moved by every seek and
     * saved as the file entity's offset.
     */
    private long currPos = 0;
    /**
     * Lines read since the last periodic checkpoint; incremented in readNextLine and reset to 0
     * once it reaches 200 in runRTScan.
     */
    private int numLineOffset = 0;

    /**
     * Caps both the rows requested from the search-string index and the rows examined per line.
     */
    private static final int MAX_HITS=5;

    /**
     * The type argument is the RT or OD mode flag, not the file type; the file type comes from the
     * entity.
     */
    public DriverClassMT(FileEntity fileEntity, Vector<SearchString> searchStrings, MatchDates mdCopy , String type)
    {
    this.fileEntity = fileEntity;
    // Carriage returns and line feeds are removed, so a stored type such as "alert\n" is compared
    // as "alert".
    this.type=fileEntity.getType().replaceAll("(\\r|\\n)","");
    dateMatcher = MatchDates.getInstance();
    this.RTFlag = type;

    // Must run after the type field is set, because the filter in createPrivateCopy compares each
    // search file against it.
    createPrivateCopy(searchStrings);

    // Install Java Heap Dumper
    HsJvmHeapDumper.installDumper(this);
    }

    // DriverClassMT thread
    public void run()
    {
        int elapsedTime = 0;
        boolean firstScan = true;
        // contentEquals compares the text, so a flag built at run time still matches the literal.
        boolean isRT = RTFlag.contentEquals("RT");
        String file_to_scan = fileEntity.getFileName();

        // Query map for the search-string index; only the file type is set, to ask whether any
        // pattern exists for it.
        Map<String,Object> fieldmap = new HashMap<>();

        if(isRT)
        {
            TFACLogger.scanlogger.info( "Running in Real Time Tail Mode for :" + file_to_scan);
        }
        else {
            TFACLogger.scanlogger.info( "Running in On Demand Mode for :" + file_to_scan);
        }

        try
        {

            if(type == null)
            {
                TFACLogger.scanlogger.debug("File type not found for " + file_to_scan);
                throw new BogusException("");
            }

            TFACLogger.scanlogger.debug("Scannig file " + file_to_scan + " of type " + type);

            // Spaces are removed so the value matches how file types are stored in the index;
            // runRTScan strips them the same way.
            fieldmap.put("filetype",type.replace(" ", ""));
            //check local
            IndexGlobals.ssSearcher.setMaxRows(MAX_HITS);
            // With no pattern ids for the type there is nothing to match, so the scan ends before
            // the file is opened and lastTimestamp stays null.
            if(IndexGlobals.ssSearcher.IMSearch(fieldmap, "id").size() == 0)
            {
                TFACLogger.scanlogger.debug("Not scanning file " + file_to_scan + " as no search strings found for type " + type);
                throw new BogusException();
            }

            // A stored analysis flag means an earlier run saved a checkpoint; its timestamp
            // becomes the starting lastTimestamp and runRTScan will seek past it.
            if(fileEntity.getAnalysisStarted()){      //Get the last analysed.
                TFACLogger.scanlogger.debug("Analysis already started for the file" + file_to_scan);
                lastTimestamp = fileEntity.getAnalysisTimestamp();
                TFACLogger.scanlogger.debug("Previous check point - : " + lastTimestamp);
                firstScan = false;
            } else                                  //Set it to the first time.
            {
                TFACLogger.scanlogger.debug("Scanning file " + file_to_scan + " for the first time");
                // First scan: the checkpoint starts at the file's first recorded time, and the
                // entity is marked started so a later run takes the resume path.
                lastTimestamp = fileEntity.getFirstTime();
                fileEntity.setAnalysisTimestamp(lastTimestamp);
                fileEntity.setAnalysisStarted();
                elapsedTime = 1;
            }

            // Both branches call runRTScan with true; the RT branch also collects the internal
            // search strings whose search file equals this type, case-insensitively.
            if(isRT) //When REAL TIMEing.
            {
                boolean isOD = true;

                if (Global.isInternalSearchString()) {
                    internalSearchStrings = new Vector<>();
                    for (InternalSearchString searchString : AllSearchStrings.getInstance().getInternalSearchStrings()) {
                        if (searchString.getSearchFile() != null && searchString.getSearchFile().equalsIgnoreCase(type)) {
                            TFACLogger.scanlogger.debug("type " + type + " searchString.getSearchFile() " + searchString.getSearchFile());
                            internalSearchStrings.add(searchString);
                        }
                    }
                }

                runRTScan(isOD,firstScan);

            } else
            {
                runRTScan(true,firstScan);
            }


        }catch(BogusException e){
            TFACLogger.scanlogger.error("File Type is Null or No Search strings specified for file type");
            e.printStackTrace();
        }catch(ThreadInterruptedException ex){
            // interrupted: nothing to report
        }catch(Exception e)
        {
            TFACLogger.scanlogger.error("Exception in Driver class thread");
            e.printStackTrace();
        }

        // Runs after every exit from the try block above once a timestamp is known; the early
        // BogusException paths leave it null and skip the save.
        if(Global.getSaveRestartPoint() && lastTimestamp != null){
            TFACLogger.scanlogger.debug("Saving the restart point for this file : " + lastTimestamp);
            fileEntity.setAnalysisStarted();
            fileEntity.setAnalysisTimestamp(lastTimestamp);
            // currPos is the offset of the next unread line when runRTScan returns, so a restart
            // continues from there.
            fileEntity.setOffset(currPos);
            fileEntity.store(new FileEntityDA());
        }
        TFACLogger.scanlogger.info("DriverMT: Completed : " + Utilities.getDateTime());
    }

    /**
     * Saves the checkpoint once a timestamp is known, then stops the loop at its next check. A
     * ThreadInterruptedException from the store returns before keepReading is cleared.
     */
    public void interruptRTScan()
    {
        try{
            if(Global.getSaveRestartPoint() && lastTimestamp != null){
                fileEntity.setAnalysisStarted();
                fileEntity.setAnalysisTimestamp(lastTimestamp);
                // Only the timestamp is stored here; the byte offset is stored by the periodic
                // checkpoint or by the save at the end of run().
                fileEntity.store(new FileEntityDA());
            }
        }catch(ThreadInterruptedException ex){
            return;
        }catch(Exception ex)
        {
            if(ex.getMessage() != null)
                TFACLogger.scanlogger.error("DriverClassMT : Exception while interrupting RT Scan: " + ex.getMessage());
        }
        keepReading = false;
    }

    public void interruptODScan()
    {
        // Takes effect at the next loop check, so the current line finishes; a thread sleeping at
        // end of file notices after up to a second.
        keepReading = false ;
    }

    /**
     * Opens the file, positions the reader from size and checkpoint, then loops: read a line,
     * track dates and offsets, match it against the index, act on confirmed matches and checkpoint
     * every 200 lines; on exit it deregisters the scanner and closes resources.
     */
    private void runRTScan(boolean isODFlag , boolean firstScan)
    {

        // Sum of the lengths, without line terminators, of the lines read since the last dated
        // line; reset to 0 on each dated line.
        int offsetFromTimeStamp = 0;
        // Holds the last line that reached the end of the loop body, so lines skipped by a
        // continue are not kept; the PDB name lookup uses it.
        String previousLine = null;
        String str = null;
        String file_to_scan = fileEntity.getFileName();
        String file_type = fileEntity.getType().replace(" ", "");
        DateFormatType dft = null;

        // Seventeen-digit sortable form of lastTimestamp, written unquoted into index records as a
        // number.
        DateFormat sdfnewsec = new SimpleDateFormat("yyyyMMddHHmmssSSS");

        String hostname=new Host().getHostname().trim();
        String timestamp = null;

        // Index record strings
        String record = "";
        String db_param_name = "";
        String db_param_value = "";
        // Index directory under the output directory, opened for lookups of the latest stored
        // parameter record.
        String idx_path = Properties.outputDir + File.separator + "index";

        // skip lines until the previous check point date is reached
        boolean check4N = false;
        // false until the first dated line after seeking into the middle of the file
        boolean reachedN = true;
        // Checkpoint timestamp that check4N compares dated lines against.
        Date prevTS = null;

        boolean isOD = RTFlag.contentEquals("OD");
        //instance shutdown complete
        boolean shutdown = false;
        String traceFileName = null;

        TFACLogger.scanlogger.info("Scanning started for - " + file_to_scan + ", In Mode : " + RTFlag);

        BufferedWriter writer = null;
        RandomAccessFile reader = null;
        try
        {
            reader = new RandomAccessFile(new File(file_to_scan),"r");
            long fileSize = new File(file_to_scan).length();
            // Integer division by 1048576 bytes per MB, so a 2.9 MB file counts as 2.
            long sizeMB = fileSize / 1048576;
            TFACLogger.scanlogger.debug("File size in MB " + sizeMB);

            // skip to the tail of the file if it is larger than the threshold
          if(sizeMB > Global.getSkipScanThreshold()){
            try
              {
                // After a seek into the middle of the file the first read is likely a partial
                // line, so lines are skipped until one carries a date.
                reachedN = false;

                // Starts 1,000,000 bytes before the end of the file, so only the tail is scanned.
                long filePointer = fileSize - (1000 * 1000);

                TFACLogger.scanlogger.debug("Scan file from " + filePointer);

                reader.seek(filePointer);

                //avoid scan from start
                currPos=filePointer;
                // With a checkpoint, dated lines older than it are skipped by the check4N block in
                // the loop.
                if (!firstScan) // last checkpoint is present in database
                {
                    prevTS = fileEntity.getAnalysisTimestamp();

                    TFACLogger.scanlogger.debug("Start scan from " + prevTS);

                    check4N = true;
                }
              }catch(Exception ex){
                TFACLogger.scanlogger.debug("Exception while skipping content1");
              }

            }else if(!firstScan){  //smaller files and restart point present in db

            try
              {
                prevTS=fileEntity.getAnalysisTimestamp();
                // Looks up a position for the checkpoint date in the file; a negative result means
                // it was not found.
                long tsStartPos = (new RandomFileReader(fileEntity)).binarySearch(prevTS);
                TFACLogger.scanlogger.debug("Date Found start pos: " + tsStartPos);

                long offsetPointer =0;
                if (tsStartPos < 0){    //date not found so start from the beginning

                  offsetPointer = 0;

                }else{

                // The stored byte offset is used only when it lies past the found date position
                // and inside the current file; for example, offset 7000 with date position 5000
                // and size 9000 resumes at 7000.
                if (fileEntity.getOffset() > tsStartPos  && fileEntity.getOffset() <= fileSize )
                {
                  TFACLogger.scanlogger.debug("Offset is: " + fileEntity.getOffset());
                  offsetPointer = fileEntity.getOffset() ;      //seek pointer to stored offset
                }else{
                  TFACLogger.scanlogger.debug("Offset from last time stampt is: " + fileEntity.getOffsetFromTimeStamp());
                  // Otherwise resume relative to the found date position: position 5000 plus a
                  // stored offset of 120 resumes at 5120, and the counter continues from 120.
                  offsetPointer = tsStartPos + fileEntity.getOffsetFromTimeStamp();   //get the offset for previous date stamp
                  offsetFromTimeStamp = fileEntity.getOffsetFromTimeStamp();
                  }
                }

                // Failures in either seek path are only logged, so the scan then continues from
                // wherever the reader stands.
                reader.seek(offsetPointer);
                currPos = offsetPointer;

              }catch(Exception ex){
                TFACLogger.scanlogger.debug("Exception while skipping content2");
              }
            }

            while(keepReading)
            {
                // Returns null at end of file, on truncation and on a read error; the branch below
                // treats all three the same way.
                str = readNextLine(reader);// str = no new line char

                if(str == null )
                {
                    // An on-demand scan is a single pass, so the first end of file ends it.
                    if(isOD)
                    {
                        keepReading = false;     //on Demand Scan
                        TFACLogger.scanlogger.error("Reached End of File for OD Scan, file: " + file_to_scan);
                        continue;
                    }
                    // Set by a shutdown or termination line; a real-time scan stops at the next
                    // end of file instead of polling.
                    if(shutdown) //stop reading
                    {
                        TFACLogger.scanlogger.info("Stop reading as instance has been shutdown");

                        keepReading = false;
                        continue;
                    }

                    // Polls once a second for new data; readNextLine compares currPos with the
                    // file's length on each call, so appended lines are picked up.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        TFACLogger.scanlogger.debug("Thread Interrupted will break from Read loop and complete");
                        keepReading = false ;
                    }
                    continue;
                } else {
                    // Any further line after a shutdown marker, such as an instance restart,
                    // clears the flag so polling continues.
                    if (shutdown) {  // reset shutdown
                        shutdown = false;
                    }
                }
                TFACLogger.scanlogger.debug("str from Logfile : " + str);
                int lb = str.length();
                // The length is added before trimming, so the offset counts the raw line without
                // its terminator.
                offsetFromTimeStamp +=lb ;
                str = str.trim();
                // Blank lines are still counted in the offset and line counter but are not
                // processed.
                if(str.length() == 0) continue; //Remove empty lines.

                TFACLogger.scanlogger.debug( "Offset from timestamp :" + offsetFromTimeStamp);

                // Get Oracle Version
                if (str.contains("Oracle Database"))
                {
                    // Parses the version from a banner line; the stored version on the entity is
                    // parsed with the second argument false.
                    OracleVersionType oraclever = new OracleVersionType(str, true);
                    OracleVersionType orclver = null;
                    String instName = fileEntity.getInstance();
                    String orclverfe = fileEntity.getOracleVersion();

                    // First version seen for this file: store it and drop the cached and stored
                    // date pattern, so the next line's date format is detected afresh.
                    if (orclverfe == null && oraclever.toString() != null)
                    {
                        fileEntity.setOracleVersion(oraclever.toString());
                        dft = null;

                        fileEntity.setDatePattern(null);
                        fileEntity.store();
                        TFACLogger.scanlogger.debug("DriverClassMT oracleversion, reset date pattern orclver01.");
                    }
                    else if (orclverfe != null)
                    {
                        orclver = new OracleVersionType(orclverfe, false);
                        // Crossing from major at most 12 with maintenance below 2 to major at
                        // least 12 with maintenance at least 2 also resets the date pattern.
                        if (orclver.getMajorRelNum() <= 12         && orclver.getMaintenanceRelNum() <  2 &&
                            oraclever.getMajorRelNum() >= 12       && oraclever.getMaintenanceRelNum() >= 2 )
                        {
                           fileEntity.setOracleVersion(oraclever.toString());
                           dft = null;
                           fileEntity.setDatePattern(null);
                           fileEntity.store();
                           TFACLogger.scanlogger.debug("DriverClassMT oracleversion, reset date pattern orclver02.");
                        }
                        else
                        {
                            // Any other change in major or maintenance number only updates the
                            // stored version and keeps the date format.
                            if (orclver.getMajorRelNum()      != oraclever.getMajorRelNum() ||
                                orclver.getMaintenanceRelNum()!= oraclever.getMaintenanceRelNum())
                            {
                                fileEntity.setOracleVersion(oraclever.toString());
                                fileEntity.store();
                                TFACLogger.scanlogger.debug("DriverClassMT oracleversion updated.");
                           }
                        }
                    }
                    TFACLogger.scanlogger.debug("DriverClassMT oracleversion fileEntityOracleVersion : " + orclverfe + ", fileEntityInstance : " + instName);
                    TFACLogger.scanlogger.debug("DriverClassMT oracleversion from alert log = " + oraclever.getMajorRelNum() + '.' + oraclever.getMaintenanceRelNum() + '.' + oraclever.getFusionMwRelNum() + '.' + oraclever.getCompRelNum() + '.' + oraclever.getPlatRelNum());
                    if (orclver != null)
                        TFACLogger.scanlogger.debug("DriverClassMT oracleversion from fileEntity = " + orclver.getMajorRelNum() + '.' + orclver.getMaintenanceRelNum() + '.' + orclver.getFusionMwRelNum() + '.' + orclver.getCompRelNum() + '.' + orclver.getPlatRelNum());
                    TFACLogger.scanlogger.debug("DriverClassMT oracleversion, database : " + fileEntity.getDatabase() + ", instance : " + fileEntity.getInstance() + ", component : " + fileEntity.getComponent() + ", category : " + fileEntity.getCategory() + ", type : " + fileEntity.getType() + ", oracleverion: " + fileEntity.getOracleVersion());

                }

                DateSearchResult foundDWithFormat = null;
                Date foundD = null;
                // Once a format is known, each line is searched with it alone; dft is cleared only
                // by the version checks above.
                if(dft!=null)
                {
                    foundDWithFormat = dateMatcher.searchReuseFormat(str, dft);

                    TFACLogger.scanlogger.debug("DriverClassMT called dateMatcher.searchReuseFormat(str, dft)");

                }else{
                    // Full date search using the entity; a success fixes the format for the
                    // following lines.
                    foundDWithFormat  = dateMatcher.searchForDate(str, fileEntity);

                    TFACLogger.scanlogger.debug("DriverClassMT called dateMatcher.searchForDate(str, fileEntity)");

                    // reuse the found date format for the following lines
                    if(foundDWithFormat != null)
                    {
                        dft = foundDWithFormat.getDft();
                    }

                }

                if(foundDWithFormat != null)
                {

                    foundD = foundDWithFormat.getDateFound();
                    // A dated line starts a new block, so the offset is reset after its own length
                    // was added.
                    offsetFromTimeStamp = 0 ;
                }


                // Undated lines before the first dated line after a tail seek are dropped
                // entirely.
                if(!reachedN)
                {
                    if(foundD == null) continue;
                    else reachedN = true;
                }

                // Undated lines keep the previous timestamp, so a match on a continuation line is
                // attributed to the preceding date.
                if(foundD != null)
                    lastTimestamp = foundD;

                // Resume filter: skip lines while the checkpoint is later than the current date;
                // undated lines keep the old date and are skipped with it.
                if(check4N)
                {
                    TFACLogger.scanlogger.debug("Current date & skip date - " + lastTimestamp + " & " + prevTS);
                    if(prevTS.after(lastTimestamp)) continue;
                    check4N = false;
                    // Same date as the checkpoint: jump ahead by the stored offset. A dated line
                    // ending at byte 2000 with stored offset 300 moves the reader to 2300.
                    if(prevTS.equals(lastTimestamp))
                    {
                        currPos += fileEntity.getOffsetFromTimeStamp();
                        offsetFromTimeStamp = fileEntity.getOffsetFromTimeStamp();
                        reader.seek(currPos);
                    }
                }

                // Shutdown and termination markers set the flag that lets a real-time scan end at
                // the next end of file.
                if(str.contains("Instance shutdown complete") || str.contains("Instance terminated by") || str.contains("CRS-5822")){
                    shutdown = true;
                }

                boolean checkregsearchstrs = false;
                if(foundD != null)
                {
                    TFACLogger.scanlogger.debug( "Date Found: " + foundD.toString() + file_to_scan);
                    traceFileName = null;
                    // Dated lines take part in matching only if some text remains besides the date
                    // itself.
                    checkregsearchstrs = checkForValidString(str,dft);

                    // The first date ever found becomes the file's first timestamp and is stored
                    // at once.
                    if(fileEntity.getFirstTime() == null){
                        fileEntity.setFirstTimestamp(foundD);
                        fileEntity.store();
                    }

                    // The hour difference between the default and session time zones shifts
                    // lastTimestamp; with a difference of 2, a line at 10:00 is recorded as 12:00.
                    int toffset = TimeZoneUtil.getDifferenceBetweenDefaultAndSessionTZ();
                    if(toffset != 0) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(lastTimestamp);

                        TFACLogger.scanlogger.debug("lastTimestamp: " + lastTimestamp);

                        cal.add(Calendar.HOUR_OF_DAY, toffset);
                        lastTimestamp = cal.getTime();

                        TFACLogger.scanlogger.debug("lastTimestamp after timezone change: " +lastTimestamp);
                    }

                }else {
                    TFACLogger.scanlogger.debug(" String: " + str);
                    TFACLogger.scanlogger.debug(" Not Date Found: ");
                }


                // The trace file named on this line is attached to the next indexed event record
                // and then cleared; each dated line also clears it.
                if(str.startsWith("Errors in file"))
                {
                    // Captures up to the first whitespace: "Errors in file /a/b.trc (incident=1):"
                    // yields "/a/b.trc". A line with nothing after the path does not match.
                    String pattern= "^Errors in file (.*?)\\s+.*";

                    Pattern r = Pattern.compile(pattern);
                    Matcher m = r.matcher(str);

                    // Now create matcher object.
                    if (m.find( )) {
                        traceFileName = m.group(1);
                        TFACLogger.scanlogger.debug("TraceFile :" + traceFileName);
                    }
                }


                // isODFlag is true on both calls from run(), so this passes undated lines and
                // dated lines with text; a line holding only a date goes straight to the
                // checkpoint step.
                if((isODFlag == true) && ( (foundD == null) ||  checkregsearchstrs) )
                {

                    // Internal search strings are checked on every passing line, independently of
                    // the index match below.
                    if(Global.isInternalSearchString() && internalSearchStrings != null && internalSearchStrings.size()>0){
                        for (InternalSearchString searchstr : internalSearchStrings) {
                            if(searchstr.ismatch(str)){
                                TFACLogger.scanlogger.debug( "Match found " + str + " in file:" + fileEntity.getFileName());
                                // The script file name is prefixed with a dot, so it is looked up
                                // as a hidden file in the internal scripts directory.
                                String scriptFile = Properties.tfaHome +  File.separator + "internal" + File.separator + "scripts" +
                                    File.separator + "."  + searchstr.getScript();
                                File script = new File(scriptFile);
                                if (script.exists()) {
                                    TFACLogger.scanlogger.debug("Executing script " + scriptFile);
                                    String[] cmds = { "/bin/sh", "-c", scriptFile};
                                    // The script is started through /bin/sh and not waited for;
                                    // the scan continues at once.
                                    Runtime.getRuntime().exec(cmds);
                                    String filename = Properties.tfaHome +  File.separator + "internal" + File.separator + "scripts" +
                                        File.separator + "searchStrings_internal.log";
                                    File log = new File(filename);
                                    if(!log.exists())
                                      log.createNewFile();
                                    // Once the internal log is over 10 MB it is overwritten
                                    // instead of appended.
                                    if(log.length() > 10*1024*1024)
                                      writer = new BufferedWriter(new FileWriter(filename, false));
                                    else
                                      writer = new BufferedWriter(new FileWriter(filename, true));
                                    writer.write(Properties.getLogTime() + "  Search String : " + searchstr.getSearchString() + " found in file : " +
                                      fileEntity.getFileName() + " at line : " + lastTimestamp + str + ". Script executed : " + searchstr.getScript());

                                    writer.newLine();
                                    writer.close();
                                    writer = null;
                                    TFACLogger.scanlogger.info("Search String : " + searchstr.getSearchString() + " found in file : " +
                                      fileEntity.getFileName() + " at line : " + lastTimestamp + str + ". Script executed : " + searchstr.getScript());
                                    // The checkpoint timestamp is advanced and stored after each
                                    // script run.
                                    fileEntity.setAnalysisTimestamp(lastTimestamp);
                                    fileEntity.store();
                                }
                            }
                        }
                    }


                    Map <String,Object> map = new HashMap<String,Object>();
                    map.put("filetype",file_type);
                    // The line is normalised before the lookup so that its spacing around "]" and
                    // ":" matches the stored patterns.
                    map.put("pattern",standardise_log_string(str));
                    // Returns rows with the pattern id and the upper-cased pattern text for this
                    // file type.
                    ArrayList<HashMap<String,String>> events = IndexGlobals.ssSearcher.IMSearch(map, Arrays.asList(new String []{"id","upper_pattern"}));
                    SearchString searchstr = null;
                    String ID = null ,pattern = null;
                    boolean patternMatched = false;
                    if(events.size() > 0 ){
                        TFACLogger.scanlogger.debug("Event List"+events.toString());
                        // Examines at most MAX_HITS rows and stops at the first whose pattern
                        // occurs in the line; ID and pattern then describe that row.
                        for(int lc =0; lc < events.size() && lc < MAX_HITS; lc ++){
                            HashMap<String,String> row = events.get(lc);
                            ID = row.get("id");
                            pattern = row.get("upper_pattern");
                            // Splits on a "#" that directly follows a colon, keeping the colon:
                            // "ORA-00600:#ORA-07445:" gives "ORA-00600:" and "ORA-07445:".
                            List<String> patterns = Arrays.asList(pattern.split("(?<=:)#"));
                            for(String p : patterns){
                                TFACLogger.scanlogger.debug("Patt: '"  + p + "'");
                                // Case-insensitive containment: the line is upper-cased and each
                                // stored piece is already upper case.
                                if(str.toUpperCase().contains(p.trim())){
                                    TFACLogger.scanlogger.debug("Patt: '"  + p + "' was a match");
                                    patternMatched = true;
                                    break;
                                }
                            }
                            if(patternMatched){
                                break;
                            }
                        }
                        //verify  search string...
                        if(patternMatched){
                            TFACLogger.scanlogger.debug( "Results found in the index with id,str - " + ID + "," +  str);
                            TFACLogger.scanlogger.debug( "                               pattern - " + pattern);

                            // The index hit is only a candidate; the full search string then
                            // decides the match, and the result replaces patternMatched.
                            patternMatched = mySearchStrings.get(ID).ismatchString(str);
                            TFACLogger.scanlogger.debug("patternMatched for str " + str + " - " + patternMatched);
                            if(patternMatched)
                            {
                                searchstr = mySearchStrings.get(ID);

                            }
                            else {
                                searchstr = null ;
                            }

                            if(searchstr != null){

                                // A search string flagged with isDisableInADE skips the line
                                // without checkpoint bookkeeping.
                                if(searchstr.isDisableInADE()){
                                    continue;
                                }

                                // For PDB online
                                if (pattern != null && pattern.toUpperCase().contains("COMPLETED: DROP PLUGGABLE DATABASE")) {
                                    // A drop-pluggable-database completion starts the local
                                    // handler thread and then requests the same action on remote
                                    // nodes.
                                    Thread th = new  TFADbUtlRunnerThread("pdb", "none");
                                    th.start();
                                    TFACLogger.scanlogger.debug("Called local PDB Handler.");

                                    String status = RemoteUtil.performActionsInRemoteNodes("pdb_sep_none", new PrintWriter(System.out), "dduruntfahandler", "SUCCESS", "FAILED", false);
                                    TFACLogger.scanlogger.debug("Called remote PDB Handlers, status=" + status);
                                } else if(pattern != null && pattern.toUpperCase().contains("COMPLETED: DROP DATABASE")) {
                                    Calendar calendar = Calendar.getInstance();
                                    TimeZone tz = calendar.getTimeZone();
                                    String arg = "";
                                    // A drop-database completion runs the availability command
                                    // with the local time-zone id, locally and on remote nodes.
                                    String cmd = Properties.perlexe + " " + Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl.pl availability db_instance " + tz.getID();
                                    Thread th = new  TFADbUtlRunnerThread("db_instance", cmd);
                                    th.start();
                                    TFACLogger.scanlogger.debug("Called local db_instance Handler.");

                                    String status = RemoteUtil.performActionsInRemoteNodes("db_instance_sep_" + cmd, new PrintWriter(System.out), "dduruntfahandler", "SUCCESS", "FAILED", false);
                                    TFACLogger.scanlogger.debug("Called remote db_instance Handlers, status=" + status);
                                }

                                TFACLogger.scanlogger.debug("Results Boolean - " + Global.isAllowZips() + " -> " + Global.isFireZipsInRT() +  " -> " + searchstr.getGenerateTrim());
                                String collId = "";
                                // Critical-event collection needs zips allowed, zips enabled in
                                // real time, the search string's trim flag, and RT mode.
                                if(Global.isAllowZips() && Global.isFireZipsInRT() && searchstr.getGenerateTrim() && RTFlag.contentEquals("RT"))
                                {
                                    long ageOfCriticalEvent = Calendar.getInstance().getTimeInMillis() - lastTimestamp.getTime();
                                    //Only collect critical events that are at most 4 hours old. Hardcoded
                                    if(ageOfCriticalEvent <= 14400000)
                                    {
                                        // The collection id is created once when empty and then
                                        // reused by later events through the shared Global.
                                        if(Global.getCriticalEventsID().length() == 0)
                                        {
                                            Utilities util = new Utilities();
                                            Global.setCriticalEventsID(util.getCollectionLogId());
                                        }
                                        // The final collection id appends the host-name
                                        // replacement to the shared id; collId stays empty when no
                                        // collection is made.
                                        String t = StringUtil.getReplacementFor(hostname);
                                        collId = Global.getCriticalEventsID() + t;

                                        TFACLogger.scanlogger.info("addCriticalEvent: ID: " + collId + ":" +lastTimestamp+ ":" + fileEntity.getFileName() + " "  + str);

                                        addCriticalEvent(lastTimestamp, str,searchstr);
                                    }

                                    // The string "null" counts as unset, like an empty or missing
                                    // host.
                                    if(Global.logstashHost != null &&  !Global.logstashHost.isEmpty() && !Global.logstashHost.equals("null"))
                                    {
                                      // The push runs on its own thread so the scan does not wait
                                      // for the script to finish.
                                      final String mstr = new String(str);
                                      Thread t=new Thread()
                                      {
                                        public void run()
                                        {

                                        TFACLogger.scanlogger.info( "Match found " + mstr + " in file:" + fileEntity.getFileName());
                                        // A random UUID gives each event its own metadata file
                                        // under the internal directory.
                                        String uuid = UUID.randomUUID().toString();
                                        String fileName = Properties.tfaHome + File.separator + "internal" +File.separator + uuid +"_tfa_err.info" ;
                                        write_meta_to_file(fileName,fileEntity.getFileName(),mstr,lastTimestamp);
                                        String scriptFile = Properties.tfaHome+File.separator+"bin"+File.separator+"scripts"+File.separator+"tfa_push_to_logstash.sh" ;
                                        File script = new File(scriptFile);
                                        if (script.exists()) {
                                          TFACLogger.scanlogger.info("Executing script " + scriptFile + " " + fileName);
                                          String[] cmds = { "/bin/sh", "-c", scriptFile +" "+ fileName};
                                          try {
                                            // waitFor blocks only this push thread until the
                                            // script exits.
                                            Runtime.getRuntime().exec(cmds).waitFor();
                                          } catch (Exception e) {
                                            TFACLogger.scanlogger.error("Failed to push event to logstash");
                                          }
                                        }
                                        }
                                      };
                                      t.start();
                                    }
                                }
                            TFACLogger.scanlogger.debug("We got a Match");
                            Date datenow = Calendar.getInstance().getTime();
                            // Only events dated strictly before now are indexed, so a line dated
                            // in the future after the time-zone shift is not recorded.
                            if(datenow.after(lastTimestamp))
                            {
                                timestamp = sdfnewsec.format(lastTimestamp);
                                String eventName = searchstr.eventName;
                                int score = searchstr.getScore();

                                // A placeholder in the event name takes the digits found on the
                                // line: "ORA-ERRORCODE" against a line containing "ORA-00600"
                                // becomes "ORA-00600".
                                if(eventName.contains("ERRORCODE"))
                                {
                                    String eventRegex = eventName.replace("ERRORCODE","(\\d+)");
                                    Pattern errPatternRegex = Pattern.compile(eventRegex);
                                    Matcher m1 = errPatternRegex.matcher(str);
                                    if (m1.find()){
                                        eventName = eventName.replace("ERRORCODE",m1.group(1));
                                    }
                                }

                                // Both index globals are needed; without them the match is only
                                // logged as an error, and no record or commit is made.
                                if (IndexGlobals.dataIndexer != null && IndexGlobals.indexSchema != null)
                                {
                                    TFACLogger.scanlogger.debug("Indexing the event - " + str);
                                    // Double quotes are dropped from the line before it becomes
                                    // record content.
                                    String esc_str = str.replace("\"", "");

                                    if (eventName.contains("System parameters with non-default values")) {
                                        // When capture is on, a parameter is indexed only if its
                                        // value differs from the latest stored record.
                                        boolean captureChanges = IndexGlobals.indexSchema.get("db_param").getCaptureChanges();
                                        TFAIndexSearcher prevRecordsSearcher = new TFAIndexSearcher(Properties.tfaHome, idx_path);

                                        // Reads the parameter block that follows the event line,
                                        // one "name = value" line per pass.
                                        do {
                                            long lineStart = currPos;
                                            str = readNextLine(reader);
                                            // The block also ends when readNextLine returns null,
                                            // which covers end of file and truncation.
                                            if (str == null) break; // end of file: the block ends here
                                            str.trim();

                                            // A line without "= " ends the block; the reader is
                                            // moved back to its start so the main loop reads that
                                            // line again.
                                            if (str.contains("= ")) {
                                                offsetFromTimeStamp += str.length();
                                                esc_str = str.replace("\"", "");
                                                // Splits at the first "=": "processes = 300" gives
                                                // name "processes" and value "300".
                                                db_param_name = esc_str.substring(0, esc_str.indexOf("=")).trim();
                                                db_param_value = esc_str.substring(esc_str.indexOf("=") + 1).trim();
                                                // An empty value is indexed as the text NULL.
                                                if (db_param_value.equals(""))
                                                    db_param_value = "NULL";
                                            } else {
                                                reader.seek(lineStart);
                                                currPos = lineStart;
                                                break;
                                            }

                                            String query_UUID = "";
                                            if(captureChanges) {
                                                String query = "{\"data_type\":\"db_param\",\"hostname\":\"" + hostname + "\",\"name\":\"" + jsonEscape(db_param_name) + "\",\"database\":\"" + fileEntity.getDatabase() + "\",\"instance\":\"" + fileEntity.getInstance() + "\"}";
                                                TFACLogger.scanlogger.debug("Query to fetch db_param - " + query);
                                                String latestRecord = prevRecordsSearcher.fetchLatestRecord(query);
                                                TFACLogger.scanlogger.debug("Search result - " + latestRecord);

                                                List<HashMap<String,String>> records = TFAIndexUtils.parseJSONToHash(latestRecord);
                                                // With no earlier record the parameter is indexed
                                                // without a previous value.
                                                if (records.size() > 0) {
                                                    HashMap<String, String> prevRecords = records.get(0);

                                                    TFACLogger.scanlogger.debug("Previous record hash - " + prevRecords);
                                                    // An empty previous record gets the text null as its
                                                    // previous value; a different value is recorded as
                                                    // the previous one.
                                                    if (prevRecords.isEmpty() || !prevRecords.get("value").equals(db_param_value)) {
                                                        if (prevRecords.isEmpty()) {
                                                            query_UUID += "\",\"previous_value\": \"null";
                                                        } else {
                                                            query_UUID += "\",\"previous_value\": \"" + jsonEscape(prevRecords.get("value"));
                                                        }
                                                    } else {
                                                        // value unchanged, nothing to index
                                                        continue;
                                                    }
                                                }
                                            }

                                            // query_UUID starts by closing the value string, so an
                                            // unchanged record reads "value":
                                            // "500","previous_value": "300","database": ...
                                            record = "{\"data_type\": \"db_param\",\"hostname\": \"" + hostname + "\",\"timestamp\": " + timestamp +
                                                ",\"name\": \"" + jsonEscape(db_param_name) + "\",\"value\": \"" + jsonEscape(db_param_value) +
                                                query_UUID +
                                                "\",\"database\": \"" + fileEntity.getDatabase() +
                                                "\",\"instance\": \"" + fileEntity.getInstance() + "\"}";

                                            TFACLogger.scanlogger.debug("Indexing db_param record - " + record);
                                            IndexGlobals.dataIndexer.indexRecord(record);
                                            LogEvent.record("DatabaseParameter", hostname, fileEntity.getFileName(), lastTimestamp, db_param_name + " = " + db_param_value);
                                        } while(str != null);
                                    } else if(esc_str.contains("ALTER SYSTEM SET")) {
                                        //esc_str = ALTER SYSTEM SET audit_trail='NONE' SCOPE=SPFILE SID='*';
                                        String alterPattern= "ALTER SYSTEM SET (.*) SCOPE=(\\w+)";

                                        // The greedy first group runs to the last " SCOPE="
                                        // followed by a word, which the second group captures.
                                        Matcher m = Pattern.compile(alterPattern).matcher(esc_str);


                                        // Now create matcher object.
                                        if (m.find()) {
                                            String scope = m.group(2);
                                            // Changes with scope SPFILE are not indexed.
                                            if(!scope.equals("SPFILE")) {
                                                String param = m.group(1);
                                                // Parameters whose text contains "_listener" are
                                                // skipped.
                                                if (!param.contains("_listener")) {
                                                    // Splits at the first "=": "ALTER SYSTEM SET
                                                    // open_cursors=500 SCOPE=BOTH;" gives name
                                                    // "open_cursors" and value "500".
                                                    db_param_name = param.substring(0, param.indexOf("=")).trim();
                                                    db_param_value = param.substring(param.indexOf("=") + 1).trim();
                                                    String query_UUID = "";
                                                    if (IndexGlobals.indexSchema.get("db_param").getCaptureChanges()) {
                                                        TFAIndexSearcher prevRecordsSearcher = new TFAIndexSearcher(Properties.tfaHome, idx_path);
                                                        String query = "{\"data_type\":\"db_param\",\"hostname\":\"" + hostname + "\",\"name\":\"" + jsonEscape(db_param_name) + "\",\"database\":\"" + fileEntity.getDatabase() + "\",\"instance\":\"" + fileEntity.getInstance() + "\"}";
                                                        TFACLogger.scanlogger.debug("Query to fetch db_param - " + query);
                                                        String latestRecord = prevRecordsSearcher.fetchLatestRecord(query);
                                                        TFACLogger.scanlogger.debug("Search result - " + latestRecord);
                                                        List<HashMap<String,String>> records = TFAIndexUtils.parseJSONToHash(latestRecord);
                                                        if (records.size() > 0) {
                                                            HashMap<String, String> prevRecords = records.get(0);

                                                            if (prevRecords.isEmpty() || !prevRecords.get("value").equals(db_param_value)) {
                                                                if (prevRecords.isEmpty()) {
                                                                    query_UUID += "\",\"previous_value\": \"null";
                                                                } else {
                                                                    query_UUID += "\",\"previous_value\": \"" + jsonEscape(prevRecords.get("value"));
                                                                }
                                                            } else {
                                                                // value unchanged: go on with the next line
                                                                continue;
                                                            }
                                                        }
                                                    }

                                                    record = "{\"data_type\": \"db_param\",\"hostname\": \"" + hostname + "\",\"timestamp\": " + timestamp +
                                                        ",\"name\": \"" + jsonEscape(db_param_name) + "\",\"value\": \"" + jsonEscape(db_param_value) +
                                                        query_UUID +
                                                        "\",\"database\": \"" + fileEntity.getDatabase() +
                                                        "\",\"instance\": \"" + fileEntity.getInstance() + "\"}";

                                                    TFACLogger.scanlogger.debug("Indexing db_param record - " + record);
                                                    IndexGlobals.dataIndexer.indexRecord(record);
                                                    LogEvent.record("DatabaseParameter", hostname, fileEntity.getFileName(), lastTimestamp, db_param_name + " = " + db_param_value);
                                                }
                                            }
                                        }
                                    } else {
                                        // The record is left open inside a string value; each
                                        // optional field below starts with "," to close the
                                        // previous value, and the alert level closes the object.
                                        record = "{\"data_type\": \"event\",\"hostname\": \"" + hostname + "\",\"timestamp\": " + timestamp +
                                            ",\"event_id\": \"" + ID +
                                            "\",\"name\": \"" + eventName +
                                            "\",\"content\": \"" + jsonEscape(esc_str) +
                                            "\",\"collectionid\": \"" + collId +
                                            "\",\"source\": \"" + fileEntity.getShortName() +
                                            "\",\"source_path\": \"" + fileEntity.getFileName() +
                                            "\",\"source_type\": \"" + fileEntity.getType() +
                                            "\",\"component\": \"" + fileEntity.getComponent() +
                                            "\",\"database\": \"" + fileEntity.getDatabase() +
                                            "\",\"instance\": \"" + fileEntity.getInstance();

                                        // The pending trace file is used once and cleared.
                                        if (traceFileName != null) {
                                            record = record + "\",\"tracefile\": \"" + jsonEscape(traceFileName);
                                            traceFileName = null;
                                        }

                                        // Capture groups of the search string's regex fill the
                                        // comma-separated entity field names in order; with
                                        // entities "code,arg", group 1 goes to code and group 2 to
                                        // arg.
                                        if (null != searchstr.entities) {
                                            String field[] = searchstr.entities.split(",");
                                            Pattern errPatternRegex = Pattern.compile(searchstr.getSearchString());
                                            Matcher m1 = errPatternRegex.matcher(str);
                                            if (m1.find()) {
                                                for (int rc = 0; rc < field.length; rc++) {
                                                    String value = m1.group(rc + 1);
                                                    record = record + "\",\"" + field[rc] + "\": \"" + jsonEscape(value);
                                                }
                                            }
                                        }


                                        String pdb_name = null;
                                        // A PDB name is looked for only on lines with "ORA-",
                                        // first on this line and then on previousLine.
                                        if (esc_str.contains("ORA-")) {
                                            String tmp = null;
                                            TFACLogger.scanlogger.debug("PDBNAME STR: " + str);
                                            TFACLogger.scanlogger.debug("PDBNAME PREV STR: " + previousLine);
                                            if (str.contains("PDBNAME=")) {
                                                tmp = str.replaceAll("(.*)PDBNAME=", "PDBNAME=");
                                            } else if (previousLine != null && previousLine.contains("PDBNAME=")) {
                                                tmp = previousLine.replaceAll("(.*)PDBNAME=", "PDBNAME=");
                                            }

                                            if (tmp != null) {
                                                // Everything from the first ")" is dropped: "...
                                                // (PDBNAME=SALES) more" becomes "PDBNAME=SALES", so
                                                // the name is "SALES".
                                                tmp = tmp.replaceAll("\\)(.*)", "");
                                                String[] pdb = tmp.split("=");
                                                pdb_name = pdb[1];

                                            }

                                            TFACLogger.scanlogger.debug("PDBNAME: " + pdb_name);

                                            // CDB$SEED is not a meaningful pdb name
                                            if (pdb_name != null && !pdb_name.contains("CDB$SEED")) {
                                                record = record + "\",\"pdbname\": \"" + jsonEscape(pdb_name);
                                            }
                                        }

                                        if (null != searchstr.tags) {
                                            record = record + "\",\"tags\": \"" + searchstr.tags;
                                        }


                                        // The score closes the open string and is added as an
                                        // unquoted number.
                                        record = record + "\",\"alertlevel\": " + score + "}";

                                        TFACLogger.scanlogger.debug("Indexing the record - " + record);

                                        // The finished record is parsed back into fields; a null
                                        // result means it was not valid JSON and is not indexed.
                                        HashMap<String, String> hashMap = JSONUtil.getJSONFields(record);

                                        if (null != hashMap) {
                                            // Indexed and logged only when the helper reports no
                                            // existing entry with these fields, so a reread line
                                            // is not stored twice.
                                            if (!TFADbUtlHelper.existsIndexEntry(hashMap)) {
                                                IndexGlobals.dataIndexer.indexRecord(record);
                                                LogEvent.record(searchstr.eventType, hostname, fileEntity.getFileName(), lastTimestamp, str);
                                            }
                                            else {
                                                TFACLogger.scanlogger.debug("Record Already Exists in Index: " + record);
                                            }
                                        }
                                        else {
                                            TFACLogger.scanlogger.debug("JsonHash was Null: " + record);
                                        }
                                    }

                                    // commit after indexing each event record
                                    IndexGlobals.dataIndexer.commit();
                                } else {
                                    TFACLogger.scanlogger.error("Index writer is not available");
                                }

                            }

                            } else {
                                // search string not confirmed: skip restart-point bookkeeping for this line
                                continue;
                            }

                        } else {
                            continue;
                        }

                    } else {
                        continue;
                    }

                }

                // Every 200 lines read, the checkpoint is saved; the counter includes blank lines
                // and parameter-block lines read by readNextLine.
                if(numLineOffset >= 200) {
                  if(Global.getSaveRestartPoint())
                  {
                     fileEntity.setAnalysisTimestamp(lastTimestamp);
                     fileEntity.setOffset(currPos);
                     fileEntity.setOffsetFromTimeStamp(offsetFromTimeStamp);
                     fileEntity.store();
                  }
                  numLineOffset = 0;
                }


                //Save Non -retry stuff.
                previousLine = str;

            }// end of while loop

            // Deregisters this scanner; CRS files with an empty instance are keyed as
            // CRS-SCAN, as TFAScanningMainRT registers them.
            String instanceName = fileEntity.getInstance();

              if(instanceName.equals("") && fileEntity.getComponent() != null && fileEntity.getComponent().equalsIgnoreCase("crs")) {
                instanceName = "CRS-SCAN";
              }

              TFACLogger.scanlogger.info("Removing  Instance " + instanceName + " File : " + fileEntity.getFileName() + " from alerLogThreadMap");
              Global.alertLogThreadMap.remove(instanceName);

            // Only set on the entity here; run() stores it with the final checkpoint when restart
            // points are enabled.
            if(Global.getSaveRestartPoint())
              fileEntity.setOffsetFromTimeStamp(offsetFromTimeStamp);

            //Close file handle and set reader to null
            reader.close();
            // Cleared so the finally block does not close the reader a second time.
            reader = null;

        }
        catch(java.io.FileNotFoundException e)
        {
            e.printStackTrace();
            // Each failure raises the file's crash count and sets its scanner entry to 0; the
            // finally block then removes that entry in every outcome.
            Global.rtScannerFileCrashCountHash.put(fileEntity.getShortName(),Global.rtScannerFileCrashCountHash.get(fileEntity.getShortName()).intValue()+1);
            Global.rtScannerFileHash.put(fileEntity.getShortName(), 0);

        }catch(java.io.IOException e)
        {
            e.printStackTrace();
            Global.rtScannerFileCrashCountHash.put(fileEntity.getShortName(),Global.rtScannerFileCrashCountHash.get(fileEntity.getShortName()).intValue()+1);
            Global.rtScannerFileHash.put(fileEntity.getShortName(), 0);

        }
        catch(Exception e)
        {
            TFACLogger.scanlogger.error("Exception found while scanning the line - " + str);
            e.printStackTrace();
            Global.rtScannerFileCrashCountHash.put(fileEntity.getShortName(),Global.rtScannerFileCrashCountHash.get(fileEntity.getShortName()).intValue()+1);
            Global.rtScannerFileHash.put(fileEntity.getShortName(), 0);
        } finally {
        try {
            if (null != writer) {
                writer.close();
            }
            if (null != reader) {
                reader.close();
            }
            // The scanner entry for the file is removed whether the scan ended normally or with an
            // error.
            Global.rtScannerFileHash.remove(fileEntity.getShortName());
        }
        catch (IOException e) {
            e.printStackTrace();
            Global.rtScannerFileCrashCountHash.put(fileEntity.getShortName(),Global.rtScannerFileCrashCountHash.get(fileEntity.getShortName()).intValue()+1);
            Global.rtScannerFileHash.put(fileEntity.getShortName(), 0);
            TFACLogger.scanlogger.error("DriverClassMT : Exception in runRTScan while closing resources: " + e.getMessage());
        }
        }
    }

    /**
     * Records a critical event in the event map store, keyed on time, file, line and search
     * string, and adds it to the shared critical-event list.
     */
    private void addCriticalEvent(Date lastTimestamp ,  String str, SearchString searchStr )
    {
        // All parts of the key except the time are trimmed, so lines that differ only in outer
        // whitespace share one key.
        EventMapKey key = new EventMapKey(lastTimestamp, fileEntity.getFileName().trim(),str.trim(), searchStr.getSearchString().trim());
        EventMapDA em_DA = new EventMapDA();

        // A hit means the same event was stored before; only the notify and clusterwide flags are
        // refreshed before it is added again.
        EventMapEntity emEntity = em_DA.pIdx.get(key);
        if(emEntity != null)
        {
            TFACLogger.scanlogger.debug("eventMapEntity already exists in BDB");
            TFACLogger.scanlogger.debug("SearchString " + searchStr.getSearchString());

            TFACLogger.scanlogger.debug("Adding critical event to criticalEvents at : " + emEntity.getTimestamp() + ":" +  str + ":" + fileEntity.getFileName());

            emEntity.setNotify(searchStr.isNotify());     //Send Alert/Notification...
            emEntity.setClusterwide(searchStr.isClusterwide());     //If this is a clusterwide search string.
            emEntity.store();

            Global.addToCriticalEvents(emEntity);

        }else
        {
            // A new entry gets its event name with the ERRORCODE placeholder replaced by the
            // digits found on the line, as in runRTScan.
            String name = searchStr.eventName;
            if(name.contains("ERRORCODE"))
            {
                String eventRegex = name.replace("ERRORCODE","(\\d+)");
                Pattern errPatternRegex = Pattern.compile(eventRegex);
                Matcher m1 = errPatternRegex.matcher(str);
                if (m1.find()){
                    name = name.replace("ERRORCODE",m1.group(1));
                }
            }
            TFACLogger.scanlogger.debug(name);
            // The new entity carries the search string's trim buffers and extra files for a later
            // collection.
            emEntity = new EventMapEntity(lastTimestamp, str.trim(), (searchStr.getSearchString().trim()), searchStr.getEventStartTrimBuffer(),searchStr.getEventEndTrimBuffer(),fileEntity.getFileName().trim(),searchStr.getExtraFilesToCollect(),name);
            TFACLogger.scanlogger.debug("SearchString " + searchStr.getSearchString());

            TFACLogger.scanlogger.debug("Adding critical event to criticalEvents at : " + emEntity.getTimestamp() + ":" +  str + ":" + fileEntity.getFileName());
            TFACLogger.scanlogger.debug("Storing eventMapEntity");

            emEntity.setNotify(searchStr.isNotify());     //Send Alert/Notification...
            emEntity.setClusterwide(searchStr.isClusterwide());     //If this is a clusterwide search string.
            emEntity.store();

            // Both branches add the entity to the shared list, so each sighting of the line is
            // queued.
            Global.addToCriticalEvents(emEntity);
        }

    }

    /**
     * Builds mySearchStrings from the shared list, keeping strings whose search-file list names
     * this type, compared case-insensitively.
     */
    private void createPrivateCopy(Vector<SearchString> globalSearchStrings)
    {
        mySearchStrings = new HashMap<>();

      for(SearchString searchStr : globalSearchStrings){
        // A search string with an empty search-file list is never kept.
        if(searchStr.getSearchFiles().size() > 0){
          boolean added=false;
          for(String ifile:searchStr.getSearchFiles()){
            if (ifile.equalsIgnoreCase(type)){
              if(added == false) {
                  // Keyed by event id; a later string with the same id replaces the earlier one.
                  mySearchStrings.put(searchStr.getEventId(), searchStr);
                added = true;
                break;
              }
            }
          }
        }
      }

    }


    /**
     * Reports whether a dated line holds any text besides the date, by splitting it on the date
     * format's regular expression.
     */
    private boolean checkForValidString(String tmpStr,DateFormatType dft)
    {
        // A line that is only a date yields no non-empty piece and returns false; "<date>
        // ORA-00600" leaves " ORA-00600" and returns true.
        String [] split = tmpStr.split(dft.getDatePatternExpression());

        boolean validstr=false;
        for(String ss : split)
        {
            if(ss==null || ss.length() <= 0) continue;
            else
            {
                validstr=true;
                TFACLogger.scanlogger.debug("Found a valid string " + ss);
                break;
            }
        }
        return validstr;

    }

    /**
     * Writes the file path, matched line and formatted time as three key=value lines for the push
     * script; errors are only printed.
     */
    private void write_meta_to_file(String fileName,String filename,String str, Date timestamp)
    {
      String timestr = null;
      timestr = sdf.format(timestamp);
      try
        {
          FileWriter fstream=new FileWriter(fileName);

          BufferedWriter bp=new BufferedWriter(fstream);
          bp.write("file=" + filename + "\n");
          bp.write("String=" + str + "\n");
          bp.write("time=" + timestr + "\n");
          bp.close();
        }
      catch (Exception e)
        {
        e.printStackTrace();
        }

    }

    /**
     * Adds a space after each "]" and ":" and then replaces each pair of spaces with one space:
     * "[repo]:x" becomes "[repo] : x".
     */
    private String standardise_log_string(String str)
    {
    // Converts a log string into a more standard log string
    // regexes - turns ] : into ] : in order to allow matching of [tileRepository] & tileRepository] ...
        str=str.replaceAll("]","] ");
        str=str.replaceAll(":",": ");
        // One non-overlapping pass, so three spaces become two.
        str=str.replaceAll("  "," ");
        return str;
    }

    private static String jsonEscape(String s)
    {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c == '\\') sb.append("\\\\");
            else if (c == '"') sb.append("\\\"");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Reads the next line only if currPos is below the file's current length on disk; equal means
     * end of file and returns null.
     */
    private synchronized String readNextLine (RandomAccessFile fileToRead)
    {
        String str = null;
        try
        {
            File _file = new File(fileEntity.getFileName());
            long length = _file.length();

            TFACLogger.scanlogger.trace("FileSize: " + length);
            TFACLogger.scanlogger.trace("Position " + currPos);

            // A length below currPos means the file was truncated: the reader is closed and
            // interruptRTScan saves the timestamp and ends the loop.
            if(currPos > length){
                TFACLogger.scanlogger.warn("File: " + fileEntity.getFileName() + " has been truncated");
                currPos = length;
                fileToRead.close();
                interruptRTScan();
            }
            else if(currPos < length){
                // RandomAccessFile.readLine maps each byte to one char and stops at a line
                // terminator or at end of file, so a partly written last line comes back as far as
                // it exists.
                str = fileToRead.readLine();
                // The pointer after readLine is past the terminator, so currPos is the start of
                // the next line.
                currPos = fileToRead.getFilePointer();
                ++numLineOffset;
            }

        }catch(IOException e)
        {
            TFACLogger.scanlogger.error("Exception while trying to read next line: " + e.toString());
        }

        if(str != null)
            TFACLogger.scanlogger.debug("Line read - " + str);

        return str;
    }


}
