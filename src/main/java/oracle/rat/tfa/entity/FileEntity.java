/*
 * Keeps the inventory record of one file in the Berkeley DB store, with the operations around it.
 * A record starts from the file on disk through the constructor. setFileType then gives it a type,
 * component, database and instance, and lookForFirstTimestamp and setLastTimestamp give its time
 * span by sampling the file through MatchDates, remembering the matching date pattern;
 * updateFromFile refreshes these when the file changes. createTrimmedFile and getLastLines write
 * reduced copies and return new records for them. The static methods walk the whole store with one
 * cursor to filter, print, delete or export the records to XML, the metadata index or a database
 * table.
 */
package oracle.rat.tfa.entity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.lucene.index.CorruptIndexException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.singletons.MatchFileTypes;
import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.DateSearchResult;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RandomFileReader;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TimeZoneUtil;

/**
 * The inventory record of one log file, keyed by its absolute path: its type and component (the
 * secondary key "component", upper-case, "NULL" when untyped), database and instance, first and
 * last timestamps, the date pattern (a date_patterns.xml id) and the real-time scan checkpoint.
 */
@Entity
public class FileEntity {

	/**
	 * Time format of the inventory XML; dumpXML writes it and fromXml parses it, so both must keep
	 * the same pattern.
	 */
	private static final String XML_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	/**
	 * Time format of printFileDetails and of the strings dumpFilestoOracle hands to TO_DATE with
	 * the matching 'YYYY-MM-DD HH24:MI:SS' mask.
	 */
	private static final String SQL_DATE = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Lines a search without brute force reads from the head of the file.
	 */
	private static final int HEAD_LINES = 200;
	/**
	 * Chunk size for reading backwards; a search without brute force looks only at the last chunk.
	 */
	private static final int TAIL_BYTES = 65536;
	/**
	 * Short filter names of getFilesFromStore mapped to the long ones; other keys pass unchanged.
	 */
	private static final Map<String, String> FILTER_KEYS = Map.of("fpat", "filelike", "dpat", "dirlike",
			"ftype", "file_type", "stime", "starttime", "etime", "endtime");

	@PrimaryKey
	private String fileName;
	@SecondaryKey(relate = Relationship.MANY_TO_ONE)
	private String component = "NULL";
	private String shortName, hostname, baseDirectory, type, category, datePattern, alsoCollectFor, oracleVersion;
	private String database = "", instance = "";
	private long fileSize, offset;
	private Date lastModified, firstTime, lastTime, analysisTimestamp;
	private boolean symbolicLink, useDfOnly, isCore, realTimeTail, analysisStarted;
	private int numberOfLines, keepHeaderLines, offsetFromTimeStamp;
	/**
	 * Taken from the SR context of Properties at construction, empty otherwise.
	 */
	public String srNumber = "";
	/**
	 * Set only by createTrimmedFile, on the records it returns.
	 */
	public boolean isTrimFile;

	/**
	 * Needed by the persistence library; fromXml also uses it to build a record without touching
	 * the disk or the store.
	 */
	private FileEntity() {}

	/** A record of file, under the closest monitored directory that holds it (null if none). */
	public FileEntity(File file) {
		fileName = file.getAbsolutePath();
		shortName = file.getName();
		fileSize = file.length();
		lastModified = new Date(file.lastModified());
		symbolicLink = Files.isSymbolicLink(file.toPath());
		hostname = new Host().getHostname();
		if (Properties.getSrContext() != null)
			srNumber = Properties.getSrContext();
		PrimaryIndex<String, TFADirectory> dirs = new TFADirectoryDA().pIdx;
		// Walks up from the file's own directory and stops at the first ancestor stored as a
		// monitored directory, one lookup per level. For example, for /u01/app/log/a.trc with only
		// /u01/app stored, /u01/app/log misses and /u01/app is taken. With no stored ancestor the
		// walk ends past the root and baseDirectory stays null.
		for (File d = file.getAbsoluteFile().getParentFile(); d != null && baseDirectory == null; d = d.getParentFile())
			if (dirs.get(d.getPath()) != null)
				baseDirectory = d.getPath();
	}

