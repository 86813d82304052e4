/*
 * Starts one daemon with three external tools declared in ext/tfaext.xml and a script registered
 * as the cns notification command. It then checks the daemon's work through root and non-root
 * client commands. The class setup lays the tool scripts, writes the configuration, starts the
 * daemon and indexes one record tagged cns before any test runs. Every test reads files that those
 * scripts leave in the fixture folder, so all tests share one running daemon and its files. The
 * plugin test swaps two static Properties fields for its own monitor and restores them afterwards.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.rat.tfa.type.TFAExt;
import oracle.rat.tfa.type.TFAExtFrequencyMap;
import oracle.rat.tfa.util.Properties;

/**
 * One daemon with external tools in ext/tfaext.xml, a cns notification command and a monitored folder: the plugin
 * runs, the notification of a tagged record, the commands run through the client stand-in, the log analyser, and the
 * refusals of the tag copy and remote commands.
 */
public class PluginsAndRemoteCommandsTest {
    /**
     * The fixture shared by all tests: created once in start and stopped in stop, so every test
     * talks to the same daemon and reads the same script output files under d.dir.
     */
    private static DaemonFixture d;
    /**
     * Wall-clock time just after the daemon started; the plugin test waits for the alltool and
     * mastertool runs until this plus 90 s, because their first run comes about 60 s after
     * loading.
     */
    private static long started;

    /** An external tool ext/<name>/bin/<name> that appends its arguments to <dir>/<name>.runs. */
    private static void tool(String name) throws Exception {
        // The script must sit at ext/<name>/bin/<name> under the daemon home. Each run appends one
        // line holding all its arguments ($*) to <name>.runs, so tests count runs by lines and
        // read arguments per line. It also prints "<name> ran", which becomes the first line of a
        // client reply.
        File t = new File(d.home, "ext/" + name + "/bin/" + name);
        t.getParentFile().mkdirs();
        Files.write(t.toPath(), ("#!/bin/sh\necho \"$*\" >> " + new File(d.dir, name + ".runs") + "\necho " + name + " ran\n").getBytes());
        // Without the execute bit the shell script could not be launched.
        t.setExecutable(true);
    }

