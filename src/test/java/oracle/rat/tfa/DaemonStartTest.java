/*
 * Runs one daemon through its life: both ports answer status checks, a second TFAMain on the same
 * home ends while the first keeps serving, stop ends it and leaves runstatus.txt reading stopped,
 * and a start after the server key store and ssl.properties are deleted rebuilds the store so that
 * public.jks trusts the new server certificate.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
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

            // Same main class and home as the running daemon; the test only requires that it exits
            // within 60 s and that the first daemon still answers.
            Process second = d.launch("oracle.rat.tfa.TFAMain", d.home.getPath());
            assertTrue("a second instance on the same home ends", second.waitFor(60, TimeUnit.SECONDS));
            assertTrue(d.process().isAlive());
            assertEquals("CheckOK", d.root("checkTFAMain").get(0));
        } finally {
            // In finally so a failed assertion still stops the daemon; the assertion needs the
            // stop to finish within 90 s.
            assertTrue(d.stop());
        }
        assertFalse(d.process().isAlive());
        assertEquals("stopped", d.read("internal/runstatus.txt").trim());

        // A lost server key store is made again on the next start, and public.jks then trusts the new server key.
        new File(d.data, "server.jks").delete();
        new File(d.data, "internal/ssl.properties").delete();
        // This start only succeeds if root() can read a new ssl.properties and connect with it.
        d.start();
        try {
            assertEquals(serverCert(new File(d.data, "server.jks")), serverCert(new File(d.home, "public.jks")));
        } finally {
            assertTrue(d.stop());
        }
    }

    /**
     * A null password makes KeyStore.load skip the integrity check; getCertificate gives null when
     * the alias server is missing.
     */
    private static Certificate serverCert(File store) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, null);
        }
        return ks.getCertificate("server");
    }
}
