/*
 * Carries out one diagnostic collection request. run() parses the action's option string, stores a
 * Collection entity, asks other hosts over TLS sockets to collect, and builds this host's zip in a
 * tag directory of the repository through zipFilesForDate. That method drains a bounded queue,
 * filled by an IdentifyFilesToCollect thread, into the shared field out, while a
 * CollectFilesThread runs collectfiles.pl alongside and signals completion through the volatile
 * extraFilesCollected flag. splitZip rolls the archive into numbered parts, so target, out,
 * additionalZipCounter and zipSizes are shared by every helper that adds an entry. Remote hosts
 * report to the initiator as host:remotediagmonitor:id:text lines.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.ZipEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.MaskStrings;
import oracle.rat.tfa.ssh.SRUpload;
import oracle.rat.tfa.util.DiagcollectLog;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.UploadCollection;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.xml.InventoryXMLReader;
import oracle.tfa.analysis.Analyzer;
import oracle.tfa.analysis.AnalyzersFactory;
import org.w3c.dom.Document;

import com.sleepycat.persist.PrimaryIndex;
import java.util.EmptyStackException;
import java.util.zip.ZipException;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexUtils;
import org.apache.commons.io.IOUtils;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.CollectAllDirectoryByFile;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.FileList;
import oracle.tfa.common.HsJvmHeapDumper;
import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.archive.RestoreFilesManager;
import oracle.tfa.lcm.common.LCMUtils;
import org.apache.commons.io.FileUtils;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.type.MaskString;
import java.util.concurrent.TimeUnit;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.singletons.CollectAllDirectories;
import oracle.rat.tfa.util.GenerateUUID;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import com.sleepycat.je.ThreadInterruptedException;
import java.io.OutputStream;
import java.util.regex.Pattern;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.receiver.TopicManager;
import oracle.rat.tfa.type.Component;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.util.Enumeration;
import java.util.zip.ZipFile;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
/**
 * Each instance keeps the state of one request in its fields. run() sets them while it parses
 * options, and zipFilesForDate, splitZip and the add-to-zip helpers then read and replace them in
 * turn, so the helpers depend on run() having set the host names, tag and zip name first.
 */
public class DiagCollection implements Runnable {
    private static String sizeUnits[] = {"kB", "MB", "GB", "TB"};
    /**
     * The request being served. run() and zipFilesForDate report the outcome through
     * setActionFailed or setActionComplete followed by store(), and its metadata list feeds the
     * zip entities and the event section of the info file.
     */
    private Action callingAction = null;
    /**
     * Set to true by CollectFilesThread when collectfiles.pl finishes or fails. zipFilesForDate
     * polls it every 5 seconds from a different thread, and volatile makes that write visible to
     * the polling thread.
     */
    private volatile boolean extraFilesCollected = false;
    /**
     * Stays true unless the action metadata holds a map whose collectionType is "auto". Manual
     * requests write extra lines to the collection log, and non-manual ones send -auto to remote
     * hosts.
     */
    private boolean isManualCollection = true;
    private String collectionId;
    private Collection collEntity;
    private Thread remoteMonitor;
    /**
     * Created with capacity 2000 only when this host fans the request out. RemoteCollectionMonitor
     * fills it, and run() drains it while it waits for remote results.
     */
    LinkedBlockingQueue<String> messageQueue;
    private String tracefac = "COLLECT";
    /**
     * Regular expressions from -pattern. When this is null or empty, no file is filtered by name;
     * otherwise isFileMatchingPattern decides for each candidate file and directory entry.
     */
    private List<String> pattern = null;
    private String targetName = null;
    /**
     * Defaults to the current millis plus ".zip", such as "1700000000000.zip", and -z replaces it.
     * Zip file names on disk prefix it with the masked host name and a dot, as in
     * "node1.1700000000000.zip".
     */
    private String zipFileShortName;
    /**
     * The zip part being written. splitZip closes it and opens the next part, so helpers must
     * write through this field on every call rather than keep their own reference.
     */
    private ZipOutputStream out = null;
    /**
     * Number of extra parts opened by splitZip. A value of 0 means the whole collection fits in
     * the main zip.
     */
    private int additionalZipCounter = 0;
    /**
     * Byte size of each finished part, indexed by part number, so index 0 is the main zip and
     * index 1 is the "_1" part.
     */
    List<Long> zipSizes = new ArrayList<Long>();
    /**
     * Short zip name without ".zip"; splitZip names each part "<name>_<n>.zip".
     */
    private String additionalZipShortName = null;
    /**
     * Full path of the part being written. It starts as the main zip path and moves to each new
     * part that splitZip opens.
     */
    private String target = null;
    private String myHostName = null;
    private String myHostNameFull = null;
    /**
     * Host name after StringUtil.getReplacementFor. It prefixes zip names, temp directory names
     * and every entry path, so masking applies to all of them.
     */
    private String replacedHostName = null;
    /**
     * Tag directory given to zipFilesForDate. splitZip reuses it so that new parts land next to
     * the main zip.
     */
    private String tagForZip = null;
    /**
     * Part size limit in units of convertToGB bytes. splitZip compares the truncated quotient of
     * the current part's length against it.
     */
    private int maxZipSize = 4;
    private int convertToGB = 1000000000;
    /**
     * Uncompressed total of all zip entries across parts, summed by addZipSize.
     */
    long totalSizeOfFilesBeforeZip = 0;
    /**
     * Compressed total of all zip entries across parts, summed by addZipSize.
     */
    long zipFileSize = 0;
    /**
     * Requesting user resolved in run(). The chown steps, the read-access checks and the SRDC
     * filter path all use it.
     */
    private String user = "";
    private String osName = System.getProperty("os.name").toLowerCase();
    private String osArch = System.getProperty("os.arch").toLowerCase();
    /**
     * Zip entity UUID from -uid. It is passed to zipFilesForDate and echoed in the
     * donebuildingremotezip message.
     */
    private String uuid = "";
    /**
     * Lower-case names of nodes whose CHM data must be gathered by another node, because CRS is
     * not running there or the node could not be asked.
     */
    private Set<String> chmNodelist = new HashSet<String>();
    /**
     * When true, remoteZips sends chmNodelist to the first eligible remote node and then clears
     * this flag.
     */
    boolean getRemoteCHM = false;
    /**
     * Collection and console logs for the tag. run() sets this before any helper or thread writes
     * to it.
     */
    DiagcollectLog diaglogs = null;
    /**
     * True when this host collects for another initiating host, which follows from -uid sent by a
     * different host or from -copy. It switches status reporting to sendRequestToMaster.
     */
    boolean isRemoteHost = false;
    /**
     * Set by zipFilesForDate to "<zip size>!<seconds>s" and extended in run() with the host name
     * in front and the status at the end.
     */
    String localSummary = "";
    public String srNumber = null;
    String preAuthRequestURL = null;
    boolean analyze = false;
    boolean is_srdc = false;
    String srdcNames = null;
    String acrVersionOutput = null;
    /**
     * Fields of the JSON given with -metadata. writeZipInfo prints its content and timestamp when
     * the first event is not automatic.
     */
    private HashMap<String, String> metaEvent;

    public DiagCollection() {

    }

