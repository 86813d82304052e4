/*
 * Holds the program's shared state as static members: configuration values with their defaults,
 * on/off and running flags, references to long-lived worker threads, lookup tables, regex
 * fragments and shared caches. Nearly every method is a one-line static setter or getter, so every
 * caller reads and writes the same values and the last write wins. Two static initializer blocks
 * fill debugMaskHash, dbUtlScoreHash and thresholdCounters when the class loads, and myhostname is
 * resolved at that same moment. addToCriticalEvents filters events by age and processing state,
 * creates the criticalEvents queue and starts a TrimZipHandler on first use; getCriticalEvents
 * later empties that queue into a list. Seven accessors are static synchronized and so share the
 * lock on the Global class object; the rest touch the fields with no locking.
 */
package oracle.rat.tfa.analysis.Globals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import oracle.rat.tfa.AddNodesThread;
import oracle.rat.tfa.DiskUsageMonitor;
import oracle.rat.tfa.ManageLogsAutoPurge;
import oracle.rat.tfa.PeriodicChecker;
import oracle.rat.tfa.RepositoryChecker;
import oracle.rat.tfa.SecureTFA;
import oracle.rat.tfa.TFADbUtlIncidentTypeList;
import oracle.rat.tfa.TFADbUtlPurgeThread;
import oracle.rat.tfa.TFADbUtlResourceList;
import oracle.rat.tfa.TFADbUtlScoreThread;
import oracle.rat.tfa.TFADbUtlThread;
import oracle.rat.tfa.TFADbUtlTimeList;
import oracle.rat.tfa.TFAInventoryManager;
import oracle.rat.tfa.TFAPluginNotification;
import oracle.rat.tfa.TFAScanningMainRT;
import oracle.rat.tfa.TrimZipHandler;
import oracle.rat.tfa.autosrdcs.SrdcEvent;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.LuceneDocument;
import oracle.rat.tfa.index.TFAIndexerThread;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.util.TFACLogger;

public class Global {
	/**
	 * Toggled by setGranularTracing and read by isGranularTracing; it starts false, so granular
	 * tracing is off until a caller turns it on.
	 */
	public static boolean granularTracing = false;
	/**
	 * A 64-bit mask replaced as a whole by setDebugMask; no method here sets or clears single
	 * bits, so a caller that wants to add one bit must read, OR and write back.
	 */
	public static long debugMask = 0;
	/**
	 * A boxed Boolean that starts true; setTracingOn and setTracingOff are its two writers here
	 * and always store a non-null value.
	 */
	public static Boolean tracingOn = true;
	/**
	 * Per-area trace levels, each starting at 0 and each with its own set/get pair below;
	 * traceLevel is a separate general level, not the sum or maximum of the others.
	 */
	public static int inventorytraceLevel = 0;
	public static int collectiontraceLevel = 0;
	public static int scantraceLevel = 0;
	public static int isatraceLevel = 0;
	public static int handlertraceLevel = 0;
	public static int othertraceLevel = 0;
	public static int traceLevel = 0;
	/**
	 * A plain int with no accessor and no writer in this class; any change comes from direct field
	 * access.
	 */
	public static int lastCstateTxn = 0;
	
	/**
	 * Starts true and is exposed through setSaveRestartPoint and getSaveRestartPoint, which return
	 * the boxed value.
	 */
	public static Boolean saveRestartPoint = true;
	public static Boolean printAllEntities = false;
 	public static Boolean rtScanRunning = false;
	public static Boolean diskUsageMonRunning = false;
	public static Boolean manageLogsAutoPurgeRunning = false;
 	public static boolean forceStopRTScanner = false;
 	public static TFAScanningMainRT rtScanThread = null;
 	/**
 	 * Has no initializer, so it is null until setAllowZips runs; code that unboxes isAllowZips()
 	 * in a condition before then throws a NullPointerException.
 	 */
 	public static Boolean allowZips;	
 	/**
 	 * These three also start null, unlike the other Boolean flags around them, so callers must
 	 * handle a third state besides true and false.
 	 */
 	public static Boolean fireZipsInRT = null;
 	public static Boolean fireZipsInOD = null;
 	public static Boolean internalSearchString = null;
 	/**
 	 * Both start true and are read through isChaNotification and isChaAutoCollect, which return
 	 * the boxed value unchanged.
 	 */
 	public static Boolean chaNotification = true;
 	public static Boolean chaAutoCollect = true;
 	
 	
 	/**
 	 * Set by addToCriticalEvents when it starts a handler, and checked there for null to decide
 	 * whether another handler must be started.
 	 */
 	public static TrimZipHandler trimzipHandlerThread;
 	
 	public static PeriodicChecker periodicCheckerThread;
 	public static RepositoryChecker repositoryCheckerThread;
 	public static AddNodesThread addNodesThread;
 	public static DiskUsageMonitor diskUsageMonitorThread;
 	public static ManageLogsAutoPurge manageLogsAutoPurgeThread;
 	public static TFAInventoryManager inventoryManagerThread;
 	public static SecureTFA secureTFAThread;
 	
 	/**
 	 * Starts false; no method in this class reads or writes it.
 	 */
 	public static boolean inventoryAborted = false;
 	
 	public static Thread inventoryThread;
 	
 	public static Thread pollingThread = null;
 	
 	/**
 	 * These private switches take the Java default of false, 0 or 0L until their setters run, so
 	 * an isXxxOn() call before configuration reports the feature as off.
 	 */
 	private static boolean rtScanOn;
 	private static boolean diskUsageMonOn;
 	private static boolean manageLogsAutoPurgeOn;
 	private static boolean odScanOn;
 	private static boolean trimmingOn;
 	/**
 	 * Read back unchanged by getTrimsize; the class applies no unit conversion to it, unlike
 	 * maxFileCollectionSize.
 	 */
 	private static long trimsize;
 	private static long fileCountInventorySwitch;
 	private static int threadPoolSizeForInventory;
 	/**
 	 * Stays null until the first event passes the checks in addToCriticalEvents, which is where
 	 * the queue is created.
 	 */
 	public static PriorityBlockingQueue<EventMapEntity> criticalEvents;	
 	/**
 	 * Read and written only through the synchronized accessors near the end of the class, and it
 	 * starts as an empty string rather than null.
 	 */
 	public static String criticalEventsID = "";
 	public static Boolean offlineMode = false;
 	public static String offlineTfaHome = "";
 	public static int port = 0;
 	/**
 	 * A plain public flag with no accessor; it starts false.
 	 */
 	public static boolean setupdates = false;

 	/**
 	 * Null until setDatePatterns is called; the getter hands back the same Vector, so callers
 	 * share and can change one list.
 	 */
 	private static Vector<DateFormatType> datePatterns;
 	
 	/**
 	 * Defaults to 0L and has only a plain setter and getter; no unit is applied here.
 	 */
 	private static long minTimeForAutoDiagCollection;
 	
 	/**
 	 * Holds whatever map the caller passed to setPortMapping, by reference, so later edits to that
 	 * map are seen by every reader.
 	 */
 	private static Map<String, Integer> portMapping;
 	
 	/**
 	 * Both sets are created empty at class load and have no accessors; callers add and remove
 	 * entries through the public fields.
 	 */
 	public static Set<String> directoriesWithNoMappings = new HashSet<String>();
 	
 	public static Set<FileEntity> scanFileList = new HashSet<FileEntity>();
 	
 	/**
 	 * These three flags have no accessors except collectAllDirsByFile, which starts true and has
 	 * set/is methods below.
 	 */
 	public static boolean invalidateBDB = false;
	public static boolean maskingOn = false;
	public static boolean collectAllDirsByFile = true;
	/**
	 * Reached only through setSecureAddOn and isSecureAddOn; it starts false.
	 */
	private static boolean secureAdd = false;
	
	/**
	 * Both default to 0 because they have no initializer, and they keep that value until
	 * setMaxLogSize or setMaxLogCount is called.
	 */
	public static long maxLogSize;
	public static int maxLogCount;
	/**
	 * A plain HashMap keyed by name, shared by all callers, with no accessor of its own.
	 */
	public static Map<String, Thread> activeThreads = new HashMap<String, Thread>();
	
	/**
	 * These two are ints while maxFileCollectionSize is a long, because only that third value is
	 * converted from MB to bytes by its setter.
	 */
	private static int maxCoreFileSize;
	private static int maxCoreCollectionSize;
	private static long maxFileCollectionSize;
	
	/**
	 * Defaults for the purge settings: purging on, a run every 4 hours, and a file age window of
	 * 12 minutes up to 1440 minutes, the latter written as 24 times 60.
	 */
	public static boolean autoPurge = true;
	public static int purgeFrequency = 4;//Hours
	public static int minFileAgeToPurge = 12;//Minutes
	public static int maxFileAgeToPurge = 24*60;//Minutes
	/**
	 * A floor of 1024 MB, read back through getMinPossibleSpaceForPurge; no check here compares it
	 * with the other purge values.
	 */
	public static int minPossibleSpaceForPurge = 1024;//MB

