package oracle.rat.tfa;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Every five minutes records a snapshot (data type "<score>_snap", stamped with the minute) of each
 * host's current availability scores, so the score history can be followed over time. Until the
 * first scores exist it looks again every 30 seconds.
 */
public class TFADbUtlScoreThread extends StoppableThread {

  public void run() {
    while (!stop) {
      boolean snapped = false;
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      String ts = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(cal.getTime());
      for (String dataType : new ArrayList<String>(Global.tfaDbUtlScoreDataTypesList)) {
        try {
          HashMap<String, String> query = new HashMap<String, String>();
          query.put("data_type", dataType);
          query.put("hostname", "");
          Set<String> hosts = new HashSet<String>();
          for (HashMap<String, String> rec : TFADbUtlHelper.getIndexEntry(query, false, 1000)) hosts.add(rec.get("hostname"));
          for (String host : hosts)
            if (host != null) {
              TFADbUtlHelper.updateCurrScore(host, "scorethread", 0, dataType, ts);
              snapped = true;
            }
        } catch (Exception e) {
          TFACLogger.isalogger.error("TFADbUtlScoreThread : snapshot of " + dataType + " failed : " + e.getMessage());
        }
      }
      pause(snapped ? 300000L : 30000L);
    }
  }
}
