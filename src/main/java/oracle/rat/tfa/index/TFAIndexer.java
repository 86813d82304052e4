/*
 * Turns JSON records into Lucene documents and passes them to per-folder background queues, where
 * indexer threads write them to disk. It also opens, commits, reopens and closes the writers for
 * an in-memory index or a file index with a companion taxonomy index. The usual path is
 * indexElement reading options, then setInstance creating the shared data indexer, then
 * indexJSONFile, indexRecord or indexChangedRecord, and finally addToQueue. Field types come from
 * flag strings that getFlags derives from the index schema XML, and each instance caches them in
 * flagHash. The shared instances in IndexGlobals and the Global.fixIndexCorruption flag link a
 * failed open to a restore-and-replay on the next setInstance or setMDInstance call.
 */
package oracle.rat.tfa.index;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingQueue;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonParser;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFAPluginNotification;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.LuceneDocument;
import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.type.SchemaFields;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.IndexSchemaXMLReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.facet.FacetField;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyWriter;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

/**
 * Each instance holds one IndexWriter and, for a file index, one DirectoryTaxonomyWriter. The
 * constructor used decides which kind of index it is and how closed writers get reopened.
 */
public class TFAIndexer {

	/**
	 * getWriter and commit switch on this value to reopen a closed writer. Both in-memory kinds
	 * rebuild a writer over IMIndex, and FILEINDEX reopens the on-disk writer at indexLoc.
	 */
	enum IndexType {
		IMINDEX,
		IMINDEXSS,
		FILEINDEX
	}
	/**
	 * In-memory directory used by the first two constructors. setIMIndexWriter sets it to null if
	 * a writer cannot be opened over it.
	 */
	private RAMDirectory IMIndex = null;
	private IndexType indexType = null;
	/**
	 * Folder of a file index. Its last path element is the folder-type key that indexRecord uses
	 * to choose a queue.
	 */
	private String indexLoc = null;
	private String tfa_home = null;
	/**
	 * Set by the file-index constructor to indexLoc plus "_t", so the taxonomy sits next to the
	 * main index.
	 */
	private String taxonomyIndexLoc = null;
	private IndexWriter writer = null;
	private FacetsConfig facetConfig = null;
	private DirectoryTaxonomyWriter taxonomyWriter = null;
    /**
     * setIMIndexWriter clears this, so in-memory indexers queue documents as built. File indexers
     * keep it true and run FacetsConfig.build with the taxonomy writer before queueing.
     */
    public boolean createFacets = true;
    /**
     * Cache of data type to field name to flag string. Each pair goes through getFlags only once
     * per instance.
     */
    private HashMap<String,HashMap<String,String>> flagHash = new HashMap<String,HashMap<String,String>>();

    
	/**
	 * Plain in-memory index with no schema loaded and no taxonomy. No flags are applied unless
	 * IndexGlobals.indexSchema was already filled by another instance.
	 */
	public TFAIndexer(){
	 IMIndex = new RAMDirectory();
	 indexType = IndexType.IMINDEX;
	 setIMIndexWriter(new CaseInsensitiveWhitespaceAnalyzer());
	}

	/**
	 * In-memory index that also makes sure the shared schema is loaded, so flags apply to its
	 * records.
	 */
	public TFAIndexer(String tfa_home){
		this.tfa_home = tfa_home;
		indexType = IndexType.IMINDEXSS;
		IMIndex = new RAMDirectory();
		setIMIndexWriter(new CaseInsensitiveWhitespaceAnalyzer());
		// The schema map is process-wide and loaded only by the first constructor that finds it
		// null, so all later instances share that one parse.
		if(null == IndexGlobals.indexSchema) {
			IndexGlobals.indexSchema = new HashMap<>();
			IndexSchemaXMLReader.processXML(tfa_home + File.separator + "resources" +  File.separator + "indexSchema.xml", IndexGlobals.indexSchema);
		}
	}

	/**
	 * File index: the main writer opens at indexLoc and the taxonomy writer at indexLoc_t, both
	 * right away.
	 */
	public TFAIndexer(String tfa_home, String indexLoc){
		this.indexLoc = indexLoc;
		this.tfa_home = tfa_home;
		indexType = IndexType.FILEINDEX;
		taxonomyIndexLoc = indexLoc + "_t";
		if(null == IndexGlobals.indexSchema) {
			IndexGlobals.indexSchema = new HashMap<>();
			IndexSchemaXMLReader.processXML(tfa_home + File.separator + "resources" +  File.separator + "indexSchema.xml", IndexGlobals.indexSchema);
		}
		// If opening fails, writer keeps its earlier value (null for a new instance), and a
		// corrupt index also sets Global.fixIndexCorruption. setInstance checks both.
		setIndexWriter();
		setTaxonomyIndexWriter();
		
	}
	
	/**
	 * Creates the shared data indexer once; later calls do nothing while it is set. When
	 * Global.fixIndexCorruption is set, it restores the folder from its backup, opens it, and
	 * replays the backup redo log before clearing the flag. Any exception leaves the instance null
	 * with the flag set, so the next call takes the recovery path. Synchronized so two callers
	 * cannot both build an indexer.
	 */
	public static synchronized void setInstance(String tfaHome, String indexLocation) {
		try {
			if (IndexGlobals.dataIndexer == null) {
				if(Global.fixIndexCorruption) {
					// The folder name keys both the restore and the redo log. For example,
					// "/x/index/tfa_data" gives "tfa_data" and the log
					// "<outputDir>/backup/tfa_dataRedo.log.bkp".
					String indexName = Paths.get(indexLocation).getFileName().toString();
					TFAIndexManager.restoreIndex(indexName);
					TFAIndexer restored = new TFAIndexer(tfaHome, indexLocation);
					// A null writer means setIndexWriter failed even after the restore. The outer
					// catch then treats the restore itself as corrupt.
					if (restored.getIndexWriter() == null) {
						restored.closeIndexWriter();
						throw new CorruptIndexException(indexLocation + " index data Corrupted.", "1");
					}
					IndexGlobals.dataIndexer = restored;
					String backupFile = Properties.outputDir + File.separator + "backup" + File.separator + indexName + "Redo.log.bkp";
					// Replays the logged records into the restored index; indexJSONFile commits at
					// its end.
					IndexGlobals.dataIndexer.indexJSONFile(backupFile);			
					Global.fixIndexCorruption = false;
				} else {
					// A corrupt index found on opening leaves the instance unset (its writers closed),
					// so the next call restores it from its backup and replays its redo log.
					TFAIndexer indexer = new TFAIndexer(tfaHome, indexLocation);
					if (!Global.fixIndexCorruption)
						IndexGlobals.dataIndexer = indexer;
					else
						indexer.closeIndexWriter();
				}
			}
		} catch(CorruptIndexException e) {
				// Setting the flag here is what routes the next setInstance call into restore and
				// replay.
				Global.fixIndexCorruption = true;
				IndexGlobals.dataIndexer = null;
				TFACLogger.indexlogger.error("CorruptIndexException: Failed to set instance for metadata index directory");
				e.printStackTrace();
		}catch (Exception e) {
			Global.fixIndexCorruption = true;
			IndexGlobals.dataIndexer = null;
			TFACLogger.indexlogger.error("Exception: Failed to set instance for metadata index directory");
			e.printStackTrace();
		}
	}
	
