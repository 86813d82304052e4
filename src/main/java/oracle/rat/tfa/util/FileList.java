/*
 * Builds lists of diagnostic files for inventory and picks which recorded files a collection for a
 * date range should package. The directory walks (listFiles, listFilesInDirectory) judge each
 * entry by hidden and empty checks, an ignore list, a database lookup and modification times.
 * getFilesForDates instead scans the stored FileEntity records by component inside one
 * read-uncommitted transaction and puts the chosen entries on the caller's toZip queue. Core dumps
 * are capped through the static coreCollectionSize running total, and each accepted core gets a
 * gdb stack trace written beside it. For a non-root requester, symbolic links and files in private
 * directories go through a CheckAccess thread, which asks an external tfactl command which paths
 * that user can read.
 */
package oracle.rat.tfa.util;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.ComponentFilePatternDA;
import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.entity.ComponentFilePattern;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.entity.entitykey.ComponentFilePatternKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.IgnoreExtensions;
import oracle.rat.tfa.singletons.IgnoreFilesList;
import oracle.tfa.common.HsJvmHeapDumper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * All members are static, so results travel through parameters, the caller's queues and the static
 * fields rather than through instance state.
 */
public class FileList {
	public static long fileCount = 0;
	public static long totalFileSize = 0;
	/**
	 * Counts the bytes of core files accepted so far in the current getFilesForDates run. It is
	 * reset to 0 when that method starts and raised only by collectCoreFile, so the collection cap
	 * applies across all components of one request. Being static, it is shared by every caller.
	 */
	public static long coreCollectionSize;
	
	/**
	 * Delegates to listFiles, so the same ignore-list, database and sampling rules decide what the
	 * array holds. The array is sized from the collection, so toArray fills it without allocating
	 * a new one.
	 */
	public static File[] listFilesAsArray(File directory, java.io.FilenameFilter filter, boolean recurse, boolean collectAll) {
		// List of files.
		Collection<File> files = listFiles(directory, filter, recurse);
		// Get array of files.
		return files.toArray(new File[files.size()]);
	}

