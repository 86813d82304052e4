/*
 * Starts a daemon whose tfa_directories.txt names an instance alert log and a cluster alert log,
 * then appends lines to both. Print commands are polled until each appended line shows up as the
 * right kind of event, parameter or index record. The single test is ordered: the inventory must
 * finish and the tail must pick up the existing startup line before anything is appended, because
 * later checks require exactly one event of each kind. The stamp helpers produce each log's own
 * header format.
 */
package oracle.rat.tfa;

import static oracle.rat.tfa.InventoryTest.now;
import static oracle.rat.tfa.InventoryTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The real-time scan: with the stand-in cluster home the instance sales1 runs, and the lines
 * appended to its alert log and to the cluster alert log become events, parameters and index records.
 */
public class RealTimeScanTest {
    private static DaemonFixture d;
    /**
     * Set in start and appended to by the test.
     */
    private static File alert, crsAlert;

    @BeforeClass
    public static void start() throws Exception {
        d = new DaemonFixture("rtscan", true);
        // The folders follow the diag layout rdbms/sales/sales1/trace and crs/node1/crs/trace.
        File db = new File(d.dir, "logs/diag/rdbms/sales/sales1/trace"), crs = new File(d.dir, "logs/diag/crs/node1/crs/trace");
        // Each log starts with one stamped line, so each file exists before the test appends to
        // it.
        alert = write(new File(db, "alert_sales1.log"), iso(), "Starting ORACLE instance (normal)");
        crsAlert = write(new File(crs, "alert.log"), ymd() + " [CRSD(1)]CRS-1201: CRSD started on node node1.");
        d.append("tfa_directories.txt", "RDBMS_DIAGDEST=" + db).append("tfa_directories.txt", "CRS_DIAGDEST=" + crs);
        // No automatic collection for the critical events (its handler keeps the daemon up for minutes).
        d.append("internal/config.properties", "firediagcollect=false");
        // Starts only after tfa_directories.txt and config.properties are written, since both are
        // read at start.
        d.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Guards against start having failed before the fixture was assigned.
        if (d != null) d.stop();
    }

    static String iso() {
        // Appends a literal 000 to the milliseconds, giving six fraction digits, followed by an
        // XXX offset, which is Z in UTC; Instant.parse later reads this form back.
        return now("yyyy-MM-dd'T'HH:mm:ss.SSS000XXX");
    }

    static String ymd() {
        // The cluster alert log stamp: milliseconds and no zone.
        return now("yyyy-MM-dd HH:mm:ss.SSS");
    }

    static void append(File f, String... lines) throws Exception {
        // Joins the lines with newlines and ends with one; APPEND without CREATE throws if the
        // file is missing.
        Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes(), StandardOpenOption.APPEND);
    }

    @Test
    public void appendedAlertLogLinesBecomeEvents() throws Exception {
        assertEquals("SUCCESS", d.nonRoot("runinventory").get(0));
        // The tail of the running instance's alert log reads the line already there.
        assertEquals(1, d.awaitNonRoot("printstartups", "Starting ORACLE instance (normal)", 90).size() - 1);

        // One line for each event kind, plus a plain line that must produce no event; the
        // parameter block starts after "System parameters with non-default values:".
        append(alert, iso(), "Starting ORACLE instance (normal) (OS id: 77)", iso(), "ALTER SYSTEM SET sga_target=2G SCOPE=BOTH;",
            iso(), "ORA-01555: snapshot too old", iso(), "nothing to see here",
            iso(), "Errors in file /x/sales1_ora_5.trc (incident=5):", "Incident details in: /x/incdir_5/sales1_ora_5_i5.trc",
            iso(), "System parameters with non-default values:", "  processes                = 300");
        append(crsAlert, ymd() + " [OCSSD(1)]CRS-1632: Node node2 is being removed from the cluster in cluster incarnation 3",
            ymd() + " [OCSSD(1)]CRS-1601: CSSD Reconfiguration complete. Active nodes are node1 .");
        // Waiting for the block's processes line, then requiring sga_target, shows that both the
        // block and the ALTER SYSTEM line were read.
        assertTrue(d.awaitNonRoot("printparameters", "processes = 300", 30).toString().contains("sga_target = 2G"));
        // The parameter block ended the file; the tail goes on to the lines written after it.
        append(alert, iso(), "Instance shutdown complete (OS id: 78)");
        d.awaitNonRoot("printshutdowns", "Instance shutdown complete (OS id: 78)", 30);

        List<String> events = d.nonRoot("printevents:-since 1h");
        // Each pair is a print command and a substring that must occur exactly once, both in that
        // command's reply and in printevents.
        String[][] expected = { { "printstartups", "(OS id: 77)" }, { "printshutdowns", "(OS id: 78)" }, { "printerrors", "ORA-01555" },
            { "printadrincidents", "Incident details in" }, { "printclustereviction", "CRS-1632" }, { "printclusterreconfig", "CRS-1601" } };
        for (String[] e : expected) {
            assertEquals(e[0], 1, InventoryTest.count(d.nonRoot(e[0]), e[1]));
            assertEquals(e[1], 1, InventoryTest.count(events, e[1]));
        }
        assertEquals(0, InventoryTest.count(events, "nothing to see here"));
        // An empty generic-event list shows that no line fell through to the generic case.
        assertEquals("[DONE]", d.nonRoot("printgenericevent").toString());
        String sep = "_TFAARGSEP_";
        // Arguments are separated by _TFAARGSEP_; the db_param record for sga_target must hold 2G.
        assertTrue(d.nonRoot("indexSearch:-local" + sep + "-json" + sep + "{\"data_type\":\"db_param\",\"name\":\"sga_target\"}").get(0)
            .contains("\"value\":\"2G\""));
        // The dated line after a parameter block is read as a date: the error under it keeps its own time.
        String block = iso();
        // A pause over one second makes the two stamps differ, so the error's time shows which
        // stamp it got.
        Thread.sleep(1100);
        String at = iso();
        append(alert, block, "System parameters with non-default values:", "  open_cursors             = 400", at, "ORA-01653: unable to extend");
        String stamp = java.util.Date.from(java.time.Instant.parse(at)).toString();
        // printerrors lines read time!file!message; the time must be the stamp just above the
        // error line, formatted by Date.toString.
        assertTrue(d.awaitNonRoot("printerrors", "ORA-01653", 30).toString().contains(stamp + "!" + alert + "!ORA-01653"));

        // The cluster alert log tail ends at a stack shutdown and is started again for the lines after it.
        append(crsAlert, ymd() + " [OHASD(1)]CRS-5822: Agent disconnected from server.");
        // Leaves a pause between the shutdown line and the next append.
        Thread.sleep(3000);
        append(crsAlert, ymd() + " [OCSSD(1)]CRS-1632: Node node3 is being removed from the cluster in cluster incarnation 4");
        // Exactly one node3 eviction: the line after the restart is read once, not twice.
        assertEquals(1, InventoryTest.count(d.awaitNonRoot("printclustereviction", "Node node3", 60), "Node node3"));
    }
}