	/** The first file type of file_type_patterns.xml whose pattern matches the path gives its attributes. */
	public void setFileType() {
		// Cleared first, so a file that no longer matches any pattern loses its old type and
		// component. The first matching type wins, so the order of getFileTypes decides between
		// overlapping patterns.
		type = null;
		component = "NULL";
		for (FileType ft : MatchFileTypes.getInstance().getFileTypes()) {
			// match gives the database and instance parsed from the path, or null when the pattern
			// does not match.
			String[] dbInst = ft.match(fileName);
			if (dbInst == null)
				continue;
			type = ft.getName();
			component = ft.getComponent().toUpperCase();
			category = ft.getCategory();
			realTimeTail = ft.isAlertLog();
			useDfOnly = ft.isUseDfOnly();
			keepHeaderLines = ft.getKeepHeaderLines();
			database = dbInst[0];
			instance = dbInst[1];
			break;
		}
		// Without a base directory or its stored record nothing is inherited, and alsoCollectFor
		// keeps its earlier value.
		TFADirectory td = baseDirectory == null ? null : new TFADirectoryDA().pIdx.get(baseDirectory);
		if (td == null)
			return;
		// A database or instance not found in the path is taken from the directory's own settings.
		if (database.isEmpty() && td.database != null)
			database = td.database;
		if (instance.isEmpty() && td.instance != null)
			instance = td.instance;
		// Joins the directory's other components with commas. For example, components CRS and
		// DATABASE with component DATABASE give "CRS", and a directory holding only this component
		// gives null. remove drops one exact-case match only.
		List<String> others = new ArrayList<>(td.getComponents());
		others.remove(component);
		alsoCollectFor = others.isEmpty() ? null : String.join(",", others);
	}

	/** Marks the file as a core dump only when it is an ELF core file. */
	public void setIsCore() {
		byte[] h = new byte[18];
		try (InputStream in = new FileInputStream(fileName)) {
			// Checks the ELF header: the four magic bytes, then the 16-bit object type at offset
			// 16, read in the byte order given at offset 5 (2 means big-endian), where 4 marks a
			// core file. A file shorter than 18 bytes, or one that cannot be read, is not a core.
			isCore = in.readNBytes(h, 0, 18) == 18 && h[0] == 0x7f && h[1] == 'E' && h[2] == 'L' && h[3] == 'F'
					&& (h[5] == 2 ? h[16] == 0 && h[17] == 4 : h[16] == 4 && h[17] == 0);
		} catch (IOException e) {
			isCore = false;
		}
	}

	// A date in line, by this file's date pattern or type, or by any date pattern; remembers the pattern.
	private DateSearchResult dateIn(String line, boolean anyPattern) {
		// A null owner lets MatchDates try every pattern. Each hit overwrites datePattern, so the
		// last successful search decides the stored pattern, and a miss keeps the old one.
		DateSearchResult r = MatchDates.getInstance().searchForDate(line, anyPattern ? null : this);
		if (r != null)
			datePattern = r.getDft().getId();
		return r;
	}

	/** First dated line of the head sample, or (brute force) of the whole file by any date pattern. */
	public void lookForFirstTimestamp(boolean bruteForce) {
		// Reset first, so a file with no dated line, or one that cannot be read, ends up undated.
		firstTime = null;
		try (BufferedReader in = open(0)) {
			String line;
			// Brute force also widens the search to every date pattern through dateIn.
			for (int n = 0; (bruteForce || n < HEAD_LINES) && (line = in.readLine()) != null; n++) {
				DateSearchResult r = dateIn(line, bruteForce);
				if (r != null) {
					firstTime = r.getDateFound();
					return;
				}
			}
		} catch (IOException e) {
			TFACLogger.inventorylogger.debug("Cannot read first timestamp of " + fileName + " : " + e.getMessage());
		}
	}

