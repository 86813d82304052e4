/*
 * Keeps process-wide configuration in static fields, which one instance fills in its private
 * constructor, reached through getInstance(String). The constructor reads install property files
 * to find the home, data, log and common data directories, then derives many file paths from them.
 * It then reads the setup file, the common config, config.properties and the receiver config into
 * these fields and into Global and RGlobal. After that it opens the embedded database, settles the
 * timezone, starts logging, picks a listening port, writes the port mapping and stores cluster
 * metadata. Call order matters throughout, because each reader depends on paths or values set by
 * an earlier step. Static helpers also cover port files, requests to other hosts over SSL sockets,
 * certificate status text, build-id files and OS detection.
 */
package oracle.rat.tfa.util;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.EnvironmentLockedException;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.DefaultValues;
import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.TFADirectoryManager;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.ClusterDA;
import oracle.rat.tfa.db.DataAccessor.TFACookieDA;
import oracle.rat.tfa.entity.Cluster;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.entity.Timezone;
import oracle.rat.tfa.receiver.MetadataIndexer;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.singletons.CollectAllDirectories;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.singletons.MaskStrings;
import oracle.rat.tfa.type.TFAExt;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.PrefixFileFilter;

/**
 * Most instance methods write static fields through this, so a value set on the instance is
 * visible to every caller of the static getters. Nothing here stops a second construction path
 * from overwriting those fields except the null check in getInstance(String).
 */
public class Properties
{
    /**
     * Set only by getInstance(String); until that first call getInstance() returns null, so static
     * helpers that need derived paths must not run earlier.
     */
    private static Properties instance = null;
    public static String tfaVersion = "19.3.1.0.0";
    /**
     * Filled from the database by getCookieFromBdb during construction, keyed by this host's name,
     * or later through setTFACookie; it stays null when no cookie is stored.
     */
    private static String tfaCookie = null;

    /**
     * ahfHome, dataDir and logDir come from tfa.install.properties; crsHome and oracleBase come
     * from CRS_HOME= and ORACLE_BASE= lines in the setup file.
     */
    public static String ahfHome = null;
    public static String dataDir = null;
    public static String crsHome = null;
    public static String oracleBase = null;

    /**
     * Read from install.properties under ahfHome by readAHFProperties; commonDataDir must be set
     * before setInternalDir builds commonConfigPropFile from it.
     */
    public static String javaHome = null;
    public static String pythonHome = null;
    public static String commonDataDir = null;

    public static String tfaHome = null;
    public static String tfaBase = null;
    public static String resourcesDir = null;
    public static String outputDir = null;
    public static String dbDirectory = null;
    public static String inventoryDir = null;
    public static String internalDir = null;
    public static String inputDir = null;
    public static String logDir = null;
    public static String tmpDir = null;
    public static String browserDir = null;
    public static String extDir = null;
    /**
     * A DBDIR= line in the setup file sets this first, but the constructor then replaces it with
     * dbDirectory plus BERKELEY_JE_DB, so the later value is the one in effect after startup.
     */
    public static File dbHome = null;
    public static String dbzipDir = null;
    public static String tfactl = null;
    public static String tfaPropertiesFile = null;
    public static String tfaDirectoriesFile = null;
    public static String fileTypesXml = null;
    public static String directoryPatternsXML = null;
    public static String componentsXML = null;
    public static String datePatternsXml = null;
    public static String problemSetsXml = null;
    public static String taskSetsXml = null;
    public static String noExclusionsXML = null;
    public static String extensionsFile = null;
    public static String inventoryXMLFile = null;
    public static String filesWithNoFileTypes = null;
    public static String directoriesWithNoMappings = null;
    public static String filesIgnoredDuringInventory = null;
    public static String removedDirectoriesFile = null;
    public static String removedHostsFile = null;
    public static String removedReceiversFile = null;
    public static String configPropertiesFile = null;
    public static String commonConfigPropFile = null;
    public static String rconfigPropertiesFile = null;
    public static String rPatternsFile = null;
    public static String usablePortsFile = null;
    public static String portFile = null;
    public static String NonRootportFile = null;
    /**
     * Loaded from usableports.txt by readPortFile; list order is the order in which
     * getAvailablePortToUse and getPrivatePort try ports.
     */
    public static List<Integer> usablePorts = null;
    public static String portMappingFile = null;
    public static String cookiesFile = null;
    public static String ignorePatternsFile = null;
    public static String alertlogXMLFile = null;
    public static String genericXMLFile = null;
    public static String alertlogClusterXMLFile = null;
    public static String simileTimelineXMLFile = null;
    public static String tracefileRequestFile = null;
    public static String tracefileOutputDir = null;
	public static String logFile = null;
    public static String sysLogFile = null;
    /**
     * The stream that System.out and System.err point to after setSysLogFile; each call to
     * setSysLogFile closes it and replaces it.
     */
    public static TFASysPrintStream printStream = null;
    public static String searchStringsXml = null;
    public static String searchStringsInternalXml = null;
    public static String maskStringsXml = null;
    public static String scanFileListXml = null;
    public static String diagcollectFile = null;
    public static String logViewCommandsXMLFile = null;
    public static String srFileId = null;
    public static String environment = null;
    public static boolean samplingEnabled = true;
    public static boolean darwinFile = false;
    public static String mergeDbDir = null;
    public static String dbZipName = null;
    public static String statusFileName = null;
    public static String srContext = null;
    public static String srOrBugNum = null;
    public static boolean isSupportMode = false;
    public static boolean tfamlRun = false;
    public static String socketPort = null;
    private static String clusterName = null;
    private static String clusterClass = null;
    /**
     * Compared with JCS and FMW in setResourceDir to choose resource XML variants, and with ADE in
     * readConfigPropertiesFile; NODE_TYPE= in the setup file replaces the TYPICAL default.
     */
    public static String nodeType = "TYPICAL";
    public static String installType = "TYPICAL";
    public static String envType = null;
    public static String adeUser = null;
    private String walletPass = null;
    public static String timezone = null;
    public static String perlexe = "perl";
    /**
     * Always stored lower case by setTFARunMode, so the constructor can compare getTFARunMode()
     * with "receiver" exactly.
     */
    private static String TFARunMode = "collector";
    public static String jdbcConUrl = "";
    public static String dbPasscode = "";
    private static boolean autoPatchingEnabled = true;
    /**
     * Lower-cased os.name; isWindows, isSolaris, isAIX, isHPUX and isLinux test it for a
     * substring, so "Windows 10" and "windows server" both count as Windows.
     */
    public static String platform = System.getProperty("os.name").toLowerCase();
    public static boolean isCloud=false;
    public static int sslSwitch=0;
    public static int userCert=0;
    /**
     * Regex for splitting arguments on a colon that is not followed by a backslash, so "a:b"
     * splits into two parts while "C:\dir" keeps its colon.
     */
    public static String TFAARGSEP =":(?!\\\\)";
    public static String daemonOwner = null;
    /**
     * Boolean objects rather than primitives so null can mean "not given in config.properties";
     * updatePublicIp resolves null to a value and writes it back to the file.
     */
    public static Boolean publicIp = null;
    public static Boolean tfaClusterMode = null;
    /**
     * Used when config.properties has no cipherSuite key; readConfigPropertiesFile replaces
     * cipherSuite with the trimmed configured value.
     */
    public static String defaultCipherSuite = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
    public static String cipherSuite = defaultCipherSuite;

    /**
     * trustStore and keyStore are set by the constructor, either from ssl.properties through
     * readSslConfig or to public.jks and tfa.jks under tfaHome when that file is missing.
     */
    public static String trustStore = null;
    private static String trustStorePass = "<TRUSTSTORE_PASSWORD>";
    private static String keyStorePass = "<KEYSTORE_PASSWORD>";
    /**
     * These public password fields start from the two private defaults above and keep them unless
     * readSslConfig decrypts values from ssl.properties.
     */
    public static String trustStorePassword = trustStorePass;
    public static String serverTrustStorePassword = trustStorePass;

    public static String keyStore = null;
    public static String clientKeyStorePassword = keyStorePass;
    public static String serverKeyStorePassword = keyStorePass;

    public static String receiverKeyStore = null;
    public static String receiverKeyStorePassword = keyStorePass;

    /**
     * Width, in days, of the window before expiry in which getCertValidityStatus reports a warning
     * instead of a pass.
     */
    public static final int CERT_EXP_NOTI_DAYS = 30;

    /**
     * A null date makes getCertValidityStatus skip that check, so unset dates produce the PASS
     * text.
     */
    public static Instant clientCertExpDate=null, serverCertExpDate=null, clientCertValidFrom=null, serverCertValidFrom=null;

    private static boolean keystoresUpdated = false;
    public static String buildId = "";
    public static String buildVersion = "";
    public static String buildLabel = "";
    public static HashMap<String, TFAExt> tfaExtHash = null;

    /**
     * Logger name to level, recorded by setLog4jLevels for every logger whose level
     * config.properties (or its default) supplies.
     */
    public static HashMap<String, String> LoggerLevels =  new HashMap<String, String>();

    /**
     * Instance method writing the static dbHome; the constructor later replaces this value, so it
     * only lasts until then.
     */
    public void setDbHome(String home){
            TFACLogger.logger.error("Setting DBHome : "+home);
            dbHome = new File(home);
    }

    public void setLogFile(String file){
        Properties.logFile = file;
    }
    /**
     * Lower-cases before storing so "Receiver" and "RECEIVER" both select receiver mode; a null
     * argument throws NullPointerException.
     */
    public void setTFARunMode(String runMode){
        TFARunMode=runMode.toLowerCase();
    }

    /**
     * Any type other than "server" uses the client dates. The expiry window is checked first, and
     * only when expiry is outside it does a future valid-from date matter. Example: expiry 10 days
     * and some hours ahead gives "WARNING ... in 10 days", because ChronoUnit.DAYS.between drops
     * the partial day. Expiry already past gives FAIL with that date. Expiry 40 days ahead with
     * valid-from in the past gives the PASS text.
     */
    public static String getCertValidityStatus(String type){
        String status="PASS - Certificate Valid";
        // date15 holds now plus CERT_EXP_NOTI_DAYS; dateNow is taken a moment later, so both come
        // from the system clock in the default zone.
        Instant date15 = ZonedDateTime.now().plusDays(CERT_EXP_NOTI_DAYS).toInstant(),  dateNow=ZonedDateTime.now().toInstant();
        long days_left = -1;
        Instant dateEx=null,dateFrom=null;
        dateEx = clientCertExpDate;
        if(type.equals("server"))
            dateEx= serverCertExpDate;
        dateFrom = clientCertValidFrom;
        if(type.equals("server"))
            dateFrom= serverCertValidFrom;
        // !isAfter makes the window inclusive, so an expiry exactly CERT_EXP_NOTI_DAYS away
        // already counts as inside it.
        if(null != dateEx && !dateEx.isAfter(date15) ){
            // Still-future expiry inside the window gives WARNING; an expiry equal to or before
            // now falls to the FAIL branch.
            if(dateEx.isAfter(dateNow)){
                days_left = ChronoUnit.DAYS.between( dateNow, dateEx);
                status="WARNING - Certificate will be changing in " + days_left + " days ("+ dateEx+"). Check TFA guide to generate certificates.";
            }else{
                status="FAIL - Certificate expired on " + dateEx + ". Check TFA guide to generate certificates.";
            }
        }else if(null != dateFrom &&  dateFrom.isAfter(dateNow) ){
            status="FAIL - Certificate is valid from "+dateFrom+". Check TFA guide to generate certificates.";
        }
        return status;
    }

    public static String getTFARunMode(){
        return TFARunMode;
    }

