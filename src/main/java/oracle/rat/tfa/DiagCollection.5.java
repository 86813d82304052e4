package oracle.rat.tfa;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.db.DataAccessor.ZipEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.CollectAllDirectories;
import oracle.rat.tfa.type.CollectAllDirectoryByFile;
import oracle.rat.tfa.util.DiagcollectLog;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.GenerateUUID;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TimeZoneUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.w3c.dom.Document;

public class DiagCollection implements Runnable {

	private Action callingAction = null;
	private boolean extraFilesCollected = false;
	private boolean isManualCollection = true;
	private String collectionId;
	private Collection collEntity;
	private List<String> pattern = null;
	private String targetName = null;
	private String zipFileShortName;
	private ZipOutputStream out = null;
	private String additionalZipShortName = null;
	private String target = null;
	private String myHostName = null;
	private String myHostNameFull = null;
	private String replacedHostName = null;
	private String tagForZip = null;
	
	long totalSizeOfFilesBeforeZip = 0;
	long zipFileSize = 0;
	
	DiagcollectLog diaglogs = null;
		
	String localSummary = "";
	
	/**
	 * Creates the collection zip in the repository directory and populates it with the log and
	 * trace files of this host for the given time range.
	 *
	 * @param startDate
	 *            start date for zip content
	 * @param endDate
	 *            end date for zip content
	 * @param zipUuid
	 *            if not null, UUID given to the zip entity
	 * @param dummyCollection
	 *            if true, no stored files are identified for collection
	 *            
	 * @return "SUCCESS", or a message starting with "Failed"
	 * @throws Exception 
	 */
	private String zipFilesForDate(Date startDate, Date endDate, String zipUuid, Map<String, List<String>> componentMap, Map<String, List<String>> alertLogMap, String tagForZip, boolean trimRequired, boolean groupByClusterNodes, boolean archiveByLog, String dirPattern, Date extraStartDate, Date extraEndDate, boolean updateEndDate, boolean collectExtra, boolean clearDirectories, boolean collectAll, List<String> dirsToCollectAll, boolean fromExternal, boolean remoteMonitor, String masterAddress, boolean identifyFlag, List<ComponentEntity> excludedItems, Document doc, String collectTag, boolean dummyCollection) throws Exception {
		
		long startTime = System.currentTimeMillis()/1000;
		
		String repositoryDir = RepositoryManager.getInstance().getDirectory();
		
		target = getTargetName(replacedHostName, zipFileShortName, tagForZip);
		
		targetName = target;

		this.tagForZip = tagForZip;

		// Every ".zip" in the short name is removed, e.g. "c1.zip" becomes "c1".
		additionalZipShortName = zipFileShortName.replace(".zip", "");
		
		TFACLogger.collectionlogger.debug("Target zip : " + target);
		    
		String tempDirName = repositoryDir + File.separator + "temp_" + replacedHostName + collectionId;
		
		File tempFiles = new File(tempDirName);
		
		// A leftover temp directory with the same host and collection id is cleared before reuse.
		if (tempFiles.exists())
			deleteTempFiles(tempFiles);
		
		if (!isManualCollection)
			diaglogs.writeLog("Collection Name : " + target, true);

		File collDir = new File(tempDirName + File.separator + "collections");
		File trimFilesDir = new File(tempDirName + File.separator + "trimmedFiles");
		String othersDirName = tempDirName + File.separator + "others";
		File othersDir = new File(othersDirName);
		
		collEntity.setTempFile(tempDirName);
		collEntity.store();
		
		try {
			
			tempFiles.mkdir();
			collDir.mkdir();
			String collInventoryDir = collDir.getAbsolutePath();
			trimFilesDir.mkdir();
			othersDir.mkdir();
			TFACLogger.collectionlogger.debug("Setting 1711 perms for : " + tempDirName);
			FileHelper.changePermission("1711", tempDirName);
			
			// Integer division truncates. For example, 2,621,440 bytes (2.5 MiB) gives 2.
			int maxSizeinMB = (int) (Global.getMaxFileCollectionSize() / (1024L*1024L));
			
			FileOutputStream fosSkippedFiles = new FileOutputStream(tempDirName + File.separator + "skipped_files.txt");
			
			fosSkippedFiles.write(("TFA Max File Collection Size : " + maxSizeinMB + " MB\n").getBytes());
			
			//Create Empty collection zip entity
			ZipEntity newEntity = new ZipEntity(target, replacedHostName + "." + zipFileShortName, myHostName, myHostNameFull, startDate, endDate);
			newEntity.setEvents(callingAction.getMetadata());
			//Use the given UUID for the zip entity
			if (zipUuid != null)
				newEntity.changeUuid(zipUuid);
			
			ZipEntityDA zipEntityDA = new ZipEntityDA();
			
			// The zip entity is stored before any file is zipped.
			zipEntityDA.pIdx.put(newEntity);
			
			//Write Zip Info File
			try
			{
				// A failure to write zip info is logged and the collection continues.
				writeZipInfo(target, newEntity, zipFileShortName, componentMap, alertLogMap);
			}
			catch(IOException e)
			{
				TFACLogger.collectionlogger.error("IOException encountered while creating zip metadata file : " + e.getMessage());
			}
			
			//Instantiate Output Stream
			out = new ZipOutputStream(new FileOutputStream(target));
			
			// The end date is capped at the current time.
			if (endDate.after(Calendar.getInstance().getTime()))
				endDate = Calendar.getInstance().getTime();
			
			if (collectExtra)
			{
				CollectFilesThread fileThread = new CollectFilesThread(myHostName, tempDirName, startDate, endDate, dirPattern, alertLogMap, extraStartDate, extraEndDate, collectTag);
				// Extra files are gathered in parallel with the zipping below and are added to the
				// zip only after the wait near the end.
				new Thread(Thread.currentThread().getThreadGroup(), fileThread, "CollectFiles_" + collectionId).start();
			}
			
			InventoryRunDA invDA = new InventoryRunDA();
			
			InventoryRun runInst = (InventoryRun) invDA.pIdx.get(myHostName);
			
			// Collection waits for a running inventory of this host to finish, rereading its
			// status every 5 seconds. An interrupt is rethrown, and the outer handler deletes the
			// incomplete zip.
			if (runInst != null && runInst.isRunning())
			{
				diaglogs.writeLog("Scanning of files for Collection in progress...", true);
				while(runInst.getStatus().equalsIgnoreCase("RUNNING"))
				{
					TFACLogger.collectionlogger.debug("Inside Diagcollection, waiting for inventory to complete");
					
					try {
						Thread.sleep(5000);
						runInst = (InventoryRun) invDA.pIdx.get(myHostName);
					} catch (InterruptedException e) {
						TFACLogger.collectionlogger.error("DiagCollection : InterruptedException in sleep thread while waiting to check invrun status");
						throw e;
					}

				}
				
				TFACLogger.collectionlogger.debug("Out of while loop, run inventory completed...");
			}
			
			// Messages to the master have the form host:remotediagmonitor:collectionId:text.
			if (remoteMonitor)
				sendRequestToMaster(myHostName + ":remotediagmonitor:" + collectionId + ":" + "Finished Inventory", masterAddress);
			
			// Moving the end date to now after the wait lets files written during the inventory
			// fall inside the range.
			if (updateEndDate)
			{
				endDate = Calendar.getInstance().getTime();
				TFACLogger.collectionlogger.info("Updating endDate after inventory : " + endDate);
			}
			
			String timezone = Properties.timezone;
			TFACLogger.collectionlogger.debug("Session TZ : " + timezone);
			// The session time zone only affects how the range is shown in the log.
			if(timezone != null)
			{
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
				dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
				String fromTStr = dateFormat.format(startDate);
				String toTStr = dateFormat.format(endDate);
				TFACLogger.collectionlogger.debug("startDate: " + fromTStr + " endDate: " + toTStr);
				diaglogs.writeLog("Getting list of files satisfying time range [" + fromTStr + ", " + toTStr + "]", true);
			}
			else {
				diaglogs.writeLog("Getting list of files satisfying time range [" + startDate + ", " + endDate + "]", true);
			}

			//To Add All files from Bucket Directory
			File bucketDir = new File(Properties.tfaHome + File.separator + "diagnostics_to_collect");
			// GI and DB installs that have an Oracle base use a per-host bucket under it.
			// Otherwise the bucket is under the TFA home.
			if ((Properties.installType.equals("GI") || Properties.installType.equals("DB")) && (Properties.getOracleBase() != null))
			{
				bucketDir = new File(Properties.getOracleBase() + File.separator + "tfa" + File.separator + myHostName + File.separator + "diagnostics_to_collect");
			}
			
			if (bucketDir.exists() && bucketDir.list().length > 0)
			{
				TFACLogger.collectionlogger.debug("Adding all files from bucket directory : " + bucketDir.getAbsolutePath() + " to zip...");
				
				BufferedWriter bw = null;
				try {
					// The description file is opened in append mode for each write and closed even
					// if the write fails.
					bw = new BufferedWriter(new FileWriter(target + ".txt", true));
					bw.write("\nBucket Directory: " + replacedHostName + File.separator + bucketDir.getAbsolutePath() + "\n");
					bw.write("\n");
				} finally {
					if(null != bw)
						bw.close();
				}
				
				// Bucket files are removed after they are zipped, so each one is collected only
				// once.
				addAllFilesInDirectoryToZip(bucketDir, dirPattern, tempFiles, replacedHostName, collInventoryDir);
				
				deleteAllFilesFromBucketDirectory(bucketDir);
			}
			else
			{
				TFACLogger.collectionlogger.debug("No Files in Bucket directory");
			}
			
			//To Add directories with Collect All to Zip
			if (collectAll)
			{
				List<String> finalDirList = TFADirectoryManager.getDirectoriesWithCollectAll(componentMap);
				TFACLogger.collectionlogger.debug("dirsToCollectAllFiles : " + finalDirList);
				
				for(String s : finalDirList)
				{
					if (new File(s).exists())
					{
						TFACLogger.collectionlogger.debug("Adding all files from " + s + " to zip...");
						
						BufferedWriter bw = null;
						try {
							bw = new BufferedWriter(new FileWriter(target + ".txt", true));
							bw.write("\n" + replacedHostName + File.separator + new File(s).getAbsolutePath() + "\n");
							bw.write("\n");
						} finally {
							if(null != bw)
								bw.close();
						}
						
						addAllFilesInDirectoryToZip(new File(s), dirPattern, tempFiles, replacedHostName, collInventoryDir);
					}
				}
			}
			if (fromExternal)
			{
				List<String> finalDirList = dirsToCollectAll;
				TFACLogger.collectionlogger.debug("collectalldirs : " + finalDirList);
				
				for(String s : finalDirList)
				{
					if (new File(s).exists())
					{
						TFACLogger.collectionlogger.debug("Adding all files from " + s + " to zip...");
						
						BufferedWriter bw = null;
						try {
							bw = new BufferedWriter(new FileWriter(target + ".txt", true));
							bw.write("\n" + replacedHostName + File.separator + new File(s).getAbsolutePath() + "\n");
							bw.write("\n");
						} finally {
							if(null != bw)
								bw.close();
						}
						
						addAllFilesInDirectoryToZip(new File(s), dirPattern, tempFiles, replacedHostName, collInventoryDir);
					}
				}
			}
			//**************************** Identify files to collect*********************************
			diaglogs.writeLog("Starting Thread to identify stored files to collect", false);
			// The queue is bounded at 20000 entries, so the identify thread blocks when it gets
			// that far ahead of the zipping below.
			LinkedBlockingQueue<FileEntity> filesQueue = new LinkedBlockingQueue<FileEntity>(20000);
			Thread identifyFilesTh = null;
			if (!dummyCollection)
			{
				identifyFilesTh = new Thread(Thread.currentThread().getThreadGroup(), new IdentifyFilesToCollect(filesQueue, startDate, endDate, componentMap, collectAll, dirPattern, isManualCollection, tempFiles, identifyFlag, excludedItems, doc), "Identifyfiles_" + collectionId);
				identifyFilesTh.start();
			}

			//**************************** END : Identify files to collect*********************************
			
			//***************** Collect Files *********************************************
			FileInputStream inventoryIn = null;
			// A UUID name keeps the file list from clashing with other files in the temp
			// directory.
			String filelistName = tempDirName + File.separator + GenerateUUID.getUUID();
			File filelist = new File(filelistName);
			
			String trimFileName = null;
			FileInputStream in = null;
			
			long savedSize = 0;
			int num_count = 0;
			long totalSize = 0;
			int numFilesTrimmed = 0;
			Set<String> dirNamesForZippedFiles = new HashSet<String>();
			String subfoldername = null;
			String acfslogname = null;
			Set<String> dirsToReInventory = new HashSet<String>();
			
			FileWriter fstream = null;
			BufferedWriter file_inventory = null;
			
			try
			{
				fstream = new FileWriter(filelistName);
				file_inventory = new BufferedWriter(fstream);
				file_inventory.write("<files>\n");
				
				String crstz = TimeZoneUtil.getCRSTimeZone();
				// The CRS and session time zones are recorded only when known; the system zone is
				// always written.
				if(crstz != null)
					file_inventory.write("<CRS_TZ>"+crstz+"</CRS_TZ>\n");
				if(timezone != null)
					file_inventory.write("<session_TZ>"+timezone+"</session_TZ>\n");
				file_inventory.write("<system_TZ>" + TimeZone.getDefault().getDisplayName() + "</system_TZ>\n");
				
				FileEntity currentFile = null;
				if (identifyFilesTh != null)
				{
					if (identifyFilesTh.isAlive())
					{
						TFACLogger.collectionlogger.debug("iidentifyFiles is Alive : ");
						TFACLogger.collectionlogger.debug("Size of Queue : " + filesQueue.size());
					}
				}
				// The loop runs while the identify thread is alive or the queue still holds
				// entries, so nothing queued just before the thread ends is lost. With
				// dummyCollection no thread exists, the queue stays empty and the body never runs.
				while ((identifyFilesTh != null && identifyFilesTh.isAlive()) || !filesQueue.isEmpty())
				{
					
					try
					{
						// The one-second timeout returns null when nothing is queued, so the loop
						// can recheck whether the identify thread is still alive instead of
						// blocking forever.
						currentFile = (FileEntity) filesQueue.poll(1, TimeUnit.SECONDS);
						
						// Empty files are never collected.
						if (currentFile == null || (currentFile != null && currentFile.getFileSize() == 0))
							continue;
						
						if (!new File(currentFile.getFileName()).exists())
						{
							TFACLogger.collectionlogger.debug("File not exists : " + currentFile.getFileName());
							continue;
						}
	
						boolean patternMatched = false;
						if (pattern != null && pattern.size() > 0 )
						{
							patternMatched = isFileMatchingPattern(currentFile);
						}
						
						// When patterns are given, only files matching one of them are collected.
						if (pattern != null && pattern.size() > 0 && patternMatched == false)
						{
							continue;
						}

						// If the repository closes mid-collection, the partial zip and temp
						// directory are removed and a "Failed" message is returned. The finally
						// block below still closes the open streams.
						if (!RepositoryManager.getInstance().isRepositoryOpen())
						{
							TFACLogger.collectionlogger.error("Cannot complete diagcollection due to insufficient space in repository");
							deleteIncompleteZip(tempFiles, target);
							return "Failed Repository is full and closed in node " + myHostName;
						}

						// A CRS file now shorter on disk than its stored size is not zipped here.
						// Its base directory is re-inventoried once after the queue drains; the
						// set keeps each directory to a single rescan.
						if (currentFile.getComponent().equalsIgnoreCase("CRS") && (new File(currentFile.getFileName()).length() < currentFile.getFileSize()))
						{
							dirsToReInventory.add(currentFile.getBaseDirectory());
							TFACLogger.collectionlogger.debug("Adding :" + currentFile.getBaseDirectory() + " to reINventoryDirs");
							continue;
						}
						
						file_inventory.write(currentFile.dumpXML());
						num_count = num_count + 1;
						totalSize = totalSize + currentFile.getFileSize();
						
						long fileZipStartTime = System.currentTimeMillis()/1000;
						TFACLogger.collectionlogger.debug("Zipping File: " + currentFile.getFileName());
						
						if (num_count % 100 == 0)
							diaglogs.writeLog(replacedHostName + ": Zipped " + num_count + " Files so Far", false);
						
						FileEntity lastLinesFile = null;
						// Files over the maximum collection size are replaced in the zip by a copy
						// of their last 1000 lines. If getLastLines returns null, the whole file
						// is collected.
						if (currentFile.getFileSize() > Global.getMaxFileCollectionSize())
						{
							lastLinesFile = currentFile.getLastLines(1000, tempDirName, maxSizeinMB);
							if (lastLinesFile != null)
							{
								int currentSizeinMB = (int) (currentFile.getFileSize() / (1024L*1024L));
								
								fosSkippedFiles.write((currentFile.getFileName() + ", Current Size : " + currentSizeinMB + " MB\n").getBytes());
								
								diaglogs.writeLog("MaxFileCollectionSize - Skipped File : " + currentFile.getShortName() + ", Size : " + currentSizeinMB + " MB", false);
							}
						}
						
						boolean isPruneFile = isAcfsConsolidationFile(currentFile);
						
						boolean fileExcessive = false;
						// The excessive check, and so trimming, applies only to files that are
						// neither ACFS prune files nor replaced by a last-lines copy.
						if (!isPruneFile && lastLinesFile == null)
							fileExcessive = currentFile.isExcessive(startDate, endDate, isManualCollection);
						
						in = null;
						String maskedFileName = null;
						boolean isTrimmed = false;
						String fileInZip = currentFile.getFileName();

						if (lastLinesFile != null)
							fileInZip = lastLinesFile.getFileName();
						
						if (currentFile.fileExists())
						{
							
							String entryFileName = getFileName(currentFile.getFileName(), replacedHostName);
							
							if (entryFileName != "DONOTCOLLECT" )
							{
								// Trimming needs the file to be excessive, trimming to be on
								// globally and trimRequired. The trimmed copy is used only if it
								// was actually created.
								if (fileExcessive && Global.isTrimmingOn() && trimRequired) 
								{
									
									TFACLogger.collectionlogger.debug("***File Is Excessive *** " + currentFile.getFileName() + " " + currentFile.getFileSize());
									numFilesTrimmed += 1;
									FileEntity newFileEntity = currentFile.createTrimmedFile(startDate, endDate, trimFilesDir, isManualCollection);
									
									if (newFileEntity != null)
									{
										trimFileName = newFileEntity.getFileName();
										
										if (new File(trimFileName).exists())
										{
											isTrimmed = true;
											fileInZip = trimFileName;
											TFACLogger.collectionlogger.debug("ISTRIMMED: " + isTrimmed + " FILEINZIP: " + fileInZip);
										}
									}
								}

								if (isTrimmed)
									diaglogs.writeLog("Trimming file : " + entryFileName + " with original file size : " + numberFormat(currentFile.getFileSize(), 0), false);
								
								splitZip();
								
								// With masking on, the masked copy made in the collections
								// directory is zipped instead of the source.
								if (Global.maskingOn)
								{
									maskedFileName = maskStringsInFile(fileInZip, collInventoryDir);
									in = new FileInputStream(maskedFileName);
								}
								else
									in = new FileInputStream(fileInZip);
								
								// Directory names are gathered in a set for the description file,
								// so each directory is listed once.
								dirNamesForZippedFiles.add(getFileName(currentFile.getBaseDirectory(), replacedHostName));

								// When writeNextEntry returns false nothing is copied. The
								// closeEntry below then does nothing, because ZipOutputStream
								// ignores closeEntry when no entry is open.
								if (in != null && writeNextEntry(currentFile, out, entryFileName))
								{
									IOUtils.copy(in, out);
								}
								
								// ACFS prune files are zipped one by one and also appended to a
								// single consolidated log. Its zip folder is taken from the first
								// such entry, and the masked copy is used when masking is on.
								if (isPruneFile)
								{
									int lastIndex = entryFileName.lastIndexOf(File.separator);
									
									if (acfslogname == null) {
										acfslogname = collInventoryDir + File.separator + "acfs_consolidated.trc";
										TFACLogger.collectionlogger.debug("acfs_consolidated: " + acfslogname);
									}
									
									if (subfoldername == null) {
										subfoldername = entryFileName.substring(0, lastIndex);
										TFACLogger.collectionlogger.debug("acfs_prunedFileName: " + subfoldername + File.separator + "acfs_consolidated.trc");
									}
									
									if (acfslogname != null) {
										if (maskedFileName != null)
											appendAcfsLog(acfslogname, maskedFileName);
										else
											appendAcfsLog(acfslogname, currentFile.getFileName());
									}
									
								}
								
								if (trimFileName != null)
								{
									File trimmedFile = new File(trimFileName);
									// Saved size is the original length minus the trimmed length,
									// e.g. 50,000,000 - 8,000,000 = 42,000,000. trimFileName is
									// reset so the next file does not reuse it.
									savedSize += new File(currentFile.getFileName()).length() - trimmedFile.length();
									trimmedFile.delete();
									trimFileName = null;
								}
								
								if (lastLinesFile != null)
								{
									new File(lastLinesFile.getFileName()).delete();
								}
								
								out.closeEntry();
								try
								{
									if(in != null)
									{
										in.close();
									}
								}
								catch (IOException e) { }
							}
						}
						long fileZipEndTime = System.currentTimeMillis()/1000;
						TFACLogger.collectionlogger.debug("Time taken to zip in seconds : " + (fileZipEndTime - fileZipStartTime));
						
						// The companion file name comes from replacing ".trc" in the path, e.g.
						// /x/a.trc becomes /x/a.trm. It is added only if that file exists.
						if (Global.collectTrm && FilenameUtils.getExtension(currentFile.getFileName()).equalsIgnoreCase("trc"))
						{
							String trmCurrentFile = currentFile.getFileName().replace(".trc", ".trm");
							
							if (new File(trmCurrentFile).exists())
							{
								writeToZip(trmCurrentFile, collInventoryDir);
							}
						}
					} catch (ZipException e) {
						if(in != null)
						{
							in.close();
						}
						TFACLogger.collectionlogger.error("ZipException: " + e.getMessage() + " Failed to zip file: " + currentFile.getFileName());
					} catch (InterruptedException e) {
						if(in != null)
						{
							in.close();
						}
						TFACLogger.collectionlogger.info("Collection Interrupted...");
						throw e;
					} catch (Exception e) {
						if(in != null)
						{
							in.close();
						}
						TFACLogger.collectionlogger.error("Exception: " + e.getMessage() + " Failed to zip file: " + currentFile.getFileName());
					}
				}
				
				if (fosSkippedFiles != null)
					fosSkippedFiles.close();
				
				// Rescanned directories are zipped only after the main loop. A file is added only
				// if it has a stored entity whose content covers the requested range.
				if (dirsToReInventory.size() > 0)
				{
					IOFileFilter inventoryFileFilter = null;
					@SuppressWarnings("rawtypes")
					Iterator iter = null;
					File f = null;
					FileEntity fe = null;
					
					for (String dirName : dirsToReInventory)
					{
						TFACLogger.collectionlogger.debug("reInventoryDirs dirPath: " + dirName);
						
						TFAInventoryManager tm = new TFAInventoryManager();
						
						inventoryFileFilter = tm.inventoryByDirectory(dirName, true);
						iter = FileUtils.iterateFiles(new File(dirName), inventoryFileFilter, TrueFileFilter.INSTANCE);

						while (iter.hasNext()) {
							try
							{
								f = (File) iter.next();
								FileEntityDA feDA = new FileEntityDA();
								fe = (FileEntity) feDA.pIdx.get(f.getAbsolutePath());
								
								if (fe != null)
								{
									if (fe.doesFileContainDates(startDate, endDate))
									{
										String fileSourceName = fe.getFileName();
										
										TFACLogger.collectionlogger.debug("Collecting file: " + fileSourceName);
										
										file_inventory.write(fe.dumpXML());
										
										writeToZip(fileSourceName, collInventoryDir);
									}
								}
							} catch (ZipException e) {
								if(in != null)
								{
									in.close();
								}
								TFACLogger.collectionlogger.error("ZipException: " + e.getMessage() + " Failed to zip file: " + f);
							} catch (Exception e) {
								if(in != null)
								{
									in.close();
								}
								e.printStackTrace();
							}
						}
						
					}
				}
				
				// The inventory XML must be closed before it is masked or copied into the zip.
				file_inventory.write("</files>");
				file_inventory.close();
				fstream.close();
				
				splitZip();
				
				// The consolidated ACFS log is sorted into a separate file before its content is
				// copied into the zip.
				if (acfslogname != null && new File(acfslogname).exists() && subfoldername != null) {
					out.putNextEntry(new ZipEntry(subfoldername + File.separator + "acfs_consolidated.trc"));
					
					String sortedFileName = collInventoryDir + File.separator + "acfs_sorted.trc";
					
					sortAcfs(acfslogname, sortedFileName);
					
					if (new File(sortedFileName).exists())
					{
						FileInputStream acfsin = new FileInputStream(sortedFileName);
						IOUtils.copy(acfsin, out);
						out.closeEntry();
						acfsin.close();
					}
				}
				
				// Files under the others directory are added with that directory's path stripped
				// from the entry name. A failure on one file is logged and the rest are still
				// added.
				Files.walk(othersDir.toPath()).filter(path -> path.toFile().isFile()).map(path -> path.toString()).forEach(f -> {
					try
					{
						String entryName = getFileName(f, replacedHostName);
						entryName = entryName.replace(othersDirName, "");
						
						TFACLogger.collectionlogger.debug("Adding file from other dir to zip - " + entryName);
						
						out.putNextEntry(new ZipEntry(entryName));
						FileInputStream inStream = new FileInputStream(f);
						IOUtils.copy(inStream, out);
						out.closeEntry();
		
						inStream.close();
					} 
					catch (Exception e) {
						TFACLogger.collectionlogger.info("Failed to add other file to collection zip - " + f);
					}
				});
				
				if (Global.isCollectAllDirsByFile() && !dummyCollection)
				{
					for (CollectAllDirectoryByFile cadvo : CollectAllDirectories.getInstance().getExclusionDirectories())
					{
						// Directories are collected only for components present in componentMap,
						// matched on the lower-cased component name.
						if (componentMap.containsKey(cadvo.getComponent().toLowerCase()))
						{
							TFACLogger.collectionlogger.debug("Collecting all files from directory: " + cadvo.getDirectory() + " with component: " + cadvo.getComponent());
							addNoExclusionsDirectoryToZip(cadvo, dirPattern, tempFiles, replacedHostName, collInventoryDir, doc);
						}
					}
				}
				
				if (Global.maskingOn)
				{
					String inventoryFileName = maskStringsInFile(filelistName, collInventoryDir);
					inventoryIn = new FileInputStream(inventoryFileName);
				}
				else
					inventoryIn = new FileInputStream(filelistName);
				// The inventory goes into the zip under the host name plus ".zip_inventory.xml".
				// The UUID-named working copy is deleted afterwards.
				out.putNextEntry(new ZipEntry(replacedHostName + ".zip_inventory.xml"));
				IOUtils.copy(inventoryIn, out);
				out.closeEntry();
				
				inventoryIn.close();
				filelist.delete();
				
				// Every final step runs only while the repository is open. Otherwise control falls
				// through to the failure return after this block.
				if (RepositoryManager.getInstance().isRepositoryOpen())
				{
					BufferedWriter desc = new BufferedWriter(new FileWriter(targetName + ".txt", true));
					desc.write("\nDirectory Structure in zip file : \n");
					desc.write(replacedHostName + File.separator + "\n");
					Iterator<String> iter = dirNamesForZippedFiles.iterator();
					while(iter.hasNext())
					{
						desc.write(iter.next() + "\n");
					}
					desc.write("\nTo check full contents of the zip file, Please run \"unzip -l <zipfile>\"");
					desc.close();
					
					// ADR incident files are added only when components were requested and this is
					// not a dummy collection.
					if (componentMap != null && componentMap.size() > 0 && !dummyCollection)
					{
						TFACLogger.collectionlogger.debug("Adding ADR incident files to zip ");
						diaglogs.writeLog("Collecting ADR incident files...", true);
						addAdrIncidentFilesToZip(componentMap, startDate, endDate, replacedHostName, collInventoryDir);
					}
					
					TFACLogger.collectionlogger.debug("Adding zip info file to " + targetName);
					addZipInfoFileToZip(targetName);
					
					TFACLogger.collectionlogger.debug("Adding TFA dummy file to zip " + targetName);
					
					String tfaDummyFile = tempDirName + File.separator + "TFA.txt";
					File dummyFile = new File(tfaDummyFile);
					
					// The TFA.txt marker is added only when no file of that name is already in the
					// temp directory; otherwise a warning is logged.
					if (!dummyFile.exists())
					{
						BufferedWriter br = new BufferedWriter(new FileWriter(tfaDummyFile));
						br.write("This is a TFA collection.\n");
						br.close();
						
						addTFADummyFileToZip(tfaDummyFile);
						dummyFile.delete();
					}
					else
					{
						TFACLogger.collectionlogger.info("TFA.txt already exists in " + tempDirName);
						diaglogs.writeLog("WARNING : TFA.txt already exists", true);
					}
					
					if (collectExtra)
					{
						TFACLogger.collectionlogger.debug("Checking if extra files is collected or not : " + extraFilesCollected);
						
						if (!extraFilesCollected)
							diaglogs.writeLog("Waiting for collection of additional diagnostic information", false);
						
						// This waits until extraFilesCollected becomes true, checking every 5
						// seconds. The CollectFilesThread started earlier runs alongside the rest
						// of this method.
						while (!extraFilesCollected)
						{
							TFACLogger.collectionlogger.debug("Collection of additional diagnostic information is not completed...sleeping for 5 seconds");
							Thread.sleep(5000);
						}
						
						TFACLogger.collectionlogger.debug("Collection of additional diagnostic information is completed...");
						
						if (!dummyCollection)
						{
							TFACLogger.collectionlogger.debug("Collection of archived files...");
							addArchivedFilesToZip(startDate, endDate, replacedHostName);
							TFACLogger.collectionlogger.debug("Collection of archived files is completed...");
						}
						
						TFACLogger.collectionlogger.debug("Adding additional diagnostic information to zip...");

						// The repository is checked again because the wait for extra files can be
						// long.
						if (!RepositoryManager.getInstance().isRepositoryOpen())
						{
							TFACLogger.collectionlogger.error("Could not collect extra files due to insufficient space in repository");
							deleteIncompleteZip(tempFiles, targetName);
							return "Failed Repository is full and closed in node " + myHostName;
						}
						
						addExtraFilesToZip(tempDirName, replacedHostName);
						
					}
					
					diaglogs.writeLog("Completed Zipping of all files", false);
					
					diaglogs.writeLog("Finalizing the Collection Zip File", false);
					
					// The zip must be closed before addZipSize, so that the size is taken from the
					// finished file.
					out.close();

					diaglogs.writeLog("Finished Finalizing the Collection Zip File", false);
					
					diaglogs.writeLog("Number of files containing required range : " + num_count, false);
					diaglogs.writeLog("Total Size of Files containing required range : " + numberFormat(totalSize, 0), false);
					diaglogs.writeLog("Number of files trimmed : " + numFilesTrimmed, false);
					
					addZipSize();

					TFACLogger.collectionlogger.debug("Total Size of data prior to zip : " + totalSizeOfFilesBeforeZip);
					TFACLogger.collectionlogger.debug("Zip file size : " + zipFileSize);
					TFACLogger.collectionlogger.debug("Total time taken : " + (System.currentTimeMillis()/1000 - startTime));

					diaglogs.writeLog("Total Size of data prior to zip : " + numberFormat(totalSizeOfFilesBeforeZip, 0), false);
					diaglogs.writeLog("Saved " + numberFormat(savedSize, 0) + " by trimming files", false);
					
					String zipSize = numberFormat(zipFileSize, 0);
					diaglogs.writeLog("Zip file size : " + zipSize, false);
					
					Long execTime = (System.currentTimeMillis()/1000 - startTime);
					diaglogs.writeLog("Total time taken : " + execTime + "s", false);
					
					diaglogs.writeLog("Completed Local Collection", true);
					// The summary has the form zip size, "!", then seconds with an "s" suffix,
					// e.g. zipSize + "!" + "34s".
					localSummary = zipSize + "!" + execTime + "s";
					if (remoteMonitor)
					{
						String summary = "Zip file size " + zipSize;
						sendRequestToMaster(myHostName + ":remotediagmonitor:" + collectionId + ":" + summary, masterAddress);
						
						summary = "Total time taken " + execTime + "s";
						sendRequestToMaster(myHostName + ":remotediagmonitor:" + collectionId + ":" + summary, masterAddress);
					}
					
					collEntity.setFilesInRange(num_count);
					// Sizes are stored in units of 1000 bytes: 2,500,000 bytes is stored as 2500.
					collEntity.setSizeOfFilesInRange(totalSize/1000l);
					collEntity.setNumTrimmedFiles(numFilesTrimmed);
					collEntity.setTrimSavings(savedSize/1000l);
					
					// Extra files are whatever went into the zip beyond the in-range files after
					// trimming. For example, 120,000,000 - (100,000,000 - 30,000,000) = 50,000,000
					// bytes, stored as 50000.
					long sizeOfExtraFiles = totalSizeOfFilesBeforeZip - (totalSize - savedSize);
					collEntity.setSizeOfExtraFiles(sizeOfExtraFiles/1000l);
					
					collEntity.setSizeOfFilesBeforeZip(totalSizeOfFilesBeforeZip/1000l);
					collEntity.setZipFileSize(zipFileSize/1000l);
					collEntity.setCollectionTime(execTime);
					
					collEntity.store();
					
					try
					{
						diaglogs.writeLog("Cleaning up temporary files", false);
						
						TFACLogger.collectionlogger.debug("Deleting temp files and Directory...");
						// A failure to delete the temp directory is only logged; the collection
						// still reports SUCCESS.
						FileUtils.deleteDirectory(tempFiles);
						diaglogs.writeLog("Finished Cleaning up temporary files", false);
						return "SUCCESS";
					} catch (IOException e) {
						TFACLogger.collectionlogger.error("Failure deleting temp directory.");
						return "SUCCESS";
					}
				}
				
				TFACLogger.collectionlogger.error("Cannot complete diagcollection due to insufficient space in repository");
				deleteIncompleteZip(tempFiles, targetName);
				return "Failed Repository is full and closed in node " + myHostName;
			}
			catch(InterruptedException e)
			{
				throw e;
			}
			catch(IOException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw e;
			} finally {
				if(null != inventoryIn)
					inventoryIn.close();
				if(null != in)
					in.close();
				if(null != fstream)
					fstream.close();
				if(null != file_inventory)
					file_inventory.close();
			}
		} catch (InterruptedException e) {
			TFACLogger.collectionlogger.error("Cannot complete diagcollection due to interruption.");
			deleteIncompleteZip(tempFiles, targetName);
			throw e;
		} catch (IOException e) {
			TFACLogger.collectionlogger.error("Cannot complete diagcollection due to IOException in execution of Thread. " + e.getMessage());
			deleteIncompleteZip(tempFiles, targetName);
			return "Failed IOException in Execution";
		} catch (Exception e) {
			e.printStackTrace();
			TFACLogger.collectionlogger.error("Cannot complete diagcollection due to exception in execution of Thread. " + e.getMessage());
			deleteIncompleteZip(tempFiles, targetName);
			return "Failed Exception in Execution";
		}
	}
}
