/*
 * Builds two network namespaces joined by a veth pair and runs one daemon per node inside its
 * namespace, under its own host name. Every client is also started there, and each client is this
 * class's main. lay sets up the network and hosts files and starts node 0. It then gives node 1
 * node 0's key stores, port list and rewritten SSL settings, starts node 1 and adds it to node 0
 * as a host. The test copies tagged files from node 0 and runs a tool on node 1 through node 0, on
 * both ports. stop ends the daemons and removes the namespaces; the setup needs the rights to
 * create namespaces and to write under /etc/netns.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.SocketManager;

/**
 * Two nodes on this machine, each daemon (and each client of it) in a network and UTS namespace of its own, joined by a
 * veth pair; the names resolve through /etc/netns/<ns>/hosts. A tagged file copied from one node reaches the other
 * whole, and a command runs on the other node with its output back.
 */
public class TagCopyTest {
    /**
     * NS[i] and NODE[i] belong together as the namespace and the host name of node i; the hosts
     * files map each name to its end of the veth pair.
     */
    private static final String[] NS = {"tfcopy1", "tfcopy2"}, NODE = {"tfcopya", "tfcopyb"};
    /**
     * The fixtures give each node's home, data and fixture folders; the daemons' processes are
     * kept here so that stop can end them.
     */
    private static final DaemonFixture[] nodes = new DaemonFixture[2];
    private static final Process[] daemons = new Process[2];

    /**
     * Merges stderr into stdout and reads the output to its end before waiting, so the pipe never
     * fills; a non-zero exit throws with that output.
     */
    private static void sh(String cmd) throws Exception {
        Process p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(cmd + ": " + out);
    }

