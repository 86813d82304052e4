/*
 * Keeps a file inventory in a Berkeley DB entity store: each candidate file becomes a FileEntity
 * with a file type, sampled first and last timestamps where its type asks for it, and, when new, a
 * Lucene metadata record. run() claims the host's InventoryRun record and picks directories from
 * an explicit list, from requested components or from the directory mappings, dropping nested
 * ones. It then inventories each directory serially through filterAndProcess and processDirectory
 * or, above a file-count switch, with one FileProcessorThread per listed file, whose completions
 * are drained from a queue. The keeprunning flag stops the loops, isNewAlertLog drives real-time
 * scan setup at the end of run(), and the static dumpXmlQueue caps pending store dumps at two.
 */
package oracle.rat.tfa;

import static oracle.rat.tfa.util.TFACLogger.inventorylogger;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.ThreadInterruptedException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityIndex;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.db.DataAccessor.ScanFileEntityDA;
import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.singletons.IgnoreExtensions;
import oracle.rat.tfa.singletons.IgnoreFilesList;
import oracle.rat.tfa.singletons.MatchFileTypes;
import oracle.rat.tfa.singletons.SpecialFilePatterns;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.FileList;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RegexFilter;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.CanReadFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexNotFoundException;

/**
 * One instance serves one inventory request; run() is the entry point when it executes on a
 * thread, while main drives processDir directly for a standalone pass over every mapped directory.
 */
public class TFAInventoryManager implements Runnable{
	/**
	 * The request whose status run() moves to RUNNING, completed or failed; run() reads it without
	 * a null check, so it must be set before run() starts.
	 */
	private Action callingAction = null;
	/**
	 * When not null, run() inventories exactly these paths through inventoryByDirectory and skips
	 * component and mapping selection; it also decides whether a waiting run re-parses its
	 * arguments.
	 */
	private Set<String> dirList = null;
	
	/**
	 * Set whenever a ScanFileEntity is stored for the first time, including from worker threads;
	 * read once inventory completes to add tailing threads or queue a startrtscan action, then
	 * cleared.
	 */
	private boolean isNewAlertLog = false;
	/**
	 * Capacity two: offer fails once two dump threads are queued, and callers then never start the
	 * new thread. The head entry is the dump that runs; later entries wait on it and each removes
	 * itself with poll when done.
	 */
	public static LinkedBlockingQueue<DumpInventoryXMLThread> dumpXmlQueue = new LinkedBlockingQueue<DumpInventoryXMLThread>(2);
	
	/**
	 * Used to turn epoch milliseconds into whole minutes; dividing both now and the last inventory
	 * time by it floors each value before subtracting.
	 */
	public static final long MINUTE_MILLIS = 60 * 1000;

	/**
	 * Leaves callingAction and dirList null.
	 */
	public TFAInventoryManager(){

	}

	public TFAInventoryManager(Action callingAction){
		super();
		this.callingAction = callingAction;
	}

	/**
	 * With a non-null dirList, run() inventories just those directory paths.
	 */
	public TFAInventoryManager(Action callingAction, Set<String> dirList){
		super();
		this.callingAction = callingAction;
		this.dirList = dirList;
	}

	/**
	 * Formats the current time in the default time zone with pattern yyyy/MM/dd HH:mm:ss; a new
	 * formatter is built per call, so no formatter is shared between threads.
	 */
	private static String getDateTime() {
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();
		return (dateFormat.format(date));
	}


	/**
	 * Standalone pass: lists every file under dirPath recursively with no age, ignore-list or
	 * ASCII filtering, then creates or refreshes each entity, samples it and stores it whether or
	 * not its base directory is set.
	 */
	private void processDir(String dirPath) {

		// Fixed to true, so sampling here is governed only by Properties.samplingEnabled.
		boolean sampling = true;

		long startTime = System.currentTimeMillis();
		
		// Indexes the configured file types by name so an entity's type string can be resolved to
		// its FileType definition.
		Vector<FileType> fileTypes = MatchFileTypes.getInstance().getFileTypes();

		Map<String, FileType> fileTypesMap = new HashMap<String,FileType>();

		for (FileType fileType : fileTypes) {
			fileTypesMap.put(fileType.getName(), fileType);
		}

		// All patterns
		FilenameFilter filter = new FilenameFilter() {

			public boolean accept(File dir, String name){
				return true;
			}
		};
		
		// Listing time is measured separately from per-file work so slow directory walks show up
		// in the log on their own.
		final long startTimeFileList = System.currentTimeMillis();
		Collection<File> files = FileList.listFiles(new File(dirPath), filter, true);
		final long endTimeFileList = System.currentTimeMillis();
		inventorylogger.error("Time taken to list files in milliseconds : " + (endTimeFileList - startTimeFileList) + " for : "+ dirPath);

		inventorylogger.debug("Got list of files to process : "+ files.size());
		
		FileEntity fileEntity = null;

		FileType fileType = null;

		for (File file : files) {

			final long startTimeEntity = System.currentTimeMillis();
			
			// Absolute path is the primary key, so a file reached through two different paths
			// yields two entities.
			fileEntity = new FileEntityDA().pIdx.get(file.getAbsolutePath());
			
			final long endTimeEntity = System.currentTimeMillis();
			inventorylogger.error("Time taken to look up entity in milliseconds : " + (endTimeEntity - startTimeEntity) + " for : "+ file.getAbsolutePath());

			// Check if the parent thread has been interrupted.
			if (Thread.currentThread().isInterrupted()) {
				// Returning here leaves the current file unstored; files stored earlier in the
				// loop keep their records.
				inventorylogger.info("InventoryThread interrupted while iterating files.");
				return;
			}

			// A new entity is built from the file; an existing one is refreshed in place so stored
			// attributes such as type and date pattern carry over.
			if (fileEntity == null) {
				inventorylogger.debug("Adding new file to TFA: " + file.getAbsolutePath());
				fileEntity = new FileEntity(file);
			} else {
				inventorylogger.debug("Updating file in TFA: " + file.getAbsolutePath());
				fileEntity.updateFromFile(file);
			}

			final long startTimeSetFileType = System.currentTimeMillis();
			
			// Type detection runs only for untyped entities, so a type assigned in an earlier run
			// is kept even if the definitions change.
			if (fileEntity.getType() == null) {
				fileEntity.setFileType();
			}
			
			final long EndTimeSetFileType = System.currentTimeMillis();
			
			inventorylogger.error("Time taken to set file type in milliseconds : " + (EndTimeSetFileType - startTimeSetFileType) + " for : "+ file.getAbsolutePath());

			// Sampling needs a resolved type; untyped files are stored without timestamps.
			if (fileEntity.getType() != null && sampling && Properties.samplingEnabled) {
				
				boolean needSampling = false;

				fileType = fileTypesMap.get(fileEntity.getType());

				// Only a case-insensitive SAMPLE inventory action asks for timestamp sampling.
				if (null != fileType.getInventoryAction()
						&& fileType.getInventoryAction().equalsIgnoreCase(
								"SAMPLE"))
					needSampling = true;
				
				//try counting number of lines for this file to decide if it needs to be sampled or not
				try{
					// Unlike the later paths, the line count is recomputed here on every pass, not
					// only when the stored count is 0.
					int numberOfLines = FileList.countLines(file.getPath()); 
					fileEntity.setNumberOfLines(numberOfLines);
					
				} catch (IOException e){
					inventorylogger.info("Cannot count lines for file "+file.getPath());
					e.printStackTrace();
				}

				//handle special case for OS_watcher
				boolean specialFile = isSpecialFile(fileEntity.getFileName());
				
				// First timestamp is searched without brute force, then retried with it when
				// nothing was found but a date pattern is known; the last timestamp is searched
				// only after a first one exists, with the same retry.
				if (needSampling && !specialFile) {
					inventorylogger.debug("Sampling file : "+fileEntity.getFileName());

					long startTimeFirstTimestamp = System.currentTimeMillis();
					
					fileEntity.lookForFirstTimestamp(false);
					
					long endTimeFirstTimestamp = System.currentTimeMillis();
					
					inventorylogger
					.debug("Done looking for first timestamp : "
							+ fileEntity.getFirstTime());
					
					if (fileEntity.getFirstTime() == null && fileEntity.getDatePattern()!=null){
						inventorylogger.info("Could not find first time stamp for "+fileEntity.getFileName()+" with date pattern : "+fileEntity.getDatePattern());
						fileEntity.lookForFirstTimestamp(true);
					}

					Date firstTimeStamp = fileEntity.getFirstTime();
					Date lastTimeStamp = null;

					// Without a first timestamp the last one is not searched, so the entity keeps
					// whatever last time it already had.
					if (firstTimeStamp != null) {
						inventorylogger
						.debug("Started looking for lastTimestamp : "
								+ (System.currentTimeMillis() / 1000));
						
						long startTimeLastTimestamp = System.currentTimeMillis();
						fileEntity.setLastTimestamp(false);
						long endTimeLastTimestamp = System.currentTimeMillis();
						
						lastTimeStamp = fileEntity.getLastTime();
						
						inventorylogger
						.debug("Done looking for lastTimestamp : "
								+ lastTimeStamp + " "+ (System.currentTimeMillis() / 1000));
						
						if (fileEntity.getLastTime() == null && fileEntity.getDatePattern()!=null){
							inventorylogger.info("Could not find last time stamp for "+fileEntity.getFileName()+" with date pattern : "+fileEntity.getDatePattern());
							fileEntity.setLastTimestamp(true);
						}
						
						inventorylogger
						.info("Time taken to get firstTimestamp in milliseconds : "+(endTimeFirstTimestamp - startTimeFirstTimestamp)+
						" Time taken to get lastTimestamp in milliseconds : "+(endTimeLastTimestamp - startTimeLastTimestamp)
						+" for file : "+fileEntity.getFileName());
					}else{
						inventorylogger.info("Could not find first time stamp for "+fileEntity.getFileName()+" after bruteforce");
					}              

				}
				if (specialFile){
					
					String fileName = fileEntity.getFileName();
					inventorylogger.debug("Found special file : "+fileName);
					
					try{
						// The date text is the part between the last underscore and the last
						// ".dat", parsed as yy.MM.dd.HHmm; the last timestamp is set one hour
						// after the first. A name without ".dat" makes substring throw, and a
						// parse failure leaves the first timestamp null so Calendar.setTime
						// throws; both end in the outer catch, which only logs.
						String dateInFileName = fileName.substring(fileName.lastIndexOf("_")+1,fileName.lastIndexOf(".dat"));

						SimpleDateFormat formatter = new SimpleDateFormat("yy.MM.dd.HHmm");
						Date firstTimeStampSpecial = null;

						try {
							firstTimeStampSpecial = formatter.parse(dateInFileName);

						} catch (ParseException e) {
							e.printStackTrace();
						}

						fileEntity.setFirstTimestamp(firstTimeStampSpecial);
						//get one hour later
						Calendar cal = Calendar.getInstance();
				        cal.setTime(firstTimeStampSpecial);
				        cal.add(Calendar.HOUR_OF_DAY, 1); 
				        Date lastTimeStampSpecial = cal.getTime();
						fileEntity.setLastTimestamp(lastTimeStampSpecial);

						inventorylogger.debug("First timestamp : "+fileEntity.getFirstTime());
						inventorylogger.debug("Last timestamp : "+fileEntity.getLastTime());

					}catch (Exception e){
						inventorylogger.debug("Exception in getting dates from special file: "+fileName);
					}
				}
				inventorylogger.debug("Storing Entity: "+ fileEntity.getFileName());
			}
			final long startTimeStoreInDB = System.currentTimeMillis();
			
			// Stored unconditionally, unlike processDirectory, which skips entities with no base
			// directory.
			fileEntity.store();
			
			final long endTimeStoreInDB = System.currentTimeMillis();
			
			inventorylogger.debug("Time taken to store file entity in milliseconds : " + (endTimeStoreInDB - startTimeStoreInDB) + " for : "+ file.getAbsolutePath());
			
			final long endTimeEntityProcess = System.currentTimeMillis();
			
			inventorylogger.debug("Time taken to process entity in milliseconds : " + (endTimeEntityProcess - startTimeEntity) + " for : "+ file.getAbsolutePath());
			
		}

		long endTime = System.currentTimeMillis();

		inventorylogger.debug("Time taken to process directory in seconds : " + ((endTime - startTime) / 1000) + " for : "+ dirPath);
		
	}
	