	/**
	 * Same creation and recovery flow as setInstance, but for IndexGlobals.metadataIndexer. It
	 * shares Global.fixIndexCorruption with setInstance, so a failure in either one sends the next
	 * call of both into recovery.
	 */
	public static synchronized void setMDInstance(String tfaHome, String indexLocation) {
		try {
			//fix if index got corrupted before you open it
			if (IndexGlobals.metadataIndexer == null) {
				if(Global.fixIndexCorruption) {
					String indexName = Paths.get(indexLocation).getFileName().toString();
					TFAIndexManager.restoreIndex(indexName);
					TFAIndexer restored = new TFAIndexer(tfaHome, indexLocation);
					if (restored.getIndexWriter() == null) {
						restored.closeIndexWriter();
						throw new CorruptIndexException(indexLocation + " index data Corrupted.", "1");
					}
					IndexGlobals.metadataIndexer = restored;
					String backupFile = Properties.outputDir + File.separator + "backup" + File.separator + indexName + "Redo.log.bkp";
					IndexGlobals.metadataIndexer.indexJSONFile(backupFile);
					Global.fixIndexCorruption = false;
				} else {
					TFAIndexer indexer = new TFAIndexer(tfaHome, indexLocation);
					if (!Global.fixIndexCorruption)
						IndexGlobals.metadataIndexer = indexer;
					else
						indexer.closeIndexWriter();
				}
			}
		} catch(CorruptIndexException e) {
				Global.fixIndexCorruption = true;
				IndexGlobals.metadataIndexer = null;
				TFACLogger.indexlogger.error("CorruptIndexException: Failed to set instance for index directory");
				e.printStackTrace();
			}catch (Exception e) {
				Global.fixIndexCorruption = true;
				IndexGlobals.metadataIndexer = null;
				TFACLogger.indexlogger.error("Exception: Failed to set instance for index directory");
				e.printStackTrace();
			}
	}
	
	/**
	 * Only changes the stored path: writers already open stay on their old folders, and later
	 * queue keys use the new name.
	 */
	public void setIndexLoc(String indexLoc){
		this.indexLoc = indexLoc;
	}
	
	public String getIndexLoc(){
		return this.indexLoc;
	}
	
	public void setTaxonomyIndexLoc(String taxonomyIndexLoc){
		this.taxonomyIndexLoc = taxonomyIndexLoc;
	}
	
	public String getTaxonomyIndexLoc(){
		return this.taxonomyIndexLoc;
	}
	
	public void setWriter(IndexWriter writer){
		this.writer = writer;
	}
	
	/**
	 * Reopens a closed writer according to indexType before returning it. For a file index this
	 * goes through setIndexWriter and so also deletes write.lock first.
	 */
	public IndexWriter getWriter(){
		 try {
		if(!writer.isOpen())
		{
			switch(indexType) {
				case IMINDEX:
					setIMIndexWriter(new CaseInsensitiveWhitespaceAnalyzer());
					break;
				case IMINDEXSS:
					setIMIndexWriter(new CaseInsensitiveWhitespaceAnalyzer());
					break;
				case FILEINDEX:
					setIndexWriter();
					break;
				default:
					break;
				}
		}
		 }catch(NumberFormatException e) {}
		return this.writer;
	}
	
	/**
	 * CREATE_OR_APPEND over the same RAM directory keeps documents already written when a closed
	 * writer is reopened. Clearing createFacets makes indexRecord skip taxonomy building, since
	 * in-memory indexers have no taxonomy writer.
	 */
	public void setIMIndexWriter(Analyzer analyzer){ 
		IndexWriterConfig conf = new IndexWriterConfig(analyzer);
		try{
			conf.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			writer = new IndexWriter(IMIndex,conf);
			createFacets = false;
		} catch (Exception e){
			// On failure the directory is dropped, and writer keeps whatever it held before.
			IMIndex = null;
			TFACLogger.indexlogger.error("Exception while openning IM Index writer");
			e.printStackTrace();
		}	
	}
	
	public RAMDirectory getIMIndex() {
		return IMIndex;
	}
	/**
	 * Opens the on-disk writer with a 16 MB RAM buffer and compound segment files. Corruption is
	 * reported through Global.fixIndexCorruption rather than thrown, so callers must check
	 * getIndexWriter or that flag.
	 */
	public void setIndexWriter(){ 
		RAMDirectory ram = null;
		FSDirectory  fs = null;
		FSDirectory dir = null;
		try{
			dir = FSDirectory.open(Paths.get(indexLoc));
			Analyzer analyzer = new CaseInsensitiveWhitespaceAnalyzer();
			IndexWriterConfig conf = new IndexWriterConfig(analyzer);
			conf.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			conf.setRAMBufferSizeMB(16);
			conf.setUseCompoundFile(true);
			try {
				TFACLogger.indexlogger.debug("Deleting lock on index directory if exists");
				// A write.lock left behind by a process that did not close its writer would make
				// the IndexWriter constructor fail, so it is removed first. Its absence is the
				// normal case and is only logged at debug level.
				dir.deleteFile("write.lock");
			} catch(NoSuchFileException e) {
				TFACLogger.indexlogger.debug("Index lock file does not exist");
			}  catch(Exception e) {
				TFACLogger.indexlogger.error("Failed to delete lock file on index directory");
				e.printStackTrace();
			}
			writer = new IndexWriter(dir,conf);
			
		} catch(CorruptIndexException e) {
			Global.fixIndexCorruption = true;
			if (IndexGlobals.dataIndexer == this)
				IndexGlobals.dataIndexer = null;
			dir = null;
			TFACLogger.indexlogger.error("CorruptIndexException: Unexpected file read error while reading index.");
			StringWriter strerr = new StringWriter();
		    e.printStackTrace(new PrintWriter(strerr));
		    String stacktrace = strerr.toString();
			TFACLogger.indexlogger.error("TFAIndexer setIndexWriter() stacktrace "+ stacktrace);
		}catch (Exception e){
			dir = null;
			TFACLogger.indexlogger.error("Exception while opening Index writer");
			StringWriter strerr = new StringWriter();
		    e.printStackTrace(new PrintWriter(strerr));
		    String stacktrace = strerr.toString();
			TFACLogger.indexlogger.error("TFAIndexer setIndexWriter() stacktrace "+ stacktrace);
		}
	}
	
	