	/** Last dated line of the tail sample, or (brute force) of the whole file read backwards by any date pattern. */
	public void setLastTimestamp(boolean bruteForce) {
		// Reset first, as in lookForFirstTimestamp.
		lastTime = null;
		try (RandomAccessFile raf = new RandomAccessFile(fileName, "r")) {
			String carry = "";
			for (long end = raf.length(); end > 0; ) {
				int n = (int) Math.min(TAIL_BYTES, end);
				byte[] b = new byte[n];
				raf.seek(end - n);
				raf.readFully(b);
				end -= n;
				// ISO-8859-1 maps each byte to one char, so any bytes decode. The partial line
				// carried from the later chunk is appended to complete a line cut at the chunk
				// boundary. split drops trailing empty strings, so a final newline gives no empty
				// last line.
				String[] lines = (new String(b, StandardCharsets.ISO_8859_1) + carry).split("\r?\n");
				// Tries lines newest first. lines[0] may start mid-line, so it is skipped unless
				// the chunk starts the file, and it is carried into the next, earlier chunk. For
				// example, a 150000-byte file is read as 84464..150000, then 18928..84464, then
				// 0..18928, and only the last read tests its first line.
				for (int i = lines.length - 1; i >= (end == 0 ? 0 : 1); i--) {
					DateSearchResult r = dateIn(lines[i], bruteForce);
					if (r != null) {
						lastTime = r.getDateFound();
						return;
					}
				}
				// Without brute force only the last chunk is searched, so a file of at most 65536
				// bytes is still searched whole.
				if (!bruteForce)
					return;
				carry = lines.length > 0 ? lines[0] : "";
			}
		} catch (IOException e) {
			TFACLogger.inventorylogger.debug("Cannot read last timestamp of " + fileName + " : " + e.getMessage());
		}
	}

	/** Refreshes size, modification time and, for a dated file that changed, the timestamps. */
	public void updateFromFile(File file) {
		long size = file.length();
		// changed and shrank are computed before fileSize and lastModified are overwritten.
		// lastModified must not be null here; fromXml gives it the epoch when it is missing.
		boolean changed = size != fileSize || file.lastModified() != lastModified.getTime();
		boolean shrank = size < fileSize;
		fileSize = size;
		lastModified = new Date(file.lastModified());
		symbolicLink = Files.isSymbolicLink(file.toPath());
		if (!changed)
			return;
		// Any change resets the line count. Timestamps are re-read only for a file that already
		// had a first one, and the head only when the file shrank, so a file that only grew keeps
		// its first timestamp.
		numberOfLines = 0;
		if (firstTime != null) {
			if (shrank)
				lookForFirstTimestamp(false);
			setLastTimestamp(false);
		}
	}

	/**
	 * Whether the file's time span meets [from, to]. The span ends at the latest of the last
	 * timestamp and the modification times; an undated file has no start.
	 */
	public boolean doesFileContainDates(Date from, Date to) {
		// A missing file gives 0 from File.lastModified, so the stored times decide. For example,
		// with a window of 10:00 to 11:00, first 09:00, last 09:30 and a modification at 10:15,
		// the span ends at 10:15 and starts before 11:00, so the file counts. from and to must not
		// be null.
		long last = Math.max(new File(fileName).lastModified(),
				Math.max(lastModified.getTime(), lastTime == null ? 0 : lastTime.getTime()));
		return last >= from.getTime() && (firstTime == null || !firstTime.after(to));
	}

	/** Larger than the trim size (MB) and dated beyond the window, so trimming would save space. */
	public boolean isExcessive(Date from, Date to, boolean manual) {
		// For example, a trim size of 200 makes the limit 209715200 bytes. Undated files never
		// count, and a file with no last timestamp counts only when it starts before from.
		return fileSize > Global.getTrimsize() * 1048576L && firstTime != null
				&& (firstTime.before(from) || (lastTime != null && lastTime.after(to)));
	}

	public boolean fileExists() {
		return new File(fileName).exists();
	}

	private BufferedReader open(long at) throws IOException {
		// Opens at a byte offset; ISO-8859-1 keeps one char per byte, which the header offset
		// count in createTrimmedFile relies on.
		FileInputStream in = new FileInputStream(fileName);
		in.getChannel().position(at);
		return new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
	}