	/**
	 * In megabytes; the default of 500 is returned unchanged by getMinSpaceForRTScan.
	 */
	public static int minSpaceForRTScan = 500;//MB

	/**
	 * Both intervals default to 60 and carry no unit here; their setters accept any int, including
	 * zero or negatives.
	 */
	public static int diskUsageMonInterval = 60;

	public static int manageLogsAutoPurgeInterval = 60;
	/**
	 * Kept as text with a unit suffix, "30d" by default; nothing here parses it into a number.
	 */
	public static String manageLogsAutoPurgePolicyAge = "30d";
	/**
	 * Defaults to 5 and is exposed through setTfaIpsPoolSize and getTfaIpsPoolSize.
	 */
	public static int tfaIpsPoolSize = 5;
	
	/**
	 * Null until the matching setter runs, since none of the three has an initializer.
	 */
	private static String language;
	private static String encoding;
	private static String country;
	/**
	 * A boxed Boolean that starts false, read through isTelemetryOn near the end of the class.
	 */
	private static Boolean isTelemetryOn = false;
	public static boolean debugIps = false;
	/**
	 * Default levels for the three log settings; BaseLogPath starts as the text ERROR rather than
	 * a path, and the getters return whatever string was last stored.
	 */
	private static String AlertLogLevel = "ALL";
	private static String UserLogLevel = "ALL";
	private static String BaseLogPath = "ERROR";
	
	/* Hashtable to store profile properties at runtime */
	public static Hashtable profileProperties=new Hashtable();

	
	/**
	 * An int flag starting at 0 with setFirstDiscovery and getFirstDiscovery below; nothing here
	 * limits it to 0 and 1.
	 */
	public static int firstDiscovery = 0;
	private static boolean ignoreEventsInADE = false;
		
	/**
	 * Three lists created empty at class load; they are shared through the public fields and have
	 * no accessor methods.
	 */
	public static List<String> restrictedProtocols = new ArrayList<String>();
	public static List<String> availableProtocols = new ArrayList<String>();
 	public static List<String> chaAbnormalEvents = new ArrayList<String>(); 
	/*
	 * Configured transport protocols (e.g. smtp, local, database)
	 */
 	public static String protocol = null;
	
	/**
	 * Null until assigned directly, like protocol above it.
	 */
	public static String notificationAddress = null;
	
 	/**
 	 * Starts empty and is filled by direct access to the public field.
 	 */
 	public static Map<String, String> userAddresses = new HashMap<String, String>();
 	
 	public static String master_node = null;
 	
 	/**
 	 * Defaults to 100 and is exposed through setSkipScanThreshold and getSkipScanThreshold.
 	 */
 	private static long skipScanThreshold = 100;
 	
 	public static boolean collectTrm=false;
 	
 	/**
 	 * A ConcurrentHashMap of blocking queues, so one key holds its own queue of string messages
 	 * that producers and consumers can share.
 	 */
 	public static ConcurrentHashMap<String, LinkedBlockingQueue<String>> remoteColMessages = new ConcurrentHashMap<String, LinkedBlockingQueue<String>>();
 	
 	/**
 	 * These two completion flags are also reached through synchronized setters and getters below,
 	 * which all lock on the Global class object.
 	 */
 	public static boolean dbUtlRuntimeDone = false;
 	public static boolean dbUtlProfileDone = false;
 	/**
 	 * Starts at 0 and has no accessor in this class.
 	 */
 	public static int tfaDbUtlTelemetryFirstCall = 0;
 	public static boolean dbUtlAsmDiskgroupSetup = false;
	public static String dbUtlOracleOwnerAsm = "";
	public static String dbUtlOracleSidAsm = "";
 	
 	/*** tfaDbUtl embedded profiles fields and default patterns  ***/
    public static final String RNSEP	= "[\\w\\.]+";	// => RESOURCE/PROFILE NAME (letters, digits, underscore, dot)
	/**
	 * Regex fragments stored as Java string literals, so each doubled backslash reaches the
	 * pattern as a single one; CHRSEP matches one or more word characters, for example "db01".
	 */
	public static final String CHRSEP	= "\\w+";			// => ALPHABETIC or NUMERIC (letters, digits, underscore)
	public static final String INTSEP	= "\\d+";			// => INTEGER (positive number)
	/**
	 * Every part of this pattern is optional, so it matches "3", "3.5", ".5" and "3.", and also
	 * the empty string.
	 */
	public static final String DBLSEP	= "\\d*\\.?\\d*";	// => DOUBLE (positive number)
	public static final String FLDSEP	= ",";				// => FIELD SEPARATOR
	public static final String SPCSEP	= "\\s*";			// => WHITESPACE SEPARATOR
	/**
	 * Matches a comma with any whitespace on either side, so "a , b" and "a,b" split the same way.
	 */
	public static final String MIDSEP	= "\\s*,\\s*";		// => MIDFIELD WHITESPACE SEPARATOR
	
	/**
	 * Both lists start empty and are filled by direct access to the fields.
	 */
	public static List<String> tfaDbUtlScoreDataTypesList	= new ArrayList<String>();
	public static List<String> tfaDbUtlDataTypesList		= new ArrayList<String>();
	/**
	 * Defaults for purge mode, purge age and index recovery, each kept as given by its setter;
	 * 3600 has no unit attached in this class.
	 */
	public static String tfaDbUtlPurgeMode	= "simple";
	public static int tfaDbUtlPurgeAge	= 3600;
	/**
	 * Private, read through getTfaDbUtlPurgeThreadDelay; the default is 60.
	 */
	private static int tfaDbUtlPurgeThreadDelay	= 60;
	public static String indexRecoveryMode	= "recreate";
	
    /**
     * Two plain HashMaps from a string key to an integer, both created empty at class load.
     */
    public static HashMap<String,Integer>rtScannerFileHash	= new HashMap<String,Integer>(); 
    public static HashMap<String,Integer>rtScannerFileCrashCountHash = new HashMap<String,Integer>(); 
    /**
     * A read position and a file name kept as a pair; the position starts at 0 and the name at
     * null.
     */
    public static long sysErrorFileReadPosition=0;
    public static String currentSYSErrorFile =null;
    
    /* Default values for thresholds and samples */
    private static int diskThreshold = 90;//%
    /**
     * Each metric below pairs a threshold with a sample count; the sample defaults range from 1
     * for disk up to 30 for cpuSys and cpuIo.
     */
    private static int diskSamples = 1;
    private static int memoryUtlThreshold = 80;//%
    private static int memoryUtlSamples = 4;
    private static int memFreeThreshold = 20480;//MB
    private static int memFreeSamples = 2;
    private static int memSwapTtlThreshold = 24;//GB
    private static int memSwapTtlSamples = 2;
    private static int memSwapFreeThreshold = 5120;//MB
    private static int memSwapFreeSamples = 2;
    private static int memSwapUtlThreshold = 2;//%
    private static int memSwapUtlSamples = 2;
    private static int cpuUsrThreshold = 98;//%
    private static int cpuUsrSamples = 2;
    private static int cpuSysThreshold = 50;//%
    private static int cpuSysSamples = 30;
    private static int cpuIoThreshold = 20;//%
    private static int cpuIoSamples = 30;
    private static int cpuIdleThreshold = 20;//%
    private static int cpuIdleSamples = 2;
    private static int cpuUtlThreshold = 80;//%
    private static int cpuUtlSamples = 2;
    /**
     * The backup fields use the same threshold and samples pattern, with status values of 1 and
     * missing-sample counts of 120 and 20 as defaults.
     */
    private static int cdbBackupStatus = 1;
    private static int cdbBackupSamples = 1;
    private static int cdbBackupMissing = 1;
    private static int cdbBackupMissingSamples = 120;
    private static int arcBackupStatus = 1;
    private static int arcBackupSamples = 1;
    private static int arcBackupMissing = 1;
    private static int arcBackupMissingSamples = 20;
    
    /**
     * Created empty here and seeded with a zero for each metric key by the second static block
     * below.
     */
    public static HashMap<String, Integer> thresholdCounters = new HashMap<String, Integer>();
	
