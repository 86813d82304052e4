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

public class DiagCollection implements Runnable {
    private static String sizeUnits[] = {"kB", "MB", "GB", "TB"};
    private Action callingAction = null;
    private boolean extraFilesCollected = false;
    private boolean isManualCollection = true;
    private String collectionId;
    private Collection collEntity;
    private Thread remoteMonitor;
    LinkedBlockingQueue<String> messageQueue;
    private String tracefac = "COLLECT";
    private List<String> pattern = null;
    private String targetName = null;
    private String zipFileShortName;
    private ZipOutputStream out = null;
    private int additionalZipCounter = 0;
    List<Long> zipSizes = new ArrayList<Long>();
    private String additionalZipShortName = null;
    private String target = null;
    private String myHostName = null;
    private String myHostNameFull = null;
    private String replacedHostName = null;
    private String tagForZip = null;
    private int maxZipSize = 4;
    private int convertToGB = 1000000000;
    long totalSizeOfFilesBeforeZip = 0;
    long zipFileSize = 0;
    private String user = "";
    private String osName = System.getProperty("os.name").toLowerCase();
    private String osArch = System.getProperty("os.arch").toLowerCase();
    private String uuid = "";
    private Set<String> chmNodelist = new HashSet<String>();
    boolean getRemoteCHM = false;
    DiagcollectLog diaglogs = null;
    boolean isRemoteHost = false;
    String localSummary = "";
    public String srNumber = null;
    String preAuthRequestURL = null;
    boolean analyze = false;
    boolean is_srdc = false;
    String srdcNames = null;
    String acrVersionOutput = null;
    private HashMap<String, String> metaEvent;

    public DiagCollection() {

    }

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

    private static boolean isWithinDirectory(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String resolved = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return resolved.equals(base) || resolved.startsWith(prefix);
    }

    public void run() {
        String className = null;
        Class cls = null;
        String getUserString = "getUsername";

        if (osName.contains("windows")) {
            className = "com.sun.security.auth.module.NTSystem";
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
                user = (method.invoke(obj)).toString().replaceAll("\\$", "_DOLLAR_").replaceAll("SYSTEM", "root");
            } catch (Exception nsme) {
                nsme.printStackTrace();
            }
        } else {
            className = "";
        }

        if (user.length() == 0) {
            user = System.getProperty("user.name");
            user = user.replaceAll("\\$", "_DOLLAR_").replaceAll("SYSTEM", "root");
        }

        myHostName = new Host().getHostname();
        if (myHostName != null) myHostName = myHostName.trim();
        myHostNameFull = new Host().getHostnameFull();
        if (myHostNameFull != null) myHostNameFull = myHostNameFull.trim();

        TFACLogger.collectionlogger.debug("user.name: " + user + ", platform: " + osName + ", className: " + className);
        String host = callingAction.getKey().getActionRequestHost().trim();

        MaskStrings.getInstance();
        replacedHostName = StringUtil.getReplacementFor(myHostName);
        BufferedWriter writer = null;

