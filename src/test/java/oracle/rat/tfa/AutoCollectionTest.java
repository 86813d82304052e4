/*
 * Drives one daemon through real-time alert-log scanning and checks what it collects and mails.
 * start lays the daemon's home, a cluster alert log, a cluster event file, a slowed collection
 * script and a local mail server, then adds two blackouts and appends three critical lines before
 * any test runs. Both tests share the daemon, the mail folder and the grid-owner file that
 * gridOwner rewrites. The first test polls printactions until the collections finish, then
 * inspects the repository, the collection status, the collection logs and the mails; the second
 * drives blackout and test-mail commands on the non-root port.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Critical alert-log lines scanned in real time start automatic collections (or an SRDC through tfactl) and mail,
 * unless blacked out, and so does a raised cluster health event; blackouts and test mail on the non-root port as
 * the grid owner.
 */
public class AutoCollectionTest {
    /**
     * Shared by both tests and stopped once in stop; it stays null if start fails before creating
     * it.
     */
    static DaemonFixture d;
    static Process mailServer;
    /**
     * mails is the folder the launched mail server writes each message into, owner the file whose
     * ORACLE_OWNER line gridOwner rewrites, and alert the database alert log laid by SampleLogs.
     */
    static File mails, owner, alert;
    /**
     * Kept as grid owner so that this user may run non-root commands; also expected in the access
     * refusal message.
     */
    static final String USER = System.getProperty("user.name");

    @BeforeClass
    public static void start() throws Exception {
        d = new DaemonFixture("autocollection", true);
        alert = SampleLogs.lay(d);
        // The cluster's alert log, with a line 10 minutes ago
        File crs = new File(d.dir, "logs/diag/crs/" + d.host + "/crs/trace");
        crs.mkdirs();
        Files.write(new File(crs, "alert.log").toPath(), (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
            .format(new Date(System.currentTimeMillis() - 600000)) + " [crsd] CRS started\n").getBytes());
        // Registers the trace folder as CRS_DIAGDEST; the health-event collection must later
        // contain its alert.log.
        d.append("tfa_directories.txt", "CRS_DIAGDEST=" + crs);
        // The daemon reads cluster events from this file, and the first test appends a raised
        // event line to it.
        d.env.put("CLSCE_EVENTS", new File(d.dir, "crshome/evm/events").getPath());
        // The extra files of each collection take 5 s, so that two collections started together overlap.
        File script = new File(d.home, "bin/collectfiles.pl"), real = new File(d.home, "bin/collectfiles.real.pl");
        // The rename must succeed, or the wrapper written next would replace the only copy of the
        // script.
        assertTrue(script.renameTo(real));
        // Perl's exec replaces the wrapper process, so the caller gets the real script's output
        // and exit status, only later.
        Files.write(script.toPath(), ("sleep 5; exec 'perl', '" + real + "', @ARGV;\n").getBytes());
        int port;
        // Port 0 lets the system pick a free port; the socket is closed before the mail server
        // starts so that the server can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        mails = new File(d.dir, "mails");
        mailServer = d.launch("standin.MailServer", String.valueOf(port), mails.getPath());
        d.append("internal/smtp.properties", "smtp.host=127.0.0.1").append("internal/smtp.properties", "smtp.port=" + port);
        // notificationAddress is the recipient the first test looks for in the To: header of each
        // mail.
        d.append("internal/config.properties", "minTimeForAutoDiagCollection=5")
            .append("internal/config.properties", "notificationAddress=ops@example.com");
        owner = new File(d.dir, "crshome/crs/install/crsconfig_params");
        // Must run before d.start so the daemon accepts this user on the non-root port.
        gridOwner(USER);
        d.start();
        SampleLogs.inventory(d);
        // An unrelated ALL-type blackout must not hide the database one
        assertTrue(d.nonRoot("blackout:add -targettype all -target othernode -event ORA-99999 -timeout 1h -reason other")
            .get(0).startsWith("Event \"ORA-99999\" is blacked out untill"));
        // A one-minute blackout: the [blacked] line stamped now falls inside it, the [after] line
        // stamped three minutes later falls outside.
        assertTrue(d.nonRoot("blackout:add -targettype database -target sales -event ORA-07445 -timeout 1m -reason patching")
            .get(0).startsWith("Event \"ORA-07445\" is blacked out untill"));
        ZonedDateTime now = ZonedDateTime.now();
        SampleLogs.append(alert, now, "ORA-07445: exception encountered: core dump [blacked]");
        // Not blacked out, so this line gets its own SRDC collection (folder prefix
        // auto_srdcORA-00600_).
        SampleLogs.append(alert, now, "ORA-00600: internal error code, arguments: [kdsgrp1], [], []");
        // After the end of the blackout
        SampleLogs.append(alert, now.plusMinutes(3), "ORA-07445: exception encountered: core dump [after]");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Both are checked because a failure in start can leave either null, and this still runs
        // after it.
        if (d != null) d.stop();
        if (mailServer != null) mailServer.destroy();
    }

