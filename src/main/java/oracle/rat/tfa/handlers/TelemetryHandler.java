/*
 * Builds one JSON telemetry report per call for the local cluster node and writes it to a file
 * named by the current minute. The report covers nodes, CRS, ASM, listeners, databases, TFA
 * health, services, disks, CPU, memory, dynamic incidents and cstate transactions. Most data is
 * read from the index through TFADbUtlHelper; the rest comes from a few shell commands. Static
 * maps carry each target's last online state and its threshold progress between calls, so an
 * online-to-offline change, a collectable incident or a sustained breach starts a TFAMiniCollector
 * thread. The run's threads go to TFAZipMiniCollection, and getIncidents fills the shared
 * incidents list, which each section clears before calling it.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIncidentTypeList;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.Utilities;

/**
 * Holds only static state and static methods. generateJson is the entry point, and the private
 * helpers update the static maps that it reads again on later calls.
 */
public class TelemetryHandler {

	/**
	 * Prefix shared by the JSON file name, the zip name and the mini-collection directory name.
	 */
	private static final String REPORT_TYPE = "telemetry";

	/**
	 * Formats in the JVM default time zone. It builds the report id and the bounds of the
	 * one-minute event window, and getIncidents parses event timestamps with it, so the window and
	 * the parsed values share one pattern.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	/**
	 * Renders an event timestamp as the INCIDENT_TIME text, after dateFormat has parsed it.
	 */
	private static DateFormat customFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	// customFormat's pattern at UTC, for instants in the report, which declares its timezone UTC.
	private static final DateTimeFormatter utcFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
	/**
	 * Parses the start_time of backup records. A value in any other shape raises ParseException,
	 * which reaches the catch around the whole report.
	 */
	private static DateFormat bkupFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Two-digit minute of the hour. The report is written as telemetry_MM.json, so file names
	 * cycle through sixty slots; a run at 10:07 writes telemetry_07.json and overwrites the file
	 * from 09:07.
	 */
	private static DateFormat minFormat = new SimpleDateFormat("mm");
	/**
	 * Resolved once when the class loads; crsctl, cemutlo and olsnodes are run from its bin
	 * directory.
	 */
	private static String crsHome = Properties.getInstance().getCRSHome();
	/**
	 * Resolved once at class load and copied as TIMEZONE into the CRS and ASM sections.
	 */
	private static String crsTimeZone = TimeZoneUtil.getCRSTimeZone();
	/**
	 * Read in the static block. When it is empty, each report asks cemutlo -n for the cluster name
	 * instead.
	 */
	private static String clusterName;
	/**
	 * Events that getIncidents marks for collection. The list is replaced on each run and cleared
	 * before each section's query, so a collector receives only that section's events.
	 */
	private static List<HashMap<String, String>> incidents;
	/**
	 * Collector threads started during the current run; they are handed to the zip step.
	 */
	private static List<Thread> workers;
	/**
	 * Host names and collected events passed to the zip step; replaced on each run.
	 */
	private static HashMap<String, Object> metadata;
	/**
	 * Last seen online state per target, kept across calls. Keys are "CRS", "ASM",
	 * "DG:<sid>_<group>", "Listener:<name>", the instance SID and "SERVICE:<name>:<node>".
	 * Comparing against this map lets a collection start when the state changes, not on every run
	 * while a target stays down.
	 */
	private static HashMap<String, Boolean> availabilityStatus;
	/**
	 * Last backup flag per "<check>:<unique name>" key, kept across calls by
	 * checkDbBackupThreshold.
	 */
	private static HashMap<String, Integer> backUpPrevStatus;
	/**
	 * Threshold latches for the cpu, memory and disk groups. They are created on the first
	 * generateJson call and kept afterwards.
	 */
	private static HashMap<String, MetricStatus> metricStatus;
	/**
	 * Signature of the mount points that were over threshold when disk collection last fired. A
	 * repeat of the same set does not fire again.
	 */
	private static int prevDiskSignature = 0;
	/**
	 * Signature for the current run, rebuilt from zero at the start of the disk section.
	 */
	private static int currDiskSignature = 0;
	/**
	 * Values stored into availabilityStatus by the disk group and listener checks.
	 */
	private final static boolean ONLINE = true;
	private final static boolean OFFLINE = false;

	static {
		Properties.getInstance();
		clusterName = Properties.getClusterName();
		// The state maps are created once here, not on each call, so they persist across reports
		// for the life of the class.
		availabilityStatus = new HashMap<String, Boolean>();
		backUpPrevStatus = new HashMap<String, Integer>();
		metricStatus = new HashMap<String, MetricStatus>();
	}

	/**
	 * Builds and writes one report and returns "JsonFile to generate " followed by the file path.
	 * The path is replaced by "null" when the directory cannot be created, when writing fails, or
	 * when any exception escapes a section. Collector and zip threads started here may still be
	 * running when it returns.
	 */
	public static String generateJson() {
		TFACLogger.isalogger.info("Entering TelemetryHandler generateJson");
		//
		String tmpJsonFile = "null";
		String tmpOracleSid=null;

		Object currInstance = null;
		Object currDg = null;
		Object currListener = null;

		//
		long startTime = System.currentTimeMillis();

		String minutesValue = null;

		// Checked on every call but created only once, so latch state from earlier reports carries
		// over.
		if (!metricStatus.containsKey("cpu")) {
			metricStatus.put("cpu", new MetricStatus());
		}
		if (!metricStatus.containsKey("memory")) {
			metricStatus.put("memory", new MetricStatus());
		}
		if (!metricStatus.containsKey("disk")) {
			metricStatus.put("disk", new MetricStatus());
		}

		try {

			// The single "now" of the report: it sets the report id, the minute slot, the JSON
			// timestamp and the file modification time.
			Date rawNow = Date.from(OffsetDateTime.now(ZoneOffset.UTC).toInstant());
			String reportDate = dateFormat.format(rawNow);
			//
			// helpers
			//
			Date now = Calendar.getInstance().getTime();
			// get the start time by subtracting delta_t minutes
			//
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			int test = -1;
		    
			// A test value of -1 moves the calendar back one minute. That instant becomes
			// fromDateString and now becomes toDateString, so with now at 10:07:30.000 the window
			// ends in 100630000 and 100730000.
			cal.add(Calendar.MINUTE, test);
			Date to = cal.getTime();
			String fromDateString = dateFormat.format(to);
			String toDateString = dateFormat.format(now);

			//
			minutesValue = minFormat.format(rawNow);
			
			// Minute slot of the window start, which names the previous run's file; at minute 00
			// this gives 59.
			String test1 = minFormat.format(to);
			incidents = new ArrayList<HashMap<String, String>>();
			workers = new ArrayList<Thread>();
			metadata = new HashMap<String, Object>();
			// One set shared by every collector started in this run.
			HashSet<String> minicollectionIncidents = new HashSet<String>();
			// Set when the first collector of the run starts, then given to the zip step.
			Date collectionDate = null;
			// Set to true when any collector starts. At the end it decides between zipping the run
			// and deleting the unused directory.
			Boolean minicollectionStarted = false;
			// With the short host name appended, this names the mini-collection directory and the
			// telemetrycollectionid value.
			String reportPrefix = REPORT_TYPE + "_" + reportDate;
			boolean minicollectionDisabled = false;
			//
			String currListnerName = "";
			
			String serviceName = "";
			String serviceNode = "";
			String serviceType = "";
			
			String hostName = "";
			String longHostName = "";
			String component = "";
			String error = "";
			Object transientLookup = null;
			//
			IMCache imCache = IMCache.getInstance();

			//
			//
			String destDir = RepositoryManager.getInstance().getDirectory();
			// Report directory under the repository. It ends in a separator so file names can be
			// appended directly.
			String tfaUtl = destDir + File.separator + "suptools" + File.separator + "ddu" + File.separator
					+ "user_root" + File.separator;
			File dir = new File(tfaUtl);
			
			tmpJsonFile = tfaUtl + REPORT_TYPE + "_" + minutesValue 
					+ ".json";
			//Check if previous file exists
			String prevJson = tfaUtl + REPORT_TYPE + "_" + test1 + ".json";
			TFACLogger.isalogger.info("Telemetry Current Time: " + toDateString + " One Minute Ago: " + fromDateString);
			TFACLogger.isalogger
					.info("Start - Generating Telemetry " + REPORT_TYPE + "_" + minutesValue + ".json to File: " + tmpJsonFile);

			// The previous minute's file is only checked and logged; whether it exists does not
			// change the report.
			try {
				File f = new File(prevJson);
				if (!f.exists() ) {
					TFACLogger.isalogger
							.info("TelemetryHandler, previous json " + REPORT_TYPE + "_" + test1+ ".json file is missing (not missing if this is the first json in sequence).");					
				}
			}
			catch (Exception e) {
				TFACLogger.isalogger.error("TelemetryHandler Exception while checking previous json. Message "+e.getMessage());
			}
			// Zip of this run's mini collections, named by the same minute slot as the JSON file.
			String telemetryFull = tfaUtl + File.separator + REPORT_TYPE + "_" + minutesValue + ".zip";
			String miniReportLocation = tfaUtl;
			String latestDate = "";
			String latestHit = "";
			String latestEvent = "";
			String hostN = "";
			String dbName = "";
			String dbInstName = "";
			// Written as json_version in the report root.
			String jsonversion = "1.5";
			Set<String> osAlerts = new HashSet<String>();
			Set<String> cDiskFs = new HashSet<String>();
			Set<String> dbBkupAlerts = new HashSet<String>();
			Set<String> lsAlerts = new HashSet<String>();
			int hasJosn = 0;
			//
			// Remove expired blackouts.
			Blackout.removeExpired();
			//
			int numgdstofetch = 1;
			boolean hostBlackout = false;
			// A non-empty reason for target ALL blacks out the whole host, and every node entry
			// below carries that flag and comment.
			String hostBlackoutComment = Blackout.getReason("ALL");
			if (hostBlackoutComment.length() > 0) {
				hostBlackout = true;
			}
			//
			//
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					TFACLogger.isalogger
							.error("TelemetryHandler directory " + tfaUtl + " is not accessible.");
					TFACLogger.isalogger.error("TelemetryHandler execution cancelled.");
					return "JsonFile to generate " + "null";
				} else {
					TFACLogger.isalogger.debug("TelemetryHandler directory " + tfaUtl + " created.");
				}
			} else {
				TFACLogger.isalogger.debug("TelemetryHandler directory " + tfaUtl + " available.");
			}
			//
			// Get all the hostnames.
			HashMap<String, String> stateMap = new HashMap<String, String>();
			//
			List<String> nodes = TFAHost.getHostsInTFA();
			//
			HashMap<String, String> nodeMap = new HashMap<String, String>();
			//
			stateMap.put("hostnamelong", HandlersUtil.getCommandLocation("hostname"));
			//
			stateMap.put("crsonline", crsHome + "/bin/crsctl check crs");
			
			//Execute commands 
			HashMap<String, String> hostNames = HandlersUtil.execCmds(stateMap);
			//
			longHostName = hostNames.get("hostnamelong");
			
			// The short name is the first label of the host name: "node1.lab" gives "node1" and a
			// domain of "lab". With no dot, the domain stays empty.
			hostName = longHostName.split("\\.")[0];

			String domainName = "";
			if (longHostName.indexOf(".") != -1) {
				domainName = longHostName.substring(longHostName.indexOf(".") + 1);
			}

			//Initialize MiniCollector for the host
			String hostDirName = reportPrefix + hostName;
			miniReportLocation += hostDirName;
			dir = new File(miniReportLocation);
			// mkdir creates only the last level and returns false if the directory already exists.
			// On failure, every collector except the dynamic-incident and cstate ones is skipped
			// for this run.
			if (!dir.mkdir()) {
				TFACLogger.isalogger.info(
						"TelemetryHandler MiniCollection directory " + miniReportLocation + " is not accessible.");
				TFACLogger.isalogger.info("TelemetryHandler MiniCollection disabled.");
				minicollectionDisabled = true;
			}
			//
			metadata.put("hostname", hostName);
			metadata.put("hostnamelong", longHostName);

			//Set the node names
			ListIterator<String> li = nodes.listIterator();
			// Each node from TFAHost is paired with a name carrying this host's domain, so node2
			// becomes node2.lab. The qualified form is what the report shows and what is compared
			// with Global.myhostname.
			while (li.hasNext()) {
				String o = li.next();
				if (domainName != null && domainName.length() > 0) {
					nodeMap.put(o, o + "." + domainName);
				} else {
					nodeMap.put(o, o);
				}
			}

			//Built the Json
			JsonBuilderFactory factory = Json.createBuilderFactory(null);
			JsonObjectBuilder root = factory.createObjectBuilder();
			JsonObjectBuilder rootChild = null;

			ObjectBuilder.add(root, "hostname", longHostName);
			// Formatted at UTC to match the timezone field written further down.
			ObjectBuilder.add(root, "timestamp", utcFormat.format(rawNow.toInstant()));
			ObjectBuilder.add(root, "tfa_version", Properties.buildVersion);
			ObjectBuilder.add(root, "tfa_buildid", Properties.buildId);
			ObjectBuilder.add(root, "json_version", jsonversion);

			// Uses the configured cluster name, otherwise the output of cemutlo -n.
			if (clusterName != null && clusterName.length() > 0) {
				ObjectBuilder.add(root, "clustername", clusterName);
			} else {
				HashMap<String, String> cluster = new HashMap<String, String>();
				cluster.put("clustername", crsHome + "/bin/cemutlo -n");
				ObjectBuilder.add(root, "clustername", HandlersUtil.execCmds(cluster).get("clustername"));
			}

			ObjectBuilder.add(root, "timezone", "UTC");

			//
			// Check for node status.
			//
			TFACLogger.isalogger.info("TelemetryHandler, processing "+REPORT_TYPE+"_"+ minutesValue+".json . Starting section \"Node_Status\".");
			// Builds one entry per node, with ONLINE or OFFLINE from olsnodes -s plus the
			// host-wide blackout.
			JsonArrayBuilder jar = factory.createArrayBuilder();
			//
			for (String key : nodes) {
				//
				HashMap<String, String> commands = new HashMap<String, String>();
				//Create a new JsonObjectBuilder
				JsonObjectBuilder node = factory.createObjectBuilder();
				ObjectBuilder.add(node, "node", nodeMap.get(key));

				// The same olsnodes -s command runs for every node, and its output is scanned for
				// that node's line.
				commands.put("nodestatus", crsHome + "/bin/olsnodes -s");
				HashMap<String, String> statusNode = HandlersUtil.execCmds(commands, true);
				//
				boolean isOnline = false;
				
				String[] lines = statusNode.get("nodestatus").split("\\r?\\n");
				for (String line : lines) {
					// A node is online when a line starts with its quoted name, then whitespace,
					// then the word Active. "node2   Active" matches; "node2   Inactive" and
					// "node20   Active" do not.
					Pattern pattern = Pattern.compile("^" + Pattern.quote(key) + "\\s+Active\\b");
					Matcher matcher = pattern.matcher(line);
					if (matcher.find()) {
						isOnline = true;
					}
				}

				if (isOnline) {
					ObjectBuilder.add(node, "status", "ONLINE");
				} else {
					ObjectBuilder.add(node, "status", "OFFLINE");
				}
				//
				//
				ObjectBuilder.add(node, "BLACKOUT", hostBlackout);
				ObjectBuilder.add(node, "BLACKOUT_COMMENT", hostBlackoutComment);
				jar.add(node);
			}