	/**
	 * Opens the taxonomy writer at taxonomyIndexLoc and creates a fresh FacetsConfig. indexRecord
	 * and indexRecord(record, doc) need both whenever createFacets is true.
	 */
	public void setTaxonomyIndexWriter(){ 
		DirectoryTaxonomyWriter taxonomyWriter = null;
		try{
			FSDirectory dir = FSDirectory.open(Paths.get(taxonomyIndexLoc));
			this.taxonomyWriter = new DirectoryTaxonomyWriter(dir);
			facetConfig = new FacetsConfig();
		}catch (Exception e){
			taxonomyWriter = null;
			TFACLogger.indexlogger.error("Exception while opening Taxonomy Index writer");
			e.printStackTrace();
		}
	}
	
	
	 
	 /**
	  * Change detection on the "value" field alone, with notify level "2", so an unchanged value
	  * inside its timeout never notifies a plugin.
	  */
	 public void  indexChangedRecord(String value) throws CorruptIndexException {
		try {
			indexChangedRecord(value,"","2");
		}catch(CorruptIndexException e) {
			TFACLogger.indexlogger.error("CorruptIndexException: " + this.indexLoc + " index data Corrupted.");
			throw new CorruptIndexException(this.indexLoc + " index data Corrupted.", "1");
		}
	 }
	 
	 
	 /**
	  * Change detection matched on the given fields, with notify level "2".
	  */
	 public void  indexChangedRecord(String newRecord, String fields) throws CorruptIndexException {
	 		try {
				indexChangedRecord(newRecord,fields,"2");
			}catch(CorruptIndexException e) {
				TFACLogger.indexlogger.error("CorruptIndexException: " + this.indexLoc + " index data Corrupted.");
				throw new CorruptIndexException(this.indexLoc + " index data Corrupted.", "1");
			}
	 }	 

	/**
	 * Function to index a new event if it has been changed.
	 * @param newRecord
	 * @param fields
	 */
	
