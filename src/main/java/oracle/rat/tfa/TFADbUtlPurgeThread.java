package oracle.rat.tfa;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Purges old dbutl records from the index. Every tfaDbUtlPurgeThreadDelay seconds, in purge mode
 * "simple", each schedule whose purge time category has elapsed since its last purge has the records
 * of its data types (the command, or the members of a profile) older than tfaDbUtlPurgeAge seconds
 * deleted; score snapshots are aged out the same way.
 */
public class TFADbUtlPurgeThread extends StoppableThread {

  public void run() {
    while (!stop) {
      if (Global.getTfaDbUtlPurgeMode().equalsIgnoreCase("simple")) {
        try {
          purge();
        } catch (Exception e) {
          TFACLogger.isalogger.error("TFADbUtlPurgeThread : " + e.getMessage());
        }
      }
      pause(Math.max(1, Global.getTfaDbUtlPurgeThreadDelay()) * 1000L);
    }
  }

  private void purge() throws Exception {
    Date now = new Date();
    String cutoff = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(now.getTime() - Global.getTfaDbUtlPurgeAge() * 1000L));
    for (TFADbUtlSchedule s : TFADbUtlScheduleManager.getAllTFADbUtlSchedule()) {
      TFADbUtlTimeList<Double, String, Integer> period = Global.dbUtlSchedList.get(s.getPurgeTimeCategory());
      if (period == null || (s.getLastPurge() != null
          && now.getTime() < s.getLastPurge().getTime() + period.getSeconds() * 1000L))
        continue;
      List<String> types = new ArrayList<String>();
      if (s.getType().equalsIgnoreCase("profile")) {
        List<String> members = Global.dbUtlProfilesList.get(s.getCategoryId() + ":" + s.getCommandId());
        if (members != null) types.addAll(members);
      } else {
        types.add(s.getCommandId());
      }
      for (String type : types) delete(type, cutoff);
      TFADbUtlScheduleManager.addTFADbUtlSchedulePurgeTimeCategory(s.getType(), s.getCategoryId(), s.getCommandId(),
          s.getTimeCategory(), s.getPurgeTimeCategory(), now);
    }
    for (String score : new ArrayList<String>(Global.tfaDbUtlScoreDataTypesList)) delete(score + "_snap", cutoff);
  }

  private static void delete(String dataType, String cutoff) throws Exception {
    // "from" must come before "to" for the helper to build the timestamp range.
    LinkedHashMap<String, String> query = new LinkedHashMap<String, String>();
    query.put("data_type", dataType);
    query.put("from", "1");
    query.put("to", cutoff);
    TFADbUtlHelper.deleteDocument(query);
    TFACLogger.isalogger.debug("TFADbUtlPurgeThread : purged " + dataType + " records older than " + cutoff);
  }
}
