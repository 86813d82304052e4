/*
 * Works out the cluster id once, when the lazily built singleton is created, and hashes it on each
 * getHashKey call. The host-specific profile is tried before the shared one. The first profile
 * that exists and can be read ends the search; a read error only moves on to the next path.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Reads the cluster's GPnP peer profile (<crs home>/gpnp[/<host>]/profiles/peer/profile.xml). Its
 * ClusterUId identifies the cluster; the hash key is its SHA-256, so every node of one cluster gives
 * the same key. Without a profile the configured cluster name stands in for the id.
 */
public class GPNPProfileXMLReader {
    private static GPNPProfileXMLReader instance;
    private final String clusterId;

    private GPNPProfileXMLReader() {
        String id = Properties.getClusterName();
        String home = Properties.getInstance().getCRSHome() + File.separator + "gpnp" + File.separator;
        String peer = "profiles" + File.separator + "peer" + File.separator + "profile.xml";
        for (String p : new String[] { home + Global.myhostname + File.separator + peer, home + peer }) {
            try {
                if (new File(p).isFile()) {
                    // get(0) throws when the file lacks the profile element, which leaves id
                    // unchanged and sends control to the catch; a profile without ClusterUId gives
                    // an empty id.
                    id = FileTypePatternXMLReader.elements(p, "gpnp:GPnP-Profile").get(0).getAttribute("ClusterUId");
                    break;
                }
            } catch (Exception e) {
                TFACLogger.logger.error("Cannot read GPnP profile " + p + " : " + e);
            }
        }
        clusterId = id;
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; a later change to the
     * profile is not seen in this process.
     */
    public static synchronized GPNPProfileXMLReader getInstance() {
        if (instance == null)
            instance = new GPNPProfileXMLReader();
        return instance;
    }

    /** Hex SHA-256 of the cluster id, or "" when there is none. */
    public String getHashKey() {
        if (clusterId == null || clusterId.isEmpty())
            return "";
        try {
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, a byte of -1 giving ff, so the
            // key is 64 characters long.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(clusterId.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