	 public void  indexChangedRecord(String newRecord, String fields, String notifyLevel) throws CorruptIndexException {
		 // Indexes the record only if it differs from the latest stored record that matches the
		 // chosen fields, or if that record's timeout has passed. When the value is unchanged and
		 // still inside its timeout, notify level "1" starts a one-off plugin notification with
		 // the stored record. Backslashes become forward slashes first, so a Windows path such as
		 // C:\dir cannot become a JSON escape.
		 newRecord = newRecord.replace("\\", "/");
		 // parseJSONToHash expects a "Result" array, so the single record is wrapped and element 0
		 // is used.
		 List<HashMap<String, String>> newRecordHash = TFAIndexUtils.parseJSONToHash("{\"Result\":[" + newRecord + "]}");
		 boolean isFields = false;
		 // An empty field list means matching on "value". isFields tells parseHashToJSON that the
		 // default is being used.
		 if(fields.equals(""))
		 {
			 fields = "value";
			 isFields = true;
		 }
		 String newValue = "";
		 newValue = newRecordHash.get(0).get("value");
		 String fetchJSON = TFAIndexUtils.parseHashToJSON(newRecordHash.get(0),fields,isFields);
		 try{
			 // The searcher opens indexLoc on disk, so it sees only committed data, not records
			 // still waiting in the queues.
			 TFAIndexSearcher searcher= new TFAIndexSearcher(tfa_home, indexLoc);
			 String recentValue = "";
			 recentValue  = searcher.fetchLatestRecord(fetchJSON);
			 List<HashMap<String, String>> recentValueHash = TFAIndexUtils.parseJSONToHash(recentValue);
			 TFACLogger.indexlogger.debug("indexChangedRecord: Comparing Values: " + recentValueHash.get(0).get("value") + " => " + newValue);
			// An empty map means no earlier matching record. Values are compared without regard to
			// case, so "UP" and "up" count as unchanged.
			if (recentValueHash.get(0).isEmpty() || !recentValueHash.get(0).get("value").equalsIgnoreCase(newValue)){
				TFACLogger.indexlogger.debug("indexChangedRecord: Indexing JSON: Different values or No value found");
				indexRecord(newRecord);
			} else {
				TFACLogger.indexlogger.debug("indexChangedRecord: Values are same.");
				// timeout_interval is a count followed by m, h or d, and checks run in that order.
				// For example, "30m" gives 30, "2h" gives 120 and "1d" gives 1440 minutes. A
				// string with none of these letters leaves 0 minutes, so the timeout equals the
				// old timestamp.
				if(recentValueHash.get(0).get("timeout_interval")!= null && !recentValueHash.get(0).get("timeout_interval").equals("")){ //if value is same and event_timeout was provided for this event, then check for timeout.
						//calculate event_timeout in minutes
						String eventTimeoutInterval=recentValueHash.get(0).get("timeout_interval");
						long eventTimeoutMins=0;
						if(eventTimeoutInterval.contains("m"))
							eventTimeoutMins=Long.parseLong(eventTimeoutInterval.split("m")[0]);
						else if(eventTimeoutInterval.contains("h"))
							eventTimeoutMins=(Long.parseLong(eventTimeoutInterval.split("h")[0]))*60;
						else if(eventTimeoutInterval.contains("d"))
							eventTimeoutMins=(Long.parseLong(eventTimeoutInterval.split("d")[0]))*60*24;
						
						
						//get old collection timestamp
						
						String oldCollTS=String.valueOf(recentValueHash.get(0).get("timestamp"));
						// Timestamps are 17-digit numbers in this pattern. The old one is parsed,
						// the minutes are added through Calendar, and the result is formatted and
						// parsed back into a Date to compare with now.
						SimpleDateFormat collectionDate = new SimpleDateFormat("yyyyMMddHHmmssSSS");
						Date collectionDateDateFormatted = collectionDate.parse(oldCollTS);
							
						Calendar cal = Calendar.getInstance();
						cal.setTime(collectionDateDateFormatted);
						// The minute count is cast to int for Calendar.add, so very large
						// intervals wrap around.
						cal.add(Calendar.MINUTE, (int)eventTimeoutMins);
						String eventTimeoutDate = collectionDate.format(cal.getTime());

						Date eTimeout=collectionDate.parse(eventTimeoutDate);
						Date curDate=new Date();
						
						// event timeout not yet reached
						if(eTimeout.after(curDate)) {
							TFACLogger.indexlogger.debug("indexChangedRecord: Event timeout NOT reached!! Checking for notify level..."); 
							// Only strict level "1" notifies on an unchanged value, and only when
							// the stored record's tags names a registered plugin.
							if(notifyLevel.equalsIgnoreCase("1")) {
								if(recentValueHash.get(0).get("tags") != null && !recentValueHash.get(0).get("tags").equals("")) {
									if(Global.notification_plugins.get(recentValueHash.get(0).get("tags"))!=null){
										TFACLogger.indexlogger.debug("indexChangedRecord: STRICT (notifyLevel=1) notification selected. Notifying the plugin: " + recentValueHash.get(0).get("tags"));
										TFAPluginNotification tfaPlugin=new TFAPluginNotification(recentValueHash.get(0).get("tags"),recentValue);
										tfaPlugin.start();
									}
								}
							}
						} else {
							TFACLogger.indexlogger.debug("indexChangedRecord: Event timeout reached!! Indexing the event JSON...");
							indexRecord(newRecord);
						}
					}
			}
		} catch (CorruptIndexException e){
			TFACLogger.indexlogger.error("CorruptIndexException: " + this.indexLoc + " index data Corrupted.");
			throw new CorruptIndexException(this.indexLoc + " index data Corrupted.", "1");
		} catch (ParseException e){
       		TFACLogger.indexlogger.error("indexChangedRecord: ParseException:Failed to add document to the index",1);
		    e.printStackTrace();			
	   } catch (IndexNotFoundException e){
	    	e.printStackTrace();
	   } catch (Exception e){
	    	TFACLogger.indexlogger.error("indexChangedRecord: Exception: Failed to add document to the index",1);
		    e.printStackTrace();
	  }	     	
	}
	/**
	* Function to index  metadata records into the index.
	* @param record
	*/
	public void indexMDRecord(String record){
		// Streams the JSON with JsonParser and builds one document. Nested keys become dotted
		// names, and each field's type follows its schema flags. The document goes straight to
		// writer, with no queue, timestamps or facets, and is not committed here.
		record = record.replace("\\", "/");
		JsonParser parser = Json.createParser(new StringReader(record));
		String key = null;
		String flags = "Z";
		IndexableField field = null;
		Field.Store store = Field.Store.YES;
		try{
		JsonParser.Event event;
		Document doc = new Document();
		Long number=null;
		// Holds the key that opened each enclosing object or array. The root object pushes a null
		// key, which is why name building starts at index 1. For example, {"a":{"b":"x"}} leaves
		// [null,"a"] on the stack and names the field "a.b".
		Stack<Object> stack = new Stack<Object>();
		int depth = 0;
		String keyName = "";
		boolean isArray = false;
			String dataType = null;
			TFACLogger.indexlogger.debug("JSON MD Record for index - " + record);
			if (null==record) {
				return;
			}
			while(parser.hasNext()) {
			  event = parser.next();
			  switch (event) {
				case START_OBJECT: 
					// Objects inside an array push nothing. So in {"arr":[{"k":"v"}]} the inner
					// key is indexed as "arr.k".
					if(!isArray)
					{
					 stack.push(key);
					 depth++;
					}
				    break;
				case END_OBJECT:
					if(!isArray)
					{
						stack.pop();
					 	depth--;
					}
					break;
				case START_ARRAY: 
					stack.push(key);
					isArray = true;
				    break;
				case END_ARRAY:
					stack.pop();
					isArray = false;
					break;
				case KEY_NAME: 
					store = Field.Store.YES;
					key = parser.getString(); 
					TFACLogger.indexlogger.debug("Field Name - " + key );
					if(depth > 0)
					{
						String objName = "";
						for(int j = 1; j < stack.toArray().length; j++) {
							objName =  objName + stack.toArray()[j] + "." ;
						}
						keyName = objName.replaceFirst("^\\.", "") + key;
						TFACLogger.indexlogger.debug("Key Name - " + objName + key); 
					} else {
						keyName = key;
					}
					
					// Until a data_type string has been read, flags keep their previous value,
					// starting at "Z". Only keys after data_type get schema flags, so data_type
					// should come early in the record.
					if(null==dataType)
					{
					}
					else
					{
						if (flagHash.containsKey(dataType))
						{
							if(flagHash.get(dataType).containsKey(keyName))
							{
								flags = flagHash.get(dataType).get(keyName);
							}
							else
							{
								flags = getFlags(dataType, keyName);
								flagHash.get(dataType).put(keyName, flags);
							}
						}
						else
						{
							flags = getFlags(dataType, keyName);
							flagHash.put(dataType, new HashMap<String,String>());
							flagHash.get(dataType).put(keyName, flags);
						}
						TFACLogger.indexlogger.debug("Flags for field " + keyName + " - " + flags);
					}
					break;
				case VALUE_STRING: 
					String value = parser.getString(); 
					// Any field whose dotted name contains data_type chooses the schema for the
					// keys that follow.
					if(keyName.contains("data_type")) {
						dataType = value;
					}
					// Flag letters: "I" means indexed but not stored, "S" stored only, "T"
					// tokenized text; otherwise the value is an exact-match StringField. An empty
					// string is indexed as "NULL", so the field still has a term.
					if(flags.contains("I")) {
						store = Field.Store.NO;
					}
					if(value.isEmpty()){
						value = "NULL";
					}
					TFACLogger.indexlogger.debug("STRING:Value of Field "+ keyName + " - "+ value);
					if(flags.contains("S")) {
						field = new StoredField(keyName, value);
					} else if(flags.contains("T")) {
						field = new TextField(keyName,value,store);
					} else {
						field = new StringField(keyName,value,store);
					}
					doc.add(field);
					break;
				case VALUE_NUMBER: 
					// Numbers are read with getLong, so decimals are truncated.
					number = parser.getLong();
					TFACLogger.indexlogger.debug("NUMBER:Value of Field "+ keyName + " - "+ number);
					// LongPoint supports range queries but keeps no value, so a StoredField with
					// the same name is added to return it in results.
					LongPoint longPoint =  new LongPoint(keyName, number);
					StoredField storedField = new StoredField(keyName,number);
					doc.add(longPoint);
					doc.add(storedField);
					break;
				// Booleans and JSON nulls only get logged; they add no field to the document.
				case VALUE_FALSE:
				    TFACLogger.indexlogger.debug("BOOLEANT:Value of Field "+ keyName + " - " + "FALSE");
				    break;
				case VALUE_TRUE:  
				    TFACLogger.indexlogger.debug("BOOLEANF:Value of Field "+ keyName + " - "+  "TRUE"); 
				    break;
				case VALUE_NULL: 
				    TFACLogger.indexlogger.debug("NULL:Value of Field "+ keyName + " - "+  "NULL"); 
				    break;
				default:
				    TFACLogger.indexlogger.debug("Field value is not standard - " + keyName);
					break;
				}
			}
			TFACLogger.indexlogger.debug("Document - " + doc.toString());
			writer.addDocument(doc);
			doc = null;
		} catch(Exception e){
			TFACLogger.indexlogger.error("Failed to add document to the index");
		    e.printStackTrace();
		}	
	} 
	/**
	* Function to index  records into the index.
	 * @throws CorruptIndexException 
	* @param record JSON string to index
	*/
	public void indexRecord(String record) throws CorruptIndexException{
		
		
		// Builds a document in the same way as indexMDRecord. It also lowercases search terms,
		// adds facets, attaches index and event timestamps, and starts or nudges a notification
		// plugin. The result is queued for a background indexer thread rather than written here.
		// Backslashes become forward slashes first, so path text parses as plain JSON strings.
		record = record.replace("\\", "/");
		JsonParser parser = Json.createParser(new StringReader(record));
		String key = null;
		String flags = "Z";
		IndexableField field = null;
		Field.Store store = Field.Store.YES;
		try{
		JsonParser.Event event;
		Document doc = new Document();
		
		Long number=null;
		Stack<Object> stack = new Stack<Object>();
		int depth = 0;
		String keyName = "";
		boolean isArray = false;
		// Counts nested arrays, so objects stay in array mode until the outermost array closes.
		int arrayDepth = 0;
		String dataType = null;
		boolean timestampAvailable = false; 
		long timestamp = -1;
		String notificationPlugin = null;
		String notifyTag = null;
			TFACLogger.indexlogger.debug("JSON Record for index - " + record);
			if (null==record) {
				return;
			}
			while(parser.hasNext()) {
			  event = parser.next();
			  switch (event) {
				case START_OBJECT: 
					if(!isArray)
					{
					 stack.push(key);
					 depth++;
					}
				    break;
				case END_OBJECT:
					if(!isArray)
					{
						stack.pop();
					 	depth--;
					}
					break;
				case START_ARRAY: 
					stack.push(key);
					arrayDepth++;
					isArray = true;
				    break;
				case END_ARRAY:
					stack.pop();
					arrayDepth--;
					isArray = arrayDepth > 0;
					break;
				case KEY_NAME: 
					store = Field.Store.YES;
					key = parser.getString(); 
					TFACLogger.indexlogger.debug("Field Name - " + key );
					//flag to check if the timestamp is present in JSON or not
					if(key.equals("timestamp")) {
						timestampAvailable = true;
					}
					if(depth > 0)
					{
						String objName = "";
						for(int j = 1; j < stack.toArray().length; j++) {
							objName =  objName + stack.toArray()[j] + "." ;
						}
						keyName = objName.replaceFirst("^\\.", "") + key;
						TFACLogger.indexlogger.debug("Key Name - " + objName + key); 
					} else {
						keyName = key;
					}
					
					if(null==dataType)
					{
					}
					else
					{
						if (flagHash.containsKey(dataType))
						{
							if(flagHash.get(dataType).containsKey(keyName))
							{
								flags = flagHash.get(dataType).get(keyName);
							}
							else
							{
								flags = getFlags(dataType, keyName);
								flagHash.get(dataType).put(keyName, flags);
							}
						}
						else
						{
							flags = getFlags(dataType, keyName);
							flagHash.put(dataType, new HashMap<String,String>());
							flagHash.get(dataType).put(keyName, flags);
						}
						TFACLogger.indexlogger.debug("Flags for field " + keyName + " - " + flags);
					}
					break;
				case VALUE_STRING: 
					String value = parser.getString(); 
					if(keyName.contains("data_type")) {
						dataType = value;
					}
					// A tags value that names a registered notification plugin chooses the plugin
					// thread started after parsing.
					if(keyName.equalsIgnoreCase("tags")) {
						TFACLogger.indexlogger.error("Index: Notification Plugin: "+value);
						if(Global.notification_plugins.get(value)!=null) {
							notifyTag = value;
						}
					}
					if(flags.contains("I")) {
						store = Field.Store.NO;
					}
					if(value.isEmpty()){
						value = "NULL";
					}
					TFACLogger.indexlogger.debug("STRING:Value of Field "+ keyName + " - "+ value);
					if(flags.contains("S")){
						field = new StoredField(keyName, value);
					} else if(flags.contains("T")) {
						// Indexed terms are lowercased and not stored, and the original text is
						// kept in a separate StoredField. So searches ignore case while results
						// keep the original case, and "I" fields keep no stored copy.
						doc.add(new TextField(keyName,value.toLowerCase(),Field.Store.NO));
						if(store != Field.Store.NO ){
							field = new StoredField(keyName, value);
						}
					} else {
						doc.add(new StringField(keyName,value.toLowerCase(),Field.Store.NO));
						if(store != Field.Store.NO ){
							field = new StoredField(keyName, value);
						}
					}
					if(store != Field.Store.NO) {
						doc.add(field);
					}
					// "F" adds a FacetField for strings; for numbers it adds a
					// NumericDocValuesField so they can be faceted too.
					if(flags.contains("F")){
						doc.add(new FacetField (keyName, value));
					}
					break;
				case VALUE_NUMBER: 
					number = parser.getLong();
					TFACLogger.indexlogger.debug("NUMBER:Value of Field "+ keyName + " - "+ number);
					// Kept so that a newly started plugin thread can begin from the event's own
					// time.
					if(keyName.equalsIgnoreCase("timestamp")) {
						timestamp = number;
					}
					LongPoint longPoint =  new LongPoint(keyName, number);
					StoredField storedField = new StoredField(keyName,number);
					doc.add(longPoint);
					doc.add(storedField);
					if(flags.contains("F")){
						doc.add(new NumericDocValuesField(keyName, number));
					}
					break;
				case VALUE_FALSE:
				    TFACLogger.indexlogger.debug("BOOLEANT:Value of Field "+ keyName + " - " + "FALSE");
				    break;
				case VALUE_TRUE:  
				    TFACLogger.indexlogger.debug("BOOLEANF:Value of Field "+ keyName + " - "+  "TRUE"); 
				    break;
				case VALUE_NULL: 
				    TFACLogger.indexlogger.debug("NULL:Value of Field "+ keyName + " - "+  "NULL"); 
				    break;
				default:
				    TFACLogger.indexlogger.debug("Field value is not standard - " + keyName);
					break;
				}
			}
			
			// itimestamp records indexing time as a 17-digit long in the form yyyyMMddHHmmssSSS,
			// so numeric order matches time order for range queries.
			SimpleDateFormat posFormatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");  
			Calendar calendar = Calendar.getInstance();  
			Long date = Long.parseLong(posFormatter.format(calendar.getTime()));
			LongPoint iLongPoint = new LongPoint("itimestamp", date);
			StoredField iStoredField = new StoredField("itimestamp",date);
			doc.add(iLongPoint);
			doc.add(iStoredField);
			
			//If timestamp field is not present in JSON then add it
			if(!timestampAvailable) {
				LongPoint timeStampLongPoint = new LongPoint("timestamp", date);
				StoredField timeStampStoredField = new StoredField("timestamp",date);
				doc.add(timeStampLongPoint);
				doc.add(timeStampStoredField);
				timestamp = date;
				String timeStampString=",\"timestamp\":"+date+"}";
		        record=record.replaceAll("}(| +|\n+)$", timeStampString);
			}
			//submit for plugin notification

			if(notifyTag!=null) {
				if(Global.notification_plugins_thread_hash.get(notifyTag)==null) {
					TFACLogger.indexlogger.info("Starting pluginNotificationThread", 2);
					notificationPlugin = notifyTag;
			    	TFAPluginNotification tfaPlugin=new TFAPluginNotification(notifyTag);
			    	Global.notification_plugins_thread_hash.put(notifyTag,tfaPlugin );
			    	tfaPlugin.start();
				} else {
					TFACLogger.indexlogger.info("Modifying the running pluginNotificationThread", 2);
					Global.notification_plugins_thread_hash.get(notifyTag).resetPollDate();
				}
			}
			
			// The start date is set only when this call started the thread. The record's timestamp
			// is parsed with the same 17-digit pattern.
			if(timestamp>-1){
				if(notificationPlugin!=null){
					Date pollDate=posFormatter.parse(String.valueOf(timestamp));
					Global.notification_plugins_thread_hash.get(notificationPlugin).setStartDate(pollDate);
				}
			}
			TFACLogger.indexlogger.debug("DOCUMENT CONTENT: " + doc.toString());
			// The queue key is the index folder's last path element, so all indexers on one folder
			// name share a queue and a thread.
			String folderType = Paths.get(indexLoc).getFileName().toString();
			// Facet fields must be converted through the taxonomy writer before a Lucene writer
			// accepts them. In-memory indexers, which cleared createFacets, queue the document as
			// built.
			if(!createFacets)
			{
				addToQueue(record, doc, folderType);
			}
			else 
			{
				addToQueue(record, facetConfig.build(taxonomyWriter,doc), folderType);
			}
		} catch (CorruptIndexException e)
		{
			TFACLogger.indexlogger.error("CorruptIndexException: " + this.indexLoc + " index data Corrupted.");
			throw new CorruptIndexException(this.indexLoc + " index data Corrupted.", "1");
		}
		catch(Exception e){
			TFACLogger.indexlogger.error("Failed to add document to the index");
		    e.printStackTrace();
		}	
	} 
	
