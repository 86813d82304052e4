/*
 * Reports each pluggable database of every local container database as one record holding open
 * state, last open time, backup status and timezone. For each container from fetchDBs it runs a
 * backup-status query and a v$pdbs query, builds a record per PDB row, registers it as a
 * discovered resource and updates it as a server resource. A container that fails yields one
 * placeholder record with -1 fields. After all containers, deleted resources are purged, the
 * records are indexed, and each is cached with name added to its unique fields when the
 * container's stored online/offline status flips.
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
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.util.TFACLogger;

public class PluggableDB extends TFAQueryLucene implements TFAHandler {


	/**
	 * Kept across runs in this JVM: maps hostname_container to ONLINE when the last run gave real
	 * PDB rows for it and OFFLINE when it gave a placeholder.
	 */
	static private HashMap<String, Boolean> previousStatus = new HashMap<String, Boolean>();
	static private boolean ONLINE = true;
	static private boolean OFFLINE = false;

public static void execute(String dataType) {
	// Never set to false here, so every run ends by recording a healthy run.
	boolean healthy = true;
	String name = null, timestamp = null;
	// The column formats pad each value, so fields are separated by runs of spaces that the
	// three-group regex below splits on.
	String query = "set linesize 200;\\n"+
"column name format a30;\\n"+
"column open_mode format a30;\\n"+
"column open_time format a50;\\n"+
"select name,open_mode, open_time from v\\$pdbs;";

	HashMap<String,HashMap<String,String>>discoveredResList = new HashMap<String,HashMap<String,String>>();
	String gen_retval, bkp_retval, oracle_sid, oracle_home, oracle_owner, dbname,dbtimezone;
	HashMap<String, String> backupStatuses = null;
    List<HashMap<String, String>> dbs = fetchDBs();
    timestamp = dateFormat.format( new Date() );
    List<HashMap<String, String>> results = new ArrayList<HashMap<String, String>> ();

	for (HashMap<String, String> thisdb : dbs) {

		oracle_sid = thisdb.get("oracle_sid");
		oracle_owner = thisdb.get("oracle_owner");
        oracle_home = thisdb.get(
		   "oracle_home");
        dbname = thisdb.get(
		   "db_name");
	  // The try spans the whole container, so an error in one PDB skips the rest of that
	  // container; rows already added stay in results and a placeholder is added too.
	  try {
		// A blank or non-directory home throws so the container drops into the catch and is
		// reported as a placeholder.
		if (oracle_home.equals("") || !(new File(oracle_home)).isDirectory()) {
			throw new Exception("ORACLE_HOME " + oracle_home + " does not exist!");
		}
		
		dbtimezone = "";
		
		bkp_retval = null;
		String sqlbackup ="set linesize 200;\\n"+
            "column metric format a50;\\n"+
            "column pdb_name format a50;\\n"+
            "column status format a5;\\n"+
            "select 'HEALTH.DB.PDB_BACKUP_STATUS' metric,',',\\n"+
            "       f.pdb_name pdb_name,',',\\n"+
            "       case\\n"+
            "         when a.status like 'COMPLETED%' then '1'\\n"+
            "         when a.status like 'FAILED'     then '0'\\n"+
            "         else '1'\\n"+
            "       end status\\n"+
            "       from v\\$rman_status a,\\n"+
            "            dba_pdbs f,\\n"+
            "            (select max(d.session_recid) session_recid, c.con_id\\n"+
            "                    from v\\$backup_piece b,\\n"+
            "                         v\\$backup_datafile c,\\n"+
            "                         v\\$rman_status d\\n"+
            "                    where b.set_stamp = c.set_stamp\\n"+
            "                          and b.set_count = c.set_count\\n"+
            "                          and c.backed_by_pdb = 'YES'\\n"+
            "                          and b.rman_status_recid = d.recid\\n"+
            "                          and b.rman_status_stamp = d.stamp\\n"+
            "                          and d.operation = 'BACKUP PLUGGABLE DATABASE'\\n"+
            "                    group by c.con_id) e\\n"+
            "       where a.session_recid = e.session_recid\\n"+
            "             and e.con_id = f.pdb_id\\n"+
            "             and operation = 'RMAN'\\n"+
            "union\\n"+
            "select 'HEALTH.DB.PDB_BACKUP_STATUS' metric,',', pdb_name,',', '1' status\\n"+
            "       from dba_pdbs\\n"+
            "       where pdb_name not in\\n"+
            "       (\\n"+
            "        select f.pdb_name pdb_name\\n"+
            "               from v\\$rman_status a,\\n"+
            "                    dba_pdbs f,\\n"+
            "                    (select max(d.session_recid) session_recid, c.con_id\\n"+
            "                            from v\\$backup_piece b,\\n"+
            "                                 v\\$backup_datafile c,\\n"+
            "                                 v\\$rman_status d\\n"+
            "                            where b.set_stamp = c.set_stamp\\n"+
            "                                  and b.set_count = c.set_count\\n"+
            "                                  and c.backed_by_pdb = 'YES'\\n"+
            "                                  and b.rman_status_recid = d.recid\\n"+
            "                                  and b.rman_status_stamp = d.stamp\\n"+
            "                                  and d.operation = 'BACKUP PLUGGABLE DATABASE'\\n"+
            "                            group by c.con_id) e\\n"+
            "               where a.session_recid = e.session_recid\\n"+
            "                     and e.con_id = f.pdb_id\\n"+
            "                     and operation = 'RMAN'\\n"+
            "       );";
		// Runs as sysdba under the container's owner with a ten-second limit. Each row reads like
		// 'HEALTH.DB.PDB_BACKUP_STATUS , PDB1 , 0': 0 for a failed latest PDB backup, 1 otherwise,
		// and PDBs with no PDB-level backup get 1 from the union's second half.
		bkp_retval = TFADbUtlHelper.runSql(oracle_home, oracle_sid, sqlbackup, "sysdba", oracle_owner, 10, TimeUnit.SECONDS);
        TFACLogger.handlerlogger.debug("Retval for PDBSs Backup Status: " + bkp_retval + "handler->" + className );
            
        backupStatuses = new HashMap<String, String>();

        // The groups are metric, PDB name and status; entries 1 and 2 of each row make the
        // name-to-status map used below.
        ArrayList<ArrayList<String>> pdbs = TFADbUtlHelper.getNGroups("([\\w\\$\\.]+)\\s+,\\s+([\\w\\$\\.]+)\\s+,\\s+(\\d+)\\s*",
		   bkp_retval, 3);
                for (ArrayList<String> pdb : pdbs) {
                backupStatuses.put(pdb.get(1), pdb.get(
		   2));
                }

				gen_retval = TFADbUtlHelper.runSql(oracle_home, oracle_sid, query, "sysdba", oracle_owner, 10, TimeUnit.SECONDS);
				TFACLogger.handlerlogger.debug("Retval for PDBSs General Info: " + gen_retval +"handler->"+ className);
				// Splitting on two or more spaces keeps single-spaced values such as an open time
				// whole; entry 0 is the PDB name.
				ArrayList<ArrayList<String>> result = TFADbUtlHelper.getNGroups("(.+?)\\s{2,}(.+?)\\s{2,}(.+)", gen_retval, 3);
				for (ArrayList<String> pdb : result) {


					name = pdb.get(0);
					String backup_status_str = "1";

					if (backupStatuses.containsKey(name)) {
						backup_status_str = backupStatuses.get(name);
					}
					     
					TFACLogger.handlerlogger.debug("Processing pdbName " + name);
					
					
					HashMap<String, String> thispdb = new HashMap<String, String>();
					thispdb.put("data_type", dataType); 
					thispdb.put("timestamp", timestamp);
					thispdb.put("hostname", thisdb.get("hostname"));
					thispdb.put("name", name);
					thispdb.put("db_name", dbname);
					thispdb.put("container_name", thisdb.get("db_unique_name") );
					
					
					// A third column of MOUNTED fixes state to MOUNTED and last_open to the text
					// NULL; otherwise open_mode and open_time are copied as parsed.
					if (pdb.get(2).contentEquals("MOUNTED")) {
						thispdb.put("state_details", "MOUNTED");
						thispdb.put("last_open", "NULL");
					}
					else {
						thispdb.put("state_details", pdb.get(1));
						thispdb.put("last_open", pdb.get(2));
					}
					thispdb.put("backup_status", backup_status_str);
					
					// Switches the session into this PDB before reading its timezone;
					// getFirstGroup with (.*) keeps the first line matched, and any failure falls
					// back to +00:00 instead of aborting the container.
					String sqlTimezone ="alter session set container="+name+";\\nselect dbtimezone from dual;"; 
					try {
						String dbtimezone_retval = TFADbUtlHelper.runSql(oracle_home, oracle_sid, sqlTimezone, "sysdba", oracle_owner, 10, TimeUnit.SECONDS);
						TFACLogger.handlerlogger.debug("PluggableDB retval for dbtimezone for pdb " + name + " : " + dbtimezone_retval + "handler->" + className );
						dbtimezone = TFADbUtlHelper.getFirstGroup("(.*)", dbtimezone_retval);
						TFACLogger.handlerlogger.debug("PluggableDB direct dbtimezone for pdb " + name + " : " + dbtimezone );
					}
					catch( Exception e) {
							dbtimezone = "+00:00";
					}
					
					thispdb.put("dbtimezone",dbtimezone);
					
					
					// For container CDB1 and PDB PDB1 on host node1, the value is "CDB1_INT_PDB1"
					// and the discovered key is "node1_SEP_container_name_INT_name_SEP_CDB1_INT_PDB1".
					// The purge below keeps only resources marked this way.
					String keyField = "container_name_INT_name";
					String keyValue = thispdb.get("container_name") + "_INT_" + thispdb.get("name");
					String resourceType = dataType; 
					HashMap<String,String>keyFieldsValues = new HashMap<String,String>();
					HashMap<String,String>srList = null;
					// Created on first use and put back each time, so all containers share one map
					// per data type.
					if (!(discoveredResList.containsKey(resourceType)))
						srList = new HashMap<String,String>();
					else
						srList = discoveredResList.get(resourceType);
					srList.put(thispdb.get("hostname") + "_SEP_" + keyField + "_SEP_" + keyValue, "T");
					discoveredResList.put(resourceType, srList);
					if (TFADbUtlIndexer.updateServerResource(thispdb, keyField, keyValue))
					TFACLogger.handlerlogger.debug("PluggableDB, updateServerResource() succeeded.");
					else
					TFACLogger.handlerlogger.error("PluggableDB, updateServerResource() failed.");

					results.add(thispdb);

				}


		
         
	  }
	  
	  catch (Exception e ) {
	  	TFACLogger.handlerlogger.error("Exception running " + className + " handler " + e.getMessage());
	  	
		// The name -1 is what the loop after indexing reads as offline; hostname and
		// container_name still come from fetchDBs so the status key matches earlier runs.
		HashMap<String, String> thispdb = new HashMap<String, String>();
		thispdb.put("data_type", dataType); 
		thispdb.put("timestamp", timestamp);
		thispdb.put("hostname", thisdb.get("hostname"));
		thispdb.put("name", "-1");
		thispdb.put("db_name", "-1");
		thispdb.put("container_name", thisdb.get("db_unique_name") );
		thispdb.put("state_details", "-1");
		thispdb.put("last_open", "-1");
		thispdb.put("backup_status", "-1");
		results.add(thispdb);
	  
	  }

		
	}
	
	  //Purge Deleted Resource 
      if (TFADbUtlIndexer.purgeDeletedResources(discoveredResList)) {
      	TFACLogger.handlerlogger.debug("PluggableDB, purgeDeletedResources() succeeded.");
      } else {
      	TFACLogger.handlerlogger.error("PluggableDB, purgeDeletedResources() failed.");
      }


	  List<String> uniqueFields = new ArrayList<String>();
      uniqueFields.add("timestamp");
	
	// Indexes every record, placeholders included, with timestamp unique and update false, before
	// each is also cached below.
	TFAHandler.indexUniqueData(results, uniqueFields,false);
	//clean up previous not offline/online updates
	Iterator<HashMap<String, String>> iter = results.iterator();
	while (iter.hasNext()) {
		
			HashMap<String, String> result = iter.next();
		// uniqueFields is shared across rows, so name is added only around one cache call.
		// Example: a container ONLINE last run that now yields a placeholder is cached with
		// timestamp and name unique, then stored as OFFLINE.
		if (result.get("name").equals("-1")) {
			String cannonical_name = result.get("hostname") +"_" + result.get("container_name");
			if (previousStatus.get(cannonical_name) != null && previousStatus.get(cannonical_name) == ONLINE) {
				uniqueFields.add("name");
				LuceneCache.indexUniqueFields(result, uniqueFields, true);
				uniqueFields.remove("name");
			}
			else 
				LuceneCache.indexUniqueFields(result, uniqueFields, true);
				// Runs for every placeholder row, whichever branch was taken.
				previousStatus.put(cannonical_name, OFFLINE);
			
		}
		else  {
			String cannonical_name = result.get("hostname") +"_" + result.get("container_name");
			// The status is set to ONLINE after each row, so when several PDBs of a container that
			// was OFFLINE follow, only the first sees the old status and gets name added.
			if (previousStatus.get(cannonical_name) != null && previousStatus.get(cannonical_name) == OFFLINE) {
				uniqueFields.add("name");
				LuceneCache.indexUniqueFields(result, uniqueFields, true);
				uniqueFields.remove("name");
			}
			else 
				LuceneCache.indexUniqueFields(result, uniqueFields, true);
				previousStatus.put(cannonical_name, ONLINE);
		}
	
	
	}
	
	TFAHandler.setHandlerLastHealthyRun(dataType, healthy);
	
}

}