    /**
     * Finds the newest file in logDir whose name starts with "syserrorout." (case-sensitive),
     * ordering by last-modified time with the newest first. Only the bare file name is returned,
     * which setSysLogFile joins to logDir; the result is null when logDir is missing or no file
     * matches.
     */
    public static String getSysLogFile(){
        String sysLogFile = null;
        File logDirectory = new File(logDir);
        File[] sysLogFiles = null;
        if(logDirectory.exists()){
            sysLogFiles = logDirectory.listFiles((FilenameFilter) new PrefixFileFilter("syserrorout.", IOCase.SENSITIVE));
            if(sysLogFiles.length > 0){
                Arrays.sort(sysLogFiles, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                sysLogFile = sysLogFiles[0].getName();
            }
        }
        return sysLogFile;
    }

    /**
     * A null or empty name becomes "syserrorout." plus getCurrentDate(), so the constructor starts
     * a fresh file when getSysLogFile found none. Both System.out and System.err are pointed at
     * the same new stream; a failure is only logged.
     */
    public static void setSysLogFile(String sysLogFileName) {
        if (sysLogFileName == null || sysLogFileName != null && sysLogFileName.length() == 0) {
            sysLogFileName = "syserrorout." + getCurrentDate();
        }
        Properties.sysLogFile = Properties.logDir + File.separator + sysLogFileName;
        try {
            if (printStream != null) {
                // The old stream is closed before the new one opens, so its file handle is
                // released each time this method runs.
                printStream.close();
            }
            printStream = new TFASysPrintStream(Properties.sysLogFile);
            System.setOut(printStream);
            System.setErr(printStream);
        } catch (Exception e) {
             TFACLogger.logger.error("Exception while setting Syserrorout Log File : " + e.getMessage());
           }
    }

    /**
     * Names the trace log tfa.<timestamp>.log inside logDir; the timestamp uses the timezone field
     * when it is set.
     */
    public static void setTraceLogFile(){
        try {
            Properties.logFile = Properties.logDir + File.separator + "tfa." + getCurrentDate()+ ".log";
        } catch (Exception e) {
             TFACLogger.logger.error("Exception while setting TFA Trace Log File : " + e.getMessage());
           }
    }

    public void setTfaPropertiesFile(String propertiesFile){
        Properties.tfaPropertiesFile = propertiesFile;
    }

    public void setNoSampling(){
        Properties.samplingEnabled = false;
        TFACLogger.logger.info("!!!!!  SAMPLING HAS BEEN DISABLED !!!!");
    }

    public void setDarwinFile(){
        Properties.darwinFile = true;
        TFACLogger.logger.info("!!!!!  DARWIN FILE PROCESSING  !!!!");
    }

    /**
     * Every inventory, alert-log, timeline, dbzip and trace-file path hangs off outputDir, so this
     * must be called again whenever outputDir changes, as readPropertiesFile does for OUTPUTDIR=.
     * dbzipDir and tracefileOutputDir end with a separator, so callers append bare names.
     */
    public void setOutputDir(String dir){
        Properties.outputDir = dir;
        Properties.inventoryDir = Properties.outputDir + File.separator + "inventory";
        Properties.inventoryXMLFile = Properties.inventoryDir + File.separator + "inventory.xml";
        Properties.filesWithNoFileTypes = Properties.inventoryDir + File.separator + "filesWithNoFileTypes.xml";
        Properties.directoriesWithNoMappings = Properties.inventoryDir + File.separator + "directoriesWithNoMappings.xml";
        Properties.filesIgnoredDuringInventory = Properties.inventoryDir + File.separator + "filesIgnoredDuringInventory.txt";
        Properties.alertlogXMLFile = Properties.inventoryDir + File.separator + "alertlog.xml";
        Properties.alertlogClusterXMLFile = Properties.inventoryDir + File.separator + "alertlogcluster.xml";
        Properties.genericXMLFile = Properties.inventoryDir + File.separator + "genericevent.xml";
        Properties.simileTimelineXMLFile = Properties.inventoryDir + File.separator + "simile_events.xml";
        Properties.dbzipDir = Properties.outputDir + File.separator + "dbzip" + File.separator;
        Properties.tracefileOutputDir = Properties.outputDir + File.separator + "tracefiles" + File.separator;
   }

    /**
     * Only directoryPatternsXML and componentsXML vary. With isFromHomeDir true, nodeType JCS
     * picks the _jcs files, FMW picks the _saas files and any other value the plain ones. With
     * isFromHomeDir false the plain files are always used. Every other resource path is fixed
     * under resourceDir.
     */
    public void setResourceDir(String resourceDir, boolean isFromHomeDir){
        Properties.fileTypesXml = resourceDir + File.separator + "file_type_patterns.xml";
        if(isFromHomeDir){
            if(nodeType.equals("JCS")) {
               Properties.directoryPatternsXML = resourceDir + File.separator + "directory_patterns_jcs.xml";
               Properties.componentsXML = resourceDir + File.separator + "components_jcs.xml";
            } else if (nodeType.equals("FMW")) {
               Properties.directoryPatternsXML = resourceDir + File.separator + "directory_patterns_saas.xml";
               Properties.componentsXML = resourceDir + File.separator + "components_saas.xml";
            } else {
               Properties.directoryPatternsXML = resourceDir + File.separator + "directory_patterns.xml";
               Properties.componentsXML = resourceDir + File.separator + "components.xml";
            }
        }else{
           Properties.componentsXML = resourceDir + File.separator + "components.xml";
           Properties.directoryPatternsXML = resourceDir + File.separator + "directory_patterns.xml";
        }
        Properties.datePatternsXml = resourceDir + File.separator + "date_patterns.xml";
        Properties.problemSetsXml = resourceDir + File.separator + "problemset.xml";
        Properties.taskSetsXml = resourceDir + File.separator + "tasks.xml";
        Properties.extensionsFile = resourceDir + File.separator + "ignore_extensions.txt";
        Properties.searchStringsXml = resourceDir + File.separator + "searchStrings.xml";
        Properties.searchStringsInternalXml = resourceDir + File.separator + "searchStrings_internal.xml";
        Properties.maskStringsXml = resourceDir + File.separator + "mask_strings.xml";
        Properties.scanFileListXml = resourceDir + File.separator + "scanFileList.xml";
        Properties.ignorePatternsFile = resourceDir + File.separator + "ignorefiles.txt";
        Properties.noExclusionsXML = resourceDir + File.separator + "collect_all_directories.xml";
        Properties.logViewCommandsXMLFile = resourceDir + File.separator + "log_view_commands.xml";
    }

    /**
     * Most files go under dir, but commonConfigPropFile uses commonDataDir, and
     * rconfigPropertiesFile and receiverKeyStore use dataDir. Both of those must be set before this is called.
     */
    public void setInternalDir(String dir){
        Properties.removedDirectoriesFile = dir + File.separator + "removed_directories.txt";
        Properties.removedHostsFile = dir + File.separator + "removed_hosts.txt";
        Properties.configPropertiesFile = dir + File.separator + "config.properties";
        Properties.commonConfigPropFile = commonDataDir + File.separator + "config" + File.separator + "ahf.properties";
        Properties.rconfigPropertiesFile = dataDir + File.separator +"receiver"+File.separator+"internal"+File.separator+"rconfig.properties";
        Properties.receiverKeyStore = dataDir + File.separator + "receiver" + File.separator + "receiver.jks";
        Properties.rPatternsFile = dir + File.separator + "rpatterns.json";
        Properties.usablePortsFile = dir + File.separator + "usableports.txt";
        Properties.portFile = dir + File.separator + "port.txt";
        Properties.NonRootportFile = dir + File.separator + "NonRootport.txt";
        Properties.portMappingFile = dir + File.separator + "portmapping.txt";
        Properties.cookiesFile = dir + File.separator + ".tfacookie";
        Properties.statusFileName = dir + File.separator + "runstatus.txt";

    }
    /**
     * Splits program files (browser, ext, input, resources under tfaDirectory) from changing data
     * (database, internal, output, tmp under data). If data is null, string joining yields paths
     * starting with "null", which then fail later existence checks.
     */
    public void setTFADaemonDirectories(String tfaDirectory, String data){
        Properties.browserDir = tfaDirectory + File.separator + "browser"+File.separator;
        Properties.extDir = tfaDirectory + File.separator + "ext";
        Properties.inputDir = tfaDirectory + File.separator + "input";
        Properties.resourcesDir = tfaDirectory + File.separator + "resources";
        Properties.dbDirectory = data + File.separator + "database";
        Properties.internalDir = data + File.separator + "internal";
        Properties.outputDir = data + File.separator + "output";
        Properties.tmpDir = data + File.separator + "tmp"+File.separator;
    }
    /**
     * Single-root variant that puts every directory under one path; unlike setTFADaemonDirectories
     * it leaves extDir unchanged.
     */
    public void setTFADirectories(String tfaDirectory){
        Properties.resourcesDir = tfaDirectory + File.separator + "resources";
        Properties.outputDir = tfaDirectory + File.separator + "output";
        Properties.internalDir = tfaDirectory + File.separator + "internal";
        Properties.inputDir = tfaDirectory + File.separator + "input";
        Properties.dbDirectory = tfaDirectory + File.separator + "database";
        Properties.browserDir = tfaDirectory + File.separator + "browser"+File.separator;
        Properties.tmpDir = tfaDirectory + File.separator + "tmp"+File.separator;
    }

    /**
     * Overwrites internalDir/directories.properties with KEY=value lines for the main directories.
     * The constructor calls it last, so every path written is final; REPOSITORY needs
     * RepositoryManager to be ready. Errors are logged and printed, not thrown.
     */
    public static void createDirectoryList(){
        String fileName = Properties.internalDir + File.separator + "directories.properties";
        try{
            BufferedWriter dirWriter = new BufferedWriter(new FileWriter(fileName));
            try {
                dirWriter.write("TFA_HOME="+Properties.tfaHome+"\n");
                dirWriter.write("INTERNAL="+Properties.internalDir+"\n");
                dirWriter.write("RESOURCES="+Properties.resourcesDir+"\n");
                dirWriter.write("REPOSITORY="+RepositoryManager.getInstance().getDirectory()+"\n");
                dirWriter.write("LOG="+Properties.logDir+"\n");
                dirWriter.write("OUTPUT="+Properties.outputDir+"\n");
                dirWriter.write("INVENTORY="+Properties.inventoryDir+"\n");
            } finally {
                if(null != dirWriter){
                    dirWriter.close();
                }
            }
        } catch(Exception e){
            TFACLogger.logger.error("Exception while creating directories list : "+e.getMessage());
            e.printStackTrace();
        }
   }

    /**
     * Default /etc/init.d; AIX uses /etc and HP-UX /sbin/init.d. The constructor looks for
     * init.tfa in the returned directory.
     */
    public static String getInitDirectory() {
        String initDir = File.separator + "etc" + File.separator + "init.d";
        if (isAIX()) {
            initDir = File.separator + "etc";
        } else if (isHPUX()) {
            initDir = File.separator + "sbin" + File.separator + "init.d";
        }
        return initDir;
    }


    /**
     * True only when ADE_VIEW_NAME is set and non-empty; getHomeDirectory then adds host and view
     * name to the home path.
     */
    public static boolean isTFAOnADE() {
        boolean isADE = false;
        String adeViewName = System.getenv("ADE_VIEW_NAME");
        if (adeViewName != null && adeViewName.length() > 0) {
            isADE = true;
        }
        return isADE;
    }

    /**
     * Precedence is ORA_TFA_USER_HOME, then HOME, then the user.home system property, each tried
     * only when the earlier one is null or empty. The ADE suffix <home>/<hostname>/<view> is added
     * only when ORA_TFA_USER_HOME was not used.
     */
    public static String getHomeDirectory(){
       String home = System.getenv("ORA_TFA_USER_HOME");
       if(null == home || null != home && home.length() == 0){
           home = System.getenv("HOME");
           if(null == home || null != home && home.length() == 0){
                home = System.getProperty("user.home");
           }
           if (isTFAOnADE()) {
             String hostName = (new Host()).getHostname().trim();
             home = home + File.separator + hostName +
             File.separator + System.getenv("ADE_VIEW_NAME").trim();

           }

       }
       return home;
    }

    /**
     * Decided by whether one fixed jaas.properties path exists; nothing in the file is read.
     */
    public static boolean isTFAOnJCS(){
      File file = null;
      file = new File(File.separator+"u01"+File.separator+"data"+File.separator+"domains"+File.separator+"jaas.properties");
      return file.exists();
     }

    /**
     * Runs the Windows service query command and checks each output line with a pattern for a
     * RUNNING state line. Any exception while starting or reading the process leaves the result
     * false; the reader is closed in every case.
     */
    public static boolean isTFAServiceRunning(){
        BufferedReader br = null;
        boolean isRunning = false;
        try {
          String line = null;
          Pattern pservice = Pattern.compile("STATE\\s{1,}:\\s{1,}4\\s{1,}RUNNING");
          String command = "sc query OracleTFAService";
          TFACLogger.logger.debug("Trying to execute command : "+command);
          Process child = Runtime.getRuntime().exec(command);
          br = new BufferedReader(new InputStreamReader(child.getInputStream()));
          while((line = br.readLine()) != null) {
                 TFACLogger.logger.error("line : "+line);
                 Matcher mservice = pservice.matcher(line);
              if(!mservice.find()){
                     isRunning = true;
              }
          }
      }catch (Exception e) {
          TFACLogger.logger.error("Properties : Exception in properties: "+e.getMessage());
      } finally{
        try{
            if(null != br){
                 br.close();
              }
        }catch(IOException ie){
              TFACLogger.logger.error("Properties : Exception in properties while closing resources: "+ie.getMessage());
        }
      }
        return isRunning;
    }

    /**
     * Builds the path to tfa.install.properties; readTFAInstallProperties reads AHF_HOME, DATA_DIR
     * and DIAG_DIR from it.
     */
    public static String getInstallProperties(String baseDir) {
        return baseDir + File.separator + "tfa.install.properties";
    }

    /**
     * Builds the path to install.properties; readAHFProperties and getAHFProperty read it.
     */
    public static String getAHFProperties(String baseDir) {
        return baseDir + File.separator + "install.properties";
    }

    /**
     * Sets javaHome, pythonHome and commonDataDir only when the file exists; a missing file leaves
     * them unchanged. The Windows branch avoids java.util.Properties.load, which treats
     * backslashes as escape characters. With ahfHome null the path begins with "null", so nothing
     * is read.
     */
    private void readAHFProperties(String baseDir){
        String ahfProps = getAHFProperties(baseDir);
        File file = new File(ahfProps);
        if (file.exists()) {
            try {
                if (isWindows()) {
                    Map<String, String> propMap = new HashMap<String, String>();
                    propMap = Utilities.readPropertyFile(ahfProps);
                    javaHome = propMap.get("JAVA_HOME");
                    pythonHome = propMap.get("PYTHON_HOME");
                    commonDataDir = propMap.get("COMMON_DATA_DIR");
                } else {
                    FileInputStream fis = new FileInputStream(file);
                    java.util.Properties properties = new java.util.Properties();
                    properties.load(fis);
                    javaHome = properties.getProperty("JAVA_HOME");
                    pythonHome = properties.getProperty("PYTHON_HOME");
                    commonDataDir = properties.getProperty("COMMON_DATA_DIR");
                }
            }catch(Exception e) {
                Output.print("Exception while reading AHF Install Properties");
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the key or file is missing. The Windows branch calls
     * Utilities.readPropertyFile without checking existence first, and any exception is printed
     * while null is returned.
     */
    public static String getAHFProperty(String baseDir, String property){
        String ahfProps = getAHFProperties(baseDir);
        String value = null;
        File file = new File(ahfProps);
        try {
            if (isWindows()) {
                Map<String, String> propMap = new HashMap<String, String>();
                propMap = Utilities.readPropertyFile(ahfProps);
                value = propMap.get(property);
            } else {
                if(file.exists())
                {
                    FileInputStream fis = new FileInputStream(file);
                    java.util.Properties properties = new java.util.Properties();
                    properties.load(fis);
                    value=properties.getProperty(property);
                }
            }
        }catch(Exception e) {
            Output.print("Exception while reading AHF Install Properties");
            e.printStackTrace();
        }
            return value;
     }

    /**
     * Same as getAHFProperty with the key REPOSITORY.
     */
    public static String getAHFRepository(String baseDir){
        return getAHFProperty(baseDir, "REPOSITORY");
     }

    /**
     * Replaces ahfHome, dataDir and logDir with the file's values, and logDir takes DIAG_DIR. Keys
     * missing from the file set those fields to null. The constructor can call this twice, and the
     * later call wins.
     */
    private void readTFAInstallProperties(File installProps) {
        try{
          if (isWindows()) {
              Map<String, String> propMap = new HashMap<String, String>();
              propMap = Utilities.readPropertyFile(installProps.getAbsolutePath());
              ahfHome = propMap.get("AHF_HOME");
              dataDir = propMap.get("DATA_DIR");
              logDir = propMap.get("DIAG_DIR");
          } else {
             if(installProps.exists()){
                FileInputStream fis = new FileInputStream(installProps);
                java.util.Properties properties = new java.util.Properties();
                properties.load(fis);
                ahfHome = properties.getProperty("AHF_HOME");
                dataDir = properties.getProperty("DATA_DIR");
                logDir = properties.getProperty("DIAG_DIR");
             }
          }
        } catch(Exception e){
          Output.print("Exception while Reading TFA install Properties");
          e.printStackTrace();
        }
    }

    /**
     * Reads tfa.install.properties inside baseDir through the File overload.
     */
    private void readTFAInstallProperties(String baseDir) {
        String installProps = getInstallProperties(baseDir);
        readTFAInstallProperties(new File(installProps));
    }

    private Properties(String tfaBase)
    {
        // this.tfaHome writes the static field, so the normalised home is what every later path
        // uses.
        this.tfaHome           = tfaBase.replaceAll(File.separator+"$","");
        // Regex \\\\ matches two backslashes and replacement \\ writes one, so a home passed as
        // C:\\tfa\\home becomes C:\tfa\home.
        this.tfaHome           = tfaHome.replaceAll("\\\\\\\\","\\\\");
        boolean isServiceRunning = false;
        boolean isTfaServiceRunning = false;
        boolean isFromHomeDir =false;
        // On Windows the flag comes from the service query. Elsewhere it only means init.tfa
        // exists in the init directory. In either case it decides whether tfaHome's
        // tfa.install.properties is read.
        if (isWindows()) {
            isTfaServiceRunning = isTFAServiceRunning();
            if (isTfaServiceRunning) {
                isServiceRunning = true;
            }
        } else {
            String initDir = getInitDirectory();
            File tfaService = new File(initDir + File.separator + "init.tfa");
            if(tfaService.exists()){
             isServiceRunning = true;
            }
        }

        // This setup file sits under tfaHome; the tfaPropertiesFile used later sits under dataDir,
        // which is not known yet at this point.
        String setupFile = tfaHome + File.separator + "tfa_setup.txt";
        // getPropertyValue returns "" and never null, so equals works even when the file or key is
        // missing.
        String TFAMLRUN = getPropertyValue("TFAML_RUN", setupFile);
        if(TFAMLRUN.equals("TRUE"))
            tfamlRun =true;

        // When tfaHome has no install properties, the user's ~/.tfa/tfa.install.properties is used
        // instead, and isFromHomeDir marks that path for the resource and cloud decisions later.
        String installProps = tfaHome + File.separator + "tfa.install.properties";
        File file  = new File(installProps);
        if (!file.exists()) {
            String userHome = getHomeDirectory();
            File installPropFile = new File(userHome+ File.separator + ".tfa" + File.separator + "tfa.install.properties");
            if (installPropFile.exists()) {
                 isFromHomeDir = true;
                readTFAInstallProperties(installPropFile);
             }
        }
        // For a service install, tfaHome's properties are read after the home-dir fallback and
        // override it. If neither source exists, ahfHome, dataDir and logDir stay null.
        if(isServiceRunning){
            readTFAInstallProperties(tfaHome);
         }
        // Needs ahfHome from the previous step, and supplies commonDataDir, which setInternalDir
        // uses later.
        readAHFProperties(ahfHome);
        // Sets internalDir, outputDir, resourcesDir and the other directories that every following
        // step joins file names to.
        this.setTFADaemonDirectories(tfaHome, dataDir);

        Properties.tfaPropertiesFile   = dataDir + File.separator + "tfa_setup.txt";
        Properties.tfaDirectoriesFile  = dataDir + File.separator + "tfa_directories.txt";

        String userName = getUserName();
        if (isWindows()) {
            userName = getEscapedUserName(userName);
        }
        // A home-dir install whose user already has a public key file under dataDir is treated as
        // a normal install, which later also keeps isCloud false and trimming as configured.
        if(isServiceRunning && isFromHomeDir) {
           String pKeyFile = dataDir + File.separator + "." + userName + File.separator + userName+"_mykey.rsa.pub";
           File pKeyFileExists = new File(pKeyFile);
           if (pKeyFileExists.exists()) {
                isFromHomeDir = false;
           }
       }

      // ssl.properties supplies keystore paths and decrypted passwords; without it the stores
      // default to tfa.jks and public.jks under tfaHome and the passwords keep their defaults.
      String sslPropFile = internalDir + File.separator + "ssl.properties";
      if(new File(sslPropFile).exists()){
           readSslConfig(sslPropFile);
      } else {
          Properties.trustStore = tfaHome + File.separator + "public.jks";
          Properties.keyStore = tfaHome + File.separator + "tfa.jks";
      }

        // These three path setters must run after setTFADaemonDirectories and before any reader,
        // because each reader opens a path they build.
        this.setResourceDir(resourcesDir, isFromHomeDir);
        this.setOutputDir(outputDir);
        this.setInternalDir(internalDir);

        Properties.tracefileRequestFile=Properties.inputDir+File.separator+"tracefileRequest.txt";

        // Ends with a separator, so callers append names directly.
        Properties.mergeDbDir = Properties.dataDir + File.separator + "mergeDb" + File.separator + "BERKELEY_JE_DB" + File.separator;

        // Default values
        environment = "";
        srOrBugNum = "";
        diagcollectFile = Properties.logDir + File.separator + "diagcollect.log";
        // Computed before the timezone is loaded, so it uses the JVM default zone; it is computed
        // again after initalizeBDB.
        logFile = Properties.logDir + File.separator + "tfa." + getCurrentDate() + ".log";
        // Reads .buildid, .buildversion and .buildlabel from internalDir, which must already be
        // set.
        this.setTFABuild();
        // May change outputDir (re-deriving inventory paths), crsHome, clusterName, nodeType and
        // run mode, which the steps below read.
        this.readPropertiesFile();

        // The common file is read first so that config.properties supplies oss.* only when the
        // common file gave no oss.url.
        this.readCommonConfigPropertiesFile();
        this.readConfigPropertiesFile();
        this.readRConfigPropertiesFile();
        // Depends on crsHome from the setup file and on tfaClusterMode and publicIp from
        // config.properties.
        this.updatePublicIp();
        // Replaces any DBDIR= value from the setup file with the fixed location under dbDirectory.
        Properties.dbHome = new File(dbDirectory + File.separator + "BERKELEY_JE_DB");

        // Opens the database and fixes the timezone field, which the timestamps below then use.
        this.initalizeBDB();
        // Recomputes the trace log name with the stored timezone, replacing both the earlier value
        // and any LOGFILE= entry.
        logFile = Properties.logDir + File.separator + "tfa." + getCurrentDate() +".log";
        File diagToCollect = new File(Properties.dataDir + File.separator + "diagnostics_to_collect");

        // Logger setup must follow the final logFile; setLog4jLevels then applies per-logger
        // levels from config.properties.
        TFACLogger.init();
        setLog4jLevels();

        //if not offline mode, proceed set the system.out and system.err to the latest syserrorout file.
        if(!Global.offlineMode){
            // Outside offline mode, output goes to the newest existing syserrorout file, or to a
            // new timestamped one when none exists.
            this.setSysLogFile(this.getSysLogFile());
            TFACLogger.logger.info("System Error Log is set to "+ new File(Properties.sysLogFile).getName());
        }

        TFACLogger.logger.debug("Properties tfaHome " + this.tfaHome + " for TFAMain");

        // Search order is crsHome/perl/bin/perl, then /usr/bin/perl, else the plain "perl"
        // default. With crsHome null the first path begins with "null" and is skipped.
        File perl1 = new File(this.crsHome + File.separator + "perl" + File.separator +"bin"+File.separator+"perl");
        File perl2 = new File(File.separator + "usr" + File.separator +"bin"+File.separator+"perl");
        if(perl1.exists()){
            Properties.perlexe = perl1.toString();
        } else if(perl2.exists()){
            Properties.perlexe = perl2.toString();
        }

        TFACLogger.logger.info("Perl Executable set to :"+Properties.perlexe);
        Properties.tfactl    = this.tfaHome + File.separator + "bin" + File.separator + "tfactl";
        // On Windows, PERL= lines in the setup file under dataDir set perlexe, the last one
        // winning, and tfactl points at tfactl.bat.
        if(Properties.isWindows()){
            if(new File(this.tfaPropertiesFile).exists()){
                try {
                    BufferedReader br = new BufferedReader(new FileReader(this.tfaPropertiesFile));
                    String line = "";
                    while((line = br.readLine()) != null)
                    {
                        if(line.startsWith("PERL="))
                        {
                            this.perlexe = line.substring(5);
                        }
                    }
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Properties.tfactl = this.tfaHome + File.separator + "bin" + File.separator + "tfactl.bat";
        }
        TFACLogger.logger.info("Timezone : "+timezone);
        TFACLogger.logger.info("Install Type : "+installType);
        TFACLogger.logger.info("Creating bucket directory: "+diagToCollect.toString());
        diagToCollect.mkdir();
        // Stores a Cluster entity only when the setup file supplied CLUSTER_NAME.
        if(clusterName != null){
            new Cluster(clusterName).store();
         }
        // Offline runs load DIAGDEST lines from the directories file; daemon runs instead choose a
        // listening port and update the port mapping.
        if(Global.offlineMode){
            readDirectoriesFile();
            TFACLogger.logger.info("SR Number : "+srOrBugNum);
        } else {
             //If daemon is running, read port
             TFACLogger.logger.info("Reading port file ....");
             readPortFile();
          }
        // Needs the database opened by initalizeBDB.
        getCookieFromBdb();
        DirectoryMappings dirMappings = DirectoryMappings.getInstance();
        UploadCollection.copyOldCollections();
        TFACLogger.logger.info("Node Type : "+nodeType);
        RepositoryManager rm = RepositoryManager.getInstance();
        rm.printRepository();
        fillRobjectsFromDb();
        // A receiver repository of NONE is replaced by the repository manager's directory.
        String rdirectory = RGlobal.kvStr.get("r.repository");
        if(null != rdirectory && rdirectory.equals("NONE"))
            RGlobal.setProperty("r.repository", (rm.getDirectory()).trim(),"STRING");

        // Only in receiver mode, lines of rpatterns.json are indexed under
        // <r.repository>/receiver/<hostname>/index/metadataindex.
        if(getTFARunMode().equals("receiver")){
            TFACLogger.logger.info("Indexing meta patterns ....");
            String indexLocation = RGlobal.kvStr.get("r.repository");
            String hostName = (new Host().getHostname()).trim();
            indexLocation = indexLocation.trim()+File.separator+"receiver"+File.separator+hostName+File.separator+"index"+File.separator+"metadataindex";
            TFACLogger.logger.info("Indexing location:"+indexLocation);
            indexRPatternsFile(indexLocation);
            TFACLogger.logger.info("Indexing meta patterns done");
        }
        setClusterMetadata();
        MaskStrings maskStrings = MaskStrings.getInstance();
        CollectAllDirectories collectAllDirectories = CollectAllDirectories.getInstance();
        // Home-dir installs turn trimming off after readConfigPropertiesFile set it, so this
        // override wins.
        if(isFromHomeDir){ //Disable trimming
           Global.setTrimmingOn(false);
        }
        // isCloud ends up equal to isFromHomeDir after the public-key check.
        this.isCloud = isFromHomeDir;

        // Offline runs start a PurgeTFALogs thread.
        if(Global.offlineMode){
            new PurgeTFALogs().start();
        }

        // Runs last so directories.properties lists final paths.
        createDirectoryList();
     }

    /**
     * tfaBase matters only on the first call; later calls return the existing instance whatever
     * argument they pass.
     */
    public static Properties getInstance(String tfaBase)
    {
        if(instance == null){
            instance =  new Properties(tfaBase);
        }
        return instance;
    }

    /**
     * DbManager.getInstance() opens the environment. If it is locked, this waits five seconds and
     * tries once more, printing a second failure.
     */
    private void initalizeBDB(){
        try {
            DbManager.getInstance();
        } catch (EnvironmentLockedException e) {
            try{
                Thread.sleep(5000);
                DbManager.getInstance();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // Only the first stored Timezone entity is used; the cursor is closed in finally even when
        // iteration fails.
        EntityCursor<Timezone> entityCursor = DbManager.getInstance().getAllEntities(Timezone.class).entities();
        try {
            Iterator<Timezone> it = entityCursor.iterator();
            while(it.hasNext()){
                Timezone tz = it.next();
                timezone = tz.getTimezone();
                break;
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            entityCursor.close();
        }

        // With no stored timezone, the session timezone is stored and becomes the JVM default.
        // Global.invalidateBDB is set when it differs from the previous JVM default.
        if(timezone==null){
             timezone = TimeZoneUtil.getSessionTimeZone();
             if(timezone != null){
             if(!(timezone.equals(TimeZone.getDefault().getID()))){
             Global.invalidateBDB=true;
                }
             (new Timezone(timezone)).store();
             TimeZone.setDefault(TimeZone.getTimeZone(timezone));
            }
       } else {
           // A stored value that differs from the session zone is matched against the long display
           // names of all available IDs, ignoring case. The first ID whose display name matches
           // replaces it.
           String sessionTimeZone = TimeZoneUtil.getSessionTimeZone();
           if(sessionTimeZone != null && !sessionTimeZone.equals(timezone)){
              boolean isValid = false;
              String tmpTimeZone = null;
              String[] availableIDs = TimeZone.getAvailableIDs();
              for (String tz: availableIDs){
                  TimeZone timeZone = TimeZone.getTimeZone(tz);
                  if (timezone.equalsIgnoreCase(timeZone.getDisplayName())){
                     tmpTimeZone = tz;
                     isValid = true;
                     break;
                  }
             }
             // Without a display-name match, the stored value is kept and the JVM default is not
             // changed here.
             if (isValid){
                 if(!(TimeZone.getTimeZone(timezone).getID().equals(sessionTimeZone))){
                    Global.invalidateBDB = true;
                }
                // The replacement ID is stored only if deleting the old entity succeeded, but the
                // timezone field takes the ID either way.
                boolean isDeleted = Timezone.delete(timezone);
                if(isDeleted){
                    (new Timezone(tmpTimeZone)).store();
                }
                timezone = tmpTimeZone;
                TimeZone.setDefault(TimeZone.getTimeZone(timezone));
            }
          } else {
            // Stored value equal to the session zone, or no session zone, makes the stored value
            // the JVM default.
            TimeZone.setDefault(TimeZone.getTimeZone(timezone));
          }
       }
    }

    /**
     * Pattern month.day.year-hour.minute.second uses only dots and a hyphen, so the result can go
     * straight into file names such as tfa.<date>.log.
     */
    public static String getCurrentDate()
    {
        DateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy-HH.mm.ss");
        if (timezone != null){
            dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
        }
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Millisecond timestamp for log lines, in the stored timezone when one is set, else the JVM
     * default.
     */
    public static String getLogTime()
    {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        if (timezone != null){
            dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
        }
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Returns null until getInstance(String) has run.
     */
    public static Properties getInstance(){
        return instance;
    }

    public static void setSrFileId(String applicationId){
        Properties.srFileId = applicationId;
    }

    public static void setScanFileListXml(String filepath){
        Properties.scanFileListXml = filepath;
    }

    public static String getScanFileListXml(){
        return Properties.scanFileListXml;
    }

    public static boolean isDarwinFile(){
        if(Properties.darwinFile){
            return true;
        }
        else return false;
    }

    public static void setSearchStringsXml(String filepath){
        Properties.searchStringsXml = filepath;
    }

    public static String getSearchStringsXml(){
        return searchStringsXml;
    }

    public static void setSearchStringsInternalXml(String filepath){
        Properties.searchStringsInternalXml = filepath;
    }

    public static String getSearchStringsInternalXml(){
        return searchStringsInternalXml;
    }

    public static void setMaskStringsXml(String filepath){
        Properties.maskStringsXml = filepath;
    }

    public static String getMaskStringsXml(){
        return maskStringsXml;
    }

    public void setEnvironment(String env){
        environment = env;
    }

    public static String getEnvironment(){
        return environment;
    }

    public static void setDbZipName(String dbzipName){
        Properties.dbZipName = dbzipName;
    }

    public static String getDbZipName(){
        return Properties.dbZipName;
    }

    public static String getTmpDir(){
        return Properties.tmpDir;
    }

    /**
     * Only lines containing DIAGDEST are handed to TFADirectoryManager; a missing file prints the
     * IOException and adds nothing.
     */
    private static void readDirectoriesFile(){
        String line;
        BufferedReader br = null;
        try{
            TFACLogger.logger.debug("Reading File: "+Properties.tfaDirectoriesFile);
            br = new BufferedReader(new FileReader(Properties.tfaDirectoriesFile));
            while((line = br.readLine()) != null){
                if(line.contains("DIAGDEST")){
                     TFADirectoryManager.addFromFileLine(line);
                }
            }
        } catch(IOException e){
                e.printStackTrace();
        } finally{
                       try{
                       if(null != br){
                          br.close();
                       }
                   }catch(IOException ie){
                        TFACLogger.logger.error("Properties : Exception in readDirectoriesFile while closing resources: "+ie.getMessage());
                   }
        }
    }

    /**
     * Each line runs through the checks in order and only the first match applies. The startsWith
     * checks need the key at the line start, while the contains checks accept it anywhere, yet all
     * take substrings at fixed offsets that assume the key is at the start. For example,
     * CLUSTER_NAME=c1 gives substring(13) = "c1". SR= both enables support mode and records the
     * number. A missing file is logged and defaults are kept.
     */
    private void readPropertiesFile(){
        BufferedReader br = null;
        try {
            String line;
            br = new BufferedReader(new FileReader(Properties.tfaPropertiesFile));
            while ((line = br.readLine()) != null)
            {
                if (line.startsWith("DBDIR="))
                {
                    // DBDIR= sets dbHome only until the constructor replaces it with the path
                    // under dbDirectory.
                    this.setDbHome(line.substring(6));
               }else if(line.startsWith("SAMPLING_DISABLED")){
                    this.setNoSampling();
              } else if (line.startsWith("DARWIN_FILE")) {
                    this.setDarwinFile();
              }else if(line.startsWith("LOGFILE=")){
                    this.setLogFile(line.substring(8));
              } else if (line.startsWith("OUTPUTDIR=")) {
                    // Re-derives every inventory and output path from the new directory.
                    this.setOutputDir(line.substring(10));
              } else if (line.startsWith("SR_FILE_ID=")) {
                    this.setSrFileId(line.substring(11));
              } else if (line.startsWith("SCAN_HOME=")) {
                    // SCAN_HOME= points both the scan file list and the search strings XML into
                    // that directory.
                    this.setScanFileListXml(line.substring(10) + File.separator + "scanFileList.xml");
                    this.setSearchStringsXml(line.substring(10) + File.separator + "searchStrings.xml");
              } else if(line.startsWith("RESTART_SCAN=TRUE")){
                  Global.setSaveRestartPoint(true);
              } else if(line.startsWith("RESTART_SCAN=FALSE")){
                  Global.setSaveRestartPoint(false);
              } else if (line.startsWith("ENVIRONMENT=")) {
                  this.setEnvironment(line.substring(12));
              } else if (line.startsWith("SUPPORT_MODE=TRUE")) {
                  this.enableSupportMode();
              } else if (line.startsWith("SR=")) {
                  this.enableSupportMode();
                  this.setSrOrBugNum(line.substring(3));
              }else if(line.contains("CLUSTER_NAME")) {
                  this.setClusterName(line.substring(13).trim());
              }else if(line.contains("CLUSTER_CLASS")) {
                  this.setClusterClass(line.substring(14).trim());
              }else if(line.contains("CRS_HOME=")) {
                  this.setCRSHome(line.substring(9));
              }else if(line.contains("ORACLE_BASE=")) {
                  this.setOracleBase(line.substring(12));
              }else if(line.contains("NODE_TYPE=")) {
                  this.nodeType = line.substring(10).trim();
              }else if(line.contains("INSTALL_TYPE=")) {
                  this.installType = line.substring(13);
              }else if(line.contains("ADE_USER=")) {
                  this.adeUser = line.substring(9).trim();
              } else if (line.startsWith("RUN_MODE=")) {
                  this.setTFARunMode(line.substring(9).trim());
              } else if (line.startsWith("DAEMON_OWNER=")) {
                  this.daemonOwner = line.substring(13).trim();
              } else if (line.startsWith("ENV_TYPE=")) {
                  this.envType = line.substring(9).trim();
              }
            }
        } catch (IOException ieo) {
            TFACLogger.logger.error("Properties : IOException in readPropertiesFile: "+ieo.getMessage());
        }finally
        {
            try {
                if(null != br){
                    br.close();
                }
            }catch(IOException ie){
                 TFACLogger.logger.error("Properties : Exception in readPropertiesFile while closing resources: "+ie.getMessage());
            }
        }
    }

    public static String getBrowserDir(){
        return browserDir;
    }
    public static void enableSupportMode()
    {
        isSupportMode = true;
    }

    public static boolean isSupportMode()
    {
        return isSupportMode;
    }
    public static String getSrContext()
    {
        return srContext;
    }

    public static void setSocketPort(String port)
    {
        socketPort = port;
    }

    public static String getSocketPort()
    {
        return socketPort;
    }

    public static void setSrOrBugNum(String srOrBugNum)
    {
        Properties.srOrBugNum = srOrBugNum;
    }

    public static String getSrOrBugNum()
    {
        return srOrBugNum;
    }

    public static void setTFAVersion(String TFAversion){
        Properties.tfaVersion = TFAversion;
    }

    public static String getTFAVersion(){
        return Properties.tfaVersion;
    }

    public static void setTFACookie(String cookie){
        Properties.tfaCookie = cookie;
    }

    public static String getTFACookie(){
        return Properties.tfaCookie;
    }

    /**
     * Looks up the cookie by trimmed host name; with no stored entity the cookie keeps its current
     * value.
     */
    private void getCookieFromBdb() {
        TFACookieDA tfaCookieDa = new TFACookieDA();
        String hostname = (new Host().getHostname()).trim();
        TFACookie tfaCookie = tfaCookieDa.pIdx.get(hostname);
        if (tfaCookie == null){
            TFACLogger.logger.debug("No cookie in Bdb");
        } else {
            this.tfaCookie = tfaCookie.getCookie();
        }
    }

    /**
     * Loads receiver objects of the hostkey kind and then of the port kind from the database.
     */
    private void fillRobjectsFromDb(){
        TFAReceiver.loadRObjectsData("hostkey");
        TFAReceiver.loadRObjectsData("port");
    }

    /**
     * serverCert and clientCert give the key and trust store paths, else server.jks and client.jks
     * under dataDir. A file without encryptCipher has its four passwords decrypted with
     * decryptAESECB, encrypted again with encrypt, marked encryptCipher=AESCBC and written back.
     * Later reads then take the decrypt branch. A missing password key throws inside the try, so
     * later fields are not set.
     */
    public void readSslConfig(String propFile)
    {
        FileInputStream fis = null;
        String sInfo = null;
        String cInfo = null;
        java.util.Properties confProps = null;
        try {
            confProps = new java.util.Properties();
            fis = new FileInputStream(propFile);
            confProps.load(fis);
            fis.close();
            fis = null;

             //server cert file location assign
            if (null !=  confProps.getProperty("serverCert")){
                sInfo = confProps.getProperty("serverCert").trim();
                this.keyStore = sInfo;
            }else{
                this.keyStore = this.dataDir + File.separator + "server.jks";
            }
             //client or TrustStore cert file location assign
            if(null != confProps.getProperty("clientCert")) {
               cInfo = confProps.getProperty("clientCert").trim();
               this.trustStore = cInfo;
            }else{
               this.trustStore = this.dataDir + File.separator + "client.jks";
            }

            // This rewrite branch runs once per file, because the file it writes carries
            // encryptCipher.
            if(null==confProps.getProperty("encryptCipher")){
            //This will update ssl.properties with re-encrypted credentials
                TFACLogger.logger.info("No Encrypt Cipher Set : Will re encrypt");
                sInfo=confProps.getProperty("serverKeyStorePass").trim();
                serverKeyStorePassword=EncryptionUtil.decryptAESECB(sInfo);

                sInfo=confProps.getProperty("clientKeyStorePass").trim();
                clientKeyStorePassword=EncryptionUtil.decryptAESECB(sInfo);

                sInfo=confProps.getProperty("serverTrustStorePass").trim();
                serverTrustStorePassword=EncryptionUtil.decryptAESECB(sInfo);

                sInfo=confProps.getProperty("clientTrustStorePass").trim();
                trustStorePassword=EncryptionUtil.decryptAESECB(sInfo);


                //Re-Encrypt and update in ssl.properties
                String encStr=EncryptionUtil.encrypt(serverKeyStorePassword);
                confProps.setProperty("serverKeyStorePass",encStr);
                encStr=EncryptionUtil.encrypt(clientKeyStorePassword);
                confProps.setProperty("clientKeyStorePass",encStr);
                encStr=EncryptionUtil.encrypt(serverTrustStorePassword);
                confProps.setProperty("serverTrustStorePass",encStr);
                encStr=EncryptionUtil.encrypt(trustStorePassword);
                confProps.setProperty("clientTrustStorePass",encStr);
                confProps.setProperty("encryptCipher","AESCBC");
                // Properties.store rewrites the whole file, so comments and key order from the
                // original are not kept.
                FileOutputStream fos=new FileOutputStream(propFile);
                confProps.store(fos,null);
                fos.close();
                fos=null;

            } else {
            //Read Encrypted Passowrds
                sInfo=confProps.getProperty("serverKeyStorePass").trim();
                // Files already marked with encryptCipher only decrypt, so the file is not
                // rewritten here.
                serverKeyStorePassword=EncryptionUtil.decrypt(sInfo);
                sInfo=confProps.getProperty("clientKeyStorePass").trim();
                clientKeyStorePassword=EncryptionUtil.decrypt(sInfo);
                sInfo=confProps.getProperty("serverTrustStorePass").trim();
                serverTrustStorePassword=EncryptionUtil.decrypt(sInfo);
                sInfo=confProps.getProperty("clientTrustStorePass").trim();
                trustStorePassword=EncryptionUtil.decrypt(sInfo);

            }
            // sslKey and userCert parse as integers and are set only when present; absent keys
            // leave the static values as they were.
            if(null !=  confProps.getProperty("sslKey")){
               String tSwitch=confProps.getProperty("sslKey").trim();
			   sslSwitch=new Integer(tSwitch);
            }
			if(null !=  confProps.getProperty("userCert")){
               String tSwitch=confProps.getProperty("userCert").trim();
			   userCert=new Integer(tSwitch);
            }
            // When both values are 0, sslKey=1 is persisted and sslSwitch set to 1, so the next
            // read finds a non-zero switch and skips this write.
            if(sslSwitch == 0 && userCert == 0){
                 confProps.setProperty("sslKey","1");
                 FileOutputStream fos=new FileOutputStream(propFile);
                 confProps.store(fos,null);
                 fos.close();
                 fos=null;
               sslSwitch=1;
            }

         } catch (FileNotFoundException fIn) {
             fIn.printStackTrace();
         } catch (IOException e) {
             e.printStackTrace();
         } catch (Exception e) {
             e.printStackTrace();
         } finally {
         try {
             if (null != fis) {
                 fis.close();
             }
         } catch (IOException ie) {
                TFACLogger.logger.error("Properties : Exception in readSslConfig while closing resources: "+ie.getMessage());
         }
        }
    }

    /**
     * Returns early when config.properties is missing. Otherwise each logger name known to
     * TFACLogger whose level getTFAProperty returns is updated and recorded in LoggerLevels, and
     * that includes default levels.
     */
    private void setLog4jLevels(){

        if(! (new File(this.configPropertiesFile).exists()))
         return;
        try {
            java.util.Properties configProp = new java.util.Properties();
            FileInputStream tfaConfigFile = new FileInputStream(this.configPropertiesFile);
            configProp.load(tfaConfigFile);
            tfaConfigFile.close();
            for(String loggerName: TFACLogger.getLoggerMap().values()){
                if(getTFAProperty(configProp, loggerName) != null){
                    String level =  getTFAProperty(configProp, loggerName);
                    TFACLogger.updateLogLevel(loggerName, level);
                    LoggerLevels.put(loggerName,level);
                }
            }
       } catch (FileNotFoundException enf) {
           enf.printStackTrace();
       } catch (IOException ie) {
           ie.printStackTrace();
       }
    }

    /**
     * Reads only the five oss.* keys from ahf.properties under commonDataDir into Global; a
     * missing file returns without touching them.
     */
    public void readCommonConfigPropertiesFile(){


        if(! (new File(this.commonConfigPropFile).exists()))
         return;
        try {
            java.util.Properties commonconfigProp = new java.util.Properties();
            FileInputStream commontfaConfigFile = new FileInputStream(this.commonConfigPropFile);
            commonconfigProp.load(commontfaConfigFile);
            commontfaConfigFile.close();
            Global.ossType = getTFAProperty(commonconfigProp, "oss.type");
            Global.ossUrl = getTFAProperty(commonconfigProp, "oss.url");
            Global.ossUser = getTFAProperty(commonconfigProp, "oss.user");
            Global.ossSecUpload = getTFAProperty(commonconfigProp, "oss.secure.upload");
            Global.ossProxy = getTFAProperty(commonconfigProp, "oss.proxy");
       } catch (IOException ie) {
            TFACLogger.logger.error("Failed to read common config file");
            ie.printStackTrace();
       }
       }


    /**
     * Every key goes through getTFAProperty, so a missing key takes its DefaultValues entry. Only
     * FileNotFoundException and IOException are caught, so a non-numeric value for a numeric key
     * throws NumberFormatException out of the constructor. Returns at once if the file is missing.
     */
    public void readConfigPropertiesFile() {
        if(! (new File(this.configPropertiesFile).exists()))
           return;
          try {
              java.util.Properties configProp = new java.util.Properties();
              FileInputStream tfaConfigFile = new FileInputStream(this.configPropertiesFile);
              configProp.load(tfaConfigFile);
              tfaConfigFile.close();
              // maxLogSize is in megabytes; for example 50 becomes 50 * 1024 * 1024 = 52428800
              // bytes.
              Global.setMaxLogSize(new Long(getTFAProperty(configProp,"maxLogSize")) * 1024 * 1024);
              Global.setMaxLogCount(new Integer(getTFAProperty(configProp,"maxLogCount")));
              Global.setFileCountInventorySwitch(new Long(getTFAProperty(configProp,"fileCountInventorySwitch")));
              // The inventory thread pool key depends on the mode, so offline runs can use a
              // different pool size.
              if(Global.offlineMode)
                 Global.setThreadPoolSizeForInventory(new Integer(getTFAProperty(configProp,"inventoryThreadPoolSizeOffline")));
              else
                  Global.setThreadPoolSizeForInventory(new Integer(getTFAProperty(configProp,"inventoryThreadPoolSize")));
              Global.setRtScanOn(Boolean.parseBoolean(getTFAProperty(configProp,"rtscan")));
              Global.setDiskUsageMonOn(Boolean.parseBoolean(getTFAProperty(configProp,"diskUsageMon")));
              Global.setManageLogsAutoPurgeOn(Boolean.parseBoolean(getTFAProperty(configProp,"manageLogsAutoPurge")));
              Global.setManageLogsAutoPurgeInterval(new Integer(getTFAProperty(configProp,"manageLogsAutoPurgeInterval")));
              Global.setManageLogsAutoPurgePolicyAge(getTFAProperty(configProp,"manageLogsAutoPurgePolicyAge"));
              Global.setOdScanOn(Boolean.parseBoolean(getTFAProperty(configProp,"odscan")));
              Global.setTrimmingOn(Boolean.parseBoolean(getTFAProperty(configProp,"trimfiles")));
              Global.setTrimsize(new Long(getTFAProperty(configProp,"trimsize")));
              Global.setFireZipsInRT(Boolean.parseBoolean(getTFAProperty(configProp,"firediagcollectRT")));
              Global.setFireZipsInOD(Boolean.parseBoolean(getTFAProperty(configProp,"firediagcollectOD")));
              Global.setAllowZips(Boolean.parseBoolean(getTFAProperty(configProp,"firediagcollect")));
              Global.setMinTimeForAutoDiagCollection(new Long(getTFAProperty(configProp,"minTimeForAutoDiagCollection")));
              Global.setInventorytraceLevel(new Integer(getTFAProperty(configProp,"inventorytraceLevel")));
              Global.setCollectiontraceLevel(new Integer(getTFAProperty(configProp,"collectiontraceLevel")));
              Global.setScantraceLevel(new Integer(getTFAProperty(configProp,"scantraceLevel")));
              Global.setOthertraceLevel(new Integer(getTFAProperty(configProp,"othertraceLevel")));
              Global.setIsatraceLevel(new Integer(getTFAProperty(configProp,"isatraceLevel")));
              Global.setHandlertraceLevel(new Integer(getTFAProperty(configProp,"handlertraceLevel")));
              Global.setTraceLevel(new Integer(getTFAProperty(configProp,"traceLevel")));
              Global.setCollectAllDirsByFile(Boolean.parseBoolean(getTFAProperty(configProp,"collectAllDirsByFile")));
              Global.setInternalSearchString(Boolean.parseBoolean(getTFAProperty(configProp,"internalSearchString")));
              Global.setMaxCoreFileSize(new Integer(getTFAProperty(configProp,"maxCoreFileSize")));
              Global.setMaxCoreCollectionSize(new Integer(getTFAProperty(configProp,"maxCoreCollectionSize")));
              Global.setMaxFileCollectionSize(new Integer(getTFAProperty(configProp,"maxFileCollectionSize")));
              Global.setAutoPurge(Boolean.parseBoolean(getTFAProperty(configProp,"autoPurge")));
              Global.setPurgeFrequency(new Integer(getTFAProperty(configProp,"purgeFrequency")));
              Global.setMinFileAgeToPurge(new Integer(getTFAProperty(configProp,"minFileAgeToPurge")));
              Global.setMaxFileAgeToPurge(new Integer(getTFAProperty(configProp,"maxFileAgeToPurge")));
              Global.setMinPossibleSpaceForPurge(new Integer(getTFAProperty(configProp,"minPossibleSpaceForPurge")));
              Global.setMinSpaceForRTScan(new Integer(getTFAProperty(configProp,"minSpaceForRTScan")));
              Global.setDiskUsageMonInterval(new Integer(getTFAProperty(configProp,"diskUsageMonInterval")));
              Global.setLanguage(getTFAProperty(configProp,"language"));
              Global.setEncoding(getTFAProperty(configProp,"encoding"));
              Global.setCountry(getTFAProperty(configProp,"country"));
              Global.setGranularTracing(Boolean.parseBoolean(getTFAProperty(configProp,"granulartracing")));
              // debugmask is hex with an optional 0x or 0X prefix that is stripped before parsing,
              // so 0x1F becomes 1F and then 31.
              Global.setDebugMask(Long.parseLong(getTFAProperty(configProp,"debugmask").replaceAll("0?[xX]",""),16));
              Global.setDebugIps( Boolean.parseBoolean(getTFAProperty( configProp, "debugips") ) );
              Global.setTfaIpsPoolSize(new Integer(getTFAProperty(configProp,"tfaIpsPoolSize")));
              Global.setTfaDbUtlPurgeMode(getTFAProperty(configProp,"tfaDbUtlPurgeMode"));
              Global.setTfaDbUtlPurgeAge(new Integer(getTFAProperty(configProp,"tfaDbUtlPurgeAge")));
              Global.setTfaDbUtlPurgeThreadDelay(new Integer(getTFAProperty(configProp,"tfaDbUtlPurgeThreadDelay")));
              Global.setDiskThreshold(new Integer(getTFAProperty(configProp,"disk.threshold")));
              Global.setDiskSamples(new Integer(getTFAProperty(configProp,"disk.samples")));
              Global.setMemoryUtlThreshold(new Integer(getTFAProperty(configProp,"mem.util")));
              Global.setMemoryUtlSamples(new Integer(getTFAProperty(configProp,"mem.util.samples")));
              Global.setMemFreeThreshold(new Integer(getTFAProperty(configProp,"mem.free")));
              Global.setMemFreeSamples(new Integer(getTFAProperty(configProp,"mem.free.samples")));
              Global.setMemSwapTtlThreshold(new Integer(getTFAProperty(configProp,"mem.swaptotal")));
              Global.setMemSwapTtlSamples(new Integer(getTFAProperty(configProp,"mem.swaptotal.samples")));
              Global.setMemSwapFreeThreshold(new Integer(getTFAProperty(configProp,"mem.swapfree")));
              Global.setMemSwapFreeSamples(new Integer(getTFAProperty(configProp,"mem.swapfree.samples")));
              Global.setMemSwapUtlThreshold(new Integer(getTFAProperty(configProp,"mem.swaputl")));
              Global.setMemSwapUtlSamples(new Integer(getTFAProperty(configProp,"mem.swaputl.samples")));
              Global.setCpuUsrThreshold(new Integer(getTFAProperty(configProp,"cpu.usr")));
              Global.setCpuUsrSamples(new Integer(getTFAProperty(configProp,"cpu.usr.samples")));
              Global.setCpuSysThreshold(new Integer(getTFAProperty(configProp,"cpu.sys")));
              Global.setCpuSysSamples(new Integer(getTFAProperty(configProp,"cpu.sys.samples")));
              Global.setCpuIoThreshold(new Integer(getTFAProperty(configProp,"cpu.io")));
              Global.setCpuIoSamples(new Integer(getTFAProperty(configProp,"cpu.io.samples")));
              Global.setCpuIdleThreshold(new Integer(getTFAProperty(configProp,"cpu.idle")));
              Global.setCpuIdleSamples(new Integer(getTFAProperty(configProp,"cpu.idle.samples")));
              Global.setCpuUtlThreshold(new Integer(getTFAProperty(configProp,"cpu.util")));
              Global.setCpuUtlSamples(new Integer(getTFAProperty(configProp,"cpu.util.samples")));
              Global.setCdbBackupStatus(new Integer(getTFAProperty(configProp,"cdb.backupstatus")));
              Global.setCdbBackupSamples(new Integer(getTFAProperty(configProp,"cdb.backup.samples")));
              Global.setCdbBackupMissing(new Integer(getTFAProperty(configProp,"cdb.backupmissing")));
              Global.setCdbBackupMissingSamples(new Integer(getTFAProperty(configProp,"cdb.backupmissing.samples")));
              Global.setArcBackupStatus(new Integer(getTFAProperty(configProp,"arc.backupstatus")));
              Global.setArcBackupSamples(new Integer(getTFAProperty(configProp,"arc.backup.samples")));
              Global.setArcBackupMissing(new Integer(getTFAProperty(configProp,"arc.backupmissing")));
              Global.setArcBackupMissingSamples(new Integer(getTFAProperty(configProp,"arc.backupmissing.samples")));
              //Telemetry
              Global.setTelemetryOn(Boolean.parseBoolean(getTFAProperty(configProp,"telemetry")));
              Global.logstashHost = getTFAProperty(configProp,"logstash.host");
              Global.logstashPort = getTFAProperty(configProp,"logstash.port");
              Global.tfawebType = getTFAProperty(configProp,"tfaweb.type");
              Global.tfawebUrl = getTFAProperty(configProp,"tfaweb.url");
              Global.setChaAutoCollect(Boolean.parseBoolean(getTFAProperty(configProp,"chaautocollect")));
              Global.setChaNotification(Boolean.parseBoolean(getTFAProperty(configProp,"chanotification")));
              // config.properties supplies oss.* only when the common file left oss.url null or
              // empty.
              if((Global.ossUrl == null )|| (Global.ossUrl.isEmpty())) {
                 Global.ossType = getTFAProperty(configProp,"oss.type");
                 Global.ossUrl = getTFAProperty(configProp,"oss.url");
                 Global.ossUser = getTFAProperty(configProp,"oss.user");
                 Global.ossSecUpload = getTFAProperty(configProp,"oss.secure.upload");
                 Global.ossProxy = getTFAProperty(configProp,"oss.proxy");
             }
              //External wallet location
              Global.walletLocation = getTFAProperty(configProp,"wallet.location");
              // convertTimeIntervalToMinutes turns the value into minutes, and a result of 0 falls
              // back to 30 minutes; without the key the Global value is left as it is.
              if(getTFAProperty(configProp,"rediscoveryInterval") != null){
                 String propVal = getTFAProperty(configProp,"rediscoveryInterval");
                 int interval = 30;
                 if(propVal != null){
                    interval = Utilities.convertTimeIntervalToMinutes(propVal);
                    if(interval == 0){
                         interval = 30;
                    }
                 }
                 Global.rediscoveryInterval = interval;
              }
              // Same rule as rediscoveryInterval, with a fallback of 12*60 = 720 minutes.
              if(getTFAProperty(configProp,"inventoryPurgeThreadInterval") != null){
                 String propVal = getTFAProperty(configProp,"inventoryPurgeThreadInterval");
                 int interval = 12*60;
                 if(propVal != null){
                    interval = Utilities.convertTimeIntervalToMinutes(propVal);
                    if(interval == 0){
                         interval = 12*60;
                    }
                 }
                 Global.inventoryPurgeThreadInterval = interval;
              }

              //Notifications
              for (String key : configProp.stringPropertyNames()) {
                  // A key such as notification.email maps plugin name "email", the text after the
                  // first dot, to the key's value as the plugin class.
                  if(key.contains("notification.")){
                      String pluginName = key.split("\\.")[1];
                      String pluginClass = getTFAProperty(configProp,key);
                      Global.notification_plugins.put(pluginName,pluginClass);
                    }
                  }
              Global.redact = getTFAProperty(configProp,"redact");
              
              // indexInventory is true only for a value equal to true, ignoring case; absent or
              // any other value gives false.
              if(getTFAProperty(configProp,"indexInventory") != null){
                 if(getTFAProperty(configProp,"indexInventory").equalsIgnoreCase("true")){
                    Global.indexInventory = true;
                 } else{
                     Global.indexInventory = false;
                 }
              } else {
                 Global.indexInventory = false;
              }
              
              if (getTFAProperty(configProp,"indexRecoveryMode") != null)
                 Global.setIndexRecoveryMode(getTFAProperty(configProp,"indexRecoveryMode"));
              if (getTFAProperty(configProp,"AlertLogLevel") != null)
                 Global.setAlertLogLevel(getTFAProperty(configProp,"AlertLogLevel"));
              if (getTFAProperty(configProp,"UserLogLevel") != null)
                 Global.setUserLogLevel(getTFAProperty(configProp,"UserLogLevel"));
              if (getTFAProperty(configProp,"BaseLogPath") != null)
                 Global.setBaseLogPath(getTFAProperty(configProp,"BaseLogPath"));
              // analyze changes only when a value is found; a missing key with no default keeps
              // the current Global value.
              if(getTFAProperty(configProp,"analyze") != null){
                 if(getTFAProperty(configProp,"analyze").equalsIgnoreCase("true")){
                    Global.analyze = true;
                 } else {
                    Global.analyze = false;
                 }
              }

              // Presence alone sets 1, whatever the value is; only a missing key with no default
              // gives 0.
              if(getTFAProperty(configProp,"firstDiscovery")== null)
                 Global.setFirstDiscovery(0);
              else
                  Global.setFirstDiscovery(1);

              // ignoreEventsInADE is read only when nodeType is ADE.
              if(nodeType.equals("ADE")){
                 Global.setIgnoreEventsInADE( Boolean.parseBoolean(getTFAProperty(configProp,"ignoreEventsInADE")) );
              }

              // Comma-separated entries are added as written, without trimming, so "a, b" adds "
              // b" with its leading space.
              String restrictedProtocols = getTFAProperty(configProp,"restrictedProtocols");
              if(restrictedProtocols != null){
                  String[] protocols = restrictedProtocols.split(",");
                  for(String protocol: protocols){
                     Global.restrictedProtocols.add(protocol);
                  }
              }

              String protocol = getTFAProperty(configProp,"protocol");
              if(protocol != null){
                  Global.protocol = protocol;
              }

              String notificationAddress = getTFAProperty(configProp,"notificationAddress");
              if(notificationAddress != null){
                  Global.notificationAddress = notificationAddress;
              }
              // Matching is case-sensitive, so the lowercase notificationAddress key is skipped
              // here. A key emailNotificationAddress maps "email" to its value.
              for (String key : configProp.stringPropertyNames()) {
                  if(key.contains("NotificationAddress")){
                      String pluginName = key.substring(0,key.indexOf("NotificationAddress"));
                      String pluginClass = getTFAProperty(configProp,key);
                      Global.userAddresses.put(pluginName,pluginClass);
                  }
              }
              Global.collectTrm =Boolean.parseBoolean(getTFAProperty(configProp,"collectTrm"));
              Global.setSkipScanThreshold( new Long(getTFAProperty(configProp,"skipScanThreshold")));

              // These Booleans change only when the key is present, so null still means unset when
              // updatePublicIp runs.
              String clusterMode = getTFAProperty( configProp, "tfaClusterMode");
              if (clusterMode  != null){
                 tfaClusterMode = Boolean.parseBoolean( clusterMode );
              }
              String public_ip = getTFAProperty( configProp, "publicIp");
              if (public_ip  != null){
                  publicIp = Boolean.parseBoolean( public_ip );
              }

              String sslCipherSuite = getTFAProperty (configProp, "cipherSuite");
              if (sslCipherSuite != null){
                 cipherSuite = sslCipherSuite.trim();
              }
        } catch (FileNotFoundException enf) {
            enf.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Missing tfaClusterMode is derived from crsHome being non-empty and written back. A missing
     * publicIp is then derived the same way. A set cluster mode with missing publicIp copies the
     * mode, and cluster mode true with publicIp false is forced to true. Example: empty crsHome
     * and neither key set writes tfaClusterMode=false and publicIp=false.
     */
    private void updatePublicIp()
    {
        if ( tfaClusterMode == null ){
            if ( crsHome == null || (crsHome != null && crsHome.length() == 0 ) ){
                tfaClusterMode = false;
            }
            else {
                tfaClusterMode =  true;
            }
            Utilities.updateConfigPropertiesFile( "tfaClusterMode", tfaClusterMode.toString());
            if ( publicIp == null ){
                if ( crsHome == null || (crsHome != null && crsHome.length() == 0 ) ){
                    publicIp = false;
                }
                else {
                    publicIp =  true;
                }
                Utilities.updateConfigPropertiesFile( "publicIp", publicIp.toString());
            }
            return;
        }
        // Reached only when tfaClusterMode came from config; publicIp then follows the cluster
        // mode.
        if ( publicIp == null ){
            if ( tfaClusterMode ){
                publicIp =  true;
            }
            else {
                publicIp =  false;
            }
            Utilities.updateConfigPropertiesFile( "publicIp", publicIp.toString());
            return;
        }
        //Public IP is always used in cluster mode
        if (tfaClusterMode && !publicIp){
            publicIp =  true;
            Utilities.updateConfigPropertiesFile( "publicIp", publicIp.toString());
        }
    }

    /**
     * Loads five receiver keys into RGlobal with their types (STRING, INTEGER, BOOLEAN); a missing
     * file returns without changes.
     */
    private void readRConfigPropertiesFile(){

        if(! (new File(this.rconfigPropertiesFile).exists()))
         return;
        try {
            java.util.Properties rconfigProp = new java.util.Properties();
            FileInputStream rtfaConfigFile = new FileInputStream(this.rconfigPropertiesFile);
            rconfigProp.load(rtfaConfigFile);
            rtfaConfigFile.close();
            RGlobal.setProperty("r.repository", getTFAProperty(rconfigProp,"r.repository"), "STRING");
            RGlobal.setProperty("r.port", getTFAProperty(rconfigProp,"r.port"), "INTEGER");
            RGlobal.setProperty("r.send.collections", getTFAProperty(rconfigProp,"r.send.collections"), "BOOLEAN");
            RGlobal.setProperty("r.send.data.realtime", getTFAProperty(rconfigProp,"r.send.data.realtime"), "BOOLEAN");
            RGlobal.setProperty("r.disk.quota.full",getTFAProperty(rconfigProp,"r.disk.quota.full"),"BOOLEAN");
        } catch (FileNotFoundException enf) {
            enf.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Each line of rpatterns.json is added to the index at indexLocation; the indexer is closed in
     * finally after reading.
     */
    private void indexRPatternsFile(String indexLocation){
        MetadataIndexer indexer = new MetadataIndexer(indexLocation.trim());
        BufferedReader br = null;
        String line = "";
        if(! (new File(this.rPatternsFile).exists()))
           return;
        try{
           br = new BufferedReader(new FileReader(this.rPatternsFile));
           while ((line = br.readLine()) != null){
                indexer.addToMetadataIndex(line);
                TFACLogger.logger.debug("MetadataIndexer::Indexed:"+line);
                }
        } catch(FileNotFoundException fnt){
           TFACLogger.logger.error("File not found in indexRPatternsFile");
        }catch(IOException io){
           TFACLogger.logger.error("IO exception in indexRPatternsFile");
        }finally {
             try{
    	         indexer.close();
    	              if(null != br){ 
    	        	  br.close();
    	                }
             }catch(IOException ie){
                   	TFACLogger.logger.error("Properties : Exception in indexRPatternsFile while closing resources: "+ie.getMessage());
               }
           }
    }

    public void setCRSHome(String crsHome){
        this.crsHome = crsHome;
    }

    public String getCRSHome(){
        return this.crsHome;
    }

    public void setUsablePorts(List<Integer> ports){
        this.usablePorts = ports;
    }

    public List<Integer> getUsablePorts(){
        return this.usablePorts;
    }

    /**
     * Parses usableports.txt, one port per line after trimming. A missing file or any non-numeric
     * line leaves usablePorts as it was, because the list is stored only after the whole file is
     * read.
     */
    private void setUsablePorts(){

        List<Integer> usablePortList = new ArrayList<Integer>();
        String line;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(this.usablePortsFile));
            while ((line = br.readLine()) != null){
                line = line.trim();
                int port = new Integer(line).intValue();
                usablePortList.add(port);
            }
            TFACLogger.logger.debug("Setting usablePorts "+usablePortList);
            this.setUsablePorts(usablePortList);
        } catch (Exception e) {
            TFACLogger.logger.error("Properties : Exception in setUsablePorts: "+e.getMessage());
            e.printStackTrace();
        } finally {
            try{
                 if(null != br){
                    br.close();
                 }
            } catch(IOException ie){
                   TFACLogger.logger.error("Properties : Exception in setUsablePorts while closing resources: "+ie.getMessage());
            }
        }
    }

    /**
     * Overwrites usableports.txt with one port per line; errors are logged and printed, not
     * thrown.
     */
    private static void writeUsablePortsToFile(List<Integer> usablePorts){

        try {
            BufferedWriter wr = new BufferedWriter(new FileWriter(Properties.usablePortsFile));
            try {
                TFACLogger.logger.error("Writing ports "+usablePorts+" to usableports.txt");
                for (Integer nPort: usablePorts){
                    wr.write(Integer.toString(nPort)+"\n");
                }
            }finally {
                if (null != wr) {
                    wr.close();
                }
            }
        } catch (Exception e) {
            TFACLogger.logger.error("Exception while writing usable ports : "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * A value with a comma after its first character becomes an explicit list, so "5000, 5002"
     * gives 5000 and 5002. Otherwise one start port expands to five ports, so "5000" gives 5000 to
     * 5004. Parse errors return false without writing. Only the file changes, not usablePorts in
     * memory.
     */
    public static boolean updateUsablePorts(String ports) {

        boolean isUpdateSuccess = false;
        List<Integer> portsToCheck = new ArrayList<Integer>();
        TFACLogger.logger.error("Updating TFA port to : "+ports);
        try {
           if (ports.indexOf(",")>0) {
              String[] portsList = ports.split(",");
              for (String p : portsList)
                 portsToCheck.add(Integer.parseInt(p.trim()));
           } else {
               int startPort= Integer.parseInt(ports);
               for (int p=startPort; p<startPort+5; p++)
                  portsToCheck.add(p);

           }
          writeUsablePortsToFile(portsToCheck);
          isUpdateSuccess = true;
        }catch (Exception e) {
           TFACLogger.logger.error("Exception while updating usable ports : "+e.getMessage());
           e.printStackTrace();
        }
        return isUpdateSuccess;
    }

    /**
     * Overwrites port.txt with the number and no newline; a -1 from getAvailablePortToUse would be
     * written as is.
     */
    public void writePortToFile(int port){
        try {
        BufferedWriter wr = new BufferedWriter(new FileWriter(this.portFile));
        TFACLogger.logger.debug("Writing port : "+port+" to port.txt");
            wr.write(Integer.toString(port));
            wr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as writePortToFile for NonRootport.txt, then sets the file mode to 755.
     */
    public void writeNonRootPortToFile(int port){
        try {
        BufferedWriter wr = new BufferedWriter(new FileWriter(this.NonRootportFile));
        TFACLogger.logger.debug("Writing port : "+port+" to NonRootport.txt");
            wr.write(Integer.toString(port));
            wr.close();
            FileHelper.changePermission("755", this.NonRootportFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the last line of port.txt, trimmed, or null when the file is empty or missing.
     */
    private String getPortFromFile(){
        String line = null, port=null;

        try {
            BufferedReader br = new BufferedReader(new FileReader(this.portFile));
            while ((line = br.readLine()) != null){
                line = line.trim();
                port = line;
            }
            br.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }
        return port;
    }

    /**
     * Tries ports in usableports.txt order and returns the first one isPortAvailable can bind, or
     * -1 when none can be bound.
     */
    public int getAvailablePortToUse(){

        List<Integer> portList = getUsablePorts();
        int aPort = -1;
        boolean isAvailable = false;

        for(Integer iPort:portList){
            int port = iPort.intValue();
            isAvailable = isPortAvailable(port);
            TFACLogger.logger.debug("Checking if port "+port+" is available : "+isAvailable);
            if(isAvailable){
                aPort = port;
                break;
            }
        }
    return aPort;
    }

    /**
     * Loads usable ports, then reuses port.txt if that port can still be bound. Otherwise, or when
     * port.txt is missing, the first bindable usable port is chosen and written. The chosen port
     * becomes the socket port and this host's entry in the port mapping.
     */
    private void readPortFile() {

        this.setUsablePorts();
        String port = null;
        boolean isPortChanged = false;
        // A port in port.txt that is now taken is replaced, and isPortChanged forces the mapping
        // update below.
        if (new File(this.portFile).exists()) {
            port = getPortFromFile();
            boolean isPortAvailable = isPortAvailable(new Integer(port));
            if (!isPortAvailable) {
                isPortChanged = true;
                TFACLogger.logger.warn("Previously used port " + port + " is not available now. Getting a new available port ...");
                int aPort = getAvailablePortToUse();
                port = Integer.toString(aPort);
                TFACLogger.logger.info("New available port to use : " + port);
                TFACLogger.logger.info("Updating port in port.txt...");
                this.writePortToFile(aPort);
            }
        } else {
            // Without port.txt, the first bindable usable port is picked and port.txt created.
            TFACLogger.logger.info("Getting available port to use from " + this.usablePorts);
            int aPort = getAvailablePortToUse();
            TFACLogger.logger.info("Available port : " + aPort);
            TFACLogger.logger.info("port file does not exist, so creating one...");
            this.writePortToFile(aPort);
            port = Integer.toString(aPort);
        }

        TFACLogger.logger.info("Setting port in Global : "+port);
        Properties.setSocketPort(port);
        String hostName = (new Host().getHostname()).trim();
        Map<String,Integer> portMap =  new HashMap<String,Integer>();
        File portMapFile = new File(this.portMappingFile);

        // Offline, the mapping file is rewritten only when this host's port differs from it or was
        // changed. In daemon mode the file is loaded into Global first, and changes go through
        // updatePortMapping, which also notifies other hosts.
        if(Global.offlineMode) {
            if (portMapFile.exists() && portMapFile.length() != 0){
                portMap = createPortMappingFromFile();
                if (isPortChanged || !(new Integer(port).equals(portMap.get(hostName)))) {
                    TFACLogger.logger.info("Updating port for localhost in portMapping...");
                    portMap.put(hostName, new Integer(port));
                    this.writePortMappingToFile(portMap);
                }
            }else {
                portMap.put(hostName, new Integer(port));
                this.writePortMappingToFile(portMap);
            }
         }else {
             // Global holds the file's mapping before updatePortMapping runs, because that method
             // starts from Global.getPortMapping().
             if (portMapFile.exists() && portMapFile.length() != 0){
                portMap = createPortMappingFromFile();
                Global.setPortMapping(portMap);
                TFACLogger.logger.debug("portChanged: "+isPortChanged);
                if (isPortChanged || !(new Integer(port).equals(portMap.get(hostName)))) {
                    TFACLogger.logger.info("Updating port for localhost in portMapping...");
                    this.updatePortMapping(hostName, port);
                }
            }else {
                portMap.put(hostName, new Integer(port));
                this.writePortMappingToFile(portMap);
            }
         }
         // Whatever branch ran, Global ends with the map built or loaded here.
         Global.setPortMapping(portMap);
    }

    /**
     * Reads host:port lines, for example node1:5000. A line without a colon, or a non-numeric
     * port, throws inside the loop, which stops reading; the entries read so far are returned.
     */
    private static Map<String,Integer> createPortMappingFromFile(){

        String line = null;
        BufferedReader br = null;
        Map<String,Integer> portMap = new HashMap<String,Integer>();
        try {
            br = new BufferedReader(new FileReader(Properties.portMappingFile));
            while ((line = br.readLine()) != null){
                String[] portLine = line.split(":");
                portMap.put(portLine[0].trim(),new Integer(portLine[1].trim()));
            }

        } catch (Exception e) {
             TFACLogger.logger.error("Properties : Exception in createPortMappingFromFile: "+e.getMessage());
             e.printStackTrace();
        }finally {
            try{
                   if(null != br){
                      br.close();
                   }
             }catch(IOException ie){
                  TFACLogger.logger.error("Properties : Exception in createPortMappingFromFile while closing resources: "+ie.getMessage());
            }
        }
        TFACLogger.logger.info("Created port mapping from file "+portMap);
        return portMap;
    }

    /**
     * Overwrites portmapping.txt with one host:port line per entry, in HashMap iteration order.
     */
    public static void writePortMappingToFile(Map<String,Integer> portMapping){
        TFACLogger.logger.info("Writing portMapping to file "+portMapping);
        BufferedWriter wr = null;
        try{
           wr = new BufferedWriter(new FileWriter(Properties.portMappingFile));
            for(String hostName: portMapping.keySet()) {
                wr.write(hostName+":"+Integer.toString(portMapping.get(hostName))+"\n");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            try{
                if(null != wr){
                   wr.close();
                }
            }catch(IOException ie){
              TFACLogger.logger.error("Properties : Exception in writePortMappingToFile while closing resources: "+ie.getMessage());
            }
        }

    }

    /**
     * With no mapping in Global, a new one-entry map is written and stored and nothing is sent.
     * Otherwise the entry is updated and the file rewritten. When hostName is this host, every
     * other host in the database is sent the update; for another host the map is only stored in
     * Global.
     */
    public static void updatePortMapping(String hostName, String port ){

        Map<String,Integer> portMapping = Global.getPortMapping();

        if (portMapping == null) {
            portMapping = new HashMap<String,Integer>();
            portMapping.put(hostName, new Integer(port));
            writePortMappingToFile(portMapping);
            Global.setPortMapping(portMapping);
            return;
        }
        portMapping.put(hostName, new Integer(port));
        TFACLogger.logger.info("Writing portMapping to file "+portMapping);
        try {
            BufferedWriter wr = new BufferedWriter(new FileWriter(Properties.portMappingFile));
            for(String host: portMapping.keySet()) {
                wr.write(host+":"+Integer.toString(portMapping.get(host))+"\n");
            }
            wr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String localHost = (new Host().getHostname()).trim();
        if (hostName.equalsIgnoreCase(localHost)) {
            BufferedReader br = null;
            TFAHost tfaHost = null;
            String hostname = null;
            EntityCursor<TFAHost> entityCursor = null;
            String key_store = Properties.trustStore;
            String key_password = Properties.trustStorePassword;
            PrimaryIndex<String,TFAHost> primaryIndex = null;
            primaryIndex = DbManager.getInstance().getAllEntities(TFAHost.class);

            // Read-uncommitted cursors do not wait on record locks held by other transactions
            // while the host list is read.
            CursorConfig cconfig = new CursorConfig();
            cconfig.setReadUncommitted(true);
            // Request format is <localhost>:updateportmapping:<host>:<port>, for example
            // n1:updateportmapping:n1:5001.
            String Request = localHost+":updateportmapping" + ":" + hostName+":"+port;

            try {
                entityCursor= primaryIndex.entities(null, cconfig);
                for (Iterator<TFAHost> iterator = entityCursor.iterator(); iterator.hasNext();) {
                    tfaHost = iterator.next();
                    try{
                        hostname = tfaHost.getHostname();
                        // Case-insensitive match so the local host is never sent its own update.
                        if (hostname.equalsIgnoreCase(localHost)) {
                            continue;
                        }
                        TFACLogger.logger.debug("Making Socket connection to :" + hostname);
                        // Uses the current socket port from Global and the client trust store; a
                        // null socket is logged and the loop moves to the next host.
                        SSLSocket sslSocket = SocketManager.getSecureSocketConnection(hostname.trim(), Global.getSocketPort(), key_store, key_password);
                        if (sslSocket != null) {
                            PrintWriter wr = new PrintWriter(sslSocket.getOutputStream(),true);
                            wr.println(Request);
                            br = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
                            String response = null;
                            // Reads replies until DONE or end of stream; the reply text is not
                            // otherwise checked.
                            while ((response = br.readLine()) != null){
                                if(response.equals("DONE"))
                                    break;
                            }
                            br.close();
                            br = null;
                            if(!sslSocket.isClosed()){ sslSocket.close();}
                        } else{
                            TFACLogger.logger.error("Could not update portmapping in "+hostname);
                        }
                    } catch (Exception e) {
                        TFACLogger.logger.error("Could not update portmapping in "+hostname+" -"+e.getMessage());
                     } finally{
                           if(null != br){ br.close(); }
                       }
                }
            } catch (Exception e) {
                  TFACLogger.logger.error("Could not update portmapping in "+hostname+" -"+e.getMessage());
            } finally {
                       entityCursor.close();
                    }
        }else{
        Global.setPortMapping(portMapping);
       }
    }

    /**
     * Binding a ServerSocket proves the port is free right now; the socket is closed before
     * returning, so another process can take it later. A port in use or out of range throws, is
     * logged and gives false. Port 0 binds an ephemeral port and gives true.
     */
    public static boolean isPortAvailable(int port) {
        ServerSocket ss = null;
        try {
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            return true;
        } catch (Exception e) {
            TFACLogger.logger.error("Port "+port+" : "+e.getMessage());
            return false;
        } finally {
            if (ss != null) {
                try {
                    ss.close();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds cluster metadata from key=value lines of the setup file under dataDir. Lines
     * containing % are skipped, and so are CLUSTER_NAME and DIAGDEST keys. RDBMS_ORACLE_HOME
     * values accumulate into a list. A key with INSTANCE_NAME adds the text after its first dot to
     * "database". Example: INSTANCE_NAME.db1=db11 adds "db1". Other keys keep their last value.
     */
    private void setClusterMetadata(){
        String clusterName = getClusterName();
        if(clusterName == null){
            TFACLogger.logger.error("Could not determine clusterName. Cannot set cluster metadata");
            return;
        }

        ClusterDA clusterDa = new ClusterDA();
        Cluster cluster = clusterDa.pIdx.get(clusterName);

        if(cluster == null){
            cluster = new Cluster(clusterName);
        }

        String line;
        BufferedReader br = null;
        Map<String,Object> clusterMetadata = new HashMap<String,Object>();
        TFACLogger.logger.info("Reading cluster metadata from "+this.tfaPropertiesFile);
        try {
            br = new BufferedReader(new FileReader(this.tfaPropertiesFile));
            while ((line = br.readLine()) != null){
                if(line.contains("%")){
                   continue;
                }
                // split("=") keeps only the text between the first and second equals sign, so
                // A=b=c stores "b"; a line with no equals sign stores its key with an empty value.
                String[] res = line.split("=");
                String propKey = null, propValue = "";

                if(res.length >= 1){
                   propKey = res[0].trim();
                }
                if (res.length > 1){
                   propValue = res[1].trim();
                }

                if(propKey == null || propKey.equalsIgnoreCase("CLUSTER_NAME") || propKey.contains("DIAGDEST")){
                   continue;
                }

                if(propKey.equalsIgnoreCase("RDBMS_ORACLE_HOME")){
                   List<String> oracleHomes = new ArrayList<String>();
                   if(clusterMetadata.containsKey(propKey)){
                      oracleHomes = (List<String>)clusterMetadata.get(propKey);
                   }
                   oracleHomes.add(propValue);
                   clusterMetadata.put(propKey,oracleHomes);
                } else if(propKey.contains("INSTANCE_NAME")){
                   List<String> valList = new ArrayList<String>();
                   if(clusterMetadata.containsKey("database")){
                      valList = (List<String>)clusterMetadata.get("database");
                   }
                   valList.add(propKey.split("\\.")[1].trim());
                   clusterMetadata.put("database",valList);
                } else {
                   clusterMetadata.put(propKey,propValue);
                }
            }
            cluster.setClusterMetadata(clusterMetadata);
            TFACLogger.logger.debug("Storing cluster entity...");
            // The cluster loaded by name, or a new one, is stored with the map, which replaces its
            // previous metadata.
            cluster.store();
            TFACLogger.logger.debug("Metadata from cluster : ");
            for(String key : cluster.getClusterMetadata().keySet()){
                TFACLogger.logger.debug(key + " : "+cluster.getClusterMetadata().get(key));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException io) {
            io.printStackTrace();
        } finally {
           try{
              if(null != br){
                 br.close();
              }
           }catch(IOException ie){
                 TFACLogger.logger.error("Properties : Exception in setClusterMetadata while closing resources: "+ie.getMessage());
             }
        }
    }

    public static void setClusterName(String name){
        clusterName = name;
    }

    public static String getClusterName(){
        return clusterName;
    }

    /**
     * Returns RGlobal.c_name when it is already set. Otherwise it uses the last line printed by
     * crsHome/bin/cemutlo -n, then the configured cluster name, then this host's name. The result
     * is saved in RGlobal.c_name, so later calls return it without running the command again.
     */
    public static String getCName(){
        BufferedReader br = null;
        String cName = null;

        if (null != RGlobal.c_name)
            cName = RGlobal.c_name;

        try{
            if (null == cName){
                TFACLogger.logger.debug("Properties: CRS Home - "+crsHome);
                if( (null != crsHome) && (!crsHome.isEmpty()) ) {
                    String cmd = crsHome.trim() + File.separator + "bin" + File.separator + "cemutlo" + " -n";

                    Process p = Runtime.getRuntime().exec(cmd);
                    br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line = null;

                    while ((line = br.readLine()) != null){
                        TFACLogger.logger.debug("Properties: cemutlo output - "+line);
                        cName = line.trim();
                    }
                }
            }
        } catch (Exception ep) {
            ep.printStackTrace();
            TFACLogger.logger.error("Properties: Excpetion while getting cluster name ");
        }finally {
                try{
                if(null != br){
                    br.close();
                   }
                 }catch(IOException ie){
                    ie.printStackTrace();
             }
        }

        if(null == cName){
            cName = getClusterName();
        }
        if(null == cName){
            cName = (new Host().getHostname()).trim();
        }
        TFACLogger.logger.debug("Properties: Cluster Name - "+cName);
        RGlobal.c_name = cName;
        return cName;
    }

    public static void setClusterClass(String clusterClass) {

        Properties.clusterClass = clusterClass;
    }

    public static String getClusterClass() {

        return Properties.clusterClass;
    }

    public static void setAutoPatchingEnabled(boolean autoPatchingEnabled) {
        Properties.autoPatchingEnabled = autoPatchingEnabled;
    }

    public static boolean isAutoPatchingEnabled() {
        return Properties.autoPatchingEnabled;
    }

    public static void setOracleBase(String oracleBase){
        Properties.oracleBase = oracleBase;
    }

    public static String getOracleBase(){
        return Properties.oracleBase;
    }

    public static void setKeystoresUpdated(boolean keystoresUpdated) {
        Properties.keystoresUpdated = keystoresUpdated;
    }

    public static boolean isKeystoresUpdated() {
        return Properties.keystoresUpdated;
    }

    /**
     * Substring test on the lower-cased os.name; the other platform checks below work the same
     * way.
     */
    public static boolean isWindows() {
        return (platform.indexOf("windows") >= 0);
    }

    public static boolean isSolaris() {
        return (platform.indexOf("sunos") >= 0);
    }

    public static boolean isAIX() {
        return (platform.indexOf("aix") >= 0);
    }

    public static boolean isHPUX() {
        return (platform.indexOf("hp-ux") >= 0);
    }

    public static boolean isLinux() {
        return (platform.indexOf("linux") >= 0);
    }

    /**
     * Uses os.arch rather than os.name, so it is true on s390 hardware whatever the OS name says.
     */
    public static boolean isZlinux(){
        if(System.getProperty("os.arch").toLowerCase().indexOf("s390") >= 0)
           return true;
        return false;
    }

    public void setWalletPassword(String walletPassword){
        this.walletPass=walletPassword;
    }

    public String getWalletPass(){
        return this.walletPass;
    }

    public String getNodeType(){
        return this.nodeType;
    }

    public static String getInstallType(){
        return Properties.installType;
    }

    /**
     * Like getAvailablePortToUse but skips the current socket port, so the private port never
     * equals the main listening port; -1 when no other usable port binds.
     */
    public int getPrivatePort()
    {
        List<Integer> portList = getUsablePorts();
        int port = -1;
        int tfaPort = -1;

        if(getSocketPort() != null){
           tfaPort = new Integer(getSocketPort());
        }
        boolean isAvailable = false;

        for(final Integer i:portList){
            final int p = i.intValue();
            isAvailable = isPortAvailable(p);
            if(isAvailable && p != tfaPort){
                port = p;
                break;
            }
        }
        return port;
    }

    /**
     * True only if one fixed cellip.ora path exists; nothing is read from it.
     */
    public static boolean isExadata(){
       return  new File("/etc/oracle/cell/network-config/cellip.ora").exists();
    }
    
    /**
     * True when cellnames.txt exists in internalDir.
     */
    public static boolean isExadataConfigured(){
        return new File(internalDir + File.separator + "cellnames.txt").exists();
     }    

    /**
     * Runs a registry query and counts exit status 0 as administrator; any exception gives false.
     */
    public static boolean isWindowsAdminUser()
    {
      Process process = null;
      boolean admin = false;
      try {
              process = Runtime.getRuntime().exec("reg query \"HKU\\S-1-5-19\"");
              process.waitFor();
              if(0 == process.exitValue())
                 admin = true;
          }catch (Exception ex) {
            ex.printStackTrace();
           }
        return admin;
    }

    public static String getUserName() {
        String user = System.getProperty("user.name");
        if(isWindows()){
           if (isWindowsAdminUser()) {
              user = "root";
           } else {
               String domain = System.getenv("USERDOMAIN");
               if (null != domain
                   && !"".equalsIgnoreCase(domain)) {
                  user = domain + "\\" + user;
              }
           }
        }
        return user;
    }

    /**
     * Sends <localhost>:printtfahome and joins reply lines without separators until DONE or FAIL.
     * The local host returns "" at once, and a null socket returns "CONNECTION REFUSED". I/O
     * errors are logged and the text gathered so far is returned.
     */
    public String getRemoteTFAHome(String otherHost){

        BufferedReader br = null;
        String tfaHome = "";
        String key_store = Properties.trustStore;
        String key_password = Properties.trustStorePassword;
        String localHost = (new Host().getHostname()).trim();
        String Request =  localHost+":"+"printtfahome";

         try{
           if(otherHost.equalsIgnoreCase(localHost)){
              TFACLogger.logger.debug("tfahome: "+tfaHome);
              return tfaHome;
           }
           TFACLogger.logger.debug("Making Socket connection to :"+otherHost);
           SSLSocket sslSocket = SocketManager.getSecureSocketConnection(otherHost.trim(), Global.getSocketPort(), key_store, key_password);

           if(sslSocket != null){
               PrintWriter wr = new PrintWriter(sslSocket.getOutputStream(),true);
               wr.println(Request);
               br = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
               String response = null;
               while ((response = br.readLine()) != null){
                      if(response.equals("DONE") || response.equals("FAIL"))
                        break;
                      tfaHome = tfaHome + response;
                     }

                if(!sslSocket.isClosed()){ sslSocket.close();}
           }else{
               TFACLogger.logger.error("Connection refused by "+otherHost);
               return "CONNECTION REFUSED";
           }
       }catch (UnknownHostException e) {
            TFACLogger.logger.error("Unknown host: " + otherHost);
       }catch (IOException e) {
            TFACLogger.logger.error("MessageHandler : IOException while getTFAHome");
       }finally {
                   try{
                      if(null != br){
                         br.close();
                      }
                   } catch(IOException ie){
                        TFACLogger.logger.error("Properties : Exception in getRemoteTFAHome while closing resources: "+ie.getMessage());
                     }
            }
        TFACLogger.logger.debug("tfahome: "+tfaHome);
        return tfaHome;
    }

    public static String getEscapedUserName(String user){
        if(null != user && user.contains("\\")){
            user = user.replace("\\","__");
          }
        return user;
    }

    /**
     * Starts from a built-in default version, which is also returned for the local host and for a
     * null socket. The request names otherHost followed by :checkversion:. A reply line beginning
     * "TFA Version : " gives the rest of the line as the version, and reading stops at DONE or the
     * not-yet-secured message.
     */
    public static String getRemoteTFAVersion(String otherHost) {

        BufferedReader br = null;
        String localHost = (new Host().getHostname()).trim();
        String key_store = Properties.trustStore;
        String key_password = Properties.trustStorePassword;
        String tfaversion = "12.2.0.1.0";
        String response = null;

        try {
            String Request = otherHost+":"+"checkversion"+ ":";
            TFACLogger.logger.debug("getRemoteTFAVersion : Request Command : "+Request );
            if (otherHost.equals(localHost)) {
                  TFACLogger.logger.debug("getRemoteTFAVersion : TFA Version : "+tfaversion);
                  return tfaversion;
            }
            TFACLogger.logger.debug("Making Socket connection to :"+otherHost);
            SSLSocket sslSocket = SocketManager.getSecureSocketConnection(otherHost.trim(), Global.getSocketPort(), key_store, key_password);
            if(sslSocket!= null){
                PrintWriter wr = new PrintWriter(sslSocket.getOutputStream(),true);
                wr.println(Request);
                br = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
                while ((response = br.readLine()) != null){
               	   TFACLogger.logger.debug("getRemoteTFAVersion: From "+otherHost+" : " + response);
               	   if (response.startsWith("TFA Version : ")){
                       tfaversion = response.replaceAll("TFA Version : ","");
               	   }
                   else if (response.equals("DONE") || response.equals("TFA is not yet secured to run all commands"))
               	   break;
                }
                   if(!sslSocket.isClosed()){ sslSocket.close();}

           } else{
               TFACLogger.logger.error("Connection refused! "+otherHost);
               return tfaversion;
           }
        } catch (UnknownHostException e) {
           TFACLogger.logger.error("Unknown Host : "+otherHost);
        } catch (IOException e) {
           TFACLogger.logger.error("Unable to communicate with Host : "+otherHost);
           TFACLogger.logger.error("IOException in getRemoteTFAVersion");
        }finally {
               try{
                   if(null != br){
                     br.close();
                   }
                } catch(IOException ie){
                   TFACLogger.logger.error("Properties : Exception in getRemoteTFAVersion while closing resources: "+ie.getMessage());
               }
          }
        TFACLogger.logger.debug("getRemoteTFAVersion : TFA Version : "+tfaversion);
        return tfaversion;
        }


    /**
     * The value is trimmed. A missing value, or one containing ; < > & or |, is replaced by the
     * DefaultValues entry for the key when one exists. A missing key with no default returns null.
     * Keys containing "password" are never written to the log.
     */
    public static String getTFAProperty(java.util.Properties configProp, String propKey){

        String line = configProp.getProperty(propKey);
        Boolean unsafeValue = false;
        if(line != null){
           line = line.trim();
           if(line.contains(";") || line.contains("<") || line.contains(">") || line.contains("&") || line.contains(">>") || line.contains("|")){
              unsafeValue = true;
              if(propKey.indexOf("password") == -1)
                 TFACLogger.logger.error("Unsecure Config Property [ key : "+propKey+" value : "+line+" ]");
            }
        }
        if((line == null) || unsafeValue == true){
           if(DefaultValues.configPropertiesDefaults.containsKey(propKey))
              line = DefaultValues.configPropertiesDefaults.get(propKey);
        }
        if(propKey.indexOf("password") == -1)
            TFACLogger.logger.debug("TFA Config : "+propKey+"="+line);
        return line;
    }


    /**
     * Returns the last line of the file, trimmed, or "" for an empty or unreadable file; used for
     * one-line build files.
     */
    public static String getFileContents(String filename)
    {
        BufferedReader br = null;
        String line = null;
        String contents = "";
        try {
            br = new BufferedReader(new FileReader(filename));
            try {
                while((line = br.readLine()) != null) {
                    contents = line.trim();
                }
            } finally {
                if(null != br){
                    br.close();
                }
            }

        } catch (Exception e) {
                TFACLogger.logger.error("Exception while reading data in getFileContents : "+e.getMessage());
                e.printStackTrace();
            }
        return contents;
    }

    /**
     * Overwrites the file with data exactly as given, adding no newline; errors are logged and
     * give false.
     */
    public static boolean writeDataToFile(String data, String filename)
    {
        boolean isSuccess = false;
        try {
            BufferedWriter wr = new BufferedWriter(new FileWriter(filename));
            try {
                TFACLogger.logger.debug("Writing "+data+" to "+filename);
                wr.write(data);
                isSuccess = true;
            } finally {
                if (null != wr) {
                    wr.close();
                }
            }
        } catch (Exception e) {
            TFACLogger.logger.error("Exception while writing data in writeStringToFile : "+e.getMessage());
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Each value is read from its .bkp copy when that exists, else from the main file; when
     * neither exists the field keeps its previous value, "" at startup.
     */
    public static void setTFABuild(){
       String dotBuildId = Properties.internalDir+File.separator+".buildid";
       if(new File(dotBuildId+".bkp").exists()){
          buildId = getFileContents(dotBuildId+".bkp");
       } else if(new File(dotBuildId).exists()){
          buildId = getFileContents(dotBuildId);
      }
       String dotBuildVersion = Properties.internalDir+File.separator+".buildversion";
       if(new File(dotBuildVersion+".bkp").exists()){
           buildVersion = getFileContents(dotBuildVersion+".bkp");
       } else if(new File(dotBuildVersion).exists()){
           buildVersion = getFileContents(dotBuildVersion);
       }
       String dotBuildLabel = Properties.internalDir+File.separator+".buildlabel";
       if(new File(dotBuildLabel+".bkp").exists()){
           buildLabel = getFileContents(dotBuildLabel+".bkp");
       } else if(new File(dotBuildLabel).exists()){
           buildLabel = getFileContents(dotBuildLabel);
       }
    }

    /**
     * Writes the values loaded by setTFABuild into the main files and then deletes the .bkp
     * copies, so setTFABuild must have run first or the main files get stale values.
     */
    public static void removeBuildFiles(){
       String dotBuildId = Properties.internalDir+File.separator+".buildid";
       if(new File(dotBuildId+".bkp").exists()){
           writeDataToFile(buildId,dotBuildId);
           if(!new File(dotBuildId+".bkp").delete())
              TFACLogger.logger.error("Failed to remove .buildid.bkp file");
          }
       String dotBuildVersion = Properties.internalDir+File.separator+".buildversion";
       if(new File(dotBuildVersion+".bkp").exists()){
           writeDataToFile(buildVersion,dotBuildVersion);
           if(!new File(dotBuildVersion+".bkp").delete())
              TFACLogger.logger.error("Failed to remove .buildversion.bkp file");
       }
       String dotBuildLabel = Properties.internalDir+File.separator+".buildlabel";
       if(new File(dotBuildLabel+".bkp").exists()){
           writeDataToFile(buildLabel,dotBuildLabel);
           if(!new File(dotBuildLabel+".bkp").delete())
              TFACLogger.logger.error("Failed to remove .buildlabel.bkp file");
       }
    }

    /**
     * Replaces an existing target; any failure is logged and gives false.
     */
    public static boolean moveFile(String src, String dst)
    {
        boolean isSuccess = false;
        try {
            Path sourcePath = Paths.get(src);
            Path targetPath = Paths.get(dst);
            Files.move(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
            isSuccess = true;
        } catch (Exception ex) {
            TFACLogger.logger.error("Exception while moving file : " + src);
            ex.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Concatenates version then id with no separator; both are "" when no build files were found.
     */
    public static String getTFABuildID()
    {
        return buildVersion+buildId;
    }

    /**
     * Falls back to /usr/bin/perl whenever perlexe does not name an existing file, including the
     * plain "perl" default.
     */
    public static String getPerlPath()
    {
        String path;
        if(new File(Properties.perlexe).exists())
           path =  Properties.perlexe;
        else
            path = File.separator + "usr" + File.separator +"bin"+File.separator+"perl";
        return path;
    }

    /**
     * Closes database connections first, then creates the .initRestartTFA marker in internalDir.
     * Files.createFile fails if the marker already exists, and that failure is only logged.
     */
    public static void restartTFA()
    throws IOException
    {
        try {
            DbManager.getInstance().closeConnections();
            Files.createFile(Paths.get(internalDir+File.separator+".initRestartTFA"));
        } catch (Exception e) {
            TFACLogger.logger.error("Exception while creating .initRestartTFA in restartTFA()");
            e.printStackTrace();
        }
    }

    /**
     * Returns the text between the first and second equals sign on the first line starting with
     * prop=, so TFAML_RUN=TRUE gives "TRUE" and K=a=b gives "a". For K= alone split yields one
     * element, the index throws, and "" is returned. A missing file also gives "".
     */
    public static String getPropertyValue(String prop, String fileName)
    {
        String value = "",line;
        if(new File(fileName).exists()){
            try {
                BufferedReader br = new BufferedReader(new FileReader(fileName));
                try {
                    while((line = br.readLine())!=null){
                        if(line.startsWith(prop + "=")){
                            value = line.split("=")[1];
                            break;
                        }
                    }
                } finally {
                    if(br != null){br.close();}
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return value;
    }
}
