/*
 * Static index state shared across the daemon. It holds the data and metadata indexers, the schema
 * loaded once from XML, and an in-memory Lucene index of search strings. loadSearchStrings splits
 * each search regex into top-level alternatives with splitAlternatives. It indexes each
 * alternative's words for ranked matching, and stores its longest required literal from
 * requiredLiteral for a quick upper-case substring check. endOfClass lets both parsers skip over
 * character classes, so that '|', '(' and ')' inside brackets are ignored.
 */
package oracle.rat.tfa.index;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.type.SchemaFields;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.IndexSchemaXMLReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.ByteBuffersDirectory;

/**
 * Shared index state: the data and metadata indexers, the index schema (per data_type) and the
 * in-memory index of search strings used by the alert-log scanners.
 */
public class IndexGlobals {

	public static TFAIndexer dataIndexer = null;
	public static TFAIndexer metadataIndexer = null;
	public static HashMap<String, SchemaFields> indexSchema = null;
	public static TFAIndexSearcher ssSearcher = null;

	/** Loads <tfaHome>/resources/indexSchema.xml once. */
	static synchronized HashMap<String, SchemaFields> loadSchema(String tfaHome) {
		// Only the first call reads the file; later calls return the cached map whatever tfaHome
		// they pass.
		if (indexSchema == null) {
			indexSchema = new HashMap<>();
			IndexSchemaXMLReader.processXML(tfaHome + File.separator + "resources" + File.separator + "indexSchema.xml", indexSchema);
		}
		return indexSchema;
	}

	/**
	 * Builds ssSearcher from AllSearchStrings: one document per top-level alternative of each search
	 * string, with id, filetype (each search file, spaces removed, lower case), pattern (the words
	 * of the alternative, for ranking) and upper_pattern (its longest required literal, upper case).
	 */
	public static synchronized void loadSearchStrings() {
		try {
			// The index is rebuilt from scratch on every call. ssSearcher is replaced only after
			// the build succeeds, so an exception leaves the previous searcher in place.
			ByteBuffersDirectory dir = new ByteBuffersDirectory();
			Analyzer analyzer = new StandardAnalyzer();
			int docs = 0;
			// Closing the writer at the end of the try block commits the documents before
			// DirectoryReader.open reads them.
			try (IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(analyzer))) {
				for (SearchString ss : AllSearchStrings.getInstance().getSearchStrings()) {
					if (ss.getEventId() == null || ss.getSearchString() == null)
						continue;
					for (String alt : splitAlternatives(ss.getSearchString())) {
						Document doc = new Document();
						doc.add(new StringField("id", ss.getEventId(), Field.Store.YES));
						for (String file : ss.getSearchFiles())
							doc.add(new StringField("filetype", file.replace(" ", "").toLowerCase(), Field.Store.NO));
						// Escapes such as \d and regex metacharacters become spaces so the
						// analyzer sees only words: "ORA-00600.*internal" is indexed as "ORA-00600
						// internal".
						doc.add(new TextField("pattern", alt.replaceAll("\\\\[A-Za-z]|[\\\\^$.|?*+()\\[\\]{}]", " "), Field.Store.NO));
						// For "ORA-00600.*internal" this stores "ORA-00600", the longer of the two
						// literal runs.
						doc.add(new StoredField("upper_pattern", requiredLiteral(alt).toUpperCase()));
						writer.addDocument(doc);
						docs++;
					}
				}
			}
			ssSearcher = new TFAIndexSearcher(DirectoryReader.open(dir), analyzer, "pattern");
			TFACLogger.indexlogger.info("IndexGlobals: indexed " + docs + " search string patterns");
		} catch (Exception e) {
			TFACLogger.indexlogger.error("IndexGlobals: failed to build the search string index: " + e);
		}
	}

	/** Splits a regex on the '|' that are outside groups and character classes. */
	static List<String> splitAlternatives(String re) {
		List<String> alts = new ArrayList<>();
		int depth = 0, start = 0;
		for (int i = 0; i < re.length(); i++) {
			char c = re.charAt(i);
			if (c == '\\') i++;
			else if (c == '[') i = endOfClass(re, i);
			else if (c == '(') depth++;
			else if (c == ')') depth--;
			else if (c == '|' && depth == 0) {
				alts.add(re.substring(start, i));
				start = i + 1;
			}
		}
		alts.add(re.substring(start));
		return alts;
	}

	/** The longest run of literal characters outside groups that every match must contain. */
	static String requiredLiteral(String re) {
		String best = "";
		StringBuilder cur = new StringBuilder();
		int depth = 0;
		for (int i = 0; i < re.length(); i++) {
			char c = re.charAt(i);
			// An escaped non-alphanumeric character such as "\." is a literal and extends the run;
			// an escape such as "\d" ends it.
			if (c == '\\' && i + 1 < re.length()) {
				char n = re.charAt(++i);
				if (depth == 0 && !Character.isLetterOrDigit(n)) {
					cur.append(n);
					continue;
				}
			} else if (c == '[') {
				i = endOfClass(re, i);
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == '*' || c == '?' || c == '{') {
				// the quantified character is optional or repeated a variable number of times
				if (cur.length() > 0)
					cur.setLength(cur.length() - 1);
				if (c == '{')
					i = Math.max(i, re.indexOf('}', i));
			} else if (depth == 0 && ".^$+|".indexOf(c) < 0) {
				cur.append(c);
				continue;
			}
			// Any other construct ends the current run. "abc*d" drops the optional 'c' and yields
			// "ab".
			if (cur.length() > best.length())
				best = cur.toString();
			cur.setLength(0);
		}
		// The last run is never compared inside the loop, so it is checked here.
		return cur.length() > best.length() ? cur.toString() : best;
	}

	/**
	 * Returns the index of the closing ']' of the class opened at i, or the string length when
	 * there is none. A ']' right after '[' or '[^' is a literal: for "[^]a]x" it returns 4, and
	 * the caller's loop continues at 'x'.
	 */
	private static int endOfClass(String re, int i) {
		int j = i + 1;
		if (j < re.length() && re.charAt(j) == '^') j++;
		if (j < re.length() && re.charAt(j) == ']') j++;
		for (; j < re.length() && re.charAt(j) != ']'; j++)
			if (re.charAt(j) == '\\') j++;
		return j;
	}
}
