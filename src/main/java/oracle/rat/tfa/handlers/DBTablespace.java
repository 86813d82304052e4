/*
 * Reports the size and percent used of each tablespace in each container, read from the CDB-wide
 * views, for every database from fetchDBs whose ORACLE_HOME directory exists. Each output row
 * becomes a record with PDB name, tablespace, current size in GB and percent used. A missing home
 * or a failing query yields one "-1" placeholder record for that database. All records carry one
 * timestamp and are passed after the loop to TFAHandler.indexUniqueData and
 * LuceneCache.addRecords, keyed on timestamp.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.util.TFACLogger;

public class DBTablespace extends TFAQueryLucene implements TFAHandler{
	public static void execute(String dataType) {
		boolean healthy=true;

		// No column separator is set and headings are off, so rows are split on runs of spaces.
		// Sizes multiply block counts by block_size and divide by 1024^3. max_size sums maxbytes
		// per tablespace, using bytes for files whose maxbytes is 0. For example, 1,048,576 used
		// blocks of 8192 bytes is 8 GB, and against a 16 GB max, pct is 50.
		String SQLtoExecute="set linesize 1000\\n"+
			"set heading off\\n"+
			"col max_size format 999,999 heading 'MAX SIZE(GB)'\\n"+
			"col pct format 999.999 heading 'TOTAL|PCT USED'\\n"+
			"col used_space format 999,999.99 heading 'USED|SPACE(GB)'\\n"+
			"col current_size format 999,999.99 heading 'CURRENT|SIZE(GB)'\\n"+
			"col name format a30\\n"+
			"select a.name, b.tablespace_name, "+ 
			"(b.tablespace_size*d.block_size)/(1024*1024*1024) CURRENT_SIZE, "+
			"(b.used_space*d.block_size)/(1024*1024*1024) used_space,"+
			"c.max_size/(1024*1024*1024) max_size, "+
			"100*(b.used_space*d.block_size/c.max_size) pct "+
			"from v\\$containers a,cdb_tablespace_usage_metrics b, "+
			"(select con_id, tablespace_name, sum(decode(maxbytes,0,bytes,maxbytes)) max_size  "+ 
			"from cdb_data_files group by con_id, tablespace_name) c,  cdb_tablespaces d  "+ 
			"where a.con_id = b.con_id and b.con_id = c.con_id  " +
			"and b.con_id = d.con_id  "+ 
			"and b.tablespace_name = c.tablespace_name  "+ 
			"and b.tablespace_name = d.tablespace_name  "+ 
			"order by a.name, b.tablespace_name;";

		final List DBs = fetchDBs();

		final String ts = dateFormat.format(new Date());	
		final List Recs  = new ArrayList<>();

		HashMap TmpMap;

		String SID, OWNER, HOME, DBNAME, HOST;
		for(Iterator ite=DBs.iterator(); ite.hasNext();) {
			HashMap u = (HashMap)ite.next();
			SID=(String)u.get("oracle_sid");
			OWNER=(String)u.get("oracle_owner");
			HOME=(String)u.get("oracle_home");
			HOST = (String)u.get("hostname");
			DBNAME=(String)u.get("db_name");
			if ((DBNAME==null) || (DBNAME.equals("")))
			DBNAME = (String)u.get("db_unique_name");
			try {
				// A null HOME throws here and is caught below like a missing directory.
				if (!HOME.equals("") && (new File(HOME)).isDirectory()) {
					String retval;
					retval = TFADbUtlHelper.runSql(HOME,SID, SQLtoExecute, "sysdba", OWNER);
					TFACLogger.handlerlogger.debug("Reval: " + retval + "handler->"+ className+DBNAME);
					// Columns are split on two or more spaces, so a single space inside a value
					// stays in it. The six groups follow the select list. Groups 3 and 4 (used
					// space, max size) are not stored, and the stored values are neither trimmed
					// nor stripped of the format's commas, such as '1,234.56'.
					List<? extends ArrayList> LL = TFADbUtlHelper.getNGroups("(.+?)\\s{2,}(.+?)\\s{2,}(.+?)\\s{2,}(.+?)\\s{2,}(.+?)\\s{2,}(.+)", retval, 6);
					for (ArrayList L : LL) {
						TmpMap = new HashMap();
						TmpMap.put("data_type", dataType);	
						TmpMap.put("timestamp", ts);	
						TmpMap.put("hostname", HOST);
						TmpMap.put("db_name", DBNAME);
						TmpMap.put("pdb_name", L.get(0));			// PDB name
						TmpMap.put("tablespace", L.get(1));			// Tablespace name
						TmpMap.put("size_gb", L.get(2));			// Tablespace size in GB	
						TmpMap.put("used_pct", L.get(5));			// Percent of the tablespace used 
						Recs.add(TmpMap);
					}		
				} else {
					throw (new Exception("ORACLE_HOME "+HOME+" does not exist!"));
				}
			} catch (Exception e) {
				// The database name is in the log line, and the placeholder keeps db_name and
				// hostname so the failure can be traced to its database.
				TFACLogger.handlerlogger.error("Exception running "+className+"db_name"+DBNAME+" handler "+e.getMessage());	
				TmpMap = new HashMap();
				TmpMap.put("data_type", dataType);	
				TmpMap.put("timestamp", ts);	
				TmpMap.put("hostname", HOST);
				TmpMap.put("db_name", DBNAME);
				TmpMap.put("pdb_name", "-1");			// PDB name
				TmpMap.put("tablespace", "-1");			// Tablespace name
				TmpMap.put("size_gb", "-1");			// Tablespace size in GB	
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