	/**
	 * An ordered list, so profiles stay in the order they were added, unlike the hash maps further
	 * down.
	 */
	public static List<String>dbUtlProfileOrderList 		= new ArrayList<String>(); 	// Overall profile order list
	public static List<String>dbUtlResourcesList 		= new ArrayList<String>();
	/**
	 * These three thread references start null and are replaced through the setters further down.
	 */
	public static TFADbUtlPurgeThread tfaDbUtlPurgeThread	= null;
	public static TFADbUtlScoreThread tfaDbUtlScoreThread	= null;
	/**
	 * Plain strings set through their accessors, each starting empty rather than null.
	 */
	public static String tfaDbUtlScoreThreadResType			= "";
	public static String tfaDbUtlScoreThreadKeyName			= "";
	public static String tfaDbUtlScoreThreadKeyValue		= "";
	public static TFADbUtlThread tfaDbUtlThread		= null;
	public static String tfaDbUtlThreadCat 			= "";
	public static String tfaDbUtlThreadCmd 			= "";
	/**
	 * A list of maps from string to Object, created empty at class load.
	 */
	public static List<Map<String, Object>> autoSrdcMetadata	= new ArrayList<Map<String, Object>>();
	/**
	 * Maps a key to a set of SrdcEvent, so adding an event that equals one already in the set
	 * leaves it unchanged.
	 */
	public static HashMap<String, Set<SrdcEvent>> srdcBucket = new HashMap<String, Set<SrdcEvent>>();
    /**
     * Must be declared before the static block that fills it, because Java runs static
     * initializers in text order and the block would otherwise hit a null map.
     */
    public static Map<String, String> debugMaskHash = new HashMap<String, String>();

	static {
		// Each value is a hexadecimal string with a single bit set, and no two entries share a
		// bit, so they can be ORed together; they are stored as text, not as longs, so they must
		// be parsed before use with debugMask.
		debugMaskHash.put("TFADbUtlPurgeThread",  		"0x0000010");
		debugMaskHash.put("TFADbUtlHelper",  				"0x0000020");
		debugMaskHash.put("TFADbUtlIndexer",  			"0x0000040");
		debugMaskHash.put("TFADbUtlRunnerThread",  		"0x0000080");
		debugMaskHash.put("TFADbUtlScoreThread",  		"0x0000100");
		debugMaskHash.put("TFADbUtlScoreViewer",  		"0x0000200");
		debugMaskHash.put("TFADbUtlThread",  				"0x0000400");
		debugMaskHash.put("TFAIndexer",  					"0x0000800");
		debugMaskHash.put("TFAIndexManager", 				"0x0001000");
		debugMaskHash.put("TFAIndexSearcher",  			"0x0002000");
		debugMaskHash.put("TFAIndexPurgeThread",  		"0x0004000");
		debugMaskHash.put("TFAIndexUtils",  			"0x0008000");
		debugMaskHash.put("TelemetryHandler",		 		"0x0010000");
		debugMaskHash.put("ActionHandler",		 		"0x0020000");
		// The PlaceHolder entries reserve the remaining bits up to 0x0800000 so the names above
		// keep their positions.
		debugMaskHash.put("PlaceHolder0002",		 		"0x0040000");
		debugMaskHash.put("PlaceHolder0003",		 		"0x0080000");
		debugMaskHash.put("PlaceHolder0004",		 		"0x0100000");
		debugMaskHash.put("PlaceHolder0005",		 		"0x0200000");
		debugMaskHash.put("PlaceHolder0006",		 		"0x0400000");
		debugMaskHash.put("PlaceHolder0007",		 		"0x0800000");
	}

	/**
	 * Created empty at class load, unlike the three maps below it.
	 */
	public static Map<String, TFADbUtlResourceList<String, Integer>> dbUtlResTimeCatHash = new HashMap<String, TFADbUtlResourceList<String, Integer>>();
	/**
	 * These three start null rather than empty, so any reader must test for null before calling a
	 * method on them.
	 */
	public static HashMap<String, HashMap<String, String>> dbUtlCrsProfileHash 		= null;
	public static HashMap<String, List<HashMap<String, String>>> dbUtlCrsProfileList	= null;
	public static HashMap<String, List<HashMap<String, String>>> dbUtlCrsRuntimeList	= null;
	/**
	 * A group of lookup maps, all created empty at class load and filled by direct access to the
	 * fields.
	 */
	public static HashMap<String, String> dbUtlProfTimeCatHash = new HashMap<String, String>();
	public static HashMap<String, String> dbUtlProfPurgeTimeCatHash = new HashMap<String, String>();
	public static HashMap<String, String>dbUtlDataTypeQryHash = new HashMap<String, String>();
	public static HashMap<String, HashMap<String, String>> dbUtlProfMembersHash = new HashMap<String, HashMap<String, String>>();
	public static HashMap<String, List<String>> dbUtlCacheKeys = new HashMap<String, List<String>>();
	public static HashMap<String, List<String>> dbUtlDataTypeDependencies = new HashMap<String, List<String>>();
	public static Map<String, TFADbUtlIncidentTypeList<String, Integer>> dbUtlIncidentTypeList= new HashMap<String, TFADbUtlIncidentTypeList<String, Integer>>();
	public static Map<String, TFADbUtlTimeList<Double, String, Integer>> dbUtlSchedList = new HashMap<String, TFADbUtlTimeList<Double, String, Integer>>();
	public static Map<String, List<String>>dbUtlProfilesList = new HashMap<String, List<String>>(); // Valid/invalid profile load order list
	/**
	 * Seeded by the static block below with child-to-parent score names.
	 */
	public static HashMap<String, String> dbUtlScoreHash = new HashMap<String, String>();
	public static HashMap<String, HashMap<String, String>> dbUtlAttribsMapHash = new HashMap<String, HashMap<String, String>>();
	/**
	 * Computed once at class load through Host; if getHostname returns null, the trim call throws
	 * and class initialization fails.
	 */
	public static String myhostname = new Host().getHostname().trim();
 	/**
 	 * Both counters start at 0 and have no accessors.
 	 */
 	public static long DBfileCount = 0;
 	public static long DBfileSize = 0;

    /**
     * A plain HashMap from a name to the thread serving it, created empty at class load.
     */
    public static HashMap<String, Thread> alertLogThreadMap		= new HashMap<String, Thread>() ;

	/* Score hierarchy (child score -> parent score) and per-metric threshold counters */
	static {
		// Each key maps to its parent score, so following the chain from server_disk_currscore
		// gives hardware_currscore, then availability_currscore, then the marker done after three
		// steps.
		dbUtlScoreHash.put("server_disk_currscore", "hardware_currscore");
		dbUtlScoreHash.put("server_network_currscore", "hardware_currscore");
		dbUtlScoreHash.put("hardware_currscore", "availability_currscore");
		dbUtlScoreHash.put("asm_instance_currscore", "asm_currscore");
		dbUtlScoreHash.put("asm_currscore", "availability_currscore");
		dbUtlScoreHash.put("mgmtdb_instance_currscore", "mgmt_database_currscore");
		dbUtlScoreHash.put("mgmt_database_currscore", "availability_currscore");
		dbUtlScoreHash.put("db_instance_currscore", "database_currscore");
		dbUtlScoreHash.put("database_currscore", "availability_currscore");
		// The root maps to the literal done rather than to null, so a loop walking parents can
		// stop on that string without a null check.
		dbUtlScoreHash.put("availability_currscore", "done");
		// Each metric key gets a counter of 0; these keys are short names such as cpuutil that
		// differ from the field names of the thresholds.
		thresholdCounters.put("disk", 0);
		thresholdCounters.put("memutl", 0);
		thresholdCounters.put("memfree", 0);
		thresholdCounters.put("memswaptotal", 0);
		thresholdCounters.put("memswapfree", 0);
		thresholdCounters.put("memswaputl", 0);
		thresholdCounters.put("cpuusr", 0);
		thresholdCounters.put("cpusys", 0);
		thresholdCounters.put("cpuio", 0);
		thresholdCounters.put("cpuidle", 0);
		thresholdCounters.put("cpuutil", 0);
	}

	/**
	 * Each row holds level, mode and score name as strings; open and close rows bracket children,
	 * so hardware_currscore opens at level 1, server_disk and server_network open and close at
	 * level 2, then hardware_currscore closes.
	 */
	public static String[][] dbUtlScoreLevels= new String[][] {
		{"0","open","availability_currscore"}						, /* 0 */
			{"1","open","hardware_currscore"}						, /* 1 */
				{"2","open","server_disk_currscore"}				, /* 2 */
				{"2","close","server_disk_currscore"}				, /* 2 */
				{"2","open","server_network_currscore"}				, /* 2 */
				{"2","close","server_network_currscore"}			, /* 2 */
				{"1","close","hardware_currscore"}					, /* 1 */
				{"1","open","asm_currscore"}						, /* 1 */
					{"2","open","asm_instance_currscore"}			, /* 2 */
					{"2","close","asm_instance_currscore"}			, /* 2 */
				{"1","close","asm_currscore"}						, /* 1 */
				{"1","open","mgmt_database_currscore"}				, /* 1 */
					{"2","open","mgmtdb_instance_currscore"}		, /* 2 */
					{"2","close","mgmtdb_instance_currscore"}		, /* 2 */
				{"1","close","mgmt_database_currscore"}				, /* 1 */
				{"1","open","database_currscore"}					, /* 1 */
					{"2","open","db_instance_currscore"} 			, /* 2 */
					{"2","close","db_instance_currscore"} 			, /* 2 */
				{"1","close","database_currscore"} 					, /* 1 */
			{"1","close","availability_currscore"}						/* 1 */
	};
	/**
	 * Column indexes into each dbUtlScoreLevels row: 0 is the level, 1 the open or close mode, and
	 * 2 the score name.
	 */
	public static int dbUtlScoreLevelsLevel		= 0;
	public static int dbUtlScoreLevelsMode		= 1;
	public static int dbUtlScoreLevelsCurrScore	= 2;

