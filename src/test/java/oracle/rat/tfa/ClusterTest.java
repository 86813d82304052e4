/*
 * Runs two daemons in separate ip netns namespaces and drives the cluster mostly from node a. It
 * checks commands whose replies include both nodes, a peer on a's port whose key a refuses, a
 * collection that copies b's zip back to a, and a node leaving and then going down. Assume skips
 * the whole class where the namespaces cannot be made. a and b are static, and c removes b from
 * the cluster, so the order of the tests matters.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two nodes' daemons, each in a network and UTS namespace of its own, registered with each other: the
 * commands that fan out to the other node, a cluster collection pulled to the asking node, a node that
 * leaves and a node that is down.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterTest {
    /**
     * Paired by index: node a runs in NS[0] with host name NAMES[0], and b in NS[1] with NAMES[1].
     */
    private static final String[] NS = {"tfa26a", "tfa26b"}, NAMES = {"tfnode", "tfnode-b"};
    private static NodeFixture a, b;

    @BeforeClass
    public static void startNodes() throws Exception {
        // A false assumption makes JUnit skip the class instead of failing it.
        Assume.assumeTrue("ip netns is not possible here", NodeFixture.net(NS, NAMES));
        a = new NodeFixture("cluster-a", false, NS[0], NAMES[0]);
        a.start();
        // b is built with trust(a) before it starts; a then registers b by name, and its first
        // reply line must be SUCCESS.
        b = new NodeFixture("cluster-b", false, NS[1], NAMES[1]).trust(a);
        b.start();
        assertEquals("SUCCESS", a.root("addhost:" + NAMES[1]).get(0));
    }

    @AfterClass
    public static void stopNodes() throws Exception {
        boolean stopped = true;
        try {
            // b stops before a. The null checks cover a setup that failed midway, and &= keeps
            // stopping the rest after a failure.
            for (NodeFixture n : new NodeFixture[] {b, a}) {
                if (n != null) stopped &= n.stop();
            }
        } finally {
            // The namespaces are removed even if a stop throws; the combined result is asserted
            // only after that.
            NodeFixture.unnet(NS);
        }
        assertTrue("both daemons stop", stopped);
    }

    /** The lines of a reply that start with each node's name in turn, as prefix + name + suffix. */
    private static void fromBoth(List<String> reply, String prefix, String suffix) {
        // Each name must begin some line as prefix + name + suffix. For example, "CheckOK!" +
        // "tfnode" + "!" matches "CheckOK!tfnode!…" but not a line for tfnode-b.
        for (String n : NAMES) {
            assertTrue(n + " in " + reply, reply.stream().anyMatch(l -> l.startsWith(prefix + n + suffix)));
        }
    }

    @Test
    public void a_commandsFanOutToBothNodes() throws Exception {
        // b lists both hosts in this order, then DONE.
        assertEquals(List.of("Host Name : " + NAMES[0], "Host Name : " + NAMES[1], "DONE"), b.root("printhosts"));
        fromBoth(a.root("checkTFAStatus:"), "CheckOK!", "!");

        File logs = new File(a.dir, "logs");
        logs.mkdirs();
        Files.write(new File(logs, "cluster_app.log").toPath(), "2026-01-01 00:00:00 started\n".getBytes());
        // The directory is added on all nodes, so both inventories list the log file.
        assertTrue(a.nonRoot("adddirectory:" + logs + ":-node all").get(0).startsWith("SUCCESS"));
        fromBoth(a.nonRoot("printdirectories::::all"), "", "!" + logs + "!");
        assertEquals("SUCCESS", a.nonRoot("runinventory:-c").get(0));
        List<String> inventory = null;
        // Polls up to 30 s until the inventory reply has at least three lines.
        for (int i = 0; i < 30 && (inventory = a.nonRoot("printinventory:all")).size() < 3; i++) Thread.sleep(1000);
        fromBoth(inventory, "", "!" + logs + File.separator + "cluster_app.log!");
        fromBoth(a.root("printinvrunstat"), "", "!COMPLETE!");

        // The change is set on both nodes, and b's own config file must then hold it.
        fromBoth(a.root("setconfig:maxcorefilesize=30:1"), "Successfully set maxcorefilesize=30 in ", "");
        fromBoth(a.nonRoot("printconfig:node=all~name=all"), "host=", "!");
        assertTrue(b.read("internal/config.properties").contains("maxcorefilesize=30"));
        List<String> repositories = a.root("printrepository");
        for (String n : NAMES) assertTrue(repositories.toString(), repositories.stream().anyMatch(l -> l.contains("!" + n + "!OPEN!")));
        // a's own record is walked first; the request for b's repository still reaches b on both ports
        assertTrue(a.root("printrepository:" + NAMES[1]).stream().anyMatch(l -> l.contains("!" + NAMES[1] + "!OPEN!")));
        assertTrue(a.nonRoot("printrepository:" + NAMES[1]).stream().anyMatch(l -> l.contains("!" + NAMES[1] + "!OPEN!")));
        a.root("blackout:add -targettype DATABASE -target orcl -timeout 1h -c");
        // b prints the target name upper-cased.
        assertTrue(b.root("blackout:print").get(0).startsWith("DATABASE!ORCL!ALL!"));
        // With -all, each node's lines begin with its name followed by _TFAOPSEP_.
        fromBoth(a.root("indexSearch:-all_TFAARGSEP_-json_TFAARGSEP_{\"data_type\":\"event\"}"), "", "_TFAOPSEP_");

        String port = a.read("internal/port.txt").trim();
        // a pushes its own port to b, whose port mapping file must then contain the pair.
        a.root("updateportmapping:" + NAMES[0] + ":" + port);
        assertTrue(b.read("internal/portmapping.txt").contains(NAMES[0] + ":" + port));
    }

    /** A peer that a does not trust: a TLS server with a key of its own on the root port, at 10.231.8.1 beside a's namespace. */
    @Test
    public void ab_untrustedPeerGetsItsLineAndTheNodesAfterItAnswer() throws Exception {
        // The host end of a veth pair; the other end, in a's namespace, gets the neighbouring /30
        // address.
        String peer = "10.231.8.1";
        NodeFixture.sh("ip link add tfa26x type veth peer name tfa26y netns " + NS[0] + " && ip addr add " + peer + "/30 dev tfa26x && ip link set tfa26x up"
            + " && ip -n " + NS[0] + " addr add 10.231.8.2/30 dev tfa26y && ip -n " + NS[0] + " link set tfa26y up");
        File store = new File(a.dir, "untrusted.p12");
        char[] pass = "untrusted".toCharArray();
        // keytool creates a fresh RSA key pair in its own store; exit code 0 is required.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(), "-storepass",
            "untrusted", "-alias", "peer", "-keyalg", "RSA", "-dname", "CN=untrusted").inheritIO().start().waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Only key managers are given; null trust managers and random source use the defaults.
        ctx.init(kmf.getKeyManagers(), null, null);
        int port = Integer.parseInt(a.read("internal/port.txt").trim());
        // Listens on a's port number, but on the peer address, with backlog 5.
        try (ServerSocket server = ctx.getServerSocketFactory().createServerSocket(port, 5, InetAddress.getByName(peer))) {
            // Handshakes each connection in turn. When try-with-resources closes the server,
            // accept throws and isClosed ends the loop.
            new Thread(() -> {
                while (!server.isClosed()) {
                    try (SSLSocket s = (SSLSocket) server.accept()) {
                        s.startHandshake();
                    } catch (IOException refused) {
                        // a refuses the key; the next dial is served alike
                    }
                }
            }).start();
            // The peer's name sorts before the other node's, so that node is asked after it.
            a.root("hostsync:" + peer);
            List<String> status = a.nonRoot("checkTFAStatus");
            // The refused peer gets a CheckFAIL line ending in "-", and b still answers CheckOK.
            assertTrue(status.toString(), status.contains("CheckFAIL!" + peer + "!-"));
            assertTrue(status.toString(), status.stream().anyMatch(l -> l.startsWith("CheckOK!" + NAMES[1] + "!")));
        } finally {
            // Removes the peer so that later tests see only the two nodes.
            a.root("deletehostfromnode:" + peer);
        }
    }

    /**
     * Returns an empty string while the log does not exist, so the polling loop can concatenate
     * both logs.
     */
    private static String text(File f) throws Exception {
        return f.isFile() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    @Test
    public void b_clusterCollectionPullsTheRemoteZip() throws Exception {
        File repo = new File(a.data, "repository");
        a.root("startdiagcollection:-since 1h -node all -copy -tag pulled -z pulled.zip -logid 20260101000001");
        a.root("startdiagcollection:-since 1h -node all -copy -tag present -z present.zip -logid 20260101000002");
        // The second collection finds the remote zip already in place: that node is still awaited, not copied.
        File present = new File(repo, "present/" + NAMES[1] + ".present.zip");
        // Waits up to 10 s for the collection directory, then occupies the remote zip's path
        // before the copy.
        for (int i = 0; i < 20 && !present.getParentFile().isDirectory(); i++) Thread.sleep(500);
        Files.write(present.toPath(), "already here".getBytes());

        String pulledLog = "", presentLog = "";
        // Polls up to 150 s until the two logs together hold the completion line twice; (?s) lets
        // .* cross lines.
        for (int i = 0; i < 150 && !(pulledLog + presentLog).matches("(?s).*Completed collection of zip files.*Completed collection of zip files.*"); i++) {
            Thread.sleep(1000);
            pulledLog = text(new File(repo, "pulled/diagcollect_20260101000001_" + NAMES[0] + ".log"));
            presentLog = text(new File(repo, "present/diagcollect_20260101000002_" + NAMES[0] + ".log"));
        }
        for (String n : NAMES) {
            assertTrue(pulledLog, pulledLog.contains("Summary!" + n + "!"));
            assertTrue(presentLog, presentLog.contains("Summary!" + n + "!"));
        }
        File zip = new File(repo, "pulled/" + NAMES[1] + ".pulled.zip");
        // A zip file begins with the bytes PK.
        assertEquals("PK", new String(Files.readAllBytes(zip.toPath()), 0, 2));
        assertTrue(new File(repo, "pulled/" + NAMES[1] + ".pulled.zip.txt").length() > 0);
        assertTrue(new File(repo, "pulled/diagcollect_20260101000001_" + NAMES[1] + ".log").length() > 0);
        assertTrue(new File(repo, "pulled/" + NAMES[0] + ".pulled.zip").length() > 0);
        // After the pull, b no longer has its copy of the collection.
        assertTrue("the node's copy is deleted", !new File(b.data, "repository/pulled").exists());
        // The file written into place was not overwritten by a copy.
        assertEquals("already here", new String(Files.readAllBytes(present.toPath())));
    }

    @Test
    public void c_nodeLeavesAndNodeIsDown() throws Exception {
        // a removes itself from the cluster, leaving b listing only itself.
        a.root("sendselfuninstalltohost");
        assertEquals(List.of("Host Name : " + NAMES[1], "DONE"), b.root("printhosts"));

        // With b down, a's own line comes first and b's line reports CheckFAIL ending in "-".
        assertTrue(b.stop());
        List<String> status = a.root("checkTFAStatus:");
        assertTrue(status.get(0).startsWith("CheckOK!" + NAMES[0] + "!"));
        assertEquals("CheckFAIL!" + NAMES[1] + "!-", status.get(1));
        assertTrue(a.root("printrepository").contains("Connection refused!" + NAMES[1]));

        // a drops b and lists only itself.
        a.root("deletehostfromnode:" + NAMES[1]);
        assertEquals(List.of("Host Name : " + NAMES[0], "DONE"), a.root("printhosts"));
    }
}