	/**
	 * Serial inventory of one directory: walks files accepted by filter and directories accepted
	 * by dirFilter, skips empty and non-text files, refreshes or creates each entity, samples it,
	 * stores it when it has a base directory, indexes new ones and registers real-time tails.
	 * IllegalArgumentException is rethrown as is, other runtime exceptions are rethrown, and
	 * checked ones are wrapped in IllegalStateException, so run() can catch them per directory.
	 */
	@SuppressWarnings("unchecked")
	private void processDirectory(String dirPath, IOFileFilter filter, Boolean noExclusions)
	throws ThreadInterruptedException {
		long startTime = System.currentTimeMillis();
		
		boolean sampling = true;
		Vector<FileType> fileTypes = MatchFileTypes.getInstance().getFileTypes();
		Map<String, FileType> fileTypesMap = new HashMap<String,FileType>();

		for (FileType fileType : fileTypes) {
			fileTypesMap.put(fileType.getName(), fileType);
		}

		// Checked before any file walk, so a run already told to stop does no listing work.
		if (!keeprunning){
			inventorylogger.debug("keeprunning is false, return from processDirectory");
			return;
		}
		
		File file = null;
		Iterator<File> iter = null;
		FileEntity fileEntity = null;
		FileType fileType = null;

		try {
			final long startTimeList = System.currentTimeMillis();
			iter = null;
			
			// In tfamlRun mode every file is walked with no extension filter and default
			// recursion, bypassing the age, ignore and pattern rules of filter and the dirFilter
			// loop guard.
			if (Properties.tfamlRun) {
				iter = FileUtils.iterateFiles(new File(dirPath), null, true);
			} else {
				iter = FileUtils.iterateFiles(new File(dirPath), filter, dirFilter);
			}
			
			final long endTimeList = System.currentTimeMillis();
			
			inventorylogger.debug("Time taken to get list of files in milliseconds : " + (endTimeList - startTimeList) + " for : "+ dirPath);

			while (iter.hasNext()) {
				
				boolean isNewFile = false;
				
				file = iter.next();

				//if the parent thread is interrupted
				if (!keeprunning){
					inventorylogger.debug("keeprunning is false, return from processDirectory");
					return;
				}

				// Names matching core_.*_stack as a whole are skipped before any store lookup.
				if (file.getName().matches("core_.*_stack")){
					inventorylogger.debug("Ignoring TFA Stack File : "+file.getAbsolutePath());
					continue;
				}

				final long startTimeEntity = System.currentTimeMillis();
				
				inventorylogger.debug("Looking up file in BDb : "+file.getAbsolutePath());
				
				fileEntity = new FileEntityDA().pIdx.get(file.getAbsolutePath());

				final long endTimeEntity = System.currentTimeMillis();
				
				inventorylogger.debug("Time taken to look up file in bdb in milliseconds : " + (endTimeEntity - startTimeEntity) + " for : "+ file.getAbsolutePath());
				
				ScanFileEntityDA da = new ScanFileEntityDA();

				// For a known file, a stored size of 0 skips it before updateFromFile, so its
				// record is not refreshed on this pass.
				if (fileEntity != null) {

					//if file size is 0 then continue
					if (fileEntity.getFileSize() == 0){
						continue;
					}


					//this file is being added or updated to tfa inventory
					if (fileEntity.isRealTimeTail()) {

						//check if it already exists in TFA store
						ScanFileEntity scanfileEntity =  da.pIdx.get(fileEntity.getFileName());
						// Registration is keyed by file name; an existing ScanFileEntity is left
						// alone, so isNewAlertLog turns true only for tails seen for the first
						// time.
						if (scanfileEntity == null){
							scanfileEntity = new ScanFileEntity(fileEntity.getFileName());
							scanfileEntity.store(da);
							isNewAlertLog = true;
						}
					}

					// Attributes use_df_only and keep_header_lines are copied from the current
					// type definition on every pass. A stored date pattern is cleared when the
					// type lists patterns and none equals it, so sampling detects a fresh one; a
					// type with an empty pattern list keeps the stored pattern.
					if (fileEntity.getType() != null){
						fileType = fileTypesMap.get(fileEntity.getType());
						//can be null for file types which do not have scan_only attributes
						if (fileType != null){
							//set the new attributes
							fileEntity.setUseDfOnly(fileType.isUseDfOnly());
							fileEntity.setKeepHeaderLines(fileType.getKeepHeaderLines());
							inventorylogger.debug("Set New Attributes : "+fileEntity.getFileName()+
									" use_df_only: "+fileEntity.isUseDfOnly()+
									" keep_header_lines: "+fileEntity.getKeepHeaderLines());

							//reset the datepattern if not present in new filetype definition
							if (fileEntity.getDatePattern() != null){
								if (fileType.getDatePatterns().size()>0){
									if (!fileType.getDatePatterns().contains(fileEntity.getDatePattern())){
										inventorylogger.debug("Old datepattern : "+fileEntity.getFileName()+ fileEntity.getDatePattern());
										fileEntity.setDatePattern(null);
										inventorylogger.debug("Set New datepattern : "+fileEntity.getFileName()+ 
												fileEntity.getDatePattern());
									}
								}
							}
						}
					}else{
						//COMPONENT NULL 
						fileEntity.setComponent("NULL");
					}
					inventorylogger.debug("Updating file in TFA: " + file.getAbsolutePath());
					// The refresh from disk happens after the attribute update so both changes go
					// out in the single store below.
					fileEntity.updateFromFile(file);
				}

				// Marks files kept despite non-text content; such files skip line counting and
				// timestamp sampling later.
				boolean asciiTestFailed = false;

				//fileEntity does not exist, so create a new one
				if (fileEntity == null) {

					//dont bother about files of size 0
					if (!file.exists() || file.length() == 0)
						continue;

					//trc.gz and evtx files can fail ascii check
					if (file.getName().endsWith(".trc.gz") || 
							file.getName().endsWith(".evtx") )
						asciiTestFailed = true;

					//ignore ASCII check for trc, log, trm and trw
					else if (!(file.getName().endsWith(".trc") ||
							file.getName().endsWith(".log")||
							file.getName().endsWith(".trm")||
							file.getName().endsWith(".trw"))){
						// check ascii
						try {
							// New files ending .trc.gz or .evtx are accepted unchecked but
							// flagged; .trc, .log, .trm and .trw skip the check; any other name
							// must pass FileHelper.isAsciiText or is dropped, unless the
							// directory's noexclusions policy keeps it flagged.
							if (!FileHelper.isAsciiText(file.getAbsolutePath())) {
								//if collection policy is set to noexclusions then allow file to inventory
								if (noExclusions){
									inventorylogger.info("This file failed ASCII test : "+file.getAbsolutePath() + " but will be inventoried because the collection policy of its parent directory is set to noexclusions");
									asciiTestFailed = true;
								}else{
									continue;
								}
							}
						} catch (IOException e1) {
							// A read error during the ASCII check drops the file from this pass.
							e1.printStackTrace();
							continue;
						}
					}

					inventorylogger.debug("Adding new file to TFA: " + file.getAbsolutePath());

					fileEntity = new FileEntity(file);
					isNewFile = true;
				}

				// Checked after the entity is prepared but before type detection or storage, so
				// the current file is not written.
				if (Thread.currentThread().isInterrupted()) {
					inventorylogger.info("InventoryThread interrupted while iterating files.");
					return;
				}

				final long startTimeSetFileType = System.currentTimeMillis();
				
				// Only untyped entities get type detection, so existing types persist across runs.
				if (fileEntity.getType() == null) {
					fileEntity.setFileType();
				}
				
				final long EndTimeSetFileType = System.currentTimeMillis();
				
				// Timing excludes the store lookup, covering just type detection.
				inventorylogger.debug("Time taken to set file type in milliseconds : " + (EndTimeSetFileType - startTimeSetFileType) + " for : "+ file.getAbsolutePath(), 4);

				inventorylogger.debug("Done Setting file type for entry : " + file.getAbsolutePath());

				//flag to indicate whether this file needs sampling or it needs must inventory
				boolean sampleFile_DAILY = true;

				// Sampling and the core-component check both need a resolved type; untyped files
				// go straight to storage.
				if (fileEntity.getType() != null && sampling) {

					if (Properties.samplingEnabled){

						boolean needSampling = false;
						
						fileType = fileTypesMap.get(fileEntity.getType());

						if (fileType != null){
							if (null != fileType.getInventoryAction() && fileType.getInventoryAction().equalsIgnoreCase("SAMPLE"))
								needSampling = true;
						}
						
						//try counting number of lines for this file to decide if it needs to be sampled or not
						try{
							// A stored non-zero line count is reused and only 0 triggers a
							// recount. A count of -1 marks the file unfit for sampling; a count
							// failure is logged and leaves sampling on.
							if (!asciiTestFailed){
								int numberOfLines = fileEntity.getNumberOfLines(); 
								if (numberOfLines == 0){
									numberOfLines = FileList.countLines(file.getPath());
									fileEntity.setNumberOfLines(numberOfLines);
								}
								
								if (numberOfLines == -1){
									sampleFile_DAILY = false;
									inventorylogger.info("File "+fileEntity.getFileName()+" is not fit for sampling");             
								}
							}
						} catch (IOException e){
							inventorylogger.info("Cannot count lines for file "+file.getPath());
							e.printStackTrace();
						}

						// All three gates are needed: a SAMPLE action, a line count other than -1
						// and content that passed the ASCII test.
						if (needSampling && sampleFile_DAILY
								&& !asciiTestFailed) {

							inventorylogger.debug("Sampling file : "+fileEntity.getFileName());

							final long startTimeFirstTimestamp = System.currentTimeMillis();
							fileEntity.lookForFirstTimestamp(false);
							final long endTimeFirstTimestamp = System.currentTimeMillis();

							inventorylogger
							.debug("Done looking for first timestamp : "
									+ fileEntity.getFirstTime());

							// The brute-force retry is skipped for use_df_only types, which keep
							// only what their own date pattern finds.
							if (fileEntity.getFirstTime() == null && fileEntity.getDatePattern()!=null && !fileEntity.isUseDfOnly()){
								inventorylogger.info("Could not find first time stamp for "+fileEntity.getFileName()+" with date pattern : "+fileEntity.getDatePattern());
								fileEntity.lookForFirstTimestamp(true);
							}

							// With use_df_only set, a missing first timestamp is only logged; the
							// entity is stored without one.
							if (fileEntity.getFirstTime() == null && fileEntity.isUseDfOnly() && fileEntity.getDatePattern()!=null ){
								inventorylogger.info("Could not find first time stamp for "+fileEntity.getFileName()+" with date pattern : "+fileEntity.getDatePattern()+"in file_type_patterns");
								inventorylogger.info("use_df_only is set to true and hence will not set first time stamp");
							}

							Date firstTimeStamp = fileEntity.getFirstTime();
							Date lastTimeStamp = null;

							// The last-timestamp search runs only once a first timestamp exists,
							// with the same brute-force retry rule.
							if (firstTimeStamp != null) {
								inventorylogger
								.debug("Started looking for lastTimestamp : "
										+ (System.currentTimeMillis() / 1000));

								final long startTimeLastTimestamp = System.currentTimeMillis();
								fileEntity.setLastTimestamp(false);
								final long endTimeLastTimestamp = System.currentTimeMillis();

								lastTimeStamp = fileEntity.getLastTime();

								inventorylogger
								.debug("Done looking for lastTimestamp : "
										+ lastTimeStamp + " "+ (System.currentTimeMillis() / 1000));

								if (fileEntity.getLastTime() == null && fileEntity.getDatePattern()!=null && !fileEntity.isUseDfOnly()){
									inventorylogger.info("Could not find last time stamp for "+fileEntity.getFileName()+" with date pattern : "+fileEntity.getDatePattern());
									fileEntity.setLastTimestamp(true);
								} 

								inventorylogger
								.debug("Time taken to get firstTimestamp in milliseconds : "+(endTimeFirstTimestamp - startTimeFirstTimestamp)+
										" Time taken to get lastTimestamp in milliseconds : "+(endTimeLastTimestamp - startTimeLastTimestamp)
										+" for file : "+fileEntity.getFileName(), 4);
							}else{
								inventorylogger.info("Could not find first time stamp for "+fileEntity.getFileName()+" after bruteforce");
							}

							if (fileEntity.getLastTime() == null && fileEntity.isUseDfOnly() && fileEntity.getDatePattern()!=null){
								inventorylogger.info("Could not find last time stamp for "+fileEntity.getFileName()+" with date pattern : "+fileEntity.getDatePattern()+"in file_type_patterns");
								inventorylogger.info("use_df_only is set to true and hence will not set last time stamp");
							}
						}
						
					}
					// Only new files are tagged, and only for components RDBMS, ASM, ASMPROXY or
					// CRS in any case; because this sits inside the typed branch, untyped new
					// files are never tagged.
					if (isNewFile && (fileEntity.getComponent() != null))  {
						String component = fileEntity.getComponent();
						if(component.equalsIgnoreCase("RDBMS") 
							|| component.equalsIgnoreCase("ASM") 
							|| component.equalsIgnoreCase("ASMPROXY") 
							|| component.equalsIgnoreCase("CRS"))
						{
							fileEntity.setIsCore(); //set true if it is in isCore category
						}
					}
					inventorylogger.debug("Storing Entity: " + fileEntity.getFileName());
				}

				final long startTimeStoreInDB = System.currentTimeMillis();
				
				// Enter the inventory file to the database if directory
				// mapping is not null
				if (fileEntity.getBaseDirectory() != null) {
					fileEntity.store();
					// A metadata document is built by string concatenation. For short name
					// alert.log, path /x/alert.log and type T it reads {"data_type":
					// "file","source_file": "alert.log","source_path": "/x/alert.log","file_type":
					// "T"}; untyped files get "NULL". Each record is committed at once.
					if (isNewFile && Global.indexInventory) {
						inventorylogger
						.debug("Indexing new file " + file.getAbsolutePath());
						//add it to the lucene index
						String jsonDoc = "{\"data_type\": \"file\","
								+ "\"source_file\": \""
								+ fileEntity.getShortName()
								+ "\","
								+ "\"source_path\": \""
								+ fileEntity.getFileName();
						if (fileEntity.getType() != null) {
							jsonDoc += "\",\"file_type\": \""
									+ fileEntity.getType() + "\"}";
						} else {
							jsonDoc += "\",\"file_type\": \"NULL\"}";
						}
						try {
							IndexGlobals.metadataIndexer
							.indexRecord(jsonDoc);
							IndexGlobals.metadataIndexer.commit();
						} catch (CorruptIndexException e) {
							// Corruption flags the index for repair and drops the shared indexer,
							// so run() rebuilds it on its next start when indexing is on.
							Global.fixIndexCorruption = true;
							IndexGlobals.metadataIndexer = null;
							inventorylogger
							.error("CorruptIndexException: Failed to add document to the index");
							e.printStackTrace();
						}
					}

					//this is a real tail and needs to be added to rtscan
					if (fileEntity.isRealTimeTail()){
						// New files reach real-time registration only here, after they are stored;
						// existing ones were registered before the refresh.
						ScanFileEntity scanfileEntity =  da.pIdx.get(fileEntity.getFileName());
						if (scanfileEntity == null){
							scanfileEntity = new ScanFileEntity(fileEntity.getFileName());
							scanfileEntity.store(da);
							isNewAlertLog = true;
						}
					}
				} else {
					inventorylogger.info("Directory Mapping is null for file: "
							+ fileEntity.getFileName()
							+ ". Not adding to TFA");
				}
				final long endTimeStoreInDB = System.currentTimeMillis();
				inventorylogger.debug("Time taken to store file entity in BDb in milliseconds : " + (endTimeStoreInDB - startTimeStoreInDB) + " for : "+ fileEntity.getFileName(), 4);

			}

			// Special-name files are excluded by createFilter, so they get their own walk once the
			// main loop finishes.
			processSpecialFiles(dirPath);

			long endTime = System.currentTimeMillis();

			inventorylogger.debug("Time taken to process directory in seconds : " + ((endTime - startTime) / 1000) + " for : "+ dirPath, 4);

		} catch (IllegalArgumentException e) {
			// Rethrowing lets run() skip setting the directory's last inventory time, so the next
			// run's age filter covers the same files again.
			inventorylogger.debug("Caught Exception "  + e.getMessage() + " in processing directory : "+dirPath);
			throw e;
		} catch (Exception e1) {
			e1.printStackTrace();
			// Runtime exceptions pass through unchanged; checked ones are wrapped so the method
			// only declares ThreadInterruptedException.
			if (e1 instanceof RuntimeException) {
				throw (RuntimeException) e1;
			}
			throw new IllegalStateException(e1);
		}

	}