    /**
     * Scans the action metadata for automatic collection. Null maps and maps without
     * collectionType are skipped, and the first map whose collectionType equals "auto" marks the
     * collection as not manual. A null metadata list leaves it manual.
     */
    public DiagCollection(Action action) {
        this.callingAction = action;
        List<Map<String, String>> metaList = this.callingAction.getMetadata();
        TFACLogger.collectionlogger.debug("metadata : " + metaList);
        if (metaList != null) {
            for (Map<String, String> metadata : metaList) {
                if (metadata != null && metadata.containsKey("collectionType")) {
                    if (metadata.get("collectionType").equals("auto")) {
                        isManualCollection = false;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Both paths are made canonical first, so ".." parts and symbolic links are resolved before
     * comparing. A separator is added to the base, so base "/repo" accepts "/repo/t1" but not
     * "/repo2/t1", and a tag of "../x" resolves outside and is rejected.
     */
    private static boolean isWithinDirectory(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String resolved = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return resolved.equals(base) || resolved.startsWith(prefix);
    }

    /**
     * Handles the whole request on the calling thread: option parsing, node selection, inventory,
     * the local zip, remote fan-out, uploads, redaction, analysis and the final summary.
     * Exceptions after setup fail the action, and on a remote host the initiator is told as well.
     */
    public void run() {
        String className = null;
        Class cls = null;
        String getUserString = "getUsername";

        // The OS name picks a platform login-module class that reports the current OS user. These
        // classes exist only on matching JVMs, so each one is loaded by name through reflection,
        // and any failure just leaves user empty.
        if (osName.contains("windows")) {
            className = "com.sun.security.auth.module.NTSystem";
            // The Windows class exposes the name through getName instead of getUsername.
            getUserString = "getName";
        } else if (osName.contains("linux")) {
            if (osArch.contains("s390x")) {
                className = "com.ibm.security.auth.module.LinuxSystem";
            } else {
                className = "com.sun.security.auth.module.UnixSystem";
            }
        } else if (osName.contains("solaris") || osName.contains("sunos")) {
            className = "com.sun.security.auth.module.SolarisSystem";
        } else if (osName.contains("aix")) {
            className = "com.ibm.security.auth.module.AIX64System";
        }

        if (className != null) {
            try {
                cls = Class.forName(className);
                Method method = cls.getDeclaredMethod(getUserString);
                Object obj = cls.newInstance();
                // "$" becomes "_DOLLAR_" and "SYSTEM" becomes "root", so "svc$" is stored as
                // "svc_DOLLAR_". The -user branch turns "_DOLLAR_" back into "$" on Windows.
                user = (method.invoke(obj)).toString().replaceAll("\\$", "_DOLLAR_").replaceAll("SYSTEM", "root");
            } catch (Exception nsme) {
                nsme.printStackTrace();
            }
        } else {
            className = "";
        }

        // With no reflective result, the JVM's user.name property is used with the same two
        // replacements.
        if (user.length() == 0) {
            user = System.getProperty("user.name");
            user = user.replaceAll("\\$", "_DOLLAR_").replaceAll("SYSTEM", "root");
        }

        // Host names are trimmed because they are compared with trimmed names that come from
        // sockets and stored host entities.
        myHostName = new Host().getHostname();
        if (myHostName != null) myHostName = myHostName.trim();
        myHostNameFull = new Host().getHostnameFull();
        if (myHostNameFull != null) myHostNameFull = myHostNameFull.trim();

        TFACLogger.collectionlogger.debug("user.name: " + user + ", platform: " + osName + ", className: " + className);
        // The host that issued the request. Equality with myHostName marks this host as the
        // initiator, and many branches below test exactly that.
        String host = callingAction.getKey().getActionRequestHost().trim();

        // The mask singleton is obtained before the first StringUtil.getReplacementFor call that
        // computes the masked host name.
        MaskStrings.getInstance();
        replacedHostName = StringUtil.getReplacementFor(myHostName);
        BufferedWriter writer = null;

        try {
            // Properties.timezone is refreshed here and again before the second option pass. Date
            // shifting and the log date formats read it.
            Properties.timezone = TimeZoneUtil.getSessionTimeZone();

            String argsList = callingAction.getActionRequestArgs();
            TFACLogger.collectionlogger.debug("Action args in DiagCollection: " + Utilities.maskParUrl(argsList));
            String argsForDiagCollect = "";
            boolean clusterOption = false;
            boolean execDiagCollect = false;
            boolean execFilterCode = true;

            boolean noLogs = false;

            String logid = "";
            String tag = null;
            DocumentBuilderFactory dBuilderfactory = null;
            Document xmlfilterDocument = null;
            // Default zip name from the current time; the -z branch below may replace it.
            zipFileShortName = new Long(System.currentTimeMillis()).toString() + ".zip";
            if (argsList != null) {
                // With more than one piece, a first piece of "-c" means everything after the first
                // ':' is the option string. Otherwise the text after the last ':' is the
                // collection id and everything before it is the option string.
                String[] tempNode = argsList.split(Properties.TFAARGSEP);
                if (tempNode.length > 1) {
                    if (tempNode[0].trim().equalsIgnoreCase("-c")) {
                        clusterOption = true;
                        argsForDiagCollect = argsList.substring(argsList.indexOf(":") + 1);
                    } else {
                        argsForDiagCollect = argsList.substring(0, argsList.lastIndexOf(":"));
                        collectionId = argsList.substring(argsList.lastIndexOf(":") + 1);
                        collectionId = collectionId.trim();
                    }
                    TFACLogger.collectionlogger.debug("Flags for diagCollect in first loop: " + Utilities.maskParUrl(argsForDiagCollect));
                } else {
                    // A single piece is taken whole as the option string, and collectionId stays
                    // null until it is derived further down.
                    argsForDiagCollect = argsList;
                    TFACLogger.collectionlogger.debug("Flags for diagCollect in second loop: " + Utilities.maskParUrl(argsForDiagCollect));
                }
            }
            TFACLogger.collectionlogger.debug("isManual: " + isManualCollection);
            TFACLogger.collectionlogger.debug("collectionId: " + collectionId);
            TFACLogger.collectionlogger.debug("flagsForDiagCollect: " + Utilities.maskParUrl(argsForDiagCollect));
            // repositoryDir ends with a separator, so tag directories are built as repositoryDir +
            // tag.
            String repositoryDir = RepositoryManager.getInstance().getDirectory() + File.separator;
            // This first pass handles options that affect naming and setup; time and component
            // options are read in a second pass below. Tokens come from a single-space split, so
            // each option that reads tempFlagsList[i + 1] needs a value after it or an index
            // exception ends the run.
            String[] tempFlagsList = argsForDiagCollect.trim().split(" ");
            List nodeAndComponentList = null;
            String repoDir = RepositoryManager.getInstance().getDirectory();
            // The default SRDC filter prefix uses the user resolved from the OS; the -user branch
            // rebuilds it for the named user.
            String zipForXMLFile = repoDir + File.separator + "suptools" + File.separator + "srdc" + File.separator + "user_" + user + File.separator + "tfa_";
            String xmlFile = null;
            String xmlType = "";
            String xmlstring = "";
            // Set to 1 when the -tag directory already exists. It is acted on only after all
            // options are read.
            int alreadyPresent = 0;
            boolean isSharedRepo = false;
            for (int i = 0; i < tempFlagsList.length; i++) {
                String str = tempFlagsList[i].trim();
                if (str.equalsIgnoreCase("-xmlstring")) {
                    // A space is prefixed and the string split on " -", so " -xmlstring [a]x[/a]
                    // -z f" gives the segments "", "xmlstring [a]x[/a]" and "z f". A value read
                    // this way can hold spaces, unlike values read through tempFlagsList.
                    String[] tmp = (" " + argsForDiagCollect).split(" -");
                    for (int j = 0; j < tmp.length; j++) {
                        if (tmp[j].startsWith("xmlstring ")) {
                            xmlstring = tmp[j].replaceFirst("xmlstring ", "").trim();
                            break;
                        }
                    }
                    TFACLogger.collectionlogger.debug("xmlString: " + xmlstring);
                    // Angle brackets travel as square brackets in the option string, so
                    // "[component]" becomes "<component>" before parsing.
                    xmlstring = xmlstring.replaceAll("\\[", "<").replaceAll("\\]", ">");
                    TFACLogger.collectionlogger.debug("xmlString replaceAll: " + xmlstring);
                    // nodeAndComponentList is later passed to zipFilesForDate, and when it is null
                    // or empty it also lets the inventory be skipped.
                    nodeAndComponentList = StringUtil.parseXmlString(xmlstring);
                } else if (str.equalsIgnoreCase("-z")) {
                    String zipFileName = "";
                    String[] tmp = (" " + argsForDiagCollect).split(" -");
                    for (int j = 0; j < tmp.length; j++) {
                        if (tmp[j].startsWith("z ")) {
                            // Spaces in the name become underscores, so "-z my coll" gives
                            // "my_coll", and ".zip" is then added unless already present.
                            zipFileName = tmp[j].replaceFirst("z ", "").trim().replaceAll(" ", "_");
                            break;
                        }
                    }
                    if (zipFileName.endsWith(".zip"))
                        zipFileShortName = zipFileName;
                    else
                        zipFileShortName = zipFileName + ".zip";
                    // File.getName keeps only the last path element, so any name with a directory
                    // part, such as "../x.zip", differs from its own name and is refused before
                    // anything is written.
                    if (!new File(zipFileShortName).getName().equals(zipFileShortName)) {
                        callingAction.setActionFailed("Invalid zip file name : " + zipFileName);
                        callingAction.store();
                        TFACLogger.collectionlogger.error("DiagCollection : Invalid zip file name : " + zipFileName);
                        return;
                    }
                } else if (str.equalsIgnoreCase("-tag")) {
                    String[] tmp = (" " + argsForDiagCollect).split(" -");
                    for (int j = 0; j < tmp.length; j++) {
                        if (tmp[j].startsWith("tag ")) {
                            // Spaces in the tag also become underscores, so "-tag my tag" names
                            // the directory "my_tag".
                            tag = tmp[j].replaceFirst("tag ", "").trim().replaceAll(" ", "_");
                            String tagDirectory = repositoryDir + tag;
                            // isWithinDirectory keeps the tag directory inside the repository even
                            // when the tag holds ".." or a link.
                            if (!isWithinDirectory(repositoryDir, tagDirectory)) {
                                callingAction.setActionFailed("Invalid tag name : " + tag);
                                callingAction.store();
                                TFACLogger.collectionlogger.error("DiagCollection : Invalid tag name : " + tag);
                                return;
                            }
                            File newtagDir = new File(tagDirectory);
                            if (newtagDir.exists()) {
                                alreadyPresent = 1;
                            } else {
                                // mkdir creates only the last level, so a tag holding a separator
                                // needs its parent directory to exist already.
                                newtagDir.mkdir();
                                TFACLogger.collectionlogger.debug("Creating collection directory : " + tagDirectory);
                            }
                            break;
                        }
                    }
                } else if (str.equalsIgnoreCase("-logid")) {
                    // Unlike -sr and -par, the index is not advanced, so the value token is also
                    // visited as a flag on the next turn; it matches no option and is ignored
                    // unless the value itself equals an option name.
                    logid = tempFlagsList[i + 1];
                    TFACLogger.collectionlogger.debug("logid : " + logid);
                } else if (str.equalsIgnoreCase("-xmlfilters")) {
                    String[] tmp = (" " + argsForDiagCollect).split(" -");
                    for (int j = 0; j < tmp.length; j++) {
                        if (tmp[j].startsWith("xmlfilters ")) {

                            xmlType = tmp[j].replaceFirst("xmlfilters ", "").trim();
                            // The filter path is
                            // "<repo>/suptools/srdc/user_<user>/tfa_<type>.xml", using whichever
                            // user is known at this point in the token scan.
                            xmlFile = zipForXMLFile + xmlType + ".xml";
                            TFACLogger.collectionlogger.info("Using XMLFilterFile : " + xmlFile);
                            break;
                        }
                    }

                    // Without -user the filter is parsed right away. With -user anywhere in the
                    // options, parsing is left to the -user branch, which runs only when
                    // -xmlfilters came earlier because it needs xmlFile already set.
                    if (!(argsForDiagCollect.contains("-user"))) {
                        if (null != xmlFile) {
                            dBuilderfactory = DocumentBuilderFactory.newInstance();
                            // A filter file containing a DOCTYPE declaration fails to parse with
                            // this feature set, and the exception reaches the outer catch of
                            // run().
                            dBuilderfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                            DocumentBuilder dBuilder = dBuilderfactory.newDocumentBuilder();
                            Document doc = dBuilder.parse(new java.io.File(xmlFile));
                            xmlfilterDocument = doc;
                            TFACLogger.collectionlogger.debug("xmlFilterFile modified for user " + user);
                        }
                    }
                } else if (str.equalsIgnoreCase("-user")) {

                    // This split is on every '-', not on " -", so the user value ends at its first
                    // hyphen. Segments that do not start with "user " are ignored.
                    String[] tmp = argsForDiagCollect.split("-");

                    for (int j = 0; j < tmp.length; j++) {

                        if (tmp[j].startsWith("user ")) {
                            user = tmp[j].replaceFirst("user ", "").trim();
                            // On Windows the "_DOLLAR_" encoding is reversed, so "svc_DOLLAR_"
                            // becomes "svc$" again.
                            if (Properties.isWindows() && user.contains("_DOLLAR_")) {
                                user = user.replaceAll("_DOLLAR_", "\\$");
                            }
                            TFACLogger.collectionlogger.info("Current User of Diagcollect Command : " + user);
                            if ((null != xmlFile) && (xmlFile.length() > 0)) {

                                // The filter path is rebuilt for the named user and the file is
                                // parsed from there; readDocumentFile then sets srdcNames from the
                                // collection element ids.
                                zipForXMLFile = repoDir + File.separator + "suptools" + File.separator + "srdc" + File.separator + "user_" + user + File.separator + "tfa_";
                                xmlFile = zipForXMLFile + xmlType + ".xml";
                                dBuilderfactory = DocumentBuilderFactory.newInstance();
                                dBuilderfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                                DocumentBuilder dBuilder = dBuilderfactory.newDocumentBuilder();
                                Document doc = dBuilder.parse(new java.io.File(xmlFile));

                                xmlfilterDocument = doc;
                                readDocumentFile(xmlfilterDocument);
                                TFACLogger.collectionlogger.debug("SRDC Names :" + srdcNames);
                                // is_srdc lets the analyzer run near the end when Global.analyze
                                // is on.
                                is_srdc = true;
                            }
                        }

                    }
                } else if (str.equalsIgnoreCase("-uid")) {
                    // -uid is sent by remoteZips, so a request host that differs from this host
                    // marks this host as a remote collector.
                    uuid = tempFlagsList[i + 1];
                    TFACLogger.collectionlogger.debug("Found the UID flag " + uuid);
                    if (!host.equals(myHostName)) {
                        isRemoteHost = true;
                    }
                } else if (str.equalsIgnoreCase("-sr")) {
                    // The value is consumed with i++ so that it is not scanned again as a flag.
                    srNumber = tempFlagsList[i + 1];
                    i++;
                } else if (str.equalsIgnoreCase("-par")) {
                    // The pre-authenticated request URL is trimmed and kept for uploads and for
                    // forwarding to remote hosts.
                    preAuthRequestURL = tempFlagsList[i + 1].trim();
                    i++;
                } else if (str.equalsIgnoreCase("-nologs")) {
                    noLogs = true;
                }
            }

            // An existing tag fails at once on the initiator. A remote host may share the
            // initiator's repository, in which case the directory is the one the initiator
            // created, so it asks the initiator for its repository path before deciding.
            if (alreadyPresent != 0) {
                String errorMessage = "Failed Tag already exists. Please use a different tag name";
                if (!isRemoteHost) {
                    callingAction.setActionFailed(errorMessage);
                    callingAction.store();
                    TFACLogger.collectionlogger.error("DiagCollection " + callingAction.getActionStatus());
                    return;
                } else {
                    BufferedReader br = null;
                    PrintWriter out = null;
                    String _trustStore = Properties.trustStore;
                    String _trustStorePassword = Properties.trustStorePassword;
                    // The request is "<host>:printlocationofrepository", and every reply line
                    // before DONE is compared as a repository path.
                    String myRequest = myHostName + ":printlocationofrepository";
                    TFACLogger.collectionlogger.debug("Making Socket connection to :" + host);
                    SSLSocket clientSocket = SocketManager.getSecureSocketConnection(host, Global.getSocketPort(), _trustStore, _trustStorePassword);
                    if (clientSocket == null) {
                        callingAction.setActionFailed(errorMessage);
                        callingAction.store();
                        TFACLogger.collectionlogger.error("Failed making Socket connection to " + host);
                        return;
                    }
                    out = new PrintWriter(clientSocket.getOutputStream(), true);
                    out.println(myRequest);

                    br = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        if (line.equals("DONE"))
                            break;
                        // A separator is appended because repositoryDir ends with one, so "/repo"
                        // and "/repo/" compare equal; case is ignored.
                        String remoteRepoPath = line.trim() + File.separator;
                        TFACLogger.collectionlogger.debug("masterRepo :" + remoteRepoPath);
                        TFACLogger.collectionlogger.debug("repo :" + repositoryDir);
                        if (remoteRepoPath.equalsIgnoreCase(repositoryDir)) {
                            isSharedRepo = true;
                        }
                        TFACLogger.collectionlogger.debug("isSharedRepo :" + isSharedRepo);
                    }
                    br.close();
                    if (!clientSocket.isClosed())
                        clientSocket.close();
                    // Only a non-shared repository is a real clash. The failure goes back to the
                    // initiator through the remotediagmonitor channel before the action fails
                    // here.
                    if (!isSharedRepo) {
                        sendRequestToMaster(myHostName + ":remotediagmonitor:" + collectionId + ":" + errorMessage, host);
                        callingAction.setActionFailed(errorMessage);
                        callingAction.store();
                        TFACLogger.collectionlogger.info("DiagCollection " + callingAction.getActionStatus());
                        return;
                    }
                }
            }
            boolean startDiagcollectLogs = true;
            String summaryFileName = null;
            // Only the initiating host with -par writes the collection list: a JSON array file
            // "<collectionId>_collections.lst" in the tag directory, filled as remote and local
            // results arrive and uploaded at the end.
            if ((preAuthRequestURL != null) && (host.equals(myHostName))) {

                summaryFileName = RepositoryManager.getInstance().getDirectory() + File.separator + tag + File.separator + collectionId + "_collections.lst";
                writer = new BufferedWriter(new FileWriter(summaryFileName));
                TFACLogger.collectionlogger.info("Creating PAR JSON : " + summaryFileName);
            }
            // Both log files are created empty up front, so they exist even when the collection
            // fails early.
            diaglogs = new DiagcollectLog(tag, logid, myHostName);
            File log = new File(diaglogs.getDiagLog());
            log.createNewFile();
            TFACLogger.collectionlogger.info("DiagCollection Log FileName : " + diaglogs.getDiagLog());
            File consolelog = new File(diaglogs.getConsoleLog());
            consolelog.createNewFile();
            TFACLogger.collectionlogger.info("DiagCollection Console Log FileName : " + diaglogs.getConsoleLog());
            try {
                // The tag directory is handed to a non-root requester, with the group when one is
                // found, so that user can read the collection. The command goes to exec as an
                // array without a shell, and the same step runs again at the end for files created
                // during collection.
                if (!user.equals("root") && !Properties.isWindows()) {
                    String cmd = "";
                    String[] cmdArgs;
                    String groupName = FileHelper.getGroupName(user);
                    if (groupName != null && groupName.length() > 0) {
                        cmd = "chown -R " + user + ":" + groupName + " " + repositoryDir + tag;
                        cmdArgs = new String[]{"chown", "-R", user + ":" + groupName, repositoryDir + tag};
                    } else {
                        cmd = "chown -R " + user + " " + repositoryDir + tag;
                        cmdArgs = new String[]{"chown", "-R", user, repositoryDir + tag};
                    }
                    TFACLogger.collectionlogger.debug("Running chown command : " + cmd);
                    java.lang.Process p = Runtime.getRuntime().exec(cmdArgs);
                    p.waitFor();
                }
                // Permissions are tightened even when the chown is skipped, and any failure in
                // this block is only printed.
                FileHelper.changePermission("700", repositoryDir + File.separator + tag);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Without an id from the option string, the id is logid followed by the masked host
            // name.
            if (collectionId == null) {
                collectionId = logid + replacedHostName;
            }
            // The first 14 characters are read as yyyyMMddHHmmss, so "20240305101530node1" gives 5
            // March 2024 10:15:30. An id shorter than 14 characters throws here, and the outer
            // catch fails the action.
            String cSubStr = collectionId.substring(0, 14);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date parsedDate = new Date();
            try {
                parsedDate = formatter.parse(cSubStr);
            } catch (Exception e) {
                // an unparsable prefix keeps the current date
            }
            // The entity is stored before collecting begins. Its zip name is "<masked host>.<zip
            // name>" and its log name "diagcollect_<logid>_<masked host>.log".
            collEntity = new Collection(collectionId, parsedDate, host, myHostName, repositoryDir + tag, replacedHostName + "." + zipFileShortName, "diagcollect_" + logid + "_" + replacedHostName + ".log", Properties.tfaVersion, Properties.getTFABuildID(), isManualCollection);
            collEntity.store();
            Map<String, List<String>> components = new HashMap<String, List<String>>();
            Map<String, List<String>> actions = new HashMap<String, List<String>>();
            // Fills components and actions from the component flags and returns the inventory XML
            // that startDiagInventoryThread passes on in the runinventory action.
            String argsForInventory = getArgumentsForInventory(argsForDiagCollect, components, actions, xmlstring);
            boolean runInventory = true;
            TFACLogger.collectionlogger.debug("argsForInventory : " + argsForInventory);
            // Inventory is skipped with -nologs, or when no collection components were named and
            // the xmlstring list is null or empty.
            if (noLogs || (components.size() == 0 && (nodeAndComponentList == null || (nodeAndComponentList != null && nodeAndComponentList.size() == 0)))) {
                runInventory = false;
            }
            Set<String> remoteHosts = new HashSet<String>();

            // Only the initiator expands -node; a remote host always collects just for itself.
            // "-node local" is tested before "-node all", and any other value is a comma list that
            // is trimmed and lower-cased, so "-node n1,N2" gives {n1, n2}.
            if (host.equals(myHostName)) {
                if (argsForDiagCollect.contains("-node local")) {
                    remoteHosts.add(myHostName);
                } else if (argsForDiagCollect.contains("-node all")) {
                    // Host names come from every stored TFAHost, read without waiting for
                    // uncommitted changes; a database error leaves the set empty apart from what
                    // was read.
                    CursorConfig cursorConfig = new CursorConfig();
                    cursorConfig.setReadUncommitted(true);
                    EntityCursor<TFAHost> cursor = null;
                    try {
                        cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);

                        for (TFAHost hnames : cursor) {
                            remoteHosts.add(hnames.getHostname().trim());
                        }
                    } catch (DatabaseException de) {
                        TFACLogger.collectionlogger.error("DiagCollection: Exception in getting Hosts list");
                    } finally {
                        // Always close the cursor.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } else {
                    String[] tmp = argsForDiagCollect.split(" ");
                    for (int i = 0; i < tmp.length; i++) {
                        if (tmp[i].trim().equalsIgnoreCase("-node")) {
                            // The token after -node is required, and only the first -node in the
                            // string is used.
                            String[] nodenames = tmp[i + 1].split(",");
                            for (String node : nodenames) {
                                remoteHosts.add(node.trim().toLowerCase());
                            }
                            break;
                        }
                    }
                }
                TFACLogger.collectionlogger.debug("List of nodes for diagcollect : " + remoteHosts);
            } else {
                remoteHosts.add(myHostName);
            }
            boolean isExadataVM = false;
            // When Properties.isExadata() is true, addRemoteExaDom0 asks the other nodes for
            // registered hosts and adds them, and a locally registered one is added too. Either
            // makes isExadataVM true, which later forces the send-back path for remote hosts.
            if (host.equals(myHostName) && Properties.isExadata()) {
                isExadataVM = addRemoteExaDom0(remoteHosts);
                String dom0 = null;
                dom0 = ExaDom0RegistryManager.getRegisteredExaDom0Host();
                if (dom0 != null) {
                    isExadataVM = true;
                    remoteHosts.add(dom0);
                }
                TFACLogger.collectionlogger.debug("node : " + remoteHosts);
            }

            // The node list is recorded only on the initiator; a remote host stores its -nodelist
            // set in the second pass.
            if (!isRemoteHost) {
                collEntity.setNodeList(remoteHosts);
                collEntity.store();
            }

            Set<String> displayNodeList = null;

            // With masking on, the names shown in the log are replacement names, while remoteHosts
            // keeps the real names used for connections.
            if (Global.maskingOn) {
                displayNodeList = new HashSet<String>();
                for (String node : remoteHosts) {
                    displayNodeList.add(StringUtil.getReplacementFor(node));
                }
            } else {
                displayNodeList = remoteHosts;
            }
            // Inventory runs only when this host is one of the collected nodes.
            if (runInventory == true && remoteHosts.contains(myHostName)) {
                TFACLogger.collectionlogger.debug("Diagcollection firstDiscovery " + Global.firstDiscovery);
                // On the first collection ever, firstDiscovery is persisted as 1 and a full or
                // lite rediscovery runs to completion on this thread. Later collections start an
                // inventory thread for the requested components instead, and zipFilesForDate waits
                // for it through the InventoryRun status.
                if ((Global.firstDiscovery == 0)) {
                    try {
                        Utilities.writeToConfigPropertiesFile("firstDiscovery", "1");
                        Global.setFirstDiscovery(1);
                    } catch (Exception e) {
                        TFACLogger.collectionlogger.error("DiagCollection : Exception while updating config file " + e.getMessage());
                    }
                    RediscoveryThread discoveryThread;
                    if (Properties.isSupportMode())
                        discoveryThread = new RediscoveryThread("lite");
                    else
                        discoveryThread = new RediscoveryThread("full");
                    TFACLogger.collectionlogger.debug("Diagcollection starting rediscovery");
                    if (!isRemoteHost && isManualCollection)
                        diaglogs.writeLog("Running first discovery and inventory", false);
                    discoveryThread.start();
                    discoveryThread.join();
                    TFACLogger.collectionlogger.debug("Diagcollection completed rediscovery");
                } else {
                    // startDiagInventoryThread returns about one second after starting the
                    // inventory thread.
                    startDiagInventoryThread(new Action("runinventory", myHostName, "DiagCollectionThread", argsForInventory));
                }

            }

            // Any -node value other than "local" makes this a cluster request even without -c.
            if (argsForDiagCollect.contains("-node") && !argsForDiagCollect.contains("-node local")) {
                TFACLogger.collectionlogger.debug("Setting clusterRequest = true");
                clusterOption = true;
            }
            TFACLogger.collectionlogger.debug("clusterRequest : " + clusterOption);

            // -all without any time window selects the whole-inventory path. Each test is a plain
            // substring check on the option string.
            if (argsForDiagCollect.trim().contains("-all") &&
                    (!argsForDiagCollect.trim().contains("-since") &&
                            !argsForDiagCollect.trim().contains("-for") &&
                            !argsForDiagCollect.trim().contains("-to") &&
                            !argsForDiagCollect.trim().contains("-from"))) {
                TFACLogger.collectionlogger.debug("Running diagcollect script");
                execDiagCollect = true;
            }

            // -copy on a non-initiating host marks it as remote, so its results are sent back to
            // the initiator.
            if (argsForDiagCollect.trim().contains("-copy") && !host.equals(myHostName)) {
                TFACLogger.collectionlogger.debug("sendToMaster is true in diagcollect");

                isRemoteHost = true;
            }
            if (argsForDiagCollect.trim().contains("-analyze")) {
                analyze = true;

            }
            // On the whole-inventory path the other hosts are asked first through
            // runRemoteDiagCollection, and this host then zips its own files.
            if (execDiagCollect && clusterOption && host.equals(myHostName)) {
                TFACLogger.collectionlogger.debug("Received cluster request to run diagcollect");
                runRemoteDiagCollection(argsForDiagCollect.trim());
            }
            if (execDiagCollect == true) {
                execFilterCode = false;
                // This host collects when -node is absent, local or all, or when its name appears
                // anywhere in the option string.
                if (!argsForDiagCollect.trim().contains("-node") || argsForDiagCollect.trim().contains("-node local") || argsForDiagCollect.trim().contains("-node all") || (argsForDiagCollect.trim().contains(myHostName))) {

                    TFACLogger.collectionlogger.debug("Getting list of files from " + Properties.inventoryXMLFile);
                    // The file list comes straight from the inventory XML, without the time
                    // window, trimming or masking of the filter path.
                    List<String> listOfFilesToZip = InventoryXMLReader.getInstance().getFileNames();
                    File zipDir = null;
                    // Without a tag the zip goes directly into the repository directory.
                    if (tag != null)
                        zipDir = new File(RepositoryManager.getInstance().getDirectory() + File.separator + tag);
                    else
                        zipDir = new File(RepositoryManager.getInstance().getDirectory());
                    if (zipDir.mkdir()) {
                        TFACLogger.collectionlogger.debug("Successfully created " + zipDir);
                    }
                    String target = zipDir + File.separator + zipFileShortName;
                    TFACLogger.collectionlogger.debug("target : " + target);
                    // This local out is separate from the field out that the filter path helpers
                    // write to.
                    ZipOutputStream out = null;
                    try {
                        out = new ZipOutputStream(new FileOutputStream(target));
                    } catch (FileNotFoundException e) {
                        TFACLogger.collectionlogger.error("DiagCollection : FileNotFoundException for " + target);
                    }
                    // If the zip cannot be opened, run returns here without changing the action
                    // status.
                    if (out == null) return;
                    byte[] buf = new byte[1024];
                    int len;
                    for (String filename : listOfFilesToZip) {
                        try {
                            // The repository is checked before each file, so a full repository
                            // stops the loop, deletes the partial zip and fails the action.
                            if (RepositoryManager.getInstance().isRepositoryOpen()) {
                                diaglogs.writeLog("Adding " + filename + " to " + target, false);
                                FileInputStream in = new FileInputStream(filename);
                                // Entries keep the full path as read from the inventory, unlike
                                // the host-rooted names that getFileName builds on the filter
                                // path.
                                out.putNextEntry(new ZipEntry(filename));
                                while ((len = in.read(buf)) > 0) {
                                    out.write(buf, 0, len);
                                }
                                out.closeEntry();
                                in.close();
                            } else {
                                TFACLogger.collectionlogger.error("Repository is full and closed");
                                TFACLogger.collectionlogger.debug("Deleting file " + target);
                                File file = new File(target);
                                if (file.delete()) {
                                    TFACLogger.collectionlogger.debug("Successfully deleted " + target);
                                }
                                callingAction.setActionFailed("Repository is full");
                                callingAction.store();
                                return;
                            }


                        } catch (IOException e) {
                            TFACLogger.collectionlogger.error("DiagCollection : IOException while adding files to zip");
                        }
                    }
                    try {
                        out.close();
                    } catch (IOException e) {
                        TFACLogger.collectionlogger.error("DiagCollection : IOException while closing the zip file");
                    }

                    TFACLogger.collectionlogger.debug("Completed diag collection. Updating action status...");
                    diaglogs.writeLog("Completed Collection of zip files on local node.", true);
                    callingAction.setActionComplete();
                    callingAction.store();
                    // A remote host reports "<host>:completeddiagcollection:<absolute
                    // path>:<length>" to the initiator as a single line and reads no reply.
                    if (isRemoteHost) {
                        TFACLogger.collectionlogger.debug("Send back to master: " + host);
                        File file = new File(target);
                        if (file != null) {
                            String remoteStatus = myHostName + ":completeddiagcollection:" + file.getAbsolutePath() + ":" + file.length();
                            try {
                                TFACLogger.collectionlogger.debug("Making Socket connection to :" + host);

                                String _trustStore = Properties.trustStore;
                                SSLSocket clientSocket = SocketManager.getSecureSocketConnection(host, Global.getSocketPort(), _trustStore, Properties.trustStorePassword);
                                if (clientSocket == null) {
                                    TFACLogger.collectionlogger.debug("Unable to connect to " + host);
                                } else {
                                    PrintWriter out1 = new PrintWriter(clientSocket.getOutputStream(), true);
                                    out1.println(remoteStatus);
                                    if (!clientSocket.isClosed())
                                        clientSocket.close();
                                }

                            } catch (IOException e) {
                                TFACLogger.collectionlogger.error("DiagCollection : Exception while sending message to initiating host that job is completed");
                            }
                        }

                    }
                }
            }

            // The filter path: a second scan of the options fills the time window and switches,
            // then come the local zip, the remote requests, uploads, redaction and analysis.
            if (execFilterCode) {
                String[] tempList = argsForDiagCollect.trim().split(" ");
                Date startDate = null;
                Date endDate = null;
                Date chmosStartDate = null;
                Date chmosEndDate = null;
                // Trimming is on unless -notrim; isTrimOn goes to remote hosts and to
                // zipFilesForDate as trimRequired.
                boolean isTrimOn = true;
                boolean isACRSanitize = false;
                boolean isACRMask = false;
                boolean isSendBackToMaster = false;
                boolean trimZipForEvent = false;
                // getExtraFiles controls collectfiles.pl through zipFilesForDate's collectExtra,
                // and noCore is passed on as the identify thread's noCores.
                boolean getExtraFiles = true;
                boolean noCore = true;
                boolean forDiagcollectScript = false;
                boolean collectdirectory = false;
                boolean collectdirectoryOnAll = false;
                String eventId = null;
                ArrayList<String> collectdir = null;
                Properties.timezone = TimeZoneUtil.getSessionTimeZone();
                String timeZone = null;
                HashSet<String> nodeList = null;

                for (int i = 0; i < tempList.length; i++) {
                    String str = tempList[i].trim();
                    if (str.equalsIgnoreCase("-timezone")) {
                        timeZone = tempList[i + 1];
                    } else if (str.equalsIgnoreCase("-nodelist")) {
                        nodeList = new HashSet<String>();
                        String thisNodeList = tempList[i + 1];
                        TFACLogger.collectionlogger.debug("Nodes: " + thisNodeList);
                        if (thisNodeList.contains("_")) {
                            String nodes[] = thisNodeList.split("_");
                            nodeList = new HashSet<String>(Arrays.asList(nodes));
                            TFACLogger.collectionlogger.debug("Nodes: " + nodeList);
                        }
                    } else if (str.equalsIgnoreCase("-since")) {
                        // -since "2d" or "6h" ends the window now and starts it that many days or
                        // hours earlier, so "2d" at 10:00 on 5 March gives 3 March 10:00. Any
                        // other unit leaves the start equal to the end.
                        String sinceStr = tempList[i + 1];
                        Calendar calendar = Calendar.getInstance();
                        endDate = calendar.getTime();
                        if (sinceStr.contains("d")) {
                            calendar.add(Calendar.DATE, -Integer.parseInt(sinceStr.substring(0, sinceStr.indexOf("d"))));
                        } else if (sinceStr.contains("h")) {
                            calendar.add(Calendar.HOUR, -Integer.parseInt(sinceStr.substring(0, sinceStr.indexOf("h"))));
                        }
                        startDate = calendar.getTime();
                        trimZipForEvent = true;
                    } else if (str.equalsIgnoreCase("-updateendtime")) {
                        trimZipForEvent = true;
                    } else if (str.equalsIgnoreCase("-duration")) {
                        // -duration takes effect only with -event. The event id is looked up in
                        // each event table in turn, and the first table that has it gives the
                        // centre time and its file.
                        if (argsForDiagCollect.trim().contains("-event")) {
                            eventId = null;
                            String[] tmp = (" " + argsForDiagCollect.trim()).split(" -");
                            for (int j = 0; j < tmp.length; j++) {
                                if (tmp[j].startsWith("event ")) {
                                    eventId = tmp[j].replaceFirst("event ", "").trim();
                                    break;
                                }
                            }
                            TFACLogger.collectionlogger.debug("eventId : " + eventId);
                            Date actualStartDate = null;

                            String eventFileName = null;
                            InstanceStartup startupEvent = InstanceStartup.getEvent(eventId);
                            if (startupEvent != null) {
                                actualStartDate = startupEvent.getStartupTime();
                                eventFileName = startupEvent.getFileName();
                            }
                            if (actualStartDate == null) {
                                InstanceShutdown shutdownEvent = InstanceShutdown.getEvent(eventId);
                                if (shutdownEvent != null) {
                                    actualStartDate = shutdownEvent.getShutdownTime();
                                    eventFileName = shutdownEvent.getFileName();
                                }
                            }
                            if (actualStartDate == null) {
                                AlertClusterEviction clusterEvictEvent = AlertClusterEviction.getEvent(eventId);
                                if (clusterEvictEvent != null) {
                                    actualStartDate = clusterEvictEvent.getEvictStartTime();
                                    eventFileName = clusterEvictEvent.getFileName();
                                }
                            }
                            if (actualStartDate == null) {
                                AlertClusterReconfiguration clusterReconfig = AlertClusterReconfiguration.getEvent(eventId);
                                if (clusterReconfig != null) {
                                    actualStartDate = clusterReconfig.getreconfigTime();
                                    eventFileName = clusterReconfig.getFileName();
                                }
                            }
                            if (actualStartDate == null) {
                                DatabaseGeneralError dbGeneralError = DatabaseGeneralError.getEvent(eventId);
                                if (dbGeneralError != null) {
                                    actualStartDate = dbGeneralError.getErrorTimeObj();
                                    eventFileName = dbGeneralError.getFileName();
                                }
                            }
                            if (actualStartDate == null) {
                                DatabaseParameter dbParameter = DatabaseParameter.getEvent(eventId);
                                if (dbParameter != null) {
                                    actualStartDate = dbParameter.getSetTime();
                                    eventFileName = dbParameter.getFileName();
                                }
                            }
                            if (actualStartDate == null) {
                                Generic generic = Generic.getEvent(eventId);
                                if (generic != null) {
                                    actualStartDate = generic.getEventTime();
                                    eventFileName = generic.getFileName();
                                }
                            }


                            if (actualStartDate == null) {
                                TFACLogger.collectionlogger.debug("No event time found for event id : " + eventId);
                                callingAction.setActionFailed("Event time could not be determined for event id : " + eventId);
                                callingAction.store();
                                return;
                            }
                            // The window spans the duration on both sides of the event, so "1h"
                            // around 10:00 gives 09:00 to 11:00.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(actualStartDate);
                            String duration = tempList[i + 1];
                            if (duration.contains("d")) {
                                calendar.add(Calendar.DATE, -Integer.parseInt(duration.substring(0, duration.indexOf("d"))));
                            } else if (duration.contains("h")) {
                                calendar.add(Calendar.HOUR, -Integer.parseInt(duration.substring(0, duration.indexOf("h"))));
                            }
                            startDate = calendar.getTime();
                            calendar.setTime(actualStartDate);
                            if (duration.contains("d")) {
                                calendar.add(Calendar.DATE, Integer.parseInt(duration.substring(0, duration.indexOf("d"))));
                            } else if (duration.contains("h")) {
                                calendar.add(Calendar.HOUR, Integer.parseInt(duration.substring(0, duration.indexOf("h"))));
                            }
                            endDate = calendar.getTime();
                            TFACLogger.collectionlogger.debug("startDate : " + startDate + " endDate : " + endDate);
                            // The event's file decides the component: an RDBMS file restricts
                            // collection to its database, while ASM, CRS, OS and INSTALL add their
                            // component with no list.
                            FileEntity event = TFAInventoryManager.getFileEntity(eventFileName);
                            if (event != null) {
                                String component = event.getComponent();
                                if (component.equalsIgnoreCase("RDBMS")) {
                                    String database = event.getDatabase();
                                    List<String> dbs = new ArrayList<String>();
                                    dbs.add(database);
                                    components.put("database", dbs);
                                } else if (component.equals("ASM")) {
                                    components.put("asm", null);
                                } else if (component.equals("CRS")) {
                                    components.put("crs", null);
                                } else if (component.equals("OS")) {
                                    components.put("os", null);
                                } else if (component.equals("INSTALL")) {
                                    components.put("install", null);
                                }

                            }
                        }
                    } else if (str.equalsIgnoreCase("-s")) {
                        TFACLogger.collectionlogger.debug("Found Start Date Flag");
                        // -s and -e arrive from remoteZips as "MM.dd.yyyy.HH.mm" and are shifted
                        // by the hour difference between the sender's zone and this one.
                        // remoteZips puts -timezone before -s and -e, so timeZone is already set
                        // when these branches run.
                        startDate = getDateFromString(tempList[i + 1]);
                        TFACLogger.collectionlogger.debug("Start Date: " + startDate.toString());
                        TFACLogger.collectionlogger.debug("Remote timezone: " + timeZone);
                        TFACLogger.collectionlogger.debug("Local timezone: " + Properties.timezone);
                        if (!timeZone.equals(Properties.timezone)) {
                            int tzdiff = TimeZoneUtil.getDifferenceBetweenLocalAndRemoteTZ(timeZone);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(startDate);
                            TFACLogger.collectionlogger.debug("startDate : " + startDate);
                            calendar.add(Calendar.HOUR_OF_DAY, tzdiff);
                            startDate = calendar.getTime();
                            TFACLogger.collectionlogger.debug("startDate after applying diff between default and session TZ  : " + startDate);
                        }
                    } else if (str.equalsIgnoreCase("-e")) {
                        TFACLogger.collectionlogger.debug("Found End Date Flag");
                        endDate = getDateFromString(tempList[i + 1]);
                        TFACLogger.collectionlogger.debug("End Date: " + endDate.toString());
                        TFACLogger.collectionlogger.debug("Remote timezone: " + timeZone);
                        TFACLogger.collectionlogger.debug("Local timezone: " + Properties.timezone);
                        if (!timeZone.equals(Properties.timezone)) {
                            int tzdiff = TimeZoneUtil.getDifferenceBetweenLocalAndRemoteTZ(timeZone);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(endDate);
                            TFACLogger.collectionlogger.debug("endDate : " + endDate);
                            calendar.add(Calendar.HOUR_OF_DAY, tzdiff);
                            endDate = calendar.getTime();
                            TFACLogger.collectionlogger.debug("endDate after applying diff between default and session TZ  : " + endDate);
                        }

                    } else if (str.equalsIgnoreCase("-c")) {
                        TFACLogger.collectionlogger.debug("Found Cluster Flag");
                        clusterOption = true;
                    } else if (str.equalsIgnoreCase("-notrim")) {
                        isTrimOn = false;
                    } else if (str.equalsIgnoreCase("-sanitize")) {
                        isACRSanitize = true;
                    } else if (str.equalsIgnoreCase("-mask")) {
                        isACRMask = true;
                    } else if (str.equalsIgnoreCase("-chmNodelist")) {
                        // The list from the initiator names nodes whose CHM data this host
                        // gathers; each name is trimmed before it is stored.
                        getRemoteCHM = true;
                        List<String> tmpList = new ArrayList<String>();
                        String myList[] = tempList[i + 1].split(",");
                        for (String s : myList) {
                            tmpList.add(s.trim());
                        }
                        if (tmpList.size() > 0)
                            chmNodelist = new HashSet<String>(tmpList);
                    } else if (str.equalsIgnoreCase("-for")) {
                        Date dayStartDate;
                        Date dayEndDate;
                        // A time token after the date is recognised by a ':' in it.
                        if (argsForDiagCollect.trim().contains(":") && tempList[i + 2].contains(":")) {
                            // a timestamp gives a 24 hour window and a 4 hour CHM window around it
                            Date tempdate = getDateFromString(tempList[i + 1] + " " + tempList[i + 2]);
                            Calendar dayStartCal = Calendar.getInstance();
                            dayStartCal.setTime(tempdate);
                            // Calendar.set is lenient, so an hour below 0 or above 23 rolls into
                            // the adjacent day: 05:00 minus 12 gives 17:00 on the day before.
                            dayStartCal.set(Calendar.HOUR_OF_DAY, dayStartCal.get(Calendar.HOUR_OF_DAY) - 12);

                            Calendar dayEndCal = Calendar.getInstance();
                            dayEndCal.setTime(tempdate);
                            dayEndCal.set(Calendar.HOUR_OF_DAY, dayEndCal.get(Calendar.HOUR_OF_DAY) + 12);

                            Calendar chmosStartCal = Calendar.getInstance();
                            chmosStartCal.setTime(tempdate);
                            chmosStartCal.set(Calendar.HOUR_OF_DAY, chmosStartCal.get(Calendar.HOUR_OF_DAY) - 2);
                            Calendar chmosEndCal = Calendar.getInstance();
                            chmosEndCal.setTime(tempdate);
                            chmosEndCal.set(Calendar.HOUR_OF_DAY, chmosEndCal.get(Calendar.HOUR_OF_DAY) + 2);

                            dayStartDate = dayStartCal.getTime();
                            dayEndDate = dayEndCal.getTime();
                            chmosStartDate = chmosStartCal.getTime();
                            chmosEndDate = chmosEndCal.getTime();
                        } else {
                            // Without a time the date parses to midnight, and both the main window
                            // and the CHM window cover that whole day up to 23:59:59.
                            dayStartDate = getDateFromString(tempList[i + 1]);
                            chmosStartDate = dayStartDate;
                            Calendar dayStartCal = Calendar.getInstance();
                            dayStartCal.setTime(dayStartDate);
                            dayStartCal.set(Calendar.HOUR_OF_DAY, 23);
                            dayStartCal.set(Calendar.MINUTE, 59);
                            dayStartCal.set(Calendar.SECOND, 59);

                            dayEndDate = dayStartCal.getTime();
                            chmosEndDate = dayEndDate;
                        }
                        // All four bounds are shifted by the same difference between the default
                        // and session time zones.
                        int tzdiff = TimeZoneUtil.getDifferenceBetweenDefaultAndSessionTZ();
                        Calendar startc = Calendar.getInstance();
                        startc.setTime(dayStartDate);
                        TFACLogger.collectionlogger.debug("startDate : " + dayStartDate);
                        startc.add(Calendar.HOUR_OF_DAY, tzdiff);
                        startDate = startc.getTime();
                        TFACLogger.collectionlogger.debug("startDate after applying diff between default and session TZ : " + startDate, tracefac);
                        Calendar endc = Calendar.getInstance();
                        endc.setTime(dayEndDate);
                        TFACLogger.collectionlogger.debug("endDate : " + dayEndDate);
                        endc.add(Calendar.HOUR_OF_DAY, tzdiff);
                        endDate = endc.getTime();
                        TFACLogger.collectionlogger.debug("endDate after applying diff between default and session TZ : " + endDate, tracefac);

                        Calendar chmosStartc = Calendar.getInstance();
                        chmosStartc.setTime(chmosStartDate);
                        TFACLogger.collectionlogger.debug("chmosStartDate : " + chmosStartDate);
                        chmosStartc.add(Calendar.HOUR_OF_DAY, tzdiff);
                        chmosStartDate = chmosStartc.getTime();
                        TFACLogger.collectionlogger.debug("chmosStartDate after applying diff between default and session TZ : " + chmosStartDate);

                        Calendar chmosEndc = Calendar.getInstance();
                        chmosEndc.setTime(chmosEndDate);
                        TFACLogger.collectionlogger.debug("chmosEndDate : " + chmosEndDate);
                        chmosEndc.add(Calendar.HOUR_OF_DAY, tzdiff);
                        chmosEndDate = chmosEndc.getTime();
                        TFACLogger.collectionlogger.debug("chmosEndDate after applying diff between default and session TZ : " + chmosEndDate);

                    } else if (str.equalsIgnoreCase("-from")) {
                        Date tempStartDate = null;
                        String fromDate = null;
                        if (argsForDiagCollect.trim().contains(":") && tempList[i + 2].contains(":")) {
                            fromDate = tempList[i + 1] + " " + tempList[i + 2];
                        } else {
                            fromDate = tempList[i + 1];
                        }
                        tempStartDate = getDateFromString(fromDate);
                        int tzdiff = TimeZoneUtil.getDifferenceBetweenDefaultAndSessionTZ();
                        Calendar startc = Calendar.getInstance();
                        startc.setTime(tempStartDate);
                        TFACLogger.collectionlogger.debug("startDate : " + tempStartDate);
                        startc.add(Calendar.HOUR_OF_DAY, tzdiff);
                        startDate = startc.getTime();
                        TFACLogger.collectionlogger.debug("startDate after applying diff between default and session TZ  : " + startDate);
                    } else if (str.equalsIgnoreCase("-to")) {
                        Date tempEndDate = null;
                        String toDate = null;
                        if (argsForDiagCollect.trim().contains(":") && tempList[i + 2].contains(":")) {
                            toDate = tempList[i + 1] + " " + tempList[i + 2];
                        } else {
                            toDate = tempList[i + 1];
                        }
                        // A literal "null" value leaves endDate unchanged, so the default of now
                        // applies after the loop.
                        if (toDate != null && !toDate.equals("null")) {
                            TFACLogger.collectionlogger.debug("endDateString : " + endDate);
                            tempEndDate = getDateFromString(toDate);

                            TFACLogger.collectionlogger.debug("endDate : " + tempEndDate);
                            int tzdiff = TimeZoneUtil.getDifferenceBetweenDefaultAndSessionTZ();
                            Calendar endc = Calendar.getInstance();
                            endc.setTime(tempEndDate);

                            endc.add(Calendar.HOUR_OF_DAY, tzdiff);
                            endDate = endc.getTime();
                            TFACLogger.collectionlogger.debug("endDate after applying diff between default and session TZ : " + endDate);

                        }
                    } else if (str.equalsIgnoreCase("-copy")) {
                        isSendBackToMaster = true;
                    } else if (str.equalsIgnoreCase("-collectdir")) {
                        collectdirectory = true;
                        List<String> collectDir = new ArrayList<String>();
                        String zipFilesToBeCollected[] = tempList[i + 1].split(",");
                        for (String s : zipFilesToBeCollected) {
                            if (s.trim().contains("ipscoll_" + myHostName) && !isRemoteHost) {
                                collectDir.add(s.trim());
                                TFACLogger.collectionlogger.debug("ipscollDir for master host : " + s.trim());

                            } else if (!s.trim().contains("ipscoll")) {
                                collectDir.add(s.trim());
                            } else if (isRemoteHost) {
                                String ipscolldir = s.trim().replaceAll(host, myHostName);
                                collectDir.add(ipscolldir);
                                TFACLogger.collectionlogger.debug("ipscollDir for remote host : " + ipscolldir);
                            }
                        }
                        if (collectDir.size() > 0) {
                            collectdir = new ArrayList<String>();
                            collectdir = (ArrayList<String>) collectDir;
                        }

                    } else if (str.equalsIgnoreCase("-collectalldirs")) {
                        collectdirectoryOnAll = true;
                    } else if (str.equalsIgnoreCase("-pattern")) {
                        // -pattern takes a comma list of regular expressions, each trimmed;
                        // isFileMatchingPattern later requires a full, case-insensitive match.
                        pattern = new ArrayList<String>();
                        List<String> patternStrList = new ArrayList<String>();
                        String zipFilesToBeCollected[] = tempList[i + 1].split(",");
                        for (String s : zipFilesToBeCollected) {
                            patternStrList.add(s.trim());
                        }
                        if (patternStrList.size() > 0) {
                            pattern = new ArrayList<String>();
                            pattern = patternStrList;
                        }
                        TFACLogger.collectionlogger.debug("pattern: " + pattern);
                    } else if (str.equalsIgnoreCase("-noextra")) {
                        getExtraFiles = false;
                    } else if (str.equalsIgnoreCase("-cores")) {
                        noCore = false;
                    } else if (str.equals("-metadata")) {
                        // Spaces in the JSON travel as _TFAOPSEP_ because the option string is
                        // split on spaces. Invalid JSON is logged and metaEvent stays unset.
                        String jsonStr = tempList[i + 1].replaceAll("_TFAOPSEP_", " ");

                        TFACLogger.collectionlogger.debug("Received metadata :" + jsonStr);
                        if (JSONUtil.isJSONValid(jsonStr)) {
                            metaEvent = JSONUtil.getJSONFields(jsonStr);
                        } else {
                            TFACLogger.collectionlogger.error("JSON :" + jsonStr + " is invalid");
                        }


                    } else if (str.equals("-nologs")) {
                        noLogs = true;
                    }
                }

                // Without an end option the window ends now. A null start is kept and appears as
                // "Not specified" in the info file.
                if (endDate == null) {
                    endDate = Calendar.getInstance().getTime();
                    TFACLogger.collectionlogger.debug("Setting endDate : " + endDate);
                }
                collEntity.setStartTime(startDate);
                collEntity.setEndTime(endDate);
                collEntity.setRequestUser(user);
                // The stored component list is the union of the collection and action component
                // names.
                Set<String> tmp = new HashSet<String>(components.keySet());
                tmp.removeAll(actions.keySet());
                tmp.addAll(actions.keySet());
                collEntity.setComponentList(tmp);
                // A remote host records the node list from -nodelist, which may be null or empty.
                if (isRemoteHost) {
                    collEntity.setNodeList(nodeList);
                }
                collEntity.store();
                TFACLogger.collectionlogger.debug("startDate : " + startDate + " endDate : " + endDate + " zipFileShortName : " + zipFileShortName + " components : " + components + " actions : " + actions + " remoteHosts : " + remoteHosts + " chmNodelist : " + chmNodelist + " isClusterRequest : " + clusterOption + " isTrimOn : " + isTrimOn + " isACRSanitize: " + isACRSanitize + "isACRMask: " + isACRMask + " noCore : " + noCore + " isNologs : " + noLogs + " request user : " + user);
                if (!isRemoteHost) {
                    if (isManualCollection) {
                        diaglogs.writeLog("NOTE : Any file or directory name containing the string .com will be renamed to replace .com with dotcom", true);
                        diaglogs.writeLog("Collection Name : " + zipFileShortName, true);
                    }
                }
                TFACLogger.collectionlogger.debug("clusterRequest: " + clusterOption);
                TFACLogger.collectionlogger.debug("isExadataVM: " + isExadataVM);
                if (isExadataVM) {
                    isSendBackToMaster = true;
                }

                // If CRS is not running here, this host's CHM data has to come from another node,
                // so it joins chmNodelist.
                if (!Utilities.isCRSRunning()) {
                    chmNodelist.add(myHostName.toLowerCase());
                }

                PrintWriter outwriter = null;
                String _trustStore = Properties.trustStore;
                String _trustStorePassword = Properties.trustStorePassword;
                BufferedReader br = null;
                String line = "";
                String status = "DONE";
                CursorConfig cursorConfig = new CursorConfig();
                cursorConfig.setReadUncommitted(true);
                // Each other node is asked "<host>:isCRSRunning", and a reply line of DONE,
                // SUCCESS or FAIL is taken as its status. An unreachable node, or a FAIL reply,
                // adds that node to chmNodelist.
                String request = myHostName + ":isCRSRunning";
                for (String node : remoteHosts) {
                    try {
                        if (!node.equalsIgnoreCase(myHostName)) {
                            TFACLogger.collectionlogger.debug("Making Socket connection to :" + node);
                            SSLSocket clientSocket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), _trustStore, _trustStorePassword);
                            if (clientSocket == null) {
                                chmNodelist.add(node.toLowerCase());
                                continue;
                            }
                            outwriter = new PrintWriter(clientSocket.getOutputStream(), true);
                            outwriter.println(request);

                            br = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                            while ((line = br.readLine()) != null) {
                                if (line.equals("DONE") || line.equals("SUCCESS") || line.equals("FAIL")) {
                                    TFACLogger.collectionlogger.debug("IsCRSRunning in " + node + " : " + line);
                                    status = line;
                                    break;
                                }
                            }
                            br.close();
                            if (!clientSocket.isClosed())
                                clientSocket.close();
                        }
                        if (status.equals("FAIL")) {
                            chmNodelist.add(node.toLowerCase());
                        }
                    } catch (UnknownHostException e) {
                        TFACLogger.collectionlogger.error("DiagCollection : Don't know about host: " + node);
                    } catch (IOException e) {
                        TFACLogger.collectionlogger.error("DiagCollection : Couldn't get I/O for the connection to Host : " + node);
                        TFACLogger.collectionlogger.error("DiagCollection : IOException in getting chmNodelist");
                    } finally {
                        if (null != br)
                            br.close();
                    }
                }
                // With this host in the list, remoteZips forwards the list to a remote node.
                if (chmNodelist.contains(myHostName.toLowerCase())) {
                    getRemoteCHM = true;
                }
                // The initiator of a cluster or isExadataVM request stores a ZipEntity per remote
                // node, sends each node its request carrying that entity's UUID, then starts
                // RemoteCollectionMonitor to feed remote status lines into messageQueue. The
                // monitor starts after all requests are sent and before the local zip is built.
                if ((clusterOption || isExadataVM) && !isRemoteHost) {
                    ZipEntityDA zda = new ZipEntityDA();
                    diaglogs.writeLog("Collecting diagnostics from hosts : " + displayNodeList.toString(), true);
                    for (String node : remoteHosts) {
                        if (!node.equalsIgnoreCase(myHostName)) {
                            String displayNode = StringUtil.getReplacementFor(node);
                            // The remote zip name is built from StringUtil.getReplacementFor and
                            // the shared zip name, the same parts a remote host uses for its own
                            // zip name.
                            ZipEntity ze = new ZipEntity(displayNode + "." + zipFileShortName, displayNode + "." + zipFileShortName, node, node, startDate, endDate);
                            ze.setIsRemote(true);
                            ze.setEvents(callingAction.getMetadata());
                            zda.pIdx.put(ze);

                            remoteZips(startDate, endDate, components, actions, node, remoteHosts, isSendBackToMaster, tag, isTrimOn, isACRSanitize, isACRMask, user, logid, trimZipForEvent, getExtraFiles, collectdirectoryOnAll, collectdirectory, collectdir, ze.getUuid(), collectionId, noCore, xmlfilterDocument, xmlType, noLogs);
                        }
                    }
                    messageQueue = new LinkedBlockingQueue<String>(2000);
                    remoteMonitor = new Thread(Thread.currentThread().getThreadGroup(), new RemoteCollectionMonitor(collectionId, messageQueue, remoteHosts), "RemoteMonitor_" + collectionId);
                    TFACLogger.collectionlogger.debug("Starting TFA RemoteMonitor Thread...");
                    remoteMonitor.start();
                }
                // The local zip is built only when this host is among the nodes and the repository
                // has room; a full repository fails the whole action at once.
                if (RepositoryManager.getInstance().isRepositoryOpen()) {
                    if (remoteHosts.contains(myHostName)) {
                        // zipFilesForDate's parameter names differ from these values: it receives
                        // user as dirPattern, the CHM dates as extraStartDate and extraEndDate,
                        // collectdir as dirsToCollectAll, isRemoteHost as remoteMonitor, host as
                        // masterAddress, noCore as identifyFlag, nodeAndComponentList as
                        // excludedItems, xmlFile as collectTag and noLogs as dummyCollection.
                        String rtn = zipFilesForDate(startDate, endDate, uuid, components, actions, tag, isTrimOn, isACRMask, isACRSanitize, user, chmosStartDate, chmosEndDate, trimZipForEvent, getExtraFiles, forDiagcollectScript, collectdirectoryOnAll, collectdir, collectdirectory, isRemoteHost, host, noCore, nodeAndComponentList, xmlfilterDocument, xmlFile, noLogs);
                        // A "Failed..." result fails the action. A remote host also reports it and
                        // stops, while the initiator goes on to wait for remote hosts.
                        if (rtn.startsWith("Failed")) {
                            String failMessage = rtn.replace("Failed", "");
                            diaglogs.writeLog(replacedHostName + ":Failed -" + failMessage, false);
                            callingAction.setActionFailed(failMessage);
                            callingAction.store();
                            TFACLogger.collectionlogger.info("DiagCollection " + callingAction.getActionStatus());
                            if (isRemoteHost) {
                                sendRequestToMaster(myHostName + ":remotediagmonitor:" + collectionId + ":" + rtn, host);
                                return;
                            }
                        }
                    }

                } else {
                    TFACLogger.collectionlogger.info("Repository is full and closed.");
                    diaglogs.writeLog("Repository is full and closed", true);
                    callingAction.setActionFailed("Repository is full and closed in node " + myHostName);
                    callingAction.store();
                    if (isRemoteHost) {
                        sendRequestToMaster(myHostName + ":remotediagmonitor:" + collectionId + ":Failed Repository is full and closed in node " + myHostName, host);
                    }
                    return;
                }
                // -sr uploads only the main zip, not the numbered parts; a nonzero exit code is
                // logged but does not fail the action.
                if (null != srNumber) {
                    int exitcode = 0;
                    try {
                        // The upload path is built like getTargetName's main zip path, with the
                        // tag as subdirectory.
                        String uploadFile = RepositoryManager.getInstance().getDirectory() + File.separator + tag + File.separator + replacedHostName + "." + zipFileShortName;
                        TFACLogger.collectionlogger.info("Uploading file " + uploadFile + " to SR - " + srNumber);
                        diaglogs.writeLog("Uploading collection to SR - " + srNumber, true);
                        SRUpload uploadobj = new SRUpload(Properties.ahfHome);
                        uploadobj.sr = srNumber;
                        uploadobj.fileToUpload = uploadFile;
                        exitcode = uploadobj.upload();
                        if (exitcode == 0) {
                            TFACLogger.collectionlogger.info("Finished uploading collection to the SR - " + srNumber);
                            diaglogs.writeLog("Successfully uploaded collection to SR", true);
                        } else {
                            TFACLogger.collectionlogger.error("Failed to upload file - " + uploadFile);
                            diaglogs.writeLog("Failed to upload collection to SR", true);
                        }
                    } catch (Exception e) {
                        TFACLogger.collectionlogger.error("Failed to upload collection to MOS - " + zipFileShortName);
                        e.printStackTrace();
                    }
                }
                // without an explicit redaction option the global redact setting applies
                if (!isACRSanitize && !isACRMask) {
                    if (Global.redact.toLowerCase().contentEquals("sanitize")) {
                        isACRSanitize = true;
                    } else if (Global.redact.toLowerCase().contentEquals("mask")) {
                        isACRMask = true;
                    }
                }
                // && binds tighter than ||, so redaction is considered when this is a manual
                // collection whose tag does not start with auto_srdc, or when envType is anything
                // other than "ATP".
                if (isManualCollection && !(tag != null && tag.toLowerCase().startsWith("auto_srdc")) || !Properties.envType.equals("ATP")) {
                    String acrDir = Properties.ahfHome + File.separator + "common" + File.separator + "acr";
                    String acrHome = acrDir + File.separator + "acr_home";
                    // Redaction needs acr_home to exist, and -sanitize wins when both options are
                    // set.
                    if ((isACRSanitize || isACRMask) && (new File(acrHome).exists())) {
                        diaglogs.writeLog("Redacting the collection...", true);
                        TFACLogger.collectionlogger.info("Redacting the collection - " + zipFileShortName);
                        String finalZipName = RepositoryManager.getInstance().getDirectory() + File.separator + tag + File.separator + replacedHostName + "." + zipFileShortName;
                        try {
                            //call redact perl scripts
                            String _script = Properties.tfaHome + File.separator + "bin" + File.separator + "tfa_runacr.pl";
                            String _option = "-mask";
                            if (isACRSanitize) {
                                _option = "-sanitize";
                            } else if (isACRMask) {

                                _option = "-mask";
                            }

                            TFACLogger.collectionlogger.info("Redaction Script: " + _script + " Options: " + _option);
                            Runtime runtime = Runtime.getRuntime();
                            java.lang.Process process = null;
                            // The script edits the main zip in place. The arguments go to exec as
                            // an array, so no shell is involved.
                            process = runtime.exec(new String[]{Properties.getPerlPath(), _script, _option, "-ahf_home", Properties.ahfHome, "-i", finalZipName});
                            BufferedReader processOutStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
                            BufferedReader processErrStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                            String tmpline;
                            // Standard output is drained fully before standard error. The exit
                            // code then decides which result is written to the log, and neither
                            // result changes the action status.
                            while ((tmpline = processOutStream.readLine()) != null) {
                                TFACLogger.collectionlogger.debug("Redaction output - " + tmpline);
                            }
                            while ((tmpline = processErrStream.readLine()) != null) {
                                TFACLogger.collectionlogger.error("Redaction error - " + tmpline);
                            }
                            if (process.waitFor() == 0) {
                                diaglogs.writeLog("Successfully redacted the collection", true);
                            } else {
                                diaglogs.writeLog("Failed to redact the collection", true);
                            }

                        } catch (Exception e) {
                            TFACLogger.collectionlogger.error("Failed to redact collection - " + e.getMessage());
                        }
                    }
                } else {
                    diaglogs.writeLog("Not Redacting this Auto Collection on ATP ENV...", true);
                }
                // A non-receiver node with a registered receiver sends the main zip to every
                // receiver group in turn.
                if (!Properties.getTFARunMode().equals("receiver")) {
                    if (TFAReceiverManager.isReceiverRegistered()) {
                        String _fileToSend = RepositoryManager.getInstance().getDirectory() + File.separator + tag + File.separator + replacedHostName + "." + zipFileShortName;
                        TFACLogger.collectionlogger.debug("Manual/AutoDiagCollect File to Send:" + _fileToSend);
                        List<String> myList = new ArrayList<String>();
                        // Each group goes to sendToReciever, which looks up the receiver for that
                        // topic.
                        List<String> groups = TFAReceiver.getGroups();
                        TFACLogger.collectionlogger.debug("Diagcollect: groups " + groups);
                        for (int i = 0; i < groups.size(); i++) {
                            TFACLogger.collectionlogger.info("Sending collection to group " + groups.get(i));
                            sendToReciever(myHostName, _fileToSend, groups.get(i));
                        }
                    }
                }
                // The PAR upload is given the field target, which holds the path of the last part
                // written.
                if (preAuthRequestURL != null) {
                    new UploadCollection(collectionId, target, "PAR", preAuthRequestURL).start();
                }
                // The Global.ossUrl upload uses targetName, the main zip path, and the exit code
                // is stored with the upload record.
                if (Global.ossUrl != null && !Global.ossUrl.isEmpty() && !Global.ossUrl.equals("null")) {
                    int u2oexit = Utilities.upload_to_OSS(targetName);
                    UploadCollection upload = new UploadCollection(collectionId, targetName, Global.ossType, Global.ossUrl);
                    upload.setExitCode(u2oexit);
                    upload.store();

                }

                // A remote host with -copy and its own repository announces the finished zip as
                // "donebuildingremotezip <uuid> <zip bytes> <info bytes> <log bytes> <logid>
                // <tag>". When parts exist, the part count and each part's size follow, such as "
                // 2 5000000000 1200000".
                if (isRemoteHost && isSendBackToMaster && !isSharedRepo) {
                    TFACLogger.collectionlogger.debug("Send back to master : " + host);
                    // The reported size is the main zip's: in the tag directory with a tag,
                    // otherwise in the repository root.
                    File topNode = new File(RepositoryManager.getInstance().getDirectory() + File.separator + replacedHostName + "." + zipFileShortName);
                    if (tag != null) topNode = new File(RepositoryManager.getInstance().getDirectory() + File.separator + tag + File.separator + replacedHostName + "." + zipFileShortName);
                    File collectionText = new File(topNode.getAbsolutePath() + ".txt");
                    File diagLogFile = new File(diaglogs.getDiagLog());
                    String remoteStatus = myHostName + ":remotediagmonitor:" + collectionId + ":donebuildingremotezip " + uuid + " " + topNode.length() + " " + collectionText.length() + " " + diagLogFile.length() + " " + logid + " " + tag;
                    if (additionalZipCounter > 0) {
                        String collectExtraFILES = "";
                        for (int i = 1; i < zipSizes.size(); i++) {
                            collectExtraFILES = collectExtraFILES + " " + zipSizes.get(i);
                        }
                        collEntity.setAdditionalZipCounter(additionalZipCounter);
                        collEntity.setZiplist();
                        collEntity.store();
                        remoteStatus = myHostName + ":remotediagmonitor:" + collectionId + ":donebuildingremotezip " + uuid + " " + topNode.length() + " " + collectionText.length() + " " + diagLogFile.length() + " " + logid + " " + tag + " " + additionalZipCounter + collectExtraFILES;
                    }
                    sendRequestToMaster(remoteStatus, host);

                }

                // A remote host's last status line is "Completed", sent after any send-back
                // message above.
                if (isRemoteHost) {
                    sendRequestToMaster(myHostName + ":remotediagmonitor:" + collectionId + ":" + "Completed", host);
                }
                // A status already starting with "FAILED-" is kept; otherwise the action is marked
                // complete before the wait for remote hosts.
                if (callingAction.getActionStatus().startsWith("FAILED-") == false) {
                    callingAction.setActionComplete();
                    callingAction.store();
                }
                // The initiator waits while RemoteCollectionMonitor is alive or its queue holds
                // lines. poll returns at once, and the idle limit is 30 minutes when this host
                // made extra parts and 60 otherwise, restarting with every message.
                if (remoteMonitor != null) {

                    if (remoteMonitor.isAlive() || !messageQueue.isEmpty())
                        diaglogs.writeLog("Remote Collection in Progress...", true);
                    long startTime = Calendar.getInstance().getTimeInMillis();
                    long timeElapsed = 0;

                    while ((remoteMonitor.isAlive() || !messageQueue.isEmpty())) {
                        String remoteStatus = messageQueue.poll();

                        if (remoteStatus != null) {
                            startTime = Calendar.getInstance().getTimeInMillis();
                            TFACLogger.collectionlogger.debug("remoteStatus: " + remoteStatus);
                            // Final remote results contain "Failed" or "Completed". Each one is
                            // logged as a summary line and, with -par, appended as a JSON entry
                            // whose fileName is the first '!' field plus the zip name.
                            if (remoteStatus.contains("Failed") || remoteStatus.contains("Completed")) {
                                diaglogs.writeLog("Summary!" + remoteStatus, true);

                                if (writer != null) {
                                    if (startDiagcollectLogs) {
                                        writer.write("[ {\n");
                                        startDiagcollectLogs = false;
                                    } else {
                                        writer.write("}, {\n");
                                    }
                                    writer.write("  \"fileName\" : \"" + remoteStatus.split("!")[0].trim() + "." + zipFileShortName + "\",\n");
                                    writer.write("  \"description\" : \"" + tag + "\"\n");
                                }
                            }
                        }
                        timeElapsed = (Calendar.getInstance().getTimeInMillis() - startTime) / 60000;
                        //make it 60min if no additional zip is collected
                        long timelimit = 30;
                        if (additionalZipCounter == 0)
                            timelimit = 60;
                        if (timeElapsed > timelimit) {
                            diaglogs.writeLog("Failed to get remote collection status.", false);
                            break;
                        }
                    }
                }


                TFACLogger.collectionlogger.debug("Is SRDC :" + is_srdc);
                // Analysis runs on the initiator for SRDC collections with Global.analyze on, or
                // whenever -analyze was given, and it needs srdcNames set by readDocumentFile.
                if ((is_srdc && Global.analyze) || analyze) {
                    if (host.equals(myHostName)) {
                        if (null != srdcNames) {
                            if (srdcNames.isEmpty() == false) {
                                diaglogs.writeLog("Analyzing collections ...", true);
                                Long currentTime = System.currentTimeMillis();
                                String zipName = zipFileShortName.replace(".zip", "");
                                // targetName is the main zip, and its parent, the tag directory,
                                // is where the analyzer reads and where its results are copied.
                                File zipfile = new File(targetName);
                                String collectionDir = zipfile.getParent();
                                // Only the first comma-separated SRDC name is analysed.
                                String srdcFlag = srdcNames.split(",")[0];
                                TFACLogger.collectionlogger.debug("srdcFlagValue " + srdcFlag);
                                String[] args = {"--srdc=" + srdcFlag, "--diagDirs=" + collectionDir};
                                AnalyzersFactory factory = AnalyzersFactory.instance();
                                try {
                                    Analyzer analyzer = factory.getAnalyzer(Analyzer.ANALYZER_NAME.DT_ANALYZER);
                                    try {
                                        analyzer.execute(args, false);
                                        TFACLogger.collectionlogger.debug("analyzer.foundResolutions() = " + analyzer.foundResolutions());
                                        analyzer.getResults().forEach((types, outputFile) -> {
                                            String fileName = outputFile.getName(outputFile.getNameCount() - 1).toString();
                                            Path finalOutputFile = Paths.get(collectionDir, fileName);
                                            try {
                                                TFACLogger.collectionlogger.debug("Results of format " + types + " available at " + outputFile);
                                                Files.copy(outputFile, finalOutputFile, StandardCopyOption.REPLACE_EXISTING);
                                            } catch (Exception e) {
                                                TFACLogger.collectionlogger.error("failed to copy " + outputFile + " to " + finalOutputFile + ". exptn msg: " + e.getMessage());
                                                e.printStackTrace();
                                            }
                                            TFACLogger.collectionlogger.debug("Results of format " + types + " available at " + finalOutputFile);
                                        });
                                    } catch (Throwable throwable) {
                                        if (analyzer != null) {
                                            try {
                                                analyzer.close();
                                            } catch (Throwable throwable2) {
                                                throwable.addSuppressed(throwable2);
                                            }
                                        }
                                        throw throwable;
                                    }
                                    if (analyzer != null) {
                                        analyzer.close();
                                    }
                                } catch (Exception e) {
                                    TFACLogger.collectionlogger.error("Exception while calling analyzer. mesg:" + e.getMessage());
                                    e.printStackTrace();
                                }
                                File tresults = new File(collectionDir + File.separator + "results.txt");
                                File jresults = new File(collectionDir + File.separator + "results.json");
                                // Both the text and the JSON result must exist. The text is echoed
                                // to the collection log, and both files go into the main zip's
                                // root.
                                if (tresults.exists() && jresults.exists()) {
                                    BufferedReader br1 = new BufferedReader(new FileReader(tresults));
                                    String results = "\n";
                                    String tmpline;
                                    while ((tmpline = br1.readLine()) != null) {
                                        results = results + tmpline + "\n";
                                    }
                                    br1.close();
                                    diaglogs.writeLog(results, true);
                                    addResultFileToZip(zipfile, tresults, jresults);
                                }

                                Long diffTime = System.currentTimeMillis() - currentTime;
                                diaglogs.writeLog("Total time taken to run Analyzer: " + diffTime / 1000 + "s", false);
                            }
                        }
                    }
                }
                // The initiator's summary becomes "<masked host>!<zip size>!<seconds>s!<status>",
                // such as "node1!12MB!34s!Completed"; when no local zip was built it reads
                // "node1!!Completed".
                if(!isRemoteHost){
                    String rtn = "Completed";
                    if(callingAction.getActionStatus().startsWith("FAILED-")){
                        rtn = "Failed";
                    }
                    localSummary = replacedHostName + "!" + localSummary + "!" + rtn;
                    diaglogs.writeLog("Summary!" + localSummary, true);
                    diaglogs.writeLog("Completed collection of zip files.", true);
                }
                TFACLogger.collectionlogger.debug("DiagCollection[" + myHostName + "]: Completed diag collection");
                // The local entry ends the JSON array: "[ {" starts it when no remote entry came
                // first, "}, {" separates it otherwise, and "} ]" closes it before the list file
                // is uploaded.
                if (writer != null) {
                    if (startDiagcollectLogs) {
                        writer.write("[ {\n");
                    } else {
                        writer.write("}, {\n");
                    }
                    writer.write("  \"fileName\" : \"" + replacedHostName + "." + zipFileShortName + "\",\n");
                    writer.write("  \"description\" : \"" + tag + "\"\n");
                    writer.write("} ]\n");
                    writer.close();
                    UploadCollection parCandidate = new UploadCollection(collectionId, summaryFileName, "PAR", preAuthRequestURL);
                    parCandidate.start();
                }
                try {
                    // Automatic collections on ADE nodes hand the directory to the configured ADE
                    // user instead.
                    if (!isManualCollection && Properties.nodeType.equals("ADE") && Properties.adeUser != null) {
                        user = Properties.adeUser;
                    }
                    if (!user.equals("root") && !Properties.isWindows()) {
                        String cmd = "";
                        String[] cmdArgs;
                        String groupName = FileHelper.getGroupName(user);
                        if (groupName != null && groupName.length() > 0) {
                            cmd = "chown -R " + user + ":" + groupName + " " + repositoryDir + tag;
                            cmdArgs = new String[]{"chown", "-R", user + ":" + groupName, repositoryDir + tag};
                        } else {
                            cmd = "chown -R " + user + " " + repositoryDir + tag;
                            cmdArgs = new String[]{"chown", "-R", user, repositoryDir + tag};
                        }
                        TFACLogger.collectionlogger.debug("Running chown command : " + cmd);
                        java.lang.Process p = Runtime.getRuntime().exec(cmdArgs);
                        p.waitFor();
                    }
                    FileHelper.changePermission("0700", repositoryDir + File.separator + tag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (InterruptedException ie) {
            // An interrupt anywhere in the filter path fails the action as INTERRUPTED and tells
            // the initiator when this host is remote.
            TFACLogger.collectionlogger.error("DiagCollection: " + collectionId + " Interrupted");
            callingAction.setActionFailed("INTERRUPTED");
            callingAction.store();
            if (isRemoteHost) {
                sendRequestToMaster(myHostName + ":remotediagmonitor:" + collectionId + ":Failed Collection Interrupted", host);
            }
            diaglogs.writeLog("Failed Collection in " + myHostName, true);
        } catch (Exception e) {
            // Any other exception fails the action with its message and reports a failure to the
            // initiator when this host is remote.
            e.printStackTrace();
            TFACLogger.collectionlogger.error("DiagCollection: " + collectionId + " Exception " + e.getMessage());
            callingAction.setActionFailed("Collection: " + collectionId + " Exception " + e.getMessage());
            callingAction.store();
            if (isRemoteHost) {
                sendRequestToMaster(myHostName + ":remotediagmonitor:" + collectionId + ":Failed Exception in Collection", host);
            }
            diaglogs.writeLog("Failed Collection in " + myHostName + " : " + e.getMessage(), true);
        } finally {
            // The PAR writer is closed on every exit path, including the early returns inside the
            // try.
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
        }
        // An inventory that was aborted while the collection ran is restarted here on a new
        // thread, registered in Global before it starts.
        if (Global.inventoryAborted) {
            Action inventoryAction = new Action("runinventory", myHostName, "DiagCollectionThread", "");
            TFAInventoryManager inventoryManager = new TFAInventoryManager(inventoryAction);
            Thread inventoryThread = new Thread(inventoryManager, "InventoryThread");

            Global.inventoryManagerThread = inventoryManager;
            Global.inventoryThread = inventoryThread;

            Global.inventoryAborted = false;
            TFACLogger.collectionlogger.debug("Inventory Thread resuming on Host : " + myHostName);
            inventoryThread.start();
        }
    }


	/**
	 * Holds this object's monitor through the one-second pause after starting the inventory
	 * thread, so concurrent callers on the same instance are serialized and each waits about a
	 * second.
	 */
	public synchronized void startDiagInventoryThread(Action action) {

		(new Thread(new TFAInventoryManager(action), "Inventory_" + this.collectionId)).start();
		try {
			// An interrupt during the pause is swallowed and the thread's interrupt flag is not
			// restored.
			Thread.sleep(1000L);
		} catch (InterruptedException ex) {
        }
	}

	/**
	 * Sends "<host>:startdiagcollection:<args>" to every other stored host that the arguments
	 * select. It is used by the whole-inventory path, and no reply is read.
	 */
	private void runRemoteDiagCollection(String collectionArgs) {
        PrimaryIndex<?, TFAHost> allTFAHosts = DbManager.getInstance().getAllEntities(TFAHost.class);
			
			// Berkeley DB JE cursors must be closed, so the finally block closes this one even
			// when a ThreadInterruptedException is rethrown.
			EntityCursor<TFAHost> hostsCursor = null;
			try {
				hostsCursor = allTFAHosts.entities();
				for (TFAHost host : hostsCursor)
				{
					// The local host is always skipped. Other hosts are targeted when the
					// arguments contain "-node all" or their trimmed hostname.
					if (!host.getHostname().trim().equals(this.myHostName) && (
					collectionArgs.contains("-node all") || collectionArgs.contains(host.getHostname().trim()))) {
					// Request format is "<localhost>:startdiagcollection:<args>", sent as a single
					// line.
					String remoteRequest = this.myHostName + ":startdiagcollection:" + collectionArgs;
				
				
					TFACLogger.collectionlogger.debug("Remote request  : " + remoteRequest);
					TFACLogger.collectionlogger.debug("Making Socket connection to :" + host.getHostname());
				
					String trustStorePath = Properties.trustStore;
					String trustStorePassword = Properties.trustStorePassword;
					SSLSocket sslSocket = null;
					try {
						sslSocket = SocketManager.getSecureSocketConnection(host.getHostname().trim(), Global.getSocketPort(), trustStorePath, trustStorePassword);
				
						if (sslSocket == null) {
							TFACLogger.collectionlogger.debug("Unable to connect to " + host);
						} else {
							// This PrintWriter shadows the zip field out. Autoflush pushes the
							// line out before the socket is closed; no reply is read.
							PrintWriter out = new PrintWriter(sslSocket.getOutputStream(), true);
							out.println(remoteRequest);
							if (!sslSocket.isClosed()) {
								sslSocket.close();
							}
						} 
					} catch (IOException e) {
							TFACLogger.collectionlogger.error("DiagCollection : IOException while sending remote diagcollection request to " + host);
					} catch (com.sleepycat.je.ThreadInterruptedException e) {
							TFACLogger.collectionlogger.error("DiagCollection : ThreadInterruptedException while sending remote diagcollection request to " + host);
							// Interrupts are rethrown rather than logged so the caller stops
							// sending further requests.
							throw e;
					} catch (Exception e) {
							TFACLogger.collectionlogger.error("DiagCollection : Exception while sending remote diagcollection request to " + host + " " + e.getMessage());
					}
				
				}
			  }	
			}
			finally {
				if (null != hostsCursor)
					hostsCursor.close();
			}		
         }

	private Date getTimestampFromFlags(String flags) {
		Date timestamp = null;
		// A single-space split means repeated spaces leave empty tokens between words.
		String[] tokens = flags.split(" ");
		String dateString = null;

		for (int i = 0; i < tokens.length; i++) {
			// The last "-for" wins. A second token is appended as the time only when it contains
			// ':'. For example, "-for Mar/05/2024 10:00" yields "Mar/05/2024 10:00". With no
			// "-for", the result is null.
			if (tokens[i].equalsIgnoreCase("-for"))
				if (flags.contains(":") && tokens[i + 2].contains(":")) {
					dateString = tokens[i + 1] + " " + tokens[i + 2];
				} else {
					dateString = tokens[i + 1];
				}
		}
		
		if (dateString != null) {
			// StringUtil.getDateFromString, not this class's getDateFromString, parses the result.
			timestamp = StringUtil.getDateFromString(dateString);
		}
		return timestamp;
	}
	/**
	 * The token is returned as typed, with no ".zip" added and no handling of spaces.
	 */
	private String getOutFileFromFlags(String flags) {
		String outFile = null;
		String[] tokens = flags.split(" ");
		for (int i = 0; i < tokens.length; i++) {
			// The last "-z" wins; null when the flag is absent.
			if (tokens[i].equalsIgnoreCase("-z")) {
				outFile = tokens[i + 1];
			}
		}
  return outFile;
	}
	/**
	 * Turns the component flags into the two maps and an inventory XML. For "-database orcl" the
	 * flag becomes "-rdbms", buildComponentList stores key "rdbms" with ["orcl"], and the XML
	 * gains a component named RDBMS with a database subcomponent "orcl".
	 */
	private String getArgumentsForInventory(String componentsList, Map<String, List<String>> allComponents, Map<String, List<String>> optSubComponents, String xmlBlob) {
		String xmlString = xmlBlob;
		String[] tokens = componentsList.trim().split(" ");
		for (int i = 0; i < tokens.length; i++) {
			String tempItem = tokens[i].trim();
			String nextItem = null;
			// Components named "database" are passed on as "rdbms".
			if (tempItem.contains("database")) {
				tempItem = tempItem.replace("database", "rdbms");
			}
			// Each token is passed with the token after it, or null for the last one.
			if (i < tokens.length - 1) {
				nextItem = tokens[i + 1];
			}
			// Every token is offered to buildComponentList, values included; a value that does not
			// start with '-' matches no component flag and adds nothing.
			buildComponentList(tempItem, allComponents, optSubComponents, nextItem);
		}

		// An existing closing tag is stripped so new components land inside the same element, and
		// it is re-added at the end.
		if (xmlString.contains("</components>")) {
			xmlString = xmlString.replace("</components>", "");
		} else {
			// With no closing tag the opening tag is appended to xmlBlob, so an empty xmlstring
			// becomes "<components>" before the components are added.
			xmlString = xmlString + "<components>";
		}

		for (String key : allComponents.keySet()) {
			if (allComponents.get(key) != null) {
				for (String subcomponent : allComponents.get(key)) {
					String subcomponent_values = subcomponent;
					// "db~i1~i2" produces two components, each with database "db" and one
					// instance. A value without '~' produces a database-only component.
					if (subcomponent.contains("~")) {
						String[] results = subcomponent.split("~");
						if (results != null && results.length > 0) {
							String db = results[0];
							for (int count = 1; count < results.length; count++) {
								String inst = results[count];
								xmlString = xmlString + "<component><name>" + key.toUpperCase() + "</name>";
								xmlString = xmlString + "<sub-components>";
								xmlString = xmlString + "<subcomponent name=\"database\">";
								xmlString = xmlString + db + "</subcomponent>";
								xmlString = xmlString + "<subcomponent name=\"instance\">";
								xmlString = xmlString + inst + "</subcomponent>";
								xmlString = xmlString + "</sub-components>";
								xmlString = xmlString + "</component>";
							}
						}
					} else {
						xmlString = xmlString + "<component><name>" + key.toUpperCase() + "</name>";
						xmlString = xmlString + "<sub-components>";
						xmlString = xmlString + "<subcomponent name=\"database\">";
						xmlString = xmlString + subcomponent_values + "</subcomponent>";
						xmlString = xmlString + "</sub-components>";
						xmlString = xmlString + "</component>";
					} 
				} 
			} else {
				xmlString = xmlString + "<component><name>" + key.toUpperCase() + "</name>";
				xmlString = xmlString + "</component>";
			}
		} 
		if (Properties.getInstance().getNodeType().equalsIgnoreCase("CELL")) {
			xmlString = xmlString + "<component><name>CELL</name>";
			xmlString = xmlString + "</component>";
			
			// Adds CELL to the caller's map as well as to the XML.
			allComponents.put("CELL", null);
		}

		if (!xmlString.contains("</components>")) {
			xmlString = xmlString + "</components>";
		}

		return xmlString;
  }

	/**
	 * Parses a user or remote date string into a Date in the JVM default zone. Accepted forms are
	 * dotted "MM.dd.yyyy.HH.mm", dashed "yyyy-MM-dd" with or without a time, and slashed
	 * "MM/dd/yyyy" with or without a time, where the month may be a number or a three-letter name.
	 */
	private Date getDateFromString(String timeString) {
		String tmpString = null;
		// Runs of whitespace collapse to one space first, so "2024-03-05   10:15" still splits
		// into a date part and a time part.
		timeString = timeString.trim().replaceAll("\\s+", " ");
		// tokens end up ordered as month, day, year, then optional hour, minute, second
		String[] tokens = null;
		if (timeString.contains(".")) {
			// Dots split into month, day, year, hour and minute, which is the form remoteZips
			// sends, so "03.05.2024.10.15" is 5 March 2024 10:15:00.
			tokens = timeString.split("\\.");
		} else if (timeString.contains("-") && timeString.contains(":")){
		String[] bothtokens = timeString.split(" ");
		if (bothtokens.length > 1) {
			String[] datetokens = bothtokens[0].trim().split("-");
			String[] timetokens = bothtokens[1].trim().split(":");
			tokens = new String[datetokens.length + timetokens.length];
			// Year-first dates are reordered. For example, "2024-03-05 10:15:30" becomes [03, 05,
			// 2024, 10, 15, 30], which is March 5 2024 10:15:30.
			tokens[0] = datetokens[1].trim();
			tokens[1] = datetokens[2].trim();
			tokens[2] = datetokens[0].trim();
			for (int i = 0; i < timetokens.length; i++) {
				tokens[datetokens.length + i] = timetokens[i].trim();
			}
		} 
		} else if (timeString.contains("-")) {
			// A date-only dash form is reordered the same way, so "2024-03-05" gives [03, 05,
			// 2024] at midnight.
			tokens = timeString.split("-");
			tmpString = timeString;
			tokens = new String[tokens.length];
			tokens[0] = tmpString.split("-")[1].trim();
			tokens[1] = tmpString.split("-")[2].trim();
			tokens[2] = tmpString.split("-")[0].trim();
		} else if (timeString.contains("/") && timeString.contains(" ")){
				// Slash forms keep their order, so "Mar/05/2024 10:15:30" gives [Mar, 05, 2024,
				// 10, 15, 30].
				String[] bothtokens = timeString.split(" ");
		if (bothtokens.length > 1) {
			String[] datetokens = bothtokens[0].trim().split("/");
			String[] timetokens = bothtokens[1].trim().split(":");
			tokens = new String[datetokens.length + timetokens.length];
			for (int i = 0; i < datetokens.length; i++) {
				tokens[i] = datetokens[i].trim();
			}
			for (int i = 0; i < timetokens.length; i++) {
				tokens[datetokens.length + i] = timetokens[i].trim();
			}
		} 
		} else if (timeString.contains("/")){
			tokens = timeString.split("/");
		} else {
			// A string with no '.', '-' or '/' is rejected with EmptyStackException, the same
			// exception used for missing day or year; callers must treat it as a parse failure.
			throw new EmptyStackException();
		}

		int month = 0;
		int year = 0;
		int date = 0;
		int hour = 0;
		int minute = 0;
		int second = 0;


		Calendar cal = Calendar.getInstance();
		if (tokens.length > 0) {

				String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

				String[] lowercmonths = { "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" };

				List<String> mFullform = Arrays.asList(months);
				List<String> mShortform = Arrays.asList(lowercmonths);
			// Month names match case-insensitively and give 0..11; numeric months are 1-based and
			// get one subtracted.
			if (mShortform.contains(tokens[0].toLowerCase())) {
				month = mShortform.indexOf(tokens[0].toLowerCase());
			} else {
				// A token that is neither a month name nor a number throws NumberFormatException,
				// which this method does not catch.
				month = (new Integer(tokens[0])).intValue() - 1;
			}

			// A numeric month outside 1 to 12 gives an index outside the list, so get throws;
			// "13/05/2024" fails here.
			TFACLogger.collectionlogger.debug("Setting Month to " + mFullform.get(month));
			if (tokens.length > 1) {
				date = (new Integer(tokens[1])).intValue();
				TFACLogger.collectionlogger.debug("Setting Day to " + tokens[1]);
				if (tokens.length > 2) {
					year = (new Integer(tokens[2])).intValue();
					
					// Two-digit years below 30 are treated as 20xx, so "24" becomes 2024. A year
					// of 30 or more is left as given.
					if (year < 30) {
						year += 2000;
					}
					TFACLogger.collectionlogger.debug("Setting Year to " + year);
					if (tokens.length > 3 && tokens[3] != null) {
						TFACLogger.collectionlogger.debug("Setting Hour to " + tokens[3]);
						hour = (new Integer(tokens[3])).intValue();
					}
					if (tokens.length > 4 && tokens[4] != null) {
						TFACLogger.collectionlogger.debug("Setting Minute to " + tokens[4]);
						minute = (new Integer(tokens[4])).intValue();
					}
					if (tokens.length > 5 && tokens[5] != null) {
						TFACLogger.collectionlogger.debug("Setting Second to " + tokens[5]);
						second = (new Integer(tokens[5])).intValue();
					}


					// Calendar field numbers: 2 is MONTH, 5 is DAY_OF_MONTH, 1 is YEAR, 11 is
					// HOUR_OF_DAY, 12 is MINUTE and 13 is SECOND. Milliseconds keep the current
					// time's value.
					cal.set(2, month);
					cal.set(5, date);
					cal.set(1, year);
					cal.set(11, hour);
					cal.set(12, minute);
					cal.set(13, second);
				} else {
					TFACLogger.collectionlogger.info("NO YEAR FOUND***");
					throw new EmptyStackException();
				} 
			} else {
				TFACLogger.collectionlogger.info("NO DAY FOUND***");
				throw new EmptyStackException();
			} 
		} else {
			TFACLogger.collectionlogger.info("NO MONTH FOUND***");
			throw new EmptyStackException();
		} 
		return cal.getTime();
	}

	/**
	 * Finds ADR incidents through the index search, keeps those strictly inside the window and,
	 * when rdbms databases were named, those databases only, then zips each incident file under
	 * srcFileName as host prefix. destFileName receives masked copies. Exceptions end in the outer
	 * catch, which prints them, so none reaches the caller.
	 */
	private void addAdrIncidentFilesToZip(Map<String, List<String>> optSubComponents, Date cutoffFrom, Date cutoffTo, String srcFileName, String destFileName) {
		try {
			// The rdbms list names the databases to keep; null keeps incidents from every
			// database.
			List<String> optionalArgs = optSubComponents.get("rdbms");

			List<String> filesInRange = new ArrayList<>();
			// Index timestamps look like "20240305101530123", ending in milliseconds.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");


			String jsonInput = "{\"data_type\":\"event\", \"name\":\"Incident\"}";
			// The search asks the index under the output directory for all fields of events named
			// Incident.
			String[] jsonArg = new String[8];
			jsonArg[0] = "-tfahome";
			jsonArg[1] = Properties.tfaHome;
			jsonArg[2] = "-indexloc";
			jsonArg[3] = Properties.outputDir + File.separator + "index";
			jsonArg[4] = "-json";
			jsonArg[5] = jsonInput;
			jsonArg[6] = "-fields";
			jsonArg[7] = "all";
			TFACLogger.collectionlogger.debug("Inside addAdrIncidentFilesToZip : indexSearch : ARGS: " + String.join(" ", (CharSequence[]) jsonArg));

			String result = null;
			try {
			result = TFAIndexSearcher.indexSearch(jsonArg);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			TFACLogger.collectionlogger.debug("Inside addAdrIncidentFilesToZip : indexSearch : RESULT: " + result);
			List<?> resmap = null;

					if (result != null)
			resmap = TFAIndexUtils.parseJSONToHash(result);

			if (resmap != null) {
				try {
				for (int x = 0; x < resmap.size(); x++) {
			
					// The path is the second ':' field. When that field reads "incident details",
					// the path is the third field instead.
					String[] tempToken = ((String)((HashMap)resmap.get(x)).get("content")).split(":");
					String file = tempToken[1].trim();
					if (tempToken[1].trim().toLowerCase().contains("incident details")) {
						file = tempToken[2].trim();
					}

					Date tmpDate = dateFormatter.parse((String)((HashMap)resmap.get(x)).get("timestamp"));
					String component = (String)((HashMap)resmap.get(x)).get("component");
					String database = (String)((HashMap)resmap.get(x)).get("database");

					TFACLogger.collectionlogger.debug("Comparing ADR incident time : " + tmpDate + " with : " + cutoffFrom + " and " + cutoffTo);

					// Both ends of the range are exclusive; an incident stamped exactly at a
					// cutoff is skipped.
					if (tmpDate.after(cutoffFrom) && tmpDate.before(cutoffTo)) {
						TFACLogger.collectionlogger.debug("Collecting incident with component : " + component);
						TFACLogger.collectionlogger.debug("Comparing incident database : " + database + " with " + optionalArgs);
						// No rdbms options means incidents from every database are taken.
						// Otherwise the database name must appear in the options in all-lower or
						// all-upper case.
						if (optionalArgs == null) {
							filesInRange.add(file);
							
						} else if (optionalArgs.contains(database.toLowerCase()) || optionalArgs.contains(database.toUpperCase())) {
							filesInRange.add(file);
							
						} 
					} 
				} 
				} catch (com.sleepycat.je.ThreadInterruptedException e) {
					TFACLogger.collectionlogger.error("DiagCollection: ThreadInterruptedException while collecting ADRIncidents");
					throw e;
				} catch (DatabaseException e) {
					TFACLogger.collectionlogger.error("DiagCollection: DatabaseException while collecting ADRIncidents");
				} catch (Exception e) {
					TFACLogger.collectionlogger.error("DiagCollection: Exception while collecting ADRIncidents");
				}
			} 

			TFACLogger.collectionlogger.debug("List of incident files satisfying our time range : " + filesInRange);

			FileInputStream inputStream = null;
			for (String filename : filesInRange) {
				TFACLogger.collectionlogger.debug("Incident Filename: " + filename);
				inputStream = null;
				// Entry names are rooted at srcFileName, which zipFilesForDate passes as the
				// masked host name.
				String fileName = getFileName(filename, srcFileName);
				TFACLogger.collectionlogger.debug("Pruned FileName: " + fileName);
				// "DONOTCOLLECT" from getFileName marks a file to skip.
				if (!fileName.equals("DONOTCOLLECT")) try {
					// Called before each entry so the archive can be split ahead of the next
					// write.
					splitZip();
					if (Global.maskingOn) {
						String maskedFile = maskStringsInFile(filename, destFileName);
						inputStream = new FileInputStream(maskedFile);
					} else {
						inputStream = new FileInputStream(filename);
					} 
					ZipEntry anEntry = new ZipEntry(fileName);
 				// The entry time comes from the original file, even when a masked copy supplies
 				// the bytes.
 				anEntry.setTime((new File(filename)).lastModified());
 				this.out.putNextEntry(anEntry);
 				IOUtils.copy(inputStream, this.out);
 				this.out.closeEntry();
   } catch (ZipException ex) {
 				TFACLogger.collectionlogger.error("ZipException: Failed to zip file: " + filename);
   } catch (IOException ex) {
 				TFACLogger.collectionlogger.error("IOException: Failed to zip file: " + filename);
 				ex.printStackTrace();
   } catch (com.sleepycat.je.ThreadInterruptedException e) {
				TFACLogger.collectionlogger.error("ThreadInterruptedException: Failed to zip file: " + filename);
				throw e;
   } catch (Exception e) {
				TFACLogger.collectionlogger.error("Exception: " + e.getMessage() + " Failed to zip file: " + filename);
   } finally {
 				try {
 					if (null != inputStream) inputStream.close(); 
    } catch (IOException e) {
 					e.printStackTrace();
 				} 
  } 
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} 
	} 

	/**
	 * Writes into the current part without calling splitZip. zipFilesForDate calls it with
	 * targetName, the main zip path, so the entry is the main zip's description file.
	 */
	private void addZipInfoFileToZip(String tfaBase) throws Exception {
		FileInputStream inStream = null;
		try {
			// Reads "<tfaBase>.txt". The entry is named without the directory, and a missing file
			// is only logged.
			File infoFile = new File(tfaBase + ".txt");
			inStream = new FileInputStream(infoFile);
			this.out.putNextEntry(new ZipEntry(infoFile.getName()));
			IOUtils.copy(inStream, this.out);
			this.out.closeEntry();
		} catch (FileNotFoundException e) {
			TFACLogger.collectionlogger.error("DiagCollection : FileNotFoundException in addInfoFileToZip");
		} catch (IOException ioe) {
			TFACLogger.collectionlogger.error("DiagCollection : IOException in addInfoFileToZip");
		} catch (com.sleepycat.je.ThreadInterruptedException e) {
			TFACLogger.collectionlogger.error("DiagCollection : ThreadInterruptedException in addInfoFileToZip");
			throw e;
		} finally {
			try {
				if (null != inStream)
					inStream.close(); 
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
	/**
	 * Adds every file under zipFileInfo to the zip. zipPath is the requesting user, since
	 * zipFilesForDate passes dirPattern: "root" lists everything, other users keep only what
	 * checkReadAccess lets them read, with infoDir holding its work files. diagcollectBase roots
	 * entry names and tfaBase receives masked copies.
	 */
	private  void addAllFilesInDirectoryToZip(File zipFileInfo, String zipPath, File infoDir, String diagcollectBase, String tfaBase) {
			// A missing directory adds nothing.
			if (!zipFileInfo.exists())
				return; 
			FileInputStream inputStream = null;
			
			List<FileEntity> filesToZip = new ArrayList<>();
			if (zipPath.equalsIgnoreCase("root")) {
				filesToZip = listAllFiles(zipFileInfo, null);
			} else {
				filesToZip = checkReadAccess(zipFileInfo, infoDir, zipPath, null);
			} 
			inputStream = null;
 
			for (FileEntity file : filesToZip) {
				inputStream = null;
	
				String fileName = getFileName(file.getFileName(), diagcollectBase);

				// Files that getFileName refuses are skipped before any stream is opened.
				if (!"DONOTCOLLECT".equals(fileName))
				 try {
					 boolean matchFound = false;

                if (this.pattern != null && this.pattern.size() > 0) 
							 matchFound = isFileMatchingPattern(file);
			
					// With a pattern set, only matching files are added.
					if (this.pattern == null || this.pattern.size() <= 0 || matchFound) {
						splitZip();
						
						if (Global.maskingOn) {
							String maskedFile = maskStringsInFile(file.getFileName(), tfaBase);
							inputStream = new FileInputStream(maskedFile);
						} else {
							inputStream = new FileInputStream(file.getFileName());
						} 
						ZipEntry anEntry = new ZipEntry(fileName);
						// The entry keeps the file's recorded modification time.
						anEntry.setTime(file.getLastModified().getTime());
						this.out.putNextEntry(anEntry);
						IOUtils.copy(inputStream, this.out);
						this.out.closeEntry();
					} 
				} catch (FileNotFoundException e) {
					TFACLogger.collectionlogger.error("FileNotFoundException: " + e.getMessage() + " Failed to zip file: " + file.getFileName());
				} catch (ZipException ex) {
					TFACLogger.collectionlogger.error("ZipException: " + ex.getMessage() + " Failed to zip file: " + file.getFileName());
				} catch (IOException ex) {
					TFACLogger.collectionlogger.error("IOException: " + ex.getMessage() + " Failed to zip file: " + file.getFileName());
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
						}
					} 
				} 
			} 
	}

    /**
     * Zips every file under the directory of cad that passes the XML document filter, ignoring the
     * exception list only for sub-directories. A failure on one file is logged and the loop moves
     * on to the next.
     */
    private void addNoExclusionsDirectoryToZip(CollectAllDirectoryByFile cad, String requestUser, File dest, String fName, String dir, Document xmlDoc) {
        FileInputStream fis = null;
        List<FileEntity> cadFileList = new ArrayList<FileEntity>();

        File directory = new File(cad.getDirectory());
        if(!directory.exists()) return;
        //first find all files in the directory, except excluded ones

        if(requestUser.equalsIgnoreCase("root") )
            cadFileList = listAllFiles(directory, cad.getExceptions());
        else
            cadFileList = checkReadAccess(directory, dest, requestUser,cad.getExceptions());

        FileEntity currentEntity;
        Iterator it = cadFileList.iterator();

        while(it.hasNext()) {
            currentEntity = null;
            try {
                currentEntity = (FileEntity) it.next();
                if (FileList.checkInDocumentFilter(xmlDoc,currentEntity)) {
                    // Called before each entry is opened, so any switch to a new zip part happens
                    // between entries, never inside one.
                    splitZip();
                    String newFName = null;
                    // fName is the masked host name from zipFilesForDate, and it roots the entry
                    // path.
                    newFName = getFileName(currentEntity.getFileName(), fName);

                    if (newFName != "DONOTCOLLECT") {

                        if (Global.maskingOn) {

                            // With masking on, the zip gets the masked copy written under dir, not
                            // the original file.
                            String output = maskStringsInFile(currentEntity.getFileName(),dir);
                            fis = new FileInputStream(output);
                        } else
                            fis = new FileInputStream(currentEntity.getFileName());


                            ZipEntry ze = new ZipEntry(newFName);
                            // The entry keeps the source file's modification time, not the time it
                            // was zipped.
                            ze.setTime(currentEntity.getLastModified().getTime());
                            out.putNextEntry(ze);
                            IOUtils.copy(fis, out);

                            out.closeEntry();
                        }
                }

            } catch(FileNotFoundException fnfe) {
                TFACLogger.collectionlogger.error("FileNotFoundException: "+fnfe.getMessage() + " Failed to zip file: " + currentEntity.getFileName());
            } catch (ZipException ze) {
                TFACLogger.collectionlogger.error("ZipException: "+ ze.getMessage() + " Failed to zip file: " + currentEntity.getFileName());
            } catch (IOException ioe) {
                TFACLogger.collectionlogger.error("IOException: "+ ioe.getMessage() + " Failed to zip file: " +currentEntity.getFileName());
            } finally {
                if(fis != null) try {
                    fis.close();
                } catch (IOException ioe1) {/*do nothing*/}
            }
        }
    }

     /**
     * Recursively traverses the directory and returns all readable,
     * non-empty files in it. Sub-directories in the exception list
     * are skipped.
     */
    private List<FileEntity> listAllFiles(File dir, Vector<String> exceptions){
        List<FileEntity> files = new ArrayList<FileEntity>();
        try {

            // A missing directory yields an empty list rather than an error.
            if (!dir.exists()) return files;
            if (dir.isDirectory() ){
                File[] listChildren = null;
                // listFiles returns null on an I/O error, which the check below treats like an
                // empty directory.
                listChildren = dir.listFiles();

                if (listChildren != null && listChildren.length > 0) {
                    for (File child : listChildren) {
                        if (child != null) {
                            try {
                                //if the file is empty, or not readable, don't collect it
                                if ((child.length() == 0 && !child.isDirectory()) || !child.canRead()) continue;
                                if (child.isDirectory()) {

                                    // An exception matches only when its string equals the child's
                                    // absolute path exactly. A skipped directory drops its whole
                                    // subtree.
                                    if (exceptions != null && exceptions.contains(child.getAbsolutePath()))
                                        TFACLogger.collectionlogger.debug("Ignoring Exception in CollectAll Dir: " + child);
                                    else
                                        files.addAll(listAllFiles(child, exceptions));

                                } else
                                    files.add(new FileEntity(child));
                            } catch (NullPointerException e) {
                                TFACLogger.collectionlogger.error("NullPointerException in listAllFiles for file/directory " + child);
                            }
                            catch (SecurityException e) {
                                TFACLogger.collectionlogger.error("SecurityException in listAllFiles for file/directory " + child);
                            }
                        }
                    }
                }
            }
            else
            {
                // A plain file passed in at the top is returned as one entry without the empty or
                // readable checks.
                files.add(new FileEntity(dir));
            }
        } catch (SecurityException e) {
            TFACLogger.collectionlogger.error("Caught Exception in listAllFiles for directory " + dir + " " + e.getMessage());
        }
        return files;
    }

    /**
     * Same walk as above, but each collected path is also written to the check-list file. Here the
     * zero-length test is not limited to files, so a directory whose length() reports 0 is skipped
     * with its contents.
     */
    private List<FileEntity> listAllFiles(File dir, File checkListFileOutput, BufferedWriter bw, Vector<String> exceptions) {
        List<FileEntity> files = new ArrayList<FileEntity>();
        try {

            if (!dir.exists()) return files;

            if (dir.isDirectory()) {
                File[] listChildren = null;
                listChildren = dir.listFiles();

                if (listChildren != null && listChildren.length > 0) {
                    for (File child : listChildren) {
                        if (child != null) {
                            try {
                                //if the file is empty, or not readable, don't collect it
                                if (child.length() == 0 || !child.canRead()) continue;
                                if (child.isDirectory()) {
                                    if (exceptions == null || !exceptions.contains(child.getAbsolutePath()))
                                        files.addAll(listAllFiles(child, checkListFileOutput, bw, exceptions));
                                    else
                                        continue;
                                } else {

                                    // A path under a mapped directory is written to the list only
                                    // if that mapping is "private". Paths under other mapped
                                    // directories are still collected but never sent for the
                                    // access check. Unmapped paths are always written.
                                    DirectoryMappingType dmt = DirectoryMappings.getInstance().lookForDirectory(child.getAbsolutePath());
                                    if (dmt != null) {
                                        if (dmt.permission.equals("private")) {
                                            if (checkListFileOutput != null && checkListFileOutput.exists() && bw != null)
                                                bw.write(child.getAbsolutePath() + "\n");
                                        }
                                    } else if (checkListFileOutput != null && checkListFileOutput.exists() && bw != null)
                                        bw.write(child.getAbsolutePath() + "\n");
                                    // Added whether or not its path was written to the list. Only
                                    // listed paths can later be removed by checkReadAccess.
                                    files.add(new FileEntity(child));
                                }
                            } catch (FileNotFoundException e) {
                                TFACLogger.collectionlogger.error("FileNotFoundException in listAllFiles for file/directory " + child);
                            } catch (IOException e) {
                                TFACLogger.collectionlogger.error("IOException in listAllFiles for file/directory " + child);
                            } catch (NullPointerException e) {
                                TFACLogger.collectionlogger.error("NullPointerException in listAllFiles for file/directory " + child);
                            } catch (SecurityException e) {
                                TFACLogger.collectionlogger.error("SecurityException in listAllFiles for file/directory " + child);
                            }
                        }
                    }
                }
            } else {
                try {
                    if (checkListFileOutput != null && checkListFileOutput.exists() && bw != null)
                        bw.write(dir.getAbsolutePath() + "\n");
                    files.add(new FileEntity(dir));
                } catch (FileNotFoundException e) {
                    TFACLogger.collectionlogger.error("FileNotFoundException in listAllFiles for file " + dir);
                } catch (IOException e) {
                    TFACLogger.collectionlogger.error("IOException in listAllFiles for file " + dir);
                }
            }
        } catch (SecurityException e) {
            TFACLogger.collectionlogger.error("Caught Exception in listAllFiles for directory " + dir + " " + e.getMessage());
        }
        return files;
    }

    /**
     * Writes candidate paths to <dest>/checkFileListAccessCollectdir<millis>.lst, runs the
     * read-access script for requestUser, then removes every path named in the matching .out file.
     * For millis 1700000000000 both files share the base
     * "checkFileListAccessCollectdir1700000000000". On IOException the list built so far is
     * returned unchecked.
     */
    private List<FileEntity> checkReadAccess(File directory, File desBaseDir, String requestUser,final Vector<String> exceptions) {
        List<FileEntity> files = new ArrayList<FileEntity>();
        BufferedWriter outWriter = null;
        BufferedReader reader = null;
        Calendar calendar = Calendar.getInstance();
        String baseName = desBaseDir.getAbsolutePath() + File.separator + "checkFileListAccess" + "Collectdir" + calendar.getTimeInMillis();

        try {
            File checkListFileOutput2= new File(baseName+".lst");
            if (!checkListFileOutput2.exists()) {
                checkListFileOutput2.createNewFile();
            }
            outWriter = new BufferedWriter(new FileWriter(checkListFileOutput2, true));
            files = listAllFiles(directory, checkListFileOutput2, outWriter, exceptions);

            // Closed before the script runs so every buffered path is in the file when it is read.
            if (outWriter != null) outWriter.close();

            FileList.executeReadAccessScript(checkListFileOutput2, requestUser);
            //Check if the user can read the files or not
            //Reading is done from OUT file and then files are removed accordingly from files list
            File checkOutput = new File(baseName+".out");
            if (checkOutput != null && checkOutput.exists()) {
                reader = new BufferedReader(new FileReader(checkOutput));
                String line;
                while ((line = reader.readLine()) != null) {
                    TFACLogger.collectionlogger.debug("Entry to be removed: " + line);
                    // Each line is trimmed and taken as a path. Removal only happens when
                    // FileEntity equality matches this new entity with the one in the list.
                    FileEntity temp = new FileEntity(new File(line.trim()));
                    if (temp != null) {
                        Boolean result = files.remove(temp);
                        TFACLogger.collectionlogger.debug("FileEntity removed: " + temp.getFileName() + " " + result);
                    }
                }// end while
                reader.close();
            }
            // Both work files are removed once the list has been filtered.
            checkListFileOutput2.delete();
            checkOutput.delete();

        } catch (FileNotFoundException fnfe) {
            TFACLogger.collectionlogger.error("FileNotFoundException in chechReadAccess: " + fnfe.getMessage());

        } catch (IOException ioe) {
            TFACLogger.collectionlogger.error("IOException in checkReadAccess: " + ioe.getMessage());
        } finally {
            try {
                if( null != reader)
                    reader.close();
                if(outWriter!=null)
                    outWriter.close();

            }catch (IOException e) {
                e.printStackTrace();
            }
        }

        return files;
    }

    /**
     * Adds the file under its base name only, with no splitZip call and no timestamp set.
     */
    private void addTFADummyFileToZip(String tfaDummyFileName) {
        FileInputStream fis= null;

        try {
            File tfaDummyFile =  new File(tfaDummyFileName);
            fis = new FileInputStream(tfaDummyFile);

            ZipEntry ze = new ZipEntry(tfaDummyFile.getName());
            out.putNextEntry(ze);
            IOUtils.copy(fis, out);

            out.closeEntry();
        } catch (FileNotFoundException ex) {
            TFACLogger.collectionlogger.error("ZipForDates : FileNotFoundException in adding TFA file to zip");
        } catch (IOException ex) {
            TFACLogger.collectionlogger.error("ZipForDates : IOException in adding TFA file to zip");
        } finally {
        	try {
				if( null != fis)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }

    /**
     * Zips only the regular files directly inside destDir. The "extras" sub-directory created here
     * receives masked copies and is itself skipped by the isDirectory check. destDir must exist as
     * a directory for listFiles to return an array.
     */
    private void addExtraFilesToZip(String destDir, String fName) {
        // The extras subdirectory is created before listing, so masked copies have a place to go.
        FileInputStream fis =  null;
        String extraFileDir=destDir+File.separator+"extras";
        File fext = new File(extraFileDir);
        fext.mkdir();
        File fs = new File(destDir);
        // Entries are named from the bare file name, so "skipped_files.txt" in the temp directory
        // becomes "<host>/skipped_files.txt" after getFileName.
        for(File f : fs.listFiles())
        {
            try {
        	fis = null;
                if(f.exists() && ! f.isDirectory())
                {
                    TFACLogger.collectionlogger.debug("Adding "+ f + " to zip file");
                    splitZip();
                    String newFName = null;
                    newFName = getFileName(f.getName(), fName);

                    // getFileName returns the marker "DONOTCOLLECT" for files that must not be
                    // zipped.
                    if (newFName != "DONOTCOLLECT") {
                        ZipEntry ze = new ZipEntry(newFName);
                        ze.setTime(f.lastModified());
                        out.putNextEntry(ze);
                        if(Global.maskingOn)
                        {
                            String output = maskStringsInFile(f.getAbsolutePath(),extraFileDir);
                            fis = new FileInputStream(output);
                        }
                        else
                            fis = new FileInputStream(f.getAbsolutePath());

                        if(fis!=null) {
                            IOUtils.copy(fis, out);
                            fis.close();
                        }
                        out.closeEntry();
                    }
                }
            } catch (FileNotFoundException ex) {
                TFACLogger.collectionlogger.debug("FileNotFoundException in adding extra files to zip " + f.getName());
            } catch (IOException ex) {
                TFACLogger.collectionlogger.debug("IOException in adding extra files to zip " + f.getName());
            } finally {
            	try {
    				if( null != fis)
    					fis.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
            }

        }
    }

        /**
         * Restores archived files for the date range and zips them under "ArchiveStore". Nothing
         * is done in offline mode or when LCM is not configured. An LCMException ends the whole
         * restore, while an IOException skips only the one file.
         */
        private void addArchivedFilesToZip( final Date fromDate,final Date toDate, String parentDirName) {
        if (Global.offlineMode) {
        	  return;
        }
        if (LCMUtils.isLcmConfigured() == false) {
        	  return;
        }
        try {
            RestoreFilesManager rfm = new RestoreFilesManager();
                // Both dates are converted to local date-times in the JVM's default zone before
                // being passed to restore.
                for(Path file : rfm.restore(LocalDateTime.ofInstant(fromDate.toInstant(), ZoneId.systemDefault()), LocalDateTime.ofInstant(toDate.toInstant(), ZoneId.systemDefault()))) {
                    TFACLogger.collectionlogger.debug("Adding " + file + " to zip file");
                    splitZip();
                    // A restored file "x.log" becomes an entry path built from
                    // "ArchiveStore/x.log" using the platform separator.
                    String newFName = getFileName(Paths.get("ArchiveStore", file.getFileName().toString()).toString(), parentDirName);
                    if (newFName != "DONOTCOLLECT") {
                        ZipEntry ze = new ZipEntry(newFName);
                        ze.setTime(file.toFile().lastModified());
                        // No closeEntry follows; ZipOutputStream closes the open entry when the
                        // next putNextEntry or close comes.
                        try (FileInputStream fis = new FileInputStream(file.toFile());) {
                            out.putNextEntry(ze);
                            IOUtils.copy(fis, out);
                        } catch (IOException e) {
                            TFACLogger.collectionlogger.error("IOException in adding archived file, " + file + " to zip");
                            e.printStackTrace();
                        }
                    }
                }
        } catch (LCMException ex) {
            TFACLogger.collectionlogger.error("LCMException " + ex.getMessage() + " occurred while restoring archived files");
        }
    }

    /**
     * FileUtils.deleteDirectory removes the directory itself as well as its contents, so the
     * bucket directory no longer exists after a collection that used it.
     */
    private void deleteAllFilesFromBucketDirectory(File bucketDirectory) {
        try {
            FileUtils.deleteDirectory(bucketDirectory);
        } catch (IOException ie) {
            TFACLogger.collectionlogger.error("Exception in deleteAllFilesFromBucketDirectory");
        }
    }



    /**
     * Runs collectfiles.pl for zipFilesForDate in parallel with the zipping. Dates are formatted
     * here in the session zone and passed as strings, and extraFilesCollected is set when the
     * script ends or fails.
     */
    private class CollectFilesThread extends Thread {

        private String hostName;
        private String tempDir;
        private Date startDate;
        private Date endDate;
        private Map<String, List<String>> actions;
        private Date chmosStartDate;
        private Date chmosEndDate;
        private String xmlFilterFile;
        private String requestUser;

        private CollectFilesThread(String hostName, String tempDir, Date startDate, Date endDate, String requestUser,
                                   Map<String, List<String>> actions, Date chmosStartDate, Date chmosEndDate, String xmlFilterFile) {
            this.hostName = hostName;
            this.tempDir = tempDir;
            this.startDate = startDate;
            this.endDate = endDate;
            this.actions = actions;
            this.chmosStartDate = chmosStartDate;
            this.chmosEndDate = chmosEndDate;
            this.xmlFilterFile = xmlFilterFile;
            this.requestUser = requestUser;

            // Installs the heap dumper on this collection thread when it is constructed.
            HsJvmHeapDumper.installDumper(this);
        }

        public void run() {
            TFACLogger.collectionlogger.debug("Started new thread for collecting extra files...");
            String TZ = Properties.timezone;
    		TFACLogger.collectionlogger.debug("Session TZ : " + TZ);
            String startTime, endTime, startTimeForCellMetrics = null, endTimeForCellMetrics = null;
            // sdf feeds the general and CHMOS times. sdfCell adds a literal 'T' and a numeric zone
            // offset such as +0000 for storage metrics.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		SimpleDateFormat sdfCell =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            // With no session time zone set, both formats use the JVM default zone.
            if (TZ != null) {
    			TimeZone timezone = TimeZone.getTimeZone(TZ);
    			sdf.setTimeZone(timezone);
    			sdfCell.setTimeZone(timezone);
    		}
    		// chmosStartDate and chmosEndDate are set only by -for in run(), so other requests
    		// send the main window to the script.
    		startTime = sdf.format(startDate);
            endTime = sdf.format(endDate);
            // Cell-metric times are computed only when "storagemetrics" is requested. Otherwise
            // null is passed for both.
            if(actions.containsKey("storagemetrics")) {
                startTimeForCellMetrics = sdfCell.format(startDate);
                endTimeForCellMetrics = sdfCell.format(endDate);
            }
            TFACLogger.collectionlogger.debug("startTimeForCellMetrics : "+ startTimeForCellMetrics +" endTimeForCellMetrics : " + endTimeForCellMetrics );
            String chmosStartTime = null, chmosEndTime = null;
            //for collecting CHMOS data based on the specified start and end time
            if (chmosStartDate != null && chmosEndDate != null) {
                chmosStartTime = sdf.format(chmosStartDate);
                chmosEndTime = sdf.format(chmosEndDate);
                TFACLogger.collectionlogger.debug("For collecting CHMOS data, startTime : " + chmosStartTime + " endTime : " + chmosEndTime);
            } else {
                TFACLogger.collectionlogger.debug("For collecting CHMOS data, startTime : " + startTime + " endTime : " + endTime, tracefac);
            }

            try {
                collectExtraFiles(hostName, tempDir, startTime, endTime, requestUser, actions, chmosStartTime, chmosEndTime, startTimeForCellMetrics, endTimeForCellMetrics, xmlFilterFile);
            } catch (IOException ioe) {
                // The flag is set on failure too, so the wait in zipFilesForDate ends; a
                // RuntimeException is still rethrown afterwards.
                extraFilesCollected = true;
                TFACLogger.collectionlogger.error("IOException in collect extra files");
            } catch (RuntimeException re) {
                extraFilesCollected = true;
                throw re;
            }
            TFACLogger.collectionlogger.debug("Completed collection of Additional Diagnostic Information...");
            diaglogs.writeLog("Completed collection of additional diagnostic information...", true);
            extraFilesCollected = true;
    	}


    }

    /**
     * Removes the temp list, the main zip, every numbered part recorded by additionalZipCounter,
     * and the "<zip>.txt" companion file. Failed deletes are not logged. String.replace strips
     * every ".zip" in the path, not just the suffix.
     */
    public void deleteIncompleteZip(File checkListFileOutput,String localNode) {
        deleteTempFiles(checkListFileOutput);
        TFACLogger.collectionlogger.debug("Deleting " + localNode);
        File ff =  new File(localNode);
        boolean result = ff.delete();
        if(result)
            TFACLogger.collectionlogger.debug(localNode+ " deleted successfully.");
        if (additionalZipCounter > 0) {
            // Part names follow splitZip, so "/r/t/n1.c1.zip" has parts "/r/t/n1.c1_1.zip",
            // "/r/t/n1.c1_2.zip" and so on up to additionalZipCounter.
            String localNodeNewName = localNode.replace(".zip","");
            for (int i = 0; i<additionalZipCounter; i++) {
                String newZipName = localNodeNewName + "_" + (i+1) + ".zip";

                File ff1 =  new File(newZipName);
                boolean result1 = ff1.delete();
                if(result1)
                    TFACLogger.collectionlogger.debug(localNode+ " deleted successfully.");
            }
        }
        TFACLogger.collectionlogger.debug("Deleting "+localNode+".txt");
        File ff2 =  new File(localNode+".txt");
        boolean result2 = ff2.delete();
        if(result2)
            TFACLogger.collectionlogger.debug(localNode+".txt deleted successfully");
    }

    /**
     * Appends the ACFS log to fileName line by line, dropping lines that start with "Trace file"
     * or "Oracle Database". Every line is written with "\n", whatever the platform.
     */
    public void appendAcfsLog(String fileName , String acfsFileName)
    {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try
        {
            reader = new BufferedReader(new FileReader(acfsFileName));
            // Opened in append mode, so content already in fileName is kept.
            writer = new BufferedWriter(new FileWriter(fileName,true));
            String currentline = null;
            while((currentline = reader.readLine()) != null)
            {
                if(currentline.startsWith("Trace file"))
                    continue;
                if(currentline.startsWith("Oracle Database"))
                    continue;
                writer.write(currentline);
                writer.write("\n");
            }
        }catch(FileNotFoundException ex)
        {
            TFACLogger.collectionlogger.error("FileNotFoundException encountered in ACFS log file consolidation");
        }catch(IOException ie)
        {
            TFACLogger.collectionlogger.error("IOException encountered in  ACFS log file consolidation");
        }
        finally
        {
        	try {
				if( null != reader)
					reader.close();
				if( null != writer)
					writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }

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

    /**
     * Writes the readable "<zip>.txt" description: version, ids, dates, components and the events
     * behind the collection. zipFilesForDate later appends bucket, directory and structure
     * sections to the same file.
     */
    private void writeZipInfo(String zipFileName, ZipEntity zipEntity, String zipFileNameNoPath, Map<String, List<String>> components, Map<String,List<String>> hiddenComponents) throws IOException
    {
        String        timeZone  = Properties.timezone;
        // The pattern gives dates such as "Tue Mar 05 2024 10:15:30 UTC".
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
    /**
     * Builds and runs collectfiles.pl with the host, the temp directory as repository, the actions
     * map as components and the time window, then waits for it. Its output only goes to the debug
     * log, and nothing is returned to the caller.
     */
    private void collectExtraFiles(String hostname, String zipReposName, String startTimeforFiles, String endTimeforFiles, String requestUser, Map<String, List<String>> components,
                                   String customStartTimeforFiles, String customEndTimeforFiles, String customStartDateforEE, String customEndDateforEE, String xmlfilters) throws IOException
    {
        Iterator iterator             = null;
        // componentsDB lists every action component in upper case, with its database list in List
        // form when one was given.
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
        // -chmos, -sundiag and -odastorage follow the keys chmos, sundiagcompute and odastorage in
        // the actions map.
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

                // Standard output is drained to the end before waitFor, and each line goes to the
                // debug log.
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
	
	/**
	 * Creates the collection zip in the repository directory and populates it with the log and
	 * trace files of this host for the given time range.
	 *
	 * @param startDate
	 *            start date for zip content
	 * @param endDate
	 *            end date for zip content
	 * @param zipUuid
	 *            if not null, UUID given to the zip entity
	 * @param dummyCollection
	 *            if true, no stored files are identified for collection
	 *            
	 * @return "SUCCESS", or a message starting with "Failed"
	 * @throws Exception 
	 */
	private String zipFilesForDate(Date startDate, Date endDate, String zipUuid, Map<String, List<String>> componentMap, Map<String, List<String>> alertLogMap, String tagForZip, boolean trimRequired, boolean groupByClusterNodes, boolean archiveByLog, String dirPattern, Date extraStartDate, Date extraEndDate, boolean updateEndDate, boolean collectExtra, boolean clearDirectories, boolean collectAll, List<String> dirsToCollectAll, boolean fromExternal, boolean remoteMonitor, String masterAddress, boolean identifyFlag, List<ComponentEntity> excludedItems, Document doc, String collectTag, boolean dummyCollection) throws Exception {
		
		// Times are kept in whole seconds for the elapsed time reported at the end.
		long startTime = System.currentTimeMillis()/1000;
		
		String repositoryDir = RepositoryManager.getInstance().getDirectory();
		
		// The main zip is "<repo>/<tag>/<masked host>.<zip name>". target and targetName start
		// equal, and only target moves on when splitZip opens a part.
		target = getTargetName(replacedHostName, zipFileShortName, tagForZip);
		
		targetName = target;

		this.tagForZip = tagForZip;

		// Every ".zip" in the short name is removed, e.g. "c1.zip" becomes "c1".
		additionalZipShortName = zipFileShortName.replace(".zip", "");
		
		TFACLogger.collectionlogger.debug("Target zip : " + target);
		    
		// The temp directory is named from the masked host and collection id, such as
		// "temp_node1<id>", in the repository root outside the tag directory.
		String tempDirName = repositoryDir + File.separator + "temp_" + replacedHostName + collectionId;
		
		File tempFiles = new File(tempDirName);
		
		// A leftover temp directory with the same host and collection id is cleared before reuse.
		if (tempFiles.exists())
			deleteTempFiles(tempFiles);
		
		if (!isManualCollection)
			diaglogs.writeLog("Collection Name : " + target, true);

		// collections holds masked copies and the ACFS work files, trimmedFiles holds trimmed
		// copies, and every file under others is added near the end with a name relative to it.
		File collDir = new File(tempDirName + File.separator + "collections");
		File trimFilesDir = new File(tempDirName + File.separator + "trimmedFiles");
		String othersDirName = tempDirName + File.separator + "others";
		File othersDir = new File(othersDirName);
		
		// The temp path is stored on the collection entity before any of these directories is
		// created.
		collEntity.setTempFile(tempDirName);
		collEntity.store();
		
		try {
			
			tempFiles.mkdir();
			collDir.mkdir();
			String collInventoryDir = collDir.getAbsolutePath();
			trimFilesDir.mkdir();
			othersDir.mkdir();
			TFACLogger.collectionlogger.debug("Setting 1711 perms for : " + tempDirName);
			FileHelper.changePermission("1711", tempDirName);
			
			// Integer division truncates. For example, 2,621,440 bytes (2.5 MiB) gives 2.
			int maxSizeinMB = (int) (Global.getMaxFileCollectionSize() / (1024L*1024L));
			
			// skipped_files.txt lists files replaced by their last lines. It sits at the top of
			// the temp directory, so addExtraFilesToZip picks it up when extra files are
			// collected.
			FileOutputStream fosSkippedFiles = new FileOutputStream(tempDirName + File.separator + "skipped_files.txt");
			
			fosSkippedFiles.write(("TFA Max File Collection Size : " + maxSizeinMB + " MB\n").getBytes());
			
			//Create Empty collection zip entity
			ZipEntity newEntity = new ZipEntity(target, replacedHostName + "." + zipFileShortName, myHostName, myHostNameFull, startDate, endDate);
			newEntity.setEvents(callingAction.getMetadata());
			//Use the given UUID for the zip entity
			if (zipUuid != null)
				newEntity.changeUuid(zipUuid);
			
			ZipEntityDA zipEntityDA = new ZipEntityDA();
			
			// The zip entity is stored before any file is zipped.
			zipEntityDA.pIdx.put(newEntity);
			
			//Write Zip Info File
			try
			{
				// A failure to write zip info is logged and the collection continues.
				writeZipInfo(target, newEntity, zipFileShortName, componentMap, alertLogMap);
			}
			catch(IOException e)
			{
				TFACLogger.collectionlogger.error("IOException encountered while creating zip metadata file : " + e.getMessage());
			}
			
			//Instantiate Output Stream
			out = new ZipOutputStream(new FileOutputStream(target));
			
			// The end date is capped at the current time.
			if (endDate.after(Calendar.getInstance().getTime()))
				endDate = Calendar.getInstance().getTime();
			
			if (collectExtra)
			{
				// dirPattern here is the requesting user and collectTag the SRDC filter path,
				// filling CollectFilesThread's requestUser and xmlFilterFile.
				CollectFilesThread fileThread = new CollectFilesThread(myHostName, tempDirName, startDate, endDate, dirPattern, alertLogMap, extraStartDate, extraEndDate, collectTag);
				// Extra files are gathered in parallel with the zipping below and are added to the
				// zip only after the wait near the end.
				new Thread(Thread.currentThread().getThreadGroup(), fileThread, "CollectFiles_" + collectionId).start();
			}
			
			InventoryRunDA invDA = new InventoryRunDA();
			
			// The inventory run record for this host is keyed by host name; a missing record means
			// no wait.
			InventoryRun runInst = invDA.pIdx.get(myHostName);
			
			// Collection waits for a running inventory of this host to finish, rereading its
			// status every 5 seconds. An interrupt is rethrown, and the outer handler deletes the
			// incomplete zip.
			if (runInst != null && runInst.isRunning())
			{
				diaglogs.writeLog("Scanning of files for Collection in progress...", true);
				while(runInst.getStatus().equalsIgnoreCase("RUNNING"))
				{
					TFACLogger.collectionlogger.debug("Inside Diagcollection, waiting for inventory to complete");
					
					try {
						Thread.sleep(5000);
						runInst = invDA.pIdx.get(myHostName);
					} catch (InterruptedException e) {
						TFACLogger.collectionlogger.error("DiagCollection : InterruptedException in sleep thread while waiting to check invrun status");
						throw e;
					}

				}
				
				TFACLogger.collectionlogger.debug("Out of while loop, run inventory completed...");
			}
			
			// Messages to the master have the form host:remotediagmonitor:collectionId:text.
			if (remoteMonitor)
				sendRequestToMaster(myHostName + ":remotediagmonitor:" + collectionId + ":" + "Finished Inventory", masterAddress);
			
			// Moving the end date to now after the wait lets files written during the inventory
			// fall inside the range.
			if (updateEndDate)
			{
				endDate = Calendar.getInstance().getTime();
				TFACLogger.collectionlogger.info("Updating endDate after inventory : " + endDate);
			}
			
			String timezone = Properties.timezone;
			TFACLogger.collectionlogger.debug("Session TZ : " + timezone);
			// The session time zone only affects how the range is shown in the log.
			if(timezone != null)
			{
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
				dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
				String fromTStr = dateFormat.format(startDate);
				String toTStr = dateFormat.format(endDate);
				TFACLogger.collectionlogger.debug("startDate: " + fromTStr + " endDate: " + toTStr);
				diaglogs.writeLog("Getting list of files satisfying time range [" + fromTStr + ", " + toTStr + "]", true);
			}
			else {
				diaglogs.writeLog("Getting list of files satisfying time range [" + startDate + ", " + endDate + "]", true);
			}

			//To Add All files from Bucket Directory
			File bucketDir = new File(Properties.tfaHome + File.separator + "diagnostics_to_collect");
			// GI and DB installs that have an Oracle base use a per-host bucket under it.
			// Otherwise the bucket is under the TFA home.
			if ((Properties.installType.equals("GI") || Properties.installType.equals("DB")) && (Properties.getOracleBase() != null))
			{
				bucketDir = new File(Properties.getOracleBase() + File.separator + "tfa" + File.separator + myHostName + File.separator + "diagnostics_to_collect");
			}
			
			if (bucketDir.exists() && bucketDir.list().length > 0)
			{
				TFACLogger.collectionlogger.debug("Adding all files from bucket directory : " + bucketDir.getAbsolutePath() + " to zip...");
				
				BufferedWriter bw = null;
				try {
					// The description file is opened in append mode for each write and closed even
					// if the write fails.
					bw = new BufferedWriter(new FileWriter(target + ".txt", true));
					bw.write("\nBucket Directory: " + replacedHostName + File.separator + bucketDir.getAbsolutePath() + "\n");
					bw.write("\n");
				} finally {
					if(null != bw)
						bw.close();
				}
				
				// Bucket files are removed after they are zipped, so each one is collected only
				// once.
				addAllFilesInDirectoryToZip(bucketDir, dirPattern, tempFiles, replacedHostName, collInventoryDir);
				
				deleteAllFilesFromBucketDirectory(bucketDir);
			}
			else
			{
				TFACLogger.collectionlogger.debug("No Files in Bucket directory");
			}
			
			//To Add directories with Collect All to Zip
			if (collectAll)
			{
				// collectAll comes from -collectalldirs; TFADirectoryManager returns the
				// directories to zip whole for componentMap.
				List<String> finalDirList = TFADirectoryManager.getDirectoriesWithCollectAll(componentMap);
				TFACLogger.collectionlogger.debug("dirsToCollectAllFiles : " + finalDirList);
				
				for(String s : finalDirList)
				{
					if (new File(s).exists())
					{
						TFACLogger.collectionlogger.debug("Adding all files from " + s + " to zip...");
						
						BufferedWriter bw = null;
						try {
							bw = new BufferedWriter(new FileWriter(target + ".txt", true));
							bw.write("\n" + replacedHostName + File.separator + new File(s).getAbsolutePath() + "\n");
							bw.write("\n");
						} finally {
							if(null != bw)
								bw.close();
						}
						
						addAllFilesInDirectoryToZip(new File(s), dirPattern, tempFiles, replacedHostName, collInventoryDir);
					}
				}
			}
			// fromExternal comes from -collectdir, and dirsToCollectAll is the list parsed there;
			// a directory that does not exist is skipped.
			if (fromExternal)
			{
				List<String> finalDirList = dirsToCollectAll;
				TFACLogger.collectionlogger.debug("collectalldirs : " + finalDirList);
				
				for(String s : finalDirList)
				{
					if (new File(s).exists())
					{
						TFACLogger.collectionlogger.debug("Adding all files from " + s + " to zip...");
						
						BufferedWriter bw = null;
						try {
							bw = new BufferedWriter(new FileWriter(target + ".txt", true));
							bw.write("\n" + replacedHostName + File.separator + new File(s).getAbsolutePath() + "\n");
							bw.write("\n");
						} finally {
							if(null != bw)
								bw.close();
						}
						
						addAllFilesInDirectoryToZip(new File(s), dirPattern, tempFiles, replacedHostName, collInventoryDir);
					}
				}
			}
			//**************************** Identify files to collect*********************************
			diaglogs.writeLog("Starting Thread to identify stored files to collect", false);
			// The queue is bounded at 20000 entries, so the identify thread blocks when it gets
			// that far ahead of the zipping below.
			LinkedBlockingQueue<FileEntity> filesQueue = new LinkedBlockingQueue<FileEntity>(20000);
			Thread identifyFilesTh = null;
			if (!dummyCollection)
			{
				// The identify thread receives dirPattern as requestUser, identifyFlag as noCores
				// and excludedItems as compEntityList.
				identifyFilesTh = new Thread(Thread.currentThread().getThreadGroup(), new IdentifyFilesToCollect(filesQueue, startDate, endDate, componentMap, collectAll, dirPattern, isManualCollection, tempFiles, identifyFlag, excludedItems, doc), "Identifyfiles_" + collectionId);
				identifyFilesTh.start();
			}

			//**************************** END : Identify files to collect*********************************
			
			//***************** Collect Files *********************************************
			FileInputStream inventoryIn = null;
			// A UUID name keeps the file list from clashing with other files in the temp
			// directory.
			String filelistName = tempDirName + File.separator + GenerateUUID.getUUID();
			File filelist = new File(filelistName);
			
			String trimFileName = null;
			FileInputStream in = null;
			
			// totalSize adds the stored size of each in-range file, and savedSize adds the
			// original minus the trimmed length of each trimmed file.
			long savedSize = 0;
			int num_count = 0;
			long totalSize = 0;
			int numFilesTrimmed = 0;
			Set<String> dirNamesForZippedFiles = new HashSet<String>();
			String subfoldername = null;
			String acfslogname = null;
			Set<String> dirsToReInventory = new HashSet<String>();
			
			FileWriter fstream = null;
			BufferedWriter file_inventory = null;
			
			try
			{
				// The inventory XML opens with <files> and the time zone elements; each zipped
				// file adds its dumpXML, and </files> closes it after the loop.
				fstream = new FileWriter(filelistName);
				file_inventory = new BufferedWriter(fstream);
				file_inventory.write("<files>\n");
				
				String crstz = TimeZoneUtil.getCRSTimeZone();
				// The CRS and session time zones are recorded only when known; the system zone is
				// always written.
				if(crstz != null)
					file_inventory.write("<CRS_TZ>"+crstz+"</CRS_TZ>\n");
				if(timezone != null)
					file_inventory.write("<session_TZ>"+timezone+"</session_TZ>\n");
				file_inventory.write("<system_TZ>" + TimeZone.getDefault().getDisplayName() + "</system_TZ>\n");
				
				FileEntity currentFile = null;
				if (identifyFilesTh != null)
				{
					if (identifyFilesTh.isAlive())
					{
						TFACLogger.collectionlogger.debug("iidentifyFiles is Alive : ");
						TFACLogger.collectionlogger.debug("Size of Queue : " + filesQueue.size());
					}
				}
				// The loop runs while the identify thread is alive or the queue still holds
				// entries, so nothing queued just before the thread ends is lost. With
				// dummyCollection no thread exists, the queue stays empty and the body never runs.
				while ((identifyFilesTh != null && identifyFilesTh.isAlive()) || !filesQueue.isEmpty())
				{
					
					try
					{
						// The one-second timeout returns null when nothing is queued, so the loop
						// can recheck whether the identify thread is still alive instead of
						// blocking forever.
						currentFile = filesQueue.poll(1, TimeUnit.SECONDS);
						
						// Empty files are never collected.
						if (currentFile == null || (currentFile != null && currentFile.getFileSize() == 0))
							continue;
						
						if (!new File(currentFile.getFileName()).exists())
						{
							TFACLogger.collectionlogger.debug("File not exists : " + currentFile.getFileName());
							continue;
						}
	
						boolean patternMatched = false;
						if (pattern != null && pattern.size() > 0 )
						{
							patternMatched = isFileMatchingPattern(currentFile);
						}
						
						// When patterns are given, only files matching one of them are collected.
						if (pattern != null && pattern.size() > 0 && patternMatched == false)
						{
							continue;
						}

						// If the repository closes mid-collection, the partial zip and temp
						// directory are removed and a "Failed" message is returned. The finally
						// block below still closes the open streams.
						if (!RepositoryManager.getInstance().isRepositoryOpen())
						{
							TFACLogger.collectionlogger.error("Cannot complete diagcollection due to insufficient space in repository");
							deleteIncompleteZip(tempFiles, target);
							return "Failed Repository is full and closed in node " + myHostName;
						}

						// A CRS file now shorter on disk than its stored size is not zipped here.
						// Its base directory is re-inventoried once after the queue drains; the
						// set keeps each directory to a single rescan.
						if (currentFile.getComponent().equalsIgnoreCase("CRS") && (new File(currentFile.getFileName()).length() < currentFile.getFileSize()))
						{
							dirsToReInventory.add(currentFile.getBaseDirectory());
							TFACLogger.collectionlogger.debug("Adding :" + currentFile.getBaseDirectory() + " to reINventoryDirs");
							continue;
						}
						
						// Files are recorded in the inventory and counted before zipping, so
						// num_count and totalSize include files whose entry later fails.
						file_inventory.write(currentFile.dumpXML());
						num_count = num_count + 1;
						totalSize = totalSize + currentFile.getFileSize();
						
						long fileZipStartTime = System.currentTimeMillis()/1000;
						TFACLogger.collectionlogger.debug("Zipping File: " + currentFile.getFileName());
						
						if (num_count % 100 == 0)
							diaglogs.writeLog(replacedHostName + ": Zipped " + num_count + " Files so Far", false);
						
						FileEntity lastLinesFile = null;
						// Files over the maximum collection size are replaced in the zip by a copy
						// of their last 1000 lines. If getLastLines returns null, the whole file
						// is collected.
						if (currentFile.getFileSize() > Global.getMaxFileCollectionSize())
						{
							lastLinesFile = currentFile.getLastLines(1000, tempDirName, maxSizeinMB);
							if (lastLinesFile != null)
							{
								// Sizes in the skipped list are whole MiB, so a 2,621,440,000-byte
								// file shows as 2500 MB.
								int currentSizeinMB = (int) (currentFile.getFileSize() / (1024L*1024L));
								
								fosSkippedFiles.write((currentFile.getFileName() + ", Current Size : " + currentSizeinMB + " MB\n").getBytes());
								
								diaglogs.writeLog("MaxFileCollectionSize - Skipped File : " + currentFile.getShortName() + ", Size : " + currentSizeinMB + " MB", false);
							}
						}
						
						boolean isPruneFile = isAcfsConsolidationFile(currentFile);
						
						boolean fileExcessive = false;
						// The excessive check, and so trimming, applies only to files that are
						// neither ACFS prune files nor replaced by a last-lines copy.
						if (!isPruneFile && lastLinesFile == null)
							fileExcessive = currentFile.isExcessive(startDate, endDate, isManualCollection);
						
						in = null;
						String maskedFileName = null;
						boolean isTrimmed = false;
						// fileInZip is the path whose bytes are copied, while the entry name still
						// comes from the original path, so a last-lines or trimmed copy is stored
						// under the original file's name.
						String fileInZip = currentFile.getFileName();

						if (lastLinesFile != null)
							fileInZip = lastLinesFile.getFileName();
						
						if (currentFile.fileExists())
						{
							
							// The entry name is host-rooted, so
							// "/u01/app/diag/rdbms/orcl/trace/a.trc" on node1 becomes
							// "node1/diag/rdbms/orcl/trace/a.trc".
							String entryFileName = getFileName(currentFile.getFileName(), replacedHostName);
							
							if (entryFileName != "DONOTCOLLECT" )
							{
								// Trimming needs the file to be excessive, trimming to be on
								// globally and trimRequired. The trimmed copy is used only if it
								// was actually created.
								if (fileExcessive && Global.isTrimmingOn() && trimRequired) 
								{
									
									TFACLogger.collectionlogger.debug("***File Is Excessive *** " + currentFile.getFileName() + " " + currentFile.getFileSize());
									numFilesTrimmed += 1;
									// createTrimmedFile is given the window and trimFilesDir; a
									// null result keeps the full file.
									FileEntity newFileEntity = currentFile.createTrimmedFile(startDate, endDate, trimFilesDir, isManualCollection);
									
									if (newFileEntity != null)
									{
										trimFileName = newFileEntity.getFileName();
										
										if (new File(trimFileName).exists())
										{
											isTrimmed = true;
											fileInZip = trimFileName;
											TFACLogger.collectionlogger.debug("ISTRIMMED: " + isTrimmed + " FILEINZIP: " + fileInZip);
										}
									}
								}

								if (isTrimmed)
									diaglogs.writeLog("Trimming file : " + entryFileName + " with original file size : " + numberFormat(currentFile.getFileSize(), 0), false);
								
								// The size check runs between entries here too, before the input
								// stream is opened.
								splitZip();
								
								// With masking on, the masked copy made in the collections
								// directory is zipped instead of the source.
								if (Global.maskingOn)
								{
									maskedFileName = maskStringsInFile(fileInZip, collInventoryDir);
									in = new FileInputStream(maskedFileName);
								}
								else
									in = new FileInputStream(fileInZip);
								
								// Directory names are gathered in a set for the description file,
								// so each directory is listed once.
								dirNamesForZippedFiles.add(getFileName(currentFile.getBaseDirectory(), replacedHostName));

								// When writeNextEntry returns false nothing is copied. The
								// closeEntry below then does nothing, because ZipOutputStream
								// ignores closeEntry when no entry is open.
								if (in != null && writeNextEntry(currentFile, out, entryFileName))
								{
									IOUtils.copy(in, out);
								}
								
								// ACFS prune files are zipped one by one and also appended to a
								// single consolidated log. Its zip folder is taken from the first
								// such entry, and the masked copy is used when masking is on.
								if (isPruneFile)
								{
									// lastIndex is the last separator in the entry name, so
									// "node1/diag/asm/trace/acfsutil_1.trc" gives the folder
									// "node1/diag/asm/trace".
									int lastIndex = entryFileName.lastIndexOf(File.separator);
									
									if (acfslogname == null) {
										acfslogname = collInventoryDir + File.separator + "acfs_consolidated.trc";
										TFACLogger.collectionlogger.debug("acfs_consolidated: " + acfslogname);
									}
									
									if (subfoldername == null) {
										subfoldername = entryFileName.substring(0, lastIndex);
										TFACLogger.collectionlogger.debug("acfs_prunedFileName: " + subfoldername + File.separator + "acfs_consolidated.trc");
									}
									
									if (acfslogname != null) {
										if (maskedFileName != null)
											appendAcfsLog(acfslogname, maskedFileName);
										else
											appendAcfsLog(acfslogname, currentFile.getFileName());
									}
									
								}
								
								if (trimFileName != null)
								{
									File trimmedFile = new File(trimFileName);
									// Saved size is the original length minus the trimmed length,
									// e.g. 50,000,000 - 8,000,000 = 42,000,000. trimFileName is
									// reset so the next file does not reuse it.
									savedSize += new File(currentFile.getFileName()).length() - trimmedFile.length();
									trimmedFile.delete();
									trimFileName = null;
								}
								
								if (lastLinesFile != null)
								{
									new File(lastLinesFile.getFileName()).delete();
								}
								
								out.closeEntry();
								try
								{
									if(in != null)
									{
										in.close();
									}
								}
								catch (IOException e) { }
							}
						}
						long fileZipEndTime = System.currentTimeMillis()/1000;
						TFACLogger.collectionlogger.debug("Time taken to zip in seconds : " + (fileZipEndTime - fileZipStartTime));
						
						// The companion file name comes from replacing ".trc" in the path, e.g.
						// /x/a.trc becomes /x/a.trm. It is added only if that file exists.
						if (Global.collectTrm && FilenameUtils.getExtension(currentFile.getFileName()).equalsIgnoreCase("trc"))
						{
							String trmCurrentFile = currentFile.getFileName().replace(".trc", ".trm");
							
							if (new File(trmCurrentFile).exists())
							{
								writeToZip(trmCurrentFile, collInventoryDir);
							}
						}
					} catch (ZipException e) {
						// A failing file is logged and skipped, except an interrupt, which is
						// rethrown so the outer handler removes the partial zip.
						if(in != null)
						{
							in.close();
						}
						TFACLogger.collectionlogger.error("ZipException: " + e.getMessage() + " Failed to zip file: " + currentFile.getFileName());
					} catch (InterruptedException e) {
						if(in != null)
						{
							in.close();
						}
						TFACLogger.collectionlogger.info("Collection Interrupted...");
						throw e;
					} catch (Exception e) {
						if(in != null)
						{
							in.close();
						}
						TFACLogger.collectionlogger.error("Exception: " + e.getMessage() + " Failed to zip file: " + currentFile.getFileName());
					}
				}
				
				// skipped_files.txt is closed after the main loop, so its content is complete
				// before addExtraFilesToZip reads it.
				if (fosSkippedFiles != null)
					fosSkippedFiles.close();
				
				// Rescanned directories are zipped only after the main loop. A file is added only
				// if it has a stored entity whose content covers the requested range.
				if (dirsToReInventory.size() > 0)
				{
					IOFileFilter inventoryFileFilter = null;
					@SuppressWarnings("rawtypes")
					Iterator iter = null;
					File f = null;
					FileEntity fe = null;
					
					for (String dirName : dirsToReInventory)
					{
						TFACLogger.collectionlogger.debug("reInventoryDirs dirPath: " + dirName);
						
						TFAInventoryManager tm = new TFAInventoryManager();
						
						// The directory is rescanned by inventoryByDirectory, and a null filter
						// skips it.
						inventoryFileFilter = tm.inventoryByDirectory(dirName, true);
						if (inventoryFileFilter == null)
							continue;
						iter = FileUtils.iterateFiles(new File(dirName), inventoryFileFilter, TrueFileFilter.INSTANCE);

						while (iter.hasNext()) {
							try
							{
								f = (File) iter.next();
								FileEntityDA feDA = new FileEntityDA();
								fe = feDA.pIdx.get(f.getAbsolutePath());
								
								if (fe != null)
								{
									if (fe.doesFileContainDates(startDate, endDate))
									{
										String fileSourceName = fe.getFileName();
										
										TFACLogger.collectionlogger.debug("Collecting file: " + fileSourceName);
										
										file_inventory.write(fe.dumpXML());
										
										writeToZip(fileSourceName, collInventoryDir);
									}
								}
							} catch (ZipException e) {
								if(in != null)
								{
									in.close();
								}
								TFACLogger.collectionlogger.error("ZipException: " + e.getMessage() + " Failed to zip file: " + f);
							} catch (Exception e) {
								if(in != null)
								{
									in.close();
								}
								e.printStackTrace();
							}
						}
						
					}
				}
				
				// The inventory XML must be closed before it is masked or copied into the zip.
				file_inventory.write("</files>");
				file_inventory.close();
				fstream.close();
				
				// One size check comes before the ACFS, others and inventory entries, which do not
				// check again on their own.
				splitZip();
				
				// The consolidated ACFS log is sorted into a separate file before its content is
				// copied into the zip.
				if (acfslogname != null && new File(acfslogname).exists() && subfoldername != null) {
					out.putNextEntry(new ZipEntry(subfoldername + File.separator + "acfs_consolidated.trc"));
					
					String sortedFileName = collInventoryDir + File.separator + "acfs_sorted.trc";
					
					// sortAcfs writes the sorted copy next to the consolidated file; if it does
					// not appear, the entry opened above stays empty.
					sortAcfs(acfslogname, sortedFileName);
					
					if (new File(sortedFileName).exists())
					{
						FileInputStream acfsin = new FileInputStream(sortedFileName);
						IOUtils.copy(acfsin, out);
						out.closeEntry();
						acfsin.close();
					}
				}
				
				// Files under the others directory are added with that directory's path stripped
				// from the entry name. A failure on one file is logged and the rest are still
				// added.
				Files.walk(othersDir.toPath()).filter(path -> path.toFile().isFile()).map(path -> path.toString()).forEach(f -> {
					try
					{
						String entryName = getFileName(f, replacedHostName);
						// Stripping othersDirName from the host-rooted name leaves a relative
						// path: "/repo/temp_n1X/others/a/b.txt" becomes
						// "n1/repo/temp_n1X/others/a/b.txt" and then "n1/a/b.txt".
						entryName = entryName.replace(othersDirName, "");
						
						TFACLogger.collectionlogger.debug("Adding file from other dir to zip - " + entryName);
						
						out.putNextEntry(new ZipEntry(entryName));
						FileInputStream inStream = new FileInputStream(f);
						IOUtils.copy(inStream, out);
						out.closeEntry();
		
						inStream.close();
					} 
					catch (Exception e) {
						TFACLogger.collectionlogger.info("Failed to add other file to collection zip - " + f);
					}
				});
				
				if (Global.isCollectAllDirsByFile() && !dummyCollection)
				{
					// Collect-all-by-file directories are matched to components by their
					// lower-cased name and zipped with the request's filter document.
					for (CollectAllDirectoryByFile cadvo : CollectAllDirectories.getInstance().getExclusionDirectories())
					{
						// Directories are collected only for components present in componentMap,
						// matched on the lower-cased component name.
						if (componentMap.containsKey(cadvo.getComponent().toLowerCase()))
						{
							TFACLogger.collectionlogger.debug("Collecting all files from directory: " + cadvo.getDirectory() + " with component: " + cadvo.getComponent());
							addNoExclusionsDirectoryToZip(cadvo, dirPattern, tempFiles, replacedHostName, collInventoryDir, doc);
						}
					}
				}
				
				// The inventory XML is masked like any other file before it goes into the zip.
				if (Global.maskingOn)
				{
					String inventoryFileName = maskStringsInFile(filelistName, collInventoryDir);
					inventoryIn = new FileInputStream(inventoryFileName);
				}
				else
					inventoryIn = new FileInputStream(filelistName);
				// The inventory goes into the zip under the host name plus ".zip_inventory.xml".
				// The UUID-named working copy is deleted afterwards.
				out.putNextEntry(new ZipEntry(replacedHostName + ".zip_inventory.xml"));
				IOUtils.copy(inventoryIn, out);
				out.closeEntry();
				
				inventoryIn.close();
				filelist.delete();
				
				// Every final step runs only while the repository is open. Otherwise control falls
				// through to the failure return after this block.
				if (RepositoryManager.getInstance().isRepositoryOpen())
				{
					// The structure section is written before addZipInfoFileToZip copies the
					// description file into the zip, so it is part of that entry.
					BufferedWriter desc = new BufferedWriter(new FileWriter(targetName + ".txt", true));
					desc.write("\nDirectory Structure in zip file : \n");
					desc.write(replacedHostName + File.separator + "\n");
					Iterator<String> iter = dirNamesForZippedFiles.iterator();
					while(iter.hasNext())
					{
						desc.write(iter.next() + "\n");
					}
					desc.write("\nTo check full contents of the zip file, Please run \"unzip -l <zipfile>\"");
					desc.close();
					
					// ADR incident files are added only when components were requested and this is
					// not a dummy collection.
					if (componentMap != null && componentMap.size() > 0 && !dummyCollection)
					{
						TFACLogger.collectionlogger.debug("Adding ADR incident files to zip ");
						diaglogs.writeLog("Collecting ADR incident files...", true);
						addAdrIncidentFilesToZip(componentMap, startDate, endDate, replacedHostName, collInventoryDir);
					}
					
					TFACLogger.collectionlogger.debug("Adding zip info file to " + targetName);
					addZipInfoFileToZip(targetName);
					
					TFACLogger.collectionlogger.debug("Adding TFA dummy file to zip " + targetName);
					
					// TFA.txt is written into the temp directory, added to the zip and deleted
					// again.
					String tfaDummyFile = tempDirName + File.separator + "TFA.txt";
					File dummyFile = new File(tfaDummyFile);
					
					// The TFA.txt marker is added only when no file of that name is already in the
					// temp directory; otherwise a warning is logged.
					if (!dummyFile.exists())
					{
						BufferedWriter dummyWriter = new BufferedWriter(new FileWriter(tfaDummyFile));
						dummyWriter.write("This is a TFA collection.\n");
						dummyWriter.close();
						
						addTFADummyFileToZip(tfaDummyFile);
						dummyFile.delete();
					}
					else
					{
						TFACLogger.collectionlogger.info("TFA.txt already exists in " + tempDirName);
						diaglogs.writeLog("WARNING : TFA.txt already exists", true);
					}
					
					if (collectExtra)
					{
						TFACLogger.collectionlogger.debug("Checking if extra files is collected or not : " + extraFilesCollected);
						
						if (!extraFilesCollected)
							diaglogs.writeLog("Waiting for collection of additional diagnostic information", false);
						
						// This waits until extraFilesCollected becomes true, checking every 5
						// seconds. The CollectFilesThread started earlier runs alongside the rest
						// of this method.
						while (!extraFilesCollected)
						{
							TFACLogger.collectionlogger.debug("Collection of additional diagnostic information is not completed...sleeping for 5 seconds");
							Thread.sleep(5000);
						}
						
						TFACLogger.collectionlogger.debug("Collection of additional diagnostic information is completed...");
						
						if (!dummyCollection)
						{
							TFACLogger.collectionlogger.debug("Collection of archived files...");
							addArchivedFilesToZip(startDate, endDate, replacedHostName);
							TFACLogger.collectionlogger.debug("Collection of archived files is completed...");
						}
						
						TFACLogger.collectionlogger.debug("Adding additional diagnostic information to zip...");

						// The repository is checked again because the wait for extra files can be
						// long.
						if (!RepositoryManager.getInstance().isRepositoryOpen())
						{
							TFACLogger.collectionlogger.error("Could not collect extra files due to insufficient space in repository");
							deleteIncompleteZip(tempFiles, targetName);
							return "Failed Repository is full and closed in node " + myHostName;
						}
						
						// Extra files in the temp directory are added only after the wait above,
						// and after the repository check.
						addExtraFilesToZip(tempDirName, replacedHostName);
						
					}
					
					diaglogs.writeLog("Completed Zipping of all files", false);
					
					diaglogs.writeLog("Finalizing the Collection Zip File", false);
					
					// The zip must be closed before addZipSize, so that the size is taken from the
					// finished file.
					out.close();

					diaglogs.writeLog("Finished Finalizing the Collection Zip File", false);
					
					diaglogs.writeLog("Number of files containing required range : " + num_count, false);
					diaglogs.writeLog("Total Size of Files containing required range : " + numberFormat(totalSize, 0), false);
					diaglogs.writeLog("Number of files trimmed : " + numFilesTrimmed, false);
					
					// addZipSize records the last part, which is the main zip when no split
					// happened; earlier parts were recorded by splitZip.
					addZipSize();

					TFACLogger.collectionlogger.debug("Total Size of data prior to zip : " + totalSizeOfFilesBeforeZip);
					TFACLogger.collectionlogger.debug("Zip file size : " + zipFileSize);
					TFACLogger.collectionlogger.debug("Total time taken : " + (System.currentTimeMillis()/1000 - startTime));

					diaglogs.writeLog("Total Size of data prior to zip : " + numberFormat(totalSizeOfFilesBeforeZip, 0), false);
					diaglogs.writeLog("Saved " + numberFormat(savedSize, 0) + " by trimming files", false);
					
					String zipSize = numberFormat(zipFileSize, 0);
					diaglogs.writeLog("Zip file size : " + zipSize, false);
					
					Long execTime = (System.currentTimeMillis()/1000 - startTime);
					diaglogs.writeLog("Total time taken : " + execTime + "s", false);
					
					diaglogs.writeLog("Completed Local Collection", true);
					// The summary has the form zip size, "!", then seconds with an "s" suffix,
					// e.g. zipSize + "!" + "34s".
					localSummary = zipSize + "!" + execTime + "s";
					// A remote host sends the zip size and the total time as two separate status
					// lines to the initiator.
					if (remoteMonitor)
					{
						String summary = "Zip file size " + zipSize;
						sendRequestToMaster(myHostName + ":remotediagmonitor:" + collectionId + ":" + summary, masterAddress);
						
						summary = "Total time taken " + execTime + "s";
						sendRequestToMaster(myHostName + ":remotediagmonitor:" + collectionId + ":" + summary, masterAddress);
					}
					
					// The figures below are stored on the collection entity in units of 1000
					// bytes, after the zip is closed and measured.
					collEntity.setFilesInRange(num_count);
					// Sizes are stored in units of 1000 bytes: 2,500,000 bytes is stored as 2500.
					collEntity.setSizeOfFilesInRange(totalSize/1000l);
					collEntity.setNumTrimmedFiles(numFilesTrimmed);
					collEntity.setTrimSavings(savedSize/1000l);
					
					// Extra files are whatever went into the zip beyond the in-range files after
					// trimming. For example, 120,000,000 - (100,000,000 - 30,000,000) = 50,000,000
					// bytes, stored as 50000.
					long sizeOfExtraFiles = totalSizeOfFilesBeforeZip - (totalSize - savedSize);
					collEntity.setSizeOfExtraFiles(sizeOfExtraFiles/1000l);
					
					collEntity.setSizeOfFilesBeforeZip(totalSizeOfFilesBeforeZip/1000l);
					collEntity.setZipFileSize(zipFileSize/1000l);
					collEntity.setCollectionTime(execTime);
					
					collEntity.store();
					
					try
					{
						diaglogs.writeLog("Cleaning up temporary files", false);
						
						TFACLogger.collectionlogger.debug("Deleting temp files and Directory...");
						// A failure to delete the temp directory is only logged; the collection
						// still reports SUCCESS.
						FileUtils.deleteDirectory(tempFiles);
						diaglogs.writeLog("Finished Cleaning up temporary files", false);
						return "SUCCESS";
					} catch (IOException e) {
						TFACLogger.collectionlogger.error("Failure deleting temp directory.");
						return "SUCCESS";
					}
				}
				
				TFACLogger.collectionlogger.error("Cannot complete diagcollection due to insufficient space in repository");
				deleteIncompleteZip(tempFiles, targetName);
				return "Failed Repository is full and closed in node " + myHostName;
			}
			catch(InterruptedException e)
			{
				// These rethrow unchanged so the outer handlers below delete the partial zip; an
				// interrupt goes on to run(), which fails the action.
				throw e;
			}
			catch(IOException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw e;
			} finally {
				// The finally closes whatever streams the early returns and exceptions left open.
				if(null != inventoryIn)
					inventoryIn.close();
				if(null != in)
					in.close();
				if(null != file_inventory)
					file_inventory.close();
				if(null != fstream)
					fstream.close();
			}
		} catch (InterruptedException e) {
			// Interrupts delete the partial zip and propagate, while other failures delete it and
			// return a "Failed" message instead.
			TFACLogger.collectionlogger.error("Cannot complete diagcollection due to interruption.");
			deleteIncompleteZip(tempFiles, targetName);
			throw e;
		} catch (IOException e) {
			TFACLogger.collectionlogger.error("Cannot complete diagcollection due to IOException in execution of Thread. " + e.getMessage());
			deleteIncompleteZip(tempFiles, targetName);
			return "Failed IOException in Execution";
		} catch (Exception e) {
			e.printStackTrace();
			TFACLogger.collectionlogger.error("Cannot complete diagcollection due to exception in execution of Thread. " + e.getMessage());
			deleteIncompleteZip(tempFiles, targetName);
			return "Failed Exception in Execution";
		}
	}

	/**
	 * Unit suffixes indexed by the precision argument of numberFormat. Each step is a factor of
	 * 1000.
	 */
	private static String[] c = { "kB", "MB", "GB", "TB" };

	/**
	 * Formats a byte count with a unit. At precision 0 the value is treated as bytes, so the first
	 * suffix is kB, and each recursion moves one suffix further.
	 */
	private String numberFormat(double value, int precision) {
		double scaledValue, multiplied, nextVal;
		long longVal;
		boolean flag = false;

		double thousand = 1000.0;
		double hundred = 100.0;
		double ten = 10.0;
		double zero = 0.0;

		// The value is truncated to whole hundreds and then divided by ten, so it is scaled by
		// 1000 and keeps one truncated decimal. For example, 123456 gives 1234 and then 123.4, and
		// 5500 gives 5.5.
		longVal = (long) value;
		longVal = longVal / (long) hundred;

		// careful about the explicit type
		// conversion here
		double dnextVal = (double) longVal / ten;
		scaledValue = dnextVal; // one decimal;
		multiplied = dnextVal * ten;
		nextVal = multiplied % ten;
		if (nextVal == zero)
			flag = true;

		if (scaledValue < thousand) {
			if (scaledValue > 99.9 || flag || (!flag && scaledValue > 9.99)) {
				// The cast applies before the multiplication, so 123.4 becomes 1230 and then
				// prints as 123. A result of 9.99 or more, or a zero decimal, drops the fraction.
				// Smaller values such as 5.5 keep it.
				int temp = (int) scaledValue * 10;

				// whole number, printed without a decimal part
				String s = temp / 10 + "";

				s = s + c[precision];
				return s;
			}

			else {
				return scaledValue + c[precision];
			}
		}
		// At 1000 or more the scaled value is scaled by 1000 again under the next suffix. For
		// example, 1234567 gives 1234.5 and then 1.2MB. precision has to stay within the bounds of
		// c, so a value of 1000 or more at TB has no suffix left.
		return numberFormat(scaledValue, precision + 1);
	}

	/**
	 * Builds the option string for one remote host and sends it with the collection id; nothing is
	 * read back. Several names differ from what run() passes: isUploadASR is trimZipForEvent, auto
	 * is getExtraFiles, allow_core_files is noCore and passedInFilters is xmlType.
	 */
	private void remoteZips(Date ds, Date de, Map<String, List<String>> components_add,
			Map<String, List<String>> components_action, String node, Set<String> nodeList, boolean copy, String tag,
			boolean trim, boolean sanitize, boolean mask, String user, String logid, boolean isUploadASR, boolean auto,
			boolean collectall, boolean isCollectDirOption, List<String> collect_dir, String uid, String parent_uid,
			boolean allow_core_files, Document doc, String passedInFilters, boolean nologs) {

		EntityCursor<FileEntity> cursor = null;
		String finalTimeLine = "";
		// The start and end times are sent in month.day.year.hour.minute form.
		SimpleDateFormat sdf = new SimpleDateFormat("MM.dd.yyyy.HH.mm");

		// Build the diagcollect request for the remote node
		String diagcollectReq = finalTimeLine;
		// -timezone comes first because the remote parser reads options in order and needs the
		// sender's zone when it reaches -s and -e.
		diagcollectReq += " -timezone " + Properties.timezone;
		if (nodeList != null) {
			String nodeStr = null;
			for (String aNode : nodeList) {
				// Nodes are joined with underscores, so an empty set produces "-nodelist null".
				if (nodeStr == null)
					nodeStr = aNode;
				else
					nodeStr = nodeStr + "_" + aNode;
			}
			diagcollectReq += " -nodelist " + nodeStr;
		}
		// Dates are sent as, for example, "03.05.2024.10.15", which getDateFromString reads
		// through its dotted form; seconds are dropped.
		if (ds != null) {
			StringBuilder sb1 = new StringBuilder(sdf.format(ds));
			diagcollectReq += " -s " + sb1;
		}
		if (de != null) {
			StringBuilder sb2 = new StringBuilder(sdf.format(de));
			diagcollectReq += " -e " + sb2;
		}
		if (isUploadASR) {
			diagcollectReq += " -updateendtime";
		}
		if (zipFileShortName != null) {
			// The remote host reuses the zip name and tag, so its zip becomes "<its masked
			// host>.<zip name>" in a tag directory of the same name.
			diagcollectReq += " -z " + zipFileShortName;
		}
		if (tag != null) {
			diagcollectReq += " -tag " + tag;
		}
		if (passedInFilters != null && !passedInFilters.trim().isEmpty()) {
			diagcollectReq += " -xmlfilters " + passedInFilters;
		}
		if (logid != null) {
			diagcollectReq += " -logid " + logid;
		}
		if (pattern != null) {
			String parStr = "";
			for (String aStr : pattern) {
				// Every pattern is prefixed with a comma, so the list starts with one, as in
				// ",a,b". The collect dirs and component values below end with a trailing comma
				// instead.
				parStr = parStr + "," + aStr;
			}
			diagcollectReq += " -pattern " + parStr;
		}
		// -collectalldirs and -collectdir are forwarded so the remote host zips the same
		// directories, with the ipscoll paths rewritten on its side.
		if (collectall) {
			diagcollectReq += " -collectalldirs";
		}
		if (isCollectDirOption) {
			String parStr = "";
			if (collect_dir != null && collect_dir.size() > 0) {
				for (String aStr : collect_dir) {
					parStr = parStr + aStr + ",";
				}
				diagcollectReq += " -collectdir " + parStr;
			}
		}

		// -noextra is sent when extra files are off, and -cores when core files were requested,
		// because noCore is false only after -cores.
		if (!auto) {
			diagcollectReq += " -noextra";
		}

		if (!allow_core_files) {
			diagcollectReq += " -cores";
		}

		if (nologs) {
			diagcollectReq += " -nologs";
		}
		if (components_add.size() > 0) {
			for (String comp : components_add.keySet()) {
				String value = "";
				if (components_add.get(comp) != null) {
					for (String v : components_add.get(comp)) {
						value += v + ",";
					}
					// Values end with a trailing comma, as in "-rdbms orcl,db2,", which the remote
					// buildComponentList splits and trims into [orcl, db2].
					diagcollectReq += " -" + comp + " " + value;
				} else {
					diagcollectReq += " -" + comp;
				}
			}
		}

		if (components_action.size() > 0) {
			for (String comp : components_action.keySet()) {
				// A component that is in both maps is sent only once, with the values from
				// components_add.
				if (!components_add.containsKey(comp)) {
					String value = "";
					if (components_action.get(comp) != null) {
						for (String v : components_action.get(comp)) {
							value += v + ",";
						}
						diagcollectReq += " -" + comp + " " + value;
					} else {
						diagcollectReq += " -" + comp;
					}
				}
			}
		}

		// -copy makes the remote host send its results back, and -notrim, -sanitize and -mask
		// carry the same switches over.
		if (copy) {
			diagcollectReq += " -copy";
		}
		if (!trim) {
			diagcollectReq += " -notrim";
		}

		if (sanitize) {
			diagcollectReq += " -sanitize";
		}

		if (mask) {
			diagcollectReq += " -mask";
		}

		if (getRemoteCHM) {
			String chmList = "";
			if (chmNodelist.size() > 0 && !chmNodelist.contains(node)) {
				for (String aStr : chmNodelist) {
					chmList += aStr + ",";
				}
				diagcollectReq += " -chmNodelist " + chmList;
				// The CHM node list is cleared after the first remote node that is not itself in
				// that list receives it. Later remote nodes get no -chmNodelist.
				getRemoteCHM = false;
			}
		}
		// root is the default user, so -user is sent only for other users.
		if (user != null && !(user.equals("root"))) {
			diagcollectReq += " -user " + user;
		}

		// -sr and -par are forwarded, so each remote host uploads its own zip as well.
		if (null != srNumber) {
			diagcollectReq += " -sr " + srNumber;
		}

		if (preAuthRequestURL != null) {
			diagcollectReq += " -par " + preAuthRequestURL;
		}

		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);

		try {
			String remoteNode = null;
			SSLSocket s1 = null;

			TFACLogger.collectionlogger.debug("Making Socket connection to :" + node);
			s1 = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), trustStore,
					trustStorePassword);
			if (s1 == null) {
				TFACLogger.collectionlogger.debug("Unable to connect to " + node);
				diaglogs.writeLog("WARNING: Unable to connect to Node " + node, false);
				return;
			} else {
				remoteNode = StringUtil.getReplacementFor(node);
			}

			// The uid and -auto flags are added only after the connection succeeds. A node that
			// cannot be reached gets only a warning in the collection log.
			diagcollectReq += " -uid " + uid;
			if (isManualCollection == false) {
				diagcollectReq += " -auto";
			}

			// The message has colon-separated fields: sender host, the startdiagcollection verb,
			// the option string and the parent uid.
			String remoteCmd = myHostName + ":startdiagcollection:" + diagcollectReq + ":" + parent_uid;
			diaglogs.writeLog("Sending diagcollect request to host : " + remoteNode, false);
			// the pre-authenticated request URL is a credential and is kept out of the log
			String loggedCmd = (preAuthRequestURL != null && !preAuthRequestURL.isEmpty())
					? remoteCmd.replace(preAuthRequestURL, "****") : remoteCmd;
			TFACLogger.collectionlogger.debug("Remote Request: " + loggedCmd);

			// The request is one line, and autoflush sends it before the socket is closed.
			PrintWriter out = new PrintWriter(s1.getOutputStream(), true);
			out.println(remoteCmd);
			if (!s1.isClosed())
				s1.close();
		} catch (UnknownHostException e) {
			TFACLogger.collectionlogger.info("UnknownHostException in sending diagcollect to remote host " + node);
		} catch (IOException e) {
			TFACLogger.collectionlogger.info("IOException in sending diagcollect to remote host  " + node);
		} finally {
			try {
				if (cursor != null)
					cursor.close();
			} catch (DatabaseException ex) {
				TFACLogger.collectionlogger.error("Exception encountered in closing cursor");
			}
		}
	}

	/**
	 * Sends one status line to nodename on the socket port. An unreachable node is only logged, so
	 * a lost status does not stop the sender.
	 */
	private void sendRequestToMaster(String request, String nodename) {
		try {

			SSLSocket s1 = null;
			TFACLogger.collectionlogger.debug("Making Socket connection to :" + nodename);
			String trustStore = Properties.trustStore;
			String trustStorePassword = Properties.trustStorePassword;
			s1 = SocketManager.getSecureSocketConnection(nodename, Global.getSocketPort(), trustStore,
					trustStorePassword);
			if (s1 == null)
				TFACLogger.collectionlogger.info("Unable to connect to " + nodename);
			else {
				// This is a one-way message, and no reply is read before the socket closes.
				PrintWriter out = new PrintWriter(s1.getOutputStream(), true);
				out.println(request);
				TFACLogger.collectionlogger.debug("Sending message : " + request + " to " + nodename);
				if (!s1.isClosed()) {
					s1.close();
				}
			}
		} catch (IOException e) {
			TFACLogger.collectionlogger
					.error("DiagCollection: IOException in sending diagcollect status to Inititating node");
		} catch (ThreadInterruptedException t) {
			TFACLogger.collectionlogger.error(
					"DiagCollection: Caught Thread Interruption in sending diagcollect status to Inititating node");
			// A thread interruption is rethrown so the caller sees it, while other failures are
			// only logged.
			throw t;
		} catch (Exception e) {
			TFACLogger.collectionlogger
					.error("DiagCollection: Caught Exception in sending diagcollect status to Inititating node "
							+ e.getMessage());
		}
	}

	/**
	 * Streams usefile to a receiver for topicName. The receiver key for node authenticates the
	 * socket, a header line announces the path and size, the raw bytes follow on the same stream,
	 * and reply lines are read until SUCCESS or the end of the stream.
	 */
	private void sendToReciever(String node, String usefile, String topicName) {

		String receiverNode = null;
		String requestHost = callingAction.getKey().getActionRequestHost().trim();
		// Data is streamed only when sending is enabled and the receiver disk quota is not full.
		if (!RGlobal.kvBool.get("r.send.collections"))
			TFACLogger.collectionlogger.debug("Collections data streaming not enabled on " + node);
		else if (RGlobal.kvBool.get("r.disk.quota.full"))
			TFACLogger.collectionlogger.debug("Disk quota is full on receiver for " + node);
		else {
			SSLSocket socket = null;
			Integer port = -1;
			PrintWriter out = null;
			BufferedReader in = null;

			try {

				receiverNode = TopicManager.getTopic(topicName);

				if (null == receiverNode) {
					TFACLogger.collectionlogger.info("No receivers available to send data");
					return;
				}

				// Increment the update load in load queue for receiver node
				TopicManager.updateLoad(requestHost, receiverNode, "inc");

				// A missing port mapping, or -1, means nothing is sent to this receiver.
				port = Global.getPortMapping().get(receiverNode);
				if (null != port && port != -1) {
					TFAReceiverManager.printForDebug();
					TFACLogger.collectionlogger.debug("Receiver " + receiverNode + "is listening on port " + port);
					try {
						socket = SocketManager.getAuthenticatedSocketConnectionR(receiverNode, port,
								RGlobal.collectorKeys.get(node));
						if (null == socket) {
							TFACLogger.collectionlogger.info("Receiver " + receiverNode + " is listening on port "
									+ port);
							TFACLogger.collectionlogger.info("Can't establish connection to R node " + receiverNode);
							return;
						}
					} catch (Exception e) {
						;
					}

					OutputStream os = socket.getOutputStream();

					out = new PrintWriter(os, true);
					in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					String sendRequest = null;
					String filePath = usefile;
					String response;
					File f = new File(filePath);
					{
						String componentName = Properties.getCName();

						// The header carries the sender node, the verb, the file path, its byte
						// length and the component name. The file length is taken before the bytes
						// are streamed.
						sendRequest = node + ":transferfile:" + filePath + ":" + f.length() + ":" + componentName;

						TFACLogger.collectionlogger.debug("Request to R:" + sendRequest);

						out.println(sendRequest);
						os.flush();

						// The receiver must answer READY_TO_RECIVE_FILE before any file bytes are
						// written. If the stream closes first, the loop ends and the send goes
						// ahead anyway.
						while (true) {
							response = in.readLine();
							if (response == null || response.equals("READY_TO_RECIVE_FILE"))
								break;
						}

						File myFile = new File(filePath);

						byte[] mybytearray = new byte[8192];
						FileInputStream fis = new FileInputStream(myFile);
						int c = 0;
						int totalWritten = 0;
						while ((c = fis.read(mybytearray)) != -1) {

							os.write(mybytearray, 0, c);
							os.flush();
							totalWritten += c;

						}

						fis.close();
						TFACLogger.collectionlogger.debug("Total Written to Socket : " + totalWritten);
						response = null;
						// Replies are read until SUCCESS or the end of the stream. Other replies
						// are only logged.
						while (true) {
							response = in.readLine();

							if (response != null) {
								TFACLogger.collectionlogger.debug("Diagcollection: Msg from R is " + response);
								if (response.equals("SUCCESS"))
									break;
								TFACLogger.collectionlogger.debug("Diagcollection: Msg from R is " + response);
							} else {
								break;
							}

						}

						if (!socket.isClosed())
							socket.close();
					}
				} else {
					TFACLogger.collectionlogger.info("Could not find port mapping for node " + receiverNode);
				}

			} catch (IOException e) {
				TFACLogger.collectionlogger.info("Couldn't get IO for the connection to Receiver : " + receiverNode);
				e.printStackTrace();
			} finally {
				try {
					if (null != in)
						in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Matches one flag such as "-crs" against the valid components and records it in the
	 * collection map, the action map or both. request is the next token: "all" or another flag
	 * keeps a null list, and other text becomes a lower-cased comma list, so "-rdbms ORCL,db2"
	 * gives [orcl, db2].
	 */
	private void buildComponentList(String arg, Map<String, List<String>> components,
			Map<String, List<String>> componentswithAction, String request) {
		Component comp = null;
		List<String> complist = null;
		Iterator<Component> iter = DirectoryMappings.getInstance().getValidComponents().iterator();
		while (iter.hasNext()) {
			comp = iter.next();
			String name;
			if (arg.equalsIgnoreCase("-" + comp.getComponentName())) {
				// Every hyphen is removed and the name is lowercased, so this name is used as the
				// map key.
				name = arg.replace("-", "").toLowerCase();
				if (comp.isCollection()) {
					components.put(name, null);
				}
				if (comp.isAction()) {
					componentswithAction.put(name, null);
				}
				// A fresh list per match; it replaces the null entry only when request holds at
				// least one value.
				complist = new ArrayList<String>();
				if (request != null) {
					if (request.equalsIgnoreCase("all")) {
						if (comp.isCollection()) {
							components.put(name, null);
						}
						if (comp.isAction()) {
							componentswithAction.put(name, null);
						}
					} else if (!request.startsWith("-")) {
						String[] array = request.split(",");
						for (String tmp : array) {
							complist.add(tmp.trim().toLowerCase());
						}
						if (complist.size() > 0) {
							if (comp.isCollection()) {
								components.put(name, complist);
							}
							if (comp.isAction()) {
								componentswithAction.put(name, complist);
							}
						}
					}
				}
				if (comp.getAlsocollects() != null && comp.getAlsocollects().size() > 0) {
					for (String collect : comp.getAlsocollects()) {
						TFACLogger.collectionlogger.debug("AlsoCollect: " + collect);
						Component tmp;
						Iterator<Component> iter2 = DirectoryMappings.getInstance().getValidComponents().iterator();
						while (iter2.hasNext()) {
							tmp = iter2.next();
							if (collect.equalsIgnoreCase(tmp.getComponentName())) {
								String tmp_config = tmp.getConfig().toLowerCase();
								String nodeType = Properties.nodeType.toLowerCase();
								// An also-collected component is added only when its config is
								// "all" or is contained in the node type. Its name is taken as
								// listed in getAlsocollects, lowercased.
								if (tmp_config.equals("all")
										|| (!tmp_config.equals("all") && nodeType.contains(tmp_config))) {
									if (tmp.isCollection()) {
										components.put(collect.toLowerCase(), null);
									}
									if (tmp.isAction()) {
										componentswithAction.put(collect.toLowerCase(), null);
									}
									break;
								}
							}
						}
					}
				}
				// Only the first component matching arg is processed.
				break;
			}
		}
	}

	/**
	 * Asks every other node for its registered hosts with "<host>:printExaDom0" and adds every
	 * name returned to inputNodelist. Returns true when at least one name came back.
	 */
	private boolean addRemoteExaDom0(Set<String>inputNodelist) {
		SSLSocket s1 = null;
		BufferedReader in = null;
		PrintWriter out;
		String tmpLine;
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
		boolean exadom0exist = false;
		Set<String>tempList=new HashSet<>();
		String printDom0Msg = myHostName + ":printExaDom0";
		for (String nodeName : inputNodelist) {
			try {
				// The local host is skipped, and a node that fails only costs its own entry.
				if (nodeName.equalsIgnoreCase(myHostName)) {
					continue;
				}
				TFACLogger.collectionlogger.debug("Making Socket connection to :" + nodeName);
				s1 = SocketManager.getSecureSocketConnection(nodeName.trim(), Global.getSocketPort(), trustStore,
						trustStorePassword);
				if (s1 != null) {
					out = new PrintWriter(s1.getOutputStream(), true);
					out.println(printDom0Msg);
					in = new BufferedReader(new InputStreamReader(s1.getInputStream()));
					// Each node sends one name per line and ends with DONE. A NULL line means that
					// node has none registered.
					while ((tmpLine = in.readLine()) != null) {
						if (tmpLine.equals("DONE"))
							break;
						else if (!tmpLine.equals("NULL")) {
							tempList.add(tmpLine);
							exadom0exist = true;
						}
					}
					in.close();
					if (!s1.isClosed())
						s1.close();
				}
			} catch (Exception e) {
				TFACLogger.collectionlogger.debug("Exception in getting ExaDom0 registered with host: " + nodeName);
				continue;
			}finally {
				try {
					if (null != in)
						in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Nodes that were found are added after the loop, because adding to the set while
		// iterating over it would break the iteration.
		if(tempList.size()>0)
			inputNodelist.addAll(tempList);
		return exadom0exist;
	}
	
	/**
	 * This method will return true if the file matches the one of the pattern
	 * provided by the user. If pattern is not provided, it will return false.
	 *
	 * @param f
	 * @return true/false
	 */
	private boolean isFileMatchingPattern(FileEntity f) {
		try {
			Pattern pat[] = new Pattern[pattern.size()];

			int flags = Pattern.CASE_INSENSITIVE;
			int ptr = 0;

			// Patterns are compiled on every call and must match the whole trimmed file name,
			// ignoring case. A null pattern list or any invalid regex makes every file return
			// false.
			for (String m : pattern)
				pat[ptr++] = Pattern.compile(m, flags);

			String fileName = f.getFileName().trim();

			for (Pattern p : pat)
				if (p.matcher(fileName).matches())
					return true;

		} catch (Exception e) {

		}

		return false;
	}
  

  /**
   * Records the size of the part named by target and adds its entries' compressed and uncompressed
   * sizes to the totals. The part must already be closed, because ZipFile reads the central
   * directory that close writes.
   */
  private void addZipSize()
  {
    ZipFile zipfinal = null;
    try
    {
      TFACLogger.collectionlogger.debug("addZipSize target: " + target);
      // Index equals additionalZipCounter, which splitZip increments only after this call, so each
      // part's size lands at its part number.
      zipSizes.add(additionalZipCounter, new Long((new File(target).length())));
      zipfinal = new ZipFile(target);
      for (Enumeration e = zipfinal.entries(); e.hasMoreElements();)
      {
        ZipEntry ze = (ZipEntry) e.nextElement();
        // Totals are summed across every part and are never reset in this class.
        zipFileSize += ze.getCompressedSize();
        totalSizeOfFilesBeforeZip += ze.getSize();
      }
      TFACLogger.collectionlogger.debug("zipFileSize: " + zipFileSize + " totalSizeOfFilesBeforeZip: " + totalSizeOfFilesBeforeZip);
    }
    catch (Exception ex)
    {
      TFACLogger.collectionlogger.info("Exception in calculating zip size " + "for " + target);
    }
    finally
    {
      try
      {
        if (null != zipfinal)
          zipfinal.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    
  }
  
  /**
   * Called before each new entry. When the current part has grown past maxZipSize it is closed,
   * measured and replaced by the next numbered part in the same directory; any failure is only
   * logged.
   */
  private void splitZip()
  {
    try
    {
      // Integer division by 10^9 truncates. For example, 4.9e9 bytes gives 4, which is not above
      // maxZipSize of 4, so a split happens only once the file reaches 5e9 bytes.
      long finalSize = new File(target).length() / convertToGB;
      if (finalSize > maxZipSize)
      {
        // The stream must be closed before addZipSize opens the file with ZipFile, because the
        // central directory is only written on close.
        out.close();
        addZipSize();

        additionalZipCounter++;
        // With additionalZipShortName "x" and counter 1, the next part is named "x_1.zip".
        String additZip = additionalZipShortName + "_" + additionalZipCounter + ".zip";
        target = getTargetName(replacedHostName, additZip, tagForZip);
        out = new ZipOutputStream(new FileOutputStream(target));
      }

    }
    catch (Exception ex)
    {
      TFACLogger.collectionlogger.info("Exception in splitting zip " + target);
    }
  }
  
  /**
   * Copies one file into the current part under its host-rooted name; dynOptVal is the directory
   * for the masked copy. It does not call splitZip itself.
   */
  private void writeToZip(String source, String dynOptVal)
  {
    FileInputStream fi = null;
    try
    {
      /* Read the file and write to ZIP. Read and write simultaneously to avoid 
       * memory overhead, if one file is too big.
       */
      
      String targetFile = null;
      // With masking on, the masked copy is streamed, but the entry name and timestamp still come
      // from the original source.
      if(Global.maskingOn)
      {
        targetFile = maskStringsInFile(source, dynOptVal);
        fi = new FileInputStream(targetFile);
      }
      else
      {
        fi = new FileInputStream(source);
      }
      String fName = getFileName(source, replacedHostName);
      ZipEntry zipEntryPrev = new ZipEntry(fName);
      zipEntryPrev.setTime(new File(source).lastModified());
      // A failure here, such as a duplicate entry name, is only logged and that file is left out.
      out.putNextEntry(zipEntryPrev);
      if (fi != null)
        IOUtils.copy(fi, out);
      out.closeEntry();

    }
    catch (Exception ex)
    {
      TFACLogger.collectionlogger.info("Failed to collect file " + source);
    }
    finally
    {
      try
      {
        if (fi != null)
          fi.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Opens the finished zip through the zip file system provider and copies both analyzer result
   * files into its root; the changes are written back when the file system closes at the end of
   * the try.
   */
  private void addResultFileToZip(File zipFile, File analysisResult2, File analysisResult)
  {
    Map<String, String> env = new HashMap<>();
    env.put("create", "true");
    // The "jar:file:" URI opens the zip as a file system, and "create" lets it build the archive
    // if it does not exist.
    URI uri = URI.create("jar:file:" + zipFile.toPath()
        .toString());

    try (FileSystem fs = FileSystems.newFileSystem(uri, env))
    {
      Path analsysis1 = Paths.get(analysisResult2.toPath()
          .toString());
      Path result1 = fs.getPath("/" + analysisResult2.getName());
      Path analysis2 = Paths.get(analysisResult.toPath()
          .toString());
      Path result2 = fs.getPath("/" + analysisResult.getName());

      // copy a file into the zip file
      Files.copy(analsysis1, result1, StandardCopyOption.REPLACE_EXISTING);
      // Entries go to the archive root and replace any entry with the same name.
      Files.copy(analysis2, result2, StandardCopyOption.REPLACE_EXISTING);

    }
    catch (Exception e)
    {
      TFACLogger.collectionlogger.error("Failed to add analyzer results to collection");
      e.printStackTrace();
    }
  }
  
  private void readDocumentFile(Document doc)
  {
    try
    {
      // A document without collection elements leaves srdcNames null, and the analysis step in
      // run() is then skipped.
      NodeList nList = doc.getElementsByTagName("collection");
      for (int temp = 0; temp < nList.getLength(); temp++)
      {
      Node nNode = nList.item(temp);
      if (nNode.getNodeType() == Node.ELEMENT_NODE)
      {
        Element eElement = (Element) nNode;
        // Only the id of the last collection element is kept.
        srdcNames = eElement.getAttribute("id");
      }
      }
    }
    catch(Exception e)
    {
      TFACLogger.collectionlogger.debug("Exception while parsing Doc file ");
      e.printStackTrace();
    }
  }
}