	/**
	 * Queues a document the caller has already built, with the same facet conversion as
	 * indexRecord(String). Errors go to TFACLogger.logger rather than the index logger.
	 */
	public void indexRecord(String record, Document doc) throws CorruptIndexException{
		try{
			TFACLogger.logger.debug("TFAIndexer indexRecord()  DOCUMENT CONTENT: " + doc.toString());
			String folderType = Paths.get(indexLoc).getFileName().toString();
			if(!createFacets)
			{
				addToQueue(record, doc, folderType);
			}
			else 
			{
				addToQueue(record, facetConfig.build(taxonomyWriter,doc), folderType);
			}
		} catch (CorruptIndexException e)
		{
			TFACLogger.logger.error("CorruptIndexException: " + this.indexLoc + " index data Corrupted.");
			throw new CorruptIndexException(this.indexLoc + " index data Corrupted.", "1");
		}
		catch(Exception e){
			TFACLogger.logger.error("TFAIndexer indexRecord() Failed to add document to the index.");
			StringWriter strerr = new StringWriter();
		    e.printStackTrace(new PrintWriter(strerr));
		    String stacktrace = strerr.toString();
			TFACLogger.logger.debug("TFAIndexer indexRecord() stacktrace "+ stacktrace);
		}	
	} 
	