	// completion signals from FileProcessorThread workers
	private LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
	// set by a worker that dies, so the directory's inventory time is not advanced
	private volatile boolean workerFailed = false;
	/**
	 * Read once when the manager is built, so a changed setting applies only to managers created
	 * afterwards.
	 */
	int thread_pool_size = Global.getThreadPoolSizeForInventory(); 
	/**
	 * numWorkers counts started workers whose completion has not been taken from queue yet; count
	 * only numbers worker thread names and keeps growing across directories.
	 */
	int numWorkers = 0;
	int count = 0;
	int numProcessedDirs = 0;

	/**
	 * Invokes parallel inventory.
	 * 
	 * @param directory
	 * @param ageOfLogs age of the logs to list, in minutes
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InterruptedException
	 */

	private void processDirectoryFilesInParallel(TFADirectory directory, long ageOfLogs) 
	throws FileNotFoundException, IOException, InterruptedException {

		Vector<FileType> fileTypes = MatchFileTypes.getInstance().getFileTypes();
		Map<String, FileType> fileTypesMap = new HashMap<String, FileType>();

		for (FileType fileType : fileTypes) {
			fileTypesMap.put(fileType.getName(), fileType);
		}

		BufferedReader reader = null;
		String baseDirectory = directory.getDirectoryPath();

		if (Global.offlineMode) {
			inventorylogger.error("Creating filelist for "+baseDirectory);
		}

		final long startTimeFileList = System.currentTimeMillis();
		// Cleared per directory so a failure in an earlier directory does not fail this one.
		workerFailed = false;
		// The file list is a file with one path per line, limited by ageOfLogs minutes; it is
		// deleted in the finally block.
		File fileList = FileList.createFileList(baseDirectory, ageOfLogs);
		final long endTimeFileList = System.currentTimeMillis();

		inventorylogger.debug("Length of the FileList : "+fileList.length());

		if (Global.offlineMode) {
			inventorylogger.error("Time taken in seconds to create filelist for : "+baseDirectory+
					" is : "+ (endTimeFileList - startTimeFileList)/1000);
		}
		
		// A noexclusions policy makes every worker skip the ignore-file and ignore-extension lists
		// and keep non-ASCII files.
		boolean noExclusions = false;
		
		//do not perform ignoreFiles and ignoreExtensions checks if this directory has collection policy set as noexclusions
		if (directory.collectionPolicy!=null && directory.collectionPolicy.equals("noexclusions")){
			inventorylogger.info("Not performing ignoreFiles and ignoreExtensions checks on this directory : "+baseDirectory+" because its collection policy is set to : "+directory.collectionPolicy);
			noExclusions = true;
		}
		
		try {
			reader = new BufferedReader(new FileReader(fileList));
			String line = null;

			while ((line = reader.readLine()) != null) {
				
				boolean skipFile = false;
				// Inventory patterns act as an include list here: a trimmed line is kept only if
				// some pattern matches it whole, case-insensitively, and otherwise it is skipped;
				// the patterns are recompiled for each line.
				List<String> dirInvPatterns = directory.getInvPatterns();
				if (dirInvPatterns!=null){
					inventorylogger.debug("Size of dirInvPatterns : "+dirInvPatterns.size());
				}else{
					inventorylogger.debug("dirInvPatterns is null");
				}
				
				if (dirInvPatterns != null && dirInvPatterns.size() > 0) {
					Pattern[] pats = new Pattern[dirInvPatterns.size()];
					int pos = 0, pat_flags = Pattern.CASE_INSENSITIVE;
					for (String p : dirInvPatterns) {
						pats[pos++] = Pattern.compile(p, pat_flags);
					}
					String lineTrimmed = line.trim();
					for (Pattern pat : pats) {   // whether a match was found
						if (pat.matcher(lineTrimmed).matches()) {
							skipFile = true;
							break;
						}
					}
					if (!skipFile) {
						continue; // skip this file
					}
				}

				// Throttle trace with a pool size of 3: lines one to three start workers, and at
				// the third numWorkers reaches 3, so the loop blocks until one worker posts, then
				// drops to 2; the fourth line raises it to 3 again and blocks again. This keeps at
				// most thread_pool_size workers alive.
				numWorkers++;
				count++;

				if (numWorkers <= thread_pool_size) {
					inventorylogger.debug("Started new FileProcessorThread : "+ line);
					new FileProcessorThread("Thr " + count, line, fileTypesMap, noExclusions).start();
				}

				if (numWorkers == thread_pool_size) {
					inventorylogger.debug("Limit reached for files, waiting for threads to be free... ");
					String queueForDirectories = "";
					do {
						// Polls in one-second steps only to log progress; the loop ends once any
						// worker's name arrives.
						queueForDirectories = queue.poll(1, TimeUnit.SECONDS);
						inventorylogger.debug("Output from queueForFiles : "+queueForDirectories);
					} while (queueForDirectories == null);
					numWorkers--;
				}
			}
			inventorylogger.debug("numWorkers : "+numWorkers+ " count : "+count);
			// Drains the posts of the last workers so no worker for this directory is still
			// running when the method returns.
			while (numWorkers > 0) {
				String queueForFiles = "";
				do {
					queueForFiles = queue.poll(1, TimeUnit.SECONDS);
					inventorylogger.debug("Output from queueForFiles : "+queueForFiles);
				} while (queueForFiles == null);
				numWorkers--;
			}
			// The exception reaches run()'s RuntimeException handler, so this directory's last
			// inventory time is not advanced and the next run lists the same age window again.
			if (workerFailed)
				throw new IllegalStateException("A file of " + baseDirectory + " was not inventoried");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e){
			e.printStackTrace();
			throw e;
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The reader is closed before the list file is deleted, on success or failure.
			if (reader != null)
				reader.close();
			if (null != fileList)
				fileList.delete();
		}
	}