	/**
	 * Kept as text with a unit suffix, "24h" by default, while rediscoveryInterval is a plain int
	 * of 30.
	 */
	public static String blackoutTimeout= "24h";
	public static int rediscoveryInterval=30;
	/**
	 * Maps a key to a Date, created empty at class load.
	 */
	public static HashMap<String, Date> blackout= new HashMap<String, Date>();
	
	/**
	 * Defaults to the text none.
	 */
	public static String redact = "none";

    /* Logstash vars */
    public static String logstashHost = "";
    /**
     * The port is kept as a string, not an int, and starts empty.
     */
    public static String logstashPort = "";
	
	/* tfaweb related vars*/
    public static String tfawebType = "";
    /**
     * Starts empty, as does tfawebType above it.
     */
    public static String tfawebUrl = "";
    
    /**
     * Each of these starts as an empty string and has no accessor.
     */
    public static String ossUrl = "";
    public static String ossType = "";
    public static String ossUser = "";
    public static String ossSecUpload = "";
    public static String ossProxy = "";
    public static String walletLocation = "";

    /**
     * Both flags start false and have no accessors.
     */
    public static boolean analyze = false;
   
   public static boolean indexInventory = false;
   /**
    * Defaults to 720 with no unit given here; dumpInventoryData and fixIndexCorruption start
    * false.
    */
   public static int inventoryPurgeThreadInterval = 720;
   public static boolean dumpInventoryData = false;
   /**
    * Two HashMaps keyed by plugin name, one for settings as strings and one for the running
    * notification thread.
    */
   public static HashMap<String, String> notification_plugins = new HashMap<String, String>() ;
   public static HashMap<String, TFAPluginNotification> notification_plugins_thread_hash= new HashMap<String, TFAPluginNotification>() ;
   public static boolean fixIndexCorruption = false;

   /*
    * Index Documents Queue below
    */
   public static HashMap<String, LinkedBlockingQueue<LuceneDocument>> indexDocumentsQueue = new HashMap<String, LinkedBlockingQueue<LuceneDocument>>() ;
   /**
    * A public array, so any caller can overwrite its four entries; the names pair each index
    * folder with a matching _t variant.
    */
   public static String[] indexFolderType =  {"index", "index_t", "index_metadata", "index_metadata_t"};
   /**
    * Keyed like indexDocumentsQueue above, mapping a queue name to the indexer thread that serves
    * it.
    */
   public static HashMap<String, TFAIndexerThread> queue_indexer_thread_hash= new HashMap<String, TFAIndexerThread>() ;
	
	/**
	 * Always stores a boxed true, so tracingOn is never null after this runs.
	 */
	public static void setTracingOn() {
	 	Global.tracingOn = true;
	 }
	
	public static void setTracingOff() {
		Global.tracingOn = false;
	 }
	 
	 public static void setGranularTracing(boolean granularTracing) {
	 	Global.granularTracing = granularTracing;
	 }
	 
	 public static boolean isGranularTracing() {
	 	return granularTracing;
	 }
	 
	 /**
	  * Replaces the whole mask; for example setDebugMask(0x10) clears any bit that was set before.
	  */
	 public static void setDebugMask(long value) {
	 	debugMask = value;
	}
	
	public static long getDebugMask() {
		return debugMask;
	}
	
	/**
	 * The trace-level setters accept any int, including negative values; no range is checked.
	 */
	public static void setInventorytraceLevel(int level) {
	 inventorytraceLevel = level;
	}
	
	public static int getInventorytraceLevel() {
	 return inventorytraceLevel;
	}
	
	public static void setCollectiontraceLevel(int level) {
	 collectiontraceLevel = level;
	}
	
	public static int getCollectiontraceLevel() {
	 return collectiontraceLevel;
	}
	
	public static void setScantraceLevel(int level) {
	 scantraceLevel = level;
	}
	
	public static int getScantraceLevel() {
	 return scantraceLevel;
	}
	
	public static void setIsatraceLevel(int level) {
	 isatraceLevel = level;
	}
	
	public static int getIsatraceLevel() {
	 return isatraceLevel;
	}
	
	public static void setHandlertraceLevel(int level) {
	 handlertraceLevel = level;
	}
	
	public static int getHandlertraceLevel() {
	 return handlertraceLevel;
	}
	public static void setOthertraceLevel(int level) {
	 	Global.othertraceLevel = level;
	}
	
	public static int getOthertraceLevel() {
	 return othertraceLevel;
	}
	
	public static void setTraceLevel(int level) {
		Global.traceLevel = level;
	}
	
	public static int getTraceLevel() {
	 	return traceLevel;
	}
	
	/**
	 * Writes without locking while isRtScanRunning below is synchronized, and a null argument is
	 * stored as given.
	 */
	public static void setRtScanRunning(Boolean flag) {
	 	Global.rtScanRunning = flag;
	}
	
	/**
	 * Locks the Global class object, so it waits on any other synchronized accessor in this class
	 * that is running.
	 */
	public static synchronized Boolean isRtScanRunning() {
	 	return rtScanRunning;
	}
	
	/**
	 * The running flags for the disk monitor and log purge have unsynchronized setters and
	 * getters, and the getters return the boxed value, which can be null if a null was passed in.
	 */
	public static void setDiskUsageMonRunning(Boolean flag) {
	 	Global.diskUsageMonRunning = flag;
	}
	
	public static Boolean isDiskUsageMonRunning() {
	 	return diskUsageMonRunning;
	}

 	public static void setManageLogsAutoPurgeRunning(Boolean flag) {
	 	Global.manageLogsAutoPurgeRunning = flag;
	}
	
	public static Boolean isManageLogsAutoPurgeRunning() {
	 	return manageLogsAutoPurgeRunning;
	}

 	/**
 	 * Holds the current scanning thread; passing null clears the reference.
 	 */
 	public static void setRtScanThread(TFAScanningMainRT thread) {
	 	Global.rtScanThread = thread;
	}
	
	public static TFAScanningMainRT getRtScanThread() {
	 	return rtScanThread;
	}

 	/**
 	 * Returns the boxed Boolean unchanged, so a caller sees null until setAllowZips has run.
 	 */
 	public static void setAllowZips(Boolean flag) { 
 		Global.allowZips = flag; 
 	}
 	
 	public static Boolean isAllowZips() { 
 		return Global.allowZips; 
 	}

	/**
	 * Can store null, which returns fireZipsInRT to its starting state.
	 */
	public static void setFireZipsInRT(Boolean value) {
		Global.fireZipsInRT = value;
	}

	public static Boolean isFireZipsInRT() {
		return Global.fireZipsInRT;
	}

	public static void setFireZipsInOD(Boolean value) {
		Global.fireZipsInOD = value;
	}

	public static Boolean isFireZipsInOD() {
		return Global.fireZipsInOD;
	}

	public static void setInternalSearchString(Boolean value) {
		Global.internalSearchString = value;
	}

	public static Boolean isInternalSearchString() {
		return Global.internalSearchString;
	}

	public static void setCollectAllDirsByFile(boolean value) {
		Global.collectAllDirsByFile = value;
	}

	public static boolean isCollectAllDirsByFile() {
		return Global.collectAllDirsByFile;
	}

	/**
	 * Stored as given; no minimum is enforced, so 0 or a negative value is kept.
	 */
	public static void setMaxLogSize(long maxLogSize) {
		Global.maxLogSize = maxLogSize;
	}

	public static long getMaxLogSize() {
		return maxLogSize;
	}

	public static void setMaxLogCount(int maxLogCount) {
		Global.maxLogCount = maxLogCount;
	}

	public static int getMaxLogCount() {
		return maxLogCount;
	}

	/**
	 * Both core-size setters store the int exactly as given, with no unit conversion.
	 */
	public static void setMaxCoreFileSize(int maxCoreFileSize) {
		Global.maxCoreFileSize = maxCoreFileSize;
	}

	public static int getMaxCoreFileSize() {
		return maxCoreFileSize;
	}

	public static void setMaxCoreCollectionSize(int maxCoreCollectionSize) {
		Global.maxCoreCollectionSize = maxCoreCollectionSize;
	}

	public static int getMaxCoreCollectionSize() {
		return maxCoreCollectionSize;
	}

