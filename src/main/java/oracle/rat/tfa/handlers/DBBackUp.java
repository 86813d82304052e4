/*
 * Collects, for every database returned by fetchDBs, the status and times of its latest RMAN
 * database backup and its latest archivelog backup, turning each result row into a record map. A
 * database whose ORACLE_HOME is missing or whose query fails yields one placeholder record with
 * "-1" fields instead. All records share one timestamp and are passed, after the loop, to
 * TFAHandler.indexUniqueData and LuceneCache.addRecords with timestamp as the index field. The
 * handler's last run is then recorded.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.util.TFACLogger;

public class DBBackUp extends TFAQueryLucene implements TFAHandler{
	/**
	 * Static and shared by every call in the JVM, so only the first execute waits.
	 */
	private static boolean firstRun=true;

	public static void execute(String dataType) {
		boolean healthy=true;
		
		TFACLogger.handlerlogger.debug("Entering db_backup Handler");

		if (firstRun) {							// delay 10s on the first run
			try {
				TimeUnit.SECONDS.sleep(10);
			} catch (InterruptedException e) { Thread.currentThread().interrupt();	}
			firstRun = false;
		}
		
		// The ' | ' column separator is what getNGroups splits on. Each subquery takes the highest
		// recid for its kind of backup, so the result has at most two rows: the latest DB% backup
		// and the latest ARCHIVELOG backup. Newlines and dollar signs are written as backslash
		// sequences in the Java text and passed to runSql in that form.
		String SQLtoExecute = "set linesize 500 \\n"+
			"set colsep ' | '\\n"+
			"select status, to_char(start_time,'yyyy-MM-dd HH24:mi:ss'), "+ 
			"      to_char(end_time,'yyyy-MM-dd HH24:mi:ss'), object_type, operation "+
			"from v\\$rman_status "+ 
			"where recid = (select max(recid) from v\\$rman_status where operation = 'BACKUP' and object_type like 'DB%') "+ 
			"or recid = (select max(recid) from v\\$rman_status where operation = 'BACKUP' and object_type = 'ARCHIVELOG');";

		TFACLogger.handlerlogger.debug("SQL to Execute :"+SQLtoExecute);

		final List DBs = fetchDBs();
		TFACLogger.handlerlogger.debug("Fetched dbs :" + DBs.size());

		// Taken once before the loop, so every record of this run, placeholders included, carries
		// the same timestamp.
		final String ts = dateFormat.format(new Date());	
		List Recs  = new ArrayList<>();


		HashMap TmpMap;
		for(Iterator ite=DBs.iterator(); ite.hasNext();) {
			HashMap u = (HashMap)ite.next();
			String SID=(String)u.get("oracle_sid");
			String OWNER=(String)u.get("oracle_owner");
			String HOME=(String)u.get("oracle_home");
			String DBNAME=(String)u.get("db_name");
			String HOST = (String)u.get("hostname");
			if ((DBNAME==null) || (DBNAME.equals("")))
				DBNAME = (String)u.get("db_unique_name");
			try {
			TFACLogger.handlerlogger.debug("SID:"+SID+ " Owner:"+OWNER+ " HOME:"+HOME+ " dbname:"+DBNAME);
			// A null HOME throws NullPointerException here and, like a missing directory, ends in
			// the catch below as a placeholder record.
			if (!HOME.equals("") && (new File(HOME)).isDirectory()) {
				// Passes sysdba and OWNER, and limits the run to 10 seconds.
				String retval = TFADbUtlHelper.runSql(HOME,SID, SQLtoExecute, "sysdba", OWNER, 10L,TimeUnit.SECONDS);
				TFACLogger.handlerlogger.debug("Retval :"+retval);
				// Five groups, one per selected column: a row 'COMPLETED | t1 | t2 | DB FULL |
				// BACKUP' gives status COMPLETED, start t1, end t2 and type DB FULL. The fifth
				// group (operation) is matched but not stored.
				List<? extends ArrayList> LL = TFADbUtlHelper.getNGroups("(.+?)\\s+\\|(.+)\\s+\\|(.+)\\s+\\|(.+?)\\s+\\|(.+?)", retval, 5);
				for (ArrayList L : LL) {
					TmpMap = new HashMap();
					TmpMap.put("data_type", dataType);
					TmpMap.put("timestamp", ts);	
					TmpMap.put("hostname", HOST);	
					TmpMap.put("db_name", DBNAME);		
					TmpMap.put("status", ((String)L.get(0)).trim());
					TmpMap.put("start_time", ((String)L.get(1)).trim());
					TmpMap.put("end_time", ((String)L.get(2)).trim());
					TmpMap.put("type", ((String)L.get(3)).trim());
					Recs.add(TmpMap);
				}
			
			} else {
				throw (new Exception("ORACLE_HOME "+HOME+" does not exist!"));
			}
			} catch (Exception e) {
				// A failure for one database is logged and becomes a placeholder, so the loop goes
				// on to the next database.
				TFACLogger.handlerlogger.error("Exception running "+className+" handler "+e.getMessage());
				TmpMap = new HashMap();
				TmpMap.put("data_type", dataType);
				TmpMap.put("timestamp", ts);	
				TmpMap.put("hostname", HOST);	
				TmpMap.put("db_name", DBNAME);		
				TmpMap.put("status","-1");
				TmpMap.put("start_time", "-1");
				TmpMap.put("end_time", "-1");
				TmpMap.put("type","-1");
				Recs.add(TmpMap);
			}
		}
		final List Indexfields = new ArrayList<>();
		Indexfields.add("timestamp");
		TFAHandler.indexUniqueData(Recs, Indexfields, true);
		LuceneCache.addRecords(Recs, Indexfields, true);
		TFAHandler.setHandlerLastHealthyRun(dataType, healthy);
	}
}
