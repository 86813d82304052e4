/*
 * Reads, changes and prints the daemon's configuration parameters. In-memory values live in
 * RGlobal's string, integer and boolean maps, and a copy is kept in the rconfig properties file.
 * set updates memory and then rewrites the file. get reads only memory, and
 * getFromRConfigPropertiesFile reads only the file. printConfig writes one '!'-separated line of
 * key=value pairs, for one parameter or for a fixed list of settings.
 */
package oracle.rat.tfa.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.receiver.RGlobal;

public class ConfigManager 
{
  /**
   * Memory is updated before the file, so a failed file write, which is only logged, leaves the
   * new value active in this process but absent from the file.
   */
  public static void set(String paramName, String paramValue, String type) {
    RGlobal.setProperty(paramName, paramValue, type);
    updateRConfigPropertiesFile(paramName, paramValue);
  }

  /**
   * Searches the string, integer and boolean maps in that order and returns the first match as
   * text. An unknown name gives "<name>=Config Parameter Not Found" instead of null, and
   * printConfig detects that by substring.
   */
  public static String get(String paramName) {
    TFACLogger.logger.debug("Conifg print requested for " + paramName);
    if (RGlobal.kvStr.containsKey(paramName)) {
      return RGlobal.kvStr.get(paramName);
    }
    if (RGlobal.kvInt.containsKey(paramName)) {
      return String.valueOf(RGlobal.kvInt.get(paramName));
    }
    if (RGlobal.kvBool.containsKey(paramName)) {
      return Boolean.toString(RGlobal.kvBool.get(paramName).booleanValue());
    }
    return paramName + "=Config Parameter Not Found";
  }

  /**
   * Rewrites the whole file: all properties are loaded, one is set or added, and all are stored
   * back. Comment lines and ordering from the old file are not kept, and store adds its own
   * timestamp comment. If the file cannot be opened, nothing is written.
   */
  private static void updateRConfigPropertiesFile(String name, String value) {
    try {
      FileInputStream in = new FileInputStream(Properties.rconfigPropertiesFile);
      java.util.Properties props = new java.util.Properties();
      props.load(in);
      in.close();

      props.setProperty(name, value);

      FileOutputStream out = new FileOutputStream(Properties.rconfigPropertiesFile);
      props.store(out, null);
      out.close();
    } catch (IOException ioe) {
      TFACLogger.logger.debug("IOException while updating rconfig file: " + ioe.getMessage());
    } catch (Exception e) {
      TFACLogger.logger.debug("Exception while updating rconfig file " + e.getMessage());
    }
  }

  /**
   * Returns null when the key is absent or the file cannot be read. Because it reads the file and
   * not memory, its result can differ from get's.
   */
  public static String getFromRConfigPropertiesFile(String name) {
    String propName = null;
    FileInputStream in = null;
    try {
      in = new FileInputStream(Properties.rconfigPropertiesFile);
      java.util.Properties props = new java.util.Properties();
      props.load(in);
      propName = props.getProperty(name);
    } catch (IOException ioe) {
      TFACLogger.logger.debug("IOException while updating rconfig file: " + ioe.getMessage());
    } catch (Exception e) {
      TFACLogger.logger.debug("Exception while updating rconfig file " + e.getMessage());
    } finally {
      try {
        if (null != in) {
          in.close();
        }
      } catch (IOException e) {
        TFACLogger.logger.error("ConfigManager : Exception in getFromRConfigPropertiesFile while closing resources: " + e.getMessage());
      }
    }
    return propName;
  }
  