	/* Value is given in MB and stored in bytes */
	public static void setMaxFileCollectionSize(int maxFileCollectionSize) {
		// Multiplies by 1024L, so the arithmetic runs in long; for example 2048 MB gives
		// 2,147,483,648 bytes, which would overflow an int, and a negative input gives a negative
		// size.
		Global.maxFileCollectionSize = maxFileCollectionSize * 1024L * 1024L;
	}

	public static long getMaxFileCollectionSize() {
		// Returns bytes, not the MB value passed to the setter, so a round trip of 5 returns
		// 5,242,880.
		return Global.maxFileCollectionSize;
	}

	/**
	 * Overwrites the default of true; the purge values above are not changed by this call.
	 */
	public static void setAutoPurge(boolean autoPurge) {
		Global.autoPurge = autoPurge;
	}

	public static boolean isAutoPurge() {
		return autoPurge;
	}

	/**
	 * Overwrites the default of 4, the hourly value marked at the field.
	 */
	public static void setPurgeFrequency(int purgeFrequency) {
		Global.purgeFrequency = purgeFrequency;
	}

	public static int getPurgeFrequency() {
		return purgeFrequency;
	}

	public static void setMinFileAgeToPurge(int minFileAgeToPurge) {
		Global.minFileAgeToPurge = minFileAgeToPurge;
	}

	public static int getMinFileAgeToPurge() {
		return minFileAgeToPurge;
	}

	public static void setMaxFileAgeToPurge(int maxFileAgeToPurge) {
		Global.maxFileAgeToPurge = maxFileAgeToPurge;
	}

	public static int getMaxFileAgeToPurge() {
		return maxFileAgeToPurge;
	}

	/**
	 * Stores the megabyte value without comparing it to any other space setting; the getter sits
	 * further down, after the log-level accessors.
	 */
	public static void setMinPossibleSpaceForPurge(int minPossibleSpaceForPurge) {
		Global.minPossibleSpaceForPurge = minPossibleSpaceForPurge;
	}

	/**
	 * Language, encoding and country each start null and are returned as stored.
	 */
	public static void setLanguage(String language) {
		Global.language = language;
	}

	public static String getLanguage() {
		return language;
	}

	public static void setEncoding(String encoding) {
		Global.encoding = encoding;
	}

	public static String getEncoding() {
		return encoding;
	}

	public static void setCountry(String country) {
		Global.country = country;
	}

	public static String getCountry() {
		return country;
	}

	/**
	 * Toggles the public debugIps flag, which starts false.
	 */
	public static void setDebugIps(boolean debugIps) {
		Global.debugIps = debugIps;
	}

	public static boolean isDebugIps() {
		return debugIps;
	}

	public static void setTfaIpsPoolSize(int tfaIpsPoolSize) {
		Global.tfaIpsPoolSize = tfaIpsPoolSize;
	}

	public static int getTfaIpsPoolSize() {
		return tfaIpsPoolSize;
	}

	/**
	 * Replaces the default of ALL; the string is stored without checking it against any set of
	 * levels.
	 */
	public static void setAlertLogLevel(String s) {
		Global.AlertLogLevel = s;
	}
	
	public static String getAlertLogLevel() {
		return AlertLogLevel;
	}
	
	public static void setUserLogLevel(String s) {
		Global.UserLogLevel = s;
	}
	
	public static String getUserLogLevel() {
		return UserLogLevel;
	}
	
	/**
	 * Overwrites BaseLogPath, which starts as the text ERROR.
	 */
	public static void setBaseLogPath(String s) {
		Global.BaseLogPath = s;
	}
	
	public static String getBaseLogPath() {
		return BaseLogPath;
	}

	public static int getMinPossibleSpaceForPurge() {
		return minPossibleSpaceForPurge;
	}

	/**
	 * Stores megabytes as given, replacing the default of 500.
	 */
	public static void setMinSpaceForRTScan(int minSpaceForRTScan) {
		Global.minSpaceForRTScan = minSpaceForRTScan;
	}

	public static int getMinSpaceForRTScan() {
		return minSpaceForRTScan;
	}

	public static void setDiskUsageMonInterval(int diskUsageMonInterval) {
		Global.diskUsageMonInterval = diskUsageMonInterval;
	}

	public static int getDiskUsageMonInterval() {
	 	return Global.diskUsageMonInterval;
	}

	/**
	 * Replaces the default interval of 60; no lower bound is checked.
	 */
	public static void setManageLogsAutoPurgeInterval(int manageLogsAutoPurgeInterval) {
		Global.manageLogsAutoPurgeInterval = manageLogsAutoPurgeInterval;
	}

	public static int getManageLogsAutoPurgeInterval() {
	 	return Global.manageLogsAutoPurgeInterval;
	}

	/**
	 * Takes the policy age as text, for example "30d", and keeps it without parsing.
	 */
	public static void setManageLogsAutoPurgePolicyAge(String manageLogsAutoPurgePolicyAge) {
		Global.manageLogsAutoPurgePolicyAge = manageLogsAutoPurgePolicyAge;
	}

	public static String getManageLogsAutoPurgePolicyAge() {
	 	return Global.manageLogsAutoPurgePolicyAge;
	}

	/**
	 * Moves every queued event into a new list, emptying the shared queue, so a second call right
	 * after returns an empty list; the list comes out in the queue's priority order, and it is
	 * also empty when no event has been queued yet.
	 */
	public static List<EventMapEntity> getCriticalEvents() {
		
		// A fresh list per call, so the caller owns it and it never aliases the queue.
		List<EventMapEntity> events = new ArrayList<EventMapEntity>();
		if(Global.criticalEvents != null) {
			// drainTo removes elements as it copies them, so events are handed over once and not
			// seen by the next call.
			Global.criticalEvents.drainTo(events);
		}
		return events;
	}

	/*
	 * Events older than 4 hours that were never processed are not considered
	 * for automatic collection.
	 */
	public static void addToCriticalEvents(EventMapEntity e) {

		// Both dates are read up front so the age check below compares one fixed moment against
		// the event time.
		Date eventDate = e.getTimestamp();
		Date systemDate  = Calendar.getInstance().getTime();
		
		// Read before the checks, so the value reflects the event's state on arrival, before it is
		// marked processed further down.
		boolean processstatus = e.isProcessStatus();

		// The age and process-time checks run only when the event lies in the past; an event
		// stamped now or in the future skips both and is always queued.
		if (systemDate.after(eventDate)) {
			// The age is cut to whole seconds before the comparison with 14400, which is 4 times
			// 3600; an event 5 hours old has 18000 seconds and is dropped when it is unprocessed
			// and has no process time, while one exactly 4 hours old has 14400 and is kept.
			long timeDiffInMilis = systemDate.getTime() - eventDate.getTime();
			/*
			 * Checking for both timeDiff > 4 hours and also the event is not processed.
			 * Once it is processed, the processstatus is set to true.
			 */			
			if ( ((timeDiffInMilis/1000) > 14400L) && ! (processstatus) && e.getProcessTime() == null) {
				TFACLogger.scanlogger.info("Event timestamp "+eventDate+" is more than 4 hours before current timestamp "+systemDate+". Not considering for automatic collection.");
				return;
			}else if (! (processstatus) && e.getProcessTime() != null) {
				// Reached when the event is unprocessed but already has a process time; the event
				// is dropped at any age, so nothing is queued or stored.
				TFACLogger.scanlogger.info("Event timestamp "+eventDate+" is already processed. Not considering for automatic collection.");
				TFACLogger.scanlogger.info("ProcessTime: "+e.getProcessTime());
				return;
			}
		}

		
		// The first accepted event creates the queue and starts a handler; the queue is a
		// PriorityBlockingQueue with no comparator, so events are ordered by their natural
		// ordering.
		if (Global.criticalEvents == null) {
			/*
			 *  this is the first entry to critical events
			 *  Fire the thread trim zip handler
			 */
			TFACLogger.scanlogger.info("Adding first critical event to criticalEvents and starting TrimzipHandlerThread for event at :"+e.getTimestamp());
			// Created before the handler starts, so the handler finds a non-null queue from its
			// first run.
			Global.criticalEvents= new PriorityBlockingQueue<EventMapEntity>();
			// The handler is registered through the setter before start, so the null check just
			// below sees it and does not start a second one.
			TrimZipHandler t = new TrimZipHandler();
			Global.setTrimzipHandlerThread(t);
			t.start();
		}
		// Covers the case where the queue already exists but no handler reference is held, for
		// instance after the reference was set back to null; a new handler is then started.
		if (Global.getTrimzipHandlerThread() == null) {
			TFACLogger.scanlogger.info("Got a critical event...so starting a new TrimzipHandlerThread ");
			TrimZipHandler t = new TrimZipHandler();
			Global.setTrimzipHandlerThread(t);
			t.start();
		}
		// The event enters the queue before it is marked processed and stored, so a consumer may
		// see it while those two steps are still running.
		Global.criticalEvents.add(e);
		// Once true, a later call with the same entity passes both age checks, since each of them
		// requires the event to be unprocessed.
		e.setProcessStatus(true);
		// Persists the event with its processed status set to true.
		e.store();
	}

