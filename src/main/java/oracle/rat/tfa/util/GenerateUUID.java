/*
 * Returns a random version-4 UUID as a 36-character string with hyphens.
 */
package oracle.rat.tfa.util;

import java.util.UUID;

/** Unique names for temporary files. */
public class GenerateUUID {
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }
}
