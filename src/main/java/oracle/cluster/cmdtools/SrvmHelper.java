/*
 * Runs the cluster crsctl tool to read resource profiles or runtime states, parses its key=value
 * output into per-resource records and publishes them in shared maps on Global, then returns one
 * requested parameter value. queryCrs must run first, because it builds the static command runner
 * from a GI home and then triggers a full read; getResourceParamValue uses that runner on every
 * later call. Each read resets the shared maps for its own mode only, so a profile read and a
 * runtime read can be kept side by side, as main does before printing both.
 */
package oracle.cluster.cmdtools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.cluster.resources.PrCtMsgID;
import oracle.ops.mgmt.cluster.Constants;
import oracle.ops.mgmt.command.CommandResult;
import oracle.ops.mgmt.nativesystem.SystemFactory;
import oracle.ops.mgmt.trace.Trace;
import oracle.ops.util.Utils;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.singletons.BaseFSCache;
import oracle.rat.tfa.singletons.ProfileFSCache;
import oracle.rat.tfa.singletons.RuntimeFSCache;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Interface to srvm cmdtool to get cluster srvm resource details for local node.
 * Limitation: When in cluster mode, can get srvm details for local node.
 */

public class SrvmHelper
{
  /**
   * Shared command runner for crsctl under the home's bin directory; null until queryCrs assigns
   * it, and replaced on each queryCrs call.
   */
  private static CmdToolUtil m_cmdtool;
  /**
   * Platform-specific executable name for crsctl, resolved once when the class loads.
   */
  static final String CRSCTLUTL = (new SystemFactory()).CreateSystem().getExeName("crsctl");
  private static final String EXE_LOC = "bin";

  static final String CRSCTL_COMMAND_STAT = "stat";
  static final String CRSCTL_ENTITY_RESOURCE = "resource";
  public static final String CRSCTL_RUNTIME_FLAG = "-v";
  public static final String CRSCTL_PROFILE_FLAG = "-f";

  /**
   * No dependent executables are handed to the command runner.
   */
  static final String[] CRSCTLUTL_DEP = null;
    
