// Stand-in for the maker's log-archive component: the archive is the folder named by the environment variable
// LCM_ARCHIVE_DIR, configured when that folder exists.
package oracle.tfa.lcm.common;

import java.io.File;

public class LCMUtils {
    /** The archive folder (LCM_ARCHIVE_DIR), or null when the variable is unset. */
    public static File archiveDir() {
        String dir = System.getenv("LCM_ARCHIVE_DIR");
        return dir == null || dir.isEmpty() ? null : new File(dir);
    }

    public static boolean isLcmConfigured() { return archiveDir() != null && archiveDir().isDirectory(); }
}
