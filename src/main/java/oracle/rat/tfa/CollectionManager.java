/*
 * Collections are read through CollectionDA's primary index, which is keyed by collection id.
 * format builds the '!'-separated record that both printers emit. stopCollection works on live
 * threads rather than the store, and passes the request on to remote nodes when it started here.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;

import com.sleepycat.persist.EntityCursor;

import oracle.rat.tfa.db.DataAccessor.CollectionDA;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.TFACLogger;

/** The stored diagnostic collections: lookup, listing, and stopping a running collection. */
public class CollectionManager {

  public static Collection getCollection(String collectionId) {
    // Null when no collection has this id.
    return new CollectionDA().pIdx.get(collectionId);
  }

  /** id!requestUser!collectionDate!startTime!endTime!components!nodes!zip */
  private static String format(Collection c) {
    // Null fields print as "null", and dates print in Date.toString form.
    return c.getCollectionId() + "!" + c.getRequestUser() + "!" + c.getCollectionDate() + "!" + c.getStartTime() + "!"
        + c.getEndTime() + "!" + c.getComponentList() + "!" + c.getNodeList() + "!"
        + c.getCollectionDir() + File.separator + c.getZipFileName();
  }

  public static void printCollection(PrintWriter out, String collectionId) {
    Collection c = getCollection(collectionId);
    out.println(c == null ? "Collection " + collectionId + " not found" : format(c));
  }

  /** Prints every collection and returns the end token. */
  public static String printCollections(PrintWriter out) {
    // print rather than println is used because every record already ends in a newline; an empty
    // store prints nothing. The caller sends the returned "DONE" to end the reply.
    out.print(printCollections(out, 0, "root"));
    return "DONE";
  }

  /**
   * The collections (one per line) made in the last sinceSecs seconds (0: all) that the user asked
   * for (root sees all).
   */
  public static String printCollections(PrintWriter out, long sinceSecs, String user) {
    StringBuilder sb = new StringBuilder();
    // With sinceSecs 3600, only collections dated within the last hour pass. Collections without a
    // date are dropped when a filter is set and kept when sinceSecs is 0.
    long since = System.currentTimeMillis() - sinceSecs * 1000L;
    // The cursor holds store resources until it is closed, and try-with-resources closes it even
    // when format throws.
    try (EntityCursor<Collection> cursor = new CollectionDA().pIdx.entities()) {
      for (Collection c : cursor) {
        Date made = c.getCollectionDate();
        if (sinceSecs > 0 && (made == null || made.getTime() < since)) continue;
        // The comparison with requestUser is exact and case-sensitive, and user must not be null.
        if (!"root".equals(user) && !user.equals(c.getRequestUser())) continue;
        sb.append(format(c)).append('\n');
      }
    }
    return sb.toString();
  }

  /**
   * Interrupts the threads of the running collection (the thread group ActionHandler names after the
   * collection id); a request made on this node is passed on to the other nodes.
   */
  public static String stopCollection(String collectionId, PrintWriter out, boolean isLocal) {
    boolean found = false;
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().equals("Collection_" + collectionId) && t.getThreadGroup() != null) {
        t.getThreadGroup().interrupt();
        found = true;
      }
    String host = new Host().getHostname().trim();
    if (found) TFACLogger.collectionlogger.info("Stopped collection " + collectionId);
    // The fan-out happens whether or not the collection was found here, so a collection running
    // only on another node is still stopped.
    if (isLocal)
      RemoteUtil.performActionsInRemoteNodes(collectionId, out, "stopcollection", "SUCCESS", "FAILED", true);
    // The reply starts with SUCCESS or FAILED, which BroadcastMessage.send treats as a status line
    // that ends the reply.
    return found ? "SUCCESS: Stopped collection " + collectionId + " on " + host
        : "FAILED: Collection " + collectionId + " is not running on " + host;
  }
}
