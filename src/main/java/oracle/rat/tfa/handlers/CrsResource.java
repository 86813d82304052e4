/*
 * Waits for the shared cluster profile and runtime caches to be ready, then builds one flat record
 * for each runtime record that matches a profile record selected for the data type, and indexes
 * it. Profile attributes are renamed through the data type's attribute map, runtime attributes are
 * laid over them, and data type, timestamp and hostname are added. ASM diskgroup records also get
 * capacity columns from a SQL query run as the ASM owner, and instance records get timezone and
 * version from a second query. After all records, the same discoveredResList map handed to
 * indexFields for instance types is passed to purgeDeletedResources.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.singletons.ProfileFSCache;
import oracle.rat.tfa.singletons.RuntimeFSCache;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public class CrsResource  extends TFAQueryLucene implements TFAHandler{
	
	/**
	 * ASM SID and owner, static so they carry across calls; set to "error" when the profile lookup
	 * fails.
	 */
	private static String oracleSidAsm = "";
	private static String oracleOwnerAsm = "";
	/**
	 * Diskgroup SQL columns keyed by resource name such as "ora.DATA.dg"; static and only added
	 * to, so entries from earlier runs stay.
	 */
	private static HashMap<String, HashMap<String, String>> dgInfo = new HashMap<String, HashMap<String, String>>();
	/**
	 * Static and only ever set to true, so once a CRS home directory has been seen it counts as
	 * valid for later calls too.
	 */
	private static boolean validCrsHome = false;
	/**
	 * Milliseconds between readiness polls; with ten tries the wait is about 10 seconds at most.
	 */
	private static long crsResourceDelay = 1000L;
	
	public CrsResource(){}
	
	public static void execute(final String dataType){

		int tries = 0;
		boolean allSet = false;
		// An interrupted sleep is ignored but still counts as one of the ten tries.
		while (tries < 10) {
			try {
				if (Global.isDbUtlRuntimeDone() && Global.isDbUtlProfileDone()) {
					allSet = true;
					break;
				} else {
					Thread.sleep(crsResourceDelay);
				}
			} catch (InterruptedException e) {
				// do nothing
			}
			tries++;
		}
		
		// When the caches are never ready, nothing is indexed and no purge runs.
		if (!allSet){
			TFACLogger.handlerlogger.debug("CrsResource handler for data_type "+dataType+ " not executed due that !allSet.");
			return;
		}
		// A data type with no query entry leaves this null, so query.equals below throws and the
		// outer catch logs it.
		final String query = Global.dbUtlDataTypeQryHash.get(dataType);
		
		// One timestamp is shared by every record indexed in this run.
		final String timestamp = dateFormat.format(new Date());
		ProfileFSCache.getInstance();
		RuntimeFSCache.getInstance();
		// Raw map filled by indexFields for instance types and read afterwards by
		// purgeDeletedResources.
		final HashMap discoveredResList = new HashMap();
		// get crs home from properties
		String crsHome = Properties.getInstance().getCRSHome();

		File crsHomeFile = new File(crsHome);
		if (crsHomeFile.isDirectory()) {
			validCrsHome = true;
		}

		TFACLogger.handlerlogger.debug("Processing CrsResource handler for data_type "+dataType+ " ("+query+")");		
		TFACLogger.handlerlogger.debug("Processing CrsResource for data_type "+dataType+ ". AllSet : "+allSet+",tries : "+tries);

		final HashMap attribsHash = Global.dbUtlAttribsMapHash.get(dataType);
		TFACLogger.handlerlogger.debug("Processing CrsResource data_type "+dataType+ ", attribsHash : "+(attribsHash != null ? attribsHash.entrySet() : null));

		if (dataType.equalsIgnoreCase("asm_diskgroup")){

			String oracleOwner = "";
			String oracleSid = "";
			
			// Only the first diskgroup run resolves SID and owner; it publishes them to Global and
			// sets the flag even without a valid CRS home, so later runs reuse whatever was found,
			// possibly empty strings.
			if (!Global.dbUtlAsmDiskgroupSetup) {
				// Profile key for the ASM instance name on this host, e.g.
				// "GEN_USR_ORA_INST_NAME@SERVERNAME(node1)".
				String GEN_USR_ORA_INST_NAME = "GEN_USR_ORA_INST_NAME@SERVERNAME(" + Global.myhostname + ")";

				if (validCrsHome) {

					try {
						// Reads only the first ASM profile record; a missing list throws and the
						// catch sets both values to "error".
						List asmRecords = Global.dbUtlCrsProfileList.get("ora.asm.type");
						if (asmRecords.size() > 0) {

							TFACLogger.handlerlogger.debug("Processing CrsResource, asmRecords = "
									+ ((HashMap) asmRecords.get(0)).entrySet());
							oracleSidAsm = (String) ((HashMap) asmRecords.get(0)).get(GEN_USR_ORA_INST_NAME);
							if (oracleSidAsm == null || (oracleSidAsm != null && oracleSidAsm.length() == 0)) {
								oracleSidAsm = "error";
							}

							oracleOwnerAsm = (String) ((HashMap) asmRecords.get(0)).get("ACL");
							
							try{
								// Pulls the owner from an ACL such as "owner:grid:rwx,..." giving
								// "grid"; with no match the whole ACL is kept, and a null ACL
								// throws and becomes "error".
								Pattern bpattern = Pattern.compile("owner:(\\w+):.*");
								Matcher bmatcher = bpattern.matcher(oracleOwnerAsm);
								if (bmatcher.find()){
									oracleOwnerAsm = bmatcher.group(1);
								}
							}catch(Exception e){
								oracleOwnerAsm = "error";
							}

						}

					} catch (Exception e) {
						oracleSidAsm = "error";
						oracleOwnerAsm = "error";
					}

					TFACLogger.handlerlogger.debug("Processing CrsResource handler. oracleOwner : " + oracleOwnerAsm
							+ ", oracleSid : " + oracleSidAsm);
				}

				Global.dbUtlOracleOwnerAsm = oracleOwnerAsm;
				Global.dbUtlOracleSidAsm = oracleSidAsm;
				Global.dbUtlAsmDiskgroupSetup = true;

			} else {
				oracleOwnerAsm = Global.dbUtlOracleOwnerAsm;
				oracleSidAsm = Global.dbUtlOracleSidAsm;
			}

			// Comma-separated rows, one per diskgroup in group-number order; pct_used is the used
			// share, e.g. total 1000 and free 250 give 75.
			String dgQuery = "set heading off;\\nset tab off;\\nset colsep ',';\\nset pagesize 0;\\nset linesize 32767;\n\nset trimout on;\\nselect group_number, 'ora.' || name || '.dg' , state, type, total_mb, free_mb, required_mirror_free_mb, usable_file_mb, voting_files, round((1- (free_mb / total_mb))*100, 2) pct_used from v\\$asm_diskgroup order by 1;";

			// Skipped only while owner or SID is empty; "error" values are non-empty and still
			// reach runSql, and any failure is swallowed by the empty catch.
			if (oracleOwnerAsm.length() > 0 && oracleSidAsm.length() > 0) {
				try {
					String retVal = null;
					retVal = TFADbUtlHelper.runSql(crsHome, oracleSidAsm, dgQuery, "sysasm", oracleOwnerAsm);
					TFACLogger.handlerlogger.debug("Processing CrsResource, retVal = " + retVal);
					// Each match is read as the ten columns of the query in order, so indices 0 to
					// 9 below follow the select list.
					for (ArrayList dg : TFADbUtlHelper.getNGroups(
							"(\\d+)\\s*,\\s*([\\w\\.]+)\\s*,\\s*(\\w+)\\s*,\\s*(\\w+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\w+)\\s*,\\s*(\\d*\\.?\\d*)",
							retVal, 10)) {
						HashMap<String, String> tmpDg = new HashMap<String, String>();
						// group 1 holds the diskgroup resource name and is used as the key
						tmpDg.put("group_number", (String) dg.get(0));
						tmpDg.put("state", (String) dg.get(2));
						tmpDg.put("type", (String) dg.get(3));
						tmpDg.put("total_mb", (String) dg.get(4));
						tmpDg.put("free_mb", (String) dg.get(5));
						tmpDg.put("required_mirror_free_mb", (String) dg.get(6));
						tmpDg.put("usable_file_mb", (String) dg.get(7));
						tmpDg.put("voting_files", (String) dg.get(8));
						tmpDg.put("pct_used", (String) dg.get(9));
						TFACLogger.handlerlogger.debug("Processing CrsResource, dg " + dg.get(1) + " = " + tmpDg.entrySet());		
						// The key matches the "name" field after the suffix stripping further
						// down, which is how diskgroup columns are merged.
						dgInfo.put((String) dg.get(1),tmpDg);
					}

				}

				catch (Exception e) {
					
				}
				
			}
			
		}

		TFACLogger.handlerlogger.debug("CrsResource, assembling profile/runtime record for data_type "+dataType+".");

		// Without an attribute map for the data type nothing is indexed and no purge runs.
		if (attribsHash != null){
			
			// One map is cleared and refilled for every runtime record, so each indexing call
			// below receives this same object.
			final HashMap<String, String> runtimeMap = new HashMap<String, String>();			

			try{
				// get the profile for the resource, may be multiple records
				List records2 = null;
				// An empty query string selects the profile list stored under "all".
				if (query.equals("")){
					records2 = Global.dbUtlCrsProfileList.get("all");
				}
				else{
					records2 = Global.dbUtlCrsProfileList.get(query);
				}
				if (records2 != null){
					TFACLogger.handlerlogger.debug("CrsResource getIndexEntry() profile records for data_type "+dataType+ ". After query, records size : "+records2.size());
				}

				final HashMap<String, String> profileEntry = new HashMap<String, String>();

				
				runtimeMap.clear();
				
				if (records2 != null){
					records2.forEach((Consumer<HashMap<String, String>>) rec2 ->{
						profileEntry.clear();
						// grab profile entry records and add to runtime record
						rec2.forEach((k, v) -> {
							// attribsHash maps raw attribute names to output field names, so
							// unmapped profile attributes are dropped.
							if (attribsHash.containsKey(k)) {
								profileEntry.put((String) attribsHash.get(k), v);
							}
	
						});
	
						TFACLogger.handlerlogger.debug("Processing CrsResource, record for data_type "+dataType+ " : "+rec2.entrySet());
						TFACLogger.handlerlogger.debug("Processing CrsResource, record profile for data_type "+dataType+ " : "+profileEntry.entrySet());
	
						try {
							// Runtime lookup key "TYPE|NAME", e.g.
							// "ora.database.type|ora.orcl.db".
							String key = rec2.get("TYPE")+"|"+rec2.get("NAME");
	
							TFACLogger.handlerlogger.debug("CrsResource runtime alive entryset " + rec2.entrySet());
							
							List list21 = Global.dbUtlCrsRuntimeList.get(key);
							
							if (list21 != null && list21.size() != 0){
								TFACLogger.handlerlogger.debug("CrsResource getIndexEntry runtime records. After query, runtimeRecords size : " + list21.size());
								list21.forEach((Consumer<HashMap<String, String>>) runtimeRecord ->{
									runtimeMap.clear();
									// Profile values go in first, so runtime values with the same
									// field name overwrite them.
									profileEntry.forEach((kk, vv)->{
										runtimeMap.put(kk, vv);
									});
									
									String lastServer = runtimeRecord.get("LAST_SERVER");
									if (lastServer == null)
										lastServer = "";
									
									// Takes the instance name for the server the resource last ran
									// on, e.g. LAST_SERVER "node1" reads key
									// "GEN_USR_ORA_INST_NAME@SERVERNAME(node1)" from the profile.
									if (rec2.containsKey("GEN_USR_ORA_INST_NAME@SERVERNAME(" + lastServer + ")")){
										runtimeMap.put("oracle_sid", rec2.get("GEN_USR_ORA_INST_NAME@SERVERNAME(" + lastServer + ")"));
									}
	
									TFACLogger.handlerlogger.debug("CrsResource runtimeEntry " + runtimeRecord.entrySet());
	
									runtimeRecord.forEach((kk, vv)->{
										String lastServer2 = runtimeRecord.get("LAST_SERVER");
										if (lastServer2 == null)
											lastServer2 = "";
										// Per-server instance names for any other server are
										// skipped by the else-if, and only the one for LAST_SERVER
										// is copied from the profile.
										if (kk.equalsIgnoreCase("GEN_USR_ORA_INST_NAME@SERVERNAME(" + lastServer2 + ")")) {
											runtimeMap.put((String) attribsHash.get("GEN_USR_ORA_INST_NAME@SERVERNAME"), rec2.get("GEN_USR_ORA_INST_NAME@SERVERNAME(" + lastServer2 + ")"));
										} 
										else if (!kk.contains("GEN_USR_ORA_INST_NAME@SERVERNAME")){
											// A null runtime value falls back to the profile value
											// under the same field name, then to "".
											if (attribsHash.containsKey(kk)){
												if (vv != null)
													runtimeMap.put((String)attribsHash.get(kk), vv);
												else if (profileEntry.get((String)attribsHash.get(kk)) != null)
													runtimeMap.put((String) attribsHash.get(kk), profileEntry.get((String)attribsHash.get(kk)));
												else
													runtimeMap.put((String) attribsHash.get(kk), "");
											}
	
										}
	
									});
	
									// Depends on attribsHash mapping a runtime attribute to
									// "last_server"; otherwise hostname is null.
									runtimeMap.put("hostname", runtimeMap.get("last_server"));
	
									runtimeMap.put("data_type", dataType);
									runtimeMap.put("timestamp", timestamp);
	
									if (dataType.equalsIgnoreCase("asm_diskgroup")) {
										
										// Diskgroup columns are merged only when the owner and SID
										// lookup did not fail.
										if (!oracleOwnerAsm.equalsIgnoreCase("error") && !oracleSidAsm.equalsIgnoreCase("error")) {
											
											try{
												// Strips a parenthesised suffix, e.g.
												// "ora.DATA.dg(ora.asmgroup)" gives "ora.DATA.dg",
												// so it matches the dgInfo key; a null name throws
												// here and the empty catch skips it.
												Pattern bpattern = Pattern.compile("(ora\\.\\w+\\.dg)(\\(.*\\))?");
												Matcher bmatcher = bpattern.matcher(runtimeMap.get("name"));
												if (bmatcher.find()){
													runtimeMap.put("name",bmatcher.group(1));
												}
											} catch (Exception e) {

											}
											
											final HashMap<String,String> dgInfo2 = dgInfo.get(runtimeMap.get("name"));
											if (dgInfo2 != null){
												dgInfo2.forEach((kk, vv)->{
													if (kk != null){
														runtimeMap.put(kk, vv);
													}
	
												});
											}
										}
									}					
									TFACLogger.handlerlogger.debug("Processing CrsResource, record runtime for data_type "+dataType+ " : "+runtimeMap.entrySet());
	
									// Field list passed to every indexing call below.
									final ArrayList<String> timestampAttribs = new ArrayList<String>();
									timestampAttribs.add("timestamp");
									
									
									if (dataType.equalsIgnoreCase("asm_instance") || dataType.equalsIgnoreCase("db_instance")
											|| dataType.equalsIgnoreCase("mgmtdb_instance") || dataType.equalsIgnoreCase("crs_resource")) {
	
										// skip resources that were never placed on a server
										if (runtimeMap.get("target_server").length() == 0
												&& runtimeMap.get("last_server").length() == 0
												&& runtimeMap.get("last_state_change")
														.equalsIgnoreCase("never")) {
											return;
										}
	
										// Defaults kept when the version query is not run, returns
										// nothing or fails.
										String dbtimezone = "+00:00";
										String oracleVersion = "0.0.0.0.0";

										// A null ACL makes the owner match throw, which sets
										// oracleOwner to the string "null".
										String oracleOwner = runtimeMap.get("acl");

										// Add an entry for the resource to the index

										try {

											String dbVersionQuery = "set heading off;\\nset tab off;\\nset colsep ',';\\nset pagesize 0;\\nset linesize 32767;\n\nset trimout on;\\nselect dbtimezone, version       from v\\$instance;";
											String retVal2 = "";
											String oracleHome = "";
											String oracleSid = "";

											String role = "sysdba";

											oracleHome = runtimeMap.get("oracle_home");
											oracleSid = runtimeMap.get("oracle_sid");

											try {
												Pattern bpattern = Pattern.compile("owner:(\\w+):.*");
												Matcher bmatcher = bpattern.matcher(oracleOwner);
												if (bmatcher.find()) {
													oracleOwner = bmatcher.group(1);
												}
											} catch (Exception e) {
												oracleOwner = "null";
											}

											// ASM and management database instances connect as
											// sysasm from the CRS home, or with the string "null"
											// as home when no valid CRS home was seen.
											if (dataType.equalsIgnoreCase("asm_instance")
													|| dataType.equalsIgnoreCase("mgmtdb_instance")) {

												role = "sysasm";

												if (validCrsHome)
													oracleHome = crsHome;
												else
													oracleHome = "null";

												runtimeMap.put("oracle_home", oracleHome);

											}

											// A null home or SID throws here and the catch below
											// restores the defaults, so the record is still
											// indexed.
											if (oracleHome.length() > 0 && oracleSid.length() > 0) {

												// Bounded to 10 seconds so one unresponsive instance
												// does not stall the handler.
												retVal2 = TFADbUtlHelper.runSql(oracleHome,
														runtimeMap.get("oracle_sid"), dbVersionQuery, role,
														oracleOwner, 10L, TimeUnit.SECONDS);
											}

											else {
												retVal2 = "";
												dbtimezone = "+00:00";
											}

											TFACLogger.isalogger
													.debug("CrsResource output from DBTIMEZONE/ORACLEVERSION SQL : "
															+ retVal2);

											// Splits each line at its first comma into timezone
											// and version; when several lines match, the last one
											// wins.
											for (ArrayList ndbEntry : TFADbUtlHelper
													.getNGroups("(.*?)\\s*,\\s*(.*)", retVal2, 2)) {

												int n = 0;
												dbtimezone = (String) ndbEntry.get(n++);
												oracleVersion = (String) ndbEntry.get(n++);

											}

										} catch (Exception e) {
											dbtimezone = "+00:00";
											oracleVersion = "0.0.0.0.0";
										}
										
										runtimeMap.put("oracle_owner", oracleOwner);
										runtimeMap.put("dbtimezone", dbtimezone);
										runtimeMap.put("oracleversion", oracleVersion);

										// Only instance types are indexed with discoveredResList,
										// so only they feed the purge.
										TFADbUtlIndexer.indexFields(runtimeMap, true, timestampAttribs, true, true, discoveredResList);
	
									} 
									
									
									else if (dataType.equalsIgnoreCase("asm_diskgroup")) {
	
										if (runtimeMap.get("target_server").length() == 0
												&& runtimeMap.get("last_server").length() == 0
												&& runtimeMap.get("last_state_change")
														.equalsIgnoreCase("never")) {
											return;
										}
											
										// Diskgroups without placement are skipped the same way as
										// instances.
										TFADbUtlHelper.indexUniqueFields(runtimeMap, timestampAttribs, true, null, null);
										TFACLogger.isalogger.debug("CrsResource alive, indexUniqueFields(" + runtimeMap.entrySet() + ") succeeded.");
	
									} 
									
									else {
										
										TFADbUtlHelper.indexUniqueFields(runtimeMap, timestampAttribs, true, null, null);
										TFACLogger.isalogger.debug("CrsResource alive, indexUniqueFields(" + runtimeMap.entrySet() + ") succeeded.");
									}
	
									// Every indexed record is also added to the Lucene cache,
									// whatever its data type.
									LuceneCache.indexUniqueFields(runtimeMap, timestampAttribs, true);
									TFACLogger.isalogger.debug("CrsResource alive, LuceneCache.indexUniqueFields(" + runtimeMap.entrySet() + ") succeeded.");
								});
							}
							
						} catch (Exception e) {
	
							TFACLogger.handlerlogger.error(
									"Exception in CrsResource 1 for data_type " + dataType + "." + e.getMessage());
							TFACLogger.handlerlogger
									.error("Exception in CrsResource 1 runtimeMap : " + runtimeMap.entrySet());
								
							StringWriter sw = new StringWriter();
							e.printStackTrace(new PrintWriter(sw));
							String exceptionDetails = sw.toString();
							TFACLogger.handlerlogger.error("CrsResource 1 stacktrace " + exceptionDetails);
							
						} 
						
						
	
					});		
				}
				
				// Runs after all profile records, also when no profile list was found.
				if (TFADbUtlIndexer.purgeDeletedResources(discoveredResList)){
					TFACLogger.isalogger.debug("CrsResource, purgeDeletedResources() succeeded.");
				}
				else{
					TFACLogger.isalogger.error("CrsResource, purgeDeletedResources() failed. discoveredResList keys : "+discoveredResList.keySet());
					
				}

			} 

			catch (Exception e) {

				TFACLogger.handlerlogger
						.error("Exception in CrsResource 2 for data_type " + dataType + "." + e.getMessage());
				TFACLogger.handlerlogger.error("Exception in CrsResource 2 runtimeMap : " + runtimeMap.entrySet());
				
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				String exceptionDetails = sw.toString();
				TFACLogger.handlerlogger.error("CrsResource 2 stacktrace "+exceptionDetails);

			} 

		}
		
	}
	
}