  /**
   * Get the named resource parameter.
   * @param strNode If shell in managed node, null. Else the node name if shell is in the root node
   * @param resourcename The name of the resource
   * @param paramname The name of the cluster resource parameter.
   * @param CRSCTL_FLAG Profile or runtime flag passed to crsctl
   * 
   * @return The named cluster resource parameter value, empty if not found,
   *   null if the flag is neither the profile nor the runtime flag.
   * 
   * @exception CmdToolUtilException
   *   CRSCTL_FAIL, CRSCTL_NODE_FAIL
   */
  @SuppressWarnings("unchecked")
  public static String getResourceParamValue(String strNode, String resourcename, String paramname, String CRSCTL_FLAG)
    throws CmdToolUtilException
  {
    final CommandResult result;
    Map record = null;
    HashMap recordCopy = null;
    BaseFSCache cache = null;
    StringBuilder cacheType = new StringBuilder();
    // The flag picks the target cache and clears the matching done marker on Global before any
    // reading; any flag other than -f or -v returns null at once, without running crsctl or
    // touching the shared maps.
    if (CRSCTL_FLAG.equals(CRSCTL_PROFILE_FLAG)) {
      cache = ProfileFSCache.getInstance();
      cacheType.append("ProfileFSCache");
      Global.setDbUtProfilelDone(false);
    } else if (CRSCTL_FLAG.equals(CRSCTL_RUNTIME_FLAG)) {
      cache = RuntimeFSCache.getInstance();
      cacheType.append("RuntimeFSCache");
      Global.setDbUtlRuntimeDone(false);
    } else {
      return null;
    }
    // The arguments form "stat resource <resourcename> <flag>" for the crsctl run.
    final String[] args = {SrvmHelper.CRSCTL_COMMAND_STAT, SrvmHelper.CRSCTL_ENTITY_RESOURCE, resourcename, CRSCTL_FLAG};

    try {
      // Fresh maps replace the previous contents, so each read leaves only the records of this
      // run; profile mode resets both the keyed map and the list map, runtime mode only its list
      // map.
      if (cacheType.toString().equalsIgnoreCase("ProfileFSCache")) {
        Global.dbUtlCrsProfileHash = new HashMap();
        Global.dbUtlCrsProfileList = new HashMap();
        TFACLogger.logger.debug("SrvmHelper clearing Global.dbUtlCrsProfileList.");
      } else if (cacheType.toString().equalsIgnoreCase("RuntimeFSCache")) {
        Global.dbUtlCrsRuntimeList = new HashMap();
        TFACLogger.logger.debug("SrvmHelper clearing Global.dbUtlCrRuntimesList.");
      }
      TFACLogger.logger.debug("SrvmHelper deleteAllDocuments() succeeded for cache type " + cacheType );
      TFACLogger.logger.debug("SrvmHelper cache uid " + System.identityHashCode(cache));
    } catch (Exception ex) {
      TFACLogger.logger.error("SrvmHelper deleteAllDocuments() failed for cache type " + cacheType);
    }

    // A null node runs crsctl on the local host, otherwise on the named node.
    if (strNode == null)
    {
      result = m_cmdtool.executeLocally(args, null);
    }
    else
    {
      result = m_cmdtool.execute(strNode, args, null, false);
    }

    // A failed run throws only when it produced output, whose lines are joined without separators
    // into the message; a failure with no output falls through to parsing.
    if(!result.getBooleanResult())
    {
      String[] out = result.getResultString();
      if(out != null && out.length > 0)
      {
        StringBuilder sb = new StringBuilder("");
        for(int i=0; i<out.length; i++)
          sb.append(out[i]);

        Trace.out("m_cmdtool.execute failed : "+sb.toString());

        if(strNode == null)
          throw new CmdToolUtilException(PrCtMsgID.CRSCTL_FAIL, new Object[] {sb.toString()});
        else
          throw new CmdToolUtilException(PrCtMsgID.CRSCTL_NODE_FAIL, new Object[] {strNode, sb.toString()});
      }
    }

    /* parse resultString looking for resource parameter information */
    String[] resultString = result.getResultString();
    String pvalue1 = "";
    String name = "", type = "";
    boolean newRecord = false;
    int index = -1;
    String line = null;
    record = new ConcurrentHashMap();
    // Each line with '=' is split at its first '=', so "STATE=ONLINE" gives key STATE and value
    // ONLINE; NAME and TYPE are held aside, other non-empty keys go into the record, and a line
    // without '=' closes the current record. Records are stored only when such a line follows
    // them.
    for (String aResultString : resultString) {
      line = aResultString;
      index = line.indexOf("=");
      int valueStartIndex = (index+1);
      if (index >=0) {
        String key = line.substring(0, index);
        String value = line.substring(valueStartIndex);
        if (key.equalsIgnoreCase("NAME")) {
          name = value;
        } else if (key.equalsIgnoreCase("TYPE")) {
          type = value;
        } else if (key != null && key.length() > 0) {
          record.put(key, value);
        }
      } else {
        newRecord = true;
      }
      if (newRecord) {

        try {
          // get rid of "(ora.asmgroup)"
          Pattern pattern = Pattern.compile("(.*?)\\(ora.asmgroup\\)");
          Matcher matcher = pattern.matcher(name);

          if (matcher.find()) {
            name = matcher.group(1);
          }
        } catch (Exception e) {
        }

        // NAME and TYPE are not reset after a record, so a record without its own NAME or TYPE
        // line reuses the previous values.
        record.put("NAME", name);
        record.put("TYPE", type);

        try {
          // A copy is stored because record is cleared and reused for the next resource. Profile
          // records are keyed "type|name" in dbUtlCrsProfileHash, where a repeated key keeps the
          // last record, and are also appended to the list under "all" and to the list under their
          // type.
          recordCopy = new HashMap(record);
          if (cacheType.toString().equalsIgnoreCase("ProfileFSCache")) {
            Global.dbUtlCrsProfileHash.put(type + "|" + name, recordCopy);
            TFACLogger.logger.debug("SrvmHelper alive profile key " + type + "|" + name);
            if (Global.dbUtlCrsProfileList.containsKey("all")) {
              Global.dbUtlCrsProfileList.get("all").add(recordCopy);
            } else {
              List l = new ArrayList();
              l.add(recordCopy);
              Global.dbUtlCrsProfileList.put("all", l);
            }
            if (Global.dbUtlCrsProfileList.containsKey(type)) {
              Global.dbUtlCrsProfileList.get(type).add(recordCopy);
            } else {
              List l = new ArrayList();
              l.add(recordCopy);
              Global.dbUtlCrsProfileList.put(type, l);
              TFACLogger.logger.debug("SrvmHelper alive profile putting recordType " + type);
            }
          } else if (cacheType.toString().equalsIgnoreCase("RuntimeFSCache")) {
            // Runtime records with the same "type|name" key are appended to one list rather than
            // replacing each other.
            String key = type + "|" + name;
            if (Global.dbUtlCrsRuntimeList.containsKey(key)) {
              Global.dbUtlCrsRuntimeList.get(key).add(recordCopy);
            } else {
              List l = new ArrayList();
              l.add(recordCopy);
              Global.dbUtlCrsRuntimeList.put(key, l);
              TFACLogger.logger.debug("SrvmHelper alive runtime putting key " + key);
            }
          }
          TFACLogger.logger.debug("SrvmHelper alive indexedFields succeeded for cache type " + cacheType + ". Record : " + recordCopy.entrySet());
        } catch (Exception ex) {
          TFACLogger.logger.error("SrvmHelper exception indexedFields failed for cache type " + cacheType + ". Record (" + record.entrySet() + ")");
          ex.printStackTrace();
        }

        // Re-init stuff
        record.clear();
        newRecord = false;
      }

    }

    record.clear();
    // The parameter is found by a regex over the whole output joined by line separators, taking
    // the first match; the text after the first '=' up to any next '=' is returned, so "X=a=b"
    // yields "a". paramname is used as a regex as given, and without a match the result stays
    // empty.
    if (paramname != null && paramname.length() > 0) {
      final String srslt = Utils.getString(resultString, Constants.LINE_SEPARATOR);
      Pattern pattern = Pattern.compile("(" + paramname + "=.*)");
      Matcher matcher = pattern.matcher(srslt);
      if (matcher.find() && matcher.group(1) != null) {
          Trace.out("Resource " + resourcename + " parameter info '" + matcher.group(1) + "'");
          String[] temp = matcher.group(1).split("=");
          if (temp != null && temp.length > 1)
              pvalue1 = temp[1];
      } else {
        Trace.out("Could not find the Resource " + resourcename + " parameter " + paramname + " info on " + strNode);
      }
    }
    try {
      // A marker record with data_type and record_content set to cache_last is indexed into the
      // chosen cache; record was just cleared, so the marker carries only these two fields.
      // Failures here are logged and do not change the returned value.
      HashMap last_record = new HashMap(record);
      last_record.put("data_type", "cache_last");
      last_record.put("record_content", "cache_last");
      TFADbUtlHelper.indexFields(last_record,cache);
      TFACLogger.logger.debug("SrvmHelper alive cache_last succeeded for cache type " + cacheType + ". Record : " + last_record.entrySet());
    } catch (Exception ex) {
      TFACLogger.logger.error("SrvmHelper exception cache_last failed for cache type " + cacheType + ". Record (" + record.entrySet() + ")");
      ex.printStackTrace();
    }

    // The key and list size of each shared map entry are logged for the mode just read.
    if (cacheType.toString().equalsIgnoreCase("ProfileFSCache") && Global.dbUtlCrsProfileList != null) {
      TFACLogger.logger.debug("SrvmHelper dbUtlCrsProfileList keyset:");
      for (String key : Global.dbUtlCrsProfileList.keySet()) {
        int size = Global.dbUtlCrsProfileList.get(key).size();
        TFACLogger.logger.debug( "SrvmHelper profile keyset key : " + key + ". List Size : " + size);
      }
    }
    if (cacheType.toString().equalsIgnoreCase("RuntimeFSCache") && Global.dbUtlCrsRuntimeList != null) {
      TFACLogger.logger.debug("SrvmHelper dbUtlCrsRuntimeList keyset:");
      for (String key : Global.dbUtlCrsRuntimeList.keySet()) {
        int size = Global.dbUtlCrsRuntimeList.get(key).size();
        TFACLogger.logger.debug( "SrvmHelper runtime keyset key : " + key + ". List Size : " + size);
      }
    }
    return pvalue1;
  }

