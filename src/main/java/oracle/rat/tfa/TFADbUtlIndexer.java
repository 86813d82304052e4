/*
 * Indexes JSON records of host inventory and resources into a shared index through TFADbUtlHelper,
 * and purges resources that have disappeared. indexJSON reads a file one JSON line at a time and
 * passes each parsed field map to indexFields, sharing one discoveredResList across all the lines.
 * For inventory types, indexFields skips records that are already stored. For resource types, it
 * records a host/key/name key and calls updateServerResource, which keeps one server_resource
 * entry per resource and updates current scores. After every line succeeds, purgeDeletedResources
 * compares the stored enabled resources against the keys seen in this run and deletes the ones
 * that are gone.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Holds no state of its own; the shared state lives in IndexGlobals, Global, LuceneCache and the
 * maps passed in.
 */
public class TFADbUtlIndexer {
	
	TFADbUtlIndexer() {
	}
	
	/**
	 * Writes one record, either through indexUniqueFields with uniqueD and strict or through plain
	 * indexFields, and optionally a processed_data_type marker. Returns false when the write fails
	 * or an exception is thrown. Returns true when the record was written, and also when it was
	 * skipped as a duplicate. Resource keys are added to discoveredResList as a side effect.
	 */
	public static boolean indexFields(HashMap<String,String> indexFields, boolean uniqueIndex, List<String> uniqueD, boolean strict, boolean indexCategory, HashMap<String,HashMap<String,String>> discoveredResList) {
		// Captured up front only when indexCategory is set, for the marker record written after
		// the main record; otherwise they stay empty.
		String currFdataTypeProc="";
		String currFhostname="";
		String currFtimestamp="";
		
		try {
			HashMap<String,String> queryFields;
			String resourceDataTypeKey;
			String resourceName;
			List<HashMap<String,String>> indexEntry;
			// Cleared only when a matching inventory entry already exists; resource tracking below
			// still runs in that case.
			boolean perform_index = true;
			
			// A null list is replaced by a local map, so keys recorded during this call are not
			// visible to the caller's purge.
			if(discoveredResList==null) {
				discoveredResList=new HashMap<String,HashMap<String,String>>();
			}
			
			if(indexCategory) {
				currFdataTypeProc=indexFields.get("data_type");
				currFhostname=indexFields.get("hostname");
				currFtimestamp=indexFields.get("timestamp");
			}
			
			for(String key: indexFields.keySet()) {
				TFACLogger.isalogger.debug("TFADbUtlIndexer entry : "+key+" "+indexFields.get(key));
			}
			
			// containsValue matches the type name in any field, not only in data_type. The else-if
			// order below picks the first match, so "server" wins over the others.
			if(indexFields.containsValue("server") || indexFields.containsValue("server_ospackages") || indexFields.containsValue("server_osparameter") || indexFields.containsValue("product_patch") || indexFields.containsValue("product")) {
				String indexType = "";
				String indexName = "";
				queryFields = new HashMap<String, String>();
				
				// The server duplicate check uses hostname, domainname, osname and osversion, so a
				// host whose OS version changed is indexed again.
				if(indexFields.containsValue("server")) {
					indexType = "server";
					indexName = indexFields.get("hostname");
					queryFields.put("domainname", indexFields.get("domainname"));	
					queryFields.put("osname", indexFields.get("osname"));	
					queryFields.put("osversion", indexFields.get("osversion"));
				} else if(indexFields.containsValue("server_ospackages")) {
					indexType = "server_ospackages";
					indexName = indexFields.get("package");
					queryFields.put("package", indexName);	
				} else if(indexFields.containsValue("server_osparameter")) {
					indexType = "server_osparameter";
					indexName = indexFields.get("name");
					queryFields.put("name", indexName);	
					// The value is trimmed and is part of the query, so a parameter with a changed
					// value is not found and gets a new record.
					queryFields.put("value", indexFields.get("value").trim());
				} else if(indexFields.containsValue("product_patch")) {
					indexType = "product_patch";
					indexName = indexFields.get("patch_number").trim();
					queryFields.put("patch_number", indexName);	
				} else if(indexFields.containsValue("product")) {
					indexType = "product";
					indexName = indexFields.get("product_name");
					queryFields.put("product_name", indexFields.get("product_name"));
					queryFields.put("central_inventory", indexFields.get("central_inventory"));
					queryFields.put("home_path", indexFields.get("home_path"));
					queryFields.put("owner", indexFields.get("owner"));
					queryFields.put("base", indexFields.get("base"));
					queryFields.put("opatch_version", indexFields.get("opatch_version"));
				}
				queryFields.put("data_type", indexType);
				queryFields.put("hostname", indexFields.get("hostname"));
				
				// When the exact entry exists, the record is not indexed. For an OS parameter,
				// previous_value is then simply the current value.
				if(TFADbUtlHelper.existsIndexEntry(queryFields)) {
					perform_index = false;
					TFACLogger.isalogger.debug("TFADbUtlIndexer index entry found for "+indexType+" : "+indexName);
					if(indexFields.containsValue("server_osparameter")) {
						indexFields.put("previous_value", indexFields.get("value").trim());
					}
				} else {
					//if index entry not exists for server_osparameter, then set previous value to historical value, if exists
					if(indexFields.containsValue("server_osparameter")) {
						// With the value blanked, one stored entry for this parameter name and
						// host is fetched. Its trimmed value becomes previous_value; the literal
						// string "null" is used when nothing is returned or reading the entry
						// throws.
						queryFields.put("value", "");
						indexEntry = TFADbUtlHelper.getIndexEntry(queryFields, true, 1);
						if(indexEntry!=null) {
							try {	
								indexFields.put("previous_value", indexEntry.get(0).get("value").trim());
							} catch(Exception e) {
								indexFields.put("previous_value", "null");
							}
						} else {
							indexFields.put("previous_value", "null");
						}
					}
				}
			}
			
			// These types are resources tracked in server_resource and considered by
			// purgeDeletedResources.
			if(indexFields.containsValue("server_disk") || indexFields.containsValue("server_network") || indexFields.containsValue("db_instance") || indexFields.containsValue("asm_instance") || indexFields.containsValue("mgmtdb_instance") || indexFields.containsValue("crs_resource")) {
				resourceName = "";
				resourceDataTypeKey = "";
				String dataType="server_resource";
				// The record's data_type groups discovered keys; the branch chooses which field
				// names the resource, e.g. server_disk uses filesystem.
				String resourceDataType=indexFields.get("data_type");
				
				if(indexFields.containsValue("server_disk")) {
					resourceDataTypeKey = "filesystem";
				} else if (indexFields.containsValue("server_network")) {
					resourceDataTypeKey = "interface";
				} else if (indexFields.containsValue("db_instance") || indexFields.containsValue("mgmtdb_instance")) {
					resourceDataTypeKey = "db_unique_name";
				} else if(indexFields.containsValue("asm_instance")) {
					resourceDataTypeKey = "oracle_sid";
				} else if(indexFields.containsValue("crs_resource")) {
					resourceDataTypeKey = "name";
				}
				// If the naming field is absent this is null, and the key below then contains the
				// text "null".
				resourceName = indexFields.get(resourceDataTypeKey);
				
				HashMap<String,String> discoveredRes=null;
				// Get-or-create the key set for this data type; the put back is harmless when the
				// map already existed.
				if(!discoveredResList.containsKey(resourceDataType)) {
					discoveredRes = new HashMap<String,String>();
				} else {
					discoveredRes = discoveredResList.get(resourceDataType);
				}
				
				// This key format must match the one rebuilt in purgeDeletedResources, or every
				// stored resource looks deleted and is purged. For example, filesystem "/u01"
				// on host node1 gives "node1_SEP_filesystem_SEP_/u01".
				discoveredRes.put(indexFields.get("hostname")+"_SEP_"+resourceDataTypeKey+"_SEP_"+resourceName, "T");
				discoveredResList.put(resourceDataType, discoveredRes);
				
				// A failure here is only logged; the record itself is still indexed below.
				if(updateServerResource(indexFields, resourceDataTypeKey, resourceName)) {
					TFACLogger.isalogger.debug("TFADbUtlIndexer, updateServerResource() succeeded.");
				} else {
					TFACLogger.isalogger.error("TFADbUtlIndexer, updateServerResource() failed. EntrySet : "+indexFields.entrySet()+
							", keyname: "+resourceDataTypeKey+", keyvalue: "+resourceName);
				};
			}
			
			if(perform_index) {
				
				// The shared indexer is created lazily under outputDir/index and reused by later
				// calls.
				if(IndexGlobals.dataIndexer == null) {
					String indexDir = Properties.outputDir+File.separator+"index";
					IndexGlobals.dataIndexer = new TFAIndexer(indexDir);
				}
				// Reopens a writer that has been closed; a null writer is left as is.
				if(IndexGlobals.dataIndexer.getWriter()!=null && ! IndexGlobals.dataIndexer.getWriter().isOpen()) {
					IndexGlobals.dataIndexer.setIndexWriter();
				}

				if(uniqueIndex) {
					// The record is mirrored into LuceneCache only after the helper accepts it. A
					// rejection returns false, which makes indexJSON stop processing the file.
					if(TFADbUtlHelper.indexUniqueFields(indexFields, uniqueD, strict)) {
						TFACLogger.isalogger.debug("TFADbUtlIndexer, uniquely indexed record : "+indexFields.entrySet());
						LuceneCache.indexUniqueFields(indexFields, uniqueD, strict);
						TFACLogger.isalogger.debug("TFADbUtlIndexer, uniquely indexed record in de LuceneCache.");
					} else {
						TFACLogger.isalogger.debug("TFADbUtlIndexer, record not uniquely indexed: "+indexFields.entrySet());
						return false;
					}
				} else {
					if(TFADbUtlHelper.indexFields(indexFields)) {
						TFACLogger.isalogger.debug("TFADbUtlIndexer, indexed record : "+indexFields.entrySet());
					} else {
						TFACLogger.isalogger.debug("TFADbUtlIndexer, record not indexed: "+indexFields.entrySet());
						return false;
					}	
				}
				// Keeps one processed_data_type marker per data type and host. The old marker is
				// deleted first, and the timestamp is added only after that, so the lookup and the
				// delete key on data type and host alone.
				if(indexCategory) {
					queryFields = new HashMap<String, String>();
					queryFields.put("data_type", "processed_data_type");
					queryFields.put("data_type_proc", currFdataTypeProc);
					queryFields.put("hostname", currFhostname);
					if(TFADbUtlHelper.existsIndexEntry(queryFields)) {
						TFADbUtlHelper.deleteDocument(queryFields);
					}
					queryFields.put("timestamp", currFtimestamp);
					// A failed marker write is only logged; the method still returns true.
					if(uniqueIndex) {
						if(TFADbUtlHelper.indexUniqueFields(queryFields, uniqueD, strict)) {
							TFACLogger.isalogger.debug("TFADbUtlIndexer, category record uniquely indexed: "+indexFields.entrySet());
						} else {
							TFACLogger.isalogger.debug("TFADbUtlIndexer, category record not uniquely indexed: "+indexFields.entrySet());
						}
					} else {
						if(TFADbUtlHelper.indexFields(queryFields)) {
							TFACLogger.isalogger.debug("TFADbUtlIndexer, category record indexed: "+indexFields.entrySet());
						} else {
							TFACLogger.isalogger.debug("TFADbUtlIndexer, category record not indexed: "+indexFields.entrySet());
						}
					}
				}
			} else {
				TFACLogger.isalogger.debug("TFADbUtlIndexer, record already exists : "+indexFields.entrySet());
			}
		} catch(Exception e) {
			if(e.getMessage()!=null) {
				TFACLogger.isalogger.error("Exception in TFADbUtlIndexer : "+e.getMessage());
				TFACLogger.isalogger.error("during indexing of record : "+indexFields.entrySet());
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				String sStackTrace = sw.toString(); // stack trace as a string
				TFACLogger.isalogger.debug("TFADbUtlIndexer stacktrace "+sStackTrace);
			}
			return false;
		}
		
		return true;
	}