        try {
            Properties.timezone = TimeZoneUtil.getSessionTimeZone();

            String argsList = callingAction.getActionRequestArgs();
            TFACLogger.collectionlogger.debug("Action args in DiagCollection: " + argsList);
            String argsForDiagCollect = "";
            boolean clusterOption = false;
            boolean execDiagCollect = false;
            boolean execFilterCode = true;

            boolean noLogs = false;

            String logid = "";
            String tag = null;
            DocumentBuilderFactory dBuilderfactory = null;
            Document xmlfilterDocument = null;
            zipFileShortName = new Long(System.currentTimeMillis()).toString() + ".zip";
            if (argsList != null) {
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
                    TFACLogger.collectionlogger.debug("Flags for diagCollect in first loop: " + argsForDiagCollect);
                } else {
                    argsForDiagCollect = argsList;
                    TFACLogger.collectionlogger.debug("Flags for diagCollect in second loop: " + argsForDiagCollect);
                }
            }
            TFACLogger.collectionlogger.debug("isManual: " + isManualCollection);
            TFACLogger.collectionlogger.debug("collectionId: " + collectionId);
            TFACLogger.collectionlogger.debug("flagsForDiagCollect: " + argsForDiagCollect);
            String repositoryDir = RepositoryManager.getInstance().getDirectory() + File.separator;
            String[] tempFlagsList = argsForDiagCollect.trim().split(" ");
            List nodeAndComponentList = null;
            String repoDir = RepositoryManager.getInstance().getDirectory();
            String zipForXMLFile = repoDir + File.separator + "suptools" + File.separator + "srdc" + File.separator + "user_" + user + File.separator + "tfa_";
            String xmlFile = null;
            String xmlType = "";
            String xmlstring = "";
            int alreadyPresent = 0;
            boolean isSharedRepo = false;
            for (int i = 0; i < tempFlagsList.length; i++) {
                String str = tempFlagsList[i].trim();
                if (str.equalsIgnoreCase("-xmlstring")) {
                    String[] tmp = (" " + argsForDiagCollect).split(" -");
                    for (int j = 0; j < tmp.length; j++) {
                        if (tmp[j].startsWith("xmlstring ")) {
                            xmlstring = tmp[j].replaceFirst("xmlstring ", "").trim();
                            break;
                        }
                    }
                    TFACLogger.collectionlogger.debug("xmlString: " + xmlstring);
                    xmlstring = xmlstring.replaceAll("\\[", "<").replaceAll("\\]", ">");
                    TFACLogger.collectionlogger.debug("xmlString replaceAll: " + xmlstring);
                    nodeAndComponentList = StringUtil.parseXmlString(xmlstring);
                } else if (str.equalsIgnoreCase("-z")) {
                    String zipFileName = "";
                    String[] tmp = (" " + argsForDiagCollect).split(" -");
                    for (int j = 0; j < tmp.length; j++) {
                        if (tmp[j].startsWith("z ")) {
                            zipFileName = tmp[j].replaceFirst("z ", "").trim().replaceAll(" ", "_");
                            break;
                        }
                    }
                    if (zipFileName.endsWith(".zip"))
                        zipFileShortName = zipFileName;
                    else
                        zipFileShortName = zipFileName + ".zip";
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
                            tag = tmp[j].replaceFirst("tag ", "").trim().replaceAll(" ", "_");
                            String tagDirectory = repositoryDir + tag;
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
                                newtagDir.mkdir();
                                TFACLogger.collectionlogger.debug("Creating collection directory : " + tagDirectory);
                            }
                            break;
                        }
                    }
                } else if (str.equalsIgnoreCase("-logid")) {
                    logid = tempFlagsList[i + 1];
                    TFACLogger.collectionlogger.debug("logid : " + logid);
                } else if (str.equalsIgnoreCase("-xmlfilters")) {
                    String[] tmp = (" " + argsForDiagCollect).split(" -");
                    for (int j = 0; j < tmp.length; j++) {
                        if (tmp[j].startsWith("xmlfilters ")) {

                            xmlType = tmp[j].replaceFirst("xmlfilters ", "").trim();
                            xmlFile = zipForXMLFile + xmlType + ".xml";
                            TFACLogger.collectionlogger.info("Using XMLFilterFile : " + xmlFile);
                            break;
                        }
                    }

                    if (!(argsForDiagCollect.contains("-user"))) {
                        if (null != xmlFile) {
                            dBuilderfactory = DocumentBuilderFactory.newInstance();
                            dBuilderfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                            DocumentBuilder dBuilder = dBuilderfactory.newDocumentBuilder();
                            Document doc = dBuilder.parse(new java.io.File(xmlFile));
                            xmlfilterDocument = doc;
                            TFACLogger.collectionlogger.debug("xmlFilterFile modified for user " + user);
                        }
                    }
                } else if (str.equalsIgnoreCase("-user")) {

                    String[] tmp = argsForDiagCollect.split("-");

                    for (int j = 0; j < tmp.length; j++) {

                        if (tmp[j].startsWith("user ")) {
                            user = tmp[j].replaceFirst("user ", "").trim();
                            if (Properties.isWindows() && user.contains("_DOLLAR_")) {
                                user = user.replaceAll("_DOLLAR_", "\\$");
                            }
                            TFACLogger.collectionlogger.info("Current User of Diagcollect Command : " + user);
                            if ((null != xmlFile) && (xmlFile.length() > 0)) {

                                zipForXMLFile = repoDir + File.separator + "suptools" + File.separator + "srdc" + File.separator + "user_" + user + File.separator + "tfa_";
                                xmlFile = zipForXMLFile + xmlType + ".xml";
                                dBuilderfactory = DocumentBuilderFactory.newInstance();
                                dBuilderfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                                DocumentBuilder dBuilder = dBuilderfactory.newDocumentBuilder();
                                Document doc = dBuilder.parse(new java.io.File(xmlFile));

                                xmlfilterDocument = doc;
                                readDocumentFile(xmlfilterDocument);
                                TFACLogger.collectionlogger.debug("SRDC Names :" + srdcNames);
                                is_srdc = true;
                            }
                        }

                    }
                } else if (str.equalsIgnoreCase("-uid")) {
                    uuid = tempFlagsList[i + 1];
                    TFACLogger.collectionlogger.debug("Found the UID flag " + uuid);
                    if (!host.equals(myHostName)) {
                        isRemoteHost = true;
                    }
                } else if (str.equalsIgnoreCase("-sr")) {
                    srNumber = tempFlagsList[i + 1];
                    i++;
                } else if (str.equalsIgnoreCase("-par")) {
                    preAuthRequestURL = tempFlagsList[i + 1].trim();
                    i++;
                } else if (str.equalsIgnoreCase("-nologs")) {
                    noLogs = true;
                    i++;
                }
            }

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
            if ((preAuthRequestURL != null) && (host.equals(myHostName))) {

                summaryFileName = RepositoryManager.getInstance().getDirectory() + File.separator + tag + File.separator + collectionId + "_collections.lst";
                writer = new BufferedWriter(new FileWriter(summaryFileName));
                TFACLogger.collectionlogger.info("Creating PAR JSON : " + summaryFileName);
            }
            diaglogs = new DiagcollectLog(tag, logid, myHostName);
            File log = new File(diaglogs.getDiagLog());
            log.createNewFile();
            TFACLogger.collectionlogger.info("DiagCollection Log FileName : " + diaglogs.getDiagLog());
            File consolelog = new File(diaglogs.getConsoleLog());
            consolelog.createNewFile();
            TFACLogger.collectionlogger.info("DiagCollection Console Log FileName : " + diaglogs.getConsoleLog());
            try {
                if (!user.equals("root") && !Properties.isWindows()) {
                    String cmd = "";
                    String[] cmdArgs;
                    String foldername = FileHelper.getGroupName(user);
                    if (foldername != null && foldername.length() > 0) {
                        cmd = "chown -R " + user + ":" + foldername + " " + repositoryDir + tag;
                        cmdArgs = new String[]{"chown", "-R", user + ":" + foldername, repositoryDir + tag};
                    } else {
                        cmd = "chown -R " + user + " " + repositoryDir + tag;
                        cmdArgs = new String[]{"chown", "-R", user, repositoryDir + tag};
                    }
                    TFACLogger.collectionlogger.debug("Running chown command : " + cmd);
                    java.lang.Process p = Runtime.getRuntime().exec(cmdArgs);
                    p.waitFor();
                }
                FileHelper.changePermission("700", repositoryDir + File.separator + tag);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (collectionId == null) {
                collectionId = logid + replacedHostName;
            }
            String cSubStr = collectionId.substring(0, 14);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddhhmmss");
            Date parsedDate = new Date();
            try {
                parsedDate = formatter.parse(cSubStr);
            } catch (Exception e) {
                // an unparsable prefix keeps the current date
            }
            collEntity = new Collection(collectionId, parsedDate, host, myHostName, repositoryDir + tag, replacedHostName + "." + zipFileShortName, "diagcollect_" + logid + "_" + replacedHostName + ".log", Properties.tfaVersion, Properties.getTFABuildID(), isManualCollection);
            collEntity.store();
            Map<String, List<String>> components = new HashMap<String, List<String>>();
            Map<String, List<String>> actions = new HashMap<String, List<String>>();
            String argsForInventory = getArgumentsForInventory(argsForDiagCollect, components, actions, xmlstring);
            boolean runInventory = true;
            TFACLogger.collectionlogger.debug("argsForInventory : " + argsForInventory);
            if (noLogs || (components.size() == 0 && (nodeAndComponentList == null || (nodeAndComponentList != null && nodeAndComponentList.size() == 0)))) {
                runInventory = false;
            }
            Set<String> remoteHosts = new HashSet<String>();

            if (host.equals(myHostName)) {
                if (argsForDiagCollect.contains("-node local")) {
                    remoteHosts.add(myHostName);
                } else if (argsForDiagCollect.contains("-node all")) {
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

            if (!isRemoteHost) {
                collEntity.setNodeList(remoteHosts);
                collEntity.store();
            }

            Set<String> displayNodeList = null;

            if (Global.maskingOn) {
                displayNodeList = new HashSet<String>();
                for (String node : remoteHosts) {
                    displayNodeList.add(StringUtil.getReplacementFor(node));
                }
            } else {
                displayNodeList = remoteHosts;
            }
            if (runInventory == true && remoteHosts.contains(myHostName)) {
                TFACLogger.collectionlogger.debug("Diagcollection firstDiscovery " + Global.firstDiscovery);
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
                    startDiagInventoryThread(new Action("runinventory", myHostName, "DiagCollectionThread", argsForInventory));
                }

            }

            if (argsForDiagCollect.contains("-node") && !argsForDiagCollect.contains("-node local")) {
                TFACLogger.collectionlogger.debug("Setting clusterRequest = true");
                clusterOption = true;
            }
            TFACLogger.collectionlogger.debug("clusterRequest : " + clusterOption);

            if (argsForDiagCollect.trim().contains("-all") &&
                    (!argsForDiagCollect.trim().contains("-since") &&
                            !argsForDiagCollect.trim().contains("-for") &&
                            !argsForDiagCollect.trim().contains("-to") &&
                            !argsForDiagCollect.trim().contains("-from"))) {
                TFACLogger.collectionlogger.debug("Running diagcollect script");
                execDiagCollect = true;
            }

            if (argsForDiagCollect.trim().contains("-copy") && !host.equals(myHostName)) {
                TFACLogger.collectionlogger.debug("sendToMaster is true in diagcollect");

                isRemoteHost = true;
            }
            if (argsForDiagCollect.trim().contains("-analyze")) {
                analyze = true;

            }
            if (execDiagCollect && clusterOption && host.equals(myHostName)) {
                TFACLogger.collectionlogger.debug("Received cluster request to run diagcollect");
                runRemoteDiagCollection(argsForDiagCollect.trim());
            }
            if (execDiagCollect == true) {
                execFilterCode = false;
                if (!argsForDiagCollect.trim().contains("-node") || argsForDiagCollect.trim().contains("-node local") || argsForDiagCollect.trim().contains("-node all") || (argsForDiagCollect.trim().contains(myHostName))) {

                    TFACLogger.collectionlogger.debug("Getting list of files from " + Properties.inventoryXMLFile);
                    List<String> listOfFilesToZip = InventoryXMLReader.getInstance().getFileNames();
                    File zipDir = null;
                    if (tag != null)
                        zipDir = new File(RepositoryManager.getInstance().getDirectory() + File.separator + tag);
                    else
                        zipDir = new File(RepositoryManager.getInstance().getDirectory());
                    if (zipDir.mkdir()) {
                        TFACLogger.collectionlogger.debug("Successfully created " + zipDir);
                    }
                    String target = zipDir + File.separator + zipFileShortName;
                    TFACLogger.collectionlogger.debug("target : " + target);
                    ZipOutputStream out = null;
                    try {
                        out = new ZipOutputStream(new FileOutputStream(target));
                    } catch (FileNotFoundException e) {
                        TFACLogger.collectionlogger.error("DiagCollection : FileNotFoundException for " + target);
                    }
                    if (out == null) return;
                    byte[] buf = new byte[1024];
                    int len;
                    for (String filename : listOfFilesToZip) {
                        try {
                            if (RepositoryManager.getInstance().isRepositoryOpen()) {
                                diaglogs.writeLog("Adding " + filename + " to " + target, false);
                                FileInputStream in = new FileInputStream(filename);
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
                    if (isRemoteHost) {
                        TFACLogger.collectionlogger.debug("Send back to master: " + host);
                        File file = new File(target);
                        if (file != null) {
                            String remoteStatus = myHostName + ":completeddiagcollection:" + file.getAbsolutePath() + ":" + file.length();
                            try {
                                TFACLogger.collectionlogger.debug("Making Socket connection to :" + host);

                                String _trustStore = Properties.trustStore;
                                String _trustStorePassword = Properties.trustStorePassword;
                                SSLSocket clientSocket = SocketManager.getSecureSocketConnection(host, Global.getSocketPort(), _trustStore, _trustStorePassword);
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

            if (execFilterCode) {
                String[] tempList = argsForDiagCollect.trim().split(" ");
                Date startDate = null;
                Date endDate = null;
                Date chmosStartDate = null;
                Date chmosEndDate = null;
                boolean isTrimOn = true;
                boolean isACRSanitize = false;
                boolean isACRMask = false;
                boolean isSendBackToMaster = false;
                boolean trimZipForEvent = false;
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
                        if (argsForDiagCollect.trim().contains(":") && tempList[i + 2].contains(":")) {
                            // a timestamp gives a 24 hour window and a 4 hour CHM window around it
                            Date tempdate = getDateFromString(tempList[i + 1] + " " + tempList[i + 2]);
                            Calendar dayStartCal = Calendar.getInstance();
                            dayStartCal.setTime(tempdate);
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

                if (endDate == null) {
                    endDate = Calendar.getInstance().getTime();
                    TFACLogger.collectionlogger.debug("Setting endDate : " + endDate);
                }
                collEntity.setStartTime(startDate);
                collEntity.setEndTime(endDate);
                collEntity.setRequestUser(user);
                Set<String> tmp = new HashSet<String>(components.keySet());
                tmp.removeAll(actions.keySet());
                tmp.addAll(actions.keySet());
                collEntity.setComponentList(tmp);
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
                if (chmNodelist.contains(myHostName.toLowerCase())) {
                    getRemoteCHM = true;
                }
                if ((clusterOption || isExadataVM) && !isRemoteHost) {
                    ZipEntityDA zda = new ZipEntityDA();
                    diaglogs.writeLog("Collecting diagnostics from hosts : " + displayNodeList.toString(), true);
                    for (String node : remoteHosts) {
                        if (!node.equalsIgnoreCase(myHostName)) {
                            String displayNode = StringUtil.getReplacementFor(node);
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
                if (RepositoryManager.getInstance().isRepositoryOpen()) {
                    if (remoteHosts.contains(myHostName)) {
                        String rtn = zipFilesForDate(startDate, endDate, uuid, components, actions, tag, isTrimOn, isACRMask, isACRSanitize, user, chmosStartDate, chmosEndDate, trimZipForEvent, getExtraFiles, forDiagcollectScript, collectdirectoryOnAll, collectdir, collectdirectory, isRemoteHost, host, noCore, nodeAndComponentList, xmlfilterDocument, xmlFile, noLogs);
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
                if (null != srNumber) {
                    int exitcode = 0;
                    try {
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
                if (isManualCollection && !tag.toLowerCase().startsWith("auto_srdc") || !Properties.envType.equals("ATP")) {
                    String acrDir = Properties.ahfHome + File.separator + "common" + File.separator + "acr";
                    String acrHome = acrDir + File.separator + "acr_home";
                    if ((isACRSanitize || isACRMask) && (new File(acrHome).exists())) {
                        diaglogs.writeLog("Redacting the collection...", true);
                        TFACLogger.collectionlogger.info("Redacting the collection - " + zipFileShortName);
                        String finalZipName = RepositoryManager.getInstance().getDirectory() + File.separator + tag + File.separator + myHostName + "." + zipFileShortName;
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
                            process = runtime.exec(new String[]{Properties.getPerlPath(), _script, _option, "-ahf_home", Properties.ahfHome, "-i", finalZipName});
                            BufferedReader processOutStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
                            BufferedReader processErrStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                            String tmpline;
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
                if (!Properties.getTFARunMode().equals("receiver")) {
                    if (TFAReceiverManager.isReceiverRegistered()) {
                        String _fileToSend = RepositoryManager.getInstance().getDirectory() + File.separator + tag + File.separator + replacedHostName + "." + zipFileShortName;
                        TFACLogger.collectionlogger.debug("Manual/AutoDiagCollect File to Send:" + _fileToSend);
                        List<String> myList = new ArrayList<String>();
                        List<String> groups = TFAReceiver.getGroups();
                        TFACLogger.collectionlogger.debug("Diagcollect: groups " + groups);
                        for (int i = 0; i < groups.size(); i++) {
                            TFACLogger.collectionlogger.info("Sending collection to group " + groups.get(i));
                            sendToReciever(myHostName, _fileToSend, groups.get(i));
                        }
                    }
                }
                if (preAuthRequestURL != null) {
                    new UploadCollection(collectionId, target, "PAR", preAuthRequestURL).start();
                }
                if (Global.ossUrl != null && !Global.ossUrl.isEmpty() && !Global.ossUrl.equals("null")) {
                    int u2oexit = Utilities.upload_to_OSS(targetName);
                    UploadCollection upload = new UploadCollection(collectionId, targetName, Global.ossType, Global.ossUrl);
                    upload.setExitCode(u2oexit);
                    upload.store();

                }

                if (isRemoteHost && isSendBackToMaster && !isSharedRepo) {
                    TFACLogger.collectionlogger.debug("Send back to master : " + host);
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

                if (isRemoteHost) {
                    sendRequestToMaster(myHostName + ":remotediagmonitor:" + collectionId + ":" + "Completed", host);
                }
                if (callingAction.getActionStatus().startsWith("FAILED-") == false) {
                    callingAction.setActionComplete();
                    callingAction.store();
                }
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
                if ((is_srdc && Global.analyze) || analyze) {
                    if (host.equals(myHostName)) {
                        if (null != srdcNames) {
                            if (srdcNames.isEmpty() == false) {
                                diaglogs.writeLog("Analyzing collections ...", true);
                                Long currentTime = System.currentTimeMillis();
                                String zipName = zipFileShortName.replace(".zip", "");
                                File zipfile = new File(targetName);
                                String collectionDir = zipfile.getParent();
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
                    if (!isManualCollection && Properties.nodeType.equals("ADE") && Properties.adeUser != null) {
                        user = Properties.adeUser;
                    }
                    if (!user.equals("root") && !Properties.isWindows()) {
                        String cmd = "";
                        String[] cmdArgs;
                        String foldername = FileHelper.getGroupName(user);
                        if (foldername != null && foldername.length() > 0) {
                            cmd = "chown -R " + user + ":" + foldername + " " + repositoryDir + tag;
                            cmdArgs = new String[]{"chown", "-R", user + ":" + foldername, repositoryDir + tag};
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
            TFACLogger.collectionlogger.error("DiagCollection: " + collectionId + " Interrupted");
            callingAction.setActionFailed("INTERRUPTED");
            callingAction.store();
            if (isRemoteHost) {
                sendRequestToMaster(myHostName + ":remotediagmonitor:" + collectionId + ":Failed Collection Interrupted", host);
            }
            diaglogs.writeLog("Failed Collection in " + myHostName, true);
        } catch (Exception e) {
            e.printStackTrace();
            TFACLogger.collectionlogger.error("DiagCollection: " + collectionId + " Exception " + e.getMessage());
            callingAction.setActionFailed("Collection: " + collectionId + " Exception " + e.getMessage());
            callingAction.store();
            if (isRemoteHost) {
                sendRequestToMaster(myHostName + ":remotediagmonitor:" + collectionId + ":Failed Exception in Collection", host);
            }
            diaglogs.writeLog("Failed Collection in " + myHostName + " : " + e.getMessage(), true);
        } finally {
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
        }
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
}
