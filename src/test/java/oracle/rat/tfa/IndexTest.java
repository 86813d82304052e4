/*
 * Before the daemon starts, TFAIndexer.main runs in its own JVM and indexes two records from a
 * JSON file into the home's output/index, with indexRecoveryMode restore and rtscan off in
 * config.properties. The tests add records with indexElement, search with indexSearch on both
 * ports, read metadata and the API version, and check error replies. The last test kills the
 * daemon, damages the index on disk and expects the next write to restore a record from before a
 * clean restart and one from after it.
 */
package oracle.rat.tfa;

import static oracle.rat.tfa.InventoryTest.count;
import static oracle.rat.tfa.InventoryTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The index commands on the daemon's ports, TFAIndexer.main, and the restore of a corrupt index
 * from its backup and redo log (indexRecoveryMode restore).
 */
public class IndexTest {
    /**
     * JSON values hold colons, so the parts inside an index command are joined with SEP instead.
     */
    private static final String SEP = "_TFAARGSEP_";
    private static DaemonFixture d;

    @BeforeClass
    public static void start() throws Exception {
        d = new DaemonFixture("index");
        d.append("internal/config.properties", "indexRecoveryMode=restore").append("internal/config.properties", "rtscan=false");
        File json = write(new File(d.dir, "records.json"), "{\"data_type\":\"event\",\"event_id\":\"cli_test\",\"name\":\"cli one\"}",
            "{\"data_type\":\"event\",\"event_id\":\"cli_test\",\"name\":\"cli two\"}");
        Process indexer = d.launch("oracle.rat.tfa.index.TFAIndexer", "-tfahome", d.home.getPath(), "-indexloc",
            new File(d.data, "output/index").getPath(), "-jsonFile", json.getPath());
        // The indexer must end within 60 s, so the daemon opens an index already holding both cli
        // records.
        assertTrue(indexer.waitFor(60, TimeUnit.SECONDS));
        d.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (d != null) d.stop();
    }

    static String search(String json) throws Exception {
        // Asks only for the name field of records matching json; the first reply line is the host,
        // _TFAOPSEP_, then a JSON Result array.
        return d.nonRoot("indexSearch:-local" + SEP + "-json" + SEP + json + SEP + "-fields" + SEP + "name").get(0);
    }

    /** Adds a record with indexElement and waits until a search finds it. */
    static void element(String name) throws Exception {
        assertEquals(Arrays.asList("DONE"), d.nonRoot("indexElement:-json" + SEP + "{\"data_type\":\"event\",\"event_id\":\"elem\",\"name\":\"" + name + "\"}"));
        // awaitNonRoot repeats the search for up to 20 s until the name appears, and count for
        // that name must then give exactly 1, so a duplicate also fails.
        assertEquals(1, count(d.awaitNonRoot("indexSearch:-local" + SEP + "-json" + SEP + "{\"name\":\"" + name + "\"}", name, 20), name));
    }

    @Test
    public void recordsOfTheIndexerMainAreFound() throws Exception {
        assertEquals(d.host + "_TFAOPSEP_{\"Result\":[{\"name\":\"cli one\"},{\"name\":\"cli two\"}]}", search("{\"event_id\":\"cli_test\"}"));
    }

    @Test
    public void indexElementThenIndexSearch() throws Exception {
        element("added by element");
        assertEquals(d.host + "_TFAOPSEP_{\"Result\":[{\"name\":\"added by element\"}]}", search("{\"data_type\":\"event\",\"name\":\"added by element\"}"));
        // The root-port search names no fields, and its reply must include event_id.
        assertTrue(d.root("indexSearch:-local" + SEP + "-json" + SEP + "{\"name\":\"added by element\"}").get(0).contains("\"event_id\":\"elem\""));
        assertTrue(d.nonRoot("indexMetadata:showdatatypes").get(0).contains("\"event\""));
        assertTrue(d.nonRoot("indexMetadata:showfields" + SEP + "event").get(0).contains("\"event_id\""));
        assertEquals(Arrays.asList("19.3.1.0.0", "DONE"), d.nonRoot("getAPIResult:version"));
    }

    @Test
    public void recordWithAnArrayInsideAnArrayElementIsFound() throws Exception {
        assertEquals(Arrays.asList("DONE"), d.nonRoot("indexElement:-json" + SEP + "{\"data_type\":\"event\",\"event_id\":\"elem2\",\"name\":\"nested array\",\"list\":[{\"a\":[\"x\"]},{\"b\":\"y\"}]}"));
        assertEquals(1, count(d.awaitNonRoot("indexSearch:-local" + SEP + "-json" + SEP + "{\"name\":\"nested array\"}", "nested array", 20), "nested array"));
    }

    @Test
    public void emptyOrMalformedRequestsAreAnsweredWithTheirError() throws Exception {
        // An empty query gives an empty Result with an Error, and cut-off JSON a Malformed error;
        // an unknown indexMetadata option ends in FAIL, while an unknown API ends in DONE.
        assertTrue(search("{}").endsWith("{\"Result\":[],\"Error\":\"Empty query: {}\"}"));
        assertTrue(search("{\"name\":").contains("\"Error\":\"Malformed JSON query"));
        assertEquals(Arrays.asList("Invalid indexMetadata option : bogus", "FAIL"), d.nonRoot("indexMetadata:bogus"));
        assertEquals(Arrays.asList("Unknown API : bogus", "DONE"), d.nonRoot("getAPIResult:bogus"));
    }

    @Test
    public void corruptIndexIsRestoredFromItsBackupAndRedoLog() throws Exception {
        element("before backup");
        assertTrue(d.stop()); // a stop takes no backup; the redo log goes on across the restart
        d.start();
        element("in redo log");
        // Killed without the stop file, and waited for before the index files are changed.
        d.process().destroyForcibly().waitFor();
        // Needs at least one segments_ file; the first one listed is changed.
        File[] segments = new File(d.data, "output/index").listFiles((dir, n) -> n.startsWith("segments_"));
        byte[] b = Files.readAllBytes(segments[0].toPath());
        // XOR with 0xff flips all eight bits of the byte 20 from the end, damaging the file while
        // keeping its length.
        b[b.length - 20] ^= 0xff;
        Files.write(segments[0].toPath(), b);
        d.start();
        element("after restart"); // the next write finds the index corrupt and restores it
        List<String> found = d.nonRoot("indexSearch:-local" + SEP + "-json" + SEP + "{\"event_id\":\"elem\"}");
        // Each record must be found exactly once, so a restore that loses the redo log or replays
        // it twice fails.
        assertEquals(found.toString(), 1, count(found, "before backup"));
        assertEquals(1, count(found, "in redo log"));
    }
}