	/** A copy in trimDir of the header lines and the lines dated within [from, to], or null. */
	public FileEntity createTrimmedFile(Date from, Date to, File trimDir, boolean manual) {
		File out = new File(trimDir, shortName);
		trimDir.mkdirs();
		try {
			// Copying of dated lines starts at the offset RandomFileReader finds for from; a
			// negative result returns null before the output file is opened.
			long start = new RandomFileReader(this).binarySearch(from);
			if (start < 0)
				return null;
			try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.ISO_8859_1))) {
				try (BufferedReader in = open(0)) {
					String line;
					long at = 0;
					// Copies up to keepHeaderLines leading lines, but only those before start, so
					// the header is not written twice. Offsets count each line's length plus one
					// newline byte.
					for (int n = 0; n < keepHeaderLines && at < start && (line = in.readLine()) != null; n++, at += line.length() + 1)
						w.write(line + "\n");
				}
				try (BufferedReader in = open(start)) {
					// Stops at the first line dated after to; undated lines are copied as they
					// come.
					for (String line; (line = in.readLine()) != null; ) {
						DateSearchResult r = dateIn(line, false);
						if (r != null && r.getDateFound().after(to))
							break;
						w.write(line + "\n");
					}
				}
			}
			// The new record describes the copy; neither setFileType nor the timestamp searches
			// run for it here.
			FileEntity trimmed = new FileEntity(out);
			trimmed.isTrimFile = true;
			return trimmed;
		} catch (IOException e) {
			TFACLogger.collectionlogger.error("Cannot trim " + fileName + " : " + e.getMessage());
			return null;
		}
	}

	/** A copy in tmpDir of the last n lines, at most maxMB megabytes of them, or null. */
	public FileEntity getLastLines(int n, String tmpDir, int maxMB) {
		File out = new File(tmpDir, shortName + ".lastlines");
		out.getParentFile().mkdirs();
		try (RandomAccessFile raf = new RandomAccessFile(fileName, "r"); OutputStream os = new FileOutputStream(out)) {
			// max caps the copy in bytes; a maxMB of 0 or less means the whole file.
			long len = raf.length(), max = maxMB > 0 ? maxMB * 1048576L : len, pos = len;
			byte[] b = new byte[65536];
			int lines = 0;
			scan: while (pos > 0 && len - pos < max) {
				int k = (int) Math.min(b.length, pos);
				pos -= k;
				raf.seek(pos);
				raf.readFully(b, 0, k);
				for (int i = k - 1; i >= 0; i--)
					if (b[i] == '\n' && pos + i < len - 1 && ++lines >= n) {
						pos += i + 1;
						break scan;
					}
			}
			// With fewer than n lines, pos reaches 0 and the whole file is copied. The copy never
			// starts more than max bytes before the end, though the scan may read one chunk past
			// that point.
			raf.seek(Math.max(pos, len - max));
			for (int k; (k = raf.read(b)) > 0; )
				os.write(b, 0, k);
		} catch (IOException e) {
			TFACLogger.collectionlogger.error("Cannot copy the last lines of " + fileName + " : " + e.getMessage());
			return null;
		}
		return new FileEntity(out);
	}

	private static String fmt(Date d, String pattern) {
		// A new SimpleDateFormat on each call, in the default time zone; null gives an empty
		// string.
		return d == null ? "" : new SimpleDateFormat(pattern).format(d);
	}

	private static String tag(String name, String value) {
		// & is escaped first, so the entities added for < and > are not escaped again. A null
		// value writes no element, but fmt's empty string writes an empty one, which fromXml reads
		// back as null.
		return value == null ? "" : "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				+ "</" + name + ">\n";
	}

	/** One <file> record of an inventory XML. */
	public String dumpXML() {
		return "<file>\n" + tag("filename", fileName) + tag("hostname", hostname) + tag("type", type)
				+ tag("component", component) + tag("database", database) + tag("instance", instance)
				+ tag("first_time", fmt(firstTime, XML_DATE)) + tag("last_time", fmt(lastTime, XML_DATE))
				+ tag("size", String.valueOf(fileSize)) + tag("last_modified", fmt(lastModified, XML_DATE))
				+ tag("base_directory", baseDirectory) + "</file>\n";
	}

	private static String text(Element e, String tag, String dflt) {
		NodeList l = e.getElementsByTagName(tag);
		// Takes the first element of that name at any depth below e, trimmed; a missing element
		// gives dflt.
		return l.getLength() == 0 ? dflt : l.item(0).getTextContent().trim();
	}

	private static Date xmlDate(String s) {
		try {
			// An empty or unparseable value gives null instead of an exception.
			return s == null || s.isEmpty() ? null : new SimpleDateFormat(XML_DATE).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	/** The record a <file> element written by dumpXML() describes (for CreateFileEntitiesFromXml). */
	public static FileEntity fromXml(Element e) {
		// Fields absent from the XML, such as datePattern, category and the scan offsets, keep
		// their defaults.
		FileEntity f = new FileEntity();
		f.fileName = text(e, "filename", null);
		// filename is required; the short name is what follows the last slash or backslash.
		f.shortName = f.fileName.substring(Math.max(f.fileName.lastIndexOf('/'), f.fileName.lastIndexOf('\\')) + 1);
		f.hostname = text(e, "hostname", null);
		f.type = text(e, "type", null);
		f.component = text(e, "component", "NULL");
		f.database = text(e, "database", "");
		f.instance = text(e, "instance", "");
		f.firstTime = xmlDate(text(e, "first_time", null));
		f.lastTime = xmlDate(text(e, "last_time", null));
		// A missing size gives 0; a non-numeric one throws NumberFormatException.
		f.fileSize = Long.parseLong(text(e, "size", "0"));
		f.lastModified = xmlDate(text(e, "last_modified", null));
		// An epoch time, so updateFromFile and doesFileContainDates can always call getTime.
		if (f.lastModified == null)
			f.lastModified = new Date(0);
		f.baseDirectory = text(e, "base_directory", null);
		return f;
	}

	/** One line: host (or cell)!path!type!component!database!instance!first!last!size!modified. */
	public void printFileDetails(PrintWriter out, String cell) {
		// Undated fields print as empty strings; the base directory is not printed.
		out.println(String.join("!", cell == null ? hostname : cell, fileName, type == null ? "" : type, component,
				database, instance, fmt(firstTime, SQL_DATE), fmt(lastTime, SQL_DATE), String.valueOf(fileSize),
				fmt(lastModified, SQL_DATE)));
	}

	public void printFileDetails() {
		// autoflush is on, so each println reaches the console at once.
		printFileDetails(new PrintWriter(System.out, true), null);
	}

	private static EntityCursor<FileEntity> all() {
		// A read-uncommitted cursor outside any transaction, so records written but not yet
		// committed can appear; every caller closes it with try-with-resources.
		return new FileEntityDA().pIdx.entities(null, CursorConfig.READ_UNCOMMITTED);
	}

	private static boolean like(String pattern, String s) {
		// The pattern is quoted as a literal, and each * or % closes the quote with .* and reopens
		// it; the outer .* make it a substring match. For example, "alert*.log" matches
		// "xalert_orcl.log.1". A null pattern matches anything, and a null value matches nothing.
		return pattern == null || (s != null && Pattern.compile(".*" + Pattern.quote(pattern).replace("*", "\\E.*\\Q")
				.replace("%", "\\E.*\\Q") + ".*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(s).matches());
	}

	private static Date userDate(String s) {
		// Formats are tried in order with US month names, and the first that parses wins; a
		// missing or unparseable value gives null, which getFilesFromStore treats as no filter.
		if (s != null)
			for (String p : new String[] { "yyyy-MM-dd HH:mm:ss", "MMM/dd/yyyy HH:mm:ss", "yyyy-MM-dd", "MMM/dd/yyyy" })
				try {
					return new SimpleDateFormat(p, Locale.US).parse(s.trim());
				} catch (ParseException e) {
					// try the next format
				}
		return null;
	}

	/**
	 * Prints the records matching every filter given: filelike/dirlike (substring, * or % as
	 * wildcards), file_type, database, instance, component (exact, any case), itime (a time the
	 * file covers), starttime/endtime (a window it meets). The short forms fpat, dpat, ftype, stime
	 * and etime are accepted.
	 */
	public static void getFilesFromStore(PrintWriter out, HashMap<String, String> filters) {
		Map<String, String> f = new HashMap<>();
		// If a short and a long name of the same filter are both given, HashMap iteration order
		// decides which value is kept.
		filters.forEach((k, v) -> f.put(FILTER_KEYS.getOrDefault(k, k), v));
		Date at = userDate(f.get("itime")), from = userDate(f.get("starttime")), to = userDate(f.get("endtime"));
		try (EntityCursor<FileEntity> c = all()) {
			// Every given filter must hold. For the window, a missing start becomes the epoch and
			// a missing end the current time, so starttime alone selects files from then until
			// now.
			for (FileEntity e : c)
				if (like(f.get("filelike"), e.shortName) && like(f.get("dirlike"), new File(e.fileName).getParent())
						&& same(f.get("file_type"), e.type) && same(f.get("database"), e.database)
						&& same(f.get("instance"), e.instance) && same(f.get("component"), e.component)
						&& (at == null || e.doesFileContainDates(at, at))
						&& (from == null && to == null || e.doesFileContainDates(from == null ? new Date(0) : from, to == null ? new Date() : to)))
					e.printFileDetails(out, null);
		}
	}

	private static boolean same(String filter, String value) {
		// equalsIgnoreCase on null returns false, so a record without the field fails a given
		// filter.
		return filter == null || filter.equalsIgnoreCase(value);
	}

	/** Deletes every FileEntity record in one transaction. */
	public static boolean deleteAllFileEntities() {
		// All deletions share one transaction; a DatabaseException aborts it, so every record is
		// kept.
		Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		try {
			try (EntityCursor<String> c = new FileEntityDA().pIdx.keys(txn, null)) {
				while (c.next() != null)
					c.delete();
			}
			// The key cursor is already closed here, since its try block ends before the commit.
			txn.commit();
			return true;
		} catch (DatabaseException e) {
			txn.abort();
			TFACLogger.logger.error("Failed to delete the file entities : " + e.getMessage());
			return false;
		}
	}

	/** Writes the whole store as the inventory XML (Properties.inventoryXMLFile). */
	public static void dumpFilesFromStoreToXML() {
		// The document goes to a .tmp file and is moved over the inventory file only once
		// complete, so a failure leaves the previous file in place.
		File out = new File(Properties.inventoryXMLFile), tmp = new File(Properties.inventoryXMLFile + ".tmp");
		try {
			try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8));
					EntityCursor<FileEntity> c = all()) {
				// Header elements record the CRS, session and system time zones and whether the
				// Lucene index is in use.
				w.write("<files>\n" + tag("CRS_TZ", TimeZoneUtil.getCRSTimeZone()) + tag("session_TZ", Properties.timezone)
						+ tag("system_TZ", TimeZone.getDefault().getDisplayName())
						+ tag("store", Global.indexInventory ? "Lucene" : "None"));
				for (FileEntity f : c)
					w.write(f.dumpXML());
				w.write("</files>\n");
			}
			Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException | DatabaseException e) {
			TFACLogger.inventorylogger.error("Failed to dump the inventory to " + out + " : " + e.getMessage());
		}
	}

	/** Adds one metadata document per record to the metadata index, as the inventory does for new files. */
	public static void dumpFilesFromStoreToLucene() {
		try (EntityCursor<FileEntity> c = all()) {
			for (FileEntity f : c)
				IndexGlobals.metadataIndexer.indexRecord("{\"data_type\": \"file\",\"source_file\": \"" + f.shortName
						+ "\",\"source_path\": \"" + f.fileName + "\",\"file_type\": \"" + (f.type == null ? "NULL" : f.type) + "\"}");
			// One commit after all records.
			IndexGlobals.metadataIndexer.commit();
		} catch (CorruptIndexException e) {
			// On a corrupt index the flag asks for repair and the indexer reference is dropped;
			// the cursor is still closed.
			Global.fixIndexCorruption = true;
			IndexGlobals.metadataIndexer = null;
			TFACLogger.inventorylogger.error("CorruptIndexException: Failed to add the inventory to the index");
		}
	}

	private static String sqlText(String s) {
		// Builds an SQL literal for the script. null becomes NULL, CR and LF become spaces so a
		// value stays on one sqlplus line, and quotes are doubled; for example, a'b gives 'a''b'.
		return s == null ? "NULL" : "'" + s.replaceAll("[\r\n]", " ").replace("'", "''") + "'";
	}

	/**
	 * Replaces this host's rows of table TFA_INVENTORY (created when missing) in the database that
	 * Properties.getEnvironment() connects to, through sqlplus. Values go into bind variables; the
	 * statements use only the binds. The sqlplus output goes to <inventoryDir>/inventory_db_sync.log.
	 */
	public static void dumpFilestoOracle() {
		String connect = Properties.getEnvironment();
		if (connect == null || connect.isEmpty()) {
			TFACLogger.inventorylogger.error("No database environment is set; the inventory is not sent to the database");
			return;
		}
		String sqlplus = "sqlplus";
		// Uses the first executable bin/sqlplus under ORACLE_HOME, the CRS home or the TFA home,
		// and otherwise relies on PATH.
		for (String home : new String[] { System.getenv("ORACLE_HOME"), Properties.crsHome, Properties.tfaHome })
			if (home != null && !home.isEmpty() && new File(home, "bin/sqlplus").canExecute()) {
				sqlplus = new File(home, "bin/sqlplus").getPath();
				break;
			}
		File log = new File(Properties.inventoryDir, "inventory_db_sync.log");
		try {
			// -s silences banners, -L makes a single login attempt and /nolog leaves login to the
			// CONNECT line. stdout and stderr both go to the log file, which is replaced on each
			// run.
			Process p = new ProcessBuilder(sqlplus, "-s", "-L", "/nolog").redirectErrorStream(true).redirectOutput(log).start();
			try (PrintWriter w = new PrintWriter(new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8));
					EntityCursor<FileEntity> c = all()) {
				// DEFINE OFF keeps & in values from being read as substitution variables, and
				// WHENEVER SQLERROR makes the first failing statement end sqlplus with a nonzero
				// code.
				w.println("SET DEFINE OFF\nSET FEEDBACK OFF\nWHENEVER SQLERROR EXIT SQL.SQLCODE\nCONNECT " + connect);
				// Creates the table only when the connected user owns none of that name.
				w.println("DECLARE n NUMBER; BEGIN SELECT COUNT(*) INTO n FROM user_tables WHERE table_name = 'TFA_INVENTORY';"
						+ " IF n = 0 THEN EXECUTE IMMEDIATE 'CREATE TABLE tfa_inventory (host_name VARCHAR2(256),"
						+ " file_name VARCHAR2(4000), file_type VARCHAR2(256), component VARCHAR2(64), database_name VARCHAR2(256),"
						+ " instance_name VARCHAR2(256), first_time DATE, last_time DATE, file_size NUMBER, last_modified DATE)';"
						+ " END IF; END;\n/");
				w.println("VARIABLE host VARCHAR2(256)\nVARIABLE fname VARCHAR2(4000)\nVARIABLE ftype VARCHAR2(256)\n"
						+ "VARIABLE comp VARCHAR2(64)\nVARIABLE db VARCHAR2(256)\nVARIABLE inst VARCHAR2(256)\n"
						+ "VARIABLE ftime VARCHAR2(19)\nVARIABLE ltime VARCHAR2(19)\nVARIABLE fsize NUMBER\nVARIABLE lmod VARCHAR2(19)");
				// The host is bound once, and the DELETE removes only this host's rows before the
				// new ones are inserted.
				w.println("EXEC :host := " + sqlText(new Host().getHostname()));
				w.println("DELETE FROM tfa_inventory WHERE host_name = :host;");
				for (FileEntity f : c) {
					// Each record first fills the binds in a PL/SQL block, then one INSERT reads
					// them. An undated field sends '', which Oracle treats as NULL, so TO_DATE
					// yields NULL.
					w.println("BEGIN\n:fname := " + sqlText(f.fileName) + ";\n:ftype := " + sqlText(f.type) + ";\n:comp := "
							+ sqlText(f.component) + ";\n:db := " + sqlText(f.database) + ";\n:inst := " + sqlText(f.instance)
							+ ";\n:ftime := " + sqlText(fmt(f.firstTime, SQL_DATE)) + ";\n:ltime := " + sqlText(fmt(f.lastTime, SQL_DATE))
							+ ";\n:fsize := " + f.fileSize + ";\n:lmod := " + sqlText(fmt(f.lastModified, SQL_DATE)) + ";\nEND;\n/");
					w.println("INSERT INTO tfa_inventory (host_name, file_name, file_type, component, database_name, instance_name,"
							+ " first_time, last_time, file_size, last_modified) VALUES (:host, :fname, :ftype, :comp, :db, :inst,"
							+ " TO_DATE(:ftime, 'YYYY-MM-DD HH24:MI:SS'), TO_DATE(:ltime, 'YYYY-MM-DD HH24:MI:SS'), :fsize,"
							+ " TO_DATE(:lmod, 'YYYY-MM-DD HH24:MI:SS'));");
				}
				// Closing the writer after EXIT ends sqlplus's input. Because the output goes to a
				// file, waitFor cannot block on a full pipe.
				w.println("COMMIT;\nEXIT");
			}
			int rc = p.waitFor();
			if (rc == 0)
				TFACLogger.inventorylogger.info("Inventory sent to the database");
			else
				TFACLogger.inventorylogger.error("sqlplus exited with " + rc + " while sending the inventory; see " + log);
		} catch (IOException | DatabaseException e) {
			TFACLogger.inventorylogger.error("Failed to send the inventory to the database : " + e.getMessage());
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller.
			Thread.currentThread().interrupt();
		}
	}

	public void store() {
		// putNoReturn replaces any record with the same path.
		store(new FileEntityDA());
	}

	public void store(FileEntityDA da) {
		// Lets a caller that stores many records reuse one accessor.
		da.pIdx.putNoReturn(this);
	}

	@Override
	public boolean equals(Object o) {
		// Identity is the path alone, matching the primary key.
		return o instanceof FileEntity && fileName.equals(((FileEntity) o).fileName);
	}

	@Override
	public int hashCode() {
		return fileName.hashCode();
	}

	public String getFileName() { return fileName; }
	public String getShortName() { return shortName; }
	public String getHostname() { return hostname; }
	public String getBaseDirectory() { return baseDirectory; }
	public void setBaseDirectory(String baseDirectory) { this.baseDirectory = baseDirectory; }
	public String getType() { return type; }
	public String getComponent() { return component; }
	/**
	 * Upper-cased like setFileType, so lookups by component see one spelling.
	 */
	public void setComponent(String component) { this.component = component.toUpperCase(); }
	public String getCategory() { return category; }
	public String getDatabase() { return database; }
	public String getInstance() { return instance; }
	public String getAlsoCollectFor() { return alsoCollectFor; }
	public long getFileSize() { return fileSize; }
	public Date getLastModified() { return lastModified; }
	public boolean isSymbolicLink() { return symbolicLink; }
	public boolean getIsCore() { return isCore; }
	public boolean isRealTimeTail() { return realTimeTail; }
	/** Alert logs are the files the real-time scanner tails. */
	public boolean isAlertLog() { return realTimeTail; }
	public Date getFirstTime() { return firstTime; }
	public void setFirstTimestamp(Date firstTime) { this.firstTime = firstTime; }
	public Date getLastTime() { return lastTime; }
	/**
	 * Unlike setLastTimestamp(boolean), this sets the value without reading the file.
	 */
	public void setLastTimestamp(Date lastTime) { this.lastTime = lastTime; }
	public String getDatePattern() { return datePattern; }
	public void setDatePattern(String datePattern) { this.datePattern = datePattern; }
	public int getNumberOfLines() { return numberOfLines; }
	public void setNumberOfLines(int numberOfLines) { this.numberOfLines = numberOfLines; }
	public boolean isUseDfOnly() { return useDfOnly; }
	public void setUseDfOnly(boolean useDfOnly) { this.useDfOnly = useDfOnly; }
	public int getKeepHeaderLines() { return keepHeaderLines; }
	public void setKeepHeaderLines(int keepHeaderLines) { this.keepHeaderLines = keepHeaderLines; }
	public boolean getAnalysisStarted() { return analysisStarted; }
	/**
	 * Only sets the flag; nothing here clears it.
	 */
	public void setAnalysisStarted() { analysisStarted = true; }
	public Date getAnalysisTimestamp() { return analysisTimestamp; }
	public void setAnalysisTimestamp(Date analysisTimestamp) { this.analysisTimestamp = analysisTimestamp; }
	public long getOffset() { return offset; }
	public void setOffset(long offset) { this.offset = offset; }
	public int getOffsetFromTimeStamp() { return offsetFromTimeStamp; }
	public void setOffsetFromTimeStamp(int offsetFromTimeStamp) { this.offsetFromTimeStamp = offsetFromTimeStamp; }
	public String getOracleVersion() { return oracleVersion; }
	public void setOracleVersion(String oracleVersion) { this.oracleVersion = oracleVersion; }
}