			ObjectBuilder.add(root, "Node_Status", jar);
			TFACLogger.isalogger.info("TelemetryHandler, processing "+ REPORT_TYPE + "_" + minutesValue+ ".json . Completed section \"Node_Status\". Accumulated elapsed time : "+ Utilities.elapsedTime(startTime)+" seconds.");
			//
			TFACLogger.isalogger.info("TelemetryHandler, processing "+ REPORT_TYPE + "_" + minutesValue+ ".json . Starting section \"CRS\".");
			
			rootChild = factory.createObjectBuilder();
			boolean crsBlackout = false;
			// A non-empty reason blacks out CRS. The do-collection flag separately gates CRS
			// availability collection.
			String crsBlackoutComment = Blackout.getReasonByTarget("CRS", "CRS");
			if (crsBlackoutComment.length() > 0) {
				crsBlackout = true;
			}
			boolean doCollectionOnCrsWarn = Blackout.getDoCollectionByTarget("CRS","CRS");
			boolean isOnline = false;
			
			
			// CRS counts as online only if a single output line contains all four message codes in
			// this order. Any other output reports OFFLINE.
			String[] lines = hostNames.get("crsonline").split("\\r?\\n");
			for (String line : lines) {
				Pattern pattern = Pattern.compile("CRS-4638.*CRS-4537.*CRS-4529.*CRS-4533.*");
				Matcher matcher = pattern.matcher(line);
				if (matcher.find()) {
					isOnline = true;
				}
			}

			if (isOnline) {
				ObjectBuilder.add(rootChild, "STATUS", "ONLINE");
			} else {
				ObjectBuilder.add(rootChild, "STATUS", "OFFLINE");
			}
			
			ObjectBuilder.add(rootChild, "BLACKOUT", crsBlackout);
			ObjectBuilder.add(rootChild, "BLACKOUT_COMMENT", crsBlackoutComment);
			//
			//
			ObjectBuilder.add(rootChild, "TIMEZONE", crsTimeZone);
			//Refresh the incidents list
			incidents.clear();
			//Add Incidents for CRS here
			JsonArrayBuilder incidentsArray = factory.createArrayBuilder();
			// The static incidents list was cleared just above because getIncidents appends to it.
			// The from and to pairs restrict the search to this host's CRS events in the
			// one-minute window.
			String[][] dbCriteriaCRS = { { "data_type", "event" }, { "hostname", hostName }, { "component", "CRS" },
					{ "from", fromDateString }, { "to", toDateString }, { "name", "" }, { "content", "" },
					{ "source", "" }, { "timestamp", "" }, { "source_path", "" }, { "alertlevel", "" },
					{ "collectionid", "" }, { "tracefile", "" } };

			// getIncidents adds one JSON object per reported event to this array and returns the
			// same array.
			incidentsArray = getIncidents(dbCriteriaCRS, incidentsArray, factory,"CRS");
			ObjectBuilder.add(rootChild, "INCIDENTS", incidentsArray);
			ObjectBuilder.add(root, "CRS", rootChild);

			//Should hostMiniCollection be called
			if (doCollectionOnCrsWarn && !isOnline) {
				TFACLogger.isalogger
					.debug(	"Possible Mini Collection Required for CRS Availability Issue: ");
				// Collection also needs a last state that was online or never recorded. The first
				// report after start-up therefore collects if CRS is already down.
				if (!minicollectionDisabled
						&& (!availabilityStatus.containsKey("CRS") || availabilityStatus.get("CRS"))) {
					// CRS was online before.  Now it is offline.
					TFACLogger.isalogger.info(	"Adding Mini Collection for CRS Availability Issue: ");
					TFAMiniCollector collector = new TFAMiniCollector(null, miniReportLocation, "CRS",
							minicollectionIncidents);
					if (null == collectionDate) {
						collectionDate = Calendar.getInstance().getTime();
					}
					// Installs the JVM-wide default handler that logs exceptions thrown in
					// collector threads. It replaces any earlier default.
					Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
					collector.start();
					workers.add(collector);
					minicollectionStarted = true;
				} else {
					TFACLogger.isalogger
					.debug("Mini COllection for CRS not done due to no change in status: ");
				}
			}
			// Saved whether or not a collection ran, so the next report compares against this
			// result and CRS staying offline does not collect again.
			availabilityStatus.put("CRS", isOnline);
			TFACLogger.isalogger
			.debug("Availability Status for CRS: "+ availabilityStatus.get("CRS").toString() );			
			
			if(!minicollectionDisabled){
				// Incident collection waits until CRS is online. The events are copied into
				// metadata and the list is cleared, so the next section starts empty.
				if (incidents.size()>0 && isOnline) {
					TFACLogger.isalogger
							.info("Adding Mini Collection for CRS Incidents: ");
					TFAMiniCollector collector = new TFAMiniCollector(incidents, miniReportLocation, "CRSERRORS",
								minicollectionIncidents);
					if (null == collectionDate) {
						collectionDate = Calendar.getInstance().getTime();
					}
					Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
					collector.start();
					workers.add(collector);									
					addEventsToMetadata(incidents);
					incidents.clear();
					minicollectionStarted = true;
				}
			}
			TFACLogger.isalogger.info("TelemetryHandler, processing "+ REPORT_TYPE + "_" + minutesValue+ ".json . Completed section \"CRS\". Accumulated elapsed time : "+ Utilities.elapsedTime(startTime)+" seconds.");
			//
			TFACLogger.isalogger.info("TelemetryHandler, processing "+ REPORT_TYPE + "_" + minutesValue+ ".json . Starting section \"ASM\".");
				
			JsonArrayBuilder asmarray = factory.createArrayBuilder();
			JsonObjectBuilder asm = factory.createObjectBuilder();
			
			boolean asmOnline = false;
			String state = "";
			boolean asmBlackout = false;
			// Blackout reason and do-collection flag for the ASM target. doDbCollect is reassigned
			// for each later target.
			String blackoutComment = Blackout.getReasonByTarget("ASM", "ASM");
			if (blackoutComment.length() > 0) {
				asmBlackout = true;
			}
			boolean doDbCollect = Blackout.getDoCollectionByTarget("ASM","ASM");
			String[][] asmCriteria = { { "data_type", "asm_instance" }, { "last_server", hostName }, { "oracle_sid", "" },
					{ "target", "" }, { "state_details", "" }, { "internal_state", "" } };
			// Reads at most one ASM instance record whose last server is this host. With none, ASM
			// is written as an empty array and no ASM or disk group state is saved.
			List<HashMap<String, String>> asmInstanceList = TFADbUtlHelper.getIndexEntry(asmCriteria, true, 1, imCache,
					new CaseInsensitiveWhitespaceAnalyzer(), true);
			
			if (null != asmInstanceList && asmInstanceList.size() != 0) {
				HashMap<String, String> asmRecord = asmInstanceList.get(0);
				String oracleSid = asmRecord.get("oracle_sid");
				// Any target other than the exact text OFFLINE counts as online.
				asmOnline = asmRecord.get("target").equals("OFFLINE") ? false : true;
				ObjectBuilder.add(asm, "INSTANCE", oracleSid);
				ObjectBuilder.add(asm, "STATUS", asmRecord.get("target"));
				ObjectBuilder.add(asm, "STATE_DETAILS", asmRecord.get("state_details"));
				ObjectBuilder.add(asm, "INTERNAL_STATE", asmRecord.get("internal_state"));
				ObjectBuilder.add(asm, "BLACKOUT", asmBlackout);
				ObjectBuilder.add(asm, "BLACKOUT_COMMENT", blackoutComment);
				ObjectBuilder.add(asm, "TIMEZONE", crsTimeZone);
				//
				if (doDbCollect && !asmOnline && isOnline) {
					TFACLogger.isalogger
							.debug(	"Possible Mini Collection Required for ASM Availability Issue: ");
					// Reached only when ASM collection is enabled, ASM is offline and CRS is
					// online. An ASM outage while CRS is down is recorded but not collected.
					if(!minicollectionDisabled){
						if (!availabilityStatus.containsKey("ASM") || availabilityStatus.get("ASM") ) {
							// ASM was online before.  Now it is offline.
							TFACLogger.isalogger.info(	"Adding Mini Collection for ASM Availability Issue: ");
							TFAMiniCollector collector = new TFAMiniCollector(null, miniReportLocation, "ASM",
									minicollectionIncidents);
							if (null == collectionDate) {
								collectionDate = Calendar.getInstance().getTime();
							}
							Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
							collector.start();
							workers.add(collector);
							minicollectionStarted = true;
						}
					}
				}
				availabilityStatus.put("ASM", asmOnline);						
				TFACLogger.isalogger
				.debug("Availability Status for ASM: "+ availabilityStatus.get("ASM").toString() );			

				JsonArrayBuilder dgs = factory.createArrayBuilder();
				String[][] dgCriteria = { { "data_type", "asm_diskgroup" }, { "hostname", hostName }, { "name", "" },
						{ "target", "" }, { "crsstate", "" }, { "internal_state", "" }, { "pct_used", "" } };
				// Reads all disk groups indexed for this host, up to 1000 records. dgStatus keeps
				// the first record per name and skips later ones.
				List<HashMap<String, String>> dgRecords = TFADbUtlHelper.getIndexEntry(dgCriteria, true, 1000, imCache,
						new CaseInsensitiveWhitespaceAnalyzer(), true);
				HashMap<String, String> dgStatus = new HashMap<String, String>();
				HashMap<String, String> dgStateMap = new HashMap<String, String>();
				for (HashMap<String, String> rec : dgRecords) {
					// Get DG Name and Check Status
					//
					String diskgroupName = rec.get("name");
					double pctValue = -1;
					boolean diskgroupBlackout = false;
					String dgBlackoutComment = Blackout.getReasonByTarget("ASMDG", diskgroupName);
					if (dgBlackoutComment.length() > 0) {
						diskgroupBlackout = true;
					}
					doDbCollect = Blackout.getDoCollectionByTarget("ASMDG", diskgroupName);
					//
					try {
						// A pct_used that is missing or cannot be parsed is reported as -1.
						pctValue = Double.parseDouble(rec.get("pct_used"));
					} catch (Exception e) {
						pctValue = -1;
					}
					//

					if (!dgStatus.containsKey(diskgroupName )) {
						//
						dgStatus.put(diskgroupName, "inc");
						String status = "OFFLINE";
						if (rec.containsKey("crsstate")) {
							// ONLINE when crsstate begins with "online" in any case, as in "ONLINE
							// on node1". A missing or different state stays OFFLINE.
							Pattern pattern = Pattern.compile("^online", Pattern.CASE_INSENSITIVE);
							Matcher matcher = pattern.matcher(rec.get("crsstate"));
							if (matcher.find()) {
								status = "ONLINE";
							}
						}

						//
						JsonObjectBuilder dgroup = factory.createObjectBuilder();
						ObjectBuilder.add(dgroup, "NAME", diskgroupName);
						ObjectBuilder.add(dgroup, "STATUS", status);
						ObjectBuilder.add(dgroup, "INTERNAL_STATE", rec.get("internal_state"));
						ObjectBuilder.add(dgroup, "USED_PERCENT", pctValue);
						ObjectBuilder.add(dgroup, "BLACKOUT", diskgroupBlackout);
						ObjectBuilder.add(dgroup, "BLACKOUT_COMMENT", dgBlackoutComment);
						dgs.add(dgroup);
						// Keyed by the ASM SID and the group name, so groups of different ASM
						// instances stay apart.
						String k = "DG:"+oracleSid+"_"+diskgroupName;
						if(status.equalsIgnoreCase("OFFLINE") ){
							if(!minicollectionDisabled){
								// Unlike CRS and ASM, a disk group collects only after it was seen
								// ONLINE in an earlier report. A group first seen offline is
								// recorded without a collection, and CRS state is not checked
								// here.
								if (doDbCollect && availabilityStatus.containsKey(k) && availabilityStatus.get(k) ) {							
									TFACLogger.isalogger
											.info("Adding Mini Collection for DISKGROUP Availability Issue: "+diskgroupName);
									TFAMiniCollector collector = new TFAMiniCollector(null, miniReportLocation, "DISKGROUP",
											minicollectionIncidents);
									if (null == collectionDate) {
										collectionDate = Calendar.getInstance().getTime();
									}								
									collector.start();
									workers.add(collector);
									minicollectionStarted = true;
								}
							}
							availabilityStatus.put(k, OFFLINE);
						}else {
							// Diskgroup is online.
							availabilityStatus.put(k,ONLINE);
						}
					}
				}
				// End for all DG
				//

				ObjectBuilder.add(asm, "DISKGROUPS", dgs);

				incidents.clear();
				incidentsArray = factory.createArrayBuilder();
				// ASM events are narrowed to this ASM instance's SID as well as the host and the
				// window.
				String[][] dbCriteriaASM = { { "data_type", "event" }, { "hostname", hostName }, { "component", "ASM" },
						{ "instance", oracleSid }, { "from", fromDateString }, { "to", toDateString },
						{ "name", "" }, { "content", "" }, { "source", "" }, { "timestamp", "" }, { "alertlevel", "" },
						{ "collectionid", "" }, { "source_path", "" }, { "tracefile", "" } };
				//
				incidentsArray = getIncidents(dbCriteriaASM, incidentsArray, factory,"ASM");
				//
				ObjectBuilder.add(asm, "INCIDENTS", incidentsArray);
				if(!minicollectionDisabled){
					if (incidents.size()>0 && isOnline) {
						TFACLogger.isalogger
								.info("Adding Mini Collection for ASM Incidents: ");
						// Uses the ERRORS collector type, the same type used later for database
						// incidents.
						TFAMiniCollector collector = new TFAMiniCollector(incidents, miniReportLocation, "ERRORS",
									minicollectionIncidents);
						if (null == collectionDate) {
							collectionDate = Calendar.getInstance().getTime();
						}
						Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
						collector.start();
						workers.add(collector);									
						addEventsToMetadata(incidents);
						incidents.clear();
						minicollectionStarted = true;
					}
				}
				asmarray.add(asm);
			}

