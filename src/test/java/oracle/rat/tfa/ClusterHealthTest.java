/*
 * Starts one daemon, plus a local mail server process, and checks the records that the daemon
 * indexes. Those records cover cluster health events read from the events file, the output of
 * SrvmHelper's crsctl query, OS and database handler records, and the telemetry JSON and zips in
 * the ddu repository. All tests share the static fixture d and the files prepared in start, so
 * later tests depend on the daemon having gathered the cluster resources that earlier ones waited
 * for. The helpers poll: search asks the root port's indexSearch once, await repeats it until a
 * deadline, and mail, telemetry and zipEntry rescan directories once a second.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A daemon on a home whose CRS_HOME is the stand-in cluster home: cluster health events from the event
 * source, SrvmHelper's crsctl query, and the DbUtl schedules, handlers and telemetry JSON. The methods run
 * in name order: the events first, while the DbUtl scheduler waits out its first minute and a half.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterHealthTest {
    /**
     * Shared daemon fixture, built and started in start and stopped in stop; every helper goes
     * through it.
     */
    static DaemonFixture d;
    /**
     * Separate process receiving the daemon's mail; stop destroys it even when the daemon fails to
     * stop.
     */
    static Process mailServer;
    /**
     * events is the file the daemon reads through CLSCE_EVENTS, mails is where the mail server
     * writes each message, tables is the data file the sqlplus commands read (tests edit it and
     * always restore it), and repo is where telemetry JSON and zips appear.
     */
    static File events, mails, tables, repo;

    @BeforeClass
    public static void start() throws Exception {
        // Everything up to d.start only writes files and environment, so the daemon sees all of it
        // when it first reads them.
        d = new DaemonFixture("clusterhealth", true);
        events = new File(d.dir, "crshome/evm/events");
        // Must be set before d.start so the launched daemon inherits it.
        d.env.put("CLSCE_EVENTS", events.getPath());
        // Cstate reads var/opt/oracle/cstate.xml from the daemon's working directory.
        d.workDir = d.dir;
        // Binding port 0 lets the OS choose a free port; the socket closes when the try ends, so
        // the mail server can then bind that number.
        int smtp;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            smtp = free.getLocalPort();
        }
        mails = new File(d.dir, "mails");
        // The mail server gets the port and the directory it writes messages into.
        mailServer = d.launch("standin.MailServer", String.valueOf(smtp), mails.getPath());
        // Points the daemon's mail at the local server on the port chosen above.
        d.append("internal/smtp.properties", "smtp.host=127.0.0.1").append("internal/smtp.properties", "smtp.port=" + smtp);
        // Enables telemetry and sets the notification address that test a looks for in the
        // envelope header.
        d.append("internal/config.properties", "telemetry=true").append("internal/config.properties", "chatfaNotificationAddress=dba@example.com");
        // one telemetry run that finds the last full backup over 25 hours old starts a backup mini collection
        d.append("internal/config.properties", "cdb.backupmissing.samples=1");
        // One transaction with id 7 and status Failed, which test e reads back as a cstate record.
        // The ts attribute is the current time in seconds (milliseconds divided by 1000).
        write(new File(d.dir, "var/opt/oracle/cstate.xml"), "<cstate><txn id=\"7\" msg=\"Patching home\" object=\"dbhome\" ts=\""
            + System.currentTimeMillis() / 1000 + "\" status=\"Failed\" err=\"1\" outputfile=\"\" errmsg=\"patch conflict\" patchnum=\"3456\""
            + " patch_homes=\"dbhome\" action=\"apply\" operation=\"patch\" logfile=\"\" module=\"dbhome\"/></cstate>\n");
        // Trace directory of instance sales1; its alert log is what the mini collection in f zips
        // as RDBMS/alert_sales1.log.
        File trace = new File(d.dir, "sqlplus/diag/rdbms/sales/sales1/trace");
        write(new File(trace, "alert_sales1.log"), "Starting ORACLE instance (normal)\n");
        // Registers that trace directory as the RDBMS diagnostic destination.
        d.append("tfa_directories.txt", "RDBMS_DIAGDEST=" + trace);
        tables = new File(d.dir, "sqlplus/data/tables.dat");
        repo = new File(d.data, "repository/suptools/ddu/user_root");
        // Started last, after every file above is in place.
        d.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        try {
            // The assertion sits in try so that finally still destroys the mail server when stop
            // returns false or throws.
            assertTrue(d.stop());
        } finally {
            mailServer.destroy();
        }
    }

    /**
     * Creates missing parent directories, then replaces the whole file with text.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    /**
     * Appends one pipe-separated state change for database sales, instance sales1, on this host,
     * stamped with local time. ABNORMAL raises an event and NORMAL clears it. APPEND without
     * CREATE makes Files.write throw if the events file does not exist yet.
     */
    private static void event(String key, String state) throws Exception {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Files.write(events.toPath(), ("CHA_INCIDENT_STATE_CHANGE|PROBLEM_KEY=" + key + "|TARGET_NAME=sales|TARGET_TYPE=database|HOST_NAME="
            + d.host + "|TIMESTAMP=" + now + "|INSTANCE_NAME=sales1|STATE=" + state + "\n").getBytes(), StandardOpenOption.APPEND);
    }

    /** The records of <output>/index that match the criteria, through the root port's indexSearch. */
    private static List<JsonObject> search(String criteria) throws Exception {
        // Arguments are joined by _TFAARGSEP_; only the first line of the reply is parsed.
        String line = d.root("indexSearch:-local_TFAARGSEP_-json_TFAARGSEP_" + criteria).get(0);
        // Parsing starts at the first '{', so any prefix on the line is skipped; a line with no
        // '{' makes substring throw.
        JsonArray a = Json.createReader(new StringReader(line.substring(line.indexOf('{')))).readObject().getJsonArray("Result");
        return a.getValuesAs(JsonObject.class);
    }

    private static List<JsonObject> await(String criteria, int seconds) throws Exception {
        // For example, seconds = 30 gives a deadline 30000 ms ahead; 1000L keeps the product in
        // long.
        long end = System.currentTimeMillis() + seconds * 1000L;
        List<JsonObject> r;
        while ((r = search(criteria)).isEmpty() && System.currentTimeMillis() < end) Thread.sleep(2000);
        // The failure message carries the criteria, so a timeout shows which record never came.
        assertFalse("no record " + criteria, r.isEmpty());
        return r;
    }

    /**
     * Scans at most 30 times, sleeping one second after each pass, and returns the whole first
     * message containing the subject header; it returns null after about 30 seconds.
     */
    private static String mail(String subject) throws Exception {
        for (int i = 0; i < 30; i++, Thread.sleep(1000)) {
            // listFiles returns null until the mail server creates the directory, so that case
            // counts as no mail yet.
            File[] all = mails.listFiles();
            for (File f : all == null ? new File[0] : all) {
                String m = new String(Files.readAllBytes(f.toPath()));
                if (m.contains("Subject: " + subject)) return m;
            }
        }
        return null;
    }

    /**
     * Runs one DbUtl member through the root port and requires SUCCESS on the first reply line.
     */
    private static void handler(String member) throws Exception {
        assertEquals("SUCCESS", d.root("dduruntfahandler:" + member + "_sep_none").get(0));
    }

    @Test
    public void a_healthEventRaisedThenCleared() throws Exception {
        event("HIGH_CPU_LOAD", "ABNORMAL");
        // Waits up to 30 s for the indexed RAISED record and takes the first match.
        JsonObject raised = await("{\"data_type\":\"event\",\"chaincidentstate\":\"RAISED\",\"name\":\"HIGH_CPU_LOAD\"}", 30).get(0);
        assertEquals("sales", raised.getString("database"));
        assertTrue(raised.getString("content"), raised.getString("content").startsWith("CHA Event High CPU load Raised on " + d.host
            + ": Desription The CPU run queue of the node stayed above its normal range.: Cause "));
        // chaautocollect: the critical event's collection id tags the record
        assertTrue(raised.getString("collectionid"), raised.getString("collectionid").matches("\\d{14}" + d.host));
        // The notification must reach the configured address and name both database and instance.
        String m = mail("TFA CHA Event High CPU load on " + d.host);
        assertNotNull("chanotification mail", m);
        assertTrue(m, m.contains("X-Envelope-To: <dba@example.com>") && m.contains("Database: sales Instance: sales1"));

        event("HIGH_CPU_LOAD", "NORMAL");
        // The clear is matched on state alone, since the raised record already exists under the
        // same name.
        JsonObject cleared = await("{\"data_type\":\"event\",\"chaincidentstate\":\"CLEARED\"}", 30).get(0);
        assertEquals("CHA Event High CPU load Cleared on " + d.host, cleared.getString("content"));
        assertNotNull(mail("TFA CHA Event High CPU load Cleared on " + d.host));

        // A problem key with no message ends the viewer; TFAMain's loop starts a new one, which reads the events
        // appended after it starts.
        event("NO_SUCH_PROBLEM", "ABNORMAL");
        // For up to two minutes, SLOW_STORAGE_IO is appended every five seconds until it is
        // indexed. A single append could land before the new viewer starts reading and be missed.
        long end = System.currentTimeMillis() + 120000;
        while (search("{\"data_type\":\"event\",\"name\":\"SLOW_STORAGE_IO\"}").isEmpty() && System.currentTimeMillis() < end) {
            event("SLOW_STORAGE_IO", "ABNORMAL");
            Thread.sleep(5000);
        }
        // The repeated event is indexed as RAISED, while the unknown key leaves no record at all.
        assertFalse(search("{\"data_type\":\"event\",\"name\":\"SLOW_STORAGE_IO\",\"chaincidentstate\":\"RAISED\"}").isEmpty());
        assertTrue(search("{\"data_type\":\"event\",\"name\":\"NO_SUCH_PROBLEM\"}").isEmpty());
    }

    @Test
    public void b_srvmHelperQueriesCrs() throws Exception {
        // Output is read from a file named after the launched class in d.dir.
        Process p = d.launch("oracle.cluster.cmdtools.SrvmHelper", new File(d.dir, "crshome").getPath());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        List<String> out = Files.readAllLines(new File(d.dir, "oracle.cluster.cmdtools.SrvmHelper.out").toPath());
        HashMap<String, String> profiles = new HashMap<String, String>();
        List<String> runtimes = new ArrayList<String>();
        for (String l : out) {
            // The key is the text between "profile " (8 characters) and the next space; for
            // example, "profile ora.diskgroup.type|ora.DATA.dg AUTO_START=never" gives the key
            // "ora.diskgroup.type|ora.DATA.dg". A profile line with no later space makes substring
            // throw.
            if (l.startsWith("profile ")) profiles.put(l.substring(8, l.indexOf(' ', 8)), l);
            if (l.startsWith("runtime ora.database.type|ora.sales.db ")) runtimes.add(l);
        }
        // Lines with the same key overwrite each other, so this counts distinct profiles.
        assertEquals(out.toString(), 4, profiles.size());
        // the last record of crsctl's output is kept whole, and no record takes attributes of the one before
        assertTrue(out.toString(), profiles.get("ora.diskgroup.type|ora.DATA.dg").contains("AUTO_START=never"));
        assertFalse(profiles.get("ora.listener.type|ora.LISTENER.lsnr").contains("DB_UNIQUE_NAME"));
        assertEquals(2, runtimes.size());
        // XOR requires exactly one of the two runtime lines to name this host. The trailing comma
        // stops the host name from matching a longer name that starts with it, such as the host +
        // "-b" used in d.
        assertTrue(runtimes.toString(), runtimes.get(0).contains("LAST_SERVER=" + d.host + ",") ^ runtimes.get(1).contains("LAST_SERVER="
            + d.host + ","));
    }

    @Test
    public void c_osHandlersAndScores() throws Exception {
        // Closes each criteria object with this host's name.
        String h = ",\"hostname\":\"" + d.host + "\"}";
        // The longest wait, covering the handlers' first run; later checks follow once records
        // flow.
        assertTrue(await("{\"data_type\":\"server_cpu\"" + h, 150).get(0).getString("count").matches("\\d+"));
        assertTrue(await("{\"data_type\":\"server_memory\"" + h, 30).get(0).getString("total_memory").matches("\\d+ kB"));
        assertEquals("/", await("{\"data_type\":\"server_disk\",\"mountpoint\":\"/\"" + h, 30).get(0).getString("mountpoint"));
        // The loopback interface is checked only where an ifconfig command is found.
        if (!oracle.rat.tfa.util.HandlersUtil.getCommandLocation("ifconfig").isEmpty())
            assertEquals("127.0.0.1", await("{\"data_type\":\"server_network\",\"interface\":\"lo\"" + h, 30).get(0).getString("ip_address"));
        assertFalse(await("{\"data_type\":\"server\"" + h, 30).get(0).getString("osname").isEmpty());
        assertEquals("enabled", await("{\"data_type\":\"server_resource\",\"resource_data_type\":\"server_disk\",\"keyname\":\"filesystem\"" + h,
            30).get(0).getString("status"));
        JsonObject score = await("{\"data_type\":\"server_disk_currscore\"" + h, 30).get(0);
        // A full disk score: totalscore equals maxscore.
        assertEquals(score.getString("maxscore"), score.getString("totalscore"));
        await("{\"data_type\":\"availability_currscore\"" + h, 30);
        await("{\"data_type\":\"server_disk_currscore_snap\"" + h, 60);
    }

    @Test
    public void d_clusterResources() throws Exception {
        // Allows two minutes for the cluster resources to be gathered.
        JsonObject db = await("{\"data_type\":\"db_instance\",\"oracle_sid\":\"sales1\"}", 120).get(0);
        assertEquals(d.host, db.getString("hostname"));
        assertEquals("sales", db.getString("db_unique_name"));
        assertEquals("19.0.0.0.0", db.getString("oracleversion"));
        // Instance sales2 reports the other node's name, host + "-b".
        assertEquals(d.host + "-b", await("{\"data_type\":\"db_instance\",\"oracle_sid\":\"sales2\"}", 30).get(0).getString("hostname"));
        assertEquals("ora.asm", await("{\"data_type\":\"asm_instance\",\"oracle_sid\":\"+ASM1\"}", 30).get(0).getString("name"));
        // the diskgroup, last in crsctl's output, with the columns of v$asm_diskgroup
        assertEquals("102400", await("{\"data_type\":\"asm_diskgroup\",\"name\":\"ora.DATA.dg\",\"hostname\":\"" + d.host + "\"}", 30)
            .get(0).getString("total_mb"));
        // crs_resource records come from the tfactl.pl member through TFADbUtlIndexer
        assertEquals("ora.listener.type", await("{\"data_type\":\"crs_resource\",\"name\":\"ora.LISTENER.lsnr\",\"hostname\":\"" + d.host
            + "\"}", 30).get(0).getString("type"));
        await("{\"data_type\":\"crs_resource\",\"name\":\"ora.DATA.dg\"}", 30);
        await("{\"data_type\":\"server_resource\",\"resource_data_type\":\"db_instance\",\"keyvalue\":\"sales\"}", 30);
    }

    /** The database handlers, run through the root port once the cluster resources name the database. */
    private static void databaseHandlers() throws Exception {
        // The handlers need the database that the cluster resources name, so the method waits for
        // its instance record first.
        await("{\"data_type\":\"db_instance\",\"oracle_sid\":\"sales1\"}", 120);
        // Each member must answer SUCCESS before the next one runs.
        for (String m : new String[] {"db_backup", "db_recovery_area", "db_tablespace", "pdb"}) handler(m);
    }

    @Test
    public void e_databaseHandlers() throws Exception {
        databaseHandlers();
        assertEquals("COMPLETED", await("{\"data_type\":\"db_backup\",\"type\":\"DB FULL\"}", 40).get(0).getString("status"));
        await("{\"data_type\":\"db_backup\",\"type\":\"ARCHIVELOG\"}", 10);
        // each file type is its own record ("ONLINE LOG" is not "ARCHIVED LOG")
        assertEquals("2", await("{\"data_type\":\"db_recovery_area\",\"file_type\":\"ONLINE LOG\"}", 30).get(0).getString("used_pct"));
        JsonObject users = await("{\"data_type\":\"db_tablespace\",\"tablespace\":\"USERS\"}", 30).get(0);
        // Values are compared after trim because the records keep column padding.
        assertEquals("SALESPDB", users.getString("pdb_name").trim());
        assertEquals("32.00", users.getString("size_gb").trim());
        assertEquals("51.870", users.getString("used_pct").trim());
        JsonObject pdb = await("{\"data_type\":\"pdb\",\"name\":\"SALESPDB\"}", 30).get(0);
        assertEquals("-05:00", pdb.getString("dbtimezone"));
        assertEquals("sales", pdb.getString("container_name"));
        // The failed transaction written into cstate.xml in start.
        assertEquals("Failed", await("{\"data_type\":\"cstate\",\"id\":\"7\"}", 30).get(0).getString("status"));
        await("{\"data_type\":\"tfa_health\",\"hostname\":\"" + d.host + "\"}", 30);
    }

    /**
     * Runs the handler up to runs times. After each run it polls repo for up to 20 s for the
     * newest .json and returns it parsed, or returns null.
     */
    private static JsonObject telemetry(int runs) throws Exception {
        for (int i = 0; i < runs; i++) {
            handler("telemetry");
            for (int j = 0; j < 20; j++, Thread.sleep(1000)) {
                File[] all = repo.listFiles((dir, n) -> n.endsWith(".json"));
                File newest = null;
                for (File f : all == null ? new File[0] : all)
                    if (newest == null || f.lastModified() > newest.lastModified()) newest = f;
                try {
                    // Only a file modified within the last 30 s counts, so an older JSON is
                    // ignored. A JsonException means the file is still being written, and the next
                    // second retries.
                    if (newest != null && newest.lastModified() > System.currentTimeMillis() - 30000)
                        return Json.createReader(new StringReader(new String(Files.readAllBytes(newest.toPath())))).readObject();
                } catch (javax.json.JsonException stillWriting) {
                }
            }
        }
        return null;
    }

    /** An entry of a telemetry_<mm>.zip, once a mini collection has zipped it. */
    private static String zipEntry(String name) throws Exception {
        // Polls the zips for up to 30 s and returns the named entry from the first zip that has
        // it. A zip that cannot be opened yet is skipped on that pass.
        for (int i = 0; i < 30; i++, Thread.sleep(1000)) {
            File[] zips = repo.listFiles((dir, n) -> n.endsWith(".zip"));
            for (File z : zips == null ? new File[0] : zips) {
                try (ZipFile zf = new ZipFile(z)) {
                    if (zf.getEntry(name) != null) return new String(zf.getInputStream(zf.getEntry(name)).readAllBytes());
                } catch (java.io.IOException stillWriting) {
                }
            }
        }
        return null;
    }

    @Test
    public void f_telemetryJson() throws Exception {
        // Lets f run without e: if no pdb record exists yet, f runs the database handlers itself.
        if (search("{\"data_type\":\"pdb\",\"name\":\"SALESPDB\"}").isEmpty()) databaseHandlers();
        await("{\"data_type\":\"pdb\",\"name\":\"SALESPDB\"}", 30);
        await("{\"data_type\":\"db_tablespace\",\"tablespace\":\"USERS\"}", 30);
        // One-hour blackout of instance sales1 with reason maint, checked below in the INSTANCE
        // array.
        assertTrue(d.root("blackout:add -targettype DATABASE -target sales1 -timeout 1h -reason maint").get(0).startsWith("Event \"ALL\""));
        // the first three telemetry calls are skipped
        JsonObject t = telemetry(4);
        assertNotNull("telemetry_<mm>.json", t);
        assertEquals(d.host, t.getJsonArray("Node_Status").getJsonObject(0).getString("node"));
        assertEquals("ONLINE", t.getJsonArray("Node_Status").getJsonObject(0).getString("status"));
        assertEquals("ONLINE", t.getJsonObject("CRS").getString("STATUS"));
        JsonObject asm = t.getJsonArray("ASM").getJsonObject(0);
        assertEquals("+ASM1", asm.getString("INSTANCE"));
        assertEquals("ora.DATA.dg", asm.getJsonArray("DISKGROUPS").getJsonObject(0).getString("NAME"));
        assertEquals("ora.LISTENER.lsnr", t.getJsonArray("LSNR").getJsonObject(0).getString("NAME"));
        JsonObject db = t.getJsonArray("DATABASE").getJsonObject(0);
        assertEquals("sales", db.getString("DB_UNIQUE_NAME"));
        assertEquals(2, db.getInt("TOTAL_INSTANCES"));
        assertEquals(1, db.getInt("CDB_BACKUP_STATUS"));
        assertTrue(db.getJsonObject("PLUGGABLE_DBS").toString(), db.getJsonObject("PLUGGABLE_DBS").toString().contains("\"PDB_NAME\":\"SALESPDB\""));
        // The string used_pct 51.870 appears here as the number 51.87, under the name
        // PDB:TABLESPACE.
        assertTrue(db.toString().contains("{\"TBS_NAME\":\"SALESPDB:USERS\",\"USED_PERCENT\":51.87}"));
        // the instance blackout is looked up by the instance's own SID
        for (JsonObject i : db.getJsonArray("INSTANCE").getValuesAs(JsonObject.class)) {
            // Boolean equality: only sales1 may have BLACKOUT true, and only its comment may
            // contain maint.
            assertEquals(i.toString(), i.getString("NAME").equals("sales1"), i.getBoolean("BLACKOUT"));
            assertEquals(i.toString(), i.getString("NAME").equals("sales1"), i.getString("BLACKOUT_COMMENT").contains("maint"));
        }
        d.root("blackout:remove -targettype DATABASE -target sales1");
        assertEquals(d.host, t.getJsonObject("TFA").getJsonArray("HEALTH").getJsonObject(0).getString("HOSTNAME"));

        String history = zipEntry("DBBACKUP/sales_CDB_BACKUP_HISTORY");
        assertNotNull("backup mini collection", history);
        // the given query keeps object types equal to 'DB%', which no backup has
        assertTrue(history, history.contains("no rows selected") && !history.contains("DB FULL"));

        // instance sales1 goes down: the next run starts a mini collection of its trace directory and zips it
        String before = new String(Files.readAllBytes(tables.toPath()));
        // %HOST% is matched literally as it appears in the tables file.
        Files.write(tables.toPath(), before.replace("sales1|%HOST%|19.0.0.0.0|OPEN", "sales1|%HOST%|19.0.0.0.0|SHUTDOWN").getBytes());
        try {
            // One more run, with the instance row now SHUTDOWN.
            handler("telemetry");
            assertNotNull("mini collection zip of the instance down", zipEntry("RDBMS/alert_sales1.log"));
        } finally {
            // Restored in finally so that g and any later reads see the instance open again.
            Files.write(tables.toPath(), before.getBytes());
        }

        // olsnodes -s lists this host (the first node record) Inactive: the next JSON has it OFFLINE
        File res = new File(d.dir, "crshome/crs/resources.dat");
        String laid = new String(Files.readAllBytes(res.toPath()));
        // replaceFirst changes only the first STATE=Active in the resources file.
        Files.write(res.toPath(), laid.replaceFirst("STATE=Active", "STATE=Inactive").getBytes());
        try {
            // The JSON just written by the run above is under 30 s old and would be returned
            // otherwise, so it is deleted first.
            for (File f : repo.listFiles((dir, n) -> n.endsWith(".json"))) f.delete();
            t = telemetry(1);
            assertNotNull("telemetry_<mm>.json", t);
            // The first Node_Status entry now reports OFFLINE.
            assertEquals("OFFLINE", t.getJsonArray("Node_Status").getJsonObject(0).getString("status"));
        } finally {
            Files.write(res.toPath(), laid.getBytes());
        }
    }

    @Test
    public void g_failingSourceAndRefusedRecord() throws Exception {
        await("{\"data_type\":\"db_instance\",\"oracle_sid\":\"sales1\"}", 120);
        String before = new String(Files.readAllBytes(tables.toPath()));
        // Renaming the section header makes the recovery area query fail. The handler must still
        // index a record, with name and used_pct -1 and the database name kept.
        Files.write(tables.toPath(), before.replace("[v$recovery_file_dest]", "[v$recovery_file_dest_gone]").getBytes());
        try {
            handler("db_recovery_area");
            JsonObject failed = await("{\"data_type\":\"db_recovery_area\",\"name\":\"-1\"}", 30).get(0);
            assertEquals("-1", failed.getString("used_pct"));
            assertEquals("sales", failed.getString("db_name"));
        } finally {
            // Restored even when an assertion fails, so the file is left as start wrote it.
            Files.write(tables.toPath(), before.getBytes());
        }
    }
}
