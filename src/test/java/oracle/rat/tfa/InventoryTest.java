/*
 * Integration tests of one running daemon whose log folders are laid before it starts, covering
 * full and component inventory runs. start writes dated DB, CRS and unknown-type logs plus a
 * 40-day-old file, names four folders in tfa_directories.txt, and sets inventory config keys.
 * Tests then drive the daemon through d.nonRoot and read back printactions, printinventory and
 * printinvrunstat. Tests run in name order, so the component run happens before any full
 * inventory. count and write are shared with OnDemandScanTest, and runInventory is the common wait
 * for a completed full run.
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
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import oracle.rat.tfa.index.TFAIndexSearcher;

/**
 * The inventory of the log files (runinventory), its refusal of a second full run, and the
 * component run a collection asks for. Directories of more than two files go the parallel way.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InventoryTest {
    /**
     * One daemon is shared by every test, so inventory records and action counts add up across
     * tests; assertions compare against counts taken before each step.
     */
    private static DaemonFixture d;
    private static File db, crs, misc, many;

    /**
     * Creates missing parent folders and writes the lines joined by newlines with a trailing
     * newline; returns the file so callers can chain setLastModified.
     */
    static File write(File f, String... lines) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes());
        return f;
    }

    static String now(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        // Timestamps are written in UTC so the daemon's parse of the log lines does not depend on
        // the build machine's zone.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    @BeforeClass
    public static void start() throws Exception {
        d = new DaemonFixture("inventory");
        File logs = new File(d.dir, "logs");
        db = new File(logs, "diag/rdbms/sales/sales1/trace");
        crs = new File(logs, "diag/crs/node1/crs/trace");
        misc = new File(logs, "misc");
        many = new File(logs, "many");
        // Milliseconds followed by three literal zeros give a microsecond-width field; the XXX
        // offset prints as Z in UTC.
        String iso = now("yyyy-MM-dd'T'HH:mm:ss.SSS000XXX");
        write(new File(db, "alert_sales1.log"), iso, "Starting ORACLE instance (normal)");
        write(new File(db, "sales1_ora_1.trc"), "Trace file sales1_ora_1.trc", "*** " + iso, "a line");
        write(new File(db, "sales1_ora_2.trc"), "*** " + iso, "another line");
        write(new File(crs, "alert.log"), now("yyyy-MM-dd HH:mm:ss.SSS") + " [CRSD(1)]CRS-1201: CRSD started on node node1.");
        write(new File(misc, "notes.txt"), "text of no known type");
        // Dated 40 days back so the inventory leaves it out;
        // inventoryRunRecordsTheFilesAndTheirMetadata asserts its absence.
        write(new File(misc, "old.log"), "too old").setLastModified(System.currentTimeMillis() - 40L * 86400000);
        // The many folder starts empty; duplicateFullRunIsRefusedWhileOneRuns fills it later.
        many.mkdirs();
        for (String dir : new String[] { "RDBMS_DIAGDEST=" + db, "CRS_DIAGDEST=" + crs, "OS_DIAGDEST=" + misc, "TNS_DIAGDEST=" + many })
            d.append("tfa_directories.txt", dir);
        // With fileCountInventorySwitch=2, the 3000 files later put in many take the parallel
        // path, which the two-file misc folder never reaches.
        for (String kv : new String[] { "indexInventory=true", "fileCountInventorySwitch=2", "firstDiscovery=1", "rtscan=false" })
            d.append("internal/config.properties", kv);
        d.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (d != null) d.stop();
    }

    /**
     * Counts lines containing the text anywhere, not whole-line matches, so the search strings
     * carry their ! separators to pin the field.
     */
    static long count(List<String> lines, String text) {
        return lines.stream().filter(l -> l.contains(text)).count();
    }

    /** Runs a full inventory and waits until its action is complete. */
    static void runInventory(DaemonFixture d) throws Exception {
        // Only completions requested by tfactl count; component runs end with DiagCollectionThread
        // and are not matched.
        String done = "runinventory!" + d.host + "!tfactl!COMPLETE";
        long before = count(d.nonRoot("printactions"), done);
        assertEquals("SUCCESS", d.nonRoot("runinventory").get(0));
        // Polls every 500 ms for up to 60 s until one more completion appears; on timeout the next
        // assertion fails rather than hanging.
        for (int i = 0; i < 120 && count(d.nonRoot("printactions"), done) == before; i++) Thread.sleep(500);
        assertEquals(before + 1, count(d.nonRoot("printactions"), done));
    }

    @Test
    public void componentRunInventoriesOnlyThatComponentsDirectories() throws Exception {
        // Written just before the run, so only a run started after this point can have recorded
        // these two files.
        write(new File(crs, "crsd_9.trc"), now("yyyy-MM-dd HH:mm:ss.SSS") + " crsd line");
        write(new File(db, "sales1_ora_9.trc"), "*** " + now("yyyy-MM-dd'T'HH:mm:ss.SSS000XXX"), "db line");
        String id = now("yyyyMMddHHmmss");
        assertEquals("SUCCESS", d.nonRoot("startdiagcollection:-crs -node local -z comp.zip -tag comp -logid " + id + " -since 1h:" + id + d.host).get(0));
        String run = "runinventory!" + d.host + "!DiagCollectionThread!COMPLETE";
        // The component run is recorded as a runinventory action requested by the collection
        // thread; exactly one must complete within 60 s.
        assertEquals(1, count(d.awaitNonRoot("printactions", run, 60), run));
        List<String> inv = d.nonRoot("printinventory");
        assertEquals(1, count(inv, "/crsd_9.trc!Trace File - CRS!CRS!"));
        // The DB trace was written at the same moment but must be missing, since the collection
        // asked only for -crs.
        assertEquals(0, count(inv, "sales1_ora_9.trc"));
    }

    @Test
    public void duplicateFullRunIsRefusedWhileOneRuns() throws Exception {
        // The 3000 files make the first run last long enough that the second request arrives while
        // it is still going; System.nanoTime keeps the names unique.
        for (int i = 0; i < 3000; i++) write(new File(many, "dup" + System.nanoTime() + ".log"), "line " + i);
        String dup = "runinventory!" + d.host + "!tfactl!FAILED-Duplicate run";
        long before = count(d.nonRoot("printactions"), dup);
        assertEquals("SUCCESS", d.nonRoot("runinventory").get(0));
        // Both requests are accepted with SUCCESS; the refusal shows only later as a
        // FAILED-Duplicate run action.
        assertEquals("SUCCESS", d.nonRoot("runinventory").get(0));
        assertEquals(before + 1, count(d.awaitNonRoot("printactions", dup, 60), dup));
        // After the refusal, the first run must still finish and be reported COMPLETE for this
        // host.
        assertTrue(d.awaitNonRoot("printinvrunstat", d.host + "!COMPLETE", 60).get(0).startsWith(d.host + "!COMPLETE"));
    }

    @Test
    public void inventoryRunRecordsTheFilesAndTheirMetadata() throws Exception {
        runInventory(d);
        List<String> inv = d.nonRoot("printinventory");
        String alert = inv.stream().filter(l -> l.contains("/alert_sales1.log!")).findFirst().get();
        assertTrue(alert, alert.contains("!Alert Log - DB!RDBMS!sales!sales1!"));
        String trace = inv.stream().filter(l -> l.contains("/sales1_ora_1.trc!")).findFirst().get();
        // Fields are split on '!'; the type sits at index 2.
        String[] t = trace.split("!");
        assertEquals("Trace File - DB", t[2]);
        // The seventh and eighth fields must both be filled for a trace file.
        assertFalse(trace, t[6].isEmpty() || t[7].isEmpty());
        assertEquals(1, count(inv, "/crs/trace/alert.log!Alert Log - CRS!CRS!"));
        // A file of no known type is still recorded, with an empty type field and NULL as its
        // component.
        assertEquals(1, count(inv, "/notes.txt!!NULL!"));
        assertEquals(0, count(inv, "old.log"));
        assertTrue(new File(d.data, "output/inventory/inventory.xml").isFile());
        // Reads the metadata index directly rather than through the daemon, matching on the file's
        // name alone.
        String meta = TFAIndexSearcher.indexSearch(new String[] { "-indexloc", new File(d.data, "output/index_metadata").getPath(),
            "-json", "{\"data_type\":\"file\",\"source_file\":\"alert_sales1.log\"}" });
        assertTrue(meta, meta.contains("\"file_type\":\"Alert Log - DB\""));

        assertTrue(d.nonRoot("printinvrunstat").get(0).startsWith(d.host + "!COMPLETE!"));
        assertTrue(d.root("checkTFAStatus:").get(0).endsWith("!COMPLETE"));
        List<String> found = d.nonRoot("searchInventory:component=CRS");
        assertEquals("DONE", found.get(found.size() - 1));
        // At least one CRS record must come back, and every line except the closing DONE must
        // carry the CRS component.
        assertTrue(found.toString(), found.size() > 1 && count(found, "!CRS!") == found.size() - 1);
    }

    @Test
    public void printactionsByIdPassesOverActionsSentWithoutArguments() throws Exception {
        // Running an inventory guarantees that an action sent without arguments is present when
        // the lookup by id runs.
        runInventory(d);
        assertEquals(List.of("DONE"), d.nonRoot("printactions:nosuchid"));
    }
}
