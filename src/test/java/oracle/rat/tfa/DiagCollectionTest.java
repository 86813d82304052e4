/*
 * One daemon serves every test of the class; it is laid with sample logs, two extra mask rules
 * (the host name becomes maskednode, the text Some line becomes MASKED), an ACR home folder, the
 * OS user tfatest allowed on the non-root port, and LCM_ARCHIVE_DIR pointing at an archive folder.
 * Collections are requested with startdiagcollection, run in the background, and are checked
 * through SampleLogs.collected, the repository's zips and text files, and the print commands. Each
 * test uses its own logid and tag because they share one repository, and tests that change the
 * repository size, trimming or the collect script put them back in finally blocks.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Diagnostic collections asked on the non-root port, with the host name and a log text masked. */
public class DiagCollectionTest {
    static DaemonFixture d;
    static File repo, alert;
    /**
     * Since the host is masked, collection ids, zip names and entry paths carry MASKED in place of
     * the host name.
     */
    static final String MASKED = "maskednode";

    @BeforeClass
    public static void start() throws Exception {
        d = new DaemonFixture("diagcollection");
        alert = SampleLogs.lay(d);
        File masks = new File(d.home, "resources/mask_strings.xml");
        // The two rules go in before the closing tag of the existing mask file, before the daemon
        // starts.
        Files.write(masks.toPath(), new String(Files.readAllBytes(masks.toPath())).replace("</mask_strings>",
            "<mask_string original=\"" + d.host + "\" replacement=\"" + MASKED + "\"/>\n"
                + "<mask_string original=\"Some line\" replacement=\"MASKED\"/>\n</mask_strings>").getBytes());
        new File(d.home, "common/acr/acr_home").mkdirs();
        // useradd needs root; the appended allowed_users.txt line lets tfatest open sessions on
        // the non-root port.
        DaemonFixture.osUser("tfatest");
        d.append("internal/allowed_users.txt", "tfatest");
        // Put into env before start so the daemon's process gets it; the folder itself is made
        // only by the window test.
        d.env.put("LCM_ARCHIVE_DIR", new File(d.dir, "archive").getPath());
        d.start();
        SampleLogs.inventory(d);
        repo = new File(d.data, "repository");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (d != null) d.stop();
    }

    /**
     * Sends flags, then -logid with the logid, then after a colon the collection id logid+MASKED,
     * and returns only the last reply line. Example: ask("20991231010110", f) sends
     * startdiagcollection:f -logid 20991231010110:20991231010110maskednode.
     */
    private static String ask(String logid, String flags) throws Exception {
        List<String> r = d.nonRoot("startdiagcollection:" + flags + " -logid " + logid + ":" + logid + MASKED);
        return r.get(r.size() - 1);
    }

    private static String entry(ZipFile z, String name) throws Exception {
        // A missing entry gives null from getEntry, so getInputStream throws instead of returning
        // empty text.
        return IOUtils.toString(z.getInputStream(z.getEntry(name)), "UTF-8");
    }