    @BeforeClass
    public static void start() throws Exception {
        d = new DaemonFixture("plugins");
        // fasttool is not laid here; the plugin test lays it for its own monitor.
        for (String t : new String[] {"alltool", "mastertool", "slowtool", "mytool"}) tool(t);
        // slowtool's interval of 3600 keeps it from coming due within the test's 90 s window, so
        // its .runs file must never appear. The plugin test expects alltool and mastertool each to
        // record exactly one line, "1" and "2" respectively.
        Files.write(new File(d.home, "ext/tfaext.xml").toPath(), ("<tfaext>\n<tool name=\"alltool\" runscope=\"ALL\"><frequency interval=\"1\"/></tool>\n"
            + "<tool name=\"mastertool\" runscope=\"MASTER\"><frequency interval=\"2\"/></tool>\n"
            + "<tool name=\"slowtool\" runscope=\"ALL\"><frequency interval=\"3600\"/></tool>\n</tfaext>\n").getBytes());
        File notify = new File(d.dir, "notify.sh");
        // The notify script copies its first argument, a file path, to cns.got; the cns test
        // compares that copy with the file written under output/plugin/cns.
        Files.write(notify.toPath(), ("#!/bin/sh\ncp \"$1\" " + new File(d.dir, "cns.got") + "\n").getBytes());
        notify.setExecutable(true);
        d.append("internal/config.properties", "notification.cns=" + notify);
        // The inventory writes its XML there (the laid home does not hold it yet).
        new File(d.data, "output/inventory").mkdirs();
        d.start();
        started = System.currentTimeMillis();
        // A record tagged cns starts the notification's 20 s window now.
        assertEquals(List.of("DONE"), d.root("indexElement:-json_TFAARGSEP_{\"data_type\":\"event\",\"tags\":\"cns\",\"message\":\"disk 7 failed\"}"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Guards against start having failed before the fixture was assigned.
        if (d != null) d.stop();
    }

    /**
     * Polls every 500 ms until the file exists or the deadline passes and returns the file either
     * way, so a file that never appeared fails at the caller's next read.
     */
    private static File await(File f, long until) throws Exception {
        while (!f.exists() && System.currentTimeMillis() < until) Thread.sleep(500);
        return f;
    }

    @Test
    public void pluginMonitorRunsTheDueToolsThroughTheClient() throws Exception {
        // Meanwhile, the monitor's own loop at a pass a second: a tool due every 3 s runs once per interval, not once per pass.
        // The monitor's run times: after each run it moves the tool's due time on from that pass's time.
        List<Long> runs = new ArrayList<Long>();
        // Records the time of each call to updateFrequencyList, which the monitor makes after each
        // run, then lets the base class move the due time on.
        TFAExt fasttool = new TFAExt("ALL") {
            @Override
            public void updateFrequencyList(Date now) {
                runs.add(now.getTime());
                super.updateFrequencyList(now);
            }
        };
        // A 3 s interval whose first due time is 3 s from now.
        fasttool.getFrequencyList().add(new TFAExtFrequencyMap(3, new Date(System.currentTimeMillis() + 3000)));
        tool("fasttool");
        HashMap<String, TFAExt> tools = new HashMap<String, TFAExt>();
        tools.put("fasttool", fasttool);
        // The monitor reads these static fields, so they are pointed at the fixture home and the
        // one-tool map; finally restores them even if the monitor throws.
        String home = Properties.tfaHome;
        HashMap<String, TFAExt> hash = Properties.tfaExtHash;
        Properties.tfaHome = d.home.getPath();
        Properties.tfaExtHash = tools;
        try {
            TFAPluginMonitor monitor = new TFAPluginMonitor("TFAExt");
            monitor.setFreq(1);
            monitor.start();
            // Nine seconds of one-second passes at a 3 s interval gives two or three runs.
            Thread.sleep(9000);
            monitor.stopThread();
            monitor.join();
        } finally {
            Properties.tfaHome = home;
            Properties.tfaExtHash = hash;
        }
        // Due times are compared to the second, so a run may come a pass early, but never at each pass.
        assertTrue(runs.toString(), runs.size() >= 2);
        // A gap over 1500 ms rules out a run at every 1 s pass, while still allowing the
        // one-pass-early run that second-level comparison can cause.
        for (int i = 1; i < runs.size(); i++) assertTrue(runs.toString(), runs.get(i) - runs.get(i - 1) > 1500);
        // each run started the tool once, through the client
        File ran = new File(d.dir, "fasttool.runs");
        // The tool is started asynchronously through the client, so this waits up to 30 s for as
        // many lines as recorded runs, then requires equality: exactly one tool start per monitor
        // run.
        for (long end = System.currentTimeMillis() + 30000; (!ran.exists() || Files.readAllLines(ran.toPath()).size() < runs.size())
            && System.currentTimeMillis() < end; ) Thread.sleep(500);
        assertEquals(runs.size(), Files.readAllLines(ran.toPath()).size());

        // The first pass finds nothing due (each tool is due one interval after loading); the next, 60 s on, runs.
        File all = await(new File(d.dir, "alltool.runs"), started + 90000);
        File master = await(new File(d.dir, "mastertool.runs"), started + 90000);
        assertEquals(List.of("1"), Files.readAllLines(all.toPath()));
        // This single node is its own master.
        assertEquals(List.of("2"), Files.readAllLines(master.toPath()));
        assertFalse(new File(d.dir, "slowtool.runs").exists());
    }

    @Test
    public void cnsNotificationWritesTheWindowsRecordsAndRunsTheCommand() throws Exception {
        File got = await(new File(d.dir, "cns.got"), System.currentTimeMillis() + 60000);
        String out = new String(Files.readAllBytes(got.toPath()));
        assertTrue(out, out.contains("\"message\":\"disk 7 failed\"") && out.contains("\"tags\":\"cns\""));
        // The name must be digits, _cns_output_, 14 digits, .out. Exactly one such file must
        // exist, and its content must equal what the script received, which shows that the command
        // was given that file.
        File[] written = new File(d.data, "output/plugin/cns").listFiles((dir, n) -> n.matches("\\d+_cns_output_\\d{14}\\.out"));
        assertEquals(1, written.length);
        assertEquals(out, new String(Files.readAllBytes(written[0].toPath())));
    }

    @Test
    public void commandsRunThroughTheClientAndTheirOutputComesBack() throws Exception {
        // Non-root: relayed to this host's root port as runcommandinhost.
        assertEquals(List.of("mytool ran", "DONE"), d.nonRoot("executecommandprint:" + d.host + ":tfactlruntool:mytool -x 1"));
        assertEquals("-x 1", Files.readAllLines(new File(d.dir, "mytool.runs").toPath()).get(0));
        // As root the command is sent straight as runcommandinhost; its arguments become the
        // second line of mytool.runs.
        assertEquals(List.of("mytool ran", "DONE"), d.root("runcommandinhost:tfactlruntool:mytool two"));
        assertEquals("two", Files.readAllLines(new File(d.dir, "mytool.runs").toPath()).get(1));
        // An unknown command tag is echoed back in the reply, which still ends with DONE.
        assertEquals(List.of("Invalid command : nosuchtag", "DONE"), d.root("runcommandinhost:nosuchtag"));
    }

    @Test
    public void refusalsOfUnknownTagsAndHostsOutsideTheNodeList() throws Exception {
        // This file is checked at the end to show that none of the copy commands changed it.
        File kept = new File(d.data, "repository/kept.txt");
        Files.write(kept.toPath(), "whole\n".getBytes());
        // Both the non-root and the root client must get the same replies for each case.
        for (boolean root : new boolean[] {false, true}) {
            // A copy to the node the file is on leaves it as it is.
            assertEquals(List.of("DONE"), ask(root, "copytagfile:repofile-TAG-kept.txt:" + d.host));
            assertEquals(List.of("ERROR: Invalid Copy Tag : nosuchtag", "DONE"), ask(root, "copytagfile:nosuchtag:" + d.host));
            // A host outside the node list ends the reply with FAILED rather than DONE.
            assertEquals(List.of("Remote Host 'elsewhere' is not part of TFA Node List.", "FAILED"), ask(root, "copytagfile:server.jks:elsewhere"));
            assertEquals(List.of("Remote Host 'elsewhere' is not part of TFA Node List.", "FAILED"), ask(root, "executecommandprint:elsewhere:tfactlips"));
        }
        // rm is not accepted as an executecommandprint argument; the reply still ends with DONE.
        assertEquals(List.of("Arguments are not valid for executecommandprint : " + d.host + ":rm", "DONE"), d.nonRoot("executecommandprint:" + d.host + ":rm"));
        assertEquals("whole\n", new String(Files.readAllBytes(kept.toPath())));
    }

    private static List<String> ask(boolean root, String command) throws Exception {
        return root ? d.root(command) : d.nonRoot(command);
    }

    @Test
    public void analyserRunsOnTheInventoryAfterItsFirstRun() throws Exception {
        // The same query is sent before and after the inventory, so the only difference in the
        // replies comes from the inventory having finished.
        String query = "searchusingtnt:ORA-00600~7d~all~error~~~1~";
        assertEquals(List.of("ERROR: Can not run analyze command now as first inventory is not yet finished.",
            "Check status of inventory using tfactl print status command.", "DONE"), d.nonRoot(query));
        File logs = new File(d.dir, "logs");
        logs.mkdirs();
        File alert = new File(logs, "alert_sales1.log");
        // Stamps the first line with the current time in the alert log's header format, so its
        // lines fall within the query's time range.
        String day = new java.text.SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", java.util.Locale.US).format(new java.util.Date());
        Files.write(alert.toPath(), (day + "\nORA-00600: internal error code\nORA-07445: exception encountered\n").getBytes());
        // Registering the folder lets the inventory find alert_sales1.log.
        assertTrue(d.nonRoot("adddirectory:" + logs).get(0).startsWith("SUCCESS"));
        assertEquals("SUCCESS", d.nonRoot("runinventory").get(0));
        long until = System.currentTimeMillis() + 60000;
        while (!d.nonRoot("printinvrunstat").get(0).contains("!COMPLETE!") && System.currentTimeMillis() < until) Thread.sleep(500);

        List<String> reply = d.nonRoot(query);
        // The second reply line must end with "<path>: <matching line>", and a summary line must
        // count 1 match for the file.
        assertTrue(reply.toString(), reply.get(1).endsWith(alert + ": ORA-00600: internal error code") && counted(reply, alert, 1));
        // The run must have written the alert file's path into the analyser's tnt.prop.
        assertTrue(d.read("../ext/tnt/conf/tnt.prop").contains(alert.getPath()));
        // The root form with no search text and a host counts both error lines of the file.
        reply = d.root("searchusingtnt:~7d~all~error~~~0~" + d.host);
        assertTrue(reply.toString(), counted(reply, alert, 2));
    }

    private static boolean counted(List<String> reply, File file, int n) {
        return reply.stream().anyMatch(l -> l.startsWith(file + " (") && l.endsWith("): " + n + " matching lines"));
    }
}
