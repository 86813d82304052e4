/*
 * Keeps cluster membership in the TFAHost store and chooses the master node from it. registerHost
 * and addHostOnly write only to the local store, while addHost also sends hostsync broadcasts so
 * the new host and each existing member learn of one another. setMasterNode probes members in
 * case-insensitive name order and writes its choice into the shared Global.master_node, which
 * TFAMasterNodePollingThread refreshes every minute.
 */
package oracle.rat.tfa;

import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Cluster membership: the TFAHost records of the nodes this daemon works with, and the choice of
 * the master node (the lowest-named node that answers).
 */
public class TFAHostManager
{
    /** Records this host as a member, at start. */
    public static void registerHost(Host host, String tfaHome)
    {
        addHostOnly(host.getHostname().trim(), "", "", tfaHome);
        TFACLogger.logger.info("Registered host " + host.getHostname().trim() + " in the host list");
    }

    /** Stores the host record if it is not there yet; tells no other node. */
    public static void addHostOnly(String host, String user, String pass, String tfaHome)
    {
        host = host.trim();
        TFAHostDA da = new TFAHostDA();
        // The lookup uses the trimmed name and is case-sensitive. An existing record is left
        // untouched, so a second call never updates its user, password or home.
        if (da.pIdx.get(host) == null)
            da.pIdx.put(new TFAHost(host, user, pass, tfaHome));
    }

    /**
     * Adds a host and syncs the membership: the current members learn the new host, and the new
     * host learns every current member.
     */
    public static String addHost(String host, String user, String pass, String tfaHome)
    {
        host = host.trim();
        // Members are read before the new host is stored, so neither loop below includes the new
        // host itself.
        List<String> members = TFAHost.getHostsInTFA();
        for (String m : members)
        {
            // Names are compared ignoring case, so adding "NODE2" while "node2" is a member
            // returns this message and sends nothing.
            if (m.equalsIgnoreCase(host))
                return "Host " + host + " is already part of the cluster";
        }
        addHostOnly(host, user, pass, tfaHome);
        new BroadcastMessage(Global.myhostname + ":hostsync:" + host).broadcast();
        for (String m : members)
        {
            BroadcastMessage b = new BroadcastMessage(Global.myhostname + ":hostsync:" + m);
            // Each existing member gets its own hostsync message, sent only to the new host.
            b.setSendToNode(host);
            b.broadcast();
        }
        TFACLogger.logger.info("Added host " + host);
        return "SUCCESS";
    }

    /**
     * Sets Global.master_node to the first member, in name order, that answers on its root port
     * (this host answers for itself). With excludeSelf this host is passed over, as when it leaves.
     */
    public static synchronized void setMasterNode(boolean excludeSelf)
    {
        String me = Global.myhostname;
        // The list is sorted as a copy, so the list returned by getHostsInTFA is not reordered.
        List<String> hosts = new ArrayList<String>(TFAHost.getHostsInTFA());
        hosts.sort(String.CASE_INSENSITIVE_ORDER);
        String master = null;
        for (String h : hosts)
        {
            // This host is chosen without a probe. Example: with members "b", "A", "c" and this
            // host "b", the order is A, b, c. A is probed and wins if it replies "CheckOK";
            // otherwise b wins and no further probe is made.
            if (h.trim().equalsIgnoreCase(me))
            {
                if (excludeSelf)
                    continue;
                master = me;
                break;
            }
            if ("CheckOK".equals(BroadcastMessage.getDataFromNode(h, me + ":checkTFAMain")))
            {
                master = h.trim();
                break;
            }
        }
        // With excludeSelf and no member answering, master stays null and Global.master_node is
        // cleared.
        if (master == null && !excludeSelf)
            master = me;
        if (master != null && !master.equals(Global.master_node))
            TFACLogger.logger.info("Master node is now " + master);
        Global.master_node = master;
    }
}
