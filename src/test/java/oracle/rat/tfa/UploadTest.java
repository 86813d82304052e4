/*
 * Starts a local upload server process and one daemon whose object storage, wallet and SR upload
 * settings point at that server. The tests upload through the non-root port and compare what the
 * server stored under store with the sources, byte for byte. They run in name order and build on
 * each other. a uploads while the server is up. b stops the server and collects so the uploads
 * fail, then restarts the server and the daemon without object storage settings, so only the
 * pre-authenticated URL uploads are retried. c relies on those settings being gone.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import oracle.rat.tfa.util.TFAWallet;

/** Uploads to object storage, a pre-authenticated URL and a support request, through the stand-in upload server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadTest {
    /**
     * These are shared across the ordered tests; b replaces server and restarts d.
     */
    static DaemonFixture d;
    static Process server;
    static File store, repo;
    static String url;

    @BeforeClass
    public static void start() throws Exception {
        d = new DaemonFixture("upload");
        SampleLogs.lay(d);
        // A free port is found by binding port 0 and closing the socket; the server is then
        // started on that port.
        try (ServerSocket s = new ServerSocket(0)) {
            url = "http://127.0.0.1:" + s.getLocalPort();
        }
        store = new File(d.dir, "uploads");
        server = startServer();
        // The object storage URL, user and wallet location, and the password stored in that
        // wallet, are all written before d.start().
        d.append("internal/config.properties", "oss.url=" + url + "/oss").append("internal/config.properties", "oss.user=ossuser")
            .append("internal/config.properties", "wallet.location=" + d.dir + "/wallet");
        new TFAWallet(d.dir + "/wallet", "walletpw1").addProperty("oss.password", "osspw");
        // SR uploads go to the server's /sr path; the line is appended to install.properties in
        // the home.
        Files.write(new File(d.home, "install.properties").toPath(), ("SR_UPLOAD_URL=" + url + "/sr\n").getBytes(),
            java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        d.start();
        SampleLogs.inventory(d);
        repo = new File(d.data, "repository");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (d != null) d.stop();
        if (server != null) server.destroy();
    }

    private static Process startServer() throws Exception {
        // The port is the text after the last ':' of url, and the server's output file must show
        // "listening" within 30 s.
        Process p = d.launch("standin.UploadServer", url.substring(url.lastIndexOf(':') + 1), store.getPath());
        File out = new File(d.dir, "standin.UploadServer.out");
        SampleLogs.waitFor("upload server", 30, () -> out.exists() && new String(Files.readAllBytes(out.toPath())).contains("listening"));
        return p;
    }

    /** Collects with -par and waits for its upload records; returns them. */
    private static List<String> collectWithPar(String logid, String tag) throws Exception {
        // The collection gets logid and logid followed by the host name; its upload records are
        // keyed by the latter.
        List<String> r = d.nonRoot("startdiagcollection:-node local -tag " + tag + " -z " + tag + " -since 4h -database sales -par " + url
            + "/par/b1/o/ -logid " + logid + ":" + logid + d.host);
        assertEquals("SUCCESS", r.get(r.size() - 1));
        assertTrue(SampleLogs.collected(d, logid + d.host).endsWith("!COMPLETE"));
        // Three records are expected per collection; waiting up to 60 s on that count lets the
        // uploads finish after the reply.
        SampleLogs.waitFor("upload records", 60, () -> uploadRecords(logid + d.host).size() == 3);
        return uploadRecords(logid + d.host);
    }

    private static List<String> uploadRecords(String id) throws Exception {
        // Only lines that begin with the id and '!' are records, which drops other output and the
        // records of other ids.
        return d.nonRoot("printuploads:" + id).stream().filter(l -> l.startsWith(id + "!")).collect(Collectors.toList());
    }

    private static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void a_collectionAndFilesArriveWholeAndStatusShows() throws Exception {
        File note = new File(d.dir, "note.txt");
        Files.write(note.toPath(), "a note for object storage\n".getBytes());
        // A single file is sent to object storage under its own name.
        assertEquals("DONE", d.nonRoot("uploadtooss:" + note).get(0));
        assertArrayEquals(bytes(note), bytes(new File(store, "oss/note.txt")));

        String id = "20991231020202" + d.host;
        List<String> records = collectWithPar("20991231020202", "u1");
        // Each record holds a code of 0 or 200 to 209, followed by UPLOADED.
        for (String r : records) assertTrue(r, r.matches(".*!(0|20\\d)!UPLOADED!.*"));
        String zipName = d.host + ".u1.zip";
        File zip = new File(repo, "u1/" + zipName);
        // The zip made in the repository reaches both the URL path and object storage unchanged.
        assertArrayEquals(bytes(zip), bytes(new File(store, "par/b1/o/" + zipName)));
        assertArrayEquals(bytes(zip), bytes(new File(store, "oss/" + zipName)));
        // The collection's listing on the URL path names the zip.
        assertTrue(new String(bytes(new File(store, "par/b1/o/" + id + "_collections.lst"))).contains("\"fileName\" : \"" + zipName + "\""));
        assertEquals("true", d.nonRoot("uploadstatus:" + id).get(0));
        // An unknown id reports false rather than failing.
        assertEquals("false", d.nonRoot("uploadstatus:nosuchcollection").get(0));
        assertTrue(d.nonRoot("printuploads").containsAll(records));

        // The SR upload reads its user from a wallet in the home, separate from the object storage
        // wallet.
        new TFAWallet(d.home.getPath(), "walletpw2").addProperty("sr.user", "sruser");
        // The SR and the files are separated by '~', and the files from each other by ':'.
        assertEquals("Sucessfully uploaded file - " + zip, d.nonRoot("uploadtomos:3-1234~" + zip + ":" + note).get(0));
        assertArrayEquals(bytes(zip), bytes(new File(store, "sr/3-1234/" + zipName)));
        // The log line checked below also counts the note's 26 bytes: 25 characters and a newline.
        assertArrayEquals(bytes(note), bytes(new File(store, "sr/3-1234/note.txt")));
        // The store logs a request after answering it.
        SampleLogs.waitFor("the SR upload's log line", 10,
            () -> new String(bytes(new File(store, "requests.log"))).contains("PUT /sr/3-1234/note.txt 201 26 bytes user=sruser"));
    }

    @Test
    public void b_retryUploadsOnceTheServerIsBack() throws Exception {
        // Waiting for the server to exit makes the uploads below fail, instead of racing its
        // shutdown.
        server.destroy();
        server.waitFor();
        String id = "20991231020203" + d.host;
        List<String> records = collectWithPar("20991231020203", "u2");
        // With the server down every record is FAILED, and the collection is not reported as
        // uploaded.
        for (String r : records) assertTrue(r, r.contains("!FAILED!"));
        assertEquals("false", d.nonRoot("uploadstatus:" + id).get(0));

        server = startServer();
        // The retry thread's first pass runs at the start; the restarted daemon has no object storage settings.
        assertTrue(d.stop());
        File config = new File(d.data, "internal/config.properties");
        // Drops every oss. line and rewrites the file ending with a newline.
        Files.write(config.toPath(), Files.readAllLines(config.toPath()).stream().filter(l -> !l.startsWith("oss."))
            .collect(Collectors.joining("\n", "", "\n")).getBytes());
        d.start();
        // Of the three records only the two through the URL are counted, and they must reach
        // UPLOADED within 60 s.
        SampleLogs.waitFor("retried uploads", 60, () -> uploadRecords(id).stream().filter(r -> r.contains("!PAR!") && r.contains("!UPLOADED!")).count() == 2);
        // The retried zip on the server matches the repository copy.
        assertArrayEquals(bytes(new File(repo, "u2/" + d.host + ".u2.zip")), bytes(new File(store, "par/b1/o/" + d.host + ".u2.zip")));
        assertEquals("true", d.nonRoot("uploadstatus:" + id).get(0));
    }

    @Test
    public void c_refusals() throws Exception {
        // b removed the oss settings, so object storage uploads are refused.
        assertEquals(List.of("FAILED: Object storage properties are not set", "DONE"), d.nonRoot("uploadtooss:" + d.dir + "/note.txt"));
        // An SR with no files after it is refused.
        assertEquals(List.of("Missing SR/Files arguments", "DONE"), d.nonRoot("uploadtomos:3-1234"));
        File wallet = new File(d.home, "ewallet.p12");
        // Without ewallet.p12 in the home, the SR upload asks for setup instead of uploading.
        Files.deleteIfExists(wallet.toPath());
        assertEquals(List.of("MOS setup needs to be done to use -wallet option", "Run: tfactl setupmos", "DONE"),
            d.nonRoot("uploadtomos:3-1234~" + d.dir + "/note.txt"));
    }
}
