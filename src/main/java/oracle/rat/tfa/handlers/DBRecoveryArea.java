/*
 * Gathers fast recovery area usage per file type for every database from fetchDBs, converting the
 * byte and percent columns into megabytes. Each query row becomes a record with name, limit, file
 * type, used, reclaimable and net used percent. A failure for one database yields a single "-1"
 * placeholder record. Records share one timestamp and are passed after the loop to
 * TFAHandler.indexUniqueData and LuceneCache.addRecords, keyed on timestamp.
 */
package oracle.rat.tfa.handlers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.util.TFACLogger;

public class DBRecoveryArea extends TFAQueryLucene implements TFAHandler{
	public static void execute(String dataType) {
		boolean healthy=true;

		// No join condition links the two views, so each usage row is paired with each destination
		// row. The last two columns subtract reclaimable space: with a 10240 MB limit, 40 percent
		// used and 10 percent reclaimable, the columns give 4096 used, 1024 reclaimable, 3072 net
		// and 30 net percent.
		String SQLtoExecute="set linesize 1000\\n"+
			"set colsep ' | '\\n"+
			"select a.name, (a.space_limit)/(1024*1024)SPACE_LIMIT, b.file_type,"+
			"((b.PERCENT_SPACE_USED/100)*a.SPACE_LIMIT)/(1024*1024)  TOTAL_SPACE_USED, "+
			"b.PERCENT_SPACE_USED TOTAL_PERCENT_SPACE_USED, "+
			"((b.PERCENT_SPACE_RECLAIMABLE/100)*a.SPACE_LIMIT)/(1024*1024) space_reclaimable,"+
			"b.PERCENT_SPACE_RECLAIMABLE, "+
			"(((b.PERCENT_SPACE_USED-b.PERCENT_SPACE_RECLAIMABLE)/100)*a.SPACE_LIMIT)/(1024*1024), "+
			"b.PERCENT_SPACE_USED-b.PERCENT_SPACE_RECLAIMABLE PERCENT_SPACE_USED "+
			"from V\\$RECOVERY_FILE_DEST a, V\\$FLASH_RECOVERY_AREA_USAGE b "+
			"order by b.file_type;";

		final List DBs = fetchDBs();

		final String ts = dateFormat.format(new Date());	
		final List Recs  = new ArrayList<>();

		HashMap TmpMap;

		String SID, OWNER, HOME, DBNAME, HOST, retval;
		for(Iterator ite=DBs.iterator(); ite.hasNext();) {
			HashMap u = (HashMap)ite.next();
			SID=(String)u.get("oracle_sid");
			OWNER=(String)u.get("oracle_owner");
			HOME=(String)u.get("oracle_home");
			HOST = (String)u.get("hostname");
			DBNAME=(String)u.get("db_name");
			if ((DBNAME==null) || (DBNAME.equals("")))
				DBNAME = (String)u.get("db_unique_name");
			// ORACLE_HOME is not checked first here, and runSql is called without a timeout
			// argument. Any exception still leads to a placeholder record.
			try {
				retval = TFADbUtlHelper.runSql(HOME,SID, SQLtoExecute, "sysdba", OWNER);
				TFACLogger.isalogger.debug("Reval: " + retval+"handler->"+ className);
				// Nine groups split on the ' | ' separator, one per selected column. Only groups
				// 0, 1, 2, 3, 5 and 8 are kept, so the raw percent used (4), the percent
				// reclaimable (6) and the net megabytes (7) are dropped.
				List<? extends ArrayList> LL = TFADbUtlHelper.getNGroups("(.+?)\\s+\\|(.+)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+)", retval, 9);
				for (ArrayList L : LL) {
					TmpMap = new HashMap();
					TmpMap.put("data_type", dataType);	
					TmpMap.put("timestamp", ts);	
					TmpMap.put("hostname", HOST);	
					TmpMap.put("db_name", DBNAME);	
					TmpMap.put("name", ((String)L.get(0)).trim());				// DB recovery area name
					TmpMap.put("space_limit_mb", ((String)L.get(1)).trim());	// Space Limit in MB
					TmpMap.put("file_type", ((String)L.get(2)).trim());			// File type
					TmpMap.put("total_used", ((String)L.get(3)).trim());		// total space used in MB 
					TmpMap.put("reclaimable", ((String)L.get(5)).trim());		// reclaimable 
					// Group 8 is percent used minus percent reclaimable, not the raw
					// PERCENT_SPACE_USED.
					TmpMap.put("used_pct", ((String)L.get(8)).trim());			// Space used as a percent
					Recs.add(TmpMap);
				}		
			} catch (Exception e) {
				// Every field but the identifying ones is set to "-1", so a failed database still
				// leaves a record for this timestamp.
				TFACLogger.handlerlogger.error("Exception running "+className+" handler "+e.getMessage());
				TmpMap = new HashMap();
				TmpMap.put("data_type", dataType);	
				TmpMap.put("timestamp", ts);	
				TmpMap.put("hostname", HOST);	
				TmpMap.put("db_name", DBNAME);	
				TmpMap.put("name", "-1");
				TmpMap.put("space_limit_mb", "-1");
				TmpMap.put("file_type", "-1");
				TmpMap.put("total_used", "-1");
				TmpMap.put("reclaimable", "-1");
				TmpMap.put("used_pct", "-1");
				Recs.add(TmpMap);
			}
		}
		final List Indexfields = new ArrayList<>();
		Indexfields.add("timestamp");
		TFAHandler.indexUniqueData(Recs, Indexfields, false);
		LuceneCache.addRecords(Recs, Indexfields, true);
		TFAHandler.setHandlerLastHealthyRun(dataType, healthy);
	}
}
