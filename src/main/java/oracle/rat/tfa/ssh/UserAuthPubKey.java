/*
 * Decides whether a received public key file carries the same keys as the stored one. Both files
 * are compared by key type and key data only, so comments and spacing do not matter.
 */
package oracle.rat.tfa.ssh;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.util.TFACLogger;

/** Login check: the public key a client sent is the one held for that user. */
public class UserAuthPubKey {

    /** True when both files hold the same keys (type and key data of each "ssh-rsa <base64> [comment]" line). */
    public static boolean sameKeyPairPub(String storedPub, String receivedPub) {
        List<String> stored = keys(storedPub);
        // An empty, missing or unreadable stored file never matches, even when the received file
        // is equally empty. Otherwise both lists must agree in count and order.
        return !stored.isEmpty() && stored.equals(keys(receivedPub));
    }

    private static List<String> keys(String path) {
        List<String> keys = new ArrayList<>();
        try {
            File f = new File(path);
            if (f.isFile()) {
                for (String line : Files.readAllLines(f.toPath())) {
                    // Lines with fewer than two tokens, such as blank lines, are skipped. "ssh-rsa
                    // AAAB note" keeps "ssh-rsa AAAB".
                    String[] t = line.trim().split("\\s+");
                    if (t.length >= 2)
                        keys.add(t[0] + " " + t[1]);
                }
            }
        } catch (Exception e) {
            TFACLogger.logger.error("UserAuthPubKey : cannot read " + path + " : " + e.getMessage());
        }
        return keys;
    }
}
