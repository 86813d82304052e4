/*
 * Uses a Lucene index as a small record store. Each record is a flat map of strings, written as
 * one document, found by ANDing one clause per field and removed by the same kind of query. Each
 * call works either on the shared on-disk index under Properties.outputDir/index (cache null, with
 * the TFAIndexer in IndexGlobals.dataIndexer created on first use) or on a BaseCache; a cache
 * operation must be bracketed by beginWrite/endWrite or getCacheSearcher/endCacheSearcher.
 * Higher-level routines build on these primitives: indexUniqueFields inserts only after checking
 * for a match, updateCurrScore keeps running totalscore/maxscore documents per host and data type,
 * and manageResource flips a resource's status and passes the score change up a parent chain. It
 * also runs sqlplus through ExecUtil and pulls regex groups out of text output. Almost all public
 * methods are static synchronized, so they take turns on the class lock.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.singletons.BaseCache;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.singletons.ProfileFSCache;
import oracle.rat.tfa.singletons.ProtectWrite;
import oracle.rat.tfa.singletons.RuntimeFSCache;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.SortedNumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.FSDirectory;

public class TFADbUtlHelper {
    /**
     * Runs a SQL statement and returns output
     * @param oracle_home
     * @param oracle_sid
     * @param sql_text
     * @param os_user
     * @param host_name
     * @return
     * @throws Exception
     */
    public static String runSql(String oracle_home, String oracle_sid, String sql_text, String os_user, String host_name) throws Exception {
    	// Uses a default timeout of 10 seconds.
    	return runSql(oracle_home,oracle_sid,sql_text,os_user,host_name,10,TimeUnit.SECONDS);
    }
    
    /**
     * Runs a SQL statement and returns output
     * @param oracle_home
     * @param oracle_sid
     * @param sql_text
     * @param os_user
     * @param host_name
     * @param timeout
     * @param timeUnit
     * @return
     * @throws Exception
     */
    public static String runSql(String oracle_home, String oracle_sid, String sql_text, String os_user, String host_name, long timeout, TimeUnit timeUnit) throws Exception {
        // Builds one shell line. It exports ORACLE_HOME, puts its bin directory first on PATH and
        // sets ORACLE_SID, then pipes a script into sqlplus in silent mode (-s) with a single
        // login attempt (-L), using OS authentication as the role named in os_user. echo -e turns
        // the \n escapes into newlines, so sqlplus first reads 'set heading off;' and 'set tab
        // off;' and then sql_text.
        String command ="export ORACLE_HOME="+oracle_home+";export PATH=$ORACLE_HOME/bin:$PATH;export ORACLE_SID="+oracle_sid+"; echo -e \"set heading off; \\n set tab off; \\n "+ sql_text +"\" | sqlplus -s -L / as "+ os_user;
        String output = "";
        try {
            // Any failure to run the command, including a timeout, is swallowed and leaves output
            // empty. An empty output passes the error check below, so the caller gets an empty
            // string.
            output = ExecUtil.execCommand(host_name, command, timeout, timeUnit);
        }
        catch (Exception e) {
            output = "";
        }
        // DOTALL lets the leading and trailing .* span newlines, so one 'ORA-' code followed by a
        // colon anywhere in the output, e.g. 'ORA-00942:' on the third line, makes find succeed.
        // The first match throws with the whole output in the message, so the loop body runs at
        // most once.
        Pattern pException = Pattern.compile(".*ORA\\-\\d+:.*",Pattern.DOTALL);
        Matcher mException = pException.matcher(output);
        while (mException.find()) {
        	throw new Exception("SQL Exception Error " + output);
        }
        return output;
    }
    
    /**
     * Return query-time analyzer
     * @param analyzerName
     * @return
     */
    public static Analyzer getAnalyzer(String analyzerName) {
		// The whitespace analyzer is used for every name, including unknown ones; only
		// 'StandardAnalyzer', in any case, selects Lucene's StandardAnalyzer. A null name throws
		// NullPointerException here.
		Analyzer analyzer = new CaseInsensitiveWhitespaceAnalyzer();
		if (analyzerName.equalsIgnoreCase("StandardAnalyzer"))
			analyzer = new StandardAnalyzer();
    	return analyzer;
    }
    
    /**
     * Extract all lines ngroups matching specified regex found on input string
     * @param regex
     * @param input
     * @param n
     * @return
     */
    public static ArrayList<ArrayList<String>> getNGroups(String regex, String input, int n) {
    	ArrayList<ArrayList<String>> arr = new ArrayList<ArrayList<String>>();
    	try {
    		Pattern p = Pattern.compile(regex);
	        // Splits the input on LF or CRLF and matches each line separately. Each line that
	        // contains a match adds one inner list holding groups 1..n. Lines without a match add
	        // nothing, and the outer list keeps line order.
	        for (String line : input.split("\\r?\\n")) {
	        	TFACLogger.isalogger.debug("TFADbUtlHelper, line : " + line);
	            Matcher m = p.matcher(line);
	    		if (m.find()) {
	    			ArrayList<String> arr2 = new ArrayList<String>();
	    			for (int i=1;i<=n;i++) {
	    				// A group that exists but took no part in the match adds null. If n is
	    				// larger than the regex's group count, group() throws and the catch
	    				// returns the rows collected before that line.
	    				arr2.add(m.group(i));
	    			}
	    			arr.add(arr2);
	    		}
	        }
	    }
    	catch (Exception e) {
            // Also reached on an invalid regex or null input, which gives an empty list instead of
            // an exception.
            return arr;
        }
    	return arr;
    }
    
    /**
     * Find last matching regex group 1 on input string 
     * @param regex
     * @param input
     * @return
     */
    public static String getFirstGroup(String regex, String input) {
    	// 'none' is what callers get when no line matches or when the regex or input is invalid. A
    	// real match of the literal text none looks the same.
    	String your_match = "none";
    	try {
    		Pattern p = Pattern.compile(regex);
	        for (String line : input.split("\\r?\\n")) {
	        	TFACLogger.isalogger.debug("TFADbUtlHelper, line : " + line);
	            Matcher m = p.matcher(line);
	    		if (m.find()) {
	    			// Overwritten on every matching line, so the result comes from the last match.
	    			// Example: regex 'wildcard:(.*)' applied to the key 'wildcard:keyname' returns
	    			// 'keyname'; the index lookups below strip the wildcard prefix this way.
	    			your_match = m.group(1);
	    		}
	        }
	    }
    	catch (Exception e) {
            return "none";
        }
    	return your_match;
    }
    
    /**
     * Update DB Utilities score hash by indexing an appropriate event record 
     * @param hostname
     * @param action
     * @param score
     * @param data_type
     * @param timestamp
     * @throws Exception
     */
    public static synchronized void updateCurrScore(String hostname, String action, int score, String data_type, String timestamp) throws Exception {
    	// queryFields selects the existing score document and indexedFields becomes its
    	// replacement. Both start with the same data_type and hostname, which together identify
    	// one score document.
    	HashMap<String, String> queryFields = new HashMap<String, String>();
		HashMap<String, String> indexedFields = new HashMap<String, String>();
		int totalscore = 0;
		int maxscore = 0;
		TFACLogger.isalogger.debug("TFADbUtlHelper updateCurrScore entry.");
		queryFields.put("data_type", data_type);
		queryFields.put("hostname", hostname);
		indexedFields.put("data_type", data_type);
		indexedFields.put("hostname", hostname);
		
		// Negative score for disable and unavailable actions.
		if (action.equalsIgnoreCase("ddudisable") || action.equalsIgnoreCase("unavailable")) {
			// Example: score 10 with action 'unavailable' becomes -10, and that value is added to
			// totalscore below.
			score = -1 * score;
		}
		
		// Accumulate prior event
		if (existsIndexEntry(queryFields)) {
			TFACLogger.isalogger.debug("TFADbUtlHelper updating index entry for " + data_type);
			
			// Empty values add no query clause, but they make getIndexEntry return these stored
			// fields, because it returns exactly the requested keys. getIndexEntry also puts an
			// empty timestamp key into queryFields, so priorEvent carries the stored timestamp as
			// well.
			queryFields.put("totalscore", "");
			queryFields.put("maxscore", "");
			HashMap<String, String> priorEvent = getIndexEntry(queryFields,false,1).get(0); 						
   			// The prior document must store both counters as decimal integers. A missing field
   			// gives null, and parseInt then throws NumberFormatException to the caller.
   			totalscore = Integer.parseInt(priorEvent.get("totalscore"));
   			maxscore = Integer.parseInt(priorEvent.get("maxscore"));
   			TFACLogger.isalogger.debug("TFADbUtlHelper totalscore : " + priorEvent.get("totalscore") + " maxscore : " + priorEvent.get("maxscore"));
   			if (!action.equalsIgnoreCase("scorethread")) {
   				// Every action other than scorethread replaces the score document. It is deleted
   				// by all of its returned fields, including its exact timestamp, and re-indexed
   				// below with the new totals. Example: prior 100/120 and action 'ddudisable' with
   				// score 10 gives score -10 and a new document with totalscore 90 and maxscore 110.
   				deleteDocument(priorEvent);
   				TFACLogger.isalogger.debug("TFADbUtlHelper deleted previous " + data_type);
   			}
   			else {
   				// inserting into same timestamp as event data
   				queryFields.remove("totalscore");
   				queryFields.remove("maxscore");
   				// The snapshot is stored under data_type plus '_snap'. from and to both set to the
   				// timestamp become a one-instant range clause when they parse as nonzero numbers,
   				// so the check below asks whether a snapshot already exists for that instant. The
   				// prior document is left in place.
   				queryFields.put("data_type",data_type + "_snap");
   				queryFields.put("from", timestamp);
   				queryFields.put("to", timestamp);
   				indexedFields.put("timestamp", timestamp);
   			}
			// Non-scorethread actions always write. A scorethread writes at most one snapshot per
			// data type, host and timestamp.
			if (!action.equalsIgnoreCase("scorethread") || (action.equalsIgnoreCase("scorethread") && !existsIndexEntry(queryFields))) {
				if (action.equalsIgnoreCase("scorethread")) {
					indexedFields.put("data_type",data_type + "_snap");
				}
				// Add the new score event
				indexedFields.put("totalscore", Integer.toString(totalscore + score));
		    	// 'unavailable' and 'insert_re' change only totalscore, so maxscore keeps its
		    	// prior value. Example: prior 100/120 with 'unavailable' and score 10 gives
		    	// 90/120.
		    	if (!action.equalsIgnoreCase("unavailable") && !action.equalsIgnoreCase("insert_re"))
		    		indexedFields.put("maxscore", Integer.toString(maxscore + score));
		    	else
		    		indexedFields.put("maxscore", Integer.toString(maxscore));
		    	// In the non-scorethread path indexedFields has no timestamp key, so the new
		    	// document has no timestamp fields. The snapshot path sets one, and indexFields
		    	// replaces an empty timestamp with the current time.
		    	indexFields(indexedFields);
		    	TFACLogger.isalogger.debug("TFADbUtlHelper updated previous " + data_type);
			}
		}
		else if (!action.equalsIgnoreCase("scorethread")) {
			// First score event for this data type
			indexedFields.put("totalscore", Integer.toString(score));
			// Both counters start at the score, which may already be negated. A scorethread with
			// no prior document writes nothing.
			indexedFields.put("maxscore", Integer.toString(score));
			indexFields(indexedFields);
		}
		TFACLogger.isalogger.debug("TFADbUtlHelper updateCurrScore completed. [" + data_type + "," + hostname + "," + score + "," + totalscore + "," + maxscore);
    }
    
    /**
     * Purge score hash for specified host
     * @param hostname
     * @throws Exception
     */
    public static synchronized void purgeCurrScore(String hostname) throws Exception {
    	// Goes through the configured score data types and deletes this host's document for each
    	// type that has one. The existence check skips types with no document, so each skipped
    	// type avoids a delete and its commit.
    	for (String data_type : Global.tfaDbUtlScoreDataTypesList) {
        	HashMap<String,String>queryFields = new HashMap<String,String>();
        	queryFields.put("data_type", data_type);
        	queryFields.put("hostname", hostname);
        	TFACLogger.isalogger.debug("TFADbUtlHelper purgeCurrScore queryFields : " + queryFields.entrySet());
        	if (existsIndexEntry(queryFields)) {
    			TFACLogger.isalogger.debug("TFADbUtlHelper purgeCurrScore existsIndexEntry() succeeded [" + data_type + "]");
    			deleteDocument(queryFields);
    			TFACLogger.isalogger.debug("TFADbUtlHelper purgeCurrScore deleteDocument() succeeded [" + data_type + "]");
        	}
        }
    }
    
    /**
     * Manage provided list of managed resources.
     * @param jsonFile
     * @param action
     * @return
     * @throws Exception
     */
	public static synchronized boolean manageResource(String jsonFile, String action) throws Exception {		
		// Returns false only when jsonFile is missing or is a directory. Records that are not
		// valid JSON are skipped without any report.
		boolean success = true;
		File jsonfileref = new File(jsonFile);
		if (action == null) {
			// A null action means disable. Any value other than 'ddudisable' is treated as enable
			// below.
			action = "ddudisable";
		}
		TFACLogger.isalogger.debug("TFADbUtlHelper manageResource entry.");
		if (jsonfileref.exists() && !jsonfileref.isDirectory()) {
			for (String record: JSONUtil.jsonFileToList(jsonFile)) {
				if (JSONUtil.isJSONValid(record)) {
					HashMap<String,String>fieldKeys = new HashMap<String,String>();
					// These five keys, with empty values, are passed to JSONUtil together with the
					// record. The map it returns serves both as the delete criteria and as the new
					// document.
					fieldKeys.put("data_type", "");
					fieldKeys.put("resource_data_type", "");
					fieldKeys.put("hostname", "");
					fieldKeys.put("keyname","");
					fieldKeys.put("keyvalue","");
					
					HashMap<String,String>fields = JSONUtil.populateFieldsFromJSONFields(record, fieldKeys);
					
					// Delete and (re)Insert resource with the new status.
					if (action.equals("ddudisable"))
						fields.put("status", "enabled");
					else
						fields.put("status", "disabled");
					// Removes the document in the opposite status before indexing the new one, so
					// the resource ends up with a single document in its new status. If there is
					// no document in the old status, the delete matches nothing and the insert
					// still happens.
					deleteDocument(fields);
					TFACLogger.isalogger.debug("TFADbUtlHelper " + action + " document deleted");
					if (action.equals("ddudisable"))
						fields.put("status", "disabled");
					else
						fields.put("status", "enabled");
					indexFields(fields);
					TFACLogger.isalogger.debug("TFADbUtlHelper " + action + " document marked as disabled");
										
					int score = 0; // default
					String data_type = "";
					String resource_data_type = "";
					// containsValue checks every field value, not only data_type, so the first
					// type in this list that appears anywhere in the record wins. Weights: disk
					// 10, network 20, db or mgmtdb instance 50, asm instance 70. If none appears,
					// data_type stays empty and score stays 0, which gives resource_data_type
					// '_currscore'.
					if (fields.containsValue("server_disk")) {
						data_type = "server_disk";
						score = 10;
					}
					else if (fields.containsValue("server_network")) {
						data_type = "server_network";
						score = 20;
					}
					else if (fields.containsValue("db_instance")) {
						data_type = "db_instance";
						score = 50;
					}
					else if (fields.containsValue("asm_instance")) {
						data_type = "asm_instance";
						score = 70;
					}
					else if (fields.containsValue("mgmtdb_instance")) {
						data_type = "mgmtdb_instance";
						score = 50;
					}
					resource_data_type = data_type + "_currscore";
					
					String hostname = fields.get("hostname");
					
					// Walk up the score hierarchy until "done"
					String parent_data_type = resource_data_type;
					// Global.dbUtlScoreHash maps each score type to its parent type. Each level on
					// the chain gets the same signed score. Example: disabling a server_disk
					// applies -10 to server_disk_currscore, then to its parent, and so on until
					// the hash yields 'done'.
					while (!parent_data_type.equalsIgnoreCase("done")) {
						updateCurrScore(hostname, action, score, parent_data_type, "");
						parent_data_type = Global.dbUtlScoreHash.get(parent_data_type);
					}
				}
			}
			
			TFACLogger.isalogger.debug("TFADbUtlHelper manageResource jsonFile : " + jsonFile);
			TFACLogger.isalogger.debug("TFADbUtlHelper manageResource completed.");
		}
		else
			success = false;
		
		return success;
    }    
    
	/**
	 * Produce data set of specified resource in specified status for local host
	 * @param prefix
	 * @param resource_data_type
	 * @param client
	 * @param status
	 * @return
	 */
	public static synchronized List<String> dduResList(String prefix, String resource_data_type, String client, String status) {
		Host host = new Host();
		// Results are limited to resource documents for the local hostname, trimmed.
		String hostname = host.getHostname().trim();
		List<String> rsList = new ArrayList<String>();
		
		HashMap<String,String>fields = new HashMap<String,String>();
		TFACLogger.isalogger.debug("TFADbUtlHelper dduResList entry.");
		
		// Null, or any value other than 'enabled' or 'disabled', falls back to 'enabled'.
		if (status == null || status != null && !status.equals("enabled") && !status.equals("disabled"))
			status = "enabled";
		
		fields.put("data_type", "server_resource");
		fields.put("resource_data_type",resource_data_type);
		fields.put("hostname",hostname);
		// keyname and keyvalue have empty values, so they add no clause but are returned for every
		// hit.
		fields.put("keyname","");
		fields.put("keyvalue","");
		fields.put("status", status);
		TFACLogger.isalogger.debug("TFADbUtlHelper dduResList hostName " + hostname);
		try {
			// At most 1000 entries come back, in relevance order rather than by time. Each one
			// becomes 'prefix,resource_data_type,keyname,keyvalue'; e.g. prefix P, type T, key k
			// and value v give 'P,T,k,v'. A document without keyname puts the text null in that
			// position.
			for (HashMap<String,String> entry: getIndexEntry(fields,false,1000)) {
				rsList.add(prefix + "," + resource_data_type 
												+ "," + entry.get("keyname")
												+ "," + entry.get("keyvalue"));
			}
		}
		catch (Exception e) {
			// Any failure, including a null list from getIndexEntry, is only logged. The caller
			// then gets the entries added so far, which is usually an empty list.
			TFACLogger.isalogger.debug("TFADbUtlHelper exception in dduResList " + e.getMessage() );
		}
		TFACLogger.isalogger.debug("TFADbUtlHelper dduResList completed.");
		return rsList;
	}
	
	/**
	 * Delete all the documents from the index.
	 *
	 * @throws Exception
	 */
	public static synchronized void deleteAllDocuments() throws Exception {
		// Targets the shared on-disk index with the default analyzer.
		deleteAllDocuments(null,null);
	}
	
	/**
	 * Delete all the documents from the index.
	 *
	 * @throws Exception
	 */
	public static synchronized void deleteAllDocuments(BaseCache cache,Analyzer analyzer) throws Exception {
		String indexLoc = "";
		IndexWriter writer = null;
		String mode = "";
		Analyzer analyzer1 = null;
		TFACLogger.isalogger.debug("TFADbUtlHelper deleteAllDocuments entry. Cache type : " + getCacheType(cache));	
		
		if (analyzer == null)
			analyzer1 = new CaseInsensitiveWhitespaceAnalyzer();
		else
			analyzer1 = analyzer;
		
		if (cache == null) {
			// The shared indexer is created at outputDir/index on first use, and a writer that has
			// been closed is replaced through setIndexWriter before use.
			if (IndexGlobals.dataIndexer == null) {
				indexLoc = Properties.outputDir + File.separator + "index";
				IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome, indexLoc);
			}
			writer = IndexGlobals.dataIndexer.getIndexWriter();
			if (writer != null && !writer.isOpen()) {
				IndexGlobals.dataIndexer.setIndexWriter();
				writer = IndexGlobals.dataIndexer.getIndexWriter();
			}
		}
		else {
			// If the cache refuses the write, the method returns without deleting anything and
			// without an error.
			if (!cache.beginWrite())
				return;
			writer = cache.getIndexWriter();
			mode = "IMMODE";
		}
				
		// write index
		writer.deleteAll();
		// New readers see the deletion only after this commit. The cache path commits its own
		// writer and then releases the cache; the shared path commits through the indexer.
		if (mode.equalsIgnoreCase("IMMODE")) {
			writer.commit();
			cache.endWrite();
		}
		else {
			IndexGlobals.dataIndexer.commit();
		}		
		TFACLogger.isalogger.debug("TFADbUtlHelper deleteAllDocuments succeeded");
	}
	
	/**
	 * Delete a document from the index using specified key/values pairs.
	 *
	 * @param keysAndValues
	 * @throws Exception
	 */
	public static synchronized void deleteDocument(HashMap<String,String> keysAndValues) throws Exception {
		deleteDocument(keysAndValues,null,null);
	}

	/**
	 * Delete a document from the index using specified key/values pairs.
	 *
	 * @param keysAndValues
	 * @throws Exception
	 */
	public static synchronized void deleteDocument(HashMap<String,String> keysAndValues,BaseCache cache,Analyzer analyzer) throws Exception {
		// Each entry with a non-empty value adds a MUST clause, so a document is deleted only when
		// it matches all of them. Null or empty values are ignored, and with no clauses at all the
		// query matches nothing.
		BooleanQuery.Builder bqd = new BooleanQuery.Builder();
	    Set<String> keys = keysAndValues.keySet();
	    String criteria = "";
	    String indexLoc = "";
	    IndexWriter writer = null;
	    String mode = "";
	    QueryParser queryParser = null;
	    Field.Store store = Field.Store.YES;
	    Analyzer analyzer1 = null;
	    TFACLogger.isalogger.debug("TFADbUtlHelper deleteDocument entry.");
	    if (analyzer == null)
	    	analyzer1 = new CaseInsensitiveWhitespaceAnalyzer();
	    else
	    	analyzer1 = analyzer;
	    // Chooses the writer the same way deleteAllDocuments does.
	    if (cache == null) {
			if (IndexGlobals.dataIndexer == null) {
				indexLoc = Properties.outputDir + File.separator + "index";
				IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome, indexLoc);
			}
			writer = IndexGlobals.dataIndexer.getIndexWriter();
			if (writer != null && !writer.isOpen()) {
				IndexGlobals.dataIndexer.setIndexWriter();
				writer = IndexGlobals.dataIndexer.getIndexWriter();
			}
		}
		else {
			if (!cache.beginWrite())
				return;
			writer = cache.getIndexWriter();
			mode = "IMMODE";
		}
		
		queryParser = null;
		String fieldValue = "";
		long from = 0;
		long to = 0;
		for (String key : keys) {
			fieldValue = keysAndValues.get(key);
			if (fieldValue != null && fieldValue.length() > 0) {
				criteria += "(" + key + "," + fieldValue + ")";
				// A timestamp range clause is added when the 'to' key is handled, and only if both
				// 'to' and the 'from' value parsed before it are nonzero. A bound that cannot be
				// parsed counts as 0 and drops the range.
				if (key.equalsIgnoreCase("from")) {
					try {
						from = Long.parseLong(fieldValue);
					}
					catch (NumberFormatException e) {
						from = 0;
					}
				}
				else if (key.equalsIgnoreCase("to")) {
					try {
						to = Long.parseLong(fieldValue);
					}
					catch (NumberFormatException e) {
						to = 0;
					}
					if (from != 0 && to != 0) // range predicate
						bqd.add(LongPoint.newRangeQuery("timestamp",from,to), BooleanClause.Occur.MUST);
						
				}	
				else if (key.equalsIgnoreCase("timestamp")) {
					// exact match required
					try {
						// A timestamp key must be numeric and matches one exact value. A
						// non-numeric value is logged and ends the whole delete, so nothing is
						// removed.
						long tsmatch = Long.parseLong(fieldValue);
						bqd.add(LongPoint.newExactQuery("timestamp",tsmatch), BooleanClause.Occur.MUST);
					}
					catch (NumberFormatException e) {
						TFACLogger.isalogger.info("TFADbUtlHelper delete document failed: " + e.toString());
						return;
					}
				}
				else {
					// Other fields go through QueryParser with the chosen analyzer. escape makes
					// characters such as : or * literal, and the AND default operator requires
					// every token of the value, so 'a b' does not match a field that holds only
					// 'a'.
					queryParser = new QueryParser(key, analyzer1);
					queryParser.setDefaultOperator(QueryParser.Operator.AND);
					fieldValue = QueryParser.escape(fieldValue);
					bqd.add(queryParser.parse(fieldValue),BooleanClause.Occur.MUST);
				}
			}
		}
		TFACLogger.isalogger.debug("TFADbUtlHelper delete criteria [" + criteria + "]");
		// Deletes every document that matches all the clauses, not only the first; identical
		// duplicates are all removed.
		writer.deleteDocuments(bqd.build());
		
		if (mode.equalsIgnoreCase("IMMODE")) {
			writer.commit();
			cache.endWrite();
		}
		else {
			IndexGlobals.dataIndexer.commit();
		}
		TFACLogger.isalogger.debug("TFADbUtlHelper deleteDocument document deleted using criteria successfully");
	}
	
	public static synchronized void indexRecords(List<HashMap<String,String>> records) {
		indexRecords(records,null,null);
	}
	
	/**
	 * Indexes each record on its own. A record that fails or is rejected is logged and the rest
	 * are still indexed; nothing is returned or thrown to tell the caller.
	 */
	public static synchronized void indexRecords(List<HashMap<String,String>> records,BaseCache cache,Analyzer analyzer) {
		if (records.size() > 0) {
			for (HashMap<String,String> record : records) {
				try {
					if (indexFields(record,cache)) {
						TFACLogger.isalogger.debug("TFADbUtlHelper indexRecords Record indexed: " + record.toString());
					} else {
						TFACLogger.isalogger.warn("TFADbUtlHelper indexRecords Unable to index record :" + record.toString());
					}
				} catch (Exception e) {
					TFACLogger.isalogger.error("TFADbUtlHelper indexRecords Exception while indexing record " + record.toString() + " " + e.toString());
				}
			}
		}
	}
	
	public static synchronized void indexUniqueData(List<HashMap<String,String>> records, List<String> exceptionKeyList, boolean updateRecord) {
		indexUniqueData(records,exceptionKeyList,updateRecord,null,null);
	}
	
	public static synchronized void indexUniqueData(List<HashMap<String,String>> records, List<String> exceptionKeyList, boolean updateRecord,BaseCache cache,Analyzer analyzer) {
		String mode = "";
		if (cache != null)
			mode = "IMMODE";
		if (records.size() > 0) {
			for (HashMap<String,String> record : records) {
				// Each record gets its own duplicate check, using the cache and analyzer passed
				// in.
				indexUniqueFields(record,exceptionKeyList,updateRecord,cache,analyzer);
			}
		}
	}
	
	public static synchronized boolean indexUniqueFields(HashMap<String,String>record, List<String> exceptionKeyList,boolean updateRecord) {
		return indexUniqueFields(record,exceptionKeyList,updateRecord,null,null);
	}
	
	public static synchronized boolean indexUniqueFields(HashMap<String,String>record, List<String> exceptionKeyList,boolean updateRecord,BaseCache cache,Analyzer analyzer) {
		TFACLogger.isalogger.debug("TFADbUtlHelper indexUniqueFields record : " + record.entrySet());		
		TFACLogger.isalogger.debug("TFADbUtlHelper indexUniqueFields record updateRecord: " + updateRecord);
		String mode = "";
		if (cache != null)
			mode = "IMMODE";
		if (record != null) {
			try {
				// The lookup starts as a copy of the whole record, so the record itself is never
				// changed. It is then narrowed to the fields that decide whether two records are
				// the same.
				HashMap<String, String> lookupKeys = new HashMap<String, String>(record);
				
				// keep only the reference keys configured for this record type
				if (record.containsKey("data_type")) {
					// A reference key that the record lacks maps to null, which adds no clause to
					// the lookup.
					List<String> keyReferenceList = Global.dbUtlCacheKeys.get(record.get("data_type"));
					if (keyReferenceList != null) {
						lookupKeys.clear();
						keyReferenceList.forEach(key -> {
							lookupKeys.put(key, record.get(key));
						});
					}
				}
				
				// drop excepted keys from the comparison
				if (exceptionKeyList != null)
					exceptionKeyList.forEach(key -> {
						lookupKeys.remove(key);						
					});
				
				// Example: a record {data_type X, a 1, timestamp t} with no configured keys and
				// exceptionKeyList [timestamp] is looked up by data_type and a only, so a new
				// timestamp alone does not make it unique.
				if (!existsIndexEntry(lookupKeys,cache,analyzer)) { // index if not already indexed.
					// Index the new data record.
					if (indexFields(record,cache)) {
						TFACLogger.isalogger.debug("TFADbUtlHelper indexUniqueFields !existsIndexEntry() " + mode + " Record indexed: " + record.toString());
						return true;
					} else {
						TFACLogger.isalogger.debug("TFADbUtlHelper indexUniqueFields !existsIndexEntry() "
								+ mode + " Unable to index record : " + record.toString());
						return false;
					}	
				} else {
					if (updateRecord) {
						// Fetches the newest match (descending time, one hit) with all lookup keys
						// plus the timestamp that getIndexEntry adds, deletes by those values, and
						// then indexes the new record in its place.
						HashMap<String,String> existingRecord = getIndexEntry(lookupKeys,true,1,cache,analyzer).get(0);
						deleteDocument(existingRecord,cache,analyzer);
						if (indexFields(record,cache)) {
							TFACLogger.isalogger.debug("TFADbUtlHelper indexUniqueFields updateRecord=TRUE " + mode + " Record indexed: " + record.toString());
							return true;
						} else {
							TFACLogger.isalogger.debug("TFADbUtlHelper indexUniqueFields updateRecord=TRUE " + mode + " Unable to index record : " + record.toString());
							return false;
						}
					} else {
						// A duplicate without updateRecord writes nothing, and the method falls
						// through to return false.
						TFACLogger.isalogger.debug("TFADbUtlHelper indexUniqueFields !updateRecord " + mode + " Record " + record.toString() + " already exists ");
					}
				}
			}
			catch (Exception e) {
				TFACLogger.isalogger.error("TFADbUtlHelper indexUniqueFields " + mode + " Exception while indexing record" + record.toString() + " " + e.toString());
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				String stacktrace = errors.toString();
				TFACLogger.isalogger.debug("TFADbUtlHelper indexUniqueFields  stacktrace " + stacktrace);
				return false;
			}
		}
		// Also the result for a null record.
		return false;
	}
	
	/**
	 * Index specified key/values pairs.
	 *
	 * @param keysAndValues
	 * @return true if successful
	 */
	public static synchronized boolean indexFields(HashMap<String,String> keysAndValues) throws Exception {
		return indexFields(keysAndValues,null);
	}

	/**
	 * Index specified key/values pairs.
	 *
	 * @param keysAndValues
	 * @return true if successful
	 */
	public static synchronized boolean indexFields(HashMap<String,String> keysAndValues,BaseCache cache) throws Exception {
		// A record with any null value is rejected before the writer or cache is touched.
		if (HandlersUtil.containsNullValue(keysAndValues,null))
			return false;
		Boolean result = true;
		int errors = 0;
		String indexLoc = "";
		String taxoLoc = "";
		Document doc = new Document();
	    Set<String> keys = keysAndValues.keySet();
		IndexWriter writer = null;
		Field.Store store = Field.Store.YES;
		String mode = "";
		TFAIndexer referenceIndexer = null;
		// getCacheType returns the string 'null' for a null cache, so cache_type itself is never
		// null.
		String cache_type = getCacheType(cache);
		TFACLogger.isalogger.debug("TFADbUtlHelper indexFields entry.");
		if (cache == null) {
			if (IndexGlobals.dataIndexer == null) {
				indexLoc = Properties.outputDir + File.separator + "index";
				IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome, indexLoc);
			}
			// Chooses the writer the same way the delete methods do. referenceIndexer is the
			// indexer committed right after the add: the shared one, or the cache's own.
			IndexGlobals.dataIndexer.getTaxonomyIndexLoc();
			writer = IndexGlobals.dataIndexer.getIndexWriter();
			if (writer != null && !writer.isOpen()) {
				IndexGlobals.dataIndexer.setIndexWriter();
				writer = IndexGlobals.dataIndexer.getIndexWriter();
			}
			referenceIndexer = IndexGlobals.dataIndexer;
		}
		else {
			referenceIndexer = cache.getCacheIndexer();
			if (!cache.beginWrite()) {
				return false;
			}
			writer = cache.getIndexWriter();
			mode = "IMMODE";
		}
		String keyValue = "";
		TFACLogger.isalogger.debug("TFADbUtlHelper indexFields " + mode + " entrySet : " + keysAndValues.entrySet());
		String entrySet = "";
		for (String aKey : keys) {
			keyValue = keysAndValues.get(aKey);
			IndexableField field = null;
			// timestamp is stored three ways: timestamp_sort as doc values for the descending sort
			// in getIndexEntry, a LongPoint for the exact and range queries, and a stored copy so
			// the value can be read back.
			if (aKey.equalsIgnoreCase("timestamp")) {
				// Add field with current timestamp if not provided.
				if (keyValue == null || (keyValue != null && keyValue.length() == 0)) {
					// The current local time as 17 digits, yyyyMMddHHmmssSSS. It fits in a long,
					// and numeric order matches time order.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
					Calendar calendar = Calendar.getInstance();
					keyValue = formatter.format(calendar.getTime());
				}

				try {
					// A non-numeric timestamp stops the loop, and the record is rejected before
					// anything is written.
					Long aTS = new Long(keyValue);
					long[] times = new long[1];
					times[0] = aTS;
					SortedNumericDocValuesField docVal = new SortedNumericDocValuesField(aKey + "_sort", aTS);
					field = new LongPoint(aKey, times);
					StoredField storedField = new StoredField(aKey,aTS.longValue());
					doc.add(docVal);
					doc.add(field);
					doc.add(storedField);
				} catch (Exception e) {
					TFACLogger.isalogger.debug("TFADbUtlHelper indexFields " + mode + " Exception " + e.getMessage());
					errors = 1;
					break;
				}
			} else {
				// hostname and data_type are StringFields, indexed as one untokenized term for
				// exact matching. All other values are TextFields, tokenized by the writer's
				// analyzer. Every value is stored.
				if (aKey.equalsIgnoreCase("hostname") || aKey.equalsIgnoreCase("data_type"))
					field = new StringField(aKey, keyValue, store);
				else
					field = new TextField(aKey, keyValue, store);
				doc.add(field);
			}
			entrySet += "(" + aKey + "," + keyValue + ")";
		}
		if (errors != 0) {
			TFACLogger.isalogger.debug("TFADbUtlHelper indexFields " + mode + " not added due to an exception.");
			return false;
		}
		TFACLogger.isalogger.debug("TFADbUtlHelper indexFields " + mode + " added fields [" + entrySet + "]");
		
		ProtectWrite protectWriteSingleton = ProtectWrite.getInstance();
		// ProtectWrite brackets the add and the commit. Every return after this line calls
		// endWrite on the same writer and, in cache mode, also releases the cache.
		protectWriteSingleton.beginWrite(writer);

		// write index
		try {
			writer.addDocument(doc);
			
			// detect end of cache in index
			if (cache_type != null && cache_type.equalsIgnoreCase("ProfileFSCache") && keysAndValues.containsKey("data_type") && keysAndValues.get("data_type").equalsIgnoreCase("cache_last")) {
					TFACLogger.logger.debug("TFADbUtlHelper, cache_last detected for " + cache_type);
					// A 'cache_last' document written into a ProfileFSCache or RuntimeFSCache sets
					// that cache's done flag in Global. Other caches and the shared index do
					// nothing with it.
					Global.setDbUtProfilelDone(true);
			}
			else if (cache_type != null && cache_type.equalsIgnoreCase("RuntimeFSCache") && keysAndValues.containsKey("data_type") && keysAndValues.get("data_type").equalsIgnoreCase("cache_last")) {
				TFACLogger.logger.debug("TFADbUtlHelper, cache_last detected for " + cache_type);
				Global.setDbUtlRuntimeDone(true);
			}
			// Commits inside the try, so a failure during the commit also takes the error paths
			// below.
			referenceIndexer.commit();
		} 
		catch (CorruptIndexException e) {
			TFACLogger.isalogger.error("TFADbUtlHelper CorruptIndexException: Failed to add document to the index.");
			StringWriter errors1 = new StringWriter();
			e.printStackTrace(new PrintWriter(errors1));
			String stacktrace = errors1.toString();
			TFACLogger.isalogger.error("TFADbUtlHelper CorruptIndexException stacktrace " + stacktrace);
			e.printStackTrace();
			// On corruption the affected store is rebuilt. Each cache type refreshes its
			// singleton. For the shared index, the code sets fixIndexCorruption, drops
			// IndexGlobals.dataIndexer so the next call creates a new one, and resets the
			// TFAIndexer instance. The record is not retried, and false is returned.
			if (cache_type.equalsIgnoreCase("ProfileFSCache")) {
				ProfileFSCache profileCacheObject = (ProfileFSCache) cache; 
				ProfileFSCache.refreshInstance();
				TFACLogger.isalogger.error(
						"TFADbUtlHelper CorruptIndexException found on ProfileFSCache index. Index recreated.");
			}
			else if (cache_type.equalsIgnoreCase("RuntimeFSCache")) {
				RuntimeFSCache runtimeCacheObject = (RuntimeFSCache) cache; 
				RuntimeFSCache.refreshInstance();
				TFACLogger.isalogger.error(
						"TFADbUtlHelper CorruptIndexException found on RuntimeFSCache index. Index recreated.");
			}
			else if (cache_type.equalsIgnoreCase("IMCache")) {
				IMCache imCacheObject = (IMCache) cache; 
				IMCache.refreshInstance();
				TFACLogger.isalogger.error(
						"TFADbUtlHelper CorruptIndexException found on IMCache index. Index recreated.");
			}
			else {
				Global.fixIndexCorruption = true;
				IndexGlobals.dataIndexer = null;
				TFAIndexer.setInstance(Properties.tfaHome, indexLoc);
				TFACLogger.isalogger.error(
						"TFADbUtlHelper CorruptIndexException found on regular index. Index fixed.");
			}
			protectWriteSingleton.endWrite(writer);
			if (mode.equalsIgnoreCase("IMMODE"))
				cache.endWrite();
			return false;
		} catch (Exception e) {
			if (e.getMessage() != null)
				TFACLogger.isalogger.error("Exception in TFADbUtlHelper " + e.getMessage());
			StringWriter errors1 = new StringWriter();
			e.printStackTrace(new PrintWriter(errors1));
			String stacktrace = errors1.toString();
			TFACLogger.isalogger.error("TFADbUtlHelper stacktrace " + stacktrace);
			protectWriteSingleton.endWrite(writer);
			if (mode.equalsIgnoreCase("IMMODE"))
				cache.endWrite();
			return false;
		}
		doc = null;

		protectWriteSingleton.endWrite(writer);
		// On success a second commit follows. In cache mode the writer commits, and a refused
		// endWrite makes the result false; otherwise the shared indexer commits again.
		if (mode.equalsIgnoreCase("IMMODE")) {
			writer.commit();
			if (!cache.endWrite()) {
				return false;
			}
			TFACLogger.isalogger.debug("TFADbUtlHelper indexFields " + mode + " writer.commit()");
		}
		else {
			IndexGlobals.dataIndexer.commit();
			TFACLogger.isalogger.debug("TFADbUtlHelper indexFields " + mode + " IndexGlobals.dataIndexer.commit()");
		}

		TFACLogger.isalogger.debug("TFADbUtlHelper indexFields " + mode + " document added");
		return result.booleanValue();
	}
	
	public static synchronized boolean existsIndexEntry(HashMap<String,String> fields) throws Exception {
		return existsIndexEntry(fields,null,null);
	}
	
	public static synchronized boolean existsIndexEntry(HashMap<String,String> fields, Analyzer analyzer) throws Exception {
		return existsIndexEntry(fields,null,analyzer);
	}

	public static synchronized boolean existsIndexEntry(HashMap<String,String> fields, BaseCache cache, Analyzer analyzer) throws Exception {
	    String indexLoc = "";
	    IndexReader reader = null;
	    IndexSearcher searcher = null;
	    QueryParser parser = null;
	    Analyzer analyzer1 = null;
	    String mode = "";
	    
	    TFACLogger.isalogger.debug("TFADbUtlHelper existsIndexEntry() entry.");
	    
	    if (analyzer == null)
	    	analyzer1 = new CaseInsensitiveWhitespaceAnalyzer();
	    else
	    	analyzer1 = analyzer;
	    	
		// Without a cache, each call opens a new DirectoryReader on outputDir/index, so it sees
		// only committed changes. If the index cannot be opened, for example because nothing has
		// been written yet, the answer is false.
		if (cache == null) {
			indexLoc = Properties.outputDir + File.separator + "index";
			try {
				reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexLoc)));
				searcher = new IndexSearcher(reader);
			}
			catch (Exception e) {
				return false;
			}
		}
		else {
			// In cache mode the reader and searcher come from the cache, and a null from either
			// one means false. endCacheSearcher is called only after a searcher was obtained.
			reader = cache.getIndexReader();
			if (reader == null) {
				return false;
			} else {
				searcher = cache.getCacheSearcher(reader);
				if (searcher == null) {
					return false;
				}
				mode = "IMMODE";
			}
		}
		
	    BooleanQuery.Builder bqd = new BooleanQuery.Builder();
	    
	    String fieldValue = "";
	    long from = 0;
		long to = 0;
		String criteria = "";
		for (String key : fields.keySet()) {
			Boolean wc = false;
			fieldValue = fields.get(key);
			// A key that contains 'wildcard', in any case, has the form 'wildcard:<field>'. The
			// field name after the colon is queried with a WildcardQuery on the raw value, so *
			// and ? act as wildcards and the value is not analyzed. Example: key
			// 'wildcard:keyname' with value 'disk*' matches any keyname term that starts with
			// disk. Without the colon, the field name becomes 'none'.
			if (Pattern.compile(Pattern.quote("wildcard"),Pattern.CASE_INSENSITIVE).matcher(key).find()) {
				key = getFirstGroup("wildcard:(.*)",key);
				wc = true;
			}
			if (fieldValue != null && fieldValue.length() > 0) {
				criteria += "(" + key + "," + fieldValue + ")";
				if (key.equalsIgnoreCase("from")) {
					try {
						from = Long.parseLong(fieldValue);
					}
					catch (NumberFormatException e) {
						from = 0;
					}
				}
				else if (key.equalsIgnoreCase("to")) {
					try {
						to = Long.parseLong(fieldValue);
					}
					catch (NumberFormatException e) {
						to = 0;
					}
					if (from != 0 && to != 0) // range predicate
						bqd.add(LongPoint.newRangeQuery("timestamp",from,to), BooleanClause.Occur.MUST);
						
				}	
				else {
					if (wc) { // wildcard entry
						Term term = new Term(key, fieldValue);
						Query query = new WildcardQuery(term);
						bqd.add(query,BooleanClause.Occur.MUST);
					}
					else {
						parser = new QueryParser(key, analyzer1);
						// Every word of a value must match: "ONLINE LOG" is not "ARCHIVED LOG".
						parser.setDefaultOperator(QueryParser.Operator.AND);
						fieldValue = QueryParser.escape(fieldValue);
						bqd.add(parser.parse(fieldValue),BooleanClause.Occur.MUST);
					}
				}
			}
		}
		TFACLogger.isalogger.debug("TFADbUtlHelper existsIndexEntry " + mode + " bqd fields [" + criteria + "]");
	    // Only the count matters. Up to 100 hits are collected, and any total of one or more means
	    // the entry exists.
	    TopDocs topDocs = searcher.search(bqd.build(),100);
	    ScoreDoc[] hits = topDocs.scoreDocs;
	    int totalHits = Math.toIntExact(topDocs.totalHits.value);
	    TFACLogger.isalogger.debug("TFADbUtlHelper existsIndexEntry " + mode + " total matching documents : " + totalHits);
	    if (totalHits >= 1) {
		    Document doc = searcher.doc(hits[0].doc);
		    String value = "";
		    // This loop only logs the first hit's values and does not change the result.
		    for (String key : fields.keySet()) {
				if (Pattern.compile(Pattern.quote("wildcard"),Pattern.CASE_INSENSITIVE).matcher(key).find()) {
					key = getFirstGroup("wildcard:(.*)",key);
				}
		    	value = doc.get(key);
		    	TFACLogger.isalogger.debug("TFADbUtlHelper existsIndexEntry " + mode + " result field : " + key + " " + value);
		    }
			// The reader is closed before returning in both branches, including a reader obtained
			// from the cache.
			if (reader != null)
				reader.close();
			if (mode.equalsIgnoreCase("IMMODE"))
				cache.endCacheSearcher();
		    return true;
		}
		else {
			if (reader != null)
				reader.close();
			if (mode.equalsIgnoreCase("IMMODE"))
				cache.endCacheSearcher();
			return false;
		}
    }
	
	public static synchronized List<HashMap<String,String>> getIndexEntry(String[][] fields,boolean sort_desc_by_time,int hits,String analyzerName) {
		Analyzer analyzer = getAnalyzer(analyzerName);
		HashMap<String,String> fields_hm = new HashMap<String,String>();
		// Each row is a [key, value] pair. If a key repeats, the last value wins.
		for (int i = 0; i < fields.length; i++) {
			fields_hm.put(fields[i][0],fields[i][1]);
		}
		List<HashMap<String,String>> fields_list = null;
		try {
			fields_list = getIndexEntry(fields_hm,sort_desc_by_time,hits,analyzer);
		}
		catch (Exception e) {
			// These convenience overloads turn any failure into a null result instead of throwing.
			fields_list = null;
		}
		return fields_list;
	}
	
	public static synchronized List<HashMap<String,String>> getIndexEntry(List<String[][]> fieldsList,boolean sort_desc_by_time,int hits) {
		List<HashMap<String,String>> hmList = new ArrayList<HashMap<String,String>>();
		for (String[][] fields : fieldsList) {
			HashMap<String,String> fields_hm = new HashMap<String,String>();			
			for (int i = 0; i < fields.length; i++) {
				fields_hm.put(fields[i][0],fields[i][1]);
			}
			List<HashMap<String,String>> fields_list = null;
			try {
				fields_list = getIndexEntry(fields_hm,sort_desc_by_time,hits,new CaseInsensitiveWhitespaceAnalyzer());
			}
			catch (Exception e) {
				fields_list = null;
			}
			// Results for each pair set are appended in order. A document matched by more than one
			// set appears more than once.
			hmList.addAll(fields_list);
		}
		return hmList;
	}
	
	public static synchronized List<HashMap<String,String>> getIndexEntry(String[][] fields,boolean sort_desc_by_time,int hits) {
		HashMap<String,String> fields_hm = new HashMap<String,String>();
			for (int i = 0; i < fields.length; i++) {
			fields_hm.put(fields[i][0],fields[i][1]);
		}
		List<HashMap<String,String>> fields_list = null;
		try {
			fields_list = getIndexEntry(fields_hm,sort_desc_by_time,hits,new CaseInsensitiveWhitespaceAnalyzer());
		}
		catch (Exception e) {
			fields_list = null;
		}
		return fields_list;
	}
	
	public static synchronized List<HashMap<String,String>> getIndexEntry(HashMap<String,String> fields,boolean sort_desc_by_time,int hits,String analyzerName) throws Exception {
		Analyzer analyzer = getAnalyzer(analyzerName);
		List<HashMap<String,String>> fields_list = null;
		try {
			fields_list = getIndexEntry(fields,sort_desc_by_time,hits,analyzer);
		}
		catch (Exception e) {
			fields_list = null;
		}
		return fields_list;
	}
	
	public static synchronized List<HashMap<String,String>> getIndexEntry(HashMap<String,String> fields,boolean sort_desc_by_time,int hits) throws Exception {
		List<HashMap<String,String>> fields_list = null;
		try {
			// A null cache and a null analyzer mean the shared on-disk index and the
			// case-insensitive whitespace analyzer.
			fields_list = getIndexEntry(fields,sort_desc_by_time,hits,null,null);
		}
		catch (Exception e) {
			fields_list = null;
		}
		return fields_list;
	}
	
	public static synchronized List<HashMap<String,String>> getIndexEntry(HashMap<String,String> fields,boolean sort_desc_by_time,int hits,Analyzer analyzer) throws Exception {
		List<HashMap<String,String>> fields_list = null;
		try {
			fields_list = getIndexEntry(fields,sort_desc_by_time,hits,null,analyzer);
		}
		catch (Exception e) {
			fields_list = null;
		}
		return fields_list;
	}
	
	public static synchronized List<HashMap<String,String>> getIndexEntry(HashMap<String,String> fields,boolean sort_desc_by_time,int hits,BaseCache cache,Analyzer analyzer) throws Exception {
		return getIndexEntry(fields,sort_desc_by_time,hits,cache,analyzer,false);
	}
	
	public static synchronized List<HashMap<String,String>> getIndexEntry(String[][] fields,boolean sort_desc_by_time,int hits,BaseCache cache,String analyzerName,boolean overrideFields) throws Exception {
		Analyzer analyzer = getAnalyzer(analyzerName);
		return getIndexEntry(Utilities.toMap(fields),sort_desc_by_time,hits,cache,analyzer,overrideFields);
	}
	
	public static synchronized List<HashMap<String,String>> getIndexEntry(String[][] fields,boolean sort_desc_by_time,int hits,BaseCache cache,Analyzer analyzer,boolean overrideFields) throws Exception {
		return getIndexEntry(Utilities.toMap(fields),sort_desc_by_time,hits,cache,analyzer,overrideFields);
	}
	
	public static synchronized List<HashMap<String,String>> getIndexEntry(List<String[][]> fieldsList,boolean sort_desc_by_time,int hits,BaseCache cache,Analyzer analyzer,boolean overrideFields) {
		List<HashMap<String,String>> fields_list = new ArrayList<HashMap<String,String>>();
		for (String[][] fields : fieldsList) {
			HashMap<String,String> fields_hm = new HashMap<String,String>();
			List<HashMap<String,String>> entries = null;
			try {
				// Queries each pair set separately, each with a new case-insensitive whitespace
				// analyzer, and joins the results.
				entries = getIndexEntry(Utilities.toMap(fields),sort_desc_by_time,hits,cache,new CaseInsensitiveWhitespaceAnalyzer(),overrideFields);
			}
			catch (Exception e) {
				entries = null;
			}
			fields_list.addAll(entries);
		}
		return fields_list;
	}

	public static synchronized List<HashMap<String,String>> getIndexEntry(HashMap<String,String> fields,boolean sort_desc_by_time,int hits,BaseCache cache,Analyzer analyzer,boolean overrideFields) throws Exception {
		return getIndexEntry(fields,sort_desc_by_time,hits,cache,analyzer,overrideFields,false);
	}

	public static synchronized List<HashMap<String,String>> getIndexEntry(HashMap<String,String> fields,boolean sort_desc_by_time,int hits,BaseCache cache,Analyzer analyzer,boolean overrideFields,boolean searchAllDocuments) throws Exception {
		List<HashMap<String,String>> fields_list = new ArrayList<HashMap<String,String>>();
	    String indexLoc = "";
	    IndexReader reader = null;
	    IndexSearcher searcher = null;
	    QueryParser parser = null;
	    Analyzer analyzer1 = null;
	    String mode = "";
	    
	    Query query = null;
	    
	    if (analyzer == null)
	    	analyzer1 = new CaseInsensitiveWhitespaceAnalyzer();
	    else
	    	analyzer1 = analyzer;
	    	
		// Gets the reader and searcher the same way existsIndexEntry does. If either is
		// unavailable, an empty list is returned instead of an error.
		if (cache == null) {
			indexLoc = Properties.outputDir + File.separator + "index";
			try {
				reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexLoc)));
				searcher = new IndexSearcher(reader);
			}
			catch (Exception e) {
				return fields_list;
			}
		}
		else {
			reader = cache.getIndexReader();
			if (reader == null) {
				return fields_list;
			} else {
				searcher = cache.getCacheSearcher(reader);
				if (searcher == null) {
					return new ArrayList<HashMap<String,String>>();
				}
				mode = "IMMODE";
			}
		}
		
	    BooleanQuery.Builder bqd = new BooleanQuery.Builder();
	    
	    TFACLogger.isalogger.debug("TFADbUtlHelper getIndexEntry entry " + mode + ".Cache type : " + getCacheType(cache));
		
		// Writes into the caller's map, so after the call the map has a timestamp key. Any
		// timestamp criterion the caller set is replaced by the empty value, so here timestamps
		// can be filtered only through from and to.
		fields.put("timestamp", ""); // always include timestamp in the returned records
	    
	    String fieldValue = "";
	    long from = 0;
		long to = 0;
		String evaluatedCriteria = "";
		String criteria = "";

		for (String key : fields.keySet()) {
			Boolean wc = false;
			fieldValue = fields.get(key);
			if (Pattern.compile(Pattern.quote("wildcard"),Pattern.CASE_INSENSITIVE).matcher(key).find()) {
				key = getFirstGroup("wildcard:(.*)",key);
				wc = true;
			}
			// evaluatedCriteria logs every key, including empty ones; criteria logs only the keys
			// that became clauses.
			evaluatedCriteria += "(" + key + "," + fieldValue + ")";
			if (fieldValue != null && fieldValue.length() > 0) {
				criteria += "(" + key + "," + fieldValue + ")";
				if (key.equalsIgnoreCase("from")) {
					try {
						from = Long.parseLong(fieldValue);
					}
					catch (NumberFormatException e) {
						from = 0;
					}
				}
				else if (key.equalsIgnoreCase("to")) {
					try {
						to = Long.parseLong(fieldValue);
					}
					catch (NumberFormatException e) {
						to = 0;
					}
					if (from != 0 && to != 0) // range predicate
						bqd.add(LongPoint.newRangeQuery("timestamp",from,to), BooleanClause.Occur.MUST);
						
				}	
				else {
					if (wc) { // wildcard entry
						Term term = new Term(key, fieldValue);
						query = new WildcardQuery(term);
						bqd.add(query,BooleanClause.Occur.MUST);
					}
					else {
						parser = new QueryParser(key, analyzer1);
						parser.setDefaultOperator(QueryParser.Operator.AND);
						fieldValue = QueryParser.escape(fieldValue);
						bqd.add(parser.parse(fieldValue),BooleanClause.Occur.MUST);
					}
				}
			}
		}
		TFACLogger.isalogger.debug("TFADbUtlHelper getIndexEntry " + mode + " evaluated bqd fields [" + evaluatedCriteria + "]");
		TFACLogger.isalogger.debug("TFADbUtlHelper getIndexEntry " + mode + " added bqd fields [" + criteria + "]");
		
		// searchAllDocuments ignores every clause built above and returns documents whatever their
		// fields hold.
		if (searchAllDocuments) {
			query = new MatchAllDocsQuery();
		} else {
			query = bqd.build();
		}
		// Sorts descending on timestamp_sort (reverse is true), so with sort_desc_by_time the
		// first result is the newest. Without it, results come in relevance order.
		Sort sort = new Sort(new SortedNumericSortField("timestamp_sort", SortField.Type.LONG, true));
		ScoreDoc[] hits1 = null;
		// Clamps the result size to 1..1000 by mapping any out-of-range value to 1000: 0, -5 and
		// 5000 all become 1000.
		if (hits > 1000 || hits <= 0)
			hits = 1000;	
		TopDocs docsList;
		if (sort_desc_by_time)
			docsList = searcher.search(query,hits,sort);
		else
			docsList = searcher.search(query,hits);
		hits1 = docsList.scoreDocs;		
		int totalHits = Math.toIntExact(docsList.totalHits.value);
    	TFACLogger.isalogger.debug("TFADbUtlHelper getIndexEntry " + mode + " total matching documents : " + totalHits);    	    	 
    	// The reported total can be larger than the number of returned scoreDocs, so it is capped
    	// at hits. Example: 2500 matches with hits 1000 reads 1000 documents. toIntExact throws if
    	// the count does not fit in an int.
    	if (totalHits > hits)
    		totalHits = hits;
		for (int i = 0; i < totalHits; i++) {
			HashMap<String,String> record = new HashMap<String,String>();
		    Document doc = searcher.doc(hits1[i].doc);
		    String value = "";
		    
		    List<IndexableField> fieldList;
		    List<String> keyList = new ArrayList<String>();
		    // overrideFields returns every stored field of the document, whatever was requested.
		    // Otherwise only the requested keys are returned, with wildcard keys reduced to their
		    // field names and null for any field the document lacks.
		    if (overrideFields) {
		    	fieldList = doc.getFields();
		    	for (IndexableField docField : fieldList) {
		    		if (docField.fieldType().stored()) {
		    			keyList.add(docField.name());
		    		}
		    	}
		    }
		    else {
		    	keyList = new ArrayList<String>(fields.keySet());
		    }

		    for (String key : keyList) {
				if (Pattern.compile(Pattern.quote("wildcard"),Pattern.CASE_INSENSITIVE).matcher(key).find()) {
					key = getFirstGroup("wildcard:(.*)",key);
				}
		    	value = doc.get(key);
		    	record.put(key, value);
			}
			TFACLogger.isalogger.debug("TFADbUtlHelper getIndexEntry " + mode + " completed, result ndx " + Integer.toString(i) + " : " + record.entrySet());
			fields_list.add(record);
		}
		// Closed only after all documents are read, because searcher.doc needs the reader to be
		// open.
		if (reader != null)
			reader.close();
		if (mode.equalsIgnoreCase("IMMODE"))
			cache.endCacheSearcher();
	    return fields_list;
    }

	/**
	 * Returns the string 'null' for a null cache or any other BaseCache subtype. indexFields and
	 * the log lines compare against these names.
	 */
	public static String getCacheType(BaseCache cache) {
		String cache_type = "null";
		if (cache instanceof ProfileFSCache)
			cache_type = "ProfileFSCache";
		else if (cache instanceof RuntimeFSCache)
			cache_type = "RuntimeFSCache";
		else if (cache instanceof IMCache)
			cache_type = "IMCache";
		return cache_type;
	}
}