			ObjectBuilder.add(root, "ASM", asmarray);
			TFACLogger.isalogger.info("TelemetryHandler, processing "+ REPORT_TYPE + "_" + minutesValue+ ".json . Completed section \"ASM\". Accumulated elapsed time : "+ Utilities.elapsedTime(startTime)+" seconds.");
			//
			TFACLogger.isalogger.info("TelemetryHandler, processing "+ REPORT_TYPE + "_" + minutesValue+ ".json . Starting section \"LISTENER\".");
			//
			JsonArrayBuilder listenerAry = factory.createArrayBuilder();
			rootChild = factory.createObjectBuilder();
			
			int seq = 0;

			// One query with these four criteria fetches resources of all four listener types,
			// across hosts.
			List<String[][]> listenerTypeList = new ArrayList<String[][]>();
			String[][] listTypecrsResources = { { "data_type", "crs_resource" }, { "hostname", "" },
					{ "type", "ora.listener.type" }, { "name", "" } };
			String[][] asmlistTypecrsResources = { { "data_type", "crs_resource" }, { "hostname", "" },
					{ "type", "ora.asm_listener.type" }, { "name", "" } };
			String[][] scanlistTypecrsResources = { { "data_type", "crs_resource" }, { "hostname", "" },
					{ "type", "ora.scan_listener.type" }, { "name", "" } };
			String[][] leaflistTypecrsResources = { { "data_type", "crs_resource" }, { "hostname", "" },
					{ "type", "ora.leaf_listener.type" }, { "name", "" } };

			listenerTypeList.add(listTypecrsResources);
			listenerTypeList.add(asmlistTypecrsResources);
			listenerTypeList.add(scanlistTypecrsResources);
			listenerTypeList.add(leaflistTypecrsResources);
			//
			//
			List<HashMap<String, String>> allListenerTypeList = TFADbUtlHelper.getIndexEntry(listenerTypeList, true,
					1000, imCache, new CaseInsensitiveWhitespaceAnalyzer(), true);
			//
			// End collect all the listener types.

			HashMap<String, String> lsnrStatus = new HashMap<String, String>();
			// Second name parts of local listener and scan listener resources; they are later
			// handed to service collectors.
			Set<String> eventListnrs = new HashSet<String>();
			// For each listener name returned, first get the listener type and its status on each node.
			//
			for (HashMap<String, String> rec : allListenerTypeList) {
				rootChild = factory.createObjectBuilder();
				String ln = rec.get("name");
				String lt = rec.get("type");
				String tmpLsn = "";

				// The first record of a name fixes its type and emits the entry; later records
				// with the same name are ignored.
				if (!lsnrStatus.containsKey(ln)) {
					//
					lsnrStatus.put(ln, "inc");
					boolean lsnrnStatusBlackout = false;
					String lsnrBlackoutComment = Blackout.getReasonByTarget("LISTENER", ln);
					if (lsnrBlackoutComment.length() > 0) {
						lsnrnStatusBlackout = true;
					}
					doDbCollect = Blackout.getDoCollectionByTarget("LISTENER", ln);
					//
					//
					ObjectBuilder.add(rootChild, "NAME", rec.get("name"));				
					ObjectBuilder.add(rootChild, "BLACKOUT", lsnrnStatusBlackout);
					ObjectBuilder.add(rootChild, "BLACKOUT_COMMENT", lsnrBlackoutComment);
					JsonArrayBuilder statuses = factory.createArrayBuilder();
					for (String node : nodes) {

						JsonObjectBuilder status = factory.createObjectBuilder();
						String[][] listStatusAttr = { { "data_type", "crs_resource" }, { "hostname", node },
								{ "type", lt }, { "name", ln }, { "target", "" } };
						List<HashMap<String, String>> listStatus = TFADbUtlHelper.getIndexEntry(listStatusAttr, true, 1,
								imCache, new CaseInsensitiveWhitespaceAnalyzer(), true);
						
						// For the node whose qualified name equals Global.myhostname, the part
						// after the first dot of the resource name is kept, so "ora.LISTENER.lsnr"
						// gives "LISTENER".
						if ((nodeMap.get(node).equals(Global.myhostname))
								&& (lt.equals("ora.listener.type") || lt.equals("ora.scan_listener.type"))) {
							tmpLsn = ln.split("\\.")[1];
							eventListnrs.add(tmpLsn);
						}
						//
						if (null != listStatus) {
							// Nodes without a record for this listener are left out of its STATUS
							// array, and its state key is not touched.
							if(listStatus.size() == 0) {
								continue;
							}
						} else {
							continue;
						}
						String tStatus  = listStatus.get(0).get("target");
						ObjectBuilder.add(status, "NODE", nodeMap.get(node));
						ObjectBuilder.add(status, "STATUS", tStatus);
						statuses.add(status);
						// The key has no node part. Each node's result overwrites the previous
						// node's within the run, and the last node processed is what the next
						// report compares against.
						String k = "Listener:"+ln;
						if(tStatus.equalsIgnoreCase("OFFLINE") ){
							//
							if ((availabilityStatus.containsKey(k) && availabilityStatus.get(k)  ) || !availabilityStatus.containsKey(k) ) {
								// Listener was online before.  Now it is offline.
								if(doDbCollect ) {
									// An OFFLINE listener whose last state was online or unknown,
									// and whose collection is enabled, joins lsAlerts under the
									// same second name part used above.
									lsAlerts.add(ln.split("\\.")[1]);		
								}
							}
							availabilityStatus.put(k, OFFLINE);
						}else {
							// Listener is online.
							availabilityStatus.put(k,ONLINE);
						}
					}
					ObjectBuilder.add(rootChild, "STATUS", statuses);
					listenerAry.add(rootChild);
				}
			}

			ObjectBuilder.add(root, "LSNR", listenerAry);
			
			//Should hostMiniCollection be called
			if (!minicollectionDisabled && lsAlerts.size() > 0 ) {
				// A single LISTENER collector covers every alerting listener of the run.
				TFACLogger.isalogger.info("Adding Mini Collection for Listeners "+lsAlerts.toString() );
				TFAMiniCollector collector = new TFAMiniCollector(null, miniReportLocation, "LISTENER",
						minicollectionIncidents);
				collector.setListeners(lsAlerts);
				if (null == collectionDate) {
					collectionDate = Calendar.getInstance().getTime();
				}
				Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
				collector.start();
				workers.add(collector);
				minicollectionStarted = true;
			}	
			TFACLogger.isalogger.info("TelemetryHandler, processing "+ REPORT_TYPE + "_" + minutesValue+ ".json . Completed section \"LISTENER\". Accumulated elapsed time : "+ Utilities.elapsedTime(startTime)+" seconds.");
			//
			TFACLogger.isalogger.info("TelemetryHandler, processing "+ REPORT_TYPE + "_" + minutesValue+ ".json . Starting section \"DATABASE\".");
			//Database code
			JsonArrayBuilder databases = factory.createArrayBuilder();
			// Instance records for this host, up to 1000. dbStatus keeps one report entry per
			// db_unique_name.
			String[][] dbInstancesAttr = { { "data_type", "db_instance" }, { "hostname", hostName },
					{ "oracle_sid", "" }, { "acl", "" }, { "oracle_home", "" }, { "cardinality_id", "" },
					{ "db_name", "" }, { "db_unique_name", "" }, { "last_server", "" }, { "dbtimezone", "" },
					{ "oracle_owner", ""  } };

			//
			List<HashMap<String, String>> db_instances = TFADbUtlHelper.getIndexEntry(dbInstancesAttr, true, 1000,
					imCache, new CaseInsensitiveWhitespaceAnalyzer(), true);