  /**
   * Initialize the SRVM cmdtool context.
   * @param crsHome The full path of the GI home location
   * @param crsFlag Runtime or Profile
   * 
   * @exception Exception Any error goes unhandled
   */
  public static void queryCrs(final String crsHome, String crsFlag) throws Exception
  {
    // A null home skips both the runner setup and the read.
    if(crsHome == null)
      return;

    CmdToolUtil.assertDir(crsHome, true);

    final String binDir = crsHome + File.separator + EXE_LOC;

    // The runner is rebuilt on each call, pointing at the bin directory of this home.
    m_cmdtool = new CmdToolUtil(CRSCTLUTL, binDir, CRSCTLUTL_DEP);

    // The read uses an empty resource name and no parameter, so its return value is unused and
    // only the shared maps and cache are filled.
    getResourceParamValue(null, "", null, crsFlag);
  }

  /**
   * Runs crsctl of the cluster home a[0] for the profiles (-f) and the runtimes (-v) and prints the
   * records kept: "profile <type>|<name> {...}" and "runtime <type>|<name> {...}", one a line. Run
   * alone, the caches' marker records go to <java.io.tmpdir>/srvmhelper.
   */
  public static void main(String[] a) throws Exception
  {
    if (oracle.rat.tfa.util.Properties.outputDir == null)
      oracle.rat.tfa.util.Properties.outputDir = System.getProperty("java.io.tmpdir") + File.separator + "srvmhelper";
    // Profiles are read before runtimes; each read resets only its own maps, so both sets remain
    // for printing.
    queryCrs(a[0], CRSCTL_PROFILE_FLAG);
    queryCrs(a[0], CRSCTL_RUNTIME_FLAG);
    // The profile output shows one record per type|name key, while the runtime output prints every
    // record in each key's list.
    for (Map.Entry<String, HashMap<String, String>> e : Global.dbUtlCrsProfileHash.entrySet())
      System.out.println("profile " + e.getKey() + " " + e.getValue());
    for (Map.Entry<String, List<HashMap<String, String>>> e : Global.dbUtlCrsRuntimeList.entrySet())
      for (Map r : e.getValue())
        System.out.println("runtime " + e.getKey() + " " + r);
  }
}
