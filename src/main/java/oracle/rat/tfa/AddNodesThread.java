/*
 * Adds cluster nodes that are missing from the membership. Each pass of run runs olsnodes through
 * clusterNodes(), compares the names case-insensitively against TFAHost.getHostsInTFA(), and
 * probes each unknown node with BroadcastMessage.getDataFromNode. A node that answers is handed to
 * TFAHostManager.addHost. An exception ends only the current pass, and the loop goes on.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Every 10 minutes, adds to the membership each cluster node (as the cluster's olsnodes lists
 * them) that is not a member yet and whose daemon answers on the root port. Without a cluster
 * home it only waits.
 */
public class AddNodesThread extends StoppableThread
{

    public void run()
    {
        while (true)
        {
            // The first wait comes before any pass, and the stop flag is checked only right after
            // it. Together with the nine-minute wait at the end of the loop, this gives the
            // ten-minute cycle.
            pause(60 * 1000);
            if (stop)
                return;
            try
            {
                List<String> members = TFAHost.getHostsInTFA();
                for (String node : clusterNodes())
                {
                    boolean known = false;
                    // The loop does not break early: "NODE1" in the membership still matches
                    // "node1" from olsnodes.
                    for (String m : members)
                        known |= m.equalsIgnoreCase(node);
                    // The probe sends "<myhostname>:checkTFAMain" and needs "CheckOK" as the exact
                    // first reply line. An unreachable node gives null, so it is skipped until the
                    // next pass.
                    if (!known && "CheckOK".equals(BroadcastMessage.getDataFromNode(node, Global.myhostname + ":checkTFAMain")))
                        TFACLogger.logger.info("AddNodesThread : adding node " + node + " : "
                                               + TFAHostManager.addHost(node, "", "", Properties.tfaHome));
                }
            }
            catch (Exception e)
            {
                // A failure on one node also skips every node after it in this pass.
                TFACLogger.logger.error("AddNodesThread : " + e.getMessage());
            }
            pause(9 * 60 * 1000);
        }
    }

    /** The node names olsnodes prints, one a line; none without a cluster home. */
    private static List<String> clusterNodes() throws Exception
    {
        List<String> nodes = new ArrayList<String>();
        String crsHome = Properties.getInstance().getCRSHome();
        if (crsHome == null || crsHome.trim().isEmpty())
            return nodes;
        File olsnodes = new File(crsHome.trim(), "bin" + File.separator + "olsnodes");
        if (!olsnodes.canExecute())
            return nodes;
        // Standard error is merged into the same stream, so messages from olsnodes arrive among
        // the node names.
        Process p = new ProcessBuilder(olsnodes.getPath()).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream())))
        {
            String line;
            while ((line = r.readLine()) != null)
            {
                // Blank lines, and lines holding a space such as messages, are not taken as node
                // names.
                if (!line.trim().isEmpty() && !line.trim().contains(" "))
                    nodes.add(line.trim());
            }
        }
        // The output is read to the end before waiting, so the process cannot stall on a full
        // pipe. The exit code is not looked at.
        p.waitFor();
        return nodes;
    }
}