	/**
	 * Plain indexing with no uniqueness fields.
	 */
	public static boolean indexJSON(String jsonFile) {
		return indexJSON(jsonFile, false, null, false);
	}
	
	/**
	 * Returns false if the path is missing or is a directory, if a line is not valid JSON, if any
	 * record fails, or if an exception is thrown. Lines indexed before the failure stay indexed.
	 */
	public static boolean indexJSON(String jsonFile, boolean uniqueIndex, List<String> uniqueD, boolean strict) {
		String currFdataTypeProc="";
		String currFhostname="";
		String currFtimestamp="";
		boolean indexCategory = false;
		TFACLogger.isalogger.debug("TFADbUtlIndexer about to index the json file : "+jsonFile);
		
		try {
			List<String> jsonList;
			File file = null;
			file = new File(jsonFile);
			
			HashMap<String,HashMap<String,String>> discoveredResList = new HashMap<String,HashMap<String,String>>();
			//for each json line, parse into jsonfields
			if(file!=null && file.exists() && ! file.isDirectory()) {
				jsonList = JSONUtil.jsonFileToList(jsonFile);
				for(int miters=0;miters<jsonList.size();miters++) {
					// Drops a space that follows any double quote, e.g. {"a" : "b"} becomes {"a":
					// "b"} before validation.
					String entry = jsonList.get(miters).replaceAll("\" ","\"");
					if(JSONUtil.isJSONValid(entry)) {
						HashMap<String,String> jsonFields = JSONUtil.getJSONFields(entry);
						// Only the last line is checked, so at most one category marker is written
						// per file, taken from the final record's data_type, hostname and
						// timestamp.
						if(miters == jsonList.size()-1) {
							String dataTypeProc = jsonFields.get("data_type");
							String hostname = jsonFields.get("hostname");
							String timestamp = jsonFields.get("timestamp");
							if(dataTypeProc != null && dataTypeProc.length()>0 && hostname != null && hostname.length()>0 && timestamp != null && timestamp.length()>0) {
								indexCategory = true;
							}
						}
						// The first failing record aborts the loop, which also skips the purge.
						boolean valid = indexFields(jsonFields, uniqueIndex, uniqueD, strict, indexCategory, discoveredResList);
						if(!valid) {
							return false;
						}
					}else {
						TFACLogger.isalogger.debug("TFADbUtlIndexer, not a valid json record : "+entry);
						return false;
					}
				}
				// The purge runs only after every line has been indexed. Its failure is logged,
				// but the file still counts as indexed.
				if(purgeDeletedResources(discoveredResList)) {
					TFACLogger.isalogger.debug("TFADbUtlIndexer, purgeDeletedResources() succeeded.");
				} else {
					TFACLogger.isalogger.error("TFADbUtlIndexer, purgeDeletedResources() failed. discoveredResList keys : "+discoveredResList.keySet());
				};
			}
			else{
				return false;
			}
			
			TFACLogger.isalogger.debug("TFADbUtlIndexer, jsonFile : "+jsonFile);
		
		} catch(Exception e) {
			if(e.getMessage()!=null) {
				TFACLogger.isalogger.error("Exception in TFADbUtlIndexer : "+e.getMessage());
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				String sStackTrace = sw.toString(); // stack trace as a string
				TFACLogger.isalogger.debug("TFADbUtlIndexer stacktrace "+sStackTrace,3);
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Keeps one server_resource entry per host, data type, key name and key value. An existing
	 * enabled or disabled entry leaves things unchanged and returns true. An unavailable entry is
	 * deleted and marks the resource as re-enabled. If no entry exists, an enabled entry is
	 * inserted and the score chain runs. Returns false if the insert fails or an exception is
	 * thrown.
	 */
	public static boolean updateServerResource(HashMap<String,String> indexFields, String resourceDataTypeKey, String resourceName) {
		
		String resourceDataType="";
		String unavailTs="";
		resourceDataType = indexFields.get("data_type");
		
		HashMap<String,String> queryFields = new HashMap<String,String>();
		HashMap<String,String> insertFields = new HashMap<String,String>();
		
		try {
			queryFields.put("data_type","server_resource");
			queryFields.put("resource_data_type", resourceDataType);
			queryFields.put("hostname", indexFields.get("hostname"));
			queryFields.put("keyname", resourceDataTypeKey);
			queryFields.put("keyvalue", resourceName );
			TFACLogger.isalogger.debug("TFADbUtlIndexer updateServerResource queryFields : "+queryFields.entrySet());
			
			boolean indexEntryExists = false;
			boolean reenabled = false;
			
			// One query map is reused for all three probes, and only status changes between them.
			queryFields.put("status","enabled");
			if(TFADbUtlHelper.existsIndexEntry(queryFields)) {
				indexEntryExists = true;
			}
		
			queryFields.put("status","disabled");
			if(TFADbUtlHelper.existsIndexEntry(queryFields)) {
				indexEntryExists = true;
			}
			
			queryFields.put("status","unavailable");
			// The unavailable entry is removed even when an enabled or disabled entry also exists.
			if(TFADbUtlHelper.existsIndexEntry(queryFields)) {
				
				reenabled = true;	
				TFADbUtlHelper.deleteDocument(queryFields);
				TFACLogger.isalogger.debug("TFADbUtlIndexer deleted unavailable entry as resource is now re enabled, keyname: "+indexFields.get(resourceDataTypeKey));
			}
			
			
			if(indexEntryExists) {
				//entry already exists, no need to insert server_resource entry
				TFACLogger.isalogger.debug("TFADbUtlIndexer index entry found for "+indexFields.get(resourceDataTypeKey));
				return true;
			} else {
				TFACLogger.isalogger.debug("TFADbUtlIndexer index entry does not exists for "+indexFields.get(resourceDataTypeKey));
			}
			
			insertFields.put("data_type","server_resource");
			insertFields.put("resource_data_type", resourceDataType);
			insertFields.put("hostname", indexFields.get("hostname"));
			insertFields.put("keyname", resourceDataTypeKey);
			insertFields.put("keyvalue", resourceName );
			insertFields.put("status","enabled");
			
			TFACLogger.isalogger.debug("TFADbUtlIndexer updateServerResource, insertFields entrySet : "+insertFields.entrySet());

			if(TFADbUtlHelper.indexFields(insertFields)) {
				TFACLogger.isalogger.debug("TFADbUtlIndexer, resource indexed successfully.");
				// update currscore for new resource
				HashMap<String,String> dataTypesWithoutCurrscore = new HashMap<String,String>();
				dataTypesWithoutCurrscore.put("server_disk", "T");
				dataTypesWithoutCurrscore.put("server_network", "T");
				dataTypesWithoutCurrscore.put("db_instance", "T");
				dataTypesWithoutCurrscore.put("asm_instance", "T");
				dataTypesWithoutCurrscore.put("mgmtdb_instance", "T");
				if(dataTypesWithoutCurrscore.containsKey(resourceDataType)) {
					int resourceScore = 0;
					String scoreOperation = "insert";
					String actionName = "";
					if(reenabled) {
						scoreOperation = "insert_re";
					}
					actionName = resourceDataType;
					// For example, a new db_instance calls updateCurrScore(host, "insert", 50,
					// "db_instance_currscore", ""). Each later action name comes from
					// Global.dbUtlScoreHash until "done". A re-enabled resource uses "insert_re"
					// instead of "insert".
					if(resourceDataType.equalsIgnoreCase("server_disk")) {
						resourceScore=10;
					} else if (resourceDataType.equalsIgnoreCase("server_network")) {
						resourceScore=20;
					} else if (resourceDataType.equalsIgnoreCase("db_instance") || resourceDataType.equalsIgnoreCase("mgmtdb_instance")) {
						resourceScore=50;
					} else if(resourceDataType.equalsIgnoreCase("asm_instance")) {
						resourceScore=70;
					}
					
					String hostname=indexFields.get("hostname");
					
					actionName+="_currscore";

					// follow the chain of score actions until "done"
					while(! actionName.equalsIgnoreCase("done")) {
						TFADbUtlHelper.updateCurrScore(hostname, scoreOperation, resourceScore, actionName, "");
						actionName = Global.dbUtlScoreHash.get(actionName);
					}
				}
				return true;
			} else {
				TFACLogger.isalogger.debug("TFADbUtlIndexer, resource not indexed.");
				return false;
			}
			
		} catch(Exception e) {
			TFACLogger.isalogger.error("TFADbUtlIndexer exception in main Thread "+e.getMessage());
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String sStackTrace = sw.toString(); // stack trace as a string
			TFACLogger.isalogger.error("TFADbUtlIndexer stacktrace "+sStackTrace);
			return false;
		}
	}
	
	/**
	 * For each discovered type, fetches up to 1000 enabled server_resource entries. Each one of a
	 * host seen in this run but not itself seen is deleted from its data type, from LuceneCache,
	 * from server_resource, and from any dependent types. An exception returns false and skips the
	 * remaining types.
	 */
	public static boolean purgeDeletedResources(HashMap<String,HashMap<String,String>> discoveredResLists) {
		HashMap<String,String> discoveredResList=null;
		
		HashMap<String,String> queryFields = new HashMap<String,String>();
		HashMap<String,String> deleteFields = new HashMap<String,String>();
		
		
		List<HashMap<String,String>> indexList = null;
		
		for(String resourceDataType : discoveredResLists.keySet()) {
		
			discoveredResList = discoveredResLists.get(resourceDataType);
			
			// The same query map is rewritten for each type with status enabled; at most 1000
			// stored entries are checked per type.
			queryFields.put("data_type","server_resource");
			queryFields.put("resource_data_type", resourceDataType);
			queryFields.put("hostname","");
			queryFields.put("keyname","");
			queryFields.put("keyvalue","");
			queryFields.put("status","enabled");
			
			try {
				indexList = TFADbUtlHelper.getIndexEntry(queryFields,false,1000);
				
				String resourceDataTypeKey;
				String resourceName;
				String resourceKey;
				
				HashMap<String,String> deletedResources = new HashMap<String,String>();
				
				TFACLogger.isalogger.debug("TFADbUtlIndexer purgeDeletedResources checking resources for category "+resourceDataType+".");
				
				for (HashMap<String, String> listItem : indexList) {
					// Each value is taken from the stored entry, so the deletes use the stored
					// names.
					resourceDataType=listItem.get("resource_data_type");
					String hostname=listItem.get("hostname");
					resourceDataTypeKey=listItem.get("keyname");
					resourceName=listItem.get("keyvalue");
					// Must match the key written in indexFields; a stored entry missing from this
					// run's discovered set is treated as gone. Hosts not seen in this run are
					// left alone.
					resourceKey=hostname+"_SEP_"+resourceDataTypeKey+"_SEP_"+resourceName;
					// Example: a stored "node2_SEP_interface_SEP_eth0" is kept when no discovered
					// key starts with "node2_SEP_", because that host was not part of this run.
					boolean hostDiscovered=false;
					for(String discoveredKey : discoveredResList.keySet()) {
						if(discoveredKey.startsWith(hostname+"_SEP_")) {
							hostDiscovered=true;
							break;
						}
					}
					if(!hostDiscovered || discoveredResList.containsKey(resourceKey)) {
						TFACLogger.isalogger.debug("TFADbUtlIndexer purgeDeletedResources resource "+resourceKey+" is still valid.");
						continue;
					}
					
					deleteFields = new HashMap<String, String>();
					deleteFields.put("data_type",resourceDataType);
					deleteFields.put("hostname",hostname);
					// Composite keys are split pairwise: keyname "a_INT_b" with keyvalue "x_INT_y"
					// deletes by a=x and b=y.
					String[] keyarr=resourceDataTypeKey.split("_INT_");
					String[] valarr=resourceName.split("_INT_");
					for(int j=0;j<keyarr.length;j++) {
						deleteFields.put(keyarr[j],valarr[j]);
					}
					
					TFACLogger.isalogger.debug("TFADbUtlIndexer purgeDeletedResources, deleted record (from "+resourceDataType+") : "+deleteFields.entrySet());
					
					// Deletion happens only when the resource's own record still exists. Otherwise
					// nothing is removed, not even its server_resource entry.
					if(TFADbUtlHelper.existsIndexEntry(deleteFields)) {
						List<HashMap<String,String>> indexEntry;
						HashMap<String, String> indexEntryHash = new HashMap<String, String>();
						// The record is read before it is deleted so that the dependency mappings
						// below can copy its field values.
						indexEntry = TFADbUtlHelper.getIndexEntry(deleteFields, false, 1,null,null,true,false);
						if(indexEntry!=null && indexEntry.size() > 0) {
							indexEntryHash = indexEntry.get(0);
						}
						TFADbUtlHelper.deleteDocument(deleteFields);
						LuceneCache.deleteRecord(deleteFields);
						deleteFields.clear();
						deleteFields = new HashMap<String, String>();
						// This delete matches on host, key name and key value, without
						// resource_data_type or status.
						deleteFields.put("data_type","server_resource");
						deleteFields.put("hostname",hostname);
						deleteFields.put("keyname",resourceDataTypeKey);
						deleteFields.put("keyvalue",resourceName);
						TFADbUtlHelper.deleteDocument(deleteFields);
						TFACLogger.isalogger.debug("TFADbUtlIndexer deleted resource (from server_resource) "+resourceKey+".");
						if(Global.dbUtlDataTypeDependencies.containsKey(resourceDataType)) {
							TFACLogger.isalogger.debug("TFADbUtlIndexer looping through dbUtlDataTypeDependencies ...");
							for(String datatypeDependency : Global.dbUtlDataTypeDependencies.get(resourceDataType)) {
								String dependencyDatatype=null;
								String[] dependencyMapping=null;
								boolean dependencyIsValid = false;
								try {
									// A dependency has the form "type:field,source,...". Group 1
									// stops at the first colon, and the rest lists pairs in which
									// each even entry names a field of the dependent type and the
									// following entry names a field of the deleted record. An odd
									// count, a string with no colon, or a parse exception skips
									// that dependency.
									Pattern dependencyPattern=Pattern.compile("(.*?):(.*)");
									Matcher dependencyMatcher = dependencyPattern.matcher(datatypeDependency);
									if (dependencyMatcher.find()) {
										dependencyDatatype=dependencyMatcher.group(1);
										dependencyMapping=dependencyMatcher.group(2).split(",");
										TFACLogger.isalogger.debug("TFADbUtlIndexer dependency datatype,attribmappings : "+dependencyDatatype+"("+Arrays.asList(dependencyMapping)+")");
										if (dependencyMapping.length%2==0) {
											dependencyIsValid =true;
										}
									}
								} catch(Exception e) {}
								if(dependencyIsValid) {
									
									deleteFields = new HashMap<String, String>();
									deleteFields.put("data_type",dependencyDatatype);
									deleteFields.put("hostname",hostname);
									for(int i=0;i<dependencyMapping.length;i+=2) {
										// A source field absent from the fetched record puts a
										// null value into the delete query.
										deleteFields.put(dependencyMapping[i], indexEntryHash.get(dependencyMapping[i+1]));
									}
									
									TFADbUtlHelper.deleteDocument(deleteFields);
									TFACLogger.isalogger.debug("TFADbUtlIndexer deleted dependency record "+dependencyDatatype+"("+deleteFields.entrySet()+") for resource "+resourceDataType+".");
								}
							}
						}
					} 
					TFACLogger.isalogger.debug("TFADbUtlIndexer resource "+resourceKey+" is not valid.");
				}
				
			} catch(Exception e) {
				TFACLogger.isalogger.error("TFADbUtlIndexer exception in main Thread "+e.getMessage());
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				String sStackTrace = sw.toString(); // stack trace as a string
				TFACLogger.isalogger.error("TFADbUtlIndexer stacktrace "+sStackTrace);
				return false;
			}

		}
		return true;
	}
	
    /**
     * Empty entry point; running the class does nothing.
     */
    public static void main(String args[]) {
    	
    }
}
