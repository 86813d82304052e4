package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.MaskStrings;
import oracle.rat.tfa.type.MaskString;
import oracle.rat.tfa.util.DiagcollectLog;
import oracle.rat.tfa.util.FileList;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;

/**
 * Runnable collection job. The methods here build zip entry names, mask file names and contents,
 * run the helper scripts and write the text summary that sits beside the zip.
 */
public class DiagCollection implements Runnable
{
    private boolean         isManualCollection = true;
    private String          collectionId;
    private Collection      collEntity;
    /**
     * Empty by default, and while empty no -chmNodelist option is passed to collectfiles.pl.
     */
    private Set<String>     chmNodelist = new HashSet<String>();
    DiagcollectLog          diaglogs    = null;
    String                  acrVersionOutput = null;
    /**
     * Supplies the event text only when the first metadata event is not an automatic one.
     */
    private HashMap<String, String> metaEvent;

    /*
     * Identify ACFS Consolidation File
     *
     */
    public boolean isAcfsConsolidationFile(FileEntity currentFile) {
        // Requires a non-null component equal to "acfs" in any case, and a file name that matches
        // one of the trace patterns as a whole. getFileName must not return null for such files.
        if(currentFile.getComponent() != null &&
           currentFile.getComponent().equalsIgnoreCase("acfs") &&
          (currentFile.getFileName().matches("(.*)acfsutil_(.*).trc") ||
           currentFile.getFileName().matches("(.*)mkfs_(.*).trc") ||
           currentFile.getFileName().matches("(.*)mount_(.*).trc") ||
           currentFile.getFileName().matches("(.*)umount_(.*).trc") ||
           currentFile.getFileName().matches("(.*)acfsformat(.*).trc") ||
           currentFile.getFileName().matches("(.*)acfsmountvol(.*).trc") ||
           currentFile.getFileName().matches("(.*)acfsdismount(.*).trc"))) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * Sorting the acfs consolidated file
     *
     */
    private void sortAcfs(String srcFile, String dstFile)
    {
        try {
            Process sortProcess = null;
            // The arguments go to sort without a shell, and sort is found on the PATH. dstFile is
            // overwritten; on failure the error is only logged, and dstFile may be missing or
            // incomplete.
            ProcessBuilder sortBuilder = new ProcessBuilder(new String[] {"sort", srcFile });
            sortBuilder.redirectOutput(new File(dstFile));
            sortProcess = sortBuilder.start();
            // waitFor blocks until sort exits, so dstFile is complete when this returns normally.
            sortProcess.waitFor();
            sortProcess.destroy();
        } catch (IOException e) {
            TFACLogger.collectionlogger.error("Exception in sorting acfs consolidated trace: " + e.getMessage());
        } catch (InterruptedException e) {
            TFACLogger.collectionlogger.error("Exception in sorting acfs consolidated trace: " + e.getMessage());
        }
    }

    /**
     * Thread that fills the shared queue through FileList.getFilesForDates. As an inner class it
     * writes to the enclosing diaglogs, which must be set before the thread starts.
     */
    public class IdentifyFilesToCollect extends Thread
    {
        private LinkedBlockingQueue   files;
        private Date                  startDate;
        private Date                  endDate;
        private Map<String, List<String>> components;
        private String                requestUser;
        private boolean               isManualCollection;
        private File                  tmp;
        private boolean               isCollectAllDirs;
        private boolean               noCores;
        private List<ComponentEntity> compEntityList;
        private Document              filters;

        public IdentifyFilesToCollect (LinkedBlockingQueue files, Date startDate, Date endDate,
                                       Map<String, List<String>> components, boolean isCollectAllDirs,
                                       String requestUser, boolean isManualCollection,
                                       File tmp, boolean noCores, List<ComponentEntity> compEntityList,
                                       Document filters)
        {
            this.files = files;
            this.startDate = startDate;
            this.endDate = endDate;
            this.components = components;
            this.requestUser = requestUser;
            this.isManualCollection = isManualCollection;
            this.tmp = tmp;
            this.isCollectAllDirs = isCollectAllDirs;
            this.noCores = noCores;
            this.compEntityList = compEntityList;
            this.filters = filters;
            HsJvmHeapDumper.installDumper(this);
        }

        @Override
        public void run()
        {
            TFACLogger.collectionlogger.debug("Started new thread for Getting Files to Collect from BDB");
            diaglogs.writeLog("Getting List of Files to Collect ", false);
            // Populate the Files to Collect Entity
            FileList.getFilesForDates(files, startDate, endDate, components, isCollectAllDirs, requestUser, isManualCollection, tmp, noCores, compEntityList, filters);
            diaglogs.writeLog("Finished Getting List of Files to Collect", false);
            TFACLogger.collectionlogger.debug("Completed Getting Files to Collect from BDB");
        }
    }

    /* Method to write next entry into ZipFile
     * On a ZipException the entry name gets a numbered suffix and is retried, up to 3 times
     */
    private static boolean writeNextEntry(FileEntity thisFile, ZipOutputStream zipfile, String s)
    {
        boolean retVal = true;
        boolean zipException = true;
        Integer i = 0;

        while (zipException)
        {
            try
            {
                ZipEntry ze = new ZipEntry(s);
                // The entry keeps the source file's modification time, so getLastModified must not
                // return null.
                ze.setTime(thisFile.getLastModified().getTime());
                zipfile.putNextEntry(ze);
                zipException = false;
                TFACLogger.collectionlogger.debug("Successfully added file to Zip File");
            }
            catch (ZipException e)
            {
                if (i < 3)
                {
                    TFACLogger.collectionlogger.debug("ZipException: " + e.getMessage());
                    i++;
                    // Suffixes accumulate. "a.log" is retried as "a.log_1", then "a.log_1_2", then
                    // "a.log_1_2_3", and a fourth ZipException gives up.
                    s = s + "_" + i;
                }
                else
                {
                    TFACLogger.collectionlogger.debug("Failed Adding file to Zip File" + thisFile.getFileName().trim());
                    retVal = false;
                    return retVal;
                }
            }
            catch (IOException ex)
            {
                // An IOException ends the attempt at once with no retry. After a true return the
                // caller still has to write the data and close the entry.
                TFACLogger.collectionlogger.info("IO Exception writing Zip File");
                retVal = false;
                return retVal;
            }
        }
        return retVal;
    }

    /*
      Method to generate Full File Path.
      Applies all the Processing Rules
    */
    private String getFileName(String filename, String hostname)
    {
        TFACLogger.collectionlogger.debug("Checking for Applying .com rule to " + filename);
        // Replace .com in directory names with dotcom
        if (filename.matches(".*\\.com" + File.separator + ".*") || (filename.matches(".*\\.com$") && new File(filename).isDirectory()))
        {
            TFACLogger.collectionlogger.debug("Applying .com rule to " + filename);

            // Every ".com" in the whole path is rewritten, not just the directory that triggered
            // the rule, so "/u01/host.com/trace/a.log" becomes "/u01/hostdotcom/trace/a.log". This
            // must stay ahead of the extension check so that a directory named "x.com" is renamed
            // instead of rejected.
            filename = filename.replaceAll("\\.com", "dotcom");

            TFACLogger.collectionlogger.info("New File Name after applied .com rule is " + filename);
        }

        // A file whose own name ends in .com, .bat, .exe or .aspx is refused. Callers must test
        // for the "DONOTCOLLECT" result and never use it as a path.
        if ((filename.matches(".*\\.(com|bat|exe|aspx)$")))
        {
            TFACLogger.collectionlogger.info("TFA will not collect " + filename + " due to My Oracle Support restictions");
            return "DONOTCOLLECT";
        }

        // Keep only the part of the path from the diag directory on
        if (filename.contains(File.separator + "diag" + File.separator))
        {
            // lastIndexOf keeps the innermost diag segment, so
            // "/u01/app/diag/rdbms/orcl/trace/a.trc" becomes "/diag/rdbms/orcl/trace/a.trc". Paths
            // without a diag segment keep their full form.
            filename = filename.substring(filename.lastIndexOf(File.separator + "diag" + File.separator));
        }

        if (Global.maskingOn)
        {   // Mask any string in the file name
            Vector originalStringList = MaskStrings.getInstance().getMaskStrings();

            if (originalStringList != null)
            {
                Iterator originalIter = originalStringList.iterator();

                while (originalIter.hasNext())
                {
                    MaskString thisMask     = (MaskString) originalIter.next();
                    String     original     = thisMask.getOriginal();
                    String     replacement  = thisMask.getReplacement();

                    if (filename.contains(original))
                    {
                        TFACLogger.collectionlogger.debug("Replacing all occurences of " + original + " with " + replacement + " in : " + filename);

                        // The contains test is literal, but replaceAll reads original as a regular
                        // expression and replacement as a replacement pattern. Masks run in list
                        // order, so a later mask can match text produced by an earlier one.
                        // Masking happens before the host name is prepended, so the host prefix is
                        // not masked here.
                        filename = filename.replaceAll(original, replacement);
                    }
                }
            }
        }

        if (Properties.isWindows() && filename.contains(":"))
        { // remove the drive letter from the file path
            // Keeps only the text between the first and second colon, so "C:\app\a.log" becomes
            // "\app\a.log".
            filename = filename.split(":")[1];
        }

        if (filename.startsWith(File.separator))
        {
            // The result is always rooted at the host name. On host "node1", "/diag/x/a.trc" gives
            // "node1/diag/x/a.trc".
            filename = hostname + filename;                           // Append Host Name
        }
        else
        {
            filename = hostname + File.separator + filename;
        }

        return filename;
    }

    private String getTargetName(String filename, String extension, String subdirname)
    {
        String rootDir         = RepositoryManager.getInstance().getDirectory();
        // A filename of "node1" with extension "zip" gives "<root>/node1.zip".
        String targetName = rootDir + File.separator + filename + "." + extension;

        if (null != subdirname)
        {
            // mkdir creates one level only. If the subdirectory can neither be created nor already
            // exists, the file goes directly into the repository root.
            String subdir = rootDir + File.separator + subdirname;

            if (new File(subdir).mkdir())
            {
                targetName = subdir + File.separator + filename + "." + extension;
            }
            else if (new File(subdir).exists())
            {
                targetName = subdir + File.separator + filename + "." + extension; // Copying to the same subdir if it already exists
            }
        }

        return targetName;
    }

    private void writeZipInfo(String zipFileName, ZipEntity zipEntity, String zipFileNameNoPath, Map<String, List<String>> components, Map<String,List<String>> hiddenComponents) throws IOException
    {
        String        timeZone  = Properties.timezone;
        DateFormat    dateFormat = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss z");

        if (timeZone != null)
        {
            // Without a configured timezone, dates are formatted in the JVM default zone.
            dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
        }

        BufferedWriter writer = null;
        try
        {
            // The summary is written to zipFileName plus ".txt" and replaces any earlier one.
            // IOExceptions reach the caller after the writer is closed.
            writer = new BufferedWriter(new FileWriter(zipFileName + ".txt"));

            writer.write("TFA Version : " + Properties.tfaVersion + "\n");
            writer.write("Build ID : " + Properties.getTFABuildID() + "\n\n");
            writer.write("Collection ID : " + collectionId + "\n");
            writer.write("Zip file name : " + zipFileNameNoPath + "\n");
            writer.write("Zip file creation date : " + dateFormat.format(zipEntity.getDateCreated()) + "\n");
            // Host names go through StringUtil.getReplacementFor rather than being written raw.
            writer.write("Host name : " + StringUtil.getReplacementFor(zipEntity.getHostname()) + "\n");
            writer.write("Full hostname : " + StringUtil.getReplacementFor(zipEntity.getHostnameFull()) + "\n");
            writer.write("Duration of Diagnostics :\n");
            if (zipEntity.getStartDate() != null)
            {
                writer.write("  Start date : " + dateFormat.format(zipEntity.getStartDate()) + "\n");
            }
            else
            {
                writer.write("  Start date : " + "Not specified " + "\n");
            }

            if (zipEntity.getEndDate() != null)
            {
                writer.write("  End date : " + dateFormat.format(zipEntity.getEndDate()) + "\n");
            }
            else
            {
                writer.write("  End date : " + "Not specified " + "\n");
            }

            //Get ACR version
            String pathToACRHome = Properties.tfaHome + File.separator + "acr_home";
            String pathToACRScript = Properties.tfaHome + File.separator + "bin" + File.separator + "tfa_runacr.pl";

            // The version query runs only when acr_home exists under the TFA home. Each output
            // line containing "ACR version:" is written, and the field keeps the last one.
            if (new File(pathToACRHome).exists())
            {
                // Get the ACR Version
                String command = Properties.getPerlPath() + " " + pathToACRScript + " -ahf_home " + Properties.ahfHome + " -version";
                TFACLogger.collectionlogger.debug("ACR Version output - Command: " + command);
                Process p1 = Runtime.getRuntime().exec(new String[] {Properties.getPerlPath(), pathToACRScript, "-ahf_home",
                                                                     Properties.ahfHome, "-version" });
                BufferedReader stdInput = new BufferedReader(new InputStreamReader(p1.getInputStream()));
                BufferedReader stdError = new BufferedReader(new InputStreamReader(p1.getErrorStream()));
                String s            = null;
                // read the output from the command

                while ((s = stdInput.readLine()) != null)
                {
                    TFACLogger.collectionlogger.debug("ACR Version output - " + s);

                    if (s.contains("ACR version:"))
                    {
                        acrVersionOutput = s;
                        writer.write(acrVersionOutput+"\n");
                    }
                }

                // read any errors from the attempted command

                while ((s = stdError.readLine()) != null)
                {
                    TFACLogger.collectionlogger.debug("ACR Version error - " + s);
                }

                TFACLogger.collectionlogger.debug("ACR Version output - acrVersionOutput: " + acrVersionOutput);
            }

            writer.write("Component(s) in zip file :");

            for(String component: components.keySet())
            {
                if (components.get(component) != null && components.get(component).size() > 0)
                {
                    // Values print in List form, for example " RDBMS = [orcl] ". A component with
                    // a null or empty list prints its name only.
                    writer.write(" " + component.toUpperCase() + " = " + components.get(component) + " ");
                }
                else
                {
                    writer.write(" " + component.toUpperCase() + " ");
                }
            }

            for (String hiddenComponent: hiddenComponents.keySet())
            {
                // A hidden component is written only if it is not already among the requested
                // components, so no name appears twice.
                if (! components.containsKey(hiddenComponent))
                {
                    if (hiddenComponents.get(hiddenComponent) != null && hiddenComponents.get(hiddenComponent).size() > 0)
                    {
                        writer.write(" " + hiddenComponent.toUpperCase() + " = " + hiddenComponents.get(hiddenComponent) + " ");
                    }
                    else
                    {
                        writer.write(" " + hiddenComponent.toUpperCase() + " ");
                    }
                }
            }
            writer.write("\n");

            List metadata = zipEntity.getEvents();
            TFACLogger.collectionlogger.debug("metadata : " + metadata);

            if (metadata != null)
            {
                if (metadata.size() > 0 )
                {
                    // Only the first event decides. If its collectionType is "auto", every event
                    // is listed and the set of search strings is stored on collEntity, which must
                    // then be set.
                    if (((Map) metadata.get(0)).containsKey("collectionType") && ((Map) metadata.get(0)).get("collectionType").equals("auto"))
                    {
                        writer.write("\nEvents triggering collection\n");
                        writer.write("-----------------------------\n");

                        Set events = new HashSet();

                        Iterator itr = metadata.iterator();
                        while (itr.hasNext())
                        {
                            Map seEvent = (Map) itr.next();

                            writer.write("Event: " + seEvent.get("searchString") + "\n");
                            writer.write("Event time: " + seEvent.get("timestamp") + "\n");
                            writer.write("File containing event: " + seEvent.get("fileName") + "\n");
                            writer.write("String containing event: " + seEvent.get("str") + "\n\n");
                            events.add("" + seEvent.get("searchString"));
                        }
                        this.collEntity.setEvents(events);
                        this.collEntity.store();
                    } else {
                        // For any other first event, metaEvent is written if it is non-empty.
                        // Otherwise the collection is reported as user initiated, as it is for
                        // null or empty metadata.
                        if (metaEvent != null && (metaEvent.size() > 0))
                        {
                            writer.write("Event: " + metaEvent.get("content") + "\n");
                            writer.write("Event time: " + metaEvent.get("timestamp") + "\n");
                        } else {
                            writer.write("User initiated\n");
                        }
                    }
                } else {
                    writer.write("User initiated\n");
                }
            } else {
                writer.write("User initiated\n");
            }

        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
    private void collectExtraFiles(String hostname, String zipReposName, String startTimeforFiles, String endTimeforFiles, String requestUser, Map<String, List<String>> components,
                                   String customStartTimeforFiles, String customEndTimeforFiles, String customStartDateforEE, String customEndDateforEE, String xmlfilters) throws IOException
    {
        Iterator iterator             = null;
        String   componentsDB         = "";

        for (String component: components.keySet())
        {
            if (components.get(component) != null && components.get(component).size() > 0)
            { // if the application specified some database list, we should use that.
                List componentCopy = new ArrayList();
                List dbList = components.get(component);

                iterator = dbList.iterator();

                while (iterator.hasNext())
                {
                    String db = (String) iterator.next();

                    if (db.contains("~"))
                    { // shard component
                        // we need to get database name from this string.
                        db = db.split("~")[0];
                        componentCopy.add(db);
                    } // end if (db.contains("~

                    // dbList is swapped only once some entry carried a "~" shard suffix, while the
                    // loop keeps iterating the original list. For ["orcl~s1"] the action text
                    // becomes "RDBMS=[orcl]". A list with no "~" is passed unchanged.
                    if (componentCopy.size() > 0) dbList = componentCopy;
                }     // end while (iterator.hasNext()
                componentsDB = componentsDB + component.toUpperCase() + "=" + dbList + ",";
            }
            else
            {
                componentsDB = componentsDB + component.toUpperCase() + ",";
            }
        }

        // Drops the trailing comma, so {crs=[], rdbms=[orcl]} gives "CRS,RDBMS=[orcl]", in the
        // map's iteration order.
        componentsDB = componentsDB.replaceAll(",$", "");

        String crsHome = Properties.getInstance().getCRSHome();

        if (crsHome == null)
        {
            TFACLogger.collectionlogger.debug("CRS home is not set.");
        }

        String pathToCheckForFile = Properties.tfaHome + File.separator + "bin" + File.separator + "collectfiles.pl";

        TFACLogger.collectionlogger.debug("pathToScript : " + pathToCheckForFile);
        List command       = new ArrayList();

        if (Properties.getInstance().getNodeType().equals("CELL"))
        {
            // nothing to run on a cell node
            TFACLogger.collectionlogger.warn("No Arguments to collectfiles.pl");
            // On a CELL node the method returns before any script runs and before the progress
            // line is written.
            return;
        }
        diaglogs.writeLog("Collecting additional diagnostic information...", true);

        command.add(Properties.perlexe);
        command.add(pathToCheckForFile);

        if (crsHome != null)
        {
            command.add("-crshome");
            command.add(Properties.getInstance().getCRSHome());
        }

        command.add("-hostname");
        command.add(hostname);
        command.add("-repository");
        command.add(zipReposName);
        command.add("-tfahome");
        command.add(Properties.tfaHome);
        command.add("-TZ");
        command.add(Properties.timezone);
        command.add("-actions");
        command.add(componentsDB);
        if (null != xmlfilters)
        {
            command.add("-xmlfilters");
            command.add(xmlfilters);
        }
        command.add("-requser");
        command.add(requestUser);
        if (components.containsKey("chmos"))
        {
            command.add("-chmos");
        }
        if (components.containsKey("sundiagcompute"))
        { // executing sundiag command...
            command.add("-sundiag");
        }
        if (components.containsKey("odastorage"))
        { // executing odastorage collection...
            command.add("-odastorage");
        }
        if (components.containsKey("rdbms"))
        { // pass the list of databases to collect for
            String dbList = "";
            if(components.get("rdbms") == null)
            { // no database specified
                dbList = "all";
            } else {
                List componentCopy = components.get("rdbms");

                iterator = componentCopy.iterator();
                while (iterator.hasNext())
                {
                    String db = (String) iterator.next();
                    if (db.contains("~"))
                    { // shard component
                        // we need to get database name from this string.
                        db = db.split("~")[0];
                    } // end if (db.contains("~
                    // Shard suffixes are stripped and every name is followed by a comma, so
                    // ["orcl~s1", "db2"] gives "orcl,db2,". A null list sends "all" and an empty
                    // list sends "".
                    dbList += db + ",";
                }     // end while (iterator.hasNext()
            }
            command.add("-database");
            command.add(dbList);
        }

        if ((null != customStartTimeforFiles) && (null != customEndTimeforFiles))
        {
            // we got custom start and end time for copying files. Use them instead of default ones.
            command.add("-starttime");
            // exec passes arguments without a shell, so these double quotes reach collectfiles.pl
            // as part of the value. The custom window replaces the default one only when both ends
            // are given.
            command.add("\"" + customStartTimeforFiles + "\"");
            command.add("-endtime");
            command.add("\"" + customEndTimeforFiles + "\"");
        }
        else
        {
            command.add("-starttime");
            command.add("\"" + startTimeforFiles + "\"");
            command.add("-endtime");
            command.add("\"" + endTimeforFiles + "\"");
        }

        // The node list is passed only when it is non-empty and does not already hold this host's
        // lower-case name. Each node carries a trailing comma.
        if (chmNodelist.size() > 0)
        {
            if (!chmNodelist.contains(hostname.toLowerCase()))
            { // we need to pass the list of nodes for which we need to collect chmos files.
                String nodeList = "";
                for (String node: chmNodelist)
                {
                    nodeList += node + ",";
                }
                command.add("-chmNodelist");
                command.add(nodeList);
            }
        }


        if (command.size() > 0)
        {
            String[] commandarray = (String[]) command.toArray(new String[command.size()]);

            try
            {
                TFACLogger.collectionlogger.debug("Command to execute : " + Arrays.toString(commandarray));

                Process collectFilesShellScript = Runtime.getRuntime().exec(commandarray);
                String  cfsoutline              = null;

                // read output of collectfiles.pl to see what happened.

                try (BufferedReader buffreader = new BufferedReader(new InputStreamReader(collectFilesShellScript.getInputStream())))
                {
                    while ((cfsoutline = buffreader.readLine()) != null)
                    {
                        TFACLogger.collectionlogger.debug("COLLECTFILES.PL : " + cfsoutline);
                    }
                } catch(Exception ex) {
                    TFACLogger.collectionlogger.info("Exception while printing output from collectfiles.pl");
                    ex.printStackTrace();
                }

                int exitValue = collectFilesShellScript.waitFor();

                TFACLogger.collectionlogger.debug("Command Exit Value : " + exitValue);

                // Exit code 1 counts as success. Only codes above 1 are logged as failures, and
                // nothing is thrown to the caller.
                if (exitValue > 1)
                { // error...
                    TFACLogger.collectionlogger.error("Command : " + command + " FAILED with Exit Code : " + exitValue);
                }
            }
            catch (IOException e)
            {
                TFACLogger.collectionlogger.error("IOException in executing collectfiles.pl");
                e.printStackTrace();
            }
            catch (InterruptedException e)
            {
                TFACLogger.collectionlogger.error("InterruptedException in executing collectfiles.pl");
            }

            TFACLogger.collectionlogger.debug("Completed execution of script");
        }
        else
        {
            TFACLogger.collectionlogger.warn("No Arguments to collectfiles.pl");
        }
    }
    // Applies all mask strings to the contents of the given file in place
    private void applyMasksOnFile(String maskedFileName)
    {
        Vector originalStringList = MaskStrings.getInstance().getMaskStrings();

        if (originalStringList != null)
        {
            try
            {
                Iterator originalIter = originalStringList.iterator();

                while (originalIter.hasNext())
                {
                    MaskString thisMask     = (MaskString) originalIter.next();
                    String     original     = thisMask.getOriginal();
                    String     replacement  = thisMask.getReplacement();
                    String     sedCommand   = "s/" + original + "/" + replacement + "/g";
                    // Each mask runs as its own in-place perl edit of the file, and each is waited
                    // for so the next mask sees the previous result. original and replacement are
                    // placed inside a Perl s///g expression, so original is a Perl regex and
                    // neither may contain an unescaped "/". An exception stops the remaining
                    // masks.
                    Process mvRun = Runtime.getRuntime().exec(new String[] { Properties.getPerlPath(), "-p", "-i", "-e", sedCommand, maskedFileName });
                    // for the process to finish running
                    mvRun.waitFor();
                }
            } catch (IOException e) {
                TFACLogger.collectionlogger.info("IOException in applyMasksOnFile " +  maskedFileName);
            } catch (InterruptedException e) {
                TFACLogger.collectionlogger.debug("InterruptedException in applyMasksOnFile " +  maskedFileName);
            }
        }
    }
    private String  maskStringsInFile(String maskedFileName, String maskingDirectory)
    {
        String  newMaskedFileName   = maskedFileName;
        FileInputStream  fis            = null;
        FileOutputStream maskedStream   = null;
        FileChannel      input          = null;
        FileChannel      output         = null;

        try
        {
            File   originalFile = new File(maskedFileName);
            String filename     = originalFile.getName();
            String maskedFile   = maskingDirectory + File.separator + filename;

            // Open Channel to File to Mask
            fis = new FileInputStream(maskedFileName);
            input = fis.getChannel();
            maskedStream = new FileOutputStream(maskedFile);
            output = maskedStream.getChannel();

            TFACLogger.collectionlogger.debug("Transferring from " + maskedFileName + " to " + maskedFile);
            // The source file is never modified; only the copy in the masking directory gets
            // masked. Files with the same base name overwrite each other there.
            output.transferFrom(input, 0, input.size());
            applyMasksOnFile(maskedFile);

            newMaskedFileName = maskedFile;
        }
        catch (FileNotFoundException e)
        {
            TFACLogger.collectionlogger.error("DiagCollection : FileNotFoundException in maskStringsInFile");
        } catch (IOException e) {
            TFACLogger.collectionlogger.error("DiagCollection : IOException in maskStringsInFile");
        } finally {
            try
            {
                if (null != input)        input.close();
                if (null != output)       output.close();
                if (null != fis)          fis.close();
                if (null != maskedStream) maskedStream.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Returns the masked copy's path on success. If opening or copying failed, it returns the
        // unmasked source path.
        return newMaskedFileName;
    }
    private void deleteTempFiles(File maskingDir)
    {
        try {
            TFACLogger.collectionlogger.debug("Deleting temp files...");
            // Removes the whole masking directory recursively, and a failure is only logged.
            FileUtils.deleteDirectory(maskingDir);
        } catch (IOException e)
        {
            TFACLogger.collectionlogger.error("Exception in deleteTempFiles");
        }
    }
}