			HashMap<String, String> dbStatus = new HashMap<String, String>();
			// Foreach DB we have.
			for (HashMap<String, String> dbRecord : db_instances) {
				// Add DB Name
				String uname = dbRecord.get("db_unique_name");
				String dbNme = dbRecord.get("db_name");
				String os = dbRecord.get("oracle_sid");
				String owner = dbRecord.get("oracle_owner");
				String lastSrvr = dbRecord.get("last_server");
				String oracle_home = dbRecord.get("oracle_home");
				double fraUsedPct = -1;
				int dbCount = -1;
				int dbConn = -1;
				// Stays 1 unless the local connection probe fails. At 0, the recovery-area query
				// is skipped and CONNECTION becomes 0.
				int SqlPlusExecuted = 1;
				String dbtimezone = dbRecord.get("dbtimezone");
				
				String cardinalityId = dbRecord.get("cardinality_id");

				if (!dbStatus.containsKey(uname)) {
					//
					dbStatus.put(uname, "inc");
					JsonObjectBuilder db = factory.createObjectBuilder();
					// Without a db_name, the unique name is used for the blackout lookups,
					// DB_NAME, and the tablespace and backup queries.
					if (dbNme == null || (dbNme != null && dbNme.length() == 0)) {
						dbNme = uname;
					}
					boolean dbBlackout = false;
					String dbBlackoutComment = Blackout.getReasonByTarget("DATABASE", dbNme);
					if (dbBlackoutComment.length() > 0) {
						dbBlackout = true;
					}
					doDbCollect = Blackout.getDoCollectionByTarget("DATABASE", dbNme);
					ObjectBuilder.add(db, "DB_NAME", dbNme);
					ObjectBuilder.add(db, "DB_UNIQUE_NAME", uname);
					ObjectBuilder.add(db, "BLACKOUT", dbBlackout);
					ObjectBuilder.add(db, "BLACKOUT_COMMENT", dbBlackoutComment);
					//
					// DB Instances.
					JsonArrayBuilder dbinstances = factory.createArrayBuilder();
					int acount = 0;
					int tacount = 0;

					// Every instance of this database across hosts, since hostname is left empty;
					// instance counts and states come from here.
					String[][] dbInstancesAcount = { { "data_type", "db_instance" }, { "hostname", "" },
							{ "db_unique_name", uname }, { "target", "" }, { "state", "" }, { "state_details", "" },
							{ "target_server", "" }, { "cardinality_id", "" }, { "oracle_sid", "" },
							{ "oracle_home", "" }, { "last_server", "" } };

					List<HashMap<String, String>> do_count = TFADbUtlHelper.getIndexEntry(dbInstancesAcount, true, 1000,
							imCache, new CaseInsensitiveWhitespaceAnalyzer(), true);

					HashMap<String, String> instance = new HashMap<String, String>();
					for (HashMap<String, String> dcRecord : do_count) {
						// Instances are deduplicated by unique name plus cardinality_id.
						String uninstance = uname + "_" + dcRecord.get("cardinality_id");
						String tsid = dcRecord.get("oracle_sid");
						String dbhomethost = dcRecord.get("hostname");
						String lastHost = dcRecord.get("last_server");
						
						TFACLogger.isalogger.debug("Host from db_instance record:"+dbhomethost+ " Hostname :"+ hostName+" Last Server: "+lastHost);
						if (!instance.containsKey(uninstance)) {
							instance.put(uninstance, "inc");
							//First, check the db_instances
							String dbninstance = dcRecord.get("state");
							String onlineStatus = "OFFLINE";

							// ONLINE when the state contains ONLINE or INTERMEDIATE anywhere, in
							// any case. "INTERMEDIATE on node1" counts as ONLINE, while OFFLINE
							// does not contain ONLINE.
							if (Pattern.compile(Pattern.quote("ONLINE"), Pattern.CASE_INSENSITIVE).matcher(dbninstance)
									.find()
									||
							    Pattern.compile(Pattern.quote("INTERMEDIATE"), Pattern.CASE_INSENSITIVE).matcher(dbninstance)
											.find()
									) {
								onlineStatus = "ONLINE";
							}

							JsonObjectBuilder instanceObj = factory.createObjectBuilder();
							//
							ObjectBuilder.add(instanceObj, "NAME", tsid);
							ObjectBuilder.add(instanceObj, "TARGET", dcRecord.get("target"));
							ObjectBuilder.add(instanceObj, "STATUS", onlineStatus);
							ObjectBuilder.add(instanceObj, "STATE_DETAILS", dcRecord.get("state_details"));
							ObjectBuilder.add(instanceObj, "TARGET_SERVER", dcRecord.get("target_server"));
							int cocnnectionExecute = 0;
							tacount++;
							boolean dbOnline = false;
							// CONNECT is first set from the state. For an instance on this host
							// whose last server is this host, the probe below decides both CONNECT
							// and dbOnline.
							if (onlineStatus.equalsIgnoreCase("ONLINE")) {
								ObjectBuilder.add(instanceObj, "CONNECT", 1);
								dbOnline = true;
								acount++;								
								if (dbhomethost.equals(hostName) &&  hostName.equals(lastHost)) {
									//
									// Since this is executed on the DB Host then connected to the DB.
									// So call SQL*Plus
									//
									String cmd = "export ORACLE_HOME=" + oracle_home
											+ ";export PATH=$ORACLE_HOME/bin:$PATH;export ORACLE_SID=" + tsid
											+ "; sqlplus -s -L tfaInvalid/tfaInvalid";
									String result = "";
									try {
										// The probe logs in with fixed invalid credentials, and -L
										// makes one attempt. It runs as the owner with a 10 second
										// limit. Output containing "ORACLE not available", an
										// empty result or an exception means unreachable. Any
										// other output, such as a refused login, means reachable.
										result = ExecUtil.execCommand(owner, cmd, 10L, TimeUnit.SECONDS);
									} catch (Exception e) {
										result = "";
									}
									TFACLogger.isalogger.debug("Output  from prove connection: "+ result);
									if ( result.contains("ORACLE not available") || result.equals("") ) {
										ObjectBuilder.add(instanceObj, "CONNECT", 0);
										dbOnline = false;
										SqlPlusExecuted = 0;
									}
									else {
										ObjectBuilder.add(instanceObj, "CONNECT", 1);
										dbOnline = true;
									}
									
								}
							} else {
								ObjectBuilder.add(instanceObj, "CONNECT", 0);
							}

							
							
							// Instance collection needs collection enabled for both the database
							// and the instance, the instance not online, CRS online, and the
							// record on this host. The prior-state test below makes it fire once
							// per outage.
							if(doDbCollect && Blackout.getDoCollectionByTarget("DATABASE", tsid) && !dbOnline && isOnline &&  dbhomethost.equals(hostName)) {
									//
									TFACLogger.isalogger
										.debug(	"Possible Mini Collection Required for DB INST"+tsid+" Availability Issue: ");
									if(availabilityStatus.containsKey(tsid)) {
										TFACLogger.isalogger
										.debug("dbOnline: "+dbOnline+ "Availability Status: "+ availabilityStatus.get(tsid).toString());											
									}
									if(!minicollectionDisabled){
										if ( !availabilityStatus.containsKey(tsid)  || availabilityStatus.get(tsid) ) {
											TFACLogger.isalogger.info(	"Adding Mini Collection  for DB INST "+tsid+" Availability Issue: ");
											// dbOnline was true.  Now it is false.
											//
											TFAMiniCollector collector = new TFAMiniCollector(null, miniReportLocation, "RDBMS",
													minicollectionIncidents);
											if (null == collectionDate) {
												collectionDate = Calendar.getInstance().getTime();
											}
											collector.setDatabase(uname);
											collector.setOracleSidInst(tsid);
											Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
											collector.start();
											workers.add(collector);
											minicollectionStarted = true;
										}
									}
								}
							// Saved for every instance, including ones on other hosts, keyed by
							// SID alone.
							availabilityStatus.put(tsid, dbOnline);
							//
							TFACLogger.isalogger
							.debug("Availability Status for DB INST: " +tsid+" ONline: "+dbOnline );			

							//
							// Is the DB been blacked out
							//
							boolean dbnBlackout = false;
							String dbnBlackoutComment = Blackout.getReasonByTarget("DATABASE", tsid);
							if (dbnBlackoutComment.length() > 0) {
								dbnBlackout = true;
							}
							doDbCollect = Blackout.getDoCollectionByTarget("DATABASE", dbNme);
							ObjectBuilder.add(instanceObj, "BLACKOUT", dbnBlackout);
							ObjectBuilder.add(instanceObj, "BLACKOUT_COMMENT", dbnBlackoutComment);
							dbinstances.add(instanceObj);
						}
					}
					// ONLINE_INSTANCES counts states that were ONLINE or INTERMEDIATE before any
					// probe result, so a failed probe does not lower it.
					ObjectBuilder.add(db, "ONLINE_INSTANCES", acount);
					ObjectBuilder.add(db, "TOTAL_INSTANCES", tacount);
					ObjectBuilder.add(db, "INSTANCE", dbinstances);

					//
					if (acount == 0) {
						dbConn = 0;
					} // Set to 0 if no instance connected.

					incidents.clear();
					//Add Incidents for DB here
					JsonArrayBuilder incidentsArray1 = factory.createArrayBuilder();
					// Database events are filtered by unique name; each matching event may carry
					// its instance.
					String[][] dbCriteria = { { "data_type", "event" }, { "hostname", hostName },
							{ "component", "RDBMS" }, { "database", uname }, { "from", fromDateString },
							{ "to", toDateString },{ "name", "" }, { "content", "" }, { "source", "" },
							{ "timestamp", "" },  { "alertlevel", "" }, { "instance", "" },{ "collectionid", "" },
							{ "source_path", "" }, { "tracefile", "" } };
					//
					incidentsArray1 = getIncidents(dbCriteria, incidentsArray1, factory,"DATABASE");
					//
					ObjectBuilder.add(db, "INCIDENTS", incidentsArray1);
					if(!minicollectionDisabled) {
						if ( incidents.size()>0 && isOnline) {
							TFACLogger.isalogger
									.info("Adding Mini Collection for DB " + uname+" Incidents ");
							TFAMiniCollector collector = new TFAMiniCollector(incidents, miniReportLocation, "ERRORS",
									minicollectionIncidents);
							if (null == collectionDate) {
								collectionDate = Calendar.getInstance().getTime();
							}
							Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
							collector.start();
							workers.add(collector);
							addEventsToMetadata(incidents);
							minicollectionStarted = true;
							
							incidents.clear();
						}
					}
					
					// List of Pluggable DBs
					//
					JsonArrayBuilder cdb = factory.createArrayBuilder();
					List<String> pdbList = new ArrayList<String>();
					JsonObjectBuilder pdb = factory.createObjectBuilder();

					// Start or Stop for pluggable databases
					JsonArrayBuilder pdbStatBuilder = factory.createArrayBuilder();
					// Reads PDBs whose container is this database's unique name; their names drive
					// the tablespace split below.
					String[][] pdbAttr = { { "data_type", "pdb" }, { "hostname", hostName },
							{ "container_name", uname } };
					List<HashMap<String, String>> db_pdb = TFADbUtlHelper.getIndexEntry(pdbAttr, true, 1000, imCache,
							new CaseInsensitiveWhitespaceAnalyzer(), true);
					//
					if (null != db_pdb) {
						// For each open mode for pluggable database on this CDB
						//
						for (Map<String, String> pdbrec : db_pdb) {
							//
							JsonObjectBuilder pbuilder = factory.createObjectBuilder();
							pdbList.add(pdbrec.get("name")); // Pick up the
																// name of
																// PDBS.
							ObjectBuilder.add(pbuilder, "PDB_NAME", pdbrec.get("name"));
							ObjectBuilder.add(pbuilder, "STATE", pdbrec.get("state_details"));
							ObjectBuilder.add(pbuilder, "PDB_BACKUP_STATUS", pdbrec.get("backup_status"));
							ObjectBuilder.add(pbuilder, "DBTIMEZONE", pdbrec.get("dbtimezone"));
							//
							boolean pdbBlackout = false;
							// PDB blackouts are looked up under the target "<pdb>_CDBNAME_<unique
							// name>".
							String pdbBlackoutComment = Blackout
									.getReasonByTarget("PDB", pdbrec.get("name") + "_CDBNAME_" + uname);
							if (pdbBlackoutComment.length() > 0) {
								pdbBlackout = true;
							}
							ObjectBuilder.add(pbuilder, "BLACKOUT", pdbBlackout);
							ObjectBuilder.add(pbuilder, "BLACKOUT_COMMENT", pdbBlackoutComment);
							pdbStatBuilder.add(pbuilder);

						}
					}

					// Tablespaces are matched by db_name on this host.
					String[][] dF = { { "data_type", "db_tablespace" }, { "hostname", hostName }, { "db_name", dbNme } };
					List<HashMap<String, String>> db_dF = TFADbUtlHelper.getIndexEntry(dF, true, 1000, imCache,
							new CaseInsensitiveWhitespaceAnalyzer(), true);

					//
					JsonArrayBuilder dbtb = factory.createArrayBuilder();
					if (null != db_dF) {
						String uName = dbNme;
						//
						db_dF.forEach((ts) -> {
							String dbname = ts.get("db_name");
							JsonObjectBuilder dbt = null;
							//
							dbt = factory.createObjectBuilder();
							// A tablespace whose pdb_name is one of this database's PDBs goes
							// under PDB_TABLESPACES as "<pdb>:<tablespace>", for example
							// "PDB1:USERS"; a pdb_name of "-1" is written alone. All other
							// tablespaces go under CDB_TABLESPACES by plain name.
							if (pdbList.contains(ts.get("pdb_name"))) {
								String usrpdb = ts.get("pdb_name");
								if (!usrpdb.equals("-1")) {
									usrpdb = usrpdb + ":" + ts.get("tablespace");
								}
								ObjectBuilder.add(dbt, "TBS_NAME", usrpdb);
								String dbtemp = ts.get("used_pct");
								// A used_pct that is not a number is reported as -1.
								double temp = -1;
								try {
									temp = Double.parseDouble(dbtemp);
								} catch (NumberFormatException ne) {
									temp = -1;
								}

								ObjectBuilder.add(dbt, "USED_PERCENT", temp);
								dbtb.add(dbt);
							} else {
								dbt = factory.createObjectBuilder();
								ObjectBuilder.add(dbt, "TBS_NAME", ts.get("tablespace"));
								String dbtemp = ts.get("used_pct");
								double temp = -1;
								try {
									temp = Double.parseDouble(dbtemp);
								} catch (NumberFormatException ne) {
									temp = -1;
								}
								ObjectBuilder.add(dbt, "USED_PERCENT", temp);
								cdb.add(dbt);
							}
						});
					}
					
					
					ObjectBuilder.add(pdb, "INSTANCE", os);
					ObjectBuilder.add(pdb, "STATUS", pdbStatBuilder);
					ObjectBuilder.add(pdb, "PDB_TABLESPACES", dbtb);
					ObjectBuilder.add(db, "PLUGGABLE_DBS", pdb);
					ObjectBuilder.add(db, "CDB_TABLESPACES", cdb);
					// The recovery-area query runs only when oracle_home is a non-empty existing
					// directory and this host is the database's last server. Otherwise usage is
					// -1, CONNECTION is 0 and DBTIMEZONE is +00:00.
					if (!oracle_home.equals("")  && new File(oracle_home).exists() && new File(oracle_home).isDirectory() && hostName.equals(lastSrvr)) {
						// The dollar sign is escaped for the shell. The query returns used space
						// as a percentage of the limit, rounded to two places.
						String sql = "select round(space_used*100/space_limit,2) from v\\$recovery_file_dest;";
						if(SqlPlusExecuted == 1) {
							try {
								String output1 = TFADbUtlHelper.runSql(oracle_home, os, sql, "sysdba", owner, 10L,
										TimeUnit.SECONDS);
								TFACLogger.isalogger.debug("Output from FRA SQL : "+output1);
								
								if (output1.toLowerCase().contains("no rows selected")) {
									fraUsedPct = -1;
								}
								else {
									// Takes the first number after whitespace in the output, so "
									// 42.57" gives 42.57.
									fraUsedPct = Double.parseDouble(TFADbUtlHelper.getFirstGroup("\\s+(\\d*\\.?\\d*)", output1));									
								}
								// Reached only when the value parsed. A NumberFormatException
								// leaves CONNECTION at -1, while other failures set it to 0.
								dbCount = 1;
							} catch (NumberFormatException ne) {
								fraUsedPct = -1;									
							} catch (Exception e1) {
								fraUsedPct = -1;
								dbCount = 0;
								TFACLogger.isalogger.error("Exception when trying to get FRA_USED_PCT :"+e1.toString());
							}
						}
						else {
							dbCount = 0;
							fraUsedPct = -1;		
						}
					} else {
						fraUsedPct = -1;
						dbCount = 0;
						dbtimezone = "+00:00";
					}

					ObjectBuilder.add(db, "FRA_USED_PCT", fraUsedPct);
					ObjectBuilder.add(db, "DBTIMEZONE", dbtimezone);
					
					String[][] bkp = { { "data_type", "db_backup" }, { "hostname", hostName }, { "db_name", dbNme } };					
					List<HashMap<String, String>> db_bkup = TFADbUtlHelper.getIndexEntry(bkp, true, 1000, imCache,
							new CaseInsensitiveWhitespaceAnalyzer(), true);
					//
					int cdbBkupStatus = 1;
					// Flags start at 1 and keep that value when no record of their type exists.
					// STATUS becomes 1 for completed or running and 0 for failed or completed with
					// error. RUNNING becomes 0 while a backup runs. -1 marks a status that is not
					// recognised.
					int cdbBkupRunning = 1;
					int cdbBkupMissing = 1;
					int arcBkupStatus = 1;
					int arcBkupRunning = 1;
					int arcBkupMissing = 1;
					int cdbBkupTfaData = 1;
					//
					TFACLogger.isalogger.debug("Backup Records for DB: "+ dbNme+" Count: "+db_bkup.size() );
					// With no backup records at all, every flag stays 1 and CDB_BACKUP_TFA_DATA is
					// set to 0.
					if(db_bkup.size() == 0 ) {
						// No backup records indexed for this target
						TFACLogger.isalogger.info("No Backup Data Indexed in TFA for DB: "+dbNme);
						cdbBkupTfaData =0;
					}
					else {
						// Each record overwrites its type's flags, so the last ARCHIVELOG record
						// and the last DB-type record returned decide the result.
						for (HashMap<String, String> dbbkp : db_bkup) {
							
							String st = dbbkp.get("start_time");
							String status = dbbkp.get("status");
							String type = dbbkp.get("type");
							if(type.equalsIgnoreCase("ARCHIVELOG")) { 
								TFACLogger.isalogger.debug("Processing ARCHIVELOG Backup Records for DB: "+dbNme );
								arcBkupMissing = -1;
								arcBkupRunning = -1;
								arcBkupStatus = -1;
								Date backupSt = bkupFormat.parse(st);
								Calendar cl = Calendar.getInstance();
								// Archive log backups count as missing when their start is more
								// than 20 minutes old. One started 30 minutes ago with status
								// COMPLETED gives STATUS 1, RUNNING 1, MISSING 0.
								cl.add(Calendar.MINUTE, -20);  //Consider every 20 minutes for now
								Date mustbe = cl.getTime();

								TFACLogger.isalogger.debug("Backup Check : ARCH : Started : " + backupSt + " Check : " + mustbe + " Status: "+status.toUpperCase() );
								
								if (backupSt.before(mustbe)) {
									arcBkupMissing = 0;
								}
								else {
									arcBkupMissing = 1;
								}
								//
								if (status.toUpperCase().startsWith("RUNNING")) {
									// A running backup resets MISSING to 1, whatever its age.
									arcBkupStatus = 1;
									arcBkupRunning = 0;
									arcBkupMissing = 1;
								} else if (status.toUpperCase().startsWith("COMPLETED")) {
									// COMPLETED with ERROR in the status counts as a failure; for
									// archive logs, the result of the age check is kept.
									if (status.toUpperCase().contains("ERROR")) {
										arcBkupStatus = 0;
										arcBkupRunning = 1;
									}
									else {
										arcBkupStatus = 1;
										arcBkupRunning = 1;									
									}
								} else if (status.equalsIgnoreCase("FAILED")) {
									arcBkupStatus = 0;
									arcBkupRunning = 1;
								}
								else {
									// Any other status marks all three archive flags unknown.
									arcBkupStatus = -1;
									arcBkupRunning = -1;
									arcBkupMissing = -1;
								}
								
							}
							else if(type.toUpperCase().contains("DB")){
								// Any type containing DB, in any case, is treated as a database
								// backup.
								TFACLogger.isalogger.debug("Processing DB Backup Records for DB: "+dbNme );
								cdbBkupMissing = -1;
								cdbBkupRunning = -1;
								cdbBkupStatus = -1;
								Date backupSt = bkupFormat.parse(st);
								Calendar cl = Calendar.getInstance();
								// Database backups count as missing when started more than 25
								// hours ago. One started 2 hours ago with status FAILED gives
								// STATUS 0, RUNNING 1, MISSING 1.
								cl.add(Calendar.HOUR, -25);  //Database backups every 25 hrs.
								Date mustbe = cl.getTime();

								TFACLogger.isalogger.debug("Backup Check : DB : Started : " + backupSt + " Check : " + mustbe + " Status: "+status.toUpperCase() );
								if (backupSt.before(mustbe)) {
									cdbBkupMissing = 0;
								}
								else {
									cdbBkupMissing = 1;
								}
								//
								if (status.toUpperCase().startsWith("RUNNING")) {
									cdbBkupStatus = 1;
									cdbBkupRunning = 0;
									cdbBkupMissing = 1;
									
								} else if (status.toUpperCase().startsWith("COMPLETED")) {
									if (status.toUpperCase().contains("ERROR")) {
										cdbBkupStatus = 0;
										cdbBkupRunning = 1;
										cdbBkupMissing = 1;
									}
									else {
										cdbBkupStatus = 1;
										cdbBkupRunning = 1;									
									}
								} else if (status.equalsIgnoreCase("FAILED")) {
									cdbBkupStatus = 0;
									cdbBkupRunning = 1;
									cdbBkupMissing = 1;
								}
								else {
									cdbBkupStatus = -1;
									cdbBkupRunning = -1;
									cdbBkupMissing = -1;
								}
								
							}
						}
					}
					//
					dbBkupAlerts.clear();
					// The alert set is shared across databases and cleared before each one's
					// checks. Each check may add its name once its per-database counter reaches
					// the configured samples.
					checkDbBackupThreshold(uname, "cdbbackupstatus", cdbBkupStatus, dbBkupAlerts);
					checkDbBackupThreshold(uname, "cdbbackupmissing", cdbBkupMissing, dbBkupAlerts);
					checkDbBackupThreshold(uname, "arcbackupstatus", arcBkupStatus, dbBkupAlerts);
					checkDbBackupThreshold(uname, "arcbackupmissing", arcBkupMissing, dbBkupAlerts);
					
					// call minicollection based on backup alert
					if(!minicollectionDisabled) {
						// Backup collection also requires CRS online. The collector receives the
						// alert names and the database's home, owner and SID.
						if (dbBkupAlerts.size() > 0 && isOnline) {
							TFAMiniCollector collector = new TFAMiniCollector(null, miniReportLocation, "DBBACKUP",
									minicollectionIncidents);
							if (null == collectionDate) {
								collectionDate = Calendar.getInstance().getTime();
							}
							collector.setBackupAlerts(dbBkupAlerts);
							collector.setDatabase(uname);
							collector.setOracleHome(oracle_home);
							collector.setDbOwner(owner);
							collector.setOracleSid(os);
							Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
							collector.start();
							workers.add(collector);
							minicollectionStarted = true;
						}
					}
					ObjectBuilder.add(db, "CDB_BACKUP_STATUS", cdbBkupStatus);
					ObjectBuilder.add(db, "CDB_BACKUP_RUNNING", cdbBkupRunning);
					ObjectBuilder.add(db, "CDB_BACKUP_MISSING", cdbBkupMissing);
					ObjectBuilder.add(db, "ARC_BACKUP_STATUS", arcBkupStatus);
					ObjectBuilder.add(db, "ARC_BACKUP_RUNNING", arcBkupRunning);
					ObjectBuilder.add(db, "ARC_BACKUP_MISSING", arcBkupMissing);
					ObjectBuilder.add(db, "CDB_BACKUP_TFA_DATA", cdbBkupTfaData);
					ObjectBuilder.add(db, "CONNECTION", dbCount);
					databases.add(db);
				}
			}