	/**
	 * 
	 * @param record JSON string to index
	 * @param doc 
	 * @param folderType string representing the index type to which the record belong
	 */
	public static void addToQueue(String record, Document doc, String folderType) {
		try {
			// The queue is registered before the thread starts, so the thread finds its queue as
			// soon as it runs.
			if(!Global.indexDocumentsQueue.containsKey(folderType)) {
				LinkedBlockingQueue<LuceneDocument> luceneDocs = new LinkedBlockingQueue<LuceneDocument>();
				Global.indexDocumentsQueue.put(folderType, luceneDocs);
				TFACLogger.indexlogger.info("TFAIndexer: addToQueue: Starting a new Indexer Thread for Folder Type: " + folderType);
				TFAIndexerThread indexerThread = new TFAIndexerThread(folderType);
				indexerThread.start();
				Global.queue_indexer_thread_hash.put(folderType, indexerThread);
			}
			TFACLogger.indexlogger.debug("TFAIndexer: addToQueue: " + folderType + ": Adding JSON String: " + record + "to bloccking queue"); 
			LuceneDocument luceneDocument = new LuceneDocument(record, doc);
			Global.indexDocumentsQueue.get(folderType).put(luceneDocument);
			
		}catch(InterruptedException e) {
			TFACLogger.indexlogger.error("InterruptedException: Failed to add lucene document to the global blockingqueue");
			e.printStackTrace();
		}catch(Exception e) {
			TFACLogger.indexlogger.error("Exception: Failed to add lucene document to the global blockingqueue");
			e.printStackTrace();
		}
	}
	
