/*
 * Reads time zone IDs and turns pairs of zones into whole-hour offsets measured at the current
 * instant. The session zone is fixed at class load, while the local zone follows
 * Properties.timezone or the JVM default at each call, so the two can differ once the default
 * changes.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import oracle.rat.tfa.entity.Host;

/** Time zones: the session's (as the JVM found it at start), the cluster stack's, and hour offsets between zones. */
public class TimeZoneUtil {
    // Captured before Properties replaces the JVM default with the stored zone.
    private static final String SESSION_TZ = TimeZone.getDefault().getID();

    public static String getSessionTimeZone() {
        return SESSION_TZ;
    }

    /** The TZ= value of the cluster stack's environment file under Properties.crsHome, or null without one. */
    public static String getCRSTimeZone() {
        try {
            if (Properties.crsHome == null)
                return null;
            // Only the short host name is used: a name a.b.c gives a.
            String host = new Host().getHostname().trim().split("\\.")[0];
            String dir = Properties.crsHome + File.separator + "crs" + File.separator + "install" + File.separator;
            // The host's env file is read before crsconfig_params, and the first TZ= line found
            // wins; a line TZ=UTC yields UTC.
            for (String name : new String[] { "s_crsconfig_" + host + "_env.txt", "crsconfig_params" }) {
                File f = new File(dir + name);
                if (!f.isFile())
                    continue;
                for (String line : Files.readAllLines(f.toPath())) {
                    if (line.trim().startsWith("TZ="))
                        return line.trim().substring(3).trim();
                }
            }
        } catch (Exception e) {
            // Read errors are logged and return null, the same as a missing file.
            TFACLogger.logger.error("TimeZoneUtil : cannot read the cluster time zone : " + e.getMessage());
        }
        return null;
    }

    /** Hours to add to a time read in the remote zone to get the same instant in the local (Properties.timezone) zone. */
    public static int getDifferenceBetweenLocalAndRemoteTZ(String remoteTz) {
        String local = Properties.timezone != null ? Properties.timezone : TimeZone.getDefault().getID();
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
        return hoursBetween(TimeZone.getTimeZone(local), TimeZone.getTimeZone(remoteTz));
    }

    /** Hours to add to a time written in the session zone and read in the JVM default zone. */
    public static int getDifferenceBetweenDefaultAndSessionTZ() {
        return hoursBetween(TimeZone.getDefault(), TimeZone.getTimeZone(SESSION_TZ));
    }

    private static int hoursBetween(TimeZone a, TimeZone b) {
        long now = System.currentTimeMillis();
        // Offsets include daylight saving as it applies now. With local at +2 h and remote at -5
        // h: (7200000 + 18000000) / 3600000 = 7, so 10:00 remote is 17:00 local. Integer division
        // drops a half hour, so +5:30 against zero gives 5.
        return (a.getOffset(now) - b.getOffset(now)) / 3600000;
    }
}