	/**
	 * Forwards an inventory request to every other known TFA host: each gets one line over a fresh
	 * SSL socket, which is closed right after. Hosts are read through a read-uncommitted cursor.
	 */
	private void runRemote(String args) {
		SSLSocket tfaSocket = null;
		PrintWriter out = null;
		String localTFAName = new Host().getHostname();
		EntityCursor<TFAHost> cursor = null;
		String host = null;

		//use READ_UNCOMMITTED to allow write on db
		CursorConfig config = new CursorConfig();
		config.setReadUncommitted(true);

		try {

			cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, config);
			// For local host nodeA and args X the line sent is nodeA:runinventory:X; with empty
			// args it ends in the colon.
			String localport = localTFAName+":runinventory:"+args;
			//send to all known TFAHosts

			for (TFAHost tfahost : cursor) {
				host = tfahost.getHostname();
				TFACLogger.inventorylogger.debug("I AM : "+localTFAName+"TFAHOST is : "+host);
				//do not send msg to itself
				if (!host.equalsIgnoreCase(localTFAName)) {
					TFACLogger.inventorylogger.debug("Making Socket connection to :"+host);

					String trustStore = Properties.trustStore;
					tfaSocket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), trustStore, Properties.trustStorePassword);
					// A host whose secure connection cannot be made is skipped and the loop
					// continues.
					if (tfaSocket == null) {
						continue;
					}
					out = new PrintWriter(tfaSocket.getOutputStream(),true);
					out.println(localport);	
					if (!tfaSocket.isClosed()) {
						tfaSocket.close();
						tfaSocket = null;
					}
				} else {
					TFACLogger.inventorylogger.debug("Not sending Zip Request to myself - I am : "+tfahost.getHostname());
				}
			}
		} catch (UnknownHostException e) {
			// Both catches sit outside the loop, so an I/O failure on one host ends forwarding to
			// all hosts after it.
			TFACLogger.inventorylogger.info("Don't know about host: "+host);
		} catch (IOException e) {
			TFACLogger.inventorylogger.info("Couldn't get I/O for the connection to Host : "+ host);
			e.printStackTrace();
		} finally	{
			try {
				// Any failure closing the cursor, including a null cursor when it could not be
				// opened, is swallowed.
				cursor.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Volatile so another thread can stop this run: a newer run clears it when it takes over, and
	 * run() clears it on interrupt. It is polled in run(), processDirectory and
	 * processSpecialFiles, but not by FileProcessorThread workers.
	 */
	public volatile boolean keeprunning = true;
	
	/**
	 * Runs one inventory request: prepares the metadata index, parses arguments, claims or waits
	 * for the host's InventoryRun record, inventories the chosen directories, writes the
	 * inventory.xml skeleton, and finally marks the action and run record complete and starts or
	 * extends real-time scanning for new alert logs.
	 */
	@Override
	public void run(){
		
		long startTime = System.currentTimeMillis() / 1000;
		
		String SrNum = Properties.getSrOrBugNum();
		
		//create metadata indexer also to support tfactl search
		try {
			// The metadata indexer is created once and shared. On non-CELL nodes an index with
			// zero file documents, or none at all, triggers a full dump of the store into Lucene
			// through the shared dump queue.
			String indexDirectoryMetadata = Properties.outputDir + File.separator + "index_metadata";
			if (IndexGlobals.metadataIndexer == null && Global.indexInventory) {
				TFAIndexer.setMDInstance(Properties.tfaHome, indexDirectoryMetadata);
			}
			if (Global.indexInventory && !Properties.nodeType.equalsIgnoreCase("CELL")) {
				int numHits = 0;
				String queryString = "{\"data_type\": \"file\"}";
				File indexFile = new File(indexDirectoryMetadata);
				if (indexFile.exists()) {
					try {
						numHits = new TFAIndexSearcher(Properties.tfaHome,indexDirectoryMetadata).getSearchHits(queryString);
					} catch (IndexNotFoundException e) {
						inventorylogger.info("Metadata index not existed");
					}
				} else {
					inventorylogger.info("Metadata index not found");
				}
				inventorylogger.debug("Found " + numHits + " inventory documents in Lucene Index");
				if (numHits == 0) {
	                inventorylogger.info("Initial inventory dump to lucene started");
	                DumpInventoryXMLThread dumpInventoryThread = new DumpInventoryXMLThread();
	                if (dumpXmlQueue.offer(dumpInventoryThread)) {
	                    dumpInventoryThread.start();
	                }
				}
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		
		// Arguments starting with -c or -c: are forwarded to peer hosts after every -c: and -c is
		// removed; so -c:<components>... becomes <components>..., which is both forwarded and
		// parsed locally as the component list.
		String actionArguments = callingAction.getActionRequestArgs();
		inventorylogger.debug("Inventory run arguments - "+actionArguments);

		List<ComponentEntity> componentEntities = new ArrayList<>();
		if (null != actionArguments) {
			actionArguments = actionArguments.trim();
			if (actionArguments.startsWith("-c:")||actionArguments.equals("-c")) {
				actionArguments = actionArguments.replace("-c:", "");
				actionArguments = actionArguments.replace("-c", "");
				TFACLogger.inventorylogger.info("Arguments to remote run - "+actionArguments);
				
				runRemote(actionArguments);
			}
			if (actionArguments.startsWith("<components>")) {
				
				componentEntities = StringUtil.parseXmlString(actionArguments);
			}
		}
		
		inventorylogger.info("Components to inventory - "+componentEntities);
		
		Host host = new Host();
		InventoryRun tmr = null;
		boolean checkforPreviousInv = false;
		// The lock is on this instance only, so it does not stop two managers from creating the
		// same host record at once.
		synchronized(this) {
			tmr = new InventoryRunDA().pIdx.get(host.getHostname());
			if (tmr == null) {
				inventorylogger.debug("Creating new inventory Run Object");
				tmr = new InventoryRun(host.getHostname());
				tmr.store();
			}
		}
		// When the run record is free, isInvRunAvailable claims it for this run; otherwise one of
		// the three busy cases below applies.
		if (tmr.isInvRunAvailable()) {
			inventorylogger.debug("Updated inventory Run Object to RUNNING");
		} 
		else {
			inventorylogger.info("Inventory is already running with arguments : "+ tmr.getInvComponents());
			
			boolean currentActionArgsNull = false;
			boolean existingActionArgsNull = false;
			
			
			// Null and blank argument strings are treated alike, meaning a complete inventory with
			// no component selection.
			if (tmr.getArguments() == null || tmr.getArguments().trim().equals("")) {
				existingActionArgsNull = true;
			}
			if (actionArguments == null || actionArguments.trim().equals("")){
				currentActionArgsNull = true;
			}
			
			// Two complete inventories at once is a duplicate: this request fails and the running
			// one continues.
			if (existingActionArgsNull && currentActionArgsNull) {
				
				inventorylogger.info("Duplicate Inventory run");
				callingAction.setActionFailed("Duplicate run");
				callingAction.store();
				return;
			}
			
			//a running complete inventory is interrupted in favour of a specific one
			if (existingActionArgsNull && !currentActionArgsNull) {
				// A running complete inventory yields to a specific one: the old run record is
				// marked INTERRUPTED, the old manager's keeprunning is cleared and its action
				// failed, and this thread joins the old inventory thread before continuing.
				inventorylogger.info("Interrupting Previous Inventory");
				tmr.setStatusFailed("INTERRUPTED");
				tmr.store();
				inventorylogger.debug("Calling interrupt on Inventory Thread");
				if (Global.inventoryManagerThread != null) {
					inventorylogger.debug("inventoryManagerThread Args: "+Global.inventoryManagerThread.callingAction.getActionRequestArgs());
					Global.inventoryManagerThread.keeprunning = false;
					Global.inventoryManagerThread.callingAction.setActionFailed("Interrupted");
					Global.inventoryManagerThread.callingAction.store();
					Global.inventoryManagerThread = null;
					tmr.setStatusFailed("INTERRUPTED");
					tmr.store();
					Global.inventoryAborted = true;
					try {
						Global.inventoryThread.join();
					} catch(Exception e) {
						inventorylogger.debug("Calling interrupt on Thread exception : ");
						e.printStackTrace();
					}
					Global.inventoryThread = null;
				}
			} else {
				// Any other overlap waits for the running inventory to finish.
				inventorylogger.info("Waiting for previous inventory to complete");
				checkforPreviousInv = true;
			}
		}

		if (checkforPreviousInv) {
			// Polls every five seconds; an interrupt during sleep is logged and the loop keeps
			// waiting.
			while (true) {
				if (tmr.isInvRunAvailable()) {
					inventorylogger.debug("Out of while loop, run inventory completed");

					boolean needToCheck = false;

					// Once free, a component-based wait re-parses its own arguments, and an empty
					// argument string is treated as a duplicate that releases the record just
					// claimed.
					if (dirList == null && !tmr.getArguments().equals("dirSpecific")) {
						inventorylogger.debug("Current Inventory Arguments changed to" + actionArguments);
						if (actionArguments != null && actionArguments.length() > 0) {
							componentEntities = StringUtil.parseXmlString(actionArguments);
						}
						needToCheck = true;
					}

					if (needToCheck == true) {
						if (actionArguments.equals("")) {
							callingAction.setActionFailed("Duplicate run");
							callingAction.store();
							// isInvRunAvailable marked the run RUNNING: release it.
							tmr.setStatusComplete();
							tmr.store();
							return;
						} else {
							break;
						}
					} else {
						break;
					}
				}

				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					inventorylogger.debug("InterruptedException in sleep thread while waiting to check invrun status");
				}
			}
		}

		// Stored before any work so a later request sees what this run is inventorying.
		tmr.setArguments(actionArguments);
		tmr.store();

		callingAction.setActionStatus("RUNNING");
		callingAction.store();

		try{
			
			// The exception goes to the outer catch, which fails the action and marks the run
			// record EXCEPTION.
			if (Properties.isSupportMode() && SrNum == null) {
				throw new Exception("You must supply an SR Number when you're in Support Mode");
			}

			inventorylogger.debug("dirList - " + dirList);
			TFADirectoryDA tfaDA = new TFADirectoryDA();

			// An explicit list is processed path by path; keeprunning is checked between paths.
			if (dirList != null) {

				for (String directoryPath : dirList) {
					if (!keeprunning) {
						inventorylogger.debug("keeprunning is false, exit from run()");
						return;
					}
					//standalone inventory by directory
					inventoryByDirectory(directoryPath, false);
				}

			} else {

				try {
					// Component selection reads the components secondary index keyed by
					// upper-cased component name and merges the results into one set so a
					// directory listed under two components is inventoried once.
					PrimaryIndex<String, TFADirectory> pIdx = DbManager.getInstance().getAllEntities(TFADirectory.class);
					Set<TFADirectory> dedupedDirListFromArgList = new HashSet<TFADirectory>();
					inventorylogger.debug("Components count - " + componentEntities.size());
					if (componentEntities.size() != 0){
						SecondaryIndex<String, String, TFADirectory> secIdx = DbManager.getInstance().getEntityStore().getSecondaryIndex(pIdx, String.class, "components");
						EntityCursor<TFADirectory> dcursor = null;
						for (ComponentEntity componentEntity : componentEntities) {
							String component = componentEntity.getComponent();
							inventorylogger.debug("Component to Collect : " + component);
							// Upper-casing the requested component matches the stored keys
							// whatever case the request used.
							EntityIndex<String, TFADirectory> index = secIdx.subIndex(component.toUpperCase());
							dcursor = index.entities();
							inventorylogger.debug("Directories count for " + component + " - " + index.count());
							List<TFADirectory> dirListFromString = new ArrayList<TFADirectory>();
							try {
								for (TFADirectory directory : dcursor) {
									inventorylogger.debug("Adding Directory to list for INV : " + directory.getDirectoryPath());
									dirListFromString.add(directory);
								}
								dcursor.close();
								dcursor = null;
							} catch (Exception e) {
								inventorylogger.info("Exception while reading TFA Directories : " +
										e.getMessage());
								e.printStackTrace();
							} finally {
								if (null != dcursor) {
									dcursor.close();
									dcursor = null;
								}
							}

							// A directory is added unless already collected or it fails the
							// sub-component check. Example: request database=DB1 with no instance,
							// directory database=db1 and instance=i1: the database match sets the
							// flag and stops the scan, so it is kept. Request database=DB1 and
							// instance=I2 with the same directory: database matches but instance
							// differs, so it is dropped.
							for (TFADirectory directory : dirListFromString) {
								boolean flag = true;
								if (dedupedDirListFromArgList.contains(directory)) {
									flag = false;
								}
								Map<String, String> subMap = componentEntity.getSubComponents();
								if ((subMap != null) && (subMap.size() > 0) && flag) {
									Map<String, String> subDirMap = directory.getSubComponentByComponent(component);
									if ((subDirMap != null) && (subDirMap.size() > 0)) {
										for (Map.Entry<String, String> subEntry : subDirMap.entrySet()) {
											String subDirKey = subEntry.getKey();
											String subDirValue = subEntry.getValue(); 
											// Keys other than a lone database must appear in the
											// request with an equal value, ignoring case; a
											// missing or different value clears the flag.
											if (subDirKey.equals("database") && (!subMap.containsKey("instance"))) {
												// a matching database alone is enough when no instance is requested
												if (subMap.containsKey(subDirKey)) {
													if (subMap.get(subDirKey).equalsIgnoreCase(subDirValue)) {
														flag = true;
														break;
													}
												}
											} else {
												if (subMap.containsKey(subDirKey)) {
													if (subMap.get(subDirKey).equalsIgnoreCase(subDirValue)) {
														continue;
													} else {
														flag = false;
													}	
												} else {
													flag = false;
												}
											}
										}
									}
								}
								if (flag) {
									dedupedDirListFromArgList.add(directory);
								}
							}
						}
						// Sorting gives removeSubDirectories the order it walks, so nested
						// directories are dropped and their files are inventoried through the
						// parent.
						List<TFADirectory> finalDirs = new ArrayList<TFADirectory>(dedupedDirListFromArgList);
						Collections.sort(finalDirs);
						Object[] directoryArray = finalDirs.toArray();
						finalDirs = removeSubDirectories(directoryArray, finalDirs);
						for (TFADirectory dir : finalDirs) {
							String directoryPath = dir.getDirectoryPath();
							File fileInputDir = new File(directoryPath);
							// Directories gone from disk are removed through TFADirectoryManager
							// and skipped.
							if (!fileInputDir.exists()) {
								String errMsg = TFADirectoryManager.removeDirectory(directoryPath, null, true);
								inventorylogger.debug("Deleting non existing directory " + directoryPath + " from store " + errMsg);
								continue;
							}
							inventorylogger.info("Directory to process: " + directoryPath + " with component : " + dir.getComponents() + " lastInventory : " + dir.lastInventoryTime);
							if (!keeprunning) {
								inventorylogger.debug("keeprunning is false, exit from run()");
								return;
							}
							//Check if the parent thread is interrupted.
							if (Thread.currentThread().isInterrupted()) {
								inventorylogger.info("InventoryThread received an interrupt signal.");
								keeprunning = false;
								break;
							}
							try {
								// Above the file-count switch the directory goes to the parallel
								// path; otherwise it is filtered and processed serially.
								long dirCount = FileList.countFilesInDirectory(dir.getDirectoryPath());
								inventorylogger.debug("Directory files count - "+dirCount);
								inventorylogger.debug("FileCount limit to switch to parallel run - "+Global.getFileCountInventorySwitch());
								if (dirCount > Global.getFileCountInventorySwitch()) {
									Date lastInvTime = dir.getLastInventoryTime();
									// minutes since last inventory, at most one week
									long minutes = 7 * 24 * 60;
									// Minutes since the last inventory, capped at one week. Last
									// inventory 90 minutes ago gives 90; ten days ago gives 14400,
									// capped to 10080; no last time also gives 10080.
									if (lastInvTime != null) {
										Calendar calendar = Calendar.getInstance();
										minutes = (calendar.getTimeInMillis()/TFAInventoryManager.MINUTE_MILLIS) - (lastInvTime.getTime()/TFAInventoryManager.MINUTE_MILLIS);
										if (minutes > (7 * 24 * 60)) { 
											minutes = 7 * 24 * 60;
										}
									}
									inventorylogger.info("Thread Pool Size: "+thread_pool_size);
									processDirectoryFilesInParallel(dir, minutes);
								} else {
									filterAndProcess(dir);
								}
								// Reached only when processing returned normally, so a failed
								// directory keeps its old time and is covered again next run.
								dir.setLastInventoryTime();
								dir.store();
							} catch (ThreadInterruptedException e) {
								inventorylogger.debug("InventoryThread received ThreadInterruptException while trying to process directory.", 2);
								keeprunning = false;
								e.printStackTrace();
								return;
							} catch (RuntimeException e) {
								inventorylogger.error("Exception in process directory " + directoryPath);
								e.printStackTrace();
							}
						}
					} else {
						// Without requested components, every configured mapping is inventoried;
						// directories without stored components first get them rebuilt from the
						// mapping entries.
						List<DirectoryMappingType> dirMapList = DirectoryMappings.getInstance().getDirectories();
						TFADirectory tfaDirectory = null;
						
						for (DirectoryMappingType direcMapType : dirMapList) {
							tfaDirectory = tfaDA.pIdx.get(direcMapType.directoryPath);
							List<String> components = tfaDirectory.getComponents();
							if ((null == components) || (components.size() == 0)) {
								inventorylogger.debug("Component is null for " + tfaDirectory.getDirectoryPath());
								Map<String, String> dirMap = TFADirectoryManager.getDirectoryMapping(tfaDirectory.getDirectoryPath());
								Map<String, String> newSubComp = new HashMap<String, String> ();
								Set<String> keys = dirMap.keySet();
								for (String key : keys) {
									// Values of keys starting comps that contain a colon are split
									// on Properties.TFAARGSEP into a new list; each such key
									// replaces the list, so the last one seen wins.
									if (key.startsWith("comps")) {
										components = new ArrayList<String>();
										if(dirMap.get(key).contains(":")){
											String[] result = dirMap.get(key).split(Properties.TFAARGSEP);
											for (String x : result) {
												components.add(x.trim());
											}
										}
										else{
											components.add(dirMap.get(key).trim());
										}
									}
									// A component value such as RDBMS%database|db1%instance|i1
									// yields sub-components RDBMS|database=db1 and
									// RDBMS|instance=i1; a part without exactly one bar is
									// dropped.
									if (key.startsWith("component") && dirMap.get(key).contains("%") ) {
										String[] subComponents = dirMap.get(key).split("%");
										String component = subComponents[0].trim();
										if (subComponents.length > 1) {
											for (int i =1; i <subComponents.length; i++) {
												String[] subCompAndDb = subComponents[i].trim().split("\\|" );
												if ((subCompAndDb != null) && (subCompAndDb.length == 2)) {
													newSubComp.put(component+"|"+subCompAndDb[0], subCompAndDb[1]);
												}
											}
										}
									}
									// A collectall key sets both the collect-all flag and the
									// collectall collection policy.
									if (key.startsWith("collectall")) {
										tfaDirectory.setCollectAll(true);
										tfaDirectory.setCollectionPolicy("collectall");
									}
								}
								tfaDirectory.setComponents(components);
								if (newSubComp.size() > 0) {
								    tfaDirectory.setSubcomponents(newSubComp);
								}
								tfaDirectory.store();
								inventorylogger.debug("Updated directory : " + tfaDirectory.getDirectoryPath());
								inventorylogger.debug("Database : " + tfaDirectory.database + " Instance : " + tfaDirectory.instance + " component : " + components + " subcomponent : " + newSubComp + " permission : " + tfaDirectory.permission + " owner : " + tfaDirectory.owner);
							}
							// Every mapped directory is added, whether or not its components
							// needed rebuilding.
							dedupedDirListFromArgList.add(tfaDirectory);
						}

						List<TFADirectory> finalDirs = new ArrayList<TFADirectory>(dedupedDirListFromArgList);
						Collections.sort(finalDirs);
						Object[] directoryArray = finalDirs.toArray();
						finalDirs = removeSubDirectories(directoryArray, finalDirs);
						for (TFADirectory dirToBeinv : finalDirs) {
							String directoryPath = dirToBeinv.getDirectoryPath();
							File store = new File(directoryPath);
							if (!store.exists()) {
								String errMsg = TFADirectoryManager.removeDirectory(directoryPath, null, true);
								inventorylogger.debug("Deleting directory " + directoryPath + " from TFA. " + errMsg);
								continue;
							}
							inventorylogger.info("Directory to process: "+ directoryPath + " with component : "+dirToBeinv.getComponents() + " lastInventory : "+dirToBeinv.lastInventoryTime);
							if (!keeprunning) {
								inventorylogger.debug("keeprunning is false, exit from run()");
								return;
							}
							//if the parent thread is interrupted
							if (Thread.currentThread().isInterrupted()) {
								inventorylogger.info("InventoryThread received an interrupt signal.");
								keeprunning = false;
								break;
							}
							try {
								long dirCount = FileList.countFilesInDirectory(dirToBeinv.getDirectoryPath());
								if (dirCount > Global.getFileCountInventorySwitch()) {
									Date lastInvTime = dirToBeinv.getLastInventoryTime();
									// minutes since last inventory, at most one week
									long minutes = 7 * 24 * 60 ;
									if (lastInvTime != null) {
										Calendar calendar = Calendar.getInstance();
										minutes = (calendar.getTimeInMillis()/TFAInventoryManager.MINUTE_MILLIS) - (lastInvTime.getTime()/TFAInventoryManager.MINUTE_MILLIS);
										if (minutes > (7 * 24 * 60)) { 
											minutes = 7 * 24 * 60;
										}
									}
									inventorylogger.info("Process directory files in parallel for "+dirCount+" files");
									inventorylogger.info("FileCount limit to switch Inventory: "+Global.getFileCountInventorySwitch());
									inventorylogger.info("Thread Pool Size: "+thread_pool_size);
									processDirectoryFilesInParallel(dirToBeinv, minutes);
								} else {
									filterAndProcess(dirToBeinv);
								}
								dirToBeinv.setLastInventoryTime();
								dirToBeinv.store();
							} catch (ThreadInterruptedException e) {
								inventorylogger.debug("InventoryThread received ThreadInterruptException while trying to process directory.", 2);
								keeprunning = false;
								e.printStackTrace();
								return;
							} catch (RuntimeException e) {
								inventorylogger.error("Exception in process directory " + directoryPath);
								e.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Covers both the stop flag set by another run and one set inside the loops above,
				// so neither the completion steps nor the dumps run.
				if (!keeprunning){
					inventorylogger.debug("keeprunning is false, exit from run(2)");
					return;
				}
			}

			// Cell nodes dump the store to XML after each inventory; the thread starts only if the
			// dump queue has room.
			if (Properties.nodeType.equalsIgnoreCase("CELL")) {
				inventorylogger.info("Cell Inventory Dump Started...");
				DumpInventoryXMLThread dumpInventoryThread = new DumpInventoryXMLThread();
				if (dumpXmlQueue.offer(dumpInventoryThread)) {
					dumpInventoryThread.start();
				}
			}

			File inventoryXMLFile = new File(Properties.inventoryXMLFile);

			// On other nodes only a skeleton inventory.xml with time zones and the store kind is
			// written, and only when the file is absent.
			if (!Properties.nodeType.equalsIgnoreCase("CELL") && (!inventoryXMLFile.exists())) {
				FileWriter f = null;
				BufferedWriter b = null;
				try {
					f = new FileWriter(Properties.inventoryXMLFile);
					b = new BufferedWriter(f);
					b.write("<files>" + "\n");
					//Write time zones for single inventory.xml
					String crsTimeZone = TimeZoneUtil.getCRSTimeZone();
					if (crsTimeZone != null) {
						b.write("<CRS_TZ>" + crsTimeZone + "</CRS_TZ>" + "\n");
					}
					String sessionTimeZone = Properties.timezone;
					if (sessionTimeZone != null) {
						b.write("<session_TZ>" + sessionTimeZone + "</session_TZ>" + "\n");
					}
					String systemTimeZone = TimeZone.getDefault().getDisplayName();
					if (systemTimeZone != null) {
						b.write("<system_TZ>" + systemTimeZone + "</system_TZ>" + "\n");
					}
					if (Global.indexInventory) {
						b.write("<store>Lucene</store>" + "\n");
					} else {
						b.write("<store>None</store>" + "\n");
					}
					b.write("</files>");
					b.close();
					b = null;
					f.close();
					f = null;
				} catch (IOException ioe) {
					inventorylogger.error("IOException: Error while creating inventory.xml :" + ioe);
					ioe.printStackTrace();
				}
			}
			
			//in offline mode push all files to Oracle DB
			if (Global.offlineMode) {
				// The store is pushed to the external database only in offline mode and when an
				// environment is configured.
				inventorylogger.error("Dumping files to Oracle DB");
				if (Properties.getEnvironment().length() != 0) {
					long startTimeOracleDump = System.currentTimeMillis();
					FileEntity.dumpFilestoOracle();
					long endTimeOracleDump = System.currentTimeMillis();
					inventorylogger.error("Time taken in seconds to dump files to Oracle DB : "+ (endTimeOracleDump - startTimeOracleDump)/1000);
				}
			}
		}catch (ThreadInterruptedException e){
			// An interrupt here returns without marking the action or run record.
			inventorylogger.info("InventoryThread received ThreadInterruptException.");
			e.printStackTrace();
			return;
		}catch (Exception e){
			e.printStackTrace();
			// Any other failure marks both the action and the run record failed, so the next
			// request finds the run record marked failed rather than RUNNING.
			callingAction.setActionFailed("Exception occurred");
			callingAction.store();

			tmr.setStatusFailed("EXCEPTION");
			tmr.store();

			return;
		}

		try {
			// Completion is recorded before the real-time scan step, so the run record reads
			// complete even when this run was told to stop.
			inventorylogger.debug("Complete.. Updating inventory Run Object to NOTRUNNING . and Action to COMPLETED");
			callingAction.setActionComplete();
			callingAction.store();

			tmr.setStatusComplete();
			tmr.store();

			String fromHostName = callingAction.getActionRequestClient();
			// A stopped run skips scanner setup. Otherwise setup is skipped on ODADom0 nodes, in
			// offline mode and for requests from the two diagnostic collection threads.
			if (!keeprunning){
				inventorylogger.debug("keeprunning is false, exit before scan");
				return;
			} else if (!Properties.getInstance().getNodeType().equals("ODADom0") &&
					(!Global.offlineMode) &&
					(!fromHostName.equalsIgnoreCase("DiagCollectionThread") &&
							!fromHostName.equalsIgnoreCase("AutoDiagCollectionThread"))) {
				// Only a run that registered a new real-time tail touches the scanner: a running
				// scanner gets new tailing threads, otherwise a startrtscan action is queued for
				// this host.
				if (Global.isRtScanOn() && isNewAlertLog) {
					// Inventory is completed which has new alert log.
					if (Global.isRtScanRunning()) {
						// Add a new tailing thread for new alert log.
						Global.rtScanThread.addNewTailingThreads();	
					} else {
						// Start RTScanner if it is not running already.
						inventorylogger.debug("Restarting RT Scanner due to new inventory completion");
						Action sa = new Action("startrtscan", host.getHostname(), "InventoryManager", "");
						sa.store();
					}
					isNewAlertLog = false;
				}
			}
			long endTime = System.currentTimeMillis() / 1000;
			inventorylogger.info("Time taken to run Inventory in seconds : "+ (endTime - startTime));
		}
		catch (ThreadInterruptedException e)
		{
			inventorylogger.info("InventoryThread interrupted when trying to update action.");
			e.printStackTrace();
		}
	}

	/**
	 * Standalone entry: args[0] is the TFA home and args[1] the config directory. Resource file
	 * paths are set from the home, every mapped directory goes through processDir, and the store
	 * is then dumped to the no-type list, XML and the external database.
	 */
	public static void main(String[] args){

		//for testing
		if (args.length == 0){

			// With no arguments both home and config directory default to a fixed local path.
			args = new String[2];
			args[0] = "C:/tfa_home/";
			args[1] = "C:/tfa_home/";


		}

		String tfaHome = args[0];
		String configDir = args[1];
		Properties.getInstance(configDir);

		HsJvmHeapDumper.installDumper();

		Properties.fileTypesXml = tfaHome + File.separator + "resources"
				+ File.separator + "file_type_patterns.xml";
		Properties.datePatternsXml = tfaHome + File.separator + "resources"
				+ File.separator + "date_patterns.xml";
		Properties.extensionsFile = tfaHome + File.separator + "resources"
				+ File.separator + "ignore_extensions.txt";

		TFACLogger.inventorylogger.info("TFAInventory Manager Main: Starting : " + Utilities.getDateTime());

		TFACLogger.inventorylogger.info("TFAInventory Manager Main: TFAHOME set to "+tfaHome);
		TFACLogger.inventorylogger.debug("TFAInventory Manager Main: Starting  : " + Utilities.getDateTime());

		List<DirectoryMappingType> directories = DirectoryMappings.getInstance().getDirectories();

		Iterator<DirectoryMappingType> itr = directories.iterator();
		String path = "";
		String DirectoryType = "";

		//making a pass to store all files into bdb to avoid concurrency issues in future

		Action a = new Action("runinventory", "localhost", "tfactl", "");

		TFAInventoryManager tfaIM = new TFAInventoryManager(a);

		while (itr.hasNext()) {
			DirectoryType = itr.next().directoryPath;
			path = DirectoryType;

			TFACLogger.inventorylogger.info("Directory to process: "+ path);

			// One manager instance handles every directory in turn; processDir needs no calling
			// action.
			tfaIM.processDir(path);
		}

		TFACLogger.inventorylogger.debug("Dumping files with no file types...");
		dumpFilesWithNoFileTypes();

		FileEntity.dumpFilesFromStoreToXML();

		FileEntity.dumpFilestoOracle();

		TFACLogger.inventorylogger.info("Finish TFAInventoryManager Main : " + getDateTime());

	}

	/**
	 * Walks every FileEntity in the store and prints its details to pw; the cursor is closed in
	 * finally even if printing throws.
	 */
	public static void printInventory(PrintWriter pw) {

		EntityCursor<FileEntity> cursor = DbManager.getInstance().getAllEntities(FileEntity.class).entities();
		String SR = Properties.getSrContext();
		try {
			for (FileEntity e : cursor) {

				if (SR != null && e.srNumber.equals(SR)) {
					e.printFileDetails(pw, null);
				} else {
					e.printFileDetails(pw, null);
				}
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Scans the whole store instead of using the primary index, comparing the trimmed path to each
	 * entity's file name; the last match wins and null means none.
	 */
	public static FileEntity getFileEntity(String sourcePath) {

		String FileName = sourcePath.trim();
		FileEntity fe = null;

		EntityCursor<FileEntity> cursor = DbManager.getInstance().getAllEntities(FileEntity.class).entities();
		try {

			for (FileEntity e : cursor) {
				if (e.getFileName().equals(FileName)) {
					fe = e;
				}
			}
		} finally {
			cursor.close();
		}
		return fe;

	}

	//prints inventory files for merge
	public static void printInvFilesForMerge(PrintWriter pw, String srNumber) {
		// Prints the file name of every stored entity, one per line; the cursor is closed in
		// finally.
		EntityCursor<FileEntity> cursor = DbManager.getInstance().getAllEntities(FileEntity.class).entities();
		try {
			for (FileEntity e : cursor) {

				if (srNumber != null && e.srNumber.equals(srNumber) && e.isAlertLog()) {
					pw.println(e.getFileName());
				} else {
					pw.println(e.getFileName());
				}
			}
		} finally {
			cursor.close();
		}
	}

	// dump files with no file type for debug
	private static void dumpFilesWithNoFileTypes() {
		// Writes the file named by Properties.filesWithNoFileTypes, listing the names of stored
		// entities that still have no type after inventory.
		FileWriter fw = null;
		BufferedWriter bw = null;
		FileEntityDA da = new FileEntityDA();
		EntityCursor<FileEntity> cursor = null;
		try {
			fw = new FileWriter(Properties.filesWithNoFileTypes);
			bw = new BufferedWriter(fw);
			bw.write("<?xml version=\"1.0\" ?>" + "\n");
			bw.write("<files>" + "\n");

			cursor = da.pIdx.entities();

			for (FileEntity fileEntity : cursor) {
				if (fileEntity.getType() == null) {
					bw.write("< " + "file" + ">" + "\n");
					bw.write("<" + "filename" + ">"
							+ fileEntity.getFileName() + "</" + "filename"
							+ ">" + "\n");
					bw.write("< /" + "file" + ">" + "\n");
				}
			}
			bw.write("</files>" + "\n");
			cursor.close();
			cursor = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The writers are closed before the cursor; on the success path the cursor was already
			// closed and nulled.
			try {
				if (null != bw)
					bw.close();
				if (null != fw)
					fw.close();
				if (null != cursor)
					cursor.close();
			} catch (DatabaseException e) {
				inventorylogger.error("TFAInventoryManager : DatabaseException in dumpFilesWithNoFileTypes while closing resources: "
						+ e.getMessage());
			} catch (IOException e) {
				inventorylogger.error("TFAInventoryManager : IOException in dumpFilesWithNoFileTypes while closing resources: "
						+ e.getMessage());
			}
		}
	}

	/**
	 * Upper-cases and trims both the name and each special-file pattern, then needs a whole-string
	 * regex match; callers pass a bare file name in processDir and an absolute path in workers, so
	 * a pattern must match whichever form it gets.
	 */
	private static boolean isSpecialFile(String absFileName){
		List<String> namePatterns = SpecialFilePatterns.getInstance().getNamePatterns();
		for (String p : namePatterns) {
			String pattern = p.toUpperCase().trim();
			String fileName = absFileName.toUpperCase().trim();
			if (fileName.matches(pattern)){
				return true;
			}
		}
		return false;
	}

	// skips directories that resolve to their own parent (symlink loops)
	public TrueFileFilter dirFilter = new TrueFileFilter() {
		// Rejects a directory whose real path is the same file as its own parent, as a symbolic
		// link back to its parent is, so the walk does not loop. Any error, including a root
		// directory with no parent, accepts the directory.
		public boolean accept(File file) {
			try {
				Path canonicalPath = file.toPath().toRealPath();
				Path parentPath = file.getParentFile().toPath();
				inventorylogger.debug("Inv dir filter: Input  Dir - " + file);
				inventorylogger.debug("Inv dir filter: Real   Dir - " + canonicalPath);
				inventorylogger.debug("Inv dir filter: Parent Dir - " + parentPath);
				if (!Files.isSameFile(canonicalPath, parentPath)) {
					return true;
				}
			} catch (Exception e) {
				inventorylogger.debug("Inv dir filter: Exception found for " + file.toString());
				return true;
			}

			return false;
		}
	};

	/**
	 * Combines file rules with AND: not a directory, modified after the cutoff, not on the ignore
	 * lists unless noExclusions, visible, readable, not ending in filelist, not matching
	 * *rat_timings*, not a special-name file, and, when patterns are given, matching one of them.
	 */
	private IOFileFilter createFilter(boolean noExclusions,
			Date lastInventoryTime, List<String> dirInvPatterns) {
		Date fileDate = lastInventoryTime;
		// Without a last inventory time the cutoff is seven days before now.
		if (fileDate == null) {
			// default to files modified during the last week
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_YEAR, -7);
			fileDate = calendar.getTime();
		}
		// With acceptOlder false the filter keeps files newer than fileDate, so each run sees only
		// files modified since the previous inventory.
		IOFileFilter ageFilter = new AgeFileFilter(fileDate, false);
		IOFileFilter ignoreFileFilter = new RegexFilter(
				IgnoreFilesList.getInstance().getPatterns(),
				IOCase.INSENSITIVE);
		IOFileFilter ignoreExtensionFilter = new SuffixFileFilter(
				IgnoreExtensions.getInstance().getExtensions(),
				IOCase.INSENSITIVE);
		IOFileFilter filelistFilter = new SuffixFileFilter("filelist");
		IOFileFilter ratTimingsFilter = new WildcardFileFilter("*rat_timings*");
		IOFileFilter specialFilter = new RegexFilter(
				SpecialFilePatterns.getInstance().getNamePatterns(),
				IOCase.INSENSITIVE);
		List <IOFileFilter> filterL1 = new ArrayList <IOFileFilter> ();

		filterL1.add(FileFilterUtils
				.notFileFilter(FileFilterUtils.directoryFileFilter()));
		filterL1.add(ageFilter);

		// The noexclusions policy drops only the ignore-file and ignore-extension rules; the other
		// rules still apply.
		if (!noExclusions) {
			filterL1.add(FileFilterUtils.notFileFilter(ignoreFileFilter));
			filterL1.add(FileFilterUtils.notFileFilter(ignoreExtensionFilter));
		}
		filterL1.add(HiddenFileFilter.VISIBLE);
		filterL1.add(CanReadFileFilter.CAN_READ);
		filterL1.add(FileFilterUtils.notFileFilter(filelistFilter));
		filterL1.add(FileFilterUtils.notFileFilter(ratTimingsFilter));
		filterL1.add(FileFilterUtils.notFileFilter(specialFilter));
		// Null adds no pattern rule, so every file passing the other rules is kept.
		if (dirInvPatterns!=null){
			IOFileFilter invPatternFilter = new RegexFilter(dirInvPatterns,IOCase.INSENSITIVE);
			filterL1.add(invPatternFilter);
		}
		return new AndFileFilter(filterL1);
	}
	
	/**
	 * Drops entries nested under an earlier entry. For /u01/app, /u01/app/log and /u01/app2:
	 * /u01/app/log leaves /log after the prefix and is removed, while /u01/app2 leaves 2 and
	 * stays. The array is not changed, so removed entries still serve as parents for later ones.
	 */
	private List<TFADirectory> removeSubDirectories (Object[] directoryArray, List<TFADirectory> finalDirs) {
		for (int i=0; i<directoryArray.length; i++) {
			String currentDirectory = ((TFADirectory) directoryArray[i]).getDirectoryPath();
			for (int j=i+1; j<directoryArray.length; j++) {
				String subDirectory = ((TFADirectory) directoryArray[j]).getDirectoryPath();
				// The scan for entry i stops at the first later path that does not start with its
				// path.
				if (subDirectory.startsWith(currentDirectory)) {
					String subString = subDirectory.substring(currentDirectory.length());
					if (subString.startsWith(File.separator)) {
						finalDirs.remove(((TFADirectory) directoryArray[j]));
					}
				} else {
					break;
				}
            }
		}
		return finalDirs;
	}

	/**
	 * Serial path for one directory: builds the filter from its policy, last inventory time and
	 * inventory patterns, runs processDirectory, and sets the new inventory time on the object
	 * without storing it; callers store. Returns the filter used.
	 */
	private IOFileFilter filterAndProcess(TFADirectory dirToBeinv) {
		String directoryPath = dirToBeinv.getDirectoryPath();
		
		boolean noExclusions = false;
		
		//do not perform ignoreFiles and ignoreExtensions checks if this directory has collection policy set as noexclusions
		if (dirToBeinv.collectionPolicy!=null && dirToBeinv.collectionPolicy.equals("noexclusions")){
			inventorylogger.info("Not performing ignoreFiles and ignoreExtensions checks on this directory : "+directoryPath+" because its collection policy is set to : "+dirToBeinv.collectionPolicy);
			noExclusions = true;
		}

		IOFileFilter filter = null;

		// An empty pattern list is passed as null, so no pattern rule is added.
		if (dirToBeinv.getInvPatterns() != null && dirToBeinv.getInvPatterns().size()>0){
			filter = createFilter(noExclusions, dirToBeinv.lastInventoryTime, dirToBeinv.getInvPatterns());
		}else{
			filter = createFilter(noExclusions, dirToBeinv.lastInventoryTime, null);
		}
		
		long startTime = System.currentTimeMillis()/1000;
		processDirectory(directoryPath, filter, noExclusions);
		long endTime = System.currentTimeMillis()/1000;
		inventorylogger.debug("Time taken to processDirectory "+directoryPath+": "+(endTime - startTime));
		// Reached only when processDirectory returns normally; an exception leaves the old time in
		// place.
		dirToBeinv.setLastInventoryTime();
		return filter;
	}

	/**
	 * Iterate directory for searching special files OSwtop etc
	 * 
	 * @param directoryPath
	 */
	@SuppressWarnings("unchecked")
	private void processSpecialFiles(String directoryPath) {
		// Walks every special-name file under the directory with no age filter, creating entities
		// with timestamps taken from the file name or refreshing existing ones, then storing those
		// with a base directory. Exceptions are logged and not rethrown.
		File file = null;
		Iterator<File> iter = null;
		FileEntity fileEntity = null;

		RegexFilter specialFileFilter = new RegexFilter(SpecialFilePatterns
				.getInstance().getNamePatterns(), IOCase.INSENSITIVE);

		try {
			iter = null;
			// TrueFileFilter descends into every directory; the dirFilter loop guard is not
			// applied here.
			iter = FileUtils.iterateFiles(new File(directoryPath), specialFileFilter, TrueFileFilter.INSTANCE);
			while (iter.hasNext()) {
				file = iter.next();

				//if the parent thread is interrupted
				if (!keeprunning){
					inventorylogger.debug("keeprunning is false, return from processSpecialFiles");
					return;
				}

				inventorylogger.debug("Looking up file in BDb : "+file.getAbsolutePath());
				
				final long startTimeEntity = System.currentTimeMillis();
				
				fileEntity = new FileEntityDA().pIdx.get(file.getAbsolutePath());
				
				final long endTimeEntity = System.currentTimeMillis(); 
				
				inventorylogger.debug("Time taken to look up file in bdb in milliseconds : " + (endTimeEntity - startTimeEntity) + " for : "+ file.getAbsolutePath());
				
				if (Thread.currentThread().isInterrupted()) {
					inventorylogger.info("InventoryThread interrupted while iterating files.");
					return;
				}

				// Name-derived timestamps are set only for new entities; existing ones keep theirs
				// and are just refreshed from disk.
				if (fileEntity == null) {
					inventorylogger.debug("Adding new file to TFA: " + file.getAbsolutePath());

					fileEntity = new FileEntity(file);

					String fileName = fileEntity.getFileName();
					inventorylogger.debug("Found special file : "+fileName);

					try{

						String dateInFileName = "";
						SimpleDateFormat formatter = null;
						
						//ExaWatcher file names carry a yyyy_MM_dd_HH_mm_ss timestamp
						Pattern pExaWatch = Pattern.compile("\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}");
						Matcher mExaWatch = pExaWatch.matcher(fileName);
						
						// A name holding a yyyy_MM_dd_HH_mm_ss run has its underscores turned into
						// dots and is parsed as yyyy.MM.dd.HH.mm.ss; otherwise the text between
						// the last underscore and .dat is parsed as yy.MM.dd.HHmm.
						if (mExaWatch.find()){
							inventorylogger.debug("Found ExaWatcher file: " + fileName);
							
							dateInFileName = mExaWatch.group().replaceAll("_", ".");
							formatter = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
							
						} 
						else { //Default OSW handling
							inventorylogger.debug("Found OSW file: " + fileName);
							
							dateInFileName = fileName.substring(fileName.lastIndexOf("_")+1,fileName.lastIndexOf(".dat"));
							formatter = new SimpleDateFormat("yy.MM.dd.HHmm");
							
						}
						Date firstTimeStampSpecial = null;

						try {
							
							firstTimeStampSpecial = formatter.parse(dateInFileName);

						} catch (ParseException e) {
							e.printStackTrace();
						}

						// A failed parse leaves the first timestamp null and Calendar.setTime then
						// throws, so the catch below logs and no last timestamp is set.
						fileEntity.setFirstTimestamp(firstTimeStampSpecial);
						//get one hour later
						Calendar cal = Calendar.getInstance();
				        cal.setTime(firstTimeStampSpecial);
				        cal.add(Calendar.HOUR_OF_DAY, 1); 
				        Date lastTimeStampSpecial = cal.getTime();
						fileEntity.setLastTimestamp(lastTimeStampSpecial);

						inventorylogger.debug("First timestamp : "+fileEntity.getFirstTime());
						inventorylogger.debug("Last timestamp : "+fileEntity.getLastTime());

					}catch (Exception e){
						inventorylogger.debug("Exception in getting dates from special file: "+fileName);
					}

				} else {
					inventorylogger.debug("Updating file in TFA: " + file.getAbsolutePath());
					fileEntity.updateFromFile(file);
				}

				final long startTimeSetFileType = System.currentTimeMillis();
				
				if (fileEntity.getType() == null) {
					fileEntity.setFileType();
				}
				
				final long EndTimeSetFileType = System.currentTimeMillis();
				inventorylogger.debug("Time taken to set file type in milliseconds : " + (EndTimeSetFileType - startTimeSetFileType) + " for : "+ file.getAbsolutePath());
				
				inventorylogger.debug("Done Setting file type for entry : " + file.getAbsolutePath());

				final long startTimeStoreInDB = System.currentTimeMillis();
				
				// Enter the inventory file to the database if directory
				// mapping is not null
				if (fileEntity.getBaseDirectory() != null) {
					fileEntity.store();
				} else {
					inventorylogger.info("Directory Mapping is null for file: " + fileEntity.getFileName() + ". Not adding to TFA");
				}
				
				final long endTimeStoreInDB = System.currentTimeMillis();
				inventorylogger.debug("Time taken to store file entity in BDb in milliseconds : " + (endTimeStoreInDB - startTimeStoreInDB)
				+ " for : "+ fileEntity.getFileName(), 4);
			}

		} catch (IllegalArgumentException e) {
			inventorylogger.debug("Caught Exception "  + e.getMessage() + " in processing directory : "+directoryPath);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Parallel inventory processing an individual file - called from a thread
	 */
	private class FileProcessorThread extends Thread {
		/**
		 * Each worker handles one listed file. The type map is shared read-only between workers,
		 * and ignoreChecks carries the directory's noexclusions policy.
		 */
		private String filePath;
		private Map<String, FileType> fileTypesMap;
		private boolean ignoreChecks;

		/**
		 * Constructor for FileProcessorThread
		 * 
		 * @param threadName
		 * @param filePath
		 * @param fileTypesMap
		 * @param ignoreChecks 
		 */

		private FileProcessorThread(String threadName, String filePath, Map<String, FileType> fileTypesMap, boolean ignoreChecks) {
			// The thread name is what the worker posts to queue, so
			// processDirectoryFilesInParallel can log which worker finished.
			super(threadName);
			// A worker that dies of an unchecked exception still counts as done, or the waits
			// in processDirectoryFilesInParallel would never end.
			setUncaughtExceptionHandler((t, e) -> { workerFailed = true; queue.add(t.getName()); e.printStackTrace(); });
			this.filePath = filePath;
			this.fileTypesMap = fileTypesMap;
			this.ignoreChecks = ignoreChecks;
		}

		/**
		 * Performs the inventory operation for an individual file
		 */
		@Override
		public void run() {

			FileEntity fileEntity = null;

			FileType fileType = null;

			boolean sampling = true;
			boolean sampleFile_DAILY = true;
			boolean isNewFile = false;
			File file = new File(filePath);

			inventorylogger.debug("Processing file : " + file.getAbsolutePath());

			inventorylogger.debug("Looking up file in BDb : "+ file.getAbsolutePath());
			// The lookup runs in its own short transaction, committed at once; the entity is then
			// changed and stored outside it.
			Transaction txn0 = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			FileEntityDA daFileEntity = new FileEntityDA();
			fileEntity = daFileEntity.pIdx.get(txn0, file.getAbsolutePath(), null);
			txn0.commit();

		    ScanFileEntityDA da = new ScanFileEntityDA();
			ScanFileEntity scanfileEntity = null;
			// Known files are refreshed as in processDirectory, except that real-time tails are
			// not registered in offline mode.
			if (fileEntity != null) {
				//if file size is 0 then skip it
				if (fileEntity.getFileSize() == 0) {
					queue.add(this.getName());
					return;
				}

				//this file is being added or updated to tfa inventory
				if ((!Global.offlineMode) && (fileEntity.isRealTimeTail())) { //Ignore Alert Logs in Offline Mode
					
					//check if it already exists in TFA store
				    scanfileEntity =  da.pIdx.get(fileEntity.getFileName());
					// Workers may register the same file name concurrently; the check and store
					// are not done under a lock.
					if (scanfileEntity == null) {
						scanfileEntity = new ScanFileEntity(fileEntity.getFileName());
						scanfileEntity.store(da);
						isNewAlertLog = true;
					}
				}

				if (fileEntity.getType() != null) {
					fileType = fileTypesMap.get(fileEntity.getType());
					//can be null for file types which do not have scan_only attributes
					if (fileType != null){
						//set the new attributes
						fileEntity.setUseDfOnly(fileType.isUseDfOnly());
						fileEntity.setKeepHeaderLines(fileType.getKeepHeaderLines());
						inventorylogger.debug("Set New Attributes : "+fileEntity.getFileName()+
								" use_df_only: "+fileEntity.isUseDfOnly()+
								" keep_header_lines: "+fileEntity.getKeepHeaderLines());                        

						//reset the datepattern if not present in new filetype definition
						if (fileEntity.getDatePattern() != null){
							if (fileType.getDatePatterns().size()>0){
								if (!fileType.getDatePatterns().contains(fileEntity.getDatePattern())){
									inventorylogger.debug("Old datepattern : "+fileEntity.getFileName()+ fileEntity.getDatePattern());
									fileEntity.setDatePattern(null);
									inventorylogger.debug("Set New datepattern : "+fileEntity.getFileName()+ 
											fileEntity.getDatePattern(), 3);
								}
							}
						}
					}
				} else {
					fileEntity.setComponent("NULL");
				}
			}

			// FileList decides whether the file needs work this pass; rejected files are posted
			// and left unchanged.
			if (!FileList.isFileWorthProcessing(file, fileEntity)) {
				queue.add(this.getName());
				return;
			}

			//Check if the parent thread is interrupted.
			if (Thread.currentThread().isInterrupted()) {
				// Each early return posts the thread name first, or the caller's wait would never
				// end.
				inventorylogger.info("InventoryThread interrupted while iterating files.");
				queue.add(this.getName());
				return;
			}
			boolean asciiTestFailed = false;
			
			// Matched against the absolute path, unlike processDir, which passes the file name.
			boolean isSpecialFile = isSpecialFile(file.getAbsolutePath());
			
			//fileEntity does not exist, so create a new one
			if (fileEntity == null) {

				//dont bother about files of size 0
				if (!file.exists() || file.length() == 0 ||
						file.isHidden() || file.isDirectory() ||
						!file.canRead() || file.getName().endsWith("filelist") ||
						file.getName().contains("rat_timings")){
					// With no IOFileFilter in this path, a new file is screened here: missing,
					// empty, hidden, directory, unreadable, ending in filelist or containing
					// rat_timings.
					queue.add(this.getName());
					return;
				}

				// Ignore lists apply unless the policy is noexclusions; the extension list is also
				// skipped on cloud nodes.
				if (!this.ignoreChecks) {
					if (IgnoreFilesList.getInstance().ignoreThisFile(file.getAbsolutePath())) {
						inventorylogger.debug("Ignore Files : " + file.getAbsolutePath());
						queue.add(this.getName());
						return;
					} else if ((!Properties.isCloud) && IgnoreExtensions.getInstance().ignoreThisFile(file.getName())) {
						inventorylogger.debug("Ignore Extensions : " + file.getAbsolutePath());
						queue.add(this.getName());
						return;
					}
				}

				//no ASCII check for trc, log, trm, trw, txt and properties
				if (!(file.getName().endsWith(".trc") ||
						file.getName().endsWith(".log")||
						file.getName().endsWith(".trm") ||
						file.getName().endsWith(".trw") ||
						file.getName().endsWith(".txt") ||
						file.getName().endsWith(".properties"))) {
						// check ascii
						try {
							// Exempt names also include .txt and .properties, which the serial
							// path checks. Non-ASCII files are kept and flagged under noexclusions
							// or when ending .trc.gz or .evtx; otherwise they are dropped.
							if (!FileHelper.isAsciiText(file.getAbsolutePath())) {
								inventorylogger.debug("Failed ASCII : " + file.getAbsolutePath());
								//trc.gz and evtx files can fail ascii check
								if (this.ignoreChecks || (file.getName().endsWith(".trc.gz") ||
									file.getName().endsWith(".evtx") )) {
									asciiTestFailed = true;
								} else {
									queue.add(this.getName());
									return;
								}
							}
						} catch (IOException e1) {
							e1.printStackTrace();
							queue.add(this.getName());
							return;
						}   
				}
				inventorylogger.debug("Adding new file to TFA: " + file.getAbsolutePath());
				fileEntity = new FileEntity(file);
				isNewFile = true;

			// Name-derived timestamps are set only for new special files, using the same two name
			// formats as processSpecialFiles.
			if (isSpecialFile){
				
				String fileName = fileEntity.getFileName();
				inventorylogger.debug("Found special file : "+fileName);
				
				try{

					String dateInFileName = "";
					SimpleDateFormat formatter = null;
					
					//ExaWatcher file names carry a yyyy_MM_dd_HH_mm_ss timestamp
					Pattern pExaWatch = Pattern.compile("\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}");
					Matcher mExaWatch = pExaWatch.matcher(fileName);
					
					if (mExaWatch.find()){
						inventorylogger.debug("Found ExaWatcher file: " + fileName);
						
						dateInFileName = mExaWatch.group().replaceAll("_", ".");
						formatter = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
						
					} 
					else { //Default OSW handling
						inventorylogger.debug("Found OSW file: " + fileName);
						
						dateInFileName = fileName.substring(fileName.lastIndexOf("_")+1,fileName.lastIndexOf(".dat"));
						formatter = new SimpleDateFormat("yy.MM.dd.HHmm");
						
					}
					

					Date firstTimeStampSpecial = null;

					try {
						firstTimeStampSpecial = formatter.parse(dateInFileName);
					} catch (ParseException e) {
						// Processing continues; the final post at the end of run() counts this worker.
						e.printStackTrace();
					}

					fileEntity.setFirstTimestamp(firstTimeStampSpecial);
					//get one hour later
					Calendar cal = Calendar.getInstance();
			        cal.setTime(firstTimeStampSpecial);
			        cal.add(Calendar.HOUR_OF_DAY, 1); 
			        Date lastTimeStampSpecial = cal.getTime();
					fileEntity.setLastTimestamp(lastTimeStampSpecial);

					inventorylogger.debug("First timestamp : "+fileEntity.getFirstTime());
					inventorylogger.debug("Last timestamp : "+fileEntity.getLastTime());

				}catch (Exception e){
					inventorylogger.debug("Exception in getting dates from special file: "+fileName);
				}

			}

			} else {
				inventorylogger.debug("Updating file in TFA: " + file.getAbsolutePath());
				fileEntity.updateFromFile(file);
			}

			// Typed once; an existing type is kept.
			if (fileEntity.getType() == null) 
				fileEntity.setFileType();
			
			inventorylogger.debug("Done Setting file type for entry : " + file.getAbsolutePath());

			//Do not do sampling for OSWatcher and EXAWatcher files
			if (fileEntity.getType() != null && sampling && !isSpecialFile && Properties.samplingEnabled) {

				// Special files skip sampling so their name-derived timestamps are not
				// overwritten.
				boolean needSampling = false;

				fileType = this.fileTypesMap.get(fileEntity.getType());

				if (fileType != null){
					if (null != fileType.getInventoryAction() && fileType.getInventoryAction().equalsIgnoreCase("SAMPLE"))
						needSampling = true;
				}
				// A stored non-zero count is reused and only 0 triggers a recount; -1 turns
				// sampling off for this file.
				try{
					if (!asciiTestFailed){
						//try counting number of lines for this file to decide if it needs to be sampled or not
						int numberOfLines = fileEntity.getNumberOfLines(); 
						if (numberOfLines == 0) {
							numberOfLines = FileList.countLines(file.getPath());
							fileEntity.setNumberOfLines(numberOfLines);
						}
						if (numberOfLines == -1){
							sampleFile_DAILY = false;
							inventorylogger.info("File "+fileEntity.getFileName()+" is not fit for sampling");             
						}
					}
				} catch (IOException e){
					// As with the parse failure above, processing continues to the final post.
					inventorylogger.info("Cannot count lines for file "+file.getPath());
					e.printStackTrace();
				}

				// Any sampling failure is logged and the file is still stored below.
				try{
					if (needSampling && sampleFile_DAILY
							&& !asciiTestFailed) {

						inventorylogger.debug("Sampling file : "+fileEntity.getFileName());

						// Timings in this path are taken in whole seconds, unlike the millisecond
						// timings in processDirectory.
						long startTimeFirstTimestamp = System.currentTimeMillis()/1000;
						fileEntity.lookForFirstTimestamp(false);
						long endTimeFirstTimestamp = System.currentTimeMillis()/1000;

						inventorylogger
						.debug("Done looking for first timestamp : "
								+ fileEntity.getFirstTime());

						if (fileEntity.getFirstTime() == null && fileEntity.getDatePattern()!=null && !fileEntity.isUseDfOnly()){
							inventorylogger.info("Could not find first time stamp for "+fileEntity.getFileName()+" with date pattern : "+fileEntity.getDatePattern());
							fileEntity.lookForFirstTimestamp(true);
						}

						if (fileEntity.getFirstTime() == null && fileEntity.isUseDfOnly() && fileEntity.getDatePattern()!=null ){
							inventorylogger.info("Could not find first time stamp for "+fileEntity.getFileName()+" with date pattern : "+fileEntity.getDatePattern()+"in file_type_patterns");
							inventorylogger.info("use_df_only is set to true and hence will not set first time stamp");
						}

						Date firstTimeStamp = fileEntity.getFirstTime();
						Date lastTimeStamp = null;

						if (firstTimeStamp != null) {
							inventorylogger
							.debug("Started looking for lastTimestamp : "
									+ (System.currentTimeMillis() / 1000));

							long startTimeLastTimestamp = System.currentTimeMillis()/1000;
							fileEntity.setLastTimestamp(false);
							long endTimeLastTimestamp = System.currentTimeMillis()/1000;

							lastTimeStamp = fileEntity.getLastTime();

							inventorylogger
							.debug("Done looking for lastTimestamp : "
									+ lastTimeStamp + " "+ (System.currentTimeMillis() / 1000));

							if (fileEntity.getLastTime() == null && fileEntity.getDatePattern()!=null && !fileEntity.isUseDfOnly()){
								inventorylogger.error("Could not find last time stamp for "+fileEntity.getFileName()+" with date pattern : "+fileEntity.getDatePattern());
								fileEntity.setLastTimestamp(true);
							} 
							inventorylogger
							.debug("Time taken to get firstTimestamp : "+(endTimeFirstTimestamp - startTimeFirstTimestamp)+
									" Time taken to get lastTimestamp : "+(endTimeLastTimestamp - startTimeLastTimestamp));
						}else{
							inventorylogger.info("Could not find first time stamp for "+fileEntity.getFileName()+" after bruteforce");
						}

						if (fileEntity.getLastTime() == null && fileEntity.isUseDfOnly() && fileEntity.getDatePattern()!=null ){
							inventorylogger.info("Could not find last time stamp for "+fileEntity.getFileName()+" with date pattern : "+fileEntity.getDatePattern()+"in file_type_patterns");
							inventorylogger.info("use_df_only is set to true and hence will not set last time stamp");
						}
					}

				}catch (Exception e){
					// Catching everything keeps the worker alive to reach the final post.
					inventorylogger.info("Cannot sample file "+file.getPath());
					e.printStackTrace();
				}
			}

			inventorylogger.debug("Storing Entity: " + fileEntity.getFileName());

			// Enter the inventory file to the database if directory
			// mapping is not null
			if (fileEntity.getBaseDirectory() != null) {
				// Store, indexing and real-time registration follow processDirectory, except that
				// offline mode skips real-time registration.
				fileEntity.store();
				if (isNewFile && Global.indexInventory) {
					//add it to the lucene index
					inventorylogger.debug("Indexing new file - " + file.getAbsolutePath());
					String jsonDoc = "{\"data_type\": \"file\","
							+ "\"source_file\": \""
							+ fileEntity.getShortName()
							+ "\","
							+ "\"source_path\": \""
							+ fileEntity.getFileName();
					if (fileEntity.getType() != null) {
						jsonDoc += "\",\"file_type\": \""
								+ fileEntity.getType() + "\"}";
					} else {
						jsonDoc += "\",\"file_type\": \"NULL\"}";
					}
					try {
						IndexGlobals.metadataIndexer.indexRecord(jsonDoc);
						IndexGlobals.metadataIndexer.commit();
					} catch (CorruptIndexException e) {
						Global.fixIndexCorruption = true;
						IndexGlobals.metadataIndexer = null;
						inventorylogger
						.error("CorruptIndexException: Failed to add document to the index");
						e.printStackTrace();
					}
				}

				//this is a real tail and needs to be added to rtscan
				if (!Global.offlineMode && (fileEntity.isRealTimeTail())){
                // A new file that is a real-time tail is registered only after it is stored.
                scanfileEntity =  da.pIdx.get(fileEntity.getFileName());
					if (scanfileEntity == null){
						scanfileEntity = new ScanFileEntity(fileEntity.getFileName());
						scanfileEntity.store(da);
						isNewAlertLog = true;
					}
				}
			} else {
				inventorylogger.error("Directory Mapping is null for file: "
						+ fileEntity.getFileName()
						+ ". Not adding to TFA");
			}
			// The single post on the normal path; every earlier return posts on its own.
			queue.add(this.getName());
		}
	}

	/**
	 * Runs a full dump of the store after waiting for any dump ahead of it in dumpXmlQueue;
	 * callers offer the thread to the queue before starting it, so it is in the queue when it
	 * runs.
	 */
	private class DumpInventoryXMLThread extends Thread {

		/**
		 * NOTRUNNING until the dump starts, RUNNING during it, COMPLETE after; other dump threads
		 * read it to decide whether to wait.
		 */
		private String status = "NOTRUNNING";

		public DumpInventoryXMLThread() {
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getStatus() {
			return status;
		}

		/**
		 * Dumps the inventory to XML on cell nodes, otherwise to Lucene,
		 * once any earlier dump has completed
		 */
		@Override
		public void run() {
			// Trace with queue [A, B]: B peeks A, sees RUNNING and re-checks every 20 seconds;
			// once A finishes and polls itself out, the head is B, which is NOTRUNNING, so B stops
			// waiting and runs.
			DumpInventoryXMLThread dumpInventoryThread = dumpXmlQueue.peek();
			if(dumpInventoryThread!=null) {
				//check and wait until existing dump is completed
				if (dumpInventoryThread.getStatus().equals("RUNNING")) {
					while(dumpInventoryThread.getStatus().equals("RUNNING")) {
						inventorylogger.info("Waiting for previous dumping to complete"); 
						try {
							Thread.sleep(20000);
							dumpInventoryThread = dumpXmlQueue.peek();
						} catch (InterruptedException e) {
							inventorylogger.error("DumpInventoryXmlManager: Interrupted while waiting for dump xml");
						}
					}
				}
				// A head that is not RUNNING, including this thread itself, lets the dump start at
				// once.
				status = "RUNNING";

				if (Global.offlineMode) {
					inventorylogger.error("Dumping files with no file types...");
					inventorylogger.error("Dumping files from store to XML");
				}

				// Cell nodes dump to XML; every other node dumps to Lucene.
				long startTimeXmlDump = System.currentTimeMillis();
				//only cell nodes dump inventory to xml
				if (Properties.nodeType.equalsIgnoreCase("CELL")) {
				    inventorylogger.info("Dumping files from store to XML");
				    FileEntity.dumpFilesFromStoreToXML();
				} else {
				    inventorylogger.info("Dumping files from store to Lucene");
				    FileEntity.dumpFilesFromStoreToLucene();
				}
				long endTimeXmlDump = System.currentTimeMillis();
				inventorylogger.info("Time taken in seconds to dump files to XML : "+ (endTimeXmlDump - startTimeXmlDump)/1000);
				// The poll removes the queue head, which is this thread once the earlier dumps are
				// gone, making room for another offer.
				status = "COMPLETE";
				//remove it from queue
				dumpXmlQueue.poll();
			} else {
				return;
			}
		}
	}

	/**
	 * Inventories the mapped directory equal to directoryPath and any mapping whose path contains
	 * it as a substring. For /u01/app, a mapping /u01/app/log is processed and the loop goes on;
	 * the exact mapping /u01/app is processed and ends it, so mappings listed after it are not
	 * examined. Failures are logged per mapping and the loop continues.
	 */
	public IOFileFilter inventoryByDirectory (String directoryPath, boolean ignoreChecks) {

		IOFileFilter filter = null;
		boolean flag = false;
		TFADirectory invObject = null;
		TFADirectoryDA da = new TFADirectoryDA();
		List<DirectoryMappingType> dirMapList = DirectoryMappings.getInstance().getDirectories();
		for (DirectoryMappingType a : dirMapList) {
			try {
				flag = false;
				String directoryMap = null;
				// Containment is a plain substring test, so any mapping path holding the text
				// anywhere is processed.
				if (a.directoryPath.equals(directoryPath)) {
					directoryMap = directoryPath;
					flag = true;
				} else if (a.directoryPath.contains(directoryPath)) {
					directoryMap = a.directoryPath;
				} else {
					continue;
				}
				invObject = da.pIdx.get(directoryMap);
				if (invObject != null) {
					inventorylogger.info("Directory to process " + directoryMap);
					long dirCount = FileList.countFilesInDirectory(invObject.getDirectoryPath());
					// With ignoreChecks the serial path is always used and its filter returned;
					// otherwise large directories go parallel.
					if (!ignoreChecks && (dirCount > Global.getFileCountInventorySwitch())) {
						Date lastInvTime = invObject.getLastInventoryTime();
						// minutes since last inventory, at most one week
						long minutes = 7 * 24 * 60 ;
						if (lastInvTime != null) {
							Calendar calendar = Calendar.getInstance();
							minutes = (calendar.getTimeInMillis()/TFAInventoryManager.MINUTE_MILLIS) - (lastInvTime.getTime()/TFAInventoryManager.MINUTE_MILLIS);
							if (minutes > (7 * 24 * 60)) { 
								minutes = 7 * 24 * 60;
							}
						}
						inventorylogger.info("Process directory files in parallel for " +dirCount+" files");
						inventorylogger.info("FileCount limit to switch Inventory: "+Global.getFileCountInventorySwitch());
						inventorylogger.info("Thread Pool Size: "+thread_pool_size);
						processDirectoryFilesInParallel(invObject, minutes);
					} else if (ignoreChecks){
						filter = filterAndProcess(invObject);
					} else {
						filterAndProcess(invObject);
					}
					invObject.setLastInventoryTime();
					invObject.store();
				}
				// Stops after the exact match even if that mapping had no stored directory record.
				if (flag) break;
			} catch (Exception e) {
				inventorylogger.error("Exception in process directory "+a.directoryPath);
			}
		}
		return filter;
	}
}
