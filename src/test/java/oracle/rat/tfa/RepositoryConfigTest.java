/*
 * Starts one daemon with a 1 MB repository, a 1 MB log size and a count of two kept logs, laid
 * with files that break those limits, then checks its background purge and log roll-over. It also
 * covers the repository and configuration commands and their refusals. The cluster home's owner is
 * changed to gridusr and listed as an allowed user, so a session as gridusr may set some options
 * but not others. All tests share one daemon. repositoryIsShownResizedClosedWhenFullAndMoved
 * changes the repository size and location for the tests that run after it.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The repository (shown, resized, moved, closed when full, purged) and the configuration (shown, set, logs kept). */
public class RepositoryConfigTest {
    /**
     * Bytes in one megabyte, used for file sizes.
     */
    private static final long MB = 1048576L;
    private static DaemonFixture d;
    private static File repo, diag;

    @BeforeClass
    public static void start() throws Exception {
        d = new DaemonFixture("repoconfig", true);
        // The grid owner of the cluster home is gridusr.
        File params = new File(d.dir, "crshome/crs/install/crsconfig_params");
        // Replaces the whole ORACLE_OWNER line; (?m) makes ^ match at the start of every line.
        Files.write(params.toPath(), new String(Files.readAllBytes(params.toPath())).replaceAll("(?m)^ORACLE_OWNER=.*", "ORACLE_OWNER=gridusr").getBytes());
        repo = new File(d.data, "repository");
        diag = new File(d.data, "diag");
        // A repository of 1 MB holding an old collection that fills it and a new one; a main trace over 1 MB.
        d.append("internal/repository.properties", "maxSizeMegabytes=1").append("internal/config.properties", "maxLogSize=1")
            .append("internal/config.properties", "maxLogCount=2").append("internal/allowed_users.txt", "gridusr");
        // The 2 MB old collection overflows the 1 MB cap and is dated two days back, so the purge
        // removes it; the 1000-byte new collection stays.
        fill(new File(repo, "old_coll/a.zip"), 2 * MB).getParentFile().setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        fill(new File(repo, "new_coll/b.zip"), 1000);
        // The 2 MB main trace is over maxLogSize; the three rolled files are dated 1 to 3 days
        // back, so keeping two drops tfa_main_3.trc.
        fill(new File(diag, "tfa_main.trc"), 2 * MB);
        for (int i = 1; i <= 3; i++) fill(new File(diag, "tfa_main_" + i + ".trc"), 10).setLastModified(System.currentTimeMillis() - i * 86400000L);
        d.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        d.stop();
    }

    private static File fill(File f, long size) throws Exception {
        f.getParentFile().mkdirs();
        // The size is cast to int; every size used here is at most 3 MB.
        Files.write(f.toPath(), new byte[(int) size]);
        return f;
    }