	/**
	 * Decides whether a file not yet in the database is kept when sampling is on. The checks run
	 * in order: darwinFile keeps everything; otherwise directories, names rejected by
	 * IgnoreExtensions, unreadable entries, and names ending in "filelist" or containing
	 * "rat_timings" are dropped. Names ending in .trc, .log, .trm or .trw are kept on their name
	 * alone. Any other file is kept only if FileHelper.isAsciiText accepts it.
	 */
	private static boolean isFileWorthKeeping(File entry, IgnoreExtensions ie) {
		try {
			if(Properties.darwinFile) {
				TFACLogger.logger.debug("Will process - Raccheck file - "+entry.getAbsolutePath());
				return true;
			}
			
			if(entry.isDirectory()) {
				TFACLogger.logger.debug("Skipped - Directory - "+entry.getAbsolutePath());
				return false;
			}

			if(ie.ignoreThisFile(entry.getName())) {
				TFACLogger.logger.debug("Skipped - Ignore List - "+entry.getAbsolutePath());
				return false;
			}

			if(!entry.canRead()) {
				TFACLogger.logger.debug("Skipped - Not readable - "+entry.getAbsolutePath());
				return false;
			}

			if(entry.getName().endsWith("filelist")){
				TFACLogger.logger.debug("Skipped - filelist - "+entry.getAbsolutePath());
				return false;
			}
			if(entry.getName().contains("rat_timings")){
				TFACLogger.logger.debug("Skipped - rat_timings file - "+entry.getAbsolutePath());
				return false;
			}

			// The extension tests come before isAsciiText, so file content is read only for names
			// of unknown kind.
			if(entry.getName().endsWith(".trc") || 
					entry.getName().endsWith(".log") ||
					entry.getName().endsWith(".trm") ||
					entry.getName().endsWith(".trw") ||
					FileHelper.isAsciiText(entry.getAbsolutePath())) {
				return true;
			}
			
			TFACLogger.logger.debug("Skipped - NOT ASCII - "+entry.getAbsolutePath());
			return false;
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception, so a failing check keeps the file rather than dropping
		// it.
		return true;
	}
	
	/**
	 * Runs "/usr/bin/file -b" on the core and parses its last output line for the path of the
	 * program that dumped the core. Returns null when the core file or the file command is
	 * missing, or when nothing was printed.
	 */
	private static String getCoreBinary(String corePath) {
		String coreBinary = null;
		if(!new File(corePath).exists())
			return coreBinary;
		String fileCmd = File.separator + "usr" + File.separator + "bin" + File.separator + "file";
		if (!new File(fileCmd).exists())
			return coreBinary;
		String command = fileCmd + " -b " + corePath;
		TFACLogger.logger.debug("getCoreBinary Command : " + command);
		Process p = null;
		BufferedReader reader = null;
		String line = null;
		String currentLine;
		try {
			p = Runtime.getRuntime().exec(command);
			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// Only the last line is kept; each earlier line is logged and then overwritten.
			while ((currentLine = reader.readLine()) != null) {
				line = currentLine;
				TFACLogger.logger.debug("getCoreBinary Line : " + line);
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Exception in getCoreBinary for Core [" + corePath + "] :" + e.getMessage());
			e.printStackTrace();
		}
		// The path is taken from after "execfn: '" when that marker appears past position 0,
		// otherwise from after "from '", and then cut at the next quote. For a line ending "from
		// '/u01/app/bin/ocssd'", the first split leaves "/u01/app/bin/ocssd'" and the second split
		// yields "/u01/app/bin/ocssd".
		if (line != null) {
			if(line.indexOf("execfn") > 0) {
				coreBinary = line.split("execfn: '")[1];
			} else {
				coreBinary = line.split("from '")[1];
			}
			coreBinary = coreBinary.split("'")[0].trim();
		}
		TFACLogger.logger.debug("getCoreBinary coreBinary : " + coreBinary);
		return coreBinary;
	}
	
	/**
	 * Writes a gdb batch backtrace of a core into the collection directory, and needs /usr/bin/gdb
	 * to exist. The binary comes from getCoreBinary, with a fallback to a program under
	 * crsHome/bin. The output goes under zipDirHandle/others followed by the core's own directory
	 * path. Its name is the core's name with dots turned into underscores plus "_stack". If that
	 * stack file already exists, it is not produced again.
	 */
	private static void collectCoreStack(FileEntity coreFile, File zipDirHandle) {
		File gdbHandle = new File(File.separator + "usr" + File.separator + "bin" + File.separator + "gdb");
		if(! gdbHandle.exists()) {
			TFACLogger.logger.debug("Not generating core stack as gdb does not exists");
			return;
		}

		String coreBinary = getCoreBinary(coreFile.getFileName());
		// Used when the file command gives no binary that exists on disk. For a short name
		// "core-ocssd" the candidate is crsHome/bin/ocssd. If that file is missing, or the name
		// has no dash, crsHome/bin/oracle is used.
		if(coreBinary == null || !new File(coreBinary).exists()) {
			if ((coreFile.getShortName().indexOf("-") != -1)) { // The part after the dash names the binary
				if((coreFile.getShortName().split("-")[1]) != null) {
					if (new File(Properties.crsHome + File.separator + "bin" + File.separator + coreFile.getShortName().split("-")[1].trim()).exists()) {
						coreBinary = Properties.crsHome + File.separator + "bin" + File.separator + coreFile.getShortName().split("-")[1].trim();
					} else {
						coreBinary = Properties.crsHome + File.separator + "bin" + File.separator + "oracle";
					}	
				}
			} else {
				coreBinary = Properties.crsHome + File.separator + "bin" + File.separator + "oracle";
			}
		}
		String gdbCommandsFilePath = Properties.resourcesDir + File.separator + "gdb_commands";
		String collectionPath = zipDirHandle.getAbsolutePath() + File.separator + "others";
		// Appending the core's full directory to the "others" path mirrors the source tree. For
		// example, the core /u01/cores/core.123 gives a folder ending in others/u01/cores and a
		// file named core_123_stack.
		String coreStackFilePath = collectionPath + File.separator + coreFile.getFileName().substring(0, coreFile.getFileName().lastIndexOf(File.separator));
		File coreStackFolder = new File(coreStackFilePath);
		if (!coreStackFolder.exists()) { 
			coreStackFolder.mkdirs();
		}
		String coreFileName = coreFile.getFileName().substring(coreFile.getFileName().lastIndexOf(File.separator) + 1);
		coreFileName = coreFileName.replace(".", "_");
		coreFileName = coreFileName + "_stack";
		coreStackFilePath = coreStackFilePath + File.separator + coreFileName;
		File coreStackFileHandler = new File(coreStackFilePath);
		TFACLogger.logger.debug("CollectCoreStack Core File : " + coreFile.getFileName());
		TFACLogger.logger.debug("CollectCoreStack Stack File : " + coreStackFilePath);
		if(coreStackFileHandler.exists()) {
			TFACLogger.logger.debug("CollectCoreStack Core File " + coreStackFilePath + " already exists");
			return;
		}
		// The command is built as an argument array, so each path reaches gdb as one argument. -se
		// names the binary used for symbols and execution, -c names the core, and -batch with -x
		// runs the commands file from resourcesDir and then exits.
		List<String> commandList = new ArrayList<String>();
		commandList.add(gdbHandle.toString());
		commandList.add("-se");
		commandList.add(coreBinary);
		commandList.add("-c");
		commandList.add(coreFile.getFileName());
		commandList.add("-batch");
		commandList.add("-x");
		commandList.add(gdbCommandsFilePath);
		String[] command = new String[commandList.size()];
		command = commandList.toArray(command);
		Process p = null;
		BufferedReader reader = null;
		String line = null;
		BufferedWriter writer = null;
		try {
			TFACLogger.logger.debug("CollectCoreStack Extracting Stack from Core File");
			TFACLogger.logger.debug("CollectCoreStack Command to execute : " + Arrays.toString(command));
			p = Runtime.getRuntime().exec(command);
			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			writer = new BufferedWriter(new FileWriter(coreStackFilePath));
			// gdb's standard output is copied line by line to the stack file before waitFor is
			// called, so the child process is not left blocked on a full pipe.
			while ((line = reader.readLine()) != null) {
				writer.write(line + "\n");
			}
			int exitVal = p.waitFor();
			TFACLogger.logger.debug("CollectCoreStack Command Exit Value : " + exitVal);
			// Only exit codes above 1 are logged as failures; exit codes 0 and 1 pass without a
			// message.
			if (exitVal > 1) {
				TFACLogger.logger.error("CollectCoreStack Command : " + commandList + " FAILED with Exit Code : " + exitVal);
			}
			if (coreStackFileHandler.exists()) {
				TFACLogger.logger.debug("CollectCoreStack Collecting Stack File : " + coreStackFileHandler.getName());
			}
		} catch (IOException e) {
			TFACLogger.logger.error("IOException in executing CollectCoreStack");
			e.printStackTrace();
		} catch (InterruptedException e) {
			TFACLogger.logger.debug("InterruptedException in executing CollectCoreStack");
			e.printStackTrace();
		} finally {
			try {
				if (null != reader) {
					reader.close();
				}
				if (null != writer) {
					writer.close();
				}
			} catch (IOException e) {
				TFACLogger.logger.error("FileList : Exception in collectCoreStack while closing resources: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Queues a core only when it fits both caps: its own size must not exceed maxCoreFileSize, and
	 * its size added to coreCollectionSize must not exceed maxCoreCollectionSize. When
	 * overrideCoreLimit is true, the core is not queued at all. With caps of 100 MB and 200 MB,
	 * cores of 80, 80 and 80 MB give running totals of 80 and 160 MB. The third is skipped because
	 * 240 exceeds 200.
	 */
	private static void collectCoreFile(FileEntity coreFile, boolean overrideCoreLimit, long maxCoreFileSize,
			long maxCoreCollectionSize, LinkedBlockingQueue<FileEntity> mainQueue, File zipDirHandle) {
		try {
			if (overrideCoreLimit || ((coreFile.getFileSize() > maxCoreFileSize) || ((coreFile.getFileSize() + coreCollectionSize) > maxCoreCollectionSize))) {
				TFACLogger.logger.debug("Ignoring Core File : " + coreFile.getShortName());
				TFACLogger.logger.debug("Core File Size : " + coreFile.getFileSize());
				TFACLogger.logger.debug("Max Core File Size : " + maxCoreFileSize);
				TFACLogger.logger.debug("Core Collection Size : " + coreCollectionSize);
				TFACLogger.logger.debug("Max Core Collection Size : " + maxCoreCollectionSize);
			} else {
				TFACLogger.logger.debug("Adding Core File: " + coreFile.getShortName());
				// The core is counted before it is queued, and only then is its stack trace
				// produced through collectCoreStack.
				coreCollectionSize = coreCollectionSize + coreFile.getFileSize();
				mainQueue.put(coreFile);
				collectCoreStack(coreFile, zipDirHandle);
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Exception in collectCoreFiles: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/* Verifies whether the file has changed since it was last recorded. */
	private static boolean isFileChanged(File file, FileEntity fe) {
		// A file counts as changed only when its modification time is strictly later than the
		// recorded one. Equal times, or an older time, count as unchanged.
		if((new Date(file.lastModified())).compareTo(fe.getLastModified()) > 0) {
			TFACLogger.logger.debug("CHANGED FILE -- "+file.getAbsolutePath());
			return true;
		} else {
			TFACLogger.logger.debug("UNCHANGED FILE -- "+file.getAbsolutePath());
			return false;
		}
	}

	/**
	 * Decides for a single entry whether inventory should take it. A known entry (fe not null) is
	 * taken only if isFileChanged reports a newer modification time. An unknown entry is taken
	 * when darwinFile or offline mode is set; otherwise it is taken only if it was modified within
	 * the last 30 days. For example, a file touched 10 days ago is taken and one touched 45 days
	 * ago is not. Unlike listFiles, this method neither consults the ignore lists nor checks file
	 * content.
	 */
	public static boolean isFileWorthProcessing(File entry,FileEntity fe) {
		boolean worthKeeping=false;
		boolean finalAnswer=false;
		boolean fileChanged=false;
		boolean added=false;
		TFACLogger.logger.debug("EVALUATING ENTRY: " + entry.getAbsolutePath());
		if(fe != null ) { // if FileEntity does exist lookup
			fileChanged=isFileChanged(entry,fe);
			if(fileChanged) {
				finalAnswer=true;
			}
		} else { // if FileEntity does NOT exist
			if(Properties.darwinFile) {
				TFACLogger.logger.debug("Keeping Raccheck file -- "+entry.getAbsolutePath());
				worthKeeping = true;
			} else if(Global.offlineMode) {
				worthKeeping = true;
			} else {
				Calendar cal = Calendar.getInstance();
				// Thirty days are subtracted on the calendar from the current time. The comparison
				// is in milliseconds and uses >=, so a file modified exactly at the cut-off is
				// kept.
				cal.add(Calendar.DAY_OF_YEAR, -30);
				
				Date thirtyDaysAgo = cal.getTime();
				if(entry.lastModified() >= thirtyDaysAgo.getTime())
					worthKeeping = true;
			}
			if(worthKeeping) {
				finalAnswer=true;
			}
		}
		if(finalAnswer) {
			added=true;
			TFACLogger.logger.debug("NEW FILE Added -- "+entry.getAbsolutePath());
		} else {
			TFACLogger.logger.debug("FILE NOT Added -- "+entry.getAbsolutePath());
		}
 
		TFACLogger.logger.debug("fileChanged: "+fileChanged+" worthKeeping: "+worthKeeping + " finalAnswer: "+finalAnswer);
		return added;
	}
	
	/**
	 * Walks a directory tree without using the database or the ignore lists. Every entry,
	 * directories included, is added when darwinFile or samplingEnabled is set, and no entry is
	 * added otherwise. Recursion into subdirectories happens either way, so with both flags off
	 * the walk still visits the whole tree and returns an empty collection. A null listing, from
	 * an unreadable path or a non-directory, yields an empty result.
	 */
	public static Collection<File> listFilesInDirectory(File directory, java.io.FilenameFilter filter, boolean recurse) {
		// List of files.
		Vector<File> entries = new Vector<File>();
		// Get files / directories in the directory
		File[] entrys = directory.listFiles();
		// Go over entries.
		if (entrys != null) {
			for (File entry : entrys) {
				boolean worthKeeping=false;
				boolean finalAnswer=false;
				if(Properties.darwinFile) {
					TFACLogger.logger.debug("Keeping Raccheck file -- "+entry.getAbsolutePath());
					worthKeeping = true;
				} else if(Properties.samplingEnabled) {
					worthKeeping = true;
				} 

				if(worthKeeping)
					finalAnswer=true;
				
				if(finalAnswer){
					entries.add(entry);
					TFACLogger.logger.debug("NEW FILE Added -- "+entry.getAbsolutePath());
				} else {
					TFACLogger.logger.debug("FILE NOT Added -- "+entry.getAbsolutePath());
				}

				// If we are recursive, recurse into sub folders.
				if (recurse && entry.isDirectory()) {
					entries.addAll(listFilesInDirectory(entry, filter, recurse));
				}
			}
		}
		// Return collection of files.
		return entries;
	}
	
	/**
	 * Inventory walk. Hidden and zero-length entries are dropped first. Paths on the
	 * IgnoreFilesList are appended to the filesIgnoredDuringInventory log and are neither added
	 * nor descended into. Every other entry is looked up in the database by absolute path. A known
	 * path is added only if it was modified since it was recorded. An unknown path is added only
	 * when darwinFile is set, or when sampling is on and isFileWorthKeeping accepts it.
	 * Subdirectories are searched whether or not the directory itself was added.
	 */
	public static Collection<File> listFiles(File directory, java.io.FilenameFilter filter, boolean recurse) {
		// List of files.
		Vector<File> entries = new Vector<File>();
		// Get files / directories in the directory
		File[] entrys = directory.listFiles();
		IgnoreExtensions ie = IgnoreExtensions.getInstance();
		IgnoreFilesList ifl = IgnoreFilesList.getInstance();
		DbGet dbg = new DbGet();
		BufferedWriter rfw = null;
		FileEntity fe=null;
		boolean fileChanged=false;
		boolean worthKeeping=false;
		boolean finalAnswer=false;
		boolean exists=false;
		
		try {
			// Opened in append mode, so lines from earlier walks and from enclosing recursive
			// calls are kept. Each recursive call opens its own writer on the same file.
			rfw = new BufferedWriter(new FileWriter(Properties.filesIgnoredDuringInventory, true));
			// Go over entries.
			if (entrys != null) {
				for (File entry : entrys) {
					if (entry.isHidden()) {
						continue;
					} else if (entry.length() == 0) {
						continue;
					}
					// These flags are declared outside the loop, so they are reset here for each
					// entry; otherwise one entry could inherit the previous entry's verdict.
					fileChanged=false;
					worthKeeping=false;
					finalAnswer=false;
					exists=false;
					TFACLogger.logger.debug("EVALUATING ENTRY: "+entry.getAbsolutePath());
					if (ifl.ignoreThisFile(entry.getAbsolutePath())) {
						if (rfw != null) {
							rfw.write(entry.getAbsolutePath() + "\n");
						}
					} else { // If the file is not to be ignored lookup DB and do duplication check.
						fe=dbg.lookupFile(entry.getAbsolutePath());
						if(fe != null ) { // if FileEntity does exist lookup
							exists=true;
						}

						if(exists) {
							fileChanged=isFileChanged(entry,fe);
							if(fileChanged) {
								finalAnswer=true;
							}
						} else { // if FileEntity does NOT exist
							if(Properties.darwinFile) {
								TFACLogger.logger.debug("Keeping Raccheck file -- "+entry.getAbsolutePath());
								worthKeeping = true;
							} else if(Properties.samplingEnabled) {
								worthKeeping = isFileWorthKeeping(entry, ie);
							}
							if(worthKeeping) {
								finalAnswer=true;
							}
						}

						if(finalAnswer) {
							entries.add(entry);
							TFACLogger.logger.debug("NEW FILE Added -- "+entry.getAbsolutePath());
						} else {
							TFACLogger.logger.debug("FILE NOT Added -- "+entry.getAbsolutePath());
						}
				
						TFACLogger.logger.debug("fileChanged: "+fileChanged+" worthKeeping: "+worthKeeping + " finalAnswer: "+finalAnswer);
						// If we are recursive, recurse into sub folders.
						if(recurse && entry.isDirectory()) {
							entries.addAll(listFiles(entry, filter, recurse));
						}
					}
				}
			}
		} catch (IOException e) {
			TFACLogger.logger.error("FileList : IOException in listFiles: " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (rfw != null) {
				try {
					rfw.close();
				} catch (IOException e) {
					TFACLogger.logger.error("FileList : Exception in listFiles while closing resources: " + e.getMessage());
				}
			}
		}
		// Return collection of files.
		return entries;
	}

	/**
	 * Applies an optional XML filter to a recorded file; a null filter accepts everything. The
	 * order decides the result. First, a filter_file_type element whose text equals the file's
	 * type, ignoring case, accepts at once. Next, any filter_file_exclude_pattern regex found
	 * anywhere in the file name rejects. Then any filter_file_pattern regex found accepts, and
	 * otherwise the file is rejected. So a type match wins over an exclude pattern, and a filter
	 * with none of these elements rejects every file.
	 */
	public static boolean checkInDocumentFilter(Document filter, FileEntity fe) {
		TFACLogger.logger.debug("In checkInDocumentFilter  : " );
		if(filter == null) return true;

		// Normalizing merges adjacent text nodes, so getTextContent returns each element's value
		// in one piece.
		filter.getDocumentElement().normalize();
		TFACLogger.logger.debug("Checking file_types  : ");
		NodeList nList = filter.getElementsByTagName("filter_file_type");
		for (int i=0; i<nList.getLength(); i++) {
			Element eElement = (Element) nList.item(i);
			TFACLogger.logger.debug("Checking file_type  : " + fe.getType() + " == " + eElement.getTextContent());
			if(fe.getType().equalsIgnoreCase(eElement.getTextContent())) {
				return true;
			}
		}
		
		nList = filter.getElementsByTagName("filter_file_exclude_pattern");
		for (int i=0; i<nList.getLength(); i++) {
			Element eElement = (Element) nList.item(i);
			TFACLogger.logger.debug("Checking exclude pattern  : " + eElement.getTextContent() + " == " + fe.getFileName());
			// Patterns are compiled case-insensitive on every call; find() accepts a match
			// anywhere in the name.
			Pattern pattern = Pattern.compile(eElement.getTextContent(), java.util.regex.Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(fe.getFileName());
			if (matcher.find()) {
				return false;
			}
		}
		
		nList = filter.getElementsByTagName("filter_file_pattern");
		for (int i=0; i<nList.getLength(); i++) {
			Element eElement = (Element) nList.item(i);
			TFACLogger.logger.debug("Checking pattern  : " + eElement.getTextContent() + " == " + fe.getFileName());
			Pattern pattern = Pattern.compile(eElement.getTextContent(), java.util.regex.Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(fe.getFileName());
			if (matcher.find()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Selects recorded files for a collection window and puts them on toZip. For a non-root
	 * requester, links and private-directory files are first routed through a CheckAccess thread,
	 * which puts the readable ones on toZip. A first pass walks the secondary index on the
	 * component field for each requested component. A second pass walks the records whose
	 * component is "NULL" and matches them to components through their base directory. Both passes
	 * run under one transaction, and the method returns only after the CheckAccess thread has
	 * ended.
	 */
	public static void getFilesForDates(LinkedBlockingQueue<FileEntity> toZip, Date fromDate, Date toDate, 
			Map<String, List<String>> componentsToCollect, boolean overrideComponent, String requestUser, 
			boolean getDbAlert,File zipDirHandle, boolean overrideCoreLimit, List<ComponentEntity> allComponentList, 
			Document filter) {
		Calendar cal = Calendar.getInstance();
		// Base path for the CheckAccess batch files; the thread adds ".lst" and ".out" to it. The
		// current time in milliseconds keeps the names from separate runs in the same directory
		// apart.
		String tempFileListAccess = zipDirHandle.getAbsolutePath() + File.separator + "checkFileListAccess" + cal.getTimeInMillis();
		LinkedBlockingQueue<String> checkaccessfiles = null;
		Thread t = null;
		// Reset so the core cap counts only cores from this request.
		coreCollectionSize = 0;
		// The limits are multiplied by 1024*1024, so the configured values are treated as
		// megabytes. For example, 500 becomes 524288000 bytes.
		long maxCoreFileSize = (Global.getMaxCoreFileSize() * 1024 * 1024);
		long maxCoreCollectionSize = (Global.getMaxCoreCollectionSize() * 1024 * 1024);
		TFACLogger.collectionlogger.debug("maxCoreFileSize in FileList : " + maxCoreFileSize);
		TFACLogger.collectionlogger.debug("maxCoreCollectionSize in FileList : " + maxCoreCollectionSize);
		
		
		
		TFACLogger.collectionlogger.debug("About to try in getFilesForDates");
		EntityCursor<FileEntity> cursor = null;
		Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		try {
			CursorConfig cc =  new CursorConfig();
				// Read-uncommitted cursors also see records other threads have not committed yet,
				// and the scan does not wait for those writers to finish.
				cc.setReadUncommitted(true);
				PrimaryIndex<String,FileEntity> fileidx = DbManager.getInstance().getAllEntities(FileEntity.class);
				// Secondary index keyed on each FileEntity's component field. subIndex(key)
				// returns only the files with exactly that key, which is why requested names are
				// upper-cased before the lookup.
				SecondaryIndex<String, String, FileEntity> compIdx = DbManager.getInstance().getEntityStore().getSecondaryIndex(fileidx, String.class, "component");
			
			// Files are only identified when components to collect are given.
			if (componentsToCollect != null) {
				TFADirectoryDA tdda = new TFADirectoryDA();
				
				// Non-positive core limits switch on the core limit override.
				if(maxCoreFileSize <= 0 || maxCoreCollectionSize <= 0)
					overrideCoreLimit = true;
				// For a non-root requester, a queue bounded at 20000 names feeds the CheckAccess
				// thread. put blocks while that queue is full, which paces this scan to the
				// checker. For root no thread is started and the queue stays null.
				if(!requestUser.equalsIgnoreCase("root")) {
					checkaccessfiles = new LinkedBlockingQueue<String>(20000);
					t = new Thread(new CheckAccess(checkaccessfiles, requestUser, tempFileListAccess, toZip), "CheckAccess");
					t.start();
					TFACLogger.collectionlogger.debug("Started CheckAccessThread");
				} else {
					TFACLogger.collectionlogger.debug("root user does not need check access");
				}
				for(String component : componentsToCollect.keySet()) {
					List<String> compValues = componentsToCollect.get(component);
					cursor = compIdx.subIndex(component.toUpperCase()).entities(txn,cc);
					TFACLogger.collectionlogger.debug("About to loop through files of comp:"+component.toUpperCase());	
					for (Iterator<FileEntity> i = cursor.iterator(); i.hasNext();) {
						final FileEntity fe = i.next();
						try {
								// A pending interrupt stops the scan of this component only; the
								// next component's cursor is still opened.
								if(Thread.currentThread().isInterrupted()) {
									TFACLogger.collectionlogger.info("IndentifyFilesToCollect Thread interrupted while iterating files.");				
									break;
								}
								// Skip files of collect-all directories when the component is overridden
								if(overrideComponent) {
									TFADirectory td = tdda.pIdx.get(fe.getBaseDirectory());
									if(td != null && td.isCollectAll()) {
										continue;
									}
								}
								
								TFACLogger.collectionlogger.debug("Considering file : "+fe.getFileName());
								TFACLogger.collectionlogger.debug("Check if file update date : "+fe.getLastModified() + " Is before collection Start Date : " + fromDate);
								// Files last modified before the window start cannot contain the
								// window, so they are skipped before any other test.
								if(fe.getLastModified().before(fromDate)) {
									TFACLogger.collectionlogger.debug("File Last Modified before collection Start Date - Ignoring File");
									continue;
								}
								
								boolean addtolist = false;
								boolean matchesFilter = checkInDocumentFilter(filter, fe);
								// Symbolic links, and below that files in directories marked
								// "private", set addtolist for a non-root requester. Such files go
								// to checkaccessfiles instead of straight to toZip, so only files
								// that user can read are collected.
								if(fe.isSymbolicLink()) {
									TFACLogger.collectionlogger.debug("Found Symbolic Link File : "+fe.getFileName());
									if(!requestUser.equals("root")) {
										addtolist = true;
									} else {
										addtolist = false;
									}
								}
								
								if(!requestUser.equalsIgnoreCase("root")) {
									TFADirectory td = tdda.pIdx.get(fe.getBaseDirectory());
									if (td != null) {
										TFACLogger.collectionlogger.debug("Permission for directory "+td.getDirectoryPath()+" is : "+td.getPermission());
										TFACLogger.collectionlogger.debug("Owner is : "+td.owner);
									}
									if(td != null && td.getPermission().equals("private")) {
										TFACLogger.collectionlogger.debug("Found private file: "+fe);
										addtolist = true;
									}
								}
								
								boolean dbCollected = false;
								boolean dbVerify = false;
								TFACLogger.collectionlogger.debug("Describing File: FileName: "+fe.getFileName()+" FileDate: "+fe.getFirstTime()+" - "+fe.getLastTime()
								+" IssueDate: "+fromDate+" - "+toDate+" ComponentToCollect: "+component.toString()+" ComponentValue: "+ compValues +" MatchedFilter: "+matchesFilter);
								
								// doesFileContainDates decides whether the recorded time span
								// covers the window. Covered files are then matched per component,
								// and cores go through collectCoreFile instead of toZip.
								if (fe.doesFileContainDates(fromDate,toDate)) {
									TFACLogger.collectionlogger.debug("File cover Issue Dates: "+fe.getFileName());
									boolean isCoreFile = fe.getIsCore();
									// For RDBMS, null compValues takes every database. Otherwise a
									// value equal to the database name in all-lower or all-upper
									// case matches. A value of the form "db~inst1~inst2" matches
									// when db equals the file's database and any listed instance
									// equals its instance, ignoring case. For example,
									// "orcl~orcl2" takes files of database ORCL with instance
									// ORCL2 but not those with instance ORCL1.
									if (component.equalsIgnoreCase("RDBMS")) {
										String databaseName = fe.getDatabase();
										String instanceName = fe.getInstance();
										boolean toCollect = false;
										if (compValues == null) {
											toCollect = true;
										} else {
											if (compValues.contains(databaseName.toLowerCase()) || compValues.contains(databaseName.toUpperCase())) {
												toCollect = true;
											} else {
												for (String compValue : compValues) {
													if (compValue.contains("~")) {
														String[] dbNI = compValue.split("~");
														if (dbNI != null && dbNI.length > 0) {
															String compDb = dbNI[0];
															for (int j = 1; j < dbNI.length; j++) {
																String compInst = dbNI[j];
																TFACLogger.collectionlogger.debug("compDb: "+compDb+" compInst: "+compInst);
																TFACLogger.collectionlogger.debug("database: "+databaseName+" instance: "+instanceName);
																if (compDb.equalsIgnoreCase(databaseName) && compInst.equalsIgnoreCase(instanceName)) {
																	toCollect = true;
																	TFACLogger.collectionlogger.debug("compValue: "+compValue+" toCollect: "+toCollect);
																}
															}
														}
													}
												}
											}
										}
										if (toCollect) {
											// A file bound for the access check goes to
											// checkaccessfiles even when it is a core. The core
											// caps and the stack trace therefore apply only to
											// cores queued directly.
											if(addtolist) {
												if (matchesFilter) { checkaccessfiles.put(fe.getFileName());
												}
											} else {
												if(isCoreFile) {
													collectCoreFile(fe, overrideCoreLimit, maxCoreFileSize, maxCoreCollectionSize, toZip, zipDirHandle);
												} else {
													if (compValues == null) {
														TFACLogger.collectionlogger.debug("Adding File1: "+fe.getShortName());
													} else {
														TFACLogger.collectionlogger.debug("Adding File2: "+fe.getFileName());
													}
													if (matchesFilter)
														toZip.put(fe);
												}
											}
										}
									} else if (component.equalsIgnoreCase("ASM")) {
										String instanceName = fe.getInstance();
										if (compValues == null) {
											if(addtolist) {
												if (matchesFilter) {
												checkaccessfiles.put(fe.getFileName());
												}
											} else {
												if(isCoreFile) {
													collectCoreFile(fe, overrideCoreLimit, maxCoreFileSize, maxCoreCollectionSize, toZip, zipDirHandle);
												} else {
													TFACLogger.collectionlogger.debug("Adding File: "+fe.getShortName());
													if (matchesFilter)
													toZip.put(fe);
												}
											}
										} else {
											if (compValues.contains(instanceName.toLowerCase()) ||
													compValues.contains(instanceName.toUpperCase())) {
												if(addtolist) {
													if (matchesFilter) {
													checkaccessfiles.put(fe.getFileName());
													}
												} else {
													if(isCoreFile) {
														collectCoreFile(fe, overrideCoreLimit, maxCoreFileSize, maxCoreCollectionSize, toZip, zipDirHandle);
													} else {
														TFACLogger.collectionlogger.debug("Adding File: "+fe.getShortName());
														if (matchesFilter)
														toZip.put(fe);
													}
												}
											}
										}
									} else {
										if(addtolist) {
											if (matchesFilter) {
											checkaccessfiles.put(fe.getFileName());
											}
										} else {
											if(isCoreFile) {
												collectCoreFile(fe, overrideCoreLimit, maxCoreFileSize, maxCoreCollectionSize, toZip, zipDirHandle);
											} else {
												TFACLogger.collectionlogger.debug("Adding File: "+fe.getShortName());
												if (matchesFilter)
												toZip.put(fe);
											}
										}
									}
								} else {
									// A file outside the window can still be taken when it is a
									// database or ASM alert log, but only if toZip already holds
									// something. A window that matched nothing therefore does not
									// pull in alert logs on their own.
									TFACLogger.collectionlogger.debug("File does not cover Issue Dates: "+fe.getFileName());
									if (fe.getType() != null) {
										if (component.equalsIgnoreCase("RDBMS")) {
											if (compValues == null && fe.getType().equalsIgnoreCase("Alert Log - DB")) {
												TFACLogger.collectionlogger.debug("Adding DB alert log even though it does not contain date range " + fromDate + " to " + toDate);
												if (toZip.size() > 0) {
													if(addtolist) {
														if (matchesFilter) {
														checkaccessfiles.put(fe.getFileName());
														}
													} else {
														TFACLogger.collectionlogger.debug("Adding File 3: "+fe.getShortName());
														if (matchesFilter)
														toZip.put(fe);
													}
												}
											} else if (compValues != null && compValues.contains(fe.getDatabase()) && fe.getType().equalsIgnoreCase("Alert Log - DB")) {
												dbVerify = true;
												TFACLogger.collectionlogger.debug("Adding DB alert log even though it does not contain date range " + fromDate + " to " + toDate);
												if (toZip.size() > 0) {
													if(addtolist) {
														if (matchesFilter) {
														checkaccessfiles.put(fe.getFileName());
														dbCollected = true;
														}
													} else {
														TFACLogger.collectionlogger.debug("Adding File 4: "+fe.getShortName());
														if (matchesFilter) {
														toZip.put(fe);
														dbCollected = true;
														}
													}
												}
											}
										} 
										if (component.equalsIgnoreCase("asm") && fe.getType().equalsIgnoreCase("Alert Log - ASM")) {
											TFACLogger.collectionlogger.debug("Adding ASM alert log even though it does not contain date range " + fromDate + " to " + toDate);
											if (toZip.size() > 0) {
												if(addtolist) {
													if (matchesFilter) {
													checkaccessfiles.put(fe.getFileName());
													}
												} else {
													TFACLogger.collectionlogger.debug("Adding File: "+fe.getShortName());
													if (matchesFilter)
													toZip.put(fe);
												}
											}
										}
										// When a listed database's alert log was matched but not
										// queued, the window is rebuilt from the archived alert
										// logs beside it.
										if (dbVerify && !dbCollected) {
											/* Lookup for the history and zip the history of alert log*/
											TFACLogger.collectionlogger.debug(fe.getFileName()+" Trying to find an Alert Log that contains date range "+ fromDate + " to " +toDate);
											getZippedAlertLog(fe.getFileName(), toZip, fromDate, toDate, zipDirHandle);
										}
									}
								}
						} catch (InterruptedException interexpcpetion) {
							TFACLogger.logger.error("InterruptedException in getFilesForDates: ");
							throw interexpcpetion;
						}catch (Exception e) {
							TFACLogger.logger.error("Exception in getFilesForDates: " + e.getMessage());
							e.printStackTrace();
						}
					} 
					TFACLogger.collectionlogger.debug("End loop through files of comp:"+component.toUpperCase());	
					// Each component's cursor is closed before the next one is opened. It is set
					// to null so the finally block does not close it a second time.
					cursor.close();
					cursor = null;
				}
				TFACLogger.collectionlogger.debug("End loop To Idenify Files from BDB by Component:");	
				
				TFACLogger.collectionlogger.debug("Start collect files with no file type but satisfying time range and directory component:");	
				// Second pass, over records stored with component "NULL", which are files that got
				// no type. A file is taken through the first listed component whose directory
				// registration, file patterns, filter and subcomponents all match. Failing that,
				// it can be taken through any requested component of its directory.
				cursor = compIdx.subIndex("NULL").entities(txn,cc);
				nextFile:
				for (Iterator<FileEntity> i = cursor.iterator(); i.hasNext();) {
					final FileEntity fe = i.next();
					String filename = fe.getFileName().trim();
					TFACLogger.collectionlogger.debug("Processing File with No File Type : "+filename);
					boolean dirMatch = false;
					boolean fileMatch = false;
					boolean addtolist = false;
					boolean matchesFilter = checkInDocumentFilter(filter, fe);
					try {
						if(fe.isSymbolicLink()) {
							TFACLogger.collectionlogger.debug("Found Symbolic Link File : "+fe.getFileName());
							if(!requestUser.equals("root")) {
								addtolist = true;
							} else {
								addtolist = false;
							}
						}
						String baseFile = fe.getBaseDirectory();
						TFACLogger.collectionlogger.debug("Processing File with No File Type : "+filename);

						if(baseFile != null) {
							TFADirectory td = tdda.pIdx.get(baseFile);
							if(td != null) {
								TFACLogger.collectionlogger.debug("NFT: Found base directory in TFADirectory");
								// Components are tried in list order. The loop stops at the first
								// one where the file matches the patterns, the filter and the
								// subcomponents; a subcomponent mismatch moves on to the next
								// component.
								if (allComponentList!=null &&allComponentList.size() > 0) {
									for (Iterator<ComponentEntity> citer = allComponentList.iterator();citer.hasNext();) {
										ComponentEntity ce = citer.next();
										TFACLogger.collectionlogger.debug("NFT: checking component : "+ce.getComponent());
										if(td.getComponents() != null && td.getComponents().contains(ce.getComponent())) {
											List<String> filePatterns = new ArrayList<String>();
											try {
												ComponentFilePatternDA cfpda = new ComponentFilePatternDA();
												// Patterns are stored per component and base
												// directory. When no record exists, or its list is
												// empty, every file of the directory counts as
												// matching.
												ComponentFilePatternKey cfpk = new ComponentFilePatternKey(ce.getComponent(),baseFile);
												ComponentFilePattern cfp = cfpda.pIdx.get(cfpk);
												if (cfp != null) {
													filePatterns = cfp.getFilePatterns();
													if(filePatterns != null && filePatterns.size()>0) {
														Pattern[] pt = new Pattern[filePatterns.size()];
														int flags = Pattern.CASE_INSENSITIVE;
														int i1=0;
														for (Iterator<String> fsiter = filePatterns.iterator();fsiter.hasNext();) {
															String p = fsiter.next();
															pt[i1++] = Pattern.compile(p,flags);
															
														}
														for (Pattern p : pt) {
															// matches() needs the whole file name to fit a
															// pattern, unlike the find() used by
															// checkInDocumentFilter; case is ignored.
															if (p.matcher(filename).matches() ) {
																fileMatch = true;
																break;
															}
														}
													} else {
														fileMatch = true;
													}
												} else {
													fileMatch = true;
												}
											} catch (DatabaseException de) {
												de.printStackTrace();
											}
											if (fileMatch && matchesFilter) {
												Map <String,String> dirSubComponents = td.getSubComponentByComponent(ce.getComponent());
												Map <String,String> compSubComponents = ce.getSubComponents();
												// Subcomponents are compared on the keys both maps
												// share. The directory matches when at least one
												// shared key has equal values, ignoring case, and no
												// shared key differs. Keys only the directory has
												// are ignored; with no shared key, overAllMatch
												// stays false and the match fails. For example, a
												// directory {db=orcl, inst=orcl1} matches a
												// component {db=ORCL} but not {db=prod}. A directory
												// with no subcomponents matches outright.
												if (dirSubComponents != null && dirSubComponents.size() > 0) {
													boolean overAllMatch = false;
													for (Iterator entryIter = dirSubComponents.entrySet().iterator(); entryIter.hasNext();) {
														Map.Entry entry = (Map.Entry)entryIter.next();
														String key = (String) entry.getKey();
														String value = (String)entry.getValue();
														if (!compSubComponents.containsKey(key)) {
															dirMatch=true;
														} else {
															overAllMatch = true;
															if (!compSubComponents.get(key).equalsIgnoreCase(value)) {
																dirMatch = false;
																break;
															} else 
																dirMatch=true;
														}
													}
													if (!overAllMatch)
														dirMatch = false;
													if (!dirMatch)
														continue;
													else {
														TFACLogger.collectionlogger.error("Collecting file "+fe.getFileName()+ " for "+ ce.getComponent()+" "+ce.getSubComponents());
													}
												} else {
													dirMatch = true;
												}
												break;
											}
										}
									}
									if (dirMatch) {
										if(!requestUser.equalsIgnoreCase("root")) {
											TFACLogger.collectionlogger.debug("Permission for directory "+td.getDirectoryPath()+" is : "+td.getPermission());
											TFACLogger.collectionlogger.debug("Owner is : "+td.owner);
											if(td != null && td.getPermission().equals("private")) {
												TFACLogger.collectionlogger.debug("Found private file: "+fe);
												addtolist = true;
											}
										}
										// A matched file is taken when its span covers the window
										// or its directory is marked collect-all. continue
										// nextFile then ends work on this record, so the fallback
										// below cannot queue it again.
										if (fe.doesFileContainDates(fromDate,toDate) || td.isCollectAll()) {
											if(addtolist) {
												if (matchesFilter) {
												checkaccessfiles.put(fe.getFileName());
												}
											} else {
												TFACLogger.collectionlogger.debug("Adding File: "+fe.getShortName());
												if (matchesFilter)
												toZip.put(fe);
											}
											continue nextFile;
										}
									}
								}
								// Files not taken through a component match fall back to the requested components
								if(componentsToCollect != null && componentsToCollect.size() > 0 && td.getComponents() != null) {
									for (Iterator componentIt = td.getComponents().iterator();componentIt.hasNext();) {
										String comp = (String)componentIt.next();
										//If there is a match we have to check time range as well
										if (componentsToCollect.containsKey(comp.toLowerCase())) {
											/* If Component is RDBMS then check what database is been collected*/
											if (comp.equalsIgnoreCase("RDBMS")) {
												List<String> compValues = componentsToCollect.get(comp.toLowerCase());
												String databaseName = fe.getDatabase();
												//Case that user selects some db's
												if (databaseName != null && compValues != null && !compValues.contains(databaseName.toLowerCase()) && !compValues.contains(databaseName.toUpperCase())) {
													continue;
												}											
											}
											if(!requestUser.equalsIgnoreCase("root")) {
												TFACLogger.collectionlogger.debug("Permission for directory "+td.getDirectoryPath()+" is : "+td.getPermission());
												TFACLogger.collectionlogger.debug("Owner is : "+td.owner);
												if(td != null && td.getPermission().equals("private")) {
													TFACLogger.collectionlogger.debug("Found private file: "+fe);
													addtolist = true;
												}
											}

											if (fe.doesFileContainDates(fromDate,toDate)) {
												if(addtolist) {
													if (matchesFilter) {
													checkaccessfiles.put(fe.getFileName());
													}
												} else {
													TFACLogger.collectionlogger.debug("Adding File: "+fe.getShortName());
													if (matchesFilter)
													toZip.put(fe);
												}
											}
										}
									}
								}
							}
						}
					} catch(DatabaseException de) {
						TFACLogger.collectionlogger.error("DatabaseException in getFilesForDatesfor files with no filetypes " + de.getMessage());
					}
				}
				TFACLogger.collectionlogger.debug("End collect files with no file type but satisfying time range and directory component:");	
				cursor.close();
				cursor = null;
			}
			// Committing and then nulling txn tells the finally block not to abort it. If an
			// exception escapes before this point, the finally block aborts the transaction
			// instead.
			txn.commit();
			txn = null;
		} catch (DatabaseException de) {
		   TFACLogger.collectionlogger.error("DatabaseException in getFilesForDates: " + de.getMessage());
		   de.printStackTrace();
		} catch (InterruptedException e) {
		   TFACLogger.collectionlogger.error("IdentifyFilesToCollect Interrupted");
		} finally {
				if (txn != null) {
					txn.abort();
					txn = null;
				}
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
		}
		// The sentinel "ALLDONE" tells the CheckAccess thread to finish its last batch and exit.
		// Polling every 5 seconds makes this method return only after that thread has put every
		// readable file on toZip. If this thread is interrupted while sleeping, the interrupt is
		// passed on to the checker and the wait continues until the checker ends.
		if(!requestUser.equalsIgnoreCase("root") && t != null) {
			TFACLogger.collectionlogger.debug("Adding ALLDONE to checkaccessfiles List");
			checkaccessfiles.add("ALLDONE");
			while(t.isAlive()) {
				TFACLogger.collectionlogger.debug("Sleeping waiting for CheckAccess to complete");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ie) {
					t.interrupt();
					TFACLogger.collectionlogger.debug("getFilesForDates interrupted whilst waiting for CheckAccessThread");
					TFACLogger.collectionlogger.error("getFilesForDates interrupted whilst waiting for CheckAccessThread");
				}
			}
			TFACLogger.collectionlogger.debug("CheckAccess Complete Will Now Continue");
		}
		TFACLogger.collectionlogger.debug("Completed getFilesForDates");
	}
		
	/* Rebuilds an alert log for the date range from the gzipped alert logs beside it */
	private static void getZippedAlertLog(String alertLogFileName, LinkedBlockingQueue<FileEntity> toZip, Date fromDate, Date toDate, File zipDirHandle)
			throws InterruptedException {
		// The rebuilt log is written under zipDirHandle/zippedAlertLogs, keeping the path from the
		// last "/diag/" segment of the trace directory. For example, the trace directory
		// /u01/app/diag/rdbms/orcl/orcl1/trace gives zippedAlertLogs/diag/rdbms/orcl/orcl1/trace.
		String traceDirectory = "";
		String logFileOnly = "";
		String zippedLogsDir = zipDirHandle.getAbsolutePath() + File.separator + "zippedAlertLogs";
		
		int index = alertLogFileName.lastIndexOf(File.separator);
		if (index != -1) {
			traceDirectory = alertLogFileName.substring(0, index);
			// Keep the diag-relative folder structure under zippedAlertLogs
			if(traceDirectory.contains(File.separator + "diag" + File.separator)) {
				String relPath = traceDirectory.substring(traceDirectory.lastIndexOf(File.separator + "diag" + File.separator));
				zippedLogsDir = zippedLogsDir + relPath;
			}
 
			// logFileOnly keeps the leading separator from substring(index), for example
			// "/alert_orcl1.log". It names both the probe copy in tmpAlert and the combined
			// output.
			logFileOnly = logFileOnly + alertLogFileName.substring(index);
			File traceDir = new File(traceDirectory);
			/* Does the traceDirectory exist? */
			if (traceDir.exists()) {
				/* List the files in the Trace Directory */
				File[] listTraceDirectory = traceDir.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						/*
						 * Accept filenames that start with alert_ and end with
						 * .log.gz
						 */
						if (name.startsWith("alert_") && name.endsWith(".log.gz")) {
							return true;
						} else {
							return false;
						}
					}
				});
				// Archives are sorted oldest first by modification time. The loop below therefore
				// appends them in time order and can stop at the first one that starts after the
				// window.
				if (listTraceDirectory.length > 1) {
					Arrays.sort(listTraceDirectory, new Comparator<File>() {
						@Override
						public int compare(File fileleft, File fileright) {
							return Long.valueOf(fileleft.lastModified()).compareTo(Long.valueOf(fileright.lastModified()));
						}
					});
				}
				if(!zippedLogsDir.endsWith(File.separator)) {
					zippedLogsDir = zippedLogsDir + File.separator;
				}
				byte[] buffer = new byte[1024]; int len;
				/* Make the directory to unzip the files*/
				File zipFileHandler = new File(zippedLogsDir+"tmpAlert");
				zipFileHandler.mkdirs();
				try {
					/* Unzip the files into one file */
					FileOutputStream outZip = new FileOutputStream(zippedLogsDir+logFileOnly);
					// Archives last modified at or before fromDate are skipped, since they were
					// finished before the window began.
					for (int i = 0; i < listTraceDirectory.length; i++) {
						/* Loop through the files */
						File zipfile = listTraceDirectory[i];
						/* Get the file last modified */
						Date fileEnddate = new Date(zipfile.lastModified());
						if (fileEnddate.compareTo(fromDate) > 0) {
							/* If the file has been modified later than the date that was given then include it*/
							FileOutputStream fos = new FileOutputStream(zippedLogsDir+"tmpAlert" + File.separator + logFileOnly);
							GZIPInputStream zipstream = new GZIPInputStream(new FileInputStream(zipfile));
							// At most 50 chunks of up to 1024 bytes each are decompressed into the
							// tmpAlert probe, about 50 KB. That is enough to read the first
							// timestamp without inflating the whole archive, and each archive
							// overwrites the previous probe.
							int totalBytes = 50;
							while ((len = zipstream.read(buffer)) > 0 && totalBytes > 0) {
								fos.write(buffer, 0, len);
								totalBytes--;
							}
							zipstream.close();
							fos.close();
							RandomAccessFile rarw = new RandomAccessFile(zippedLogsDir+"tmpAlert" + File.separator + logFileOnly, "r");
							// The reader is built on an entity for the archive but reads from the
							// decompressed probe passed to setFile. It searches the probe between
							// offset 1 and the probe's length.
							RandomFileReader rfr = new RandomFileReader(new FileEntity(zipfile));
							rfr.setFile(rarw);
							/* Check the first timestamp in the unzipped file */
							Date alertLogSDate = rfr.getFirstTimestampInRange(1, rarw.length()).getDate();
							TFACLogger.collectionlogger.debug("alertStartDate: " + alertLogSDate + " alertEndDate: " + fileEnddate + " file: " + zipfile.getAbsolutePath(), 3);
							// An archive whose first timestamp precedes toDate overlaps the window
							// and is decompressed in full onto the combined file. One starting
							// after toDate ends the loop by setting i past the end. One starting
							// exactly at toDate is neither copied nor stops the loop.
							if (alertLogSDate != null && alertLogSDate.compareTo(toDate) < 0) {
								TFACLogger.collectionlogger.debug("alertStartDate: " + alertLogSDate + " file: " + zipfile.getAbsolutePath());
								GZIPInputStream zipstr = new GZIPInputStream(new FileInputStream(zipfile));
								int len1;
								while ((len1 = zipstr.read(buffer)) > 0) {
									outZip.write(buffer, 0, len1);
								}
								zipstr.close();
							} else if (alertLogSDate != null && alertLogSDate.compareTo(toDate) > 0) {
								/*
								 * If the file start date is greater than the end
								 * date we should be done.
								 */
								i = listTraceDirectory.length;
							}
							rarw.close();

						}
					}
					outZip.close();
					outZip = null;
					
				} catch (IOException ioe) {
					TFACLogger.collectionlogger.debug("Exception trying to unzip files into :" + traceDirectory + " Error: " + ioe.toString());
				}
				File zippedFile = new File(zippedLogsDir+logFileOnly);
				
				// The combined file is created before any archive is read, so it exists whenever
				// the try block got that far.
				if (zippedFile.exists()) {
					TFACLogger.collectionlogger.debug("Adding Alert Log from zipped files...");
					FileEntity fe = new FileEntity(zippedFile);
					fe.setBaseDirectory(zippedLogsDir);
					toZip.put(fe);
				}
			} else {
				TFACLogger.collectionlogger.debug("Trace Directory " + alertLogFileName + " not found.");
			}
		} else {
			TFACLogger.collectionlogger.debug("Invalid Trace Directory " + traceDirectory);

		}
	}
	
	/**
	 * Counts the stored FileEntity records with a full primary-index scan. The cursor is closed in
	 * finally even if iteration fails, and the cost grows with the number of records.
	 */
	public static int getFileCount() {
		int count = 0;
		EntityCursor<FileEntity> fileCursor = DbManager.getInstance().getAllEntities(FileEntity.class).entities();
		try {
			for (Iterator<FileEntity> i = fileCursor.iterator(); i.hasNext();) {
				FileEntity fe = i.next();
				count++;
			}
		} finally {
			fileCursor.close();
		}
		return count;
	}
	
	/**
	 * Sums getFileSize over every stored FileEntity in one full scan and returns 0 for an empty
	 * store. The cursor is closed in finally.
	 */
	public static Long getTotalFileSize() {
		long totalSize = 0;
		EntityCursor<FileEntity> fileCursor = DbManager.getInstance().getAllEntities(FileEntity.class).entities();
		try {
			for (Iterator<FileEntity> i = fileCursor.iterator(); i.hasNext();) {
				FileEntity fe = i.next();
				totalSize += fe.getFileSize();
			}
		} finally {
			fileCursor.close();
		}
		return totalSize;
	}
	
	/**
	 * Reads at most 1000 lines and returns the reader's line number, so the result is capped at
	 * 1000. For example, a 5000-line file gives 1000 and an empty file gives 0. An Error while
	 * reading is logged and -1 is returned. An IOException propagates after the reader is closed.
	 */
	public static int countLines(String fileName) throws IOException {
		int lines = 0;
		TFACLogger.collectionlogger.debug("Counting lines in file : " + fileName);
		LineNumberReader lnreader = null;
		int lineCount = 0;
		String line = "";
		try {
			lnreader = new LineNumberReader(new FileReader(fileName));
			while ((line = lnreader.readLine()) != null) {
				lineCount++;
				if (lineCount == 1000) break;
			}
			lines = lnreader.getLineNumber();
			return lines;
		} catch (Error e) {
			TFACLogger.collectionlogger.error("Error occurred while counting lines for : " + fileName);
		} finally {
			if (null != lnreader) {
				lnreader.close();
			}
		}
		return -1;
	}
	/**
	 * Consumer thread that vets file names for a non-root user. It drains its queue in batches and
	 * writes each batch to fileList + ".lst" before running executeReadAccessScript. It then
	 * removes the names listed in fileList + ".out" and puts a new FileEntity for each remaining
	 * name on finalList. The producer ends it by sending "ALLDONE".
	 */
	public static class CheckAccess extends Thread {
		private LinkedBlockingQueue<String> checkaccessfiles;
		private String requestUser;
		private String fileList;
		private LinkedBlockingQueue<FileEntity> finalList;
		
		public CheckAccess (LinkedBlockingQueue<String> ca, String user, String fl, LinkedBlockingQueue<FileEntity> fi) {
			this.checkaccessfiles = ca;
			this.requestUser = user;
			this.fileList = fl;
			this.finalList = fi;
			HsJvmHeapDumper.installDumper(this);
		}
		public void run() {
			TFACLogger.collectionlogger.debug("In CheckAccess Thread");
			String t = null;
			BufferedWriter w = null;
			BufferedReader bf = null;
			// Stays true until "ALLDONE" arrives, the list file's directory is missing, or the
			// thread is interrupted.
			Boolean complete = true;
			Set<String> filesToKeep = new HashSet<String>();
			TFACLogger.collectionlogger.debug("Processing checkaccessfiles queue");
			while (complete) {
				try {
					filesToKeep.clear();
					// The list file is deleted after each successful batch and recreated here, so
					// each script run normally sees only the current batch.
					File tFileL = new File(fileList+".lst");
					if(!tFileL.exists()) {
						if(!tFileL.getParentFile().exists()) {
							TFACLogger.collectionlogger.error("Directory path "+tFileL.getParentFile() + " does not exists");
							complete=false;
							break;
						} else {
							tFileL.createNewFile();
						}
					}
					w = new BufferedWriter(new FileWriter(tFileL, true));
					// A batch ends after 499 polls of up to one second each, or at "ALLDONE". An
					// idle queue is therefore still flushed about every eight minutes, and empty
					// polls count toward the 499.
					for (int i = 1; i < 500; i++) {
						//This stanza of code adds all the files to checkAccessFiles to a tmp file to be consumed by OS Level ReadAccess command
						t = checkaccessfiles.poll(1,TimeUnit.SECONDS);
						if(t == null) {
							continue;
						}
						TFACLogger.collectionlogger.debug("Taken file : "+t.trim() + " from checkaccessfiles");
						
						if(t.trim().equals("ALLDONE")) {
							TFACLogger.collectionlogger.debug("Finshed Processing checkaccessfiles queue");
							complete = false;
							break;
						}
						TFACLogger.collectionlogger.debug("Adding file : "+t.trim() + " to filestokeep");
						// The set drops duplicate names within a batch, so each path is queued at
						// most once per batch.
						filesToKeep.add(t.trim());
						if(tFileL != null && tFileL.exists() && w != null) {
							TFACLogger.collectionlogger.debug("Writing : "+t.trim() + " to file "+tFileL);
							w.write(t.trim() + "\n");
						}
					}
					w.close();
					w=null;
					TFACLogger.collectionlogger.debug("Proceesing filestokeep set and tempFileListAccess");
					// Each line of the ".out" file names a path to drop from the set. A missing
					// ".out" file leaves every name in the batch.
					if (tFileL != null && tFileL.exists()) {
						executeReadAccessScript(tFileL,requestUser);
						File tFileOut = new File(fileList+".out");
						TFACLogger.collectionlogger.debug("CHecking Non Access File: "+tFileOut);
						if (tFileOut != null && tFileOut.exists()) {
							TFACLogger.collectionlogger.debug("Reading Non Access File: "+tFileOut);
							bf = new BufferedReader(new FileReader(tFileOut));
							String line = "";
							while ((line = bf.readLine()) != null) {
								TFACLogger.collectionlogger.debug("Entry to be removed: "+line);
								Boolean val = filesToKeep.remove(line.trim());
								TFACLogger.collectionlogger.debug("FileEntity removed: "+line.trim()+" "+val);
							}
							bf.close();
							bf=null;
						}
						// ".out" is deleted after reading, so the next batch is not filtered by a
						// stale list.
						tFileOut.delete();
					}
					TFACLogger.collectionlogger.debug("Draining set to Main zip Queue");
					//Drain set to mainzipQueue
					Iterator<String> itr = filesToKeep.iterator();
					while (itr.hasNext()) {
						File af = new File(itr.next());
						FileEntity af2 = new FileEntity(af);
						finalList.put(af2);
					}
					tFileL.delete();
				} catch (FileNotFoundException fnfe) {
					TFACLogger.collectionlogger.error("FileNotFoundException encountered in collecting private files");
				} catch (IOException ioe) {
					TFACLogger.collectionlogger.error("IOException in check file permission: "+ ioe.getMessage());
				} catch (InterruptedException e) {
					TFACLogger.collectionlogger.error("InterruptedException in CheckAccess thread");
					complete=false;
				} catch (Exception e) {
					TFACLogger.collectionlogger.error("Exception in check file permission: " + e.getMessage());
				} finally {
					try {
						if (null != bf) {
							bf.close();
						}
						if (null != w) {
							w.close();
						}
					} catch (IOException ioe1) {
						TFACLogger.collectionlogger.error("FileList : Exception in CheckAccess Thread while closing resources: " + ioe1.getMessage());
					}
				}
			}
			TFACLogger.collectionlogger.debug("Leaving CheckAccess Thread");
		}
	}
	
	/**
	 * Runs tfactl (tfactl.bat on Windows) from tfaHome/bin. It passes "checkfileaccessusingsu",
	 * the list file's absolute path and the user as separate arguments. The output is only logged,
	 * and it is read fully before waitFor so the child cannot block on a full pipe. A non-zero
	 * exit, or any failure to start or read, is logged and rethrown as a RuntimeException.
	 */
	public static void executeReadAccessScript(File file, String requestUser) {
		String line;
		BufferedReader bfrl = null;
		try{
			Process p = null;
			String command;
			if(Properties.isWindows()) { 
				command = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl.bat";
			} else {
				command = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl";
			}
			TFACLogger.collectionlogger.debug("checkfileaccess sript : " + command);
			
			p = Runtime.getRuntime().exec(new String[]{command,"checkfileaccessusingsu",file.getAbsolutePath(),requestUser});
			if (p != null) { 
				bfrl = new BufferedReader(new InputStreamReader(p.getInputStream()));
				while ((line = bfrl.readLine()) != null) {
					TFACLogger.collectionlogger.debug("checkfileaccess script --->>> "+ line);
				}
				TFACLogger.collectionlogger.debug("Out of while loop in checkfileaccess script ");
				if (p.waitFor() != 0) {
					throw new IOException("checkfileaccess script exited with " + p.exitValue());
				}
			}
		} catch(Exception e){
			TFACLogger.collectionlogger.error("Exception in executeReadAccessScript: "+e.getMessage());
			throw new RuntimeException(e);
		} finally {
			try {
				if (null != bfrl) {
					bfrl.close();
				}
			} catch (IOException e) {
				TFACLogger.collectionlogger.error("FileList : Exception in executeReadAccessScript while closing resources: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Asks tfaosutils.pl, run through perl, to count the files under path, and parses the first
	 * output line as a long. Any failure, including no output or non-numeric text, leaves the
	 * count at 0. On Windows the path is wrapped in double quotes inside the command string.
	 */
	public static long countFilesInDirectory(String path) {
		String line = null;
		BufferedReader reader = null;
		long count = 0;
		Process p = null;
		try {
			String command;
			if(Properties.isWindows()) {
				command = Properties.getPerlPath() + " " + Properties.tfaHome + File.separator + "bin" + File.separator + "tfaosutils.pl countFilesInDirectory \"" + path + "\"";
			} else {
				command = Properties.getPerlPath() + " " + Properties.tfaHome + File.separator + "bin" + File.separator + "tfaosutils.pl countFilesInDirectory " + path;
			}
				TFACLogger.inventorylogger.debug("FileList : Command : " + command);
				// Runtime.exec(String) splits this command on whitespace into arguments. The
				// process is not waited for; only its first output line is read.
				p = Runtime.getRuntime().exec(command);
	
				reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				if ((line = reader.readLine()) != null) {
					TFACLogger.inventorylogger.debug("FileList : LINE : " + line);
				}
			if (line != null) {
				count = Long.parseLong(line.trim());
			}
		} catch (Exception e) {
			TFACLogger.inventorylogger.error("FileList : Exception in countFilesInDirectory " + e.getMessage());
		} finally {
			try {
				if (null != reader) {
					reader.close();
				}
			} catch (IOException e) {
				TFACLogger.inventorylogger.error("FileList : Exception in countFilesInDirectory while closing resources: " + e.getMessage());
			}
		}
		TFACLogger.inventorylogger.debug("FileList : Count : " + count);
		return count;
	}
	
	/**
	 * Recreates an empty internalDir/filelist_<current date> file, then runs tfaosutils.pl
	 * createFileListFromDirectory with path, daysToSubtract and that file's path. Only the first
	 * output line is read and logged, and the process is not waited for. The file is returned even
	 * when the command failed.
	 */
	public static File createFileList(String path, long daysToSubtract) {
		String line = null;
		BufferedReader reader = null;
		Process p = null;
		File outFile;
		outFile = new File(Properties.internalDir + File.separator + "filelist" + "_" + Properties.getCurrentDate());
		
		// An existing file of the same name is removed, so the script starts from a new empty
		// file.
		if(outFile.exists()) outFile.delete();
		
		try {
			outFile.createNewFile();
			String command = Properties.getPerlPath() + " " + Properties.tfaHome + File.separator + "bin" + File.separator + "tfaosutils.pl createFileListFromDirectory " + path + " " + String.valueOf(daysToSubtract) + " " + outFile.getPath();
			TFACLogger.inventorylogger.debug("FileList : Command : " + command);
			p = Runtime.getRuntime().exec(command);

			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			if ((line = reader.readLine()) != null) {
				TFACLogger.inventorylogger.debug("FileList : LINE : " + line);
			}
			
		} catch (IOException ioe) {
			TFACLogger.inventorylogger.error("FileList : IOException in createFileList " + ioe.getMessage());
		} catch (Exception e) {
			TFACLogger.inventorylogger.error("FileList : Exception in createFileList " + e.getMessage());
		} finally {
			try {
				if (null != reader) {
					reader.close();
				}
			} catch (IOException e) {
				TFACLogger.inventorylogger.error("FileList : Exception in createFileList while closing resources: " + e.getMessage());
			}
		}
		return outFile;
	}
}