			ObjectBuilder.add(root, "DATABASE", databases);
			
			//
			rootChild = factory.createObjectBuilder();

			JsonArrayBuilder healthArray = factory.createArrayBuilder();
			String[][] healthCriteria = { { "data_type", "tfa_health" }, };

			// Reads all TFA health records, across hosts.
			List<HashMap<String, String>> healthNodes = TFADbUtlHelper.getIndexEntry(healthCriteria, true, 1000, imCache,
					new CaseInsensitiveWhitespaceAnalyzer(), true);

			if (null != healthNodes) {
				for (HashMap<String, String> rec : healthNodes) {
					JsonObjectBuilder node = factory.createObjectBuilder();

					ObjectBuilder.add(node, "HOSTNAME", rec.get("hostname"));
					ObjectBuilder.add(node, "REPOSITORY_STATUS", rec.get("repository_status"));
					ObjectBuilder.add(node, "REPOSITORY_USED", rec.get("repository_used"));
					ObjectBuilder.add(node, "HANDLER_STATUS", rec.get("dduHandler"));
					ObjectBuilder.add(node, "EXCEPTIONS", rec.get("exceptions"));
					ObjectBuilder.add(node, "SCANNER", rec.get("scanner"));
					healthArray.add(node);
				}
			}
			//
			rootChild.add("HEALTH", healthArray);
			ObjectBuilder.add(root, "TFA", rootChild);
			
			//
			//
			TFACLogger.isalogger.info("TelemetryHandler, processing "+ REPORT_TYPE + "_" + minutesValue+ ".json . Completed section \"DATABASE\". Accumulated elapsed time : "+ Utilities.elapsedTime(startTime)+" seconds.");
			//
			TFACLogger.isalogger.info("TelemetryHandler, processing "+ REPORT_TYPE + "_" + minutesValue+ ".json . Starting section \"SERVICE\".");
			//
			JsonArrayBuilder serviceArray = factory.createArrayBuilder();

			// Get all the service types.
			String[][] criteriaServiceTypeCrsResources = { { "data_type", "crs_resource" }, { "hostname", "" },
					{ "type", "ora.service.type" }, { "name", "" }, { "state", "" }, { "internal_state", "" } };

			// Reads all service resources in the index, up to 1000, across hosts. serviceStatus
			// keeps the first record per resource name.
			List<HashMap<String, String>> allServiceTypeList = TFADbUtlHelper.getIndexEntry(criteriaServiceTypeCrsResources, true, 1000,
					imCache, new CaseInsensitiveWhitespaceAnalyzer(), true);

			HashMap<String, String> serviceStatus = new HashMap<String, String>();
			
			for (HashMap<String, String> servTypeRec : allServiceTypeList) {
				// The database name is the part between the first two dots, so "ora.db1.sales.svc"
				// gives "db1".
				String target = servTypeRec.get("name");
				//ora.service.name.dbservice.cs
				String DbName = TFADbUtlHelper.getFirstGroup("ora\\.(\\w+)\\..*",target);
				
				if (!serviceStatus.containsKey(target) ) {
					//
					serviceStatus.put(target, "inc");
					doDbCollect = Blackout.getDoCollectionByTarget("SERVICE", target);
					boolean servBlackout = false;
					String servBlackoutComment = Blackout.getReasonByTarget("SERVICE", target);
					if (servBlackoutComment.length() > 0) {
						servBlackout = true;
					}
					//
					JsonObjectBuilder service = factory.createObjectBuilder();
					ObjectBuilder.add(service, "NAME", target);
					ObjectBuilder.add(service, "DATABASE", DbName);
					ObjectBuilder.add(service, "BLACKOUT", servBlackout);
					ObjectBuilder.add(service, "BLACKOUT_COMMENT", servBlackoutComment);

					JsonArrayBuilder statuses = factory.createArrayBuilder();
					for (String node : nodes) {
						//
						JsonObjectBuilder status1 = factory.createObjectBuilder();
						// Every record for this service on this node becomes a STATUS entry, so a
						// node with no record adds none.
						List<HashMap<String, String>> crsServiceStatus2 = TFADbUtlHelper
								.getIndexEntry(new String[][] { { "data_type", "crs_resource" }, { "hostname", node },
										{ "type", "ora.service.type" }, { "name", target }, { "state", "" },
										{ "internal_state", "" }
							}, true, 1000, imCache, new CaseInsensitiveWhitespaceAnalyzer(), true);
							for (HashMap<String, String> crsServiceRec : crsServiceStatus2) {
								String crsStatus = crsServiceRec.get("state");
								//
								boolean isServiceOnline = false;
								String stateService = "OFFLINE";
								// ONLINE when the state contains ONLINE anywhere; any other text
								// is OFFLINE.
								if (Pattern.compile(Pattern.quote("ONLINE"), Pattern.CASE_INSENSITIVE).matcher(crsStatus).find()) {
									stateService = "ONLINE";
									isServiceOnline = true;
								} 
								//
								String k = "SERVICE:"+target+":"+nodeMap.get(node);
								// The key is kept per service and node. Only the local node's
								// services are collected, and only when this key's last recorded
								// state was online, so a service first seen offline is not
								// collected.
								if( doDbCollect &&stateService.equalsIgnoreCase("OFFLINE")  && nodeMap.get(node).equals(Global.myhostname) ) {
									//
										TFACLogger.isalogger
										.debug(	"Possible Mini Collection Required for Service: "+k);
										//
										if ( !minicollectionDisabled  && availabilityStatus.containsKey(k) && availabilityStatus.get(k) ) {
											TFACLogger.isalogger.info(	"Adding Mini Collection for Service: "+k);
											//
											TFAMiniCollector collector = new TFAMiniCollector(null, miniReportLocation, "SERVICE",
													minicollectionIncidents);
											if (null == collectionDate) {
												collectionDate = Calendar.getInstance().getTime();
											}
											//
											//
											List<HashMap<String, String>> tmpInstance = TFADbUtlHelper
													.getIndexEntry(new String[][] { { "data_type", "db_instance" }, { "last_server",node },
													{ "oracle_sid", "" }, { "db_unique_name", DbName }
												}, true, 1, imCache, new CaseInsensitiveWhitespaceAnalyzer(), true);
												
												// SID of this database's instance last running on
												// the node; it stays empty if none is found.
												String oracleSidInst1 = "";
												if(tmpInstance != null &&  tmpInstance.size() > 0) {
													if(tmpInstance.get(0).containsKey("oracle_sid")) {
														oracleSidInst1 = tmpInstance.get(0).get("oracle_sid");																
													}
												}
												//													
											collector.setListeners(eventListnrs);
											collector.setOracleSidInst(oracleSidInst1);
											collector.setDatabase(DbName);
											Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
											collector.start();
											workers.add(collector);
											minicollectionStarted = true;
										}
								}									
								availabilityStatus.put(k, isServiceOnline);
								//
								TFACLogger.isalogger
								.debug(	"Availability Status for Service: "+k +" state: "+isServiceOnline);
								//									
								ObjectBuilder.add(status1, "NODE", nodeMap.get(node));
								ObjectBuilder.add(status1, "STATE", stateService);
								statuses.add(status1);
							}
						}
						
						ObjectBuilder.add(service, "STATUS", statuses);
						serviceArray.add(service);
				}// Do we have a service name?
//
			}
			ObjectBuilder.add(root, "SERVICE", serviceArray);
			//
			TFACLogger.isalogger.info("TelemetryHandler, processing "+ REPORT_TYPE + "_" + minutesValue+ ".json . Completed section \"SERVICE\". Accumulated elapsed time : "+ Utilities.elapsedTime(startTime)+" seconds.");
			TFACLogger.isalogger.info("TelemetryHandler, processing "+ REPORT_TYPE + "_" + minutesValue+ ".json . Starting section \"Disk_Status\".");;
			//
			//Find the disk
			JsonArrayBuilder arrayForDisk = factory.createArrayBuilder();
			JsonObjectBuilder objectForDisk = null;
			// Reads disk records for all hosts, since hostname is left empty.
			List<HashMap<String,String>> serverDisk = TFADbUtlHelper.getIndexEntry(new String[][]{{"data_type", "server_disk"} , { "hostname", "" }, {"filesystem", ""}, {"used_percent", ""}, {"mountpoint", ""}}, true, 1000, imCache, new CaseInsensitiveWhitespaceAnalyzer(), true);

			boolean diskOverThreshold = false;
			currDiskSignature = 0;

			for(HashMap<String,String> individualDisk : serverDisk){
				String mntPoint = individualDisk.get("mountpoint");
				boolean diskBlackout = false;
				String diskBlackoutComment = Blackout.getReasonByTarget("OS", individualDisk.get("filesystem"));
				if (diskBlackoutComment.length() > 0) {
					diskBlackout = true;
				}
				doDbCollect = Blackout.getDoCollectionByTarget("OS", individualDisk.get("filesystem"));
				long utilPct = -1;
				try{
					// "87%" becomes 87; anything that is not a whole number becomes -1.
					utilPct = Long.parseLong(individualDisk.get("used_percent").replace("%",""));					
				}catch (NumberFormatException ne){
					utilPct = -1;
				}

				//
				if(Long.compare(utilPct, Global.getDiskThreshold()) > 0) {
					// A mount point strictly above the disk threshold always joins cDiskFs and the
					// signature. It sets diskOverThreshold only when collection is allowed for its
					// filesystem.
					diskOverThreshold |= doDbCollect;
					cDiskFs.add(mntPoint);
					// The first mount point's hash starts the signature, and later ones are
					// combined with bitwise AND.
					if(currDiskSignature == 0) {
						currDiskSignature = mntPoint.hashCode();
					} else {
						currDiskSignature &= mntPoint.hashCode();
					}
				}
				
				objectForDisk = factory.createObjectBuilder();
				ObjectBuilder.add(objectForDisk, "Disk_Name", individualDisk.get("filesystem"));
				ObjectBuilder.add(objectForDisk, "MOUNT_POINT", mntPoint);

				ObjectBuilder.add(objectForDisk, "USED_PERCENT", utilPct);
				
				ObjectBuilder.add(objectForDisk, "BLACKOUT", diskBlackout);
				ObjectBuilder.add(objectForDisk, "BLACKOUT_COMMENT", diskBlackoutComment);
				arrayForDisk.add(objectForDisk);
			}

			// Counts consecutive reports with a qualifying disk. Reaching getDiskSamples marks the
			// disk metric and restarts the count; a report without one clears the count, the
			// metric and its latch. With 3 samples, the third report in a row marks the metric.
			if(diskOverThreshold) {
				int tmpCount = Global.thresholdCounters.get("disk");
				tmpCount++;
				if(tmpCount >= Global.getDiskSamples()) {
					metricStatus.get("disk").setMetricStatus("disk", true);
					tmpCount =0;
				}
				Global.thresholdCounters.put("disk", tmpCount);
			}
			else {
				Global.thresholdCounters.put("disk", 0);
				metricStatus.get("disk").setMetricStatus("disk", false);
				metricStatus.get("disk").resetStatus();
			}
			//
			TFACLogger.isalogger.debug("TelemetryHandler prevDiskSignature = "+prevDiskSignature);		
			TFACLogger.isalogger.debug("TelemetryHandler currDiskSignature = "+currDiskSignature);		
			// With nothing over threshold, the previous signature is forgotten, so the same mount
			// points crossing again later can alert.
			if(currDiskSignature == 0) {
				prevDiskSignature = 0;								
			}
			// The disk alert fires when the latch reports a new trigger and the set of mount
			// points differs from the one last alerted on. The latch is then reset and the
			// signature remembered.
			if(metricStatus.get("disk").isTriggering() && prevDiskSignature != currDiskSignature) { 
				TFACLogger.isalogger.debug("Adding disk to minicollection");
				osAlerts.add("disk");
				metricStatus.get("disk").resetStatus();
				prevDiskSignature = currDiskSignature;

			}

