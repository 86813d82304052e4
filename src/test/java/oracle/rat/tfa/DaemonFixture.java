/*
 * Lays a fresh daemon home under target/try by running shell scripts, writes five free ports into
 * it, then starts TFAMain in a child JVM on the test's own class path and polls until both ports
 * answer. Requests go out through three clients: nonRoot hands a line to CommandLine's receiver
 * path, root writes a line over TLS set up from the home's ssl.properties, and session goes
 * through the non-root login exchange as another OS user. Ports, keys and logs are read back from
 * files under the data folder, so start must come before any client call. stop ends the daemon
 * through a status file, not a signal, and env and workDir only affect processes launched after
 * they are set.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/**
 * A daemon started from the built classes on a home laid by bin/lay-home.sh under target/try/<name>,
 * with the clients a user has: CommandLine on the non-root port and TLS on the root port.
 */
public class DaemonFixture {
    /**
     * dir is the per-test root under target/try, home its home subfolder and data that home's data
     * folder; read and append resolve every path against data.
     */
    public final File dir, home, data;
    /**
     * Trimmed host name of this machine; every request line starts with it, and reply rows are
     * matched against it.
     */
    public final String host = new Host().getHostname().trim();
    /**
     * Set only by start, so stop and process() need a started fixture; a later start replaces it.
     */
    private Process process;
    /** Environment added to the processes launch() starts (e.g. CLSCE_EVENTS); empty by default. */
    public final Map<String, String> env = new java.util.HashMap<String, String>();
    /** Working directory of the processes launch() starts; null keeps the test's own. */
    public File workDir;

    public DaemonFixture(String name) throws Exception {
        this(name, false);
    }

