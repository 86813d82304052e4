/*
 * Runs the hostname command, keeps the part before the first dot, and asks
 * TFADbUtlHelper.getIndexEntry for up to 1000 db_instance records whose hostname and last_server
 * match that short name. Each record with a non-empty oracle_sid gets an oracle_owner field taken
 * from its acl and is returned. An exception during the query or the loop is logged, and the
 * records collected up to that point are returned.
 */
package oracle.rat.tfa.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

/************************************************************************ 
* 
* This class serves Lucene Queries
* 
****************************************************************************/
public class TFAQueryLucene{
  
  public static List<HashMap<String, String>> fetchDBs() {
    String className = "";
    List<String> indexedDirs = new ArrayList<>();
    HashMap<String, String> cmdhash = new HashMap<>();
    List<HashMap<String, String>> recordsList = new ArrayList<>();
    cmdhash.put("hostnamelong", HandlersUtil.getCommandLocation("hostname"));
    HashMap<String, String> retval2 = HandlersUtil.execCmds(cmdhash);
    // Keeps the text before the first dot, so a fully qualified name such as node1.example.com
    // becomes node1, which is the form matched against hostname and last_server below.
    String hostNameShort = retval2.get("hostnamelong").split("\\.")[0];
    try {
      String[][] searchstring = {{"data_type", "db_instance"}, {"hostname", hostNameShort}, {"last_server", hostNameShort}, {"oracle_sid","" }, { "acl", "" }, { "state_details", "" }, { "state", "" }, { "cardinality_id", "" }, { "db_name", "" }, {"db_unique_name", "" }, { "oracle_home", "" }};
      List<HashMap<String, String>> oswrecords = TFADbUtlHelper.getIndexEntry(searchstring, true, 1000, IMCache.getInstance(), new CaseInsensitiveWhitespaceAnalyzer(), true);
      for (HashMap<String, String> rec : oswrecords) {
        String dbInstanceName = rec.get("oracle_sid");
        String acl = rec.get("acl");
        try {
          // find() takes the word between the first "owner:" and the next colon, so an acl of
          // owner:grid:rw gives grid. With no match the acl value is kept as it is; a null acl
          // throws here and the owner becomes empty.
          Matcher matcher = Pattern.compile("owner:(\\w+):.*").matcher(acl);
          if (matcher.find()) {
            acl = matcher.group(1);
          }
        }
        catch (Exception ex) {
          acl = "";
        }
        // Records with no oracle_sid, or an empty one, are left out of the result.
        if (dbInstanceName != null && !dbInstanceName.equals("")) {
          rec.put("oracle_sid",  dbInstanceName);
          rec.put("oracle_owner", acl);
          recordsList.add(rec);
        }
      }
    }
    
    catch (Exception ex1) {
      TFACLogger.handlerlogger.error(("Exception while fetching dbs"));
    }
    return recordsList;
  }
}