	/**
	 * Replaces the boxed flag, which starts true; a null argument is stored as given.
	 */
	public static void setSaveRestartPoint(Boolean flag) {
		Global.saveRestartPoint = flag;
	}

	public static Boolean getSaveRestartPoint() {
    	return Global.saveRestartPoint;
    }

	/**
	 * The single slot for the trim-zip handler; addToCriticalEvents writes it and also reads it to
	 * decide whether to start another handler.
	 */
	public static void setTrimzipHandlerThread(TrimZipHandler t) {
		Global.trimzipHandlerThread = t;
	}
	
	public static TrimZipHandler getTrimzipHandlerThread() {
		return Global.trimzipHandlerThread;
	}

	/**
	 * Holds a long with no unit conversion; the default is 0.
	 */
	public static void setMinTimeForAutoDiagCollection(long time) {
		Global.minTimeForAutoDiagCollection = time;
	}
	
	public static long getMinTimeForAutoDiagCollection() {
		return Global.minTimeForAutoDiagCollection;
	}
	
	/**
	 * Writes the public port field, which starts at 0, the same field the getter returns.
	 */
	public static void setSocketPort(int portNUmber) {
		port = portNUmber;
	}
	
	public static int getSocketPort() {
		return port;
	}
	
	/**
	 * rtScanOn is the configured switch, separate from rtScanRunning, which tracks whether the
	 * scanner is running.
	 */
	public static void setRtScanOn(boolean val) {
		rtScanOn = val;
	}
	
	public static boolean isRtScanOn() {
		return rtScanOn;
	}
	
	/**
	 * The configured switch for disk monitoring, kept apart from diskUsageMonRunning.
	 */
	public static void setDiskUsageMonOn(boolean val) {
	 	diskUsageMonOn = val;
	}
	
	public static boolean isDiskUsageMonOn() {
	 	return diskUsageMonOn;
	}

 	/**
 	 * The configured switch for log auto purge, kept apart from manageLogsAutoPurgeRunning.
 	 */
 	public static void setManageLogsAutoPurgeOn(boolean val) {
	 	manageLogsAutoPurgeOn = val;
	}
	
	public static boolean isManageLogsAutoPurgeOn() {
	 	return manageLogsAutoPurgeOn;
	}

	/**
	 * Starts false through the Java default, like the other private switches.
	 */
	public static void setOdScanOn(boolean val) {
		odScanOn = val;
	}
	
	public static boolean isOdScanOn() {
		return odScanOn;
	}
	
	/**
	 * Enables trimming; trimsize is set separately through setTrimsize.
	 */
	public static void setTrimmingOn(boolean val) {
		Global.trimmingOn = val;
	}

	public static boolean isTrimmingOn() {
		return Global.trimmingOn;
	}

	/**
	 * Named SecureAddOn, but it writes the private field secureAdd, which starts false.
	 */
	public static void setSecureAddOn(boolean val) {
		Global.secureAdd = val;
	}

	public static boolean isSecureAddOn() {
		return Global.secureAdd;
	}
	
	/**
	 * Stores the caller's Vector by reference, so later edits to it change the patterns every
	 * reader sees.
	 */
	public static void setDatePatterns(Vector<DateFormatType> val) {
		datePatterns = val;
	}
	
	public static Vector<DateFormatType> getDatePatterns() {
		return datePatterns;
	}
	
	/**
	 * Holds the periodic checker; passing null clears it.
	 */
	public static void setPeriodicCheckerThread(PeriodicChecker p) {
		periodicCheckerThread = p;
	}
	
	public static PeriodicChecker getPeriodicCheckerThread() {
		return periodicCheckerThread;
	}
	
	/**
	 * Keeps the map by reference and does not check it for null.
	 */
	public static void setPortMapping(Map<String, Integer> val) {
		 portMapping = val;
	}
	
	public static Map<String, Integer> getPortMapping() {
		 return portMapping;
	}
	
	
	/**
	 * Holds the repository checker; passing null clears it.
	 */
	public static void setRepositoryCheckerThread (RepositoryChecker r) {
		repositoryCheckerThread = r;
	}
	
	public static RepositoryChecker getRepositoryCheckerThread () {
		return repositoryCheckerThread;
	}
	
	/**
	 * Holds the add-nodes thread; passing null clears it.
	 */
	public static void setAddNodesThread (AddNodesThread a) {
		addNodesThread = a;
	}
	
	public static AddNodesThread getAddNodesThread () {
		return addNodesThread;
	}
	
	/**
	* @param tfaDbUtlPurgeMode the tfaDbUtlPurgeMode to set
	*/
	public static void setTfaDbUtlPurgeMode(String tfaDbUtlPurgeMode) {
	   // Replaces the default mode, simple; the value is not checked against any list of modes.
	   Global.tfaDbUtlPurgeMode = tfaDbUtlPurgeMode;
	}
	/**
	* @return tfaDbUtlPurgeMode
	*/
	public static String getTfaDbUtlPurgeMode() {
	   return tfaDbUtlPurgeMode;
	}
	
	/**
	* @param indexRecoveryMode to set
	*/
	public static void setIndexRecoveryMode(String indexRecoveryMode) {
	   // Replaces the default mode, recreate.
	   Global.indexRecoveryMode = indexRecoveryMode;
	}
	/**
	* @return indexRecoveryMode
	*/
	public static String getIndexRecoveryMode() {
	   return indexRecoveryMode;
	}
	
	/**
	 * @param tfaDbUtlPurgeAge the tfaDbUtlPurgeAge to set
	 */
	public static void setTfaDbUtlPurgeAge(int tfaDbUtlPurgeAge) {
	 	// Replaces the default age of 3600; any int is accepted.
	 	Global.tfaDbUtlPurgeAge = tfaDbUtlPurgeAge;
	}
	/**
	 * @return tfaDbUtlPurgeAge
	 */
	public static int getTfaDbUtlPurgeAge() {
	 	return tfaDbUtlPurgeAge;
	}
	/**
	 * @param tfaDbUtlScoreThread the tfaDbUtlScoreThread to set
	 */
	public static void setTFADbUtlScoreThread(TFADbUtlScoreThread tfaDbUtlScoreThread) {
	 	// The score thread reference; its resource type, key name and key value are stored in
	 	// separate string fields with their own setters.
	 	Global.tfaDbUtlScoreThread = tfaDbUtlScoreThread;
	}
	/**
	 * @return tfaDbUtlScoreThread
	 */
	public static TFADbUtlScoreThread getTFADbUtlScoreThread() {
	 	return tfaDbUtlScoreThread;
	}
	
	/**
	 * Each of these string setters stores null as given, even though the fields start as empty
	 * strings.
	 */
	public static void setTfaDbUtlScoreThreadResType(String tfaDbUtlScoreThreadResType) {
		Global.tfaDbUtlScoreThreadResType = tfaDbUtlScoreThreadResType;
	}
	
	public static String getTfaDbUtlScoreThreadResType() {
		return tfaDbUtlScoreThreadResType;
	}

	
	public static void setTfaDbUtlScoreThreadKeyName(String tfaDbUtlScoreThreadKeyName) {
	 	Global.tfaDbUtlScoreThreadKeyName = tfaDbUtlScoreThreadKeyName;
	}
	/**
	 * @return tfaDbUtlScoreThreadKeyName
	 */
	public static String getTfaDbUtlScoreThreadKeyName() {
	 	return tfaDbUtlScoreThreadKeyName;
	}
	
	/**
	 * @param tfaDbUtlScoreThreadKeyValue
	 */
	public static void setTfaDbUtlScoreThreadKeyValue(String tfaDbUtlScoreThreadKeyValue) {
		// Stores the key value that goes with the key name set just above.
		Global.tfaDbUtlScoreThreadKeyValue = tfaDbUtlScoreThreadKeyValue;
	}
	/**
	 * @return tfaDbUtlScoreThreadKeyValue
	 */
	public static String getTfaDbUtlScoreThreadKeyValue() {
	 	return tfaDbUtlScoreThreadKeyValue;
	}
	
