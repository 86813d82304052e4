/*
 * Static receiver state shared across threads: typed settings maps filled by setProperty, the
 * collector key map, producer timers and file monitors, and path helpers that derive every
 * receiver folder from the r.repository setting and the local host name. The helpers recompute on
 * each call, so a changed setting takes effect on the next call.
 */
package oracle.rat.tfa.receiver;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.monitor.FileAlterationMonitor;

import oracle.rat.tfa.entity.Host;

/**
 * Receiver-mode state: the r.* settings by type, the collector keys, the producer threads and
 * the receiver's repository layout (<r.repository>/receiver/<host>/{index,clients/<collector>}).
 */
public class RGlobal {
  /**
   * ConcurrentHashMap refuses null values, so setProperty removes a name rather than storing null.
   */
  public static final Map<String, String> kvStr = new ConcurrentHashMap<String, String>();
  public static final Map<String, Integer> kvInt = new ConcurrentHashMap<String, Integer>();
  public static final Map<String, Boolean> kvBool = new ConcurrentHashMap<String, Boolean>();
  /** Collector (or, on a collector, receiver) name to its key; a key may be null. */
  public static final Map<String, String> collectorKeys = Collections.synchronizedMap(new HashMap<String, String>());
  /** Producer checkpoint timers by receiver; a live entry means the producer runs. */
  public static final Map<String, Timer> activeThreads = new ConcurrentHashMap<String, Timer>();
  public static final Map<String, FileAlterationMonitor> activeFAMThreads = new ConcurrentHashMap<String, FileAlterationMonitor>();
  public static int receiverPortForCollectors;
  public static String tfaHome;
  public static String topic;
  public static String c_name;

  /** Files value in the map of its type; a missing BOOLEAN is false, a missing or bad number is dropped. */
  public static void setProperty(String name, String value, String type) {
    // " 12 " is stored as 12; "abc" or a null value, whose trim throws, removes the name.
    if ("INTEGER".equals(type)) {
      try {
        kvInt.put(name, Integer.valueOf(value.trim()));
      } catch (RuntimeException e) {
        kvInt.remove(name);
      }
    } else if ("BOOLEAN".equals(type)) {
      // parseBoolean ignores case, so "TRUE" gives true; anything else, or null, gives false.
      kvBool.put(name, value != null && Boolean.parseBoolean(value.trim()));
    } else if (value == null) {
      // For other types a null value removes the name.
      kvStr.remove(name);
    } else {
      kvStr.put(name, value);
    }
  }

  static File receiverDir() {
    // r.repository must be set, or get returns null and trim throws; the result is
    // <r.repository>/receiver/<host>.
    return new File(kvStr.get("r.repository").trim() + File.separator + "receiver" + File.separator + new Host().getHostname().trim());
  }

  static File indexDir(String name) {
    return new File(receiverDir(), "index" + File.separator + name);
  }

  static File clientsDir() {
    return new File(receiverDir(), "clients");
  }

  static File clientDir(String node) {
    // The collector name goes through safe, so it always forms one path element.
    return new File(clientsDir(), safe(node));
  }

  /** A name fit for one path element. */
  static String safe(String s) {
    // "a/b c" becomes "a_b_c"; String.valueOf turns null into "null".
    String r = String.valueOf(s).trim().replaceAll("[^A-Za-z0-9._-]", "_");
    // Names made only of dots, such as "." or "..", would point at the current or parent folder,
    // so ".." becomes "_..".
    return r.matches("\\.*") ? "_" + r : r;
  }
}
