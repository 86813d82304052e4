package oracle.rat.tfa;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.db.DataAccessor.TFADbUtlScheduleDA;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The stored dbutl schedules (one per type, category and command, read from the schedule catalog)
 * with the time each was last run and last purged.
 */
public class TFADbUtlScheduleManager {

  private static PrimaryIndex<?, TFADbUtlSchedule> index() {
    return new TFADbUtlScheduleDA().pIdx;
  }

  public static synchronized List<TFADbUtlSchedule> getAllTFADbUtlSchedule() {
    List<TFADbUtlSchedule> all = new ArrayList<TFADbUtlSchedule>();
    try (EntityCursor<TFADbUtlSchedule> c = index().entities()) {
      for (TFADbUtlSchedule s : c) all.add(s);
    }
    return all;
  }

  public static synchronized TFADbUtlSchedule getSchedule(String type, String categoryId, String commandId) {
    for (TFADbUtlSchedule s : getAllTFADbUtlSchedule())
      if (s.getType().equals(type) && s.getCategoryId().equals(categoryId) && s.getCommandId().equals(commandId))
        return s;
    return null;
  }

  public static synchronized void deleteAllTFADbUtlSchedule() {
    Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
    try (EntityCursor<TFADbUtlSchedule> c = index().entities(txn, null)) {
      for (TFADbUtlSchedule s = c.first(); s != null; s = c.next()) c.delete();
    } catch (RuntimeException e) {
      txn.abort();
      TFACLogger.isalogger.error("TFADbUtlScheduleManager : cannot delete the schedules : " + e.getMessage());
      return;
    }
    txn.commit();
  }

  /** Stores the schedule of a catalog element, keeping the run and purge times of an existing one. */
  public static synchronized void addTFADbUtlSchedule(Element e) {
    String type = e.getAttribute("type"), cat = e.getAttribute("categoryid"), cmd = e.getAttribute("commandid");
    TFADbUtlSchedule old = getSchedule(type, cat, cmd);
    store(type, cat, cmd, e.getAttribute("timecategory"), e.getAttribute("purgetimecategory"),
        old == null ? null : old.getLastRun(), old == null ? null : old.getLastPurge());
  }

  public static synchronized void addTFADbUtlScheduleTimeCategory(String type, String categoryId, String commandId,
      String timeCategory, String purgeTimeCategory, Date lastRun) {
    TFADbUtlSchedule old = getSchedule(type, categoryId, commandId);
    store(type, categoryId, commandId, timeCategory, purgeTimeCategory, lastRun, old == null ? null : old.getLastPurge());
  }

  public static synchronized void addTFADbUtlSchedulePurgeTimeCategory(String type, String categoryId, String commandId,
      String timeCategory, String purgeTimeCategory, Date lastPurge) {
    TFADbUtlSchedule old = getSchedule(type, categoryId, commandId);
    store(type, categoryId, commandId, timeCategory, purgeTimeCategory, old == null ? null : old.getLastRun(), lastPurge);
  }

  private static void store(String type, String cat, String cmd, String timeCat, String purgeTimeCat, Date lastRun, Date lastPurge) {
    index().put(new TFADbUtlSchedule(type, cat, cmd, timeCat, purgeTimeCat, lastRun, lastPurge));
  }
}