	/**
	 * @param tfaDbUtlPurgeThread the tfaDbUtlPurgeThread to set
	 */
	public static void setTFADbUtlPurgeThread(TFADbUtlPurgeThread tfaDbUtlPurgeThread) {
	 	// Replaces the purge thread reference, which starts null.
	 	Global.tfaDbUtlPurgeThread = tfaDbUtlPurgeThread;
	}
	/**
	 * @return tfaDbUtlPurgeThread
	 */
	public static TFADbUtlPurgeThread getTFADbUtlPurgeThread() {
	 	return tfaDbUtlPurgeThread;
	}
	/**
	 * @param tfaDbUtlThread the tfaDbUtlThread to set
	 */
	public static void setTFADbUtlThread(TFADbUtlThread tfaDbUtlThread) {
	 	// Replaces the thread reference, which starts null; its category and command are stored
	 	// separately through the two setters below.
	 	Global.tfaDbUtlThread = tfaDbUtlThread;
	}
	/**
	 * @return tfaDbUtlThread
	 */
	public static TFADbUtlThread getTFADbUtlThread() {
	 	return tfaDbUtlThread;
	}
	/**
	 * @param tfaDbUtlThreadCat the tfaDbUtlThreadCat to set
	 */
	public static void setTfaDbUtlThreadCat(String tfaDbUtlThreadCat) {
	 	// Stores the category text, which starts as an empty string.
	 	Global.tfaDbUtlThreadCat = tfaDbUtlThreadCat;
	}
	/**
	 * @return tfaDbUtlThreadCat
	 */
	public static String getTfaDbUtlThreadCat() {
	 	return tfaDbUtlThreadCat;
	}
	/**
	 * @param tfaDbUtlThreadCmd the tfaDbUtlThreadCmd to set
	 */
	public static void setTfaDbUtlThreadCmd(String tfaDbUtlThreadCmd) {
	 	// Stores the command text, which starts as an empty string.
	 	Global.tfaDbUtlThreadCmd = tfaDbUtlThreadCmd;
	}
	/**
	 * @return tfaDbUtlThreadCmd
	 */
	public static String getTfaDbUtlThreadCmd() {
	 	return tfaDbUtlThreadCmd;
	}
	
	/**
	 * The field written here is diskUsageMonitorThread, even though the method name leaves off
	 * Thread.
	 */
	public static void setDiskUsageMonitor(DiskUsageMonitor diskUsageMonitor) {
		diskUsageMonitorThread = diskUsageMonitor;
	}
	
	public static DiskUsageMonitor getDiskUsageMonitor() {
		return diskUsageMonitorThread;
	}
	
	/**
	 * Writes manageLogsAutoPurgeThread; this holds the thread object, while
	 * manageLogsAutoPurgeRunning holds the running flag.
	 */
	public static void setManageLogsAutoPurge(ManageLogsAutoPurge manageLogsAutoPurge) {
		manageLogsAutoPurgeThread = manageLogsAutoPurge;
	}
	
	public static ManageLogsAutoPurge getManageLogsAutoPurge() {
		return manageLogsAutoPurgeThread;
	}
	
	/**
	 * Stores the size as given, with no unit conversion.
	 */
	public static void setTrimsize(long size) {
		trimsize = size;
	}
	
	public static long getTrimsize() {
		return trimsize;
	}

 	/**
 	 * Stores the switch count, which defaults to 0L.
 	 */
 	public static void setFileCountInventorySwitch(long val) {
		fileCountInventorySwitch = val;
	}
	
	public static long getFileCountInventorySwitch() {
		return fileCountInventorySwitch;
	}
	
	/**
	 * Any int is stored, including 0, which is also the default.
	 */
	public static void setThreadPoolSizeForInventory(int val) {
		threadPoolSizeForInventory = val;
	}
	
	public static int getThreadPoolSizeForInventory() {
		return threadPoolSizeForInventory;
	}


	/**
	 * Writes the public firstDiscovery field that the getter below reads.
	 */
	public static void setFirstDiscovery(int i) {
		firstDiscovery = i;
	}

	public static int getFirstDiscovery() {
		return firstDiscovery;
	}
	
	/**
	 * Starts false through its initializer.
	 */
	public static void setIgnoreEventsInADE(boolean ignore) {
		ignoreEventsInADE = ignore;
	}
	
	public static boolean isIgnoreEventsInADE() {
		return ignoreEventsInADE;
	}

	/**
	 * Replaces the default of 100.
	 */
	public static void setSkipScanThreshold(long val) {
		skipScanThreshold = val;
	}
	
	public static long getSkipScanThreshold() {
		return skipScanThreshold;
	}
	
	/**
	 * @param chaNotification the chaNotification to set
	 */
	public static void setChaNotification(Boolean chaNotification) {
		// Accepts a boxed value, so null can be stored and is returned by isChaNotification.
		Global.chaNotification = chaNotification;
	}

	/**
	 * @return the chaNotification
	 */
	public static Boolean isChaNotification() {
		return chaNotification;
	}

	/**
	 * @param chaAutoCollect the chaAutoCollect to set
	 */
	public static void setChaAutoCollect(Boolean chaAutoCollect) {
		// Accepts a boxed value, so null can be stored and is returned by isChaAutoCollect.
		Global.chaAutoCollect = chaAutoCollect;
	}

	/**
	 * @return the chaAutoCollect
	 */
	public static Boolean isChaAutoCollect() {
		return chaAutoCollect;
	}
	
	
	/**
	 * @param dbutlruntimedone the dbUtlRuntimeDone to set
	 */
	public static synchronized void setDbUtlRuntimeDone(boolean dbutlruntimedone) {
		// Synchronized on the Global class object, so it cannot interleave with the other six
		// synchronized accessors.
		Global.dbUtlRuntimeDone = dbutlruntimedone;
	}

	/**
	 * @return the dbUtlRuntimeDone
	 */
	public static synchronized boolean isDbUtlRuntimeDone() {
		return dbUtlRuntimeDone;
	}
	
	/**
	 * @param dbutlprofiledone the dbUtlProfileDone to set
	 */
	public static synchronized void setDbUtProfilelDone(boolean dbutlprofiledone) {
		// Despite its spelling, this writes dbUtlProfileDone, the field read by
		// isDbUtlProfileDone.
		Global.dbUtlProfileDone = dbutlprofiledone;
	}

	/**
	 * @return the dbUtlProfileDone
	 */
	public static synchronized boolean isDbUtlProfileDone() {
		return dbUtlProfileDone;
	}
	
	/**
	 * @param criticalEvtID the criticalEventsID to set
	 */
	public static synchronized void setCriticalEventsID(String criticalEvtID) {
		// Logs the new ID before storing it; the log call and the assignment run together under
		// the class lock.
		TFACLogger.scanlogger.info("Setting CriticalEventsID: "+criticalEvtID);
	 	Global.criticalEventsID = criticalEvtID;
	}
	/**
	 * @return criticalEventsID
	 */
	public static synchronized String getCriticalEventsID() {
	 	// Returns the empty string until an ID has been set.
	 	return criticalEventsID;
	}

	/**
	 * @return tfaDbUtlPurgeThreadDelay
	 */
	public static int getTfaDbUtlPurgeThreadDelay() {
		// Returns 60 unless setTfaDbUtlPurgeThreadDelay has replaced it.
		return tfaDbUtlPurgeThreadDelay;
	}
	/**
	 * @param val the tfaDbUtlPurgeThreadDelay to set
	 */
	public static void setTfaDbUtlPurgeThreadDelay(int val) {
		Global.tfaDbUtlPurgeThreadDelay = val;
	}
	
	
    /**
     * @return the diskThreshold
     */
    public static int getDiskThreshold() {
        // Returns the disk threshold, 90 by default, with the percentage unit marked at the field.
        return diskThreshold;
    }

    /**
     * @param arg the diskThreshold to set
     */
    public static void setDiskThreshold(int arg) {
        // No range check, so values above 100 are stored even though the default is a percentage.
        diskThreshold = arg;
    }

    /**
     * @return the diskSamples
     */
    public static int getDiskSamples() {
        return diskSamples;
    }

    /**
     * @param arg the diskSamples to set
     */
    public static void setDiskSamples(int arg) {
        diskSamples = arg;
    }

    /**
     * @return the memoryUtlThreshold
     */
    public static int getMemoryUtlThreshold() {
        // Returns the memory utilization threshold, 80 by default.
        return memoryUtlThreshold;
    }

    /**
     * @param arg the memoryUtlThreshold to set
     */
    public static void setMemoryUtlThreshold(int arg) {
        memoryUtlThreshold = arg;
    }

    /**
     * @return the memoryUtlSamples
     */
    public static int getMemoryUtlSamples() {
        return memoryUtlSamples;
    }

    /**
     * @param arg the memoryUtlSamples to set
     */
    public static void setMemoryUtlSamples(int arg) {
        memoryUtlSamples = arg;
    }

    /**
     * @return the cpuUsrThreshold
     */
    public static int getCpuUsrThreshold() {
        // Returns the user CPU threshold, 98 by default.
        return cpuUsrThreshold;
    }

    /**
     * @param arg the cpuUsrThreshold to set
     */
    public static void setCpuUsrThreshold(int arg) {
        cpuUsrThreshold = arg;
    }

    /**
     * @return the cpuUsrSamples
     */
    public static int getCpuUsrSamples() {
        return cpuUsrSamples;
    }

