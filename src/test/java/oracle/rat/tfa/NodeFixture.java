package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A daemon on a node of its own: every program of the node (the daemon, launched mains and an agent
 * that runs this node's clients) runs in the network namespace ns with the host name node (a UTS
 * namespace through unshare). {@link #net} lays two such namespaces joined by a veth pair in
 * 10.231.7.0/30, whose names resolve through /etc/netns/ns/hosts; {@link #unnet} removes them.
 */
public class NodeFixture extends DaemonFixture {
    public final String ns, node;
    private Process agent;
    private PrintWriter toAgent;
    private BufferedReader fromAgent;

    public NodeFixture(String name, boolean crs, String ns, String node) throws Exception {
        super(name, crs);
        this.ns = ns;
        this.node = node;
    }

    /** The agent's view: this node's home, already laid. */
    private NodeFixture(File dir) {
        super(dir);
        ns = node = null;
    }

    /** Lays namespaces ns[0], ns[1] holding hosts nodes[0] (10.231.7.1), nodes[1] (10.231.7.2); false when ip netns is impossible. */
    public static boolean net(String[] ns, String[] nodes) {
        try {
            unnet(ns);
            String veth = ns[0] + "v";
            sh("ip netns add " + ns[0] + " && ip netns add " + ns[1] + " && ip link add " + veth + "0 type veth peer name " + veth + "1"
                + " && ip link set " + veth + "0 netns " + ns[0] + " && ip link set " + veth + "1 netns " + ns[1]
                + " && ip -n " + ns[0] + " addr add 10.231.7.1/30 dev " + veth + "0 && ip -n " + ns[1] + " addr add 10.231.7.2/30 dev " + veth + "1"
                + " && for n in " + ns[0] + " " + ns[1] + "; do ip -n $n link set lo up; done"
                + " && ip -n " + ns[0] + " link set " + veth + "0 up && ip -n " + ns[1] + " link set " + veth + "1 up");
            for (String n : ns) {
                File d = new File("/etc/netns/" + n);
                d.mkdirs();
                Files.write(new File(d, "hosts").toPath(), ("127.0.0.1 localhost\n10.231.7.1 " + nodes[0] + "\n10.231.7.2 " + nodes[1] + "\n").getBytes());
            }
            return true;
        } catch (Exception e) {
            unnet(ns);
            return false;
        }
    }

    /** Removes the namespaces (with their veth ends) and their hosts files. */
    public static void unnet(String[] ns) {
        for (String n : ns) {
            try {
                sh("ip netns del " + n + " 2>/dev/null; rm -rf /etc/netns/" + n + "; true");
            } catch (Exception e) {
                // nothing left to remove
            }
        }
    }

    static void sh(String cmd) throws Exception {
        Process p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(cmd + ": " + out);
    }

    /** Copies the first node's keys (server.jks, client.jks, internal/ssl.properties) and ports to this one, before its start. */
    public NodeFixture trust(DaemonFixture first) throws Exception {
        for (String f : new String[] {"server.jks", "client.jks", "internal/usableports.txt"}) {
            Files.copy(new File(first.data, f).toPath(), new File(data, f).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        String ssl = first.read("internal/ssl.properties").replace(first.data.getPath(), data.getPath());
        Files.write(new File(data, "internal/ssl.properties").toPath(), ssl.getBytes());
        return this;
    }

    /** Waits until the daemon has made its key stores (a first start). */
    public NodeFixture awaitKeys() throws Exception {
        for (int i = 0; i < 120 && !new File(data, "internal/ssl.properties").exists(); i++) Thread.sleep(500);
        return this;
    }

    @Override
    public Process launch(String mainClass, String... args) throws Exception {
        if (ns == null) return super.launch(mainClass, args);
        List<String> cmd = new ArrayList<String>(Arrays.asList("ip", "netns", "exec", ns, "unshare", "--uts", "sh", "-c",
            "hostname \"$0\" && exec \"$@\"", node, System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("ORA_TFA_USER_HOME", dir.getPath());
        if (mainClass.equals(NodeFixture.class.getName())) return pb.start();
        return pb.redirectOutput(new File(dir, mainClass + ".out")).start();
    }

    @Override
    public List<String> root(String command) throws Exception {
        return ns == null ? super.root(command) : ask("R", command);
    }

    @Override
    public List<String> nonRoot(String command) throws Exception {
        return ns == null ? super.nonRoot(command) : ask("N", command);
    }

    @Override
    public List<String> session(String user, String... commands) throws Exception {
        return ns == null ? super.session(user, commands) : ask("S", user + "|" + commands[0]);
    }

    /** Runs a client in the node through the agent; its reply lines, or the exception it met. */
    private synchronized List<String> ask(String port, String command) throws Exception {
        if (agent == null || !agent.isAlive()) {
            agent = launch(NodeFixture.class.getName(), dir.getPath());
            toAgent = new PrintWriter(agent.getOutputStream(), true);
            fromAgent = new BufferedReader(new InputStreamReader(agent.getInputStream()));
        }
        toAgent.println(port + command);
        List<String> lines = new ArrayList<String>();
        for (String l; (l = fromAgent.readLine()) != null; ) {
            if (l.equals("\u0001END")) return lines;
            if (l.startsWith("\u0001ERR ")) throw new IllegalStateException(l.substring(5));
            lines.add(l);
        }
        throw new IllegalStateException("agent of " + node + " ended");
    }

    /** Stops the agent and the daemon; a daemon that does not end is killed (the result says so). */
    @Override
    public boolean stop() throws Exception {
        if (agent != null) agent.destroy();
        agent = null;
        boolean ended = process() == null || super.stop();
        if (!ended) process().destroyForcibly().waitFor();
        return ended;
    }

    /**
     * A collector's session on a receiver's port, from this node: the key handshake as collector identity with the
     * plain key, then the command line ("<identity>:<action>:<args>"); the receiver's handshake answer and reply lines.
     */
    public List<String> receiver(String host, int port, String identity, String key, String command) throws Exception {
        return ask("K", host + "|" + port + "|" + identity + "|" + key + "|" + command);
    }

    private List<String> receiverSession(String[] a) throws Exception {
        java.util.Properties ssl = new java.util.Properties();
        try (java.io.FileInputStream in = new java.io.FileInputStream(new File(data, "internal/ssl.properties"))) {
            ssl.load(in);
        }
        List<String> lines = new ArrayList<String>();
        try (javax.net.ssl.SSLSocket s = oracle.rat.tfa.util.SocketManager.getSecureSocketConnection(a[0], Integer.parseInt(a[1]),
                ssl.getProperty("clientCert"), oracle.rat.tfa.util.EncryptionUtil.decrypt(ssl.getProperty("clientTrustStorePass")))) {
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            out.println(a[2] + ":randomkey:sessionkey123");
            String first = in.readLine();
            if (first == null || first.startsWith("FAILED")) return first == null ? lines : List.of(first);
            String challenge;
            try {
                challenge = oracle.rat.tfa.util.EncryptionUtil.decryptStr(in.readLine(), a[3]);
            } catch (Exception wrongKey) {
                challenge = "unreadable";
            }
            out.println(oracle.rat.tfa.util.EncryptionUtil.encryptStr(challenge, "sessionkey123"));
            out.println(oracle.rat.tfa.util.EncryptionUtil.encryptStr(a[3], "sessionkey123"));
            for (String l = in.readLine(); l != null; l = in.readLine()) {
                lines.add(l);
                if (l.equals("OK")) out.println(a[4]);
                if (l.equals("DONE") || l.equals("SUCCESS") || l.equals("FAIL")) out.println(a[2] + ":Bye");
            }
        }
        return lines;
    }

    /** The agent: reads "R<command>" / "N<command>" / "S<user>|<command>" / "K<receiver session>" lines and answers each with the reply lines and an end mark. */
    public static void main(String[] args) throws Exception {
        NodeFixture me = new NodeFixture(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String l; (l = in.readLine()) != null; ) {
            try {
                for (String r : l.startsWith("R") ? me.root(l.substring(1)) : l.startsWith("K") ? me.receiverSession(l.substring(1).split("\\|", 5))
                        : l.startsWith("S") ? me.session(l.substring(1).split("\\|", 2)[0], l.substring(1).split("\\|", 2)[1])
                        : me.nonRoot(l.substring(1)))
                    System.out.println(r);
                System.out.println("\u0001END");
            } catch (Exception e) {
                System.out.println("\u0001ERR " + e);
            }
            System.out.flush();
        }
    }
}
