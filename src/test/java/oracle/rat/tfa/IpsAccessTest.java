/*
 * Two tests against one daemon started with tfatest listed in internal/allowed_users.txt. The
 * first stores suspended IPS records through manageips, then lists, resumes and removes them by
 * id, checking that each record can be taken only once. The second checks that the access queries,
 * user listing and a session as tfatest treat tfatest as granted and nobody as not.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Suspended IPS records, and the users granted access to the daemon. */
public class IpsAccessTest {
    private static DaemonFixture d;

    @BeforeClass
    public static void start() throws Exception {
        // Called before the fixture is built, so the user exists before the daemon reads its
        // allowed users.
        DaemonFixture.osUser("tfatest");
        d = new DaemonFixture("ipsaccess").append("internal/allowed_users.txt", "tfatest").start();
    }

    @AfterClass
    public static void stop() throws Exception {
        d.stop();
    }

    /**
     * Compares whole replies as one newline-joined string, so extra, missing or reordered lines
     * fail with the full text shown.
     */
    private static void expect(List<String> reply, String... lines) {
        assertEquals(String.join("\n", lines), String.join("\n", reply));
    }

    @Test
    public void suspendedIpsAreListedResumedAndRemoved() throws Exception {
        expect(d.nonRoot("manageips:1001 -incident 7 -node local"), "SUCCESS", "DONE");
        expect(d.nonRoot("manageips:1002 -problem 3"), "SUCCESS", "DONE");
        List<String> list = d.nonRoot("getsuspendedips");
        // Two records plus the closing DONE.
        assertEquals(3, list.size());
        // Each record is its id, a timestamp shaped like Date.toString, then the arguments exactly
        // as given.
        assertTrue(list.get(0), list.get(0).matches("1001 \\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d \\w+ \\d{4} -incident 7 -node local"));
        assertTrue(list.get(1), list.get(1).matches("1002 .* -problem 3"));
        // Resuming returns the stored arguments before SUCCESS.
        expect(d.nonRoot("resumeips:1001"), "-incident 7 -node local", "SUCCESS", "DONE");
        // A resumed record is gone, so a second resume of the same id fails; the same holds for
        // removeips below.
        expect(d.nonRoot("resumeips:1001"), "FAILED", "DONE");
        expect(d.nonRoot("removeips:1002"), "SUCCESS", "DONE");
        expect(d.nonRoot("removeips:1002"), "FAILED", "DONE");
        expect(d.nonRoot("getsuspendedips"), "DONE");
        // an id that occurs again in its arguments
        expect(d.nonRoot("manageips:23 -incident 123 -node local"), "SUCCESS", "DONE");
        // The full argument text must come back with 123 unchanged.
        expect(d.nonRoot("resumeips:23"), "-incident 123 -node local", "SUCCESS", "DONE");
    }

    @Test
    public void grantedUsersAreListedAndLogIn() throws Exception {
        expect(d.nonRoot("checktfaaccess:tfatest"), "SUCCESS");
        // checktfaaccess replies with one status line and no DONE.
        expect(d.nonRoot("checktfaaccess:nobody"), "FAILED");
        expect(d.nonRoot("checkuseraccess:tfatest"), "ACCESS GRANTED", "DONE");
        // An unknown user gets no grant line, only DONE.
        expect(d.nonRoot("checkuseraccess:nobody"), "DONE");
        expect(d.nonRoot("checkaccessonremote:" + d.host + ":tfatest"), "SUCCESS");
        expect(d.nonRoot("checkaccessonremote:" + d.host + ":nobody"), "FAILED");
        assertTrue(d.nonRoot("listtfausers").containsAll(List.of("root", "tfatest", "DONE")));
        assertTrue(d.root("listtfausers").contains("tfatest"));
        // A session opened as tfatest must reach the daemon and pass its check.
        expect(d.session("tfatest", "checkTFAMain"), "CheckOK");
    }
}
