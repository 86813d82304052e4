/*
 * Chooses the receiver a collector sends data to, using receiver records from the entity store and
 * an in-process count of transfers. receivers() keeps the stored TFAReceiver entities that are
 * named, are not this host, appear in the global port mapping and match the group. getTopic()
 * picks the least loaded of them from the counts that updateLoad() maintains. The counts live only
 * in memory and start at zero for any receiver not yet counted.
 */
package oracle.rat.tfa.receiver;

import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Picks, on a collector, the receiver node (the "topic") that data goes to: among the stored
 * receivers of a group that have a known port, the one with the fewest transfers sent to it.
 */
public class TopicManager {
  /**
   * Transfer counts by receiver name; getTopic() treats a name that is absent as 0.
   */
  private static final Map<String, Integer> load = new ConcurrentHashMap<String, Integer>();

  /** Receivers of the group (all when null) with a port mapping, by name. */
  private static TreeSet<String> receivers(String group) {
    TreeSet<String> names = new TreeSet<String>();
    Map<String, Integer> ports = Global.getPortMapping();
    CursorConfig cc = new CursorConfig();
    // Uncommitted reads let the scan run without waiting on records locked by writers.
    cc.setReadUncommitted(true);
    try (EntityCursor<TFAReceiver> ec = DbManager.getInstance().getAllEntities(TFAReceiver.class).entities(null, cc)) {
      for (TFAReceiver r : ec) {
        String name = r.getAttr("receivername");
        String g = r.getAttr("group");
        // This node's own record (its collector key) names no receiver.
        if (name != null && !name.trim().equalsIgnoreCase(new Host().getHostname().trim()) && ports != null && ports.containsKey(name.trim()) && (group == null || (g != null && g.trim().equalsIgnoreCase(group.trim())))) {
          names.add(name.trim());
        }
      }
    }
    return names;
  }

  public static String getTopic() {
    return getTopic(null);
  }

  public static String getTopic(String group) {
    String best = null;
    for (String r : receivers(group)) {
      // Strict less-than over a name-sorted set sends ties to the alphabetically first name: with
      // loads a=2, b=1 and c=1 the result is b.
      if (best == null || load.getOrDefault(r, 0) < load.getOrDefault(best, 0)) {
        best = r;
      }
    }
    return best;
  }

  /** op "inc" counts one more transfer to node for the request of parent, "dec" one less. */
  public static void updateLoad(String parent, String node, String op) {
    // merge starts an unknown node at +1 or -1 and otherwise adds atomically to its count; any op
    // other than "inc" counts as a decrement.
    load.merge(node, "inc".equals(op) ? 1 : -1, Integer::sum);
    TFACLogger.logger.debug("TopicManager: load of " + node + " is " + load.get(node) + " after " + op + " for " + parent);
  }

  /** The receiver the producer streams to: RGlobal.topic when it is a known receiver, else the first one. */
  public static String get_mainreceiver() {
    TreeSet<String> all = receivers(null);
    return RGlobal.topic != null && all.contains(RGlobal.topic) ? RGlobal.topic : all.isEmpty() ? null : all.first();
  }
}