    private static void expect(List<String> reply, String... lines) {
        // Joins both sides with newlines, so a failure shows the whole reply.
        assertEquals(String.join("\n", lines), String.join("\n", reply));
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Polls every 300 ms and throws an AssertionError naming what was awaited once 30 s have
        // passed.
        for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(300)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not seen: " + what);
        }
    }

    @Test
    public void repositoryIsShownResizedClosedWhenFullAndMoved() throws Exception {
        waitFor("purge of the old collection", () -> !new File(repo, "old_coll").exists());
        assertTrue(new File(repo, "new_coll").exists());
        expect(d.nonRoot("printlocationofrepository"), repo.getPath(), "DONE");
        // Fields are separated by !: path, maximum size in MB (1 here, 2 after the resize), a
        // field shown as 0, host name and state.
        expect(d.nonRoot("printrepository"), repo + "!1!0!" + d.host + "!OPEN!", "DONE");
        expect(d.nonRoot("printrepository:" + d.host), repo + "!1!0!" + d.host + "!OPEN!", "DONE");
        expect(d.nonRoot("getRepositoryLocation:" + d.host), repo + "!", "DONE");
        expect(d.root("getInventoryLocation:" + d.host), d.data + "/output/inventory!", "DONE");

        expect(d.root("changerepositorysize:CURRENT 2"), "SUCCESS");
        waitFor("new size", () -> d.nonRoot("printmaxsizeofrepository").get(0).equals("2"));
        // A 3 MB file is over the new 2 MB size, so the repository closes and a collection is
        // refused.
        File big = fill(new File(repo, "big.bin"), 3 * MB);
        String collect = "startdiagcollection: -node local -logid 20260101000000:20260101000000" + d.host;
        expect(d.nonRoot(collect), "Repository is full and closed in node!" + d.host, "FAILED");
        expect(d.nonRoot("checkrepositoryisopen"), "Repository is full and closed", "DONE");
        // Deleting the file brings usage under the size again and reopens the repository.
        assertTrue(big.delete());
        expect(d.root("printrepository"), repo + "!2!0!" + d.host + "!OPEN!", "DONE");
        expect(d.nonRoot("checkrepositoryisopen"), "Repository is open", "DONE");

        File moved = new File(d.dir, "repo2");
        assertTrue(moved.mkdir());
        // Moves the repository to an empty folder with a size of 100.
        expect(d.root("changerepositorydir:" + moved + " 100"), "SUCCESS");
        waitFor("moved repository", () -> d.nonRoot("printlocationofrepository").get(0).equals(moved.getPath()));
        expect(d.nonRoot("printmaxsizeofrepository"), "100", "DONE");
        File again = new File(d.dir, "repo3");
        assertTrue(again.mkdir());
        expect(d.root("changerepository:" + again + " 100"), "SUCCESS");
        waitFor("repository moved again", () -> d.nonRoot("printlocationofrepository").get(0).equals(again.getPath()));
    }

    /**
     * The timeout fails the test rather than letting a request without a node hang.
     */
    @Test(timeout = 60000)
    public void locationRequestWithoutANodeIsAnsweredHere() throws Exception {
        expect(d.root("getInventoryLocation:"), d.data + "/output/inventory!", "DONE");
    }

    @Test
    public void configurationIsShownAndSetAndLogsKept() throws Exception {
        // The log monitor's first pass rolls tfa_main.trc over at maxLogSize and keeps maxLogCount old files.
        waitFor("main trace rolled over", () -> new File(diag, "tfa_main.trc").length() < MB
            && diag.list((dir, n) -> n.matches("tfa_main_\\d+\\.trc")).length == 2);
        assertFalse(new File(diag, "tfa_main_3.trc").exists());
        // printconfig shows the keys in lower case between ! separators.
        assertTrue(d.nonRoot("printconfig:node=local~name=all").get(0).contains("!maxlogSize=1!maxlogcount=2!"));

        expect(d.root("setconfig:maxLogCount=4"), "Successfully set maxLogCount=4 in " + d.host, "DONE");
        assertTrue(d.read("internal/config.properties").contains("maxLogCount=4"));
        assertTrue(d.root("printconfig:node=local~name=all").get(0).contains("!maxlogcount=4!"));
        // gridusr may set redact; refusals shows that the same session may not set maxLogCount.
        expect(d.session("gridusr", "setconfig:redact=mask"), "DONE");
        assertTrue(d.read("internal/config.properties").contains("redact=mask"));
        assertTrue(d.nonRoot("printconfig:node=local~name=all").get(0).contains("!redact=mask!"));
    }

    @Test
    public void refusals() throws Exception {
        File used = fill(new File(d.dir, "used/file"), 10).getParentFile();
        // A non-empty folder that is not a repository is refused with FAILED.
        expect(d.root("changerepositorydir:" + used + " 100"), "Directory " + used + " is not empty and is not a repository", "FAILED");
        expect(d.nonRoot("setconfig:redact=mask"), "User " + oracle.rat.tfa.util.Properties.getUserName()
            + " doesn't have access to perform this action. Please contact TFA Administrator.",
            "FAIL", "DONE");
        expect(d.session("gridusr", "setconfig:maxLogCount=5"), "User gridusr doesn't have access to perform this Config update. Config Option: maxLogCount",
            "Please contact TFA Administrator.", "FAIL", "DONE");
        // maxLogSize cannot be asked for by name.
        expect(d.nonRoot("printconfig:node=local~name=maxLogSize"), "Config Parameter not supported with -name flag", "DONE");
    }
}