	public String getFlags(String dataType, String keyName)
	{
		String flags = "Z";
		
		if(null==IndexGlobals.indexSchema || !IndexGlobals.indexSchema.containsKey(dataType)) 
		{
		}
		else
		{
			HashMap<String,SchemaFields> fieldList = IndexGlobals.indexSchema.get(dataType).getFields();
			SchemaFields field = null;
			if(fieldList.containsKey(keyName))
			{
				field = fieldList.get(keyName); 
				if(field.getFieldType().equals("TextField"))
				{
					flags += "T";
				}
				else if(field.getFieldType().equals("LongPoint"))
				{
					flags += "L";
				}
				
				if(field.getIsIndexed() && !field.getIsStored())
				{
					flags += "I";
				}
				else if(!field.getIsIndexed() && field.getIsStored())
				{
					flags += "S";
				}
				if(field.getIsFaceted())
				{
					flags += "F";
				}
			}
			else
			{
				field = fieldList.get("*"); 
			}
			
		}
		return flags;
	}
	
	/**
	 * Returns the writer without reopening it, unlike getWriter. setInstance relies on null here
	 * to detect an open that failed.
	 */
	public IndexWriter getIndexWriter(){
		return this.writer;
	}
	
	public DirectoryTaxonomyWriter getTaxonomyIndexWriter(){
		return this.taxonomyWriter;		
	}
	
