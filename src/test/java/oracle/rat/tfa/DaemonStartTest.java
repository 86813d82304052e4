package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The daemon starts on a laid home, answers on both ports, refuses a second instance and stops. */
public class DaemonStartTest {

    @Test
    public void startsAnswersOnBothPortsAndStops() throws Exception {
        DaemonFixture d = new DaemonFixture("start").start();
        try {
            assertTrue(d.root("checkTFAStatus:").get(0).startsWith("CheckOK!" + d.host + "!"));
            assertEquals("CheckOK", d.nonRoot("checkTFAMain").get(0));

            Process second = d.launch("oracle.rat.tfa.TFAMain", d.home.getPath());
            assertTrue("a second instance on the same home ends", second.waitFor(60, TimeUnit.SECONDS));
            assertTrue(d.process().isAlive());
            assertEquals("CheckOK", d.root("checkTFAMain").get(0));
        } finally {
            assertTrue(d.stop());
        }
        assertFalse(d.process().isAlive());
        assertEquals("stopped", d.read("internal/runstatus.txt").trim());
    }
}