    @Test
    public void collectsIntoZipWithSummaryLogsAndRecords() throws Exception {
        String l1 = "20991231010101", l2 = "20240101123000", l3 = "20991231010103";
        // The accepted request only returns SUCCESS; the collection runs on, and its results are
        // checked further down after collected has waited for it.
        assertEquals("SUCCESS", ask(l1, "-node local -tag t1 -z c1 -since 4h -database sales -sanitize"));
        // -nologs before -tag; a window that holds no file; a collection at 12:30
        assertEquals("SUCCESS", ask(l2, "-node local -nologs -tag t2 -z c2.zip -from Jan/01/2020 01:00:00 -to Jan/01/2020 02:00:00 -crs"));
        File inventory = new File(d.data, "output/inventory/inventory.xml");
        inventory.getParentFile().mkdirs();
        // Written before the -all request, so that c3.zip can be checked for the alert log stored
        // under the same path string this inventory gives.
        Files.write(inventory.toPath(), ("<files>\n<file>\n<filename>" + alert + "</filename>\n</file>\n</files>\n").getBytes());
        assertEquals("SUCCESS", ask(l3, "-all -node local -tag t3 -z c3"));

        // collected returns host!id!status, as the stop tests compare in full, so endsWith checks
        // the final status.
        assertTrue(SampleLogs.collected(d, l1 + MASKED).endsWith("!COMPLETE"));
        // With -tag t1 -z c1 the zip is repository/t1/maskednode.c1.zip: .zip is added to c1,
        // while c2.zip below is not given a second suffix.
        File zip = new File(repo, "t1/" + MASKED + ".c1.zip");
        try (ZipFile z = new ZipFile(zip)) {
            String log = entry(z, MASKED + "/diag/rdbms/sales/sales1/trace/alert_sales1.log");
            // With -sanitize and the mask rules the log must keep a 10.0.0. text, hold no 192.168
            // text and have Some line replaced by MASKED; the log is the failure message.
            assertTrue(log, log.contains("MASKED 2 from 10.0.0.") && !log.contains("192.168") && !log.contains("Some line"));
            assertTrue(entry(z, MASKED + ".zip_inventory.xml").contains("alert_sales1.log"));
            assertTrue(entry(z, MASKED + ".c1.zip.txt").contains("User initiated"));
            assertTrue(entry(z, MASKED + "/" + MASKED + "_collectfiles.log").contains("RDBMS=[sales]"));
        }
        assertTrue(new String(Files.readAllBytes(new File(zip + ".txt").toPath())).contains("Collection ID : " + l1 + MASKED));
        assertTrue(new File(repo, "t1/diagcollect_" + l1 + "_" + MASKED + ".log").isFile());
        String console = new String(Files.readAllBytes(new File(repo, "t1/diagcollect_console_" + l1 + "_" + MASKED + ".log").toPath()));
        assertTrue(console, console.contains("Successfully redacted the collection") && console.contains("Summary!" + MASKED + "!"));
        // The first !-separated field of printcollection is the collection id, and the same line
        // ends with the zip path.
        assertEquals(l1 + MASKED, d.nonRoot("printcollection:" + l1 + MASKED).get(0).split("!")[0]);
        assertTrue(d.nonRoot("printcollection:" + l1 + MASKED).get(0).endsWith("!" + zip.getPath()));
        assertTrue(String.join("\n", d.nonRoot("printcollections")).contains(l1 + MASKED + "!root!"));
        assertTrue(String.join("\n", d.nonRoot("printactions")).contains("!COMPLETE!"));
        assertTrue(String.join("\n", d.nonRoot("showactionmonitor")).contains("-tag t1 -z c1"));

        assertTrue(SampleLogs.collected(d, l2 + MASKED).endsWith("!COMPLETE"));
        assertTrue(d.nonRoot("printcollection:" + l2 + MASKED).get(0).contains(" 12:30:00 "));
        try (ZipFile z = new ZipFile(new File(repo, "t2/" + MASKED + ".c2.zip"))) {
            assertTrue(entry(z, MASKED + ".c2.zip.txt").contains("Start date : Wed Jan 01 2020"));
            // -nologs leaves the alert log out of c2.zip, while its summary still records the
            // -from date.
            assertEquals(null, z.getEntry(MASKED + "/diag/rdbms/sales/sales1/trace/alert_sales1.log"));
        }
        assertTrue(new String(Files.readAllBytes(new File(repo, "t2/diagcollect_console_" + l2 + "_" + MASKED + ".log").toPath()))
            .contains("!Completed"));

        assertTrue(SampleLogs.collected(d, l3 + MASKED).endsWith("!COMPLETE"));
        // With -all and -z c3 the zip name has no host prefix.
        try (ZipFile z = new ZipFile(new File(repo, "t3/c3.zip"))) {
            assertTrue(entry(z, alert.getPath()).contains("Some line 1"));
        }
    }

    @Test
    public void collectsWithoutATag() throws Exception {
        assertEquals("SUCCESS", ask("20991231010110", "-node local -z n1 -since 1h"));
        assertTrue(SampleLogs.collected(d, "20991231010110" + MASKED).endsWith("!COMPLETE"));
    }