			ObjectBuilder.add(root, "Disk_Status", arrayForDisk);
			
			TFACLogger.isalogger.info("TelemetryHandler, processing "+ REPORT_TYPE + "_" + minutesValue+ ".json . Completed section \"Disk_Status\". Accumulated elapsed time : "+ Utilities.elapsedTime(startTime)+" seconds.");;
			//
			TFACLogger.isalogger.info("TelemetryHandler, processing "+ REPORT_TYPE + "_" + minutesValue+ ".json . Starting section \"OS_UTILIZATION\".");;
			//
			rootChild = factory.createObjectBuilder();
			
			String[][] osUtilCriteria = { { "data_type", "server_cpu" }, { "hostname", hostName }, { "pct_user", ""}, { "pct_sys", "" }, { "pct_wio", "" }, {"pct_idle", ""}, {"pct_util", ""}, {"run_queue_size", ""},{"load_average", ""} };
			String tempHostname = "";			
			// Tries the short host name first and, when that returns an empty list, the long name.
			// The name chosen also drives the memory query below.
			List<HashMap<String, String>> nodeOsUtil = TFADbUtlHelper.getIndexEntry(osUtilCriteria, true, 1);
			
			if(null != nodeOsUtil && nodeOsUtil.size() == 0) {
				tempHostname = longHostName;
				osUtilCriteria[1][1] = tempHostname;				
				nodeOsUtil = TFADbUtlHelper.getIndexEntry(osUtilCriteria, true, 1);
			}
			else {
				tempHostname = hostName;
			}
			//
			
			
			if (null != nodeOsUtil && nodeOsUtil.size() != 0) {
				HashMap<String, String> nodeOsUtils = nodeOsUtil.get(0);
				String loadAvg = nodeOsUtils.get("load_average");
				double loadAvgOneMin = -1;
				double loadAvgFiveMin = -1;
				double loadAvgFifteenMin = -1;
				TFACLogger.isalogger.debug("LoadAvg Record From Lucene:"+ loadAvg);
				// "0.52, 0.48, 0.40" loses its spaces and splits into three values. Any other
				// number of parts leaves all three at -1.
				if(null != loadAvg && loadAvg.length() > 0) {
					loadAvg = loadAvg.replace(" ","");
					TFACLogger.isalogger.debug("LoadAvg Record From Lucene Spaces Removed:"+ loadAvg);
					String[] loadAvgSplit = loadAvg.split(",");
					TFACLogger.isalogger.debug("Split "+ loadAvgSplit.length+" Records from loadAvg:"+ loadAvg);

					if (loadAvgSplit.length == 3) {					
						try {
							loadAvgOneMin = Double.parseDouble(loadAvgSplit[0]);
						}catch (NumberFormatException ne) {
							loadAvgOneMin = -1;
						}
						TFACLogger.isalogger.debug("loadAvgOneMin: "+loadAvgOneMin);

						try {
							loadAvgFiveMin = Double.parseDouble(loadAvgSplit[1]);
						}catch (NumberFormatException ne) {
							loadAvgFiveMin = -1;
						}
						TFACLogger.isalogger.debug("loadAvgFiveMin: "+loadAvgFiveMin);

						try {
							loadAvgFifteenMin = Double.parseDouble(loadAvgSplit[2]);
						}catch (NumberFormatException ne) {
							loadAvgFifteenMin = -1;
						}
						TFACLogger.isalogger.debug("loadAvgFifteenMin: "+loadAvgFifteenMin);
					}			
				}
				
				long cpuUsr = -1;
				try{
					// Values must be whole numbers: "12" parses, while "12.5" or a missing value
					// gives -1.
					cpuUsr = Long.parseLong(nodeOsUtils.get("pct_user"));					
				}catch (NumberFormatException ne){
					cpuUsr = -1;
				}     			

				long cpuSys = -1;
				try{
					cpuSys = Long.parseLong(nodeOsUtils.get("pct_sys"));
				}catch (NumberFormatException ne){
					cpuSys = -1;
				}

				long cpuIoWait = -1;
				try{
					cpuIoWait = Long.parseLong(nodeOsUtils.get("pct_wio"));
				}catch (NumberFormatException ne){
					cpuIoWait = -1;
				}

				long cpuUtil;
				long cpuIdle = -1;
				
				try{
					cpuIdle = Long.parseLong(nodeOsUtils.get("pct_idle"));
				}catch (NumberFormatException ne){
					cpuIdle = -1;
				}
				
				cpuUtil = -1;
				try{
					cpuUtil = Long.parseLong(nodeOsUtils.get("pct_util"));
				}catch (NumberFormatException ne){
					cpuUtil = -1;
				}
				//
				checkCpuThreshold(cpuUsr,"cpuusr",osAlerts, "gt");
				// System and I/O wait, like user CPU, count as hits above their thresholds; idle
				// counts below its threshold.
				checkCpuThreshold(cpuSys,"cpusys",osAlerts, "gt");
				checkCpuThreshold(cpuIoWait,"cpuio",osAlerts, "gt");
				checkCpuThreshold(cpuIdle,"cpuidle",osAlerts, "lt");
				//
				TFACLogger.isalogger.debug(metricStatus.get("cpu").toString());
				
				// True only on the report where the cpu group first becomes triggering, as decided
				// by MetricStatus.isTriggering.
				if(metricStatus.get("cpu").isTriggering()) {
					//
					osAlerts.add("cpu");
					TFACLogger.isalogger.debug("Adding cpu to miniCollection");
				}

				ObjectBuilder.add(rootChild, "CPU_USR",  cpuUsr);
				ObjectBuilder.add(rootChild, "CPU_SYS",  cpuSys);
				ObjectBuilder.add(rootChild, "CPU_IOWAIT",  cpuIoWait);
				ObjectBuilder.add(rootChild, "CPU_IDLE",  cpuIdle);
				ObjectBuilder.add(rootChild, "CPU_UTIL",  cpuUtil);
				//
				long queueSize = -1;

				try{
					queueSize = Long.parseLong(nodeOsUtils.get("run_queue_size"));
				}catch (NumberFormatException ne){
					queueSize = -1;
				}

				ObjectBuilder.add(rootChild, "RUN_QUEUE_SIZE",  queueSize);
				ObjectBuilder.add(rootChild, "LOAD_AVG_1MIN" , loadAvgOneMin);
				ObjectBuilder.add(rootChild, "LOAD_AVG_5MIN" , loadAvgFiveMin);
				ObjectBuilder.add(rootChild, "LOAD_AVG_15MIN" , loadAvgFifteenMin);
			}
			
			//
			// Add Memory Stuff too. 
			//
			List<HashMap<String, String>> nodeMemData = TFADbUtlHelper.getIndexEntry(new String[][]{{"data_type", "server_memory"},  { "hostname", tempHostname },{"total_memory", ""},{"free_memory", ""},{"swap_total", ""}, {"swap_free", ""} }, true, 1);
			if (null != nodeMemData && nodeMemData.size() != 0) {
				HashMap<String, String> nodeOsMem = nodeMemData.get(0);

				double total_mem = -1;
				try {
					// "16384 kB" becomes 16384.0; text that is not a number becomes -1.
					total_mem = Double.parseDouble(nodeOsMem.get("total_memory").replace(" kB", ""));					
				}catch (NumberFormatException ne){
					total_mem = -1;
				}

				double free_mem = -1;
				try{
					free_mem = Double.parseDouble(nodeOsMem.get("free_memory").replace(" kB", ""));					
				}catch (NumberFormatException ne){
					free_mem = -1;
				}

				double total_swap = -1;
				try{
					total_swap = Double.parseDouble(nodeOsMem.get("swap_total").replace(" kB", ""));					
				}catch (NumberFormatException ne){
					total_swap = -1;
				}

				double free_swap = -1;
				try{
					free_swap = Double.parseDouble(nodeOsMem.get("swap_free").replace(" kB", ""));					
				}catch (NumberFormatException ne){
					free_swap = -1;
				}

				//
				//Memory used pct
				//
				double mem_util = Math.round((total_mem - free_mem)/ total_mem * 10000.0) / 100.0;
				// Used share as a percentage with two decimals: a total of 3 and free of 1 gives
				// round(6666.67)/100 = 66.67.
				double swap_util = Math.round((total_swap -free_swap)/ total_swap * 10000.0) / 100.0;
				//
				//Check for thresholds
				checkMemThreshold(mem_util,"memutl", osAlerts,"gt");
				// Free memory, swap total and free swap count as hits below their thresholds;
				// memory and swap utilisation count above theirs.
				checkMemThreshold(free_mem,"memfree", osAlerts, "lt");
				checkMemThreshold(total_swap,"memswaptotal", osAlerts,"lt");
				checkMemThreshold(free_swap,"memswapfree", osAlerts, "lt");
				checkMemThreshold(swap_util,"memswaputl", osAlerts, "gt");
				//
				TFACLogger.isalogger.debug(metricStatus.get("memory").toString());
				
				if(metricStatus.get("memory").isTriggering()) {
					//
					osAlerts.add("memory");
					TFACLogger.isalogger.debug("Adding memory to miniCollection");
				}
					
				ObjectBuilder.add(rootChild, "MEM_TOTAL_KB", total_mem);
				ObjectBuilder.add(rootChild, "MEM_FREE_KB", free_mem);
				ObjectBuilder.add(rootChild, "MEM_USED_PERCENT", mem_util);
				ObjectBuilder.add(rootChild, "MEM_SWAP_TOTAL_KB", total_swap);
				ObjectBuilder.add(rootChild, "MEM_SWAP_FREE_KB", free_swap);				
				ObjectBuilder.add(rootChild, "MEM_SWAP_USED_PERCENT", swap_util);				
			}

			//
			boolean utlBackout = false;
			// The OS UTILIZATION target carries both the blackout shown in this section and the
			// flag that gates the OS collector.
			String utlBackoutComment = Blackout.getReasonByTarget("OS", "UTILIZATION");
			if (utlBackoutComment.length() > 0) {
				utlBackout = true;
			}
			boolean doDbCollectOs = Blackout.getDoCollectionByTarget("OS","UTILIZATION");

			ObjectBuilder.add(rootChild, "BLACKOUT", utlBackout);
			ObjectBuilder.add(rootChild, "BLACKOUT_COMMENT", utlBackoutComment);

			//
			ObjectBuilder.add(root, "OS_UTILIZATION", rootChild);		
			
			// One OS collector covers every CPU, memory and disk alert of the run, and it receives
			// the over-threshold mount points when there are any.
			if(!minicollectionDisabled && doDbCollectOs && osAlerts.size() > 0 ) {					
					TFAMiniCollector collector = new TFAMiniCollector(null, miniReportLocation, "OS",
						minicollectionIncidents);
					if (null == collectionDate) {
						collectionDate = Calendar.getInstance().getTime();
					}
					if(osAlerts.size() >0) {
						collector.setOsAlerts(osAlerts);
					}
					if(cDiskFs.size() >0) {
						collector.setFileSystems(cDiskFs);
					}
					Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
					collector.start();
					workers.add(collector);
					minicollectionStarted = true;
			}
			
			TFACLogger.isalogger.info("TelemetryHandler, processing "+ REPORT_TYPE + "_" + minutesValue+ ".json . Completed section \"OS_SECTION\". Accumulated elapsed time : "+ Utilities.elapsedTime(startTime)+" seconds.");;
			TFACLogger.isalogger.info("TelemetryHandler, processing "+ REPORT_TYPE + "_" + minutesValue+ ".json . Starting section \"Dynamic Incidents\".");
			
			// Add Dynamic Incidents 
			//			
			incidents.clear();
			JsonArrayBuilder incidnts = factory.createArrayBuilder();
			// Components whose events form the dynamic incidents. Their events are read for all
			// hosts with the DYN source, which builds type and target from the event itself, and
			// they accumulate in one array.
			ArrayList<String> cqlist = new ArrayList<String> ();
			cqlist.add("dbaasapi");
			cqlist.add("CHA");
			cqlist.add("ATP");
			cqlist.add("RHPFPE");
			//
			for(String cq : cqlist ){
				TFACLogger.isalogger.debug("Checking for Dynamic incidents for component: "+ cq);
				//
				String fields[][] = { { "data_type", "event" }, { "hostname", "" },{ "component", cq }, 
						{ "from", fromDateString }, { "to", toDateString },
						{ "name", "" }, { "chaincidentstate", "" }, {"content",""}, {"source", ""},{"timestamp",""}, 
						{ "source_path", "" }, { "source_type", "" }, {"alertlevel",""}, {"database",""}, {"instance",""}, {"pdbname",""},
						{ "t2target", "" }, { "t2value", "" }, { "t2tag", "" }, { "collectionid", "" } };
				//Add incidents
				incidnts = getIncidents(fields, incidnts, factory,"DYN");
				
				
			}	
			
			// Starts as soon as any dynamic event qualified for collection; the
			// minicollectionDisabled flag is not consulted here.
			if(incidents.size() > 0) {
				TFACLogger.isalogger.debug("Dynamic Incidents requiring Mini Collection Found: "+incidents.size());
				TFAMiniCollector collector = new TFAMiniCollector(incidents, miniReportLocation, "DYNAMIC",
						minicollectionIncidents);
				if (null == collectionDate) {
					collectionDate = Calendar.getInstance().getTime();
				}
				Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
				collector.start();
				workers.add(collector);
				addEventsToMetadata(incidents);
				incidents.clear();
				minicollectionStarted =true;
			}
			else {
				TFACLogger.isalogger.debug("No Dynamic Incidents requiring Mini Collection Found");				
			}
			
			ObjectBuilder.add(root, "INCIDENTS", incidnts);
			TFACLogger.isalogger.info("TelemetryHandler, processing "+ REPORT_TYPE + "_" + minutesValue+ ".json . Completed section \"Dynamic Incidents\". Accumulated elapsed time : "+ Utilities.elapsedTime(startTime)+" seconds.");
			TFACLogger.isalogger.info("TelemetryHandler, processing "+ REPORT_TYPE + "_" + minutesValue+ ".json . Starting section \"Build Cstate\".");
			
