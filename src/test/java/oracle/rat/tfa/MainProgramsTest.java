/*
 * Runs command-line entry points as separate JVMs against a fixture home whose daemon is never
 * started. run launches a main with this JVM and classpath, and returns its output after checking
 * the exit code. offline sends a host-prefixed request through OfflineMessageHandler. inventory
 * adds a folder and runs an offline inventory, giving later calls an Action and a file record. The
 * tests cover the offline handler, the store cleanup driven by flags in a properties file, and the
 * wallet manager.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import oracle.rat.tfa.util.TFAWallet;

/** The programs with a main() of their own, run with plain java on a laid home whose daemon is not running. */
public class MainProgramsTest {

    /** Runs a main of the built classes in the fixture's folder; its output, after checking its exit code. */
    private static String run(DaemonFixture d, int code, Map<String, String> env, String main, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), main));
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into the returned text, so error messages can be asserted like
        // normal output.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).directory(d.dir);
        pb.environment().put("ORA_TFA_USER_HOME", d.dir.getPath());
        // Applied after the default home, so a caller's ORA_TFA_USER_HOME replaces the fixture's.
        pb.environment().putAll(env);
        Process p = pb.start();
        // Reading to end of stream before waiting keeps the child from blocking on a full pipe; a
        // hung child still fails after 120 s.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        // The output is the failure message, so a wrong exit code shows what the program printed.
        assertEquals(out, code, p.exitValue());
        return out;
    }

    private static String offline(DaemonFixture d, String request) throws Exception {
        // Every offline request must succeed with exit code 0; failures are detected from the
        // output text.
        return run(d, 0, Map.of(), "oracle.rat.tfa.OfflineMessageHandler", d.host + ":" + request, "-tfaHome", d.home.getPath());
    }

    /** A monitored folder with an alert log, inventoried offline: the Action, its InventoryRun and the file's record. */
    private static File inventory(DaemonFixture d) throws Exception {
        File logs = new File(d.dir, "logs");
        logs.mkdirs();
        // One timestamped line and one error line give the alert log a record to inventory.
        Files.write(new File(logs, "alert_sales1.log").toPath(), "Mon Dec 14 10:00:00 2026\nORA-00600: internal error\n".getBytes());
        assertTrue(offline(d, "adddirectory:" + logs).contains("SUCCESS. Added directory " + logs));
        assertTrue(offline(d, "runinventory").contains("SUCCESS"));
        return logs;
    }

    @Test
    public void offlineRequestsRunOnTheStoreAndActionHandlerRunsTheirActions() throws Exception {
        DaemonFixture d = new DaemonFixture("offline");
        File logs = inventory(d);
        // The one ActionHandler pass of the runinventory request ran the inventory.
        assertTrue(offline(d, "printinventory").contains(d.host + "!" + new File(logs, "alert_sales1.log")));
        assertTrue(offline(d, "printinvrunstat").contains(d.host + "!COMPLETE!"));
        assertTrue(offline(d, "checkTFAStatus").contains("CheckOK!" + d.host + "!-!OFFLINE!"));
        // An unknown action still exits 0, and the failure appears only in the output.
        assertTrue(offline(d, "nosuchaction").contains("FAIL"));

        // A home the user's install properties do not name: no data folder, so no keys.
        File empty = new File(d.dir, "nouser");
        empty.mkdirs();
        // Both the user home and -tfaHome point to folders the install properties do not name.
        String out = run(d, 0, Map.of("ORA_TFA_USER_HOME", empty.getPath()), "oracle.rat.tfa.OfflineMessageHandler",
            d.host + ":checkTFAStatus", "-tfaHome", new File(d.dir, "nohome").getPath());
        assertTrue(out, out.contains("does not have keys to run TFA from " + new File(d.dir, "nohome")));
    }

    @Test
    public void bdbCleanUpPurgesTheTypesItsFlagsName() throws Exception {
        DaemonFixture d = new DaemonFixture("bdbcleanup");
        inventory(d);
        String main = "oracle.rat.tfa.util.TFABDBCleanUp";
        File props = new File(d.home, "internal/bdbcleanup.properties");
        props.getParentFile().mkdirs();

        Files.write(props.toPath(), "Action=true\n".getBytes());
        // Flags without purgePeriod are refused with exit code 1.
        assertTrue(run(d, 1, Map.of(), main, d.home.getPath()).contains("Please provide appropriate purgePeriod"));

        // A test run counts and keeps; then only the Action type goes, the file records stay.
        Files.write(props.toPath(), "purgePeriod=0\ntestrun=true\nAction=true\nFileEntity=true\n".getBytes());
        String out = run(d, 0, Map.of(), main, d.home.getPath());
        // With purgePeriod=0 everything is due. Test mode reports one Action and one FileEntity,
        // from the inventory, and deletes nothing.
        assertTrue(out, out.contains("Total Action Purged : 1") && out.contains("Total FileEntities Purged : 1"));
        Files.write(props.toPath(), "purgePeriod=0\nAction=true\n".getBytes());
        // The real run carries only Action=true, so it deletes the one Action and leaves the file
        // record.
        assertTrue(run(d, 0, Map.of(), main, d.home.getPath()).contains("Total Action Purged : 1"));
        Files.write(props.toPath(), "purgePeriod=0\ntestrun=true\nAction=true\nFileEntity=true\n".getBytes());
        out = run(d, 0, Map.of(), main, d.home.getPath());
        // The Action count has dropped to 0 while the FileEntity is still counted, which proves
        // the real run deleted only Actions.
        assertTrue(out, out.contains("Total Action Purged : 0") && out.contains("Total FileEntities Purged : 1"));

        // With no home argument the program exits 0 and prints a notice.
        assertTrue(run(d, 0, Map.of(), main).contains("TFA_HOME is not set"));
    }

    @Test
    public void walletManagerSetsFromTheEnvironmentAndGetsBack() throws Exception {
        DaemonFixture d = new DaemonFixture("wallet");
        String main = "oracle.rat.tfa.AHFWalletManager";
        String wallet = new File(d.dir, "wallet").getPath();
        // Creates the wallet at this path with its password before the manager uses it.
        new TFAWallet(wallet, "walletpw");

        // With -readenv the value comes from the environment variable named by the key, so no
        // console is needed.
        String out = run(d, 0, Map.of("mykey", "s3cret"), main, "set", "mykey", "-wallet", wallet, "-readenv");
        assertTrue(out, out.contains("Successfully added/updated property mykey"));
        // The value is the first line of output.
        assertEquals("s3cret", run(d, 0, Map.of(), main, "get", "mykey", "-wallet", wallet).split("\n")[0]);

        // Without a console the value cannot be read.
        assertTrue(run(d, 1, Map.of(), main, "set", "other", "-wallet", wallet).contains("Error trying to read your password!"));
        // With no arguments it prints usage and exits 0.
        assertTrue(run(d, 0, Map.of(), main).contains("Usage:"));
        out = run(d, 0, Map.of(), main, "get", "mykey", "-wallet", new File(d.dir, "nowallet").getPath());
        // A missing wallet folder is reported first, followed by the usage text.
        assertTrue(out, out.startsWith("Wallet location not found") && out.contains("Usage:"));
    }
}