    @Test
    public void windowHoldsItsAlertLinesAndArchivedFilesOnly() throws Exception {
        // The settings read again turn trimming on (off at the start of a home-dir install); any size is trimmed.
        assertTrue(d.root("setconfig:trimsize=0").get(0).startsWith("Successfully set trimsize=0"));
        File archive = new File(d.dir, "archive"), in = new File(archive, "in.log"), out = new File(archive, "out.log");
        archive.mkdirs();
        Files.write(in.toPath(), "archived\n".getBytes());
        Files.write(out.toPath(), "archived\n".getBytes());
        // Worked window: -from is now minus 11*3600000/2 = 19800000 ms (5.5 h) and -to now minus
        // 5400000 ms (1.5 h); in.log, dated 3 h ago, falls inside and out.log, 10 h ago, outside.
        long now = System.currentTimeMillis(), hour = 3600000L;
        in.setLastModified(now - 3 * hour);
        out.setLastModified(now - 10 * hour);
        // Formatted in the JVM's default time zone.
        SimpleDateFormat f = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss");
        try {
            // From 5h30m to 1h30m ago: the alert log's lines of 3h and 2h ago, not the one of 1h ago
            assertEquals("SUCCESS", ask("20991231010108", "-node local -tag w1 -z w1 -from " + f.format(new Date(now - 11 * hour / 2))
                + " -to " + f.format(new Date(now - 3 * hour / 2)) + " -database sales"));
            assertTrue(SampleLogs.collected(d, "20991231010108" + MASKED).endsWith("!COMPLETE"));
            try (ZipFile z = new ZipFile(new File(repo, "w1/" + MASKED + ".w1.zip"))) {
                String log = entry(z, MASKED + "/diag/rdbms/sales/sales1/trace/alert_sales1.log");
                assertTrue(log, log.contains("MASKED 2 ") && !log.contains("MASKED 1 "));
                // Files of the archive folder land under ArchiveStore only when their modification
                // time falls in the window.
                assertTrue(z.getEntry(MASKED + "/ArchiveStore/in.log") != null && z.getEntry(MASKED + "/ArchiveStore/out.log") == null);
            }
        } finally {
            d.root("setconfig:trimsize=200");
        }
    }

    @Test
    public void stopcollectionStopsARunningCollection() throws Exception {
        // The extra files of this collection take a minute.
        File script = new File(d.home, "bin/collectfiles.pl"), real = new File(d.home, "bin/collectfiles.real.pl");
        assertTrue(script.renameTo(real));
        File pid = new File(d.dir, "collectfiles.pid");
        Files.write(script.toPath(), ("open(my $f, '>', '" + pid + "'); print $f $$; close $f; sleep 60; exec 'perl', '" + real
            + "', @ARGV;\n").getBytes());
        try {
            String id = "20991231010104" + MASKED;
            assertEquals("SUCCESS", ask("20991231010104", "-node local -tag s1 -z s1 -since 1h -database sales"));
            // Both waits make sure stopcollection reaches the collection while it is running and
            // waiting on the wrapper.
            SampleLogs.waitFor("running", 30, () -> String.join("\n", d.nonRoot("printOngoingCollections")).contains(id + "!RUNNING"));
            File log = new File(repo, "s1/diagcollect_20991231010104_" + MASKED + ".log");
            SampleLogs.waitFor("the wait for the extra files", 30,
                () -> log.exists() && new String(Files.readAllBytes(log.toPath())).contains("Waiting for collection of additional"));
            assertTrue(d.nonRoot("stopcollection:" + id).get(0).startsWith("SUCCESS: Stopped collection " + id));
            // A stopped collection ends FAILED-INTERRUPTED and leaves the ongoing list; a second
            // stop is refused as not running.
            assertEquals(d.host + "!" + id + "!FAILED-INTERRUPTED", SampleLogs.collected(d, id));
            assertFalse(String.join("\n", d.nonRoot("printOngoingCollections")).contains(id));
            assertTrue(d.nonRoot("stopcollection:" + id).get(0).startsWith("FAILED: Collection " + id + " is not running"));
        } finally {
            // The sleeping wrapper may still live after the stop, so its pid from the file is used
            // to end it, and the real script is moved back even when an assertion fails.
            if (pid.exists()) ProcessHandle.of(Long.parseLong(new String(Files.readAllBytes(pid.toPath())).trim())).ifPresent(ProcessHandle::destroy);
            Files.delete(script.toPath());
            real.renameTo(script);
        }
    }