    /** Runs a main of the built classes in node i's namespace, under its host name. */
    private static Process inNode(int i, String main, String... args) throws Exception {
        // ip netns exec enters the namespace and unshare --uts gives it a private host name. sh
        // sets that name from $0 (NODE[i]) and then execs java with $@, so the name change stays
        // inside that namespace and the process started ends up as the JVM running the built
        // classes.
        List<String> cmd = new ArrayList<String>(Arrays.asList("ip", "netns", "exec", NS[i], "unshare", "--uts", "sh", "-c",
            "hostname \"$0\" && exec \"$@\"", NODE[i], System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), main));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // The daemon and the clients both find the node's user home through ORA_TFA_USER_HOME.
        pb.environment().put("ORA_TFA_USER_HOME", nodes[i].dir.getPath());
        // Clients keep their output on the pipe for ask to read. The daemon's output goes to
        // daemon.out in the node's folder, since nothing reads its pipe.
        return main.equals(TagCopyTest.class.getName()) ? pb.start() : pb.redirectOutput(new File(nodes[i].dir, "daemon.out")).start();
    }

    /** A client of node i: "root" or "nonroot" and one command; the reply lines. */
    private static List<String> ask(int i, String port, String command) throws Exception {
        // main gets three arguments: the node's home, the port kind and the command.
        Process p = inNode(i, TagCopyTest.class.getName(), nodes[i].home.getPath(), port, command);
        List<String> lines = new ArrayList<String>();
        // Reading to the end of the stream returns only once the client has exited or closed its
        // output; the 60 s wait below then only checks that it ended.
        for (String l : new String(p.getInputStream().readAllBytes()).split("\n")) {
            if (!l.contains("org.apache.logging.log4j")) lines.add(l); // log4j's own status lines
        }
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return lines;
    }

    /** The client run in a node: prints the reply lines of one command. */
    public static void main(String[] a) throws Exception {
        // a[0] is the node's home, and its data folder holds the port files and SSL settings this
        // client reads.
        File data = new File(a[0], "data");
        // Commands are sent as "host:command" using the host name this namespace reports, which
        // inNode set to NODE[i].
        String host = new oracle.rat.tfa.entity.Host().getHostname().trim();
        PrintWriter out = new PrintWriter(System.out, true);
        if (a[1].equals("nonroot")) {
            // On the non-root route the port comes from NonRootport.txt. The value
            // processCommandFromReceiver returns is printed after whatever it has written to out.
            oracle.rat.tfa.util.Properties.dataDir = data.getPath();
            out.println(CommandLine.processCommandFromReceiver(out, host + ":" + a[2], a[0], Files.readString(new File(data, "internal/NonRootport.txt").toPath()).trim()));
        } else {
            // On the root route a TLS socket is opened to the port in port.txt, with the client
            // certificate and the decrypted trust store password from ssl.properties. One command
            // line is sent, and every reply line is echoed until the daemon closes the connection.
            java.util.Properties ssl = new java.util.Properties();
            try (FileInputStream in = new FileInputStream(new File(data, "internal/ssl.properties"))) {
                ssl.load(in);
            }
            int port = Integer.parseInt(Files.readString(new File(data, "internal/port.txt").toPath()).trim());
            try (SSLSocket s = SocketManager.getSecureSocketConnection(host, port, ssl.getProperty("clientCert"),
                EncryptionUtil.decrypt(ssl.getProperty("clientTrustStorePass")))) {
                new PrintWriter(s.getOutputStream(), true).println(host + ":" + a[2]);
                BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
                for (String l; (l = r.readLine()) != null; ) out.println(l);
            }
        }
        // Exits at once, so threads left running by the client code cannot keep the JVM alive and
        // stall ask's wait.
        System.exit(0);
    }

    /**
     * Polls checkTFAMain on the root port every 500 ms; t below 60 allows about 60 tries, roughly
     * 30 s plus each client's start-up. The check fails early if the daemon process has died.
     */
    private static void start(int i) throws Exception {
        daemons[i] = inNode(i, "oracle.rat.tfa.TFAMain", nodes[i].home.getPath());
        for (int t = 0; !ask(i, "root", "checkTFAMain").contains("CheckOK"); t++) {
            assertTrue("node " + NODE[i] + " did not answer", t < 60 && daemons[i].isAlive());
            Thread.sleep(500);
        }
    }

    @BeforeClass
    public static void lay() throws Exception {
        // Removes namespaces and hosts files left by an earlier run, which would otherwise make ip
        // netns add fail.
        unlay();
        // Each end of the veth pair goes into one namespace with a /30 address, and loopback is
        // brought up in both. Any failing step stops the && chain and makes sh throw.
        sh("ip netns add " + NS[0] + " && ip netns add " + NS[1] + " && ip link add tfcopyv0 type veth peer name tfcopyv1"
            + " && ip link set tfcopyv0 netns " + NS[0] + " && ip link set tfcopyv1 netns " + NS[1]
            + " && ip -n " + NS[0] + " addr add 10.231.9.1/30 dev tfcopyv0 && ip -n " + NS[1] + " addr add 10.231.9.2/30 dev tfcopyv1"
            + " && for n in " + NS[0] + " " + NS[1] + "; do ip -n $n link set lo up; done"
            + " && ip -n " + NS[0] + " link set tfcopyv0 up && ip -n " + NS[1] + " link set tfcopyv1 up");
        for (int i = 0; i < 2; i++) {
            // ip netns exec uses /etc/netns/<ns>/hosts in place of /etc/hosts, so both node names
            // resolve inside each namespace.
            new File("/etc/netns/" + NS[i]).mkdirs();
            Files.write(new File("/etc/netns/" + NS[i], "hosts").toPath(),
                ("127.0.0.1 localhost\n10.231.9.1 " + NODE[0] + "\n10.231.9.2 " + NODE[1] + "\n").getBytes());
            // Only the fixtures are made here; the daemons are started by start(i), inside the
            // namespaces.
            nodes[i] = new DaemonFixture("tagcopy-" + NODE[i]);
        }
        // Node 0 starts first so that its key stores, port list and SSL settings exist to be
        // copied.
        start(0);
        // The second node trusts the first one's keys and listens on the same port.
        DaemonFixture a = nodes[0], b = nodes[1];
        for (String f : new String[] {"server.jks", "client.jks", "internal/usableports.txt"}) {
            Files.copy(new File(a.data, f).toPath(), new File(b.data, f).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // ssl.properties names paths under node 0's data folder; they are rewritten to node 1's
        // folder so node 1 loads its own copies.
        Files.write(new File(b.data, "internal/ssl.properties").toPath(), a.read("internal/ssl.properties").replace(a.data.getPath(), b.data.getPath()).getBytes());
        start(1);
        // Node 0 must accept node 1 as a host before any cross-node command can run.
        assertEquals(List.of("SUCCESS"), ask(0, "root", "addhost:" + NODE[1]));
    }

    private static void unlay() throws Exception {
        // Errors are discarded and the chain ends with true, so sh never throws here, even when
        // nothing exists yet.
        for (String n : NS) sh("ip netns del " + n + " 2>/dev/null; rm -rf /etc/netns/" + n + "; true");
    }

    @AfterClass
    public static void stop() throws Exception {
        for (int i = 0; i < 2; i++) {
            // A node whose start never ran has no process to stop.
            if (daemons[i] == null) continue;
            // Stop is requested through runstatus.txt; a daemon still running after 90 s is
            // killed.
            Files.write(new File(nodes[i].data, "internal/runstatus.txt").toPath(), "stop\n".getBytes());
            if (!daemons[i].waitFor(90, TimeUnit.SECONDS)) daemons[i].destroyForcibly();
        }
        unlay();
    }

    @Test
    public void taggedFileReachesTheOtherNodeWholeAndCommandsRunThere() throws Exception {
        // The fixed seed gives the same 300000 bytes on every run.
        byte[] body = new byte[300000];
        new Random(7).nextBytes(body);
        for (String[] c : new String[][] {{"root", "x.bin"}, {"nonroot", "y.bin"}}) {
            Files.write(new File(nodes[0].data, "repository/" + c[1]).toPath(), body);
            // The copy is asked of node 0 on each port in turn, each time with a different file
            // name, so the second check cannot pass on the first copy.
            assertEquals("DONE", ask(0, c[0], "copytagfile:repofile-TAG-" + c[1] + ":" + NODE[1]).get(0));
            File copy = new File(nodes[1].data, "repository/" + c[1]);
            // The copy arrives asynchronously, so the file is polled up to 40 times at 250 ms, 10
            // s in all, until it is as long as the body. The byte comparison then fails on a
            // short, long or altered copy.
            for (int t = 0; t < 40 && copy.length() < body.length; t++) Thread.sleep(250);
            assertArrayEquals(body, Files.readAllBytes(copy.toPath()));
        }

        File tool = new File(nodes[1].home, "ext/mytool/bin/mytool");
        tool.getParentFile().mkdirs();
        // The tool prints its host name and its arguments, so the reply shows that it ran on node
        // 1 and got the text after its name, such as "-x 1".
        Files.write(tool.toPath(), "#!/bin/sh\necho \"mytool ran on $(hostname) with $*\"\n".getBytes());
        tool.setExecutable(true);
        assertEquals(List.of("mytool ran on " + NODE[1] + " with -x 1", "DONE"), ask(0, "nonroot", "executecommandprint:" + NODE[1] + ":tfactlruntool:mytool -x 1"));
        // The same run goes through the root port, with a different argument so the two replies
        // can be told apart.
        assertEquals(List.of("mytool ran on " + NODE[1] + " with 2", "DONE"), ask(0, "root", "executecommandprint:" + NODE[1] + ":tfactlruntool:mytool 2"));
    }
}