  /**
   * A single name gives e.g. "host=h1!rtscan=true", and "all" in any case gives every field listed
   * below.
   */
  public static void printConfig(PrintWriter ps, String name) {
    String localHost = new Host().getHostname().trim();
    String retLine = null;
    if (!name.equalsIgnoreCase("all")) {
      if (get(name).contains("Config Parameter Not Found")) {
        retLine = "Config Parameter not supported with -name flag";
      } else {
        retLine = "host=" + localHost + "!" + name + "=" + get(name);
        TFACLogger.logger.debug("output=" + retLine);
      }
    } else {
      // Keeps the first three characters of a "1.x" Java version, e.g. "1.8.0_292" gives "1.8";
      // newer versions keep the leading feature number, e.g. "11.0.2" gives "11".
      String javaVer = System.getProperty("java.version");
      String osVer = javaVer.startsWith("1.") ? javaVer.substring(0, Math.min(3, javaVer.length()))
          : javaVer.split("[.\\-+_]")[0];
      // The two size getters divided by 1048576 are truncated, e.g. 52428800 gives 50 and 1572864
      // gives 1. debugmask prints as upper-case hex, e.g. 255 as FF.
      retLine = "host=" + localHost + "!tfaversion=" + Properties.tfaVersion
	  + "!javaVersion=" + osVer
	  + "!publicIp=" + Properties.publicIp
          + "!firezipsinrt=" + Global.isFireZipsInRT()
          + "!rtscan=" + Global.isRtScanOn()
          + "!diskUsageMon=" + Global.isDiskUsageMonOn()
          + "!manageLogsAutoPurge=" + Global.isManageLogsAutoPurgeOn()
          + "!trimmingon=" + Global.isTrimmingOn()
          + "!granulartracing=" + Global.isGranularTracing()
          + "!debugmask=" + Long.toHexString(Global.getDebugMask()).toUpperCase()
          + "!currentsizemegabytes=" + RepositoryManager.getInstance().getCurrentSizeMegabytes()
          + "!maxsizemegabytes=" + RepositoryManager.getInstance().getMaxSizeMegabytes()
          + "!maxlogSize=" + Global.getMaxLogSize() / 1048576L
          + "!maxlogcount=" + Global.getMaxLogCount()
          + "!maxcorefilesize=" + Global.getMaxCoreFileSize()
          + "!maxcorecollectionsize=" + Global.getMaxCoreCollectionSize()
          + "!maxfilecollectionsize=" + Global.getMaxFileCollectionSize() / 1048576L
          + "!minSpaceForRTScan=" + Global.getMinSpaceForRTScan()
          + "!diskUsageMonInterval=" + Global.getDiskUsageMonInterval()
          + "!manageLogsAutoPurgeInterval=" + Global.getManageLogsAutoPurgeInterval()
          + "!manageLogsAutoPurgePolicyAge=" + Global.getManageLogsAutoPurgePolicyAge()
          + "!autopurge=" + Global.isAutoPurge()
          + "!minfileagetopurge=" + Global.getMinFileAgeToPurge()
          + "!language=" + Global.getLanguage()
          + "!encoding=" + Global.getEncoding()
          + "!country=" + Global.getCountry()
          + "!AlertLogLevel=" + Global.getAlertLogLevel()
          + "!UserLogLevel=" + Global.getUserLogLevel()
          + "!BaseLogPath=" + Global.getBaseLogPath()
          + "!tfaIpsPoolSize=" + Global.getTfaIpsPoolSize()
          + "!tfaDbUtlPurgeAge=" + Global.getTfaDbUtlPurgeAge()
          + "!tfaDbUtlPurgeMode=" + Global.getTfaDbUtlPurgeMode()
          + "!tfaDbUtlPurgeThreadDelay=" + Global.getTfaDbUtlPurgeThreadDelay()
          + "!indexRecoveryMode=" + Global.getIndexRecoveryMode() + "!";
      // Each group ends with '!' so the next key=value can be appended directly.
      retLine = retLine + "redact=" + Global.redact
              + "!chaNotification=" + Global.chaNotification
              + "!chaAutocollect=" + Global.chaAutoCollect + "!";
      // One component=level! pair per logger, in the map's iteration order.
      for (String tfacomp : Properties.LoggerLevels.keySet()) {
        retLine = retLine + tfacomp + "=" + Properties.LoggerLevels.get(tfacomp) + "!";
      }
      // Unlike every earlier field, the last one has no trailing '!'.
      retLine = retLine + "telemetry=" + Global.isTelemetryOn();
    }
    ps.println(retLine);
  }
}