    @Test
    public void stopcollectionWhileAUsersFilesAreSought() throws Exception {
        // The search of a user's collection waits at least 5 s for the check of the user's access to the files.
        String id = "20991231010109" + MASKED;
        // Sent on a tfatest session instead of nonRoot, so the request is made as that user; the
        // list holds the lines after the session id, SUCCESS first.
        assertEquals("SUCCESS", d.session("tfatest", "startdiagcollection:-node local -tag s2 -z s2 -crs -from Jan/01/2020 01:00:00"
            + " -to Jan/01/2020 02:00:00 -logid 20991231010109:" + id).get(0));
        File log = new File(repo, "s2/diagcollect_20991231010109_" + MASKED + ".log");
        // The log line marks the search, in which the stop below must land.
        SampleLogs.waitFor("the search", 30, () -> log.exists() && new String(Files.readAllBytes(log.toPath())).contains("Getting List of Files"));
        assertTrue(d.nonRoot("stopcollection:" + id).get(0).startsWith("SUCCESS"));
        assertEquals(d.host + "!" + id + "!FAILED-INTERRUPTED", SampleLogs.collected(d, id));
    }

    @Test
    public void refusesBadRequests() throws Exception {
        String ok = "-node local -tag r1 -z r1.zip -since 1h";
        // Without -logid the id after the last colon has nothing to pair with, so the reply is a
        // message line and FAILED.
        assertEquals(List.of("logid was not passed for diagcollection", "FAILED"),
            d.nonRoot("startdiagcollection:" + ok + ":20991231010105" + MASKED));
        // The two refusals differ in spacing and case, so each message is matched exactly.
        assertEquals("Illegal parameter passed to diagcollection : collectionID",
            d.nonRoot("startdiagcollection:" + ok + " -logid 20991231010105:bad_id").get(0));
        assertEquals("Illegal parameter passed to diagcollection :CollectionID",
            d.nonRoot("startdiagcollection:" + ok + " -logid 20991231010105:20991231010105other").get(0));
        // -user on this port, a slash in -tag or -z, and a non-numeric logid are each refused with
        // a first reply line naming the parameter.
        assertEquals("Invalid User argument passed", d.nonRoot("startdiagcollection:-user bob " + ok + " -logid 1:1" + MASKED).get(0));
        assertEquals("Illegal parameter passed to diagcollection -tag", d.nonRoot("startdiagcollection:-node local -tag a/b -logid 1:1" + MASKED).get(0));
        assertEquals("Illegal parameter passed to diagcollection -z", d.nonRoot("startdiagcollection:-node local -tag a -z a/b.zip -logid 1:1" + MASKED).get(0));
        assertEquals("Illegal parameter passed to diagcollection -logid", d.nonRoot("startdiagcollection:-node local -tag a -logid 1x:1x" + MASKED).get(0));

        // A tag folder made beforehand does not stop the request returning SUCCESS; the duplicate
        // shows only in the collection's final state.
        new File(repo, "dup").mkdirs();
        assertEquals("SUCCESS", ask("20991231010106", "-node local -tag dup -z d1 -since 1h"));
        assertTrue(SampleLogs.collected(d, "20991231010106" + MASKED).endsWith("!FAILED-Failed Tag already exists. Please use a different tag name"));

        // Size 0 closes the repository, and then a request gets the full-and-closed line for this
        // host and FAILED; finally sets 10240 and waits for OPEN so later collections can run.
        assertEquals("SUCCESS", d.root("changerepositorysize:CURRENT 0").get(0));
        try {
            SampleLogs.waitFor("closed repository", 30, () -> d.nonRoot("printrepository").get(0).contains("!CLOSED!"));
            assertEquals(List.of("Repository is full and closed in node!" + d.host, "FAILED"),
                d.nonRoot("startdiagcollection:" + ok + " -logid 20991231010107:20991231010107" + MASKED));
        } finally {
            d.root("changerepositorysize:CURRENT 10240");
            SampleLogs.waitFor("open repository", 30, () -> d.nonRoot("printrepository").get(0).contains("!OPEN!"));
        }
    }
}