    /** Lays a fresh home; with crs, CRS_HOME names a copy of the stand-in cluster home. */
    public DaemonFixture(String name, boolean crs) throws Exception {
        // Made absolute because the path is handed to scripts and child JVMs whose working
        // directory can differ (see workDir).
        dir = new File("target/try/" + name).getAbsoluteFile();
        // Removing the earlier run's folder first gives each fixture an empty start; a non-zero
        // exit of either script throws from run, and lay-home.sh gets CRS=1 or CRS=0.
        run(Map.of("CRS", crs ? "1" : "0"), "rm", "-rf", dir.getPath());
        run(Map.of("CRS", crs ? "1" : "0"), "bin/lay-home.sh", dir.getPath());
        home = new File(dir, "home");
        data = new File(home, "data");
        // Ports of its own, so that daemons of several tests do not meet.
        StringBuilder ports = new StringBuilder();
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the
        // daemon can bind it later, and the five numbers go one per line into usableports.txt.
        for (int i = 0; i < 5; i++) {
            try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
                ports.append(free.getLocalPort()).append('\n');
            }
        }
        // Written after lay-home.sh has run, so it replaces any port list the laid home had.
        Files.write(new File(data, "internal/usableports.txt").toPath(), ports.toString().getBytes());
    }

    /** A home already laid in dir (for a client of it). */
    protected DaemonFixture(File dir) {
        this.dir = dir;
        home = new File(dir, "home");
        data = new File(home, "data");
    }

    /** Appends a line to a file of the data folder (e.g. internal/config.properties, tfa_setup.txt) before the start. */
    public DaemonFixture append(String path, String line) throws Exception {
        // CREATE with APPEND makes a missing file and otherwise adds at the end; the trailing
        // newline keeps chained calls one entry per line, and returning this lets appends chain
        // into start.
        Files.write(new File(data, path).toPath(), (line + "\n").getBytes(), java.nio.file.StandardOpenOption.CREATE,
            java.nio.file.StandardOpenOption.APPEND);
        return this;
    }

    /**
     * The command shares the test's stdin, stdout and stderr, gets env on top of the inherited
     * environment, and any exit code other than 0 throws.
     */
    private static void run(Map<String, String> env, String... cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).inheritIO();
        pb.environment().putAll(env);
        if (pb.start().waitFor() != 0) throw new IllegalStateException("failed: " + Arrays.toString(cmd));
    }

    /** Starts TFAMain and waits until both ports answer. */
    public DaemonFixture start() throws Exception {
        process = launch("oracle.rat.tfa.TFAMain", home.getPath());
        // Polls for up to 60 s, every 500 ms.
        long end = System.currentTimeMillis() + 60000;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            // A daemon that exits during start-up is reported at once with its syserrorout log,
            // instead of after the full minute.
            if (!process.isAlive()) throw new IllegalStateException("daemon ended: " + read("diag/syserrorout"));
            try {
                // Both ports must reply CheckOK in the same round. A refused connect or a port
                // file not yet written is kept as last and the poll goes on, so after 60 s the
                // latest exception becomes the cause.
                if (root("checkTFAMain").contains("CheckOK") && nonRoot("checkTFAMain").contains("CheckOK")) return this;
            } catch (Exception e) {
                last = e;
            }
            Thread.sleep(500);
        }
        throw new IllegalStateException("daemon did not answer", last);
    }

    /** Runs a main() of the built classes with this home's settings, as the daemon runs. */
    public Process launch(String mainClass, String... args) throws Exception {
        // The child runs the same java binary and class path as the test JVM, so it sees the
        // classes just built.
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout and both go to <mainClass>.out in dir, which each launch of
        // that class overwrites.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, mainClass + ".out"));
        // env is put after ORA_TFA_USER_HOME, so an env entry of that name overrides dir.
        pb.environment().put("ORA_TFA_USER_HOME", dir.getPath());
        pb.environment().putAll(env);
        if (workDir != null) pb.directory(workDir);
        return pb.start();
    }

    /** Writes stop into runstatus.txt and waits for the process to end. */
    public boolean stop() throws Exception {
        // Replaces runstatus.txt with the single word stop.
        Files.write(new File(data, "internal/runstatus.txt").toPath(), "stop\n".getBytes());
        // False if the process still runs after 90 s; it is not killed then.
        return process.waitFor(90, TimeUnit.SECONDS);
    }

    public Process process() {
        return process;
    }

    /** One command line "<action>[:<args>]" from this host on the non-root port; every reply line. */
    public List<String> nonRoot(String command) throws Exception {
        // The port file is read on every call, so a restart on other ports is followed.
        String port = read("internal/NonRootport.txt").trim();
        // The client's settings: this home's data folder.
        Properties.dataDir = data.getPath();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        String last = CommandLine.processCommandFromReceiver(pw, host + ":" + command, home.getPath(), port);
        pw.flush();
        // An empty output gives no lines rather than one empty line, and \R splits on any line
        // break; CommandLine's returned string is added last unless it is null or empty.
        List<String> lines = new ArrayList<String>(sw.toString().isEmpty() ? List.of() : Arrays.asList(sw.toString().split("\\R")));
        if (last != null && !last.isEmpty()) lines.add(last);
        return lines;
    }

    /** Repeats a non-root command until a reply line contains text or the seconds pass; the last reply lines. */
    public List<String> awaitNonRoot(String command, String text, int seconds) throws Exception {
        // Long arithmetic, so a large seconds value cannot overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // One request is always sent, even for 0 seconds; retries follow every 500 ms while no
        // line contains text, and the last reply is returned whether or not it matched.
        List<String> lines = nonRoot(command);
        while (lines.stream().noneMatch(l -> l.contains(text)) && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            lines = nonRoot(command);
        }
        return lines;
    }

    /** One request line "<action>[:<args>]" from this host on the root TLS port; every reply line. */
    public List<String> root(String command) throws Exception {
        // ssl.properties gives the client certificate store and its trust store password in
        // encrypted form, which EncryptionUtil.decrypt turns back before the connect.
        java.util.Properties ssl = new java.util.Properties();
        try (FileInputStream in = new FileInputStream(new File(data, "internal/ssl.properties"))) {
            ssl.load(in);
        }
        // The root port comes from port.txt, the non-root one from NonRootport.txt.
        int port = Integer.parseInt(read("internal/port.txt").trim());
        SSLSocket s = SocketManager.getSecureSocketConnection(host, port, ssl.getProperty("clientCert"),
            EncryptionUtil.decrypt(ssl.getProperty("clientTrustStorePass")));
        // A null socket becomes an exception, which start treats as not ready yet.
        if (s == null) throw new IllegalStateException("root port refused");
        List<String> lines = new ArrayList<String>();
        try (SSLSocket socket = s) {
            // The println flushes at once; replies are read as UTF-8 until the daemon closes the
            // stream, so the call blocks until the reply is complete.
            new PrintWriter(socket.getOutputStream(), true).println(host + ":" + command);
            BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String l; (l = r.readLine()) != null; ) lines.add(l);
        }
        return lines;
    }

    /**
     * Logs in on the non-root port as user with the key the daemon made for that user (as CommandLine does for
     * the user running it), sends each "<action>[:<args>]" on the one session, and returns the reply lines
     * after the session id (or the refusal line).
     */
    public List<String> session(String user, String... commands) throws Exception {
        List<String> lines = new ArrayList<String>();
        String port = read("internal/NonRootport.txt").trim();
        // Connects on the loopback address, not on the host name root uses.
        try (java.net.Socket s = new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), Integer.parseInt(port))) {
            PrintWriter w = new PrintWriter(s.getOutputStream(), true);
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            // The first line asks for a session for user; a reply starting sessionid= accepts it,
            // anything else is a refusal.
            w.println("~~~~~~reqUser=" + user + "~");
            String first = r.readLine();
            // No reply gives an empty list, and any other first line is returned alone.
            if (first == null || !first.startsWith("sessionid=")) return first == null ? lines : List.of(first);
            // Each non-blank line of the public key the daemon keeps for the user under
            // data/.<escaped name> is sent as CommandLine.encrypt returns it for that line and the
            // key parsed from it; the finished_keyfile line ends the key part.
            String esc = Properties.getEscapedUserName(user);
            for (String key : Files.readAllLines(new File(data, "." + esc + "/" + esc + "_mykey.rsa.pub").toPath())) {
                if (!key.trim().isEmpty()) w.println(CommandLine.encrypt(key, CommandLine.readSshRsaKey(key)));
            }
            w.println("------finished_keyfile------");
            for (String c : commands) w.println(host + ":" + c);
            // Ending the output tells the daemon no more commands follow; replies to all of them
            // are then read until it closes.
            s.shutdownOutput();
            for (String l; (l = r.readLine()) != null; ) lines.add(l);
        }
        return lines;
    }

    /** Makes a throwaway OS user (no home, no login shell) unless it exists. */
    public static void osUser(String name) throws Exception {
        // id -u exits non-zero for an unknown user; useradd needs root, and its failure throws
        // from run.
        if (new ProcessBuilder("id", "-u", name).start().waitFor() != 0) {
            run(Map.of(), "useradd", "-M", "-s", "/usr/sbin/nologin", name);
        }
    }

    /** A file under the data folder. */
    public String read(String path) throws Exception {
        File f = new File(data, path);
        // The error log is taken from the first diag file, in listing order, whose name starts
        // with syserrorout; when there is none the result is an empty string.
        if (path.equals("diag/syserrorout")) {
            File[] logs = new File(data, "diag").listFiles((d, n) -> n.startsWith("syserrorout"));
            return logs == null || logs.length == 0 ? "" : new String(Files.readAllBytes(logs[0].toPath()));
        }
        // Any other path must exist or readAllBytes throws; the bytes are decoded with the
        // platform charset.
        return new String(Files.readAllBytes(f.toPath()));
    }
}