	/**
	 * Merges away deleted documents before committing, then commits the taxonomy. A writer found
	 * closed is reopened according to indexType, and this call does not retry the commit. The
	 * taxonomy is reopened only for a file index. Any other failure rolls back both writers, and
	 * IndexWriter.rollback also closes the writer, so a later getWriter or commit reopens it.
	 */
	public void commit(){
		try{
			if(null != writer)
			{
				if (writer.hasDeletions()) {
					writer.forceMergeDeletes();
				}
				try {
				writer.commit();
				}catch(AlreadyClosedException e) {
					switch (indexType) {
					case IMINDEX:
						setIMIndexWriter(new CaseInsensitiveWhitespaceAnalyzer());
						break;
					case IMINDEXSS:
						setIMIndexWriter(new CaseInsensitiveWhitespaceAnalyzer());
						break;
					case FILEINDEX:
						setIndexWriter();
						break;
					default:
						break;
						}
				}
			}
			
			if(null != taxonomyWriter)
			{
				try {
					taxonomyWriter.commit();
				} catch(AlreadyClosedException e) {
					switch (indexType) {
						case FILEINDEX:
							setTaxonomyIndexWriter();
							break;
						default:
							break;
					}
				}
			}
		}  catch(Exception e) {
			TFACLogger.indexlogger.error("Failed to commit changes to index. Rolling back the last changes");
			e.printStackTrace();
			try {
				if(null != writer){
					writer.rollback();
				}
				if(null != taxonomyWriter)
				{
					taxonomyWriter.rollback();	
				}
				
			} catch(java.io.IOException e1){
				TFACLogger.indexlogger.error("IOException: Failed to rollback changes to index.");
				e1.printStackTrace();
			}catch(Exception e1)
			{
				TFACLogger.indexlogger.error("Exception: Failed to rollback changes to index.");
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Closes the main writer and then the taxonomy writer in one try block, so a failure on the
	 * first leaves the second open.
	 */
	public void closeIndexWriter(){
		try{
			if(null != writer)
			{
				writer.close();
			}
			if(null != taxonomyWriter)
			{
				taxonomyWriter.close();	
			}
		}catch(Exception e)
		{
			TFACLogger.indexlogger.error("Failed to close index writer");
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing file is only logged, so replaying an absent redo log during recovery does nothing.
	 * Corruption is rethrown with the index location.
	 */
	public void indexJSONFile(String fileName) throws CorruptIndexException{
			if(new File(fileName).exists())
			{
				try {
					indexJSONFile(fileName,false, null);
				} catch(CorruptIndexException e) {
					TFACLogger.indexlogger.error("CorruptIndexException: " + this.indexLoc + " index data Corrupted");
					throw new CorruptIndexException(this.indexLoc + " index data Corrupted.", "1");
				}
			}
			else
			{
				TFACLogger.indexlogger.error("TFAIndexer: indexJSONFile: File " + fileName + " does not exist.");
		}
	}
	
	/**
	 * Reads the file and detects its layout from the first non-empty line. A valid JSON line means
	 * one record per line; otherwise all lines are joined and read as a JSON array. If that fails,
	 * the joined text is indexed as a single record. With getUniqueFields, field maps are
	 * collected for TFADbUtlHelper.indexUniqueData instead of being indexed. commit runs at the
	 * end in both modes.
	 */
	public void indexJSONFile(String fileName, boolean getUniqueFields, List<String> uniqueFields) throws CorruptIndexException
	{
			 try(BufferedReader br = new BufferedReader(new FileReader(fileName)))
			 {
			 String line; 
			 String json = "";
			 String jsonRecord = null; 
			 List<HashMap<String, String>> fieldList = new ArrayList<HashMap<String, String>> ();
			 //0 - unknown, 1 - JSON Record, 2 - Not JSON
			 int fileType = 0; 
		     while ((line = br.readLine()) != null) {
		    	 if(line.length() == 0)
		    	 {
		    		 continue;
		    	 }
		    	 // The layout is chosen once from the first non-empty line. A later line of the
		    	 // other kind is still handled the same way.
		    	 if(fileType == 0)
		    	 {
		    		 if(JSONUtil.isJSONValid(line))
		    		 {
		    			 fileType = 1;
		    		 }
		    		 else
		    		 {
		    			 fileType = 2;
		    		 }
		    		 TFACLogger.indexlogger.debug("File Content type - " + fileType);
		    	 }
		    	 
		    	 if(fileType == 1)
		    	 {
		    		 if(getUniqueFields)
		    		 {
		    			 fieldList.add(JSONUtil.getJSONFields(line));
		    		 }
		    		 else
		    		 {
		    			 indexRecord(line); 
		    		 }
		    	 }
		    	 else if(fileType == 2)
		    	 {
		    		 // Lines are joined with no separator, so string values split across lines
		    		 // lose their line breaks.
		    		 json = json + line;
		    	 }
		     }
		     // For example, a file of "[", "{...},", "{...}" and "]" starts with a line that is
		     // not JSON. It is joined into "[{...},{...}]" and read as an array of two objects,
		     // each indexed on its own.
		     if(!json.equals(""))
		     {
		    		 TFACLogger.indexlogger.error("json string not null");
		    		 boolean isIndexed = false;
		    		
		    		 try{
		    			 JsonReader restreader = Json.createReader(new StringReader(json));
		    			 JsonArray jarray = restreader.readArray();
		    			 restreader.close();
		    	    	for(int i=0; i < jarray.size(); i++){
		    	    		JsonObject jobj = jarray.getJsonObject(i);
		    	    		if(getUniqueFields)
		    	    		{
		    	    			fieldList.add(JSONUtil.getJSONFields(jobj.toString()));
		    	    		}
		    	    		else
		    	    		{
		    	    			indexRecord(jobj.toString()); 
		    	    		}
		    	    	}
		    	    	isIndexed = true;
		    	     } catch(JsonException jsone) {
		    	    	 TFACLogger.indexlogger.error("Exception while parsing array of jsonObjects " + jsone.toString());
		    	    	 isIndexed = false;
		    	     }
		    		 // Covers a single object spread over several lines, which readArray rejects,
		    		 // by treating the joined text as one record.
		    		 if(!isIndexed)
		    		 {
		    			if(getUniqueFields)
			    		{
			    			fieldList.add(JSONUtil.getJSONFields(json));
			    		}
			    		else
			    		{
			    			indexRecord(json); 
			    		}
		    		 }
					
		     }
		     if(getUniqueFields)
    		 {
    			 TFADbUtlHelper.indexUniqueData(fieldList, uniqueFields, false);
    		 }
		     commit();	
		 }
		 catch (CorruptIndexException e)
		 {
			 TFACLogger.indexlogger.error("CorruptIndexException: " + this.indexLoc + " index data Corrupted.");
				throw new CorruptIndexException(this.indexLoc + " index data Corrupted.", "1");
		 } catch (Exception e) {
			 TFACLogger.indexlogger.error("Exception while indexing file - " + fileName);
			e.printStackTrace();
		}
	}
	
	 /**
	  * Reads option pairs and indexes one file or one JSON string through the shared data indexer.
	  * -jsonFile takes precedence over -json, and -indexChanges switches -json to change
	  * detection. Both -indexloc and -tfahome are required.
	  */
	 public static void indexElement(String args[]) {
			String jsonFileName = null;
			String jsonString = null;
			String indexLocation = null;
			String tfaHome = null;
			boolean changedOnly = false;
			String cangedFields = "";
			String notifyLevel="2";
			TFACLogger.indexlogger.debug("Args Length: " + args.length);
			int index = 0;
			while (index < args.length) {
				// Each option name is a regex with no special characters, so it matches only that
				// exact token. Each known option also uses the next argument, for example
				// "-indexloc /i -tfahome /t -json {...}".
				if (args[index].matches("-indexloc")) {
					indexLocation = args[index + 1];
					TFACLogger.indexlogger.debug("Index Location: " + indexLocation);
					index += 2;

				} else if (args[index].matches("-tfahome")) {
					tfaHome = args[index + 1];
					TFACLogger.indexlogger.debug("TFAHome Location: " + tfaHome);
					index += 2;

				} else if (args[index].matches("-jsonFile")) {
					jsonFileName = args[index + 1];
					TFACLogger.indexlogger.debug("Json File Location: " + jsonFileName);
					index += 2;

			    } else if (args[index].matches("-indexChanges")) {
				    changedOnly = true;
					// The word "null" leaves the field list empty, so matching falls back to the
					// "value" field.
					if(!args[index + 1].equals("null")) {
						cangedFields = args[index + 1];
					}
					TFACLogger.indexlogger.debug("Index Only Changes: " + changedOnly + " with fields: " + cangedFields);
					index += 2; 
			    } else if (args[index].matches("-json")) {
			       jsonString = args[index + 1];
			       TFACLogger.indexlogger.debug("Json String: " + jsonString);
			       index += 2; 
			    } else if (args[index].matches("-notifyLevel")) {
			       notifyLevel = args[index + 1];
			       TFACLogger.indexlogger.debug("notifyLevel: " + notifyLevel);
			       index += 2; 
			    } else {
			    	TFACLogger.indexlogger.error("Invalid argument: " + args[index]);
			    	index++;
			    }
			}
	
			if (null == indexLocation || null == tfaHome) {
				System.out.println("Please enter proper values for indexloc & jsonFile");
			} else {
				setInstance(tfaHome, indexLocation);
				try {	
					if(jsonFileName != null) {
						IndexGlobals.dataIndexer.indexJSONFile(jsonFileName);
					} else if(jsonString != null) {
						if(changedOnly) {
							IndexGlobals.dataIndexer.indexChangedRecord(jsonString, cangedFields, notifyLevel);
							// indexChangedRecord does not commit, so the commit is made here.
							IndexGlobals.dataIndexer.commit();
						} else {
							IndexGlobals.dataIndexer.indexRecord(jsonString);
							IndexGlobals.dataIndexer.commit();
						}
					}
				} catch(CorruptIndexException e){
					// Marks the index for restore and replay on the next setInstance call.
					Global.fixIndexCorruption = true;
					IndexGlobals.dataIndexer = null;
					TFACLogger.indexlogger.error("CorruptIndexException: Failed to add document to the index");
					e.printStackTrace();
				}
			}
		}
	 
	 /**
	  * Runs indexElement, then waits for queued documents to be written before the process ends.
	  * For each indexer thread still alive, it polls every 100 ms until its queue is empty, then
	  * stops and joins the thread. The data writer is closed last, after all threads have finished
	  * with the queues.
	  */
	 public static void main(String args[]) throws IOException, InterruptedException {
			indexElement(args);
			if (!Global.queue_indexer_thread_hash.isEmpty()) {
				for (String key : Global.queue_indexer_thread_hash.keySet()) {
					if (Global.queue_indexer_thread_hash.get(key) != null){
						if(Global.queue_indexer_thread_hash.get(key).isAlive()) {
							while (!Global.indexDocumentsQueue.get(key).isEmpty() && Global.queue_indexer_thread_hash.get(key).isAlive()) Thread.sleep(100);
							System.out.println("Stopping TFA Indexer Threads for "+key);
							Global.queue_indexer_thread_hash.get(key).stopThread();
							Global.queue_indexer_thread_hash.get(key).join();
						}
					}
				}
			}
			if (IndexGlobals.dataIndexer != null) IndexGlobals.dataIndexer.closeIndexWriter();
		}
	
	
}
