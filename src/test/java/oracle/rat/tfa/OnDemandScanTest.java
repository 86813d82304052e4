/*
 * Two tests against one daemon booted with rtscan=false and one monitored folder holding an alert
 * log with a startup line and an error. action stores startrtscan or stoprtscan as an actionstore
 * request and waits for it to complete. The first test shows runodscan refused while the real-time
 * scanner runs and while odscan is off. The second inventories the folder, scans the alert log on
 * demand and reads back the events found. JUnit's order is not fixed here, so each test leaves the
 * scanner stopped and odscan on.
 */
package oracle.rat.tfa;

import static oracle.rat.tfa.InventoryTest.count;
import static oracle.rat.tfa.InventoryTest.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With no real-time scan at boot: the scanner started and stopped by its actions, the refusals of
 * runodscan while it runs or when odscan is off, and the on-demand scan of an inventoried alert log.
 */
public class OnDemandScanTest {
    private static DaemonFixture d;
    private static File alert;

    @BeforeClass
    public static void start() throws Exception {
        d = new DaemonFixture("odscan");
        File db = new File(d.dir, "logs/diag/rdbms/sales/sales1/trace");
        String iso = RealTimeScanTest.iso();
        // Each entry has its own timestamp line, giving one startup and one error event for the
        // scan to find.
        alert = write(new File(db, "alert_sales1.log"), iso, "Starting ORACLE instance (normal)", iso, "ORA-01555: snapshot too old");
        d.append("tfa_directories.txt", "RDBMS_DIAGDEST=" + db).append("internal/config.properties", "rtscan=false");
        d.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (d != null) d.stop();
    }

    /** Stores an action as a peer does (actionstore) and waits until it is complete. */
    static void action(String name) throws Exception {
        String done = name + "!" + d.host + "!tfactl!COMPLETE";
        long before = count(d.nonRoot("printactions"), done);
        // Success here means only that the action was stored; completion is awaited through
        // printactions.
        assertEquals("SUCCESS", d.nonRoot("actionstore:" + name + ":tfactl:REQUESTED:false:null:-").get(0));
        // Polls every 500 ms for up to 60 s for one more COMPLETE line for this action name.
        for (int i = 0; i < 120 && count(d.nonRoot("printactions"), done) == before; i++) Thread.sleep(500);
        assertEquals(name, before + 1, count(d.nonRoot("printactions"), done));
    }

    @Test
    public void realTimeScanActionsAndRefusalsOfTheOnDemandScan() throws Exception {
        action("startrtscan");
        // While the real-time scanner runs, an on-demand scan is refused with a reason line and
        // FAILED.
        assertEquals(Arrays.asList("Real Time scan is running", "FAILED"), d.nonRoot("runodscan:" + alert));
        // Stopped before odscan is switched off, so the next refusal can only come from
        // odscan=false.
        action("stoprtscan");
        d.root("setconfig:odscan=false");
        assertEquals(Arrays.asList("On Demand Scan is disabled", "FAILED"), d.nonRoot("runodscan:" + alert));
        // Turned back on so onDemandScanFindsTheEventsOfTheAskedFile can run in either order.
        d.root("setconfig:odscan=true");
    }

    @Test
    public void onDemandScanFindsTheEventsOfTheAskedFile() throws Exception {
        // The scan targets an inventoried file, so a full inventory must complete first.
        InventoryTest.runInventory(d);
        assertEquals("SUCCESS", d.nonRoot("runodscan:" + alert).get(0));
        d.awaitNonRoot("printactions", "runodscan!" + d.host + "!tfactl!COMPLETE", 60);
        assertEquals(1, count(d.nonRoot("printstartups"), "Starting ORACLE instance (normal)"));
        assertEquals(1, count(d.nonRoot("printerrors"), "ORA-01555: snapshot too old"));
        // After the scan, parseevents has no entries to list beyond DONE.
        assertEquals(Arrays.asList("DONE"), d.nonRoot("parseevents"));
    }
}