    private static void gridOwner(String user) throws Exception {
        // (?m) makes ^ and $ match at each line, so only the value of the ORACLE_OWNER line
        // changes and the rest of the file stays; nothing is added if no such line exists.
        Files.write(owner.toPath(), new String(Files.readAllBytes(owner.toPath())).replaceAll("(?m)^ORACLE_OWNER=.*$",
            "ORACLE_OWNER=" + user).getBytes());
    }

    /**
     * One string per file; an absent folder (listFiles returns null) gives an empty list, so waits
     * can poll before the first mail arrives.
     */
    private static List<String> mails() throws Exception {
        List<String> all = new ArrayList<String>();
        File[] files = mails.listFiles();
        if (files != null)
            for (File f : files) all.add(new String(Files.readAllBytes(f.toPath())));
        return all;
    }

    /**
     * Concatenates every file in dir whose name ends with suffix, in listFiles order; gives an
     * empty string when none match.
     */
    private static String read(File dir, String suffix) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (File f : dir.listFiles())
            if (f.getName().endsWith(suffix)) sb.append(new String(Files.readAllBytes(f.toPath())));
        return sb.toString();
    }

    @Test
    public void criticalLinesMakeAutomaticCollectionsButNotWhenBlackedOut() throws Exception {
        // Both the scanning collection and the one started through tfactl (the SRDC) must reach
        // COMPLETE before the repository is read.
        SampleLogs.waitFor("automatic collections", 240, () -> {
            String actions = String.join("\n", d.nonRoot("printactions"));
            return actions.contains("startdiagcollection!" + d.host + "!TFAScanning!COMPLETE!")
                && actions.contains("startdiagcollection!" + d.host + "!tfactl!COMPLETE!");
        });
        File repo = new File(d.data, "repository");
        File[] auto = repo.listFiles(f -> f.getName().startsWith("collection_"));
        // Exactly one automatic collection: its summary names the [after] line as trigger and
        // never the [blacked] one.
        assertEquals(1, auto.length);
        String summary = read(auto[0], ".zip.txt");
        assertTrue(summary, summary.contains("Events triggering collection") && summary.contains("core dump [after]"));
        assertFalse(summary.contains("[blacked]"));
        File[] srdc = repo.listFiles(f -> f.getName().startsWith("auto_srdcORA-00600_"));
        assertEquals(1, srdc.length);
        assertTrue(read(srdc[0], ".zip.txt").contains("ORA-00600: internal error code"));
        assertTrue(String.join("\n", d.nonRoot("printactions")).contains("-xmlfilters ora600"));
        // One batch: both collections have its id and ran one after the other (the SRDC ended before the other began)
        String id = summary.replaceAll("(?s).*Collection ID : (\\S+).*", "$1"), done = d.host + "!" + id + "!COMPLETE";
        assertTrue(read(srdc[0], ".zip.txt").contains("Collection ID : " + id));
        // Two COMPLETE lines, one per collection of the batch, then DONE.
        assertEquals(List.of(done, done, "DONE"), d.nonRoot("printcollectionstatus:" + id));
        // The log name drops the host name from the end of the id: id 123node1 on host node1 gives
        // diagcollect_123_node1.log.
        String log = "diagcollect_" + id.substring(0, id.length() - d.host.length()) + "_" + d.host + ".log";
        List<String> first = Files.readAllLines(new File(srdc[0], log).toPath()), next = Files.readAllLines(new File(auto[0], log).toPath());
        // The first 19 characters of each line are compared as time stamps: the SRDC's last line
        // must not sort after the other collection's first line.
        assertTrue(first + "\n" + next, first.get(first.size() - 1).substring(0, 19).compareTo(next.get(0).substring(0, 19)) <= 0);

        // At least one mail per collection before the texts are checked.
        SampleLogs.waitFor("mails", 30, () -> mails().size() >= 2);
        String all = String.join("\n", mails());
        assertTrue(all, all.contains("To: ops@example.com") && all.contains("core dump [after]") && all.contains("arguments: [kdsgrp1]"));
        assertFalse(all.contains("[blacked]"));

        // A raised cluster health event: its collection (component cha) holds the cluster's alert log
        Files.write(new File(d.dir, "crshome/evm/events").toPath(), ("CHA_INCIDENT_STATE_CHANGE|PROBLEM_KEY=HIGH_CPU_LOAD|TARGET_NAME=sales"
            + "|TARGET_TYPE=database|HOST_NAME=" + d.host + "|TIMESTAMP=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
            + "|INSTANCE_NAME=sales1|STATE=ABNORMAL\n").getBytes(), StandardOpenOption.APPEND);
        // [^\n]* keeps the match inside one action line, so " -cha:" must be on a completed
        // scanning collection's own line.
        SampleLogs.waitFor("health event collection", 240,
            () -> String.join("\n", d.nonRoot("printactions")).matches("(?s).*!TFAScanning!COMPLETE![^\n]* -cha:.*"));
        // Any collection folder other than the first belongs to the health event; the zip keeps
        // the laid path under the host name.
        File[] cha = repo.listFiles(f -> f.getName().startsWith("collection_") && !f.equals(auto[0]));
        try (ZipFile z = new ZipFile(cha[0].listFiles(f -> f.getName().endsWith(".zip"))[0])) {
            assertTrue(z.getEntry(d.host + "/diag/crs/" + d.host + "/crs/trace/alert.log") != null);
        }

        // An event stamped before a blackout's start is collected: the blackout covers only its own period
        ZonedDateTime beforeBlackout = ZonedDateTime.now();
        assertTrue(d.nonRoot("blackout:add -targettype database -target sales -event ORA-07445 -timeout 1h -reason later")
            .get(0).startsWith("Event \"ORA-07445\" is blacked out untill"));
        SampleLogs.append(alert, beforeBlackout, "ORA-07445: exception encountered: core dump [before]");
        SampleLogs.waitFor("collection of the event before the blackout", 240, () -> {
            // Every collection folder is searched, since the new one's name cannot be known in
            // advance.
            for (File c : repo.listFiles(f -> f.getName().startsWith("collection_")))
                if (read(c, ".zip.txt").contains("core dump [before]")) return true;
            return false;
        });
    }

    @Test
    public void blackoutCommandsTestMailAndRefusals() throws Exception {
        // Three refusals: no arguments, an action other than print, add or remove, and an unknown
        // target type.
        assertEquals("Please pass arguments for blackout. Refer help for more details.", d.nonRoot("blackout").get(0));
        assertEquals("Please Enter valid Blackout Action : print | add | remove", d.nonRoot("blackout:stop -targettype crs").get(0));
        assertTrue(d.nonRoot("blackout:add -targettype node -target x").get(0).startsWith("Please Enter valid Blackout Type : "));
        // With another grid owner this user loses access; finally restores the owner even if the
        // assert fails, so later commands still run.
        gridOwner("gridusr");
        try {
            assertEquals("User " + USER + " doesn't have access to perform this action. Please contact the TFA Administrator.",
                d.nonRoot("blackout:print").get(0));
        } finally {
            gridOwner(USER);
        }

        assertTrue(d.nonRoot("blackout:add -targettype listener -target lsnr1 -event TNS-12541 -timeout 1h -reason maint")
            .get(0).startsWith("Event \"TNS-12541\" is blacked out untill"));
        // print lists entries as TYPE!TARGET!EVENT!, with type and target in upper case.
        assertTrue(String.join("\n", d.nonRoot("blackout:print")).contains("LISTENER!LSNR1!TNS-12541!"));
        assertTrue(d.nonRoot("blackout:remove -targettype listener -target lsnr1 -event TNS-12541").get(0)
            .startsWith("Removed Blackouts for TNS-12541 events"));
        assertFalse(String.join("\n", d.nonRoot("blackout:print")).contains("LSNR1"));

        // The reply comes at once but delivery is separate, so the mail folder is polled for the
        // subject.
        assertEquals("Successfully sent mail to me@example.com", d.nonRoot("testmail:me@example.com").get(0));
        SampleLogs.waitFor("test mail", 30, () -> String.join("\n", mails()).contains("Subject: Test Mail From TFA"));
    }
}
