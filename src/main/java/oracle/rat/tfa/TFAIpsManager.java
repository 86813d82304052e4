/*
 * Stores suspended IPS requests in the TFAIps store, keyed by collection id. Resuming returns the
 * saved command arguments and deletes the record, so each request is resumed at most once.
 */
package oracle.rat.tfa;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.EntityCursor;

import oracle.rat.tfa.db.DataAccessor.TFAIpsDA;
import oracle.rat.tfa.entity.TFAIps;
import oracle.rat.tfa.util.TFACLogger;

/** The suspended IPS (incident packaging) requests, one per collection id, kept until resumed or removed. */
public class TFAIpsManager {

  public static boolean addTFAIps(String collectionId, Date timestamp, String cmdArgs) {
    try {
      // put overwrites a stored request with the same collection id. Any failure is logged and
      // reported as false.
      new TFAIpsDA().pIdx.put(new TFAIps(collectionId, timestamp, cmdArgs));
      return true;
    } catch (Exception e) {
      TFACLogger.logger.error("TFAIpsManager : cannot store IPS request " + collectionId + " : " + e.getMessage());
      return false;
    }
  }

  public static boolean removeTFAIps(String collectionId) {
    // Returns whether a record existed. Store errors are not caught here, unlike in addTFAIps.
    return new TFAIpsDA().pIdx.delete(collectionId);
  }

  /** Removes the suspended request and returns its command arguments for the client to run, or null if none. */
  public static String resumeTFAIps(String collectionId) {
    TFAIpsDA da = new TFAIpsDA();
    TFAIps ips = da.pIdx.get(collectionId);
    if (ips == null) return null;
    da.pIdx.delete(collectionId);
    return ips.getCmdArgs();
  }

  public static List<TFAIps> getAllTFAIps() {
    List<TFAIps> list = new ArrayList<TFAIps>();
    // The cursor is closed by try-with-resources even if iteration throws.
    try (EntityCursor<TFAIps> c = new TFAIpsDA().pIdx.entities()) {
      for (TFAIps i : c) list.add(i);
    }
    return list;
  }
}