			//  Cstate Section ...
			Set<String> logfiles = new HashSet<String> ();
			JsonArrayBuilder arrayForCstate = factory.createArrayBuilder();
			JsonObjectBuilder objectForCstate = factory.createObjectBuilder();
			// Reads all cstate records, up to 1000.
			List<HashMap<String,String>> cstates  = TFADbUtlHelper.getIndexEntry(new String[][]{{"data_type", "cstate"}}, true, 1000, imCache, new CaseInsensitiveWhitespaceAnalyzer(), true);
			// A zero here means no id is known in this process. The last reported id is then read
			// from the marker entry, first by short and then by long host name, and adopted only
			// if it is larger.
			if(Global.lastCstateTxn == 0) {
				TFACLogger.isalogger.debug("Retrieving date for last cstate sent to telemetry from Lucene");
				String[][] indxCstateAttr =  {{"data_type","cstate_reported"},{"hostname", hostName}, {"id", ""} };
				List<HashMap<String, String>> remember_cstate = TFADbUtlHelper.getIndexEntry(indxCstateAttr, true, 1);
				if (null != remember_cstate && remember_cstate.size() == 0) {
					TFACLogger.isalogger.debug("Trying again with Long Hostname");
					tempHostname = longHostName;
					indxCstateAttr[1][1] = tempHostname;				
					remember_cstate = TFADbUtlHelper.getIndexEntry(indxCstateAttr, true, 1);
				}
				else {
					tempHostname = hostName;
				}
				//
				if (null != remember_cstate && remember_cstate.size() != 0) {
					TFACLogger.isalogger.debug("Retrieved Record for last Cstate Indexed");
					String lastCstate =  remember_cstate.get(0).get("id");
					if(lastCstate == null ) {
						lastCstate = "0";
					}
					TFACLogger.isalogger.debug("Last Cstate Inxdexed: "+ lastCstate);
					if(Integer.valueOf(lastCstate) > Global.lastCstateTxn) {
						TFACLogger.isalogger.debug("Resetting Global.lastCstateTxn to : "+Integer.valueOf(lastCstate));
						Global.lastCstateTxn = Integer.valueOf(lastCstate);
					}
					else {
						TFACLogger.isalogger.debug("Last Cstate record "+lastCstate+" less than Global " +Global.lastCstateTxn);
					}
				}
			}
			else {
				TFACLogger.isalogger.debug("lastCstateTxn from Global: " +Global.lastCstateTxn);
			}
			
			if(cstates != null) {
				cstates.forEach(cstateRec -> {
					String txn = cstateRec.get("id");
					String msg = cstateRec.get("msg");
					String object = cstateRec.get("object");
					long ts = Long.valueOf(cstateRec.get("ts"));
					String status = cstateRec.get("status");
					String err = cstateRec.get("err");
					String outputfile = cstateRec.get("outputfile");
					String errMsg = cstateRec.get("errmsg");
					String patchnum = cstateRec.get("patchnum");
					String patch_homes = cstateRec.get("patch_homes");
					String action = cstateRec.get("action");
					String operation = cstateRec.get("operation");
					String logFile = cstateRec.get("logfile");
					String cstateMod = cstateRec.get("module");
					
					// Records with an id above the last reported one are added, and the last id
					// moves to each added record, so later records compare against it. Older or
					// equal ids are skipped.
					if(Integer.valueOf(txn) > Global.lastCstateTxn ) {
						TFACLogger.isalogger.debug("TXN: "+txn+" Added to telemetry");
						ObjectBuilder.add(objectForCstate, "TXN_ID",txn);
						ObjectBuilder.add(objectForCstate, "MODULE",cstateMod);
						ObjectBuilder.add(objectForCstate, "OBJECT",object);
						ObjectBuilder.add(objectForCstate, "ACTION",action);
						ObjectBuilder.add(objectForCstate, "OPERATION",operation);					
						ObjectBuilder.add(objectForCstate, "ERRMSG",errMsg);
						ObjectBuilder.add(objectForCstate, "MESSAGE",msg);
						ObjectBuilder.add(objectForCstate, "LOGFILE",logFile);
						ObjectBuilder.add(objectForCstate, "STATUS",status);
							
						// ts holds seconds, so it is multiplied by 1000 for Date.
						Date date = new Date(ts*1000L); 
						ObjectBuilder.add(objectForCstate, "TIME",utcFormat.format(date.toInstant()));	// Convert ts to date.
						arrayForCstate.add(objectForCstate);
						// The log file of each added transaction is handed to the CSTATE collector
						// below.
						Global.lastCstateTxn = Integer.valueOf(txn);
						//Set the most recent log to minicollection
						logfiles.add(logFile);
					}
					else{
						TFACLogger.isalogger.debug("TXN: "+txn+" Not Added to telemetry - Already reported");
					}
				});
			}
			//
			if(!logfiles.isEmpty() ) {
				TFACLogger.isalogger.debug("CSTATE is requiring Mini Collection Found:"+logfiles.size());
				TFAMiniCollector collector = new TFAMiniCollector(null, miniReportLocation, "CSTATE",
						minicollectionIncidents);
				if (null == collectionDate) {
					collectionDate = Calendar.getInstance().getTime();
				}
				Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
				collector.setCstateLogs(logfiles);
				collector.start();
				workers.add(collector);
				minicollectionStarted =true;	
			}
			ObjectBuilder.add(root, "CSTATE", arrayForCstate);
			//
			// Update the Lucene Index to remember the latest Cstate reported to Telemetry
			
			HashMap<String, String> currCstateTxn = new HashMap<String, String>();
			// The marker stores the last reported id, which a process starting with a zero id
			// reads back above.
			currCstateTxn.put("data_type", "cstate_reported");
			currCstateTxn.put("timestamp", reportDate);
			currCstateTxn.put("hostname",Global.myhostname);
			currCstateTxn.put("id", String.valueOf(Global.lastCstateTxn));
			//
			List<String> markerFields = new ArrayList<String>();	// Add fields to this list and loop below to create the marker
			markerFields.add("timestamp");
			markerFields.add("id");
			try {
				// Without the marker fields, the remaining fields identify the previous entry, which is replaced
				HashMap<String, String> markerLookup = new HashMap<String, String>(currCstateTxn);
				//
				markerFields.forEach(lv->{
					markerLookup.remove(lv);
				});
				// Removing timestamp and id leaves data_type and hostname, which locate the
				// previous marker. Its first match is deleted before the new marker is indexed.
				if (TFADbUtlHelper.existsIndexEntry(markerLookup)) {
					List<HashMap<String, String>> markers = TFADbUtlHelper.getIndexEntry(markerLookup, false, 1);
					TFADbUtlHelper.deleteDocument(markers.get(0));
				}
				//
				// Add a new entry.
				//
				if (TFADbUtlHelper.indexFields(currCstateTxn)) {
					TFACLogger.isalogger.debug("Record indexed: "+currCstateTxn.toString());
				} else {
					TFACLogger.isalogger.debug("Unable to index record : "+currCstateTxn.toString());
				}
			} catch (Exception  e) {
				TFACLogger.isalogger.debug("Exception while indexing record" + currCstateTxn.toString() +" "+e.toString(),1);
			}		
			