    /**
     * @param arg the cpuUsrSamples to set
     */
    public static void setCpuUsrSamples(int arg) {
        cpuUsrSamples = arg;
    }

    /**
     * @return the cpuSysSamples
     */
    public static int getCpuSysSamples() {
        // The system CPU sample count defaults to 30, far above the 2 used by most other metrics.
        return cpuSysSamples;
    }

    /**
     * @param arg the cpuSysSamples to set
     */
    public static void setCpuSysSamples(int arg) {
        cpuSysSamples = arg;
    }

    /**
     * @return the cpuSysThreshold
     */
    public static int getCpuSysThreshold() {
        return cpuSysThreshold;
    }

    /**
     * @param arg the cpuSysThreshold to set
     */
    public static void setCpuSysThreshold(int arg) {
    	// Stores the system CPU threshold, which defaults to 50.
    	cpuSysThreshold = arg;
    }

    /**
     * @return the cpuIoThreshold
     */
    public static int getCpuIoThreshold() {
        return cpuIoThreshold;
    }

    /**
     * @param arg the cpuIoThreshold to set
     */
    public static void setCpuIoThreshold(int arg) {
        cpuIoThreshold = arg;
    }

    /**
     * @return the cpuIoSamples
     */
    public static int getCpuIoSamples() {
        // The CPU I/O sample count also defaults to 30.
        return cpuIoSamples;
    }

    /**
     * @param arg the cpuIoSamples to set
     */
    public static void setCpuIoSamples(int arg) {
        cpuIoSamples = arg;
    }

    /**
     * @return the cpuIdleThreshold
     */
    public static int getCpuIdleThreshold() {
        // Returns the idle CPU threshold, 20 by default.
        return cpuIdleThreshold;
    }

    /**
     * @param arg the cpuIdleThreshold to set
     */
    public static void setCpuIdleThreshold(int arg) {
    	cpuIdleThreshold = arg;
    }

    /**
     * @return the cpuIdleSamples
     */
    public static int getCpuIdleSamples() {
        return cpuIdleSamples;
    }

    /**
     * @param arg the cpuIdleSamples to set
     */
    public static void setCpuIdleSamples(int arg) {
    	cpuIdleSamples = arg;
    }
    
    /**
     * @return the cpuUtlThreshold
     */
    public static int getCpuUtlThreshold() {
        // Returns the overall CPU utilization threshold, 80 by default.
        return cpuUtlThreshold;
    }

    /**
     * @param arg the cpuUtlThreshold to set
     */
    public static void setCpuUtlThreshold(int arg) {
    	cpuUtlThreshold = arg;
    }

    /**
     * @return the cpuUtlSamples
     */
    public static int getCpuUtlSamples() {
        return cpuUtlSamples;
    }

    /**
     * @param arg the cpuUtlSamples to set
     */
    public static void setCpuUtlSamples(int arg) {
    	cpuUtlSamples = arg;
    }
    
    /**
     * @return the memFreeThreshold
     */
    public static int getMemFreeThreshold() {
        // Returns the free memory threshold, 20480 by default, in the megabytes marked at the
        // field.
        return memFreeThreshold;
    }

    /**
     * @param arg the memFreeThreshold to set
     */
    public static void setMemFreeThreshold(int arg) {
    	memFreeThreshold = arg;
    }

    /**
     * @return the memFreeSamples
     */
    public static int getMemFreeSamples() {
        return memFreeSamples;
    }

    /**
     * @param arg the memFreeSamples to set
     */
    public static void setMemFreeSamples(int arg) {
    	memFreeSamples = arg;
    }

    /**
     * @return the memSwapTtlThreshold
     */
    public static int getMemSwapTtlThreshold() {
        // Returns the total swap threshold, 24 by default, in the gigabytes marked at the field.
        return memSwapTtlThreshold;
    }

    /**
     * @param arg the memSwapTtlThreshold to set
     */
    public static void setMemSwapTtlThreshold(int arg) {
    	memSwapTtlThreshold = arg;
    }

    /**
     * @return the memSwapTtlSamples
     */
    public static int getMemSwapTtlSamples() {
        return memSwapTtlSamples;
    }

    /**
     * @param arg the memSwapTtlSamples to set
     */
    public static void setMemSwapTtlSamples(int arg) {
    	memSwapTtlSamples = arg;
    }

    /**
     * @return the memSwapFreeThreshold
     */
    public static int getMemSwapFreeThreshold() {
        // Returns the free swap threshold, 5120 by default, in megabytes.
        return memSwapFreeThreshold;
    }

    /**
     * @param arg the memSwapFreeThreshold to set
     */
    public static void setMemSwapFreeThreshold(int arg) {
    	memSwapFreeThreshold = arg;
    }

    /**
     * @return the memSwapFreeSamples
     */
    public static int getMemSwapFreeSamples() {
        return memSwapFreeSamples;
    }

    /**
     * @param arg the memSwapFreeSamples to set
     */
    public static void setMemSwapFreeSamples(int arg) {
    	memSwapFreeSamples = arg;
    }
    
    /**
     * @return the memSwapUtlThreshold
     */
    public static int getMemSwapUtlThreshold() {
        // Returns the swap utilization threshold, 2 by default, as a percentage.
        return memSwapUtlThreshold;
    }

    /**
     * @param arg the memSwapUtlThreshold to set
     */
    public static void setMemSwapUtlThreshold(int arg) {
    	memSwapUtlThreshold = arg;
    }

    /**
     * @return the memSwapUtlSamples
     */
    public static int getMemSwapUtlSamples() {
        return memSwapUtlSamples;
    }

    /**
     * @param arg the memSwapUtlSamples to set
     */
    public static void setMemSwapUtlSamples(int arg) {
    	memSwapUtlSamples = arg;
    }
    
    /**
     * @return the cdbBackupStatus
     */
    public static int getCdbBackupStatus() {
        // Returns the backup status value, which starts at 1.
        return cdbBackupStatus;
    }

    /**
     * @param arg the cdbBackupStatus to set
     */
    public static void setCdbBackupStatus(int arg) {
    	cdbBackupStatus = arg;
    }

    /**
     * @return the cdbBackupSamples
     */
    public static int getCdbBackupSamples() {
        return cdbBackupSamples;
    }

    /**
     * @param arg the cdbBackupSamples to set
     */
    public static void setCdbBackupSamples(int arg) {
    	cdbBackupSamples = arg;
    }

    /**
     * @return the cdbBackupMissing
     */
    public static int getCdbBackupMissing() {
        return cdbBackupMissing;
    }

    /**
     * @param arg the cdbBackupMissing to set
     */
    public static void setCdbBackupMissing(int arg) {
    	cdbBackupMissing = arg;
    }

    /**
     * @return the cdbBackupMissingSamples
     */
    public static int getCdbBackupMissingSamples() {
        // Returns the missing-backup sample count, 120 by default.
        return cdbBackupMissingSamples;
    }

    /**
     * @param arg the cdbBackupMissingSamples to set
     */
    public static void setCdbBackupMissingSamples(int arg) {
    	cdbBackupMissingSamples = arg;
    }
    
    /**
     * @return the arcBackupStatus
     */
    public static int getArcBackupStatus() {
        // The archive backup fields mirror the cdb ones, with 20 rather than 120 as the
        // missing-sample default.
        return arcBackupStatus;
    }

    /**
     * @param arg the arcBackupStatus to set
     */
    public static void setArcBackupStatus(int arg) {
    	arcBackupStatus = arg;
    }

    /**
     * @return the arcBackupSamples
     */
    public static int getArcBackupSamples() {
        return arcBackupSamples;
    }

    /**
     * @param arg the arcBackupSamples to set
     */
    public static void setArcBackupSamples(int arg) {
    	arcBackupSamples = arg;
    }

    /**
     * @return the arcBackupMissing
     */
    public static int getArcBackupMissing() {
        return arcBackupMissing;
    }

    /**
     * @param arg the arcBackupMissing to set
     */
    public static void setArcBackupMissing(int arg) {
    	arcBackupMissing = arg;
    }

    /**
     * @return the arcBackupMissingSamples
     */
    public static int getArcBackupMissingSamples() {
        // Returns the archive missing-sample count, 20 by default.
        return arcBackupMissingSamples;
    }

    /**
     * @param arg the arcBackupMissingSamples to set
     */
    public static void setArcBackupMissingSamples(int arg) {
    	arcBackupMissingSamples = arg;
    }

	/**
	 * @return the isTelemetryOn
	 */
	public static Boolean isTelemetryOn() {
		// Returns the boxed flag, which starts false but can be null if a caller stored null.
		return isTelemetryOn;
	}

	/**
	 * @param isTelemetryOn sets the telemetry flag ON/OFF
	 */ 
	public static void setTelemetryOn(Boolean isTelemetryOn) {
		// Stores the boxed argument as given, including null.
		Global.isTelemetryOn = isTelemetryOn;
	}    
}
