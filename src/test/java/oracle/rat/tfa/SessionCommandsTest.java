/*
 * Starts one daemon shared by both tests and checks replies to status and information commands on
 * the root and non-root ports, then refusals for an unknown user, bad arguments, unknown commands
 * and a file transfer outside the home. expect compares whole replies joined by newlines, so any
 * extra or missing line fails.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.rat.tfa.util.Properties;

/** Session, status and facts words on both ports, and the checks of the non-root login and arguments. */
public class SessionCommandsTest {
    private static DaemonFixture d;

    @BeforeClass
    public static void start() throws Exception {
        d = new DaemonFixture("session", true).start();
    }

    @AfterClass
    public static void stop() throws Exception {
        d.stop();
    }

    private static void expect(List<String> reply, String... lines) {
        assertEquals(String.join("\n", lines), String.join("\n", reply));
    }

    @Test
    public void statusAndFactsOnBothPorts() throws Exception {
        // The greedy (?s).*\n removes everything up to the last newline, keeping the pid file's
        // last line.
        String pid = d.read("internal/.pidfile").trim().replaceAll("(?s).*\\n", "");
        for (String port : new String[] {"nonRoot", "root"}) {
            // Function cannot throw checked exceptions, so failures are rethrown as
            // RuntimeException.
            java.util.function.Function<String, List<String>> ask = c -> {
                try {
                    return port.equals("root") ? d.root(c) : d.nonRoot(c);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            };
            expect(ask.apply("checkTFAMain"), "CheckOK");
            // Fields are separated by !: CheckOK, host, pid, a number, a 19.x version, a number
            // and a word.
            assertTrue(ask.apply("checkTFAStatus:").get(0).matches("CheckOK!" + d.host + "!" + pid + "!\\d+!19\\.[0-9.]+!\\d+!\\w+"));
            // noinv gives the full status minus its last field: CheckOK!h!1!2!19.1!3!x becomes
            // CheckOK!h!1!2!19.1!3.
            expect(ask.apply("checkTFAStatus:noinv").subList(0, 1), ask.apply("checkTFAStatus:").get(0).replaceAll("![^!]*$", ""));
            expect(ask.apply("Bye"), "Bye");
            assertTrue(ask.apply("checkversion").get(0).matches("TFA Version : 19\\.[0-9.]+"));
            assertTrue(ask.apply("getTFARunMode").get(0).matches("TFA_RUN_MODE:\\w+"));
            expect(ask.apply("printtfahome"), d.home.getPath(), "DONE");
            expect(ask.apply("getLogDirectory"), new java.io.File(d.data, "diag").getPath() + "!", "DONE");
            assertTrue(ask.apply("printprotocols").get(0).matches("Available : \\[TLS.*\\]!" + d.host));
            expect(ask.apply("printhosts"), "Host Name : " + d.host, "DONE");
            assertTrue(ask.apply("gethashkey").get(0).matches("[0-9a-f]{64}"));
        }
        assertTrue(d.nonRoot("printbuildversion").get(0).matches("\\d+"));
        assertEquals("Search String based script execution : OFF", d.nonRoot("printinternalconfig").get(4));
        expect(d.nonRoot("lastrediscoveryrun"), "DONE");
        assertTrue(d.nonRoot("getcollectionlogid").get(0).matches("LOG_ID=\\d{14}"));
        expect(d.nonRoot("getReplacedHostName:node9"), "node9!", "DONE");
        expect(d.nonRoot("printExaDom0"), "NULL", "DONE");

        expect(d.root("printipaddress"), d.host + " : 127.0.0.1", "DONE");
        assertTrue(d.root("getproducerstatus").get(0).startsWith("Producer status for " + d.host + " : "));
        assertTrue(d.root("checkautopatchingenabled").get(0).matches(d.host + " : (true|false)"));
        assertTrue(d.root("checkkeystoresupdated").get(0).matches(d.host + " : (true|false)"));
    }

    @Test
    public void refusesUnknownUsersBadArgumentsAndUnknownWords() throws Exception {
        // An unknown user gets only LOGINFAILED.
        expect(d.session("nosuchuser9", "checkTFAMain"), "LOGINFAILED");
        // A semicolon or a -user argument is refused with its message and FAIL.
        expect(d.nonRoot("printhosts:a;b"), "Invalid characters found in argument passed", "FAIL");
        expect(d.nonRoot("printhosts:-user x"), "Invalid User argument passed", "FAIL");
        String unknown = "Unknown or Invalid Action received for user : " + Properties.getUserName();
        expect(d.nonRoot("nosuchword"), unknown, "FAIL");
        // Several commands on one session: the unknown word after a served one still gets its reply.
        List<String> two = d.session(Properties.getUserName(), "getTFARunMode", "nosuchword");
        // The first command's reply takes two lines, so the unknown word's message and FAIL are at
        // indexes 2 and 3.
        expect(two.subList(2, 4), unknown, "FAIL");
        // The root port answers an unknown word with FAIL alone, without the message.
        expect(d.root("nosuchword"), "FAIL");
        // A file sent by a peer is written only inside this node's home.
        File outside = new File(d.dir, "transferred");
        // A path outside the home gets FAIL and no file is created.
        expect(d.root("transferfile:" + outside + ":0:" + d.host), "FAIL");
        assertFalse(outside.exists());
    }
}