			//
			TFACLogger.isalogger.info("TelemetryHandler, processing "+ REPORT_TYPE + "_" + minutesValue+ ".json . Completed section \"Build Cstate\". Accumulated elapsed time : "+ Utilities.elapsedTime(startTime)+" seconds.");
			TFACLogger.isalogger.info("TelemetryHandler, processing "+ REPORT_TYPE + "_" + minutesValue+ ".json . Starting section \"Mini Collection\".");
			//
			if (minicollectionStarted ) {
				// The report names the collection directory, any old zip with the same minute name
				// is deleted, and TFAZipMiniCollection starts with the run's threads; this method
				// does not wait for it.
				ObjectBuilder.add(root, "telemetrycollectionid",hostDirName);
				// Start collection
				//
				// Zip results.
				//
				try {
					// Delete the File if Exists
					Files.deleteIfExists(new File(telemetryFull).toPath());
					//
					TFAZipMiniCollection zipMini = new TFAZipMiniCollection(workers, miniReportLocation, telemetryFull,
							metadata, collectionDate, hostDirName);
					Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
					zipMini.start();
					//
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				ObjectBuilder.add(root, "telemetrycollectionid","");
				// dir points at the mini-collection directory here; File.delete removes it only
				// when it is empty.
				dir.delete();				
			}
			
			TFACLogger.isalogger.info("TelemetryHandler, processing "+ REPORT_TYPE + "_" + minutesValue+ ".json . Completed section \"Mini Collection\". Accumulated elapsed time : "+ Utilities.elapsedTime(startTime)+" seconds.");			
			
			JsonObject jsonReport = root.build();

			try {
				// The old file for this minute slot is removed before writing.
				Files.deleteIfExists(new File(tmpJsonFile).toPath());
			} catch (Exception e) {
				TFACLogger.isalogger.info("TelemetryHandler Exception new file, delete if exists ... " + e.getMessage());
				e.printStackTrace();
			}

			if (!JSONUtil.writeJson(jsonReport, tmpJsonFile)) {
				tmpJsonFile = "null";
			}
			else {
				File j = new File(tmpJsonFile);
				// The file's modification time is set to the report instant.
				j.setLastModified(rawNow.getTime());
			}
		} catch (Exception e) {
			// Any exception from a section ends the run with the "null" result. Availability and
			// threshold state updated before the failure stays updated.
			TFACLogger.isalogger.info("TelemetryHandler Exception ... " + e.getMessage());
			tmpJsonFile = "null";
			e.printStackTrace();
		}
		TFACLogger.isalogger.info("End - Generating Telemetry " + REPORT_TYPE + "_" + minutesValue+ ".json ("+(new Date())+") to "+ tmpJsonFile+".Total time taken : "+ Utilities.elapsedTime(startTime)+" seconds.");
		return "JsonFile to generate " + tmpJsonFile;
	}

	 /**
	  * Reads up to 1000 events matching fields and adds one JSON object per reported event to
	  * accumulator, which it returns. source names the section and selects the blackout rules; for
	  * DYN it switches to building the type and target from the event. Events cleared for
	  * collection are appended to the static incidents list.
	  */
	 private static JsonArrayBuilder getIncidents(String fields[][],JsonArrayBuilder accumulator, JsonBuilderFactory factory,String source){

		JsonObjectBuilder incidentObject = null;
		JsonObjectBuilder targetObject = null;
		String incidentDbName = "";
		String  incidentInst= "";
		String  incidentPDB= "";
		String  incidentPath= "";
		String  t2Target = "";
		String  t2Value = "";
		String  t2Tag = "";
		String  sourcepath = "";
		String  sourcetype = "";
		String source1 = "";
		String content = "";
		String alertLevel = "";
		// The last reported record; a following "Incident details in" event is folded into it.
		HashMap previousEvent = null;
		
		boolean blackOut = false;
		
		List<HashMap<String, String>> incidentList = TFADbUtlHelper.getIndexEntry(fields, true, 1000);	
		
		for (HashMap<String, String> rec : incidentList) {
			TFACLogger.isalogger.debug("Processing returned event Fields: "+ rec);
			
			incidentObject = factory.createObjectBuilder();
			String rawEventName = rec.get("name");
			String eventName = rawEventName.toUpperCase();
			String component = rec.get("component");
			String tmpInc = rec.get("content");
			String srvr = rec.get("hostname");
			incidentDbName = rec.get("database");
			incidentInst = rec.get("instance");
			incidentPDB = rec.get("pdbname");
			t2Target =rec.get("t2target");
			t2Value =rec.get("t2value");
			t2Tag =rec.get("t2tag");
			sourcepath = rec.get("source_path");
			sourcetype = rec.get("source_type");
			source1 = rec.get("source");
			alertLevel = rec.get("alertlevel");
			String timestamp = rec.get("timestamp");
			String collectionID = rec.get("collectionid");
			String incidentState = rec.get("chaincidentstate");
			//

			if (Pattern.compile(Pattern.quote("Incident details in"), Pattern.CASE_INSENSITIVE).matcher(tmpInc)
					.find()) {
				// An "Incident details in" event is not reported itself. If it shares timestamp,
				// component and instance with the previous reported event, the path after
				// "Incident details in: " is stored as incidentfile on that record. That record is
				// the same map already added to incidents, so the collector sees the path.
				if(previousEvent != null && ((String) previousEvent.get("timestamp")).equals(timestamp) && ((String) previousEvent.get("component")).equals(component) && ((String) previousEvent.get("instance")).equals(rec.get("instance")) ) {
					Pattern p = Pattern.compile("Incident details in: (.*)");
					Matcher m = p.matcher(tmpInc);
					if (m.find()) {
						String incidentFilePath = m.group(1);
						TFACLogger.isalogger.debug("Adding incident file to previous event " +incidentFilePath);
						previousEvent.put("incidentfile", incidentFilePath.trim());
					}
				}
				continue;
			}
			//
			// For each event do we report it
			//
			if(null == component || (null != component && component.length() == 0)) {
				// A missing or empty component becomes UNK for the lookups and checks below.
				component = "UNK";
			}
			//
			//
			if (null != component && component.equalsIgnoreCase("RDBMS")) {
				// Only RDBMS events carry INSTANCE at this level.
				if (null != rec.get("instance")) {
					String incInst = rec.get("instance");
					ObjectBuilder.add(incidentObject, "INSTANCE",incInst);
				}
			}
			//
			//
			ObjectBuilder.add(incidentObject, "INCIDENT", tmpInc);

			if(null != collectionID) ObjectBuilder.add(incidentObject, "COLLECTION_ID", collectionID);
			//
			try {
				// If parsing fails, INCIDENT_TIME is left out and the event is still reported.
				ObjectBuilder.add(incidentObject, "INCIDENT_TIME", customFormat.format(dateFormat.parse(timestamp)));
			} catch (ParseException e) {
				TFACLogger.isalogger.info("TelemetryHandler Exception INCIDENT TIME ... " + e.getMessage());
				e.printStackTrace();
			}

			//
			String incComponent = "", incError = "", inctype = "";
			Integer incSeverity = 0;
			//
			if(source.equals("DYN")) {
				//
				// This might be a CHA, ATP or DBAASAPI or RHPFPE
				//
				TFACLogger.isalogger.debug("Processing Dynamic Incident: ");

				incComponent = component;
				incError = tmpInc;
				// Without a t2tag, the type is built from the event: component ATP and name
				// db:down give "ERRORS.ATP.DB.DOWN".
				if (null == t2Tag) {// Ensure this is not null
					inctype = "ERRORS." + component.toUpperCase() + "." + eventName.replaceAll(":", ".").toUpperCase();
				} else {
					inctype = t2Tag;
				}
				// alertlevel must hold an integer string for dynamic events.
				incSeverity = Integer.valueOf(alertLevel);

				// t2target and t2value are optional
				if(null != t2Target) ObjectBuilder.add(incidentObject, "T2TARGET", t2Target);
				if(null != t2Value) ObjectBuilder.add(incidentObject, "T2VALUE", t2Value);
				
				targetObject = factory.createObjectBuilder();
				//Associate hostname
				if (null == srvr) { // Ensure this is not null
					// Events without a hostname are attributed to this host.
					ObjectBuilder.add(targetObject, "hostname", Global.myhostname);
				} else {
					ObjectBuilder.add(targetObject, "hostname", srvr);
				}
				//
				if(null != incidentDbName) ObjectBuilder.add(targetObject, "dbname", incidentDbName);
				if(null != incidentInst) ObjectBuilder.add(targetObject, "instance", incidentInst);
				if(null != incidentPDB) ObjectBuilder.add(targetObject, "pdbname", incidentPDB);
				// Home path and home type are added only for RHPFPE events.
				if(component.equalsIgnoreCase("RHPFPE")) {
					if(null != sourcepath) ObjectBuilder.add(targetObject, "homepath", sourcepath);	
					if(null != sourcetype) ObjectBuilder.add(targetObject, "home_type", sourcetype);					
				}
				ObjectBuilder.add(incidentObject, "TARGET",targetObject);

				TFACLogger.isalogger.debug("Component: " + incComponent+" Error: " + incError+" Type: " + inctype+" Severity: " + incSeverity);
			}
			else {
				TFACLogger.isalogger.debug("Processing Mapped Incident: ");
				//
				TFADbUtlIncidentTypeList incidentType = (TFADbUtlIncidentTypeList) Global.dbUtlIncidentTypeList.get(component + ":" + eventName);
				// The lookup falls back from "<component>:<EVENT>" to "<component>:<component>" to
				// "UNK:UNK". A CRS event named foo tries "CRS:FOO", then "CRS:CRS". The name is
				// upper-cased, while the component is used as stored.
				if (incidentType == null) {
					incidentType = (TFADbUtlIncidentTypeList) Global.dbUtlIncidentTypeList.get(component + ":" + component);
					if (incidentType == null) {
						incidentType = (TFADbUtlIncidentTypeList) Global.dbUtlIncidentTypeList.get("UNK:UNK");
					}
				}

				incComponent = (String) incidentType.getIncComponent();
				incError = (String) incidentType.getIncError();
				inctype = (String) incidentType.getIncType();
				incSeverity = (Integer) incidentType.getIncSeverity();
			}
			
			blackOut = false;
			// Blackout and collection are looked up by the section source and the upper-cased
			// event name.
			String eventComment = Blackout.getReasonByEvent(source, eventName);
			if (eventComment.length() > 0) {
				blackOut = true;
			}
			boolean doCollectionOnEvent = false;
			doCollectionOnEvent = Blackout.getDoCollectionByTarget(source, eventName);
			//
			ObjectBuilder.add(incidentObject, "INCIDENT_TYPE", inctype);
			ObjectBuilder.add(incidentObject, "SEVERITY", incSeverity.intValue());
			ObjectBuilder.add(incidentObject, "ACTION", "<action_tag>");
			// STATE is written only for CHA events that carry one.
			if(component.equalsIgnoreCase("CHA") && null != incidentState) ObjectBuilder.add(incidentObject, "STATE", incidentState);
			ObjectBuilder.add(incidentObject, "BLACKOUT", blackOut);
			ObjectBuilder.add(incidentObject, "BLACKOUT_COMMENT", eventComment);
			
			// Events go to the collection list when collection is allowed for them. CHA and RHPFPE
			// events are reported but not collected.
			if (doCollectionOnEvent && !incComponent.equalsIgnoreCase("CHA") && !incComponent.equalsIgnoreCase("RHPFPE")) {
					incidents.add(rec);
			}
			// Only reported events become the anchor for a following incident-details event.
			previousEvent = rec; 
			accumulator.add(incidentObject);
			
		}
		return accumulator;
	}
	
	/**
	 * Appends events to the "events" list in metadata, creating it on first use in a run. The
	 * record maps are shared but the list is not, so clearing the caller's list afterwards leaves
	 * these entries in place.
	 */
	private static void addEventsToMetadata(List<HashMap<String,String>> events) {
		List<HashMap<String,String>> eventList = null;
		if(metadata.containsKey("events")) {
			eventList = (List<HashMap<String, String>>) metadata.get("events");
			eventList.addAll(events);
		}
		else {
			eventList = new ArrayList<HashMap<String,String>>();
			eventList.addAll(events);			
		}
		metadata.put("events", eventList);
	}
	
	/**
	 * Counts, per database and check, reports whose flag differs from both the healthy threshold
	 * value and the previous report's flag. It adds the check name to alerts when the count
	 * reaches the configured samples. A flag of -1, a flag equal to the threshold, or an unchanged
	 * flag resets the count. With samples 1 and threshold 1, a flag going from 1 to 0 alerts once;
	 * the next 0 matches the previous flag and resets.
	 */
	private static void checkDbBackupThreshold(String db, String sObj,int state, Set<String> alerts) {
		int amCount = 0;
		int tmpThreshold = 0;
		if(null != sObj) TFACLogger.isalogger.debug("Checking Backup Thresholds DB: "+db+" for :"+sObj+" status: " +state);
		// Unknown check names are logged and ignored without touching any state.
		if(sObj.equals("cdbbackupstatus")) {
			amCount = Global.getCdbBackupSamples();
			tmpThreshold = Global.getCdbBackupStatus();
		}
		else if(sObj.equals("cdbbackupmissing")) {
			amCount = Global.getCdbBackupMissingSamples();
			tmpThreshold = Global.getCdbBackupMissing();
		}
		else if(sObj.equals("arcbackupstatus")) {
			amCount = Global.getArcBackupSamples();
			tmpThreshold = Global.getArcBackupStatus();
		}
		else if(sObj.equals("arcbackupmissing")) {
			amCount = Global.getArcBackupMissingSamples();
			tmpThreshold = Global.getArcBackupMissing();
		}
		else {  // In future if more event types required, add here
			TFACLogger.isalogger.info("Not a valid threshold check:'"+sObj+"'");
			return;
		}
		
		TFACLogger.isalogger.debug("samples: "+amCount);
		TFACLogger.isalogger.debug("threshold: "+tmpThreshold);
		//If state resets, then reset the counter; each database counts its own samples
		if(state == -1 || state == tmpThreshold || (backUpPrevStatus.containsKey(sObj+":"+db) && backUpPrevStatus.get(sObj+":"+db) == state)) {
			Global.thresholdCounters.put(sObj+":"+db,0);
		}else {
			int tmpCount = Global.thresholdCounters.getOrDefault(sObj+":"+db, 0);
			tmpCount++;
			TFACLogger.isalogger.debug("Threshold hit for "+sObj+" : " +state+ " Times: "+tmpCount+ " Samples: "+amCount);
			
			if(tmpCount >= amCount) {
				alerts.add(sObj);
				tmpCount =0;
			}
			Global.thresholdCounters.put(sObj+":"+db, tmpCount);
		}
		// The flag is remembered after every valid check, so the next report compares against it.
		backUpPrevStatus.put(sObj+":"+db, state);
		TFACLogger.isalogger.debug("Backup Prev Status set to name: "+sObj+" dbunq: "+db+" status" + state );
	}
	
	/**
	 * Counts consecutive reports where the value passes the threshold test given by comp. At
	 * samples, the metric is marked triggering in the cpu group and the count restarts; a miss
	 * clears both. With threshold 90, samples 3 and user CPU at 95 for three reports, the third
	 * report marks cpuusr.
	 */
	private static void checkCpuThreshold(long metricValue, String metric,Set<String> alerts, String comp) {
		
		int threshold = 0;
		int samples = 0;
		if(metric.equals("cpuusr")) {
			threshold = Global.getCpuUsrThreshold();
			samples = Global.getCpuUsrSamples();
		}
		else if(metric.equals("cpusys")) {
			threshold = Global.getCpuSysThreshold();
			samples = Global.getCpuSysSamples();
		}
		else if(metric.equals("cpuio")) {
			threshold = Global.getCpuIoThreshold();
			samples = Global.getCpuIoSamples();
		}
		else if(metric.equals("cpuidle")) {
			threshold = Global.getCpuIdleThreshold();
			samples = Global.getCpuIdleSamples();
		}
		else {  // In future if more event types required, add here
			TFACLogger.isalogger.info("Not a valid threshold check:'"+metric+"'");
			return;
		}

		if(compareThreshold(metricValue, threshold, comp)) {
			// Expects Global.thresholdCounters to already hold a key for this metric; the value is
			// unboxed to int.
			int tmpCount = Global.thresholdCounters.get(metric);
			tmpCount++;
			TFACLogger.isalogger.debug("Threshold hit for "+metric+" : " +threshold+ " MetricValue: "+metricValue+" Times: "+tmpCount+ " Samples: "+samples+" Compare: "+comp);
			if(tmpCount >= samples) {
				tmpCount =0;
				metricStatus.get("cpu").setMetricStatus(metric, true);
			}
			Global.thresholdCounters.put(metric, tmpCount);
		}
		else {
			Global.thresholdCounters.put(metric,0);			
			metricStatus.get("cpu").setMetricStatus(metric, false);

		}
	}

	/**
	 * Same counting as checkCpuThreshold, applied to the memory group's latch.
	 */
	private static void checkMemThreshold(double metricValue, String metric,Set<String> alerts, String comp) {
		
		int threshold = 0;
		int samples = 0;
		if(metric.equals("memutl")) {
			threshold = Global.getMemoryUtlThreshold();
			samples = Global.getMemoryUtlSamples();
		}
		else if(metric.equals("memfree")) {
			threshold = Global.getMemFreeThreshold();
			samples = Global.getMemFreeSamples();
		}
		else if(metric.equals("memswaptotal")){
			threshold = Global.getMemSwapTtlThreshold();
			samples = Global.getMemSwapTtlSamples();
		}
		else if(metric.equals("memswapfree")){
			threshold = Global.getMemSwapFreeThreshold();
			samples = Global.getMemSwapFreeSamples();
		}
		else if(metric.equals("memswaputl")){
			threshold = Global.getMemSwapUtlThreshold();
			samples = Global.getMemSwapUtlSamples();												   
		}
		else {  // In future if more event types required, add here
			TFACLogger.isalogger.info("Not a valid threshold check:'"+metric+"'");
			return;
		}

		if(compareThreshold(metricValue, threshold, comp)) {
			// Expects an existing counter for the metric, as in the CPU check.
			int tmpCount = Global.thresholdCounters.get(metric);
			tmpCount++;
			TFACLogger.isalogger.debug("Threshold hit for "+metric+" : " +threshold+ " MetricValue: "+metricValue+" Times: "+tmpCount+ " Samples: "+samples+" Compare: "+comp);
			if(tmpCount >= samples) {
				metricStatus.get("memory").setMetricStatus(metric, true);
				tmpCount =0;
			}
			Global.thresholdCounters.put(metric, tmpCount);
		}
		else {
			Global.thresholdCounters.put(metric,0);
			metricStatus.get("memory").setMetricStatus(metric, false);
		}
	}
	
	/**
	 * Returns whether the value compares to the threshold as comp says: lt, gt or eq in any case;
	 * any other comp gives false. Double.compare orders NaN above every number, so a NaN value
	 * passes gt.
	 */
	private static boolean compareThreshold(double metricValue, int threshold, String comp) {

		if(comp.equalsIgnoreCase("lt")) {
			return (Double.compare(metricValue, threshold) < 0) ? true : false;
		}

		if(comp.equalsIgnoreCase("gt")) {
			return (Double.compare(metricValue, threshold) > 0) ? true : false;
		}

		if(comp.equalsIgnoreCase("eq")) {
			return (Double.compare(metricValue, threshold) == 0) ? true : false;
		}
		
		return false;
	}

	/**
	 * Whole-number form of the same test. For the -1 set when parsing failed, lt passes against
	 * any positive threshold.
	 */
	private static boolean compareThreshold(long metricValue, int threshold, String comp) {

		if(comp.equalsIgnoreCase("lt")) {
			return (Long.compare(metricValue, threshold) < 0) ? true : false;
		}

		if(comp.equalsIgnoreCase("gt")) {
			return (Long.compare(metricValue, threshold) > 0) ? true : false;
		}

		if(comp.equalsIgnoreCase("eq")) {
			return (Long.compare(metricValue, threshold) == 0) ? true : false;
		}
		
		return false;
	}

	/**
	 * Logs the thread name and message of an exception that ends a thread, then prints the stack
	 * trace.
	 */
	private static final class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			//
			// Print out messages.
			//
			TFACLogger.isalogger.error("Exception in Thread " + t.getName() + ". Message : " + e.getMessage());
			//
			// Print out the trace.
			e.printStackTrace();
		}
	}

	/**
	 * Latch over a group of metric flags. isTriggering reports true once when any flag becomes
	 * true, then stays quiet until every flag is false or resetStatus is called.
	 */
	private static class MetricStatus {
		/**
		 * True after a trigger has been reported.
		 */
		private Boolean status;
		/**
		 * Latest hit flag per metric name; entries are never removed.
		 */
		private HashMap<String, Boolean> metrics;

		public MetricStatus() {
			this.metrics = new HashMap<>();
			this.status = false;
		}

		public void resetStatus() {
			this.status = false;
		}	

		public void setMetricStatus(String metric, Boolean status) {
			this.metrics.put(metric, status);
		}

		/**
		 * Example: cpuusr turns true on one report, giving true. While it stays true, later calls
		 * give false. Once all flags are false the latch clears, so the next true flag reports
		 * again. An empty map gives false.
		 */
		public boolean isTriggering() {
			// check of any of the metrics is trigerring
			boolean fullStatus = false;
			for (String key : this.metrics.keySet()) {
				fullStatus |= this.metrics.get(key);
			}

			if (fullStatus == false) {
				// set status to false when no metric is triggering
				this.status = false;
				TFACLogger.isalogger.debug("Metric Status- setting status to false");
			} else {
				// return true only when the metricstatus is false
				fullStatus &= (!this.status);
				if (fullStatus) {
					TFACLogger.isalogger.debug("Metric Status- setting status to true");
					this.status = true;
				}
			}

			return fullStatus;

		}

		@Override
		public String toString() {
			// Latch state followed by each metric's flag on its own line, for the debug log.
			StringBuilder s = new StringBuilder();
			s.append("Status: ").append(this.status);
			for (String key : this.metrics.keySet()) {
				s.append("\n").append(key).append(": ").append(this.metrics.get(key));
			}
			return s.toString();
		}
	}
}
