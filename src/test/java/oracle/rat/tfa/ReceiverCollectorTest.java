/*
 * Runs a receiver daemon and a collector daemon in the two network namespaces laid by
 * NodeFixture.net and checks registration, real-time streaming, collection transfer, producer
 * control and key checks between them. startNodes keeps a fixed order: the receiver starts and its
 * port is read, the collector is registered on it, then the collector takes the receiver's keys
 * and ports, builds its inventory, stops, registers the receiver and starts again. Tests run in
 * name order because c_ removes the registration the others rely on. When namespaces cannot be
 * made, the whole class is skipped.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import oracle.rat.tfa.util.EncryptionUtil;

/**
 * A receiver (RUN_MODE=receiver) and a collector, each in a network and UTS namespace of its own: the
 * collector is registered on the receiver (addcollector) and the receiver on the collector
 * (TFAReceiverManager -a), polls it, streams its alert log and sends its collections there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReceiverCollectorTest {
    private static final String[] NS = {"tfa27r", "tfa27c"}, NAMES = {"tfrecv", "tfcoll"};
    /**
     * The plain key: the receiver reads it from the store file, TFAReceiverManager gets it
     * encrypted, and receiver() sends it in the handshake.
     */
    private static final String KEY = "collector-secret";
    private static NodeFixture r, c;
    private static int port;
    private static File alert;

    @BeforeClass
    public static void startNodes() throws Exception {
        // net clears leftovers first and returns false on any failure, so Assume skips the class
        // rather than failing it.
        Assume.assumeTrue("ip netns is not possible here", NodeFixture.net(NS, NAMES));
        r = new NodeFixture("receiver", false, NS[0], NAMES[0]);
        r.append("tfa_setup.txt", "RUN_MODE=receiver");
        DaemonFixture.osUser("tfatest");
        // An allowed user, used in c_ to show that being allowed still does not give the collector
        // key.
        r.append("internal/allowed_users.txt", "tfatest");
        // Points the receiver's repository at rrepo, the folder arrives reads.
        rconfig(r, "r.repository=" + new File(r.data, "rrepo"));
        r.start();
        port = Integer.parseInt(new String(Files.readAllBytes(new File(r.home, "receiver/internal/rport.txt").toPath())).trim());
        // The client's key for this collector, as the receiver reads it.
        File store = new File(r.home, "." + System.getProperty("user.name") + "/collectorkey.store");
        store.getParentFile().mkdirs();
        Files.write(store.toPath(), (NAMES[1] + "=" + KEY + "\n").getBytes());
        // Arguments are ~-separated key=value pairs; the reply must name the receiver host and its
        // port.
        List<String> added = r.nonRoot("addcollector:x~collector=" + NAMES[1] + "~roption=y.manual~ctype=collector");
        assertTrue(added.toString(), added.contains("PORT:" + NAMES[0] + ":" + port));

        // trust copies the receiver's key stores and ports before the collector's first start.
        c = new NodeFixture("collector", false, NS[1], NAMES[1]).trust(r);
        c.append("tfa_setup.txt", "RUN_MODE=collector");
        rconfig(c, "");
        alert = new File(c.dir, "logs/diag/rdbms/orcl/orcl1/trace/alert_orcl1.log");
        alert.getParentFile().mkdirs();
        Files.write(alert.toPath(), "2026-01-01T00:00:00.000+00:00\nStarting ORACLE instance\n".getBytes());
        c.start();
        assertTrue(c.nonRoot("adddirectory:" + new File(c.dir, "logs")).get(0).startsWith("SUCCESS"));
        c.nonRoot("runinventory");
        // At most 30 polls one second apart; setup goes on even if the inventory never reports
        // COMPLETE.
        for (int i = 0; i < 30 && !c.nonRoot("printinvrunstat").get(0).contains("COMPLETE"); i++) Thread.sleep(1000);
        // The receiver is registered while the collector is down; its next start starts the polling thread.
        assertTrue(c.stop());
        // Launched inside the collector's namespace while its daemon is down; the key is passed
        // encrypted.
        Process add = c.launch("oracle.rat.tfa.TFAReceiverManager", c.home.getPath(), "-a", NAMES[0], NAMES[1], "" + port, EncryptionUtil.encrypt(KEY));
        // waitFor returns false after 60 seconds, which fails the setup.
        assertTrue(add.waitFor(60, TimeUnit.SECONDS));
        // The receiver asks the collector's cluster to start its producer; the polling thread fetches it.
        assertEquals("SUCCESS", r.root("storeaction:" + NAMES[0] + "~action_name=tfar_tfacluster_resetoosmonitor~run_mode=Receiver~action_args=x").get(0));
        c.start();
    }

    private static void rconfig(DaemonFixture d, String line) throws Exception {
        new File(d.data, "receiver/internal").mkdirs();
        // Both nodes get settings that send collections and real-time data and mark the quota not
        // full; line is empty for the collector.
        d.append("receiver/internal/rconfig.properties", line + "\nr.send.collections=true\nr.send.data.realtime=true\nr.disk.quota.full=false");
    }

    @AfterClass
    public static void stopNodes() throws Exception {
        // Stops the collector before the receiver; &= records any daemon that had to be killed,
        // and unnet runs even if a stop throws.
        boolean stopped = true;
        try {
            for (NodeFixture n : new NodeFixture[] {c, r}) {
                if (n != null) stopped &= n.stop();
            }
        } finally {
            NodeFixture.unnet(NS);
        }
        assertTrue("both daemons stop", stopped);
    }

    /**
     * Speaks as collector NAMES[1]; the first reply line is the handshake answer, so a command's
     * reply starts at index 1.
     */
    private static List<String> receiver(String key, String command) throws Exception {
        return c.receiver(NAMES[0], port, NAMES[1], key, NAMES[1] + ":" + command);
    }

    /** Waits up to s seconds for a file of the receiver's folder for this collector to hold text. */
    private static boolean arrives(String path, String text, int s) throws Exception {
        File f = new File(r.data, "rrepo/receiver/" + NAMES[0] + "/clients/" + NAMES[1] + "/" + path);
        // Sleeps one second after each failed check, so s checks take about s seconds; an empty
        // text only needs the file to exist.
        for (int i = 0; i < s; i++, Thread.sleep(1000)) {
            if (f.isFile() && new String(Files.readAllBytes(f.toPath())).contains(text)) return true;
        }
        return false;
    }

    private static void log(String line) throws Exception {
        Files.write(alert.toPath(), (line + "\n").getBytes(), StandardOpenOption.APPEND);
    }

    @Test
    public void a_registeredCollectorPollsAndStreams() throws Exception {
        assertEquals(NAMES[0], c.nonRoot("printreceivers").get(0));
        assertTrue(c.nonRoot("printrobjects:show").contains("Receiver Object : " + NAMES[0] + "~group=" + NAMES[0] + "~load=0~port=" + port));
        assertTrue(r.nonRoot("printcollectors:true").get(0).startsWith(NAMES[1] + "!tfacluster!"));
        assertEquals("Host Name:" + NAMES[0] + "," + port, r.nonRoot("printhostsandport").get(0));

        // Every character outside letters, digits, dot, underscore and hyphen becomes _, so
        // /a/b.log is stored as _a_b.log.
        String realtime = "realtime/" + alert.getPath().replaceAll("[^A-Za-z0-9._-]", "_");
        boolean streamed = false;
        // A new line each round with 3 seconds to arrive, up to 20 rounds, since streaming may
        // begin only after a delay.
        for (int i = 0; i < 20 && !streamed; i++) {
            log("ORA-00600: streamed line " + i);
            streamed = arrives(realtime, "streamed line", 3);
        }
        assertTrue("new alert log lines reach the receiver", streamed);
        assertTrue(receiver(KEY, "jsonsearch:x~query::{\"data_type\":\"rt\",\"msg\":\"streamed line\"}").get(1).contains("ORA-00600"));

        // A full disk quota stops the producer: the lines wait until the quota is available again.
        c.root("diskQuotaFull:" + NAMES[1]);
        log("ORA-00700: held line");
        assertTrue(!arrives(realtime, "held line", 8));
        c.root("diskQuotaAvailable:" + NAMES[1]);
        log("ORA-00701: next line");
        assertTrue(arrives(realtime, "held line", 15));
    }

    @Test
    public void b_collectionIsSentAndProcessed() throws Exception {
        // The tag names the receiver's folder <collector>.rtag, where TFA.txt must appear.
        c.root("startdiagcollection:-since 1h -node local -tag rtag -z rtag.zip -logid 20260101000000");
        assertTrue(arrives(NAMES[1] + ".rtag/TFA.txt", "", 60));
        List<String> found = receiver(KEY, "jsonsearch:x~query::{\"index\":\"metadata\",\"collection\":\"" + NAMES[1] + ".rtag\",\"source_file\":\"TFA.txt\"}");
        assertEquals("OK", found.get(0));
        assertTrue(found.get(1), found.get(1).contains("TFA.txt"));
        // After processbug, a bugfile search finds the processed file as collection tfa.txt.
        assertEquals("DONE", receiver(KEY, "processbug:x~processbug=tfa.txt~nthreads=2").get(1));
        assertTrue(receiver(KEY, "jsonsearch:x~query::{\"data_type\":\"bugfile\"}").get(1).contains("\"collection\":\"tfa.txt\""));
    }

    @Test
    public void bb_stoppedProducerAnswersStopped() throws Exception {
        // Runs after b_, so the producer is still running before stopproducer.
        assertEquals("Producer status for " + NAMES[1] + " : RUNNING", c.root("getproducerstatus").get(0));
        c.root("stopproducer");
        assertEquals("Producer status for " + NAMES[1] + " : STOPPED", c.root("getproducerstatus").get(0));
    }

    @Test
    public void c_wrongKeyIsRefusedAndRemovalUndoesRegistration() throws Exception {
        // A wrong key and an unregistered identity are each refused on the first handshake line.
        assertEquals("FAILED - Collector server session authetication failed", receiver("not-the-key", "getTFARunMode").get(0));
        assertEquals("FAILED - Collector not registered ", c.receiver(NAMES[0], port, "stranger", KEY, "x:getTFARunMode").get(0));
        assertEquals("TFA_RUN_MODE:receiver", receiver(KEY, "getTFARunMode").get(1));
        // The collector's key goes to the daemon's own user, not to any permitted user.
        assertTrue(r.nonRoot("getcollectorkey:" + NAMES[1]).get(0).startsWith(NAMES[1] + ":"));
        assertFalse(r.session("tfatest", "getcollectorkey:" + NAMES[1]).toString().contains(NAMES[1] + ":"));

        // Removing the receiver on the collector also clears the collector on the receiver: both
        // lists hold only DONE.
        assertEquals("SUCCESS", c.nonRoot("removereceiver:" + NAMES[0]).get(0));
        assertTrue(c.nonRoot("printreceivers").equals(List.of("DONE")));
        assertTrue(r.nonRoot("printcollectors:true").equals(List.of("DONE")));
    }
}
