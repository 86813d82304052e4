/*
 * Runs Lucene searches in two modes that share no state. An instance built from a reader, an
 * analyser and a rank field answers IMSearch against that reader, capped at maxRows hits. An
 * instance built from a home and a folder opens the on-disk index afresh in each call and closes
 * it before returning. The disk paths, including the static indexSearch command entry, turn JSON
 * criteria into a query through buildQuery, which uses toTimestamp for the from/to bounds, and
 * turn hits into JSON through toJson.
 */
package oracle.rat.tfa.index;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.type.SchemaFields;
import oracle.rat.tfa.util.TFACLogger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.QueryBuilder;

/**
 * Searches a Lucene index with a flat JSON criteria object and returns {"Result":[...]}. The
 * in-memory form (IMSearch) serves the search-string index built by IndexGlobals.
 */
public class TFAIndexSearcher {

	/**
	 * Home folder passed to IndexGlobals.loadSchema by getFieldsForDatatype; no search reads it.
	 */
	private String tfaHome;
	/**
	 * Folder of the on-disk index opened by getSearchHits, fetchLatestRecord and
	 * getFieldsForDatatype.
	 */
	private String indexDir;
	/**
	 * Set only by the package constructor; the public constructor leaves it null, so IMSearch
	 * needs an instance built with a reader.
	 */
	private IndexSearcher imSearcher;
	private Analyzer imAnalyzer;
	/**
	 * A criterion under this key is analysed and only raises scores; every other key filters.
	 */
	private String rankField;
	/**
	 * Caps the hits of IMSearch only; the disk searches ignore it.
	 */
	private int maxRows = 10;

	public TFAIndexSearcher(String tfaHome, String indexDir) {
		this.tfaHome = tfaHome;
		this.indexDir = indexDir;
	}

	TFAIndexSearcher(IndexReader reader, Analyzer analyzer, String rankField) {
		this.imSearcher = new IndexSearcher(reader);
		this.imAnalyzer = analyzer;
		this.rankField = rankField;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public ArrayList<HashMap<String, String>> IMSearch(Map<String, Object> criteria, String field) {
		return IMSearch(criteria, Arrays.asList(field));
	}

	/**
	 * The rank field's value is analysed and only ranks (SHOULD); every other criterion must match
	 * its lower-cased value exactly. Returns the requested stored fields of the best maxRows hits.
	 */
	public ArrayList<HashMap<String, String>> IMSearch(Map<String, Object> criteria, List<String> fields) {
		// Rows are added in score order; on an IOException the rows read so far are still
		// returned.
		ArrayList<HashMap<String, String>> rows = new ArrayList<>();
		BooleanQuery.Builder bq = new BooleanQuery.Builder();
		for (Map.Entry<String, Object> c : criteria.entrySet()) {
			// String.valueOf turns a null criterion into the text "null".
			String value = String.valueOf(c.getValue());
			if (c.getKey().equals(rankField)) {
				// Cutting the rank text at 2000 characters bounds the number of term clauses the
				// analyser yields; the query is null when the text analyses to no tokens, and then
				// it adds nothing.
				Query q = new QueryBuilder(imAnalyzer).createBooleanQuery(rankField, value.length() > 2000 ? value.substring(0, 2000) : value);
				if (q != null)
					bq.add(q, Occur.SHOULD);
			} else {
				// The value is matched as one lower-cased term, so "Host1" matches only an indexed
				// term "host1".
				bq.add(new TermQuery(new Term(c.getKey(), value.toLowerCase())), Occur.MUST);
			}
		}
		try {
			// With only the SHOULD rank clause, any document holding a rank word matches; with
			// MUST clauses too, rank words only order the filtered hits. An empty criteria map
			// builds a query with no clauses, which matches nothing.
			for (ScoreDoc sd : imSearcher.search(bq.build(), maxRows).scoreDocs) {
				Document doc = imSearcher.doc(sd.doc);
				HashMap<String, String> row = new HashMap<>();
				for (String f : fields)
					row.put(f, doc.get(f));
				rows.add(row);
			}
		} catch (IOException e) {
			TFACLogger.indexlogger.error("TFAIndexSearcher IMSearch failed: " + e);
		}
		return rows;
	}

	/** Number of documents matching the criteria; throws when the index is missing or corrupt. */
	public int getSearchHits(String jsonCriteria) throws IOException {
		// Each call opens and closes its own reader, so it sees the index as last committed.
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexDir)))) {
			// count needs no hit list; bad criteria throw IllegalArgumentException from buildQuery
			// before any search.
			return new IndexSearcher(reader).count(buildQuery(jsonCriteria));
		}
	}

	/** The matching document with the newest timestamp as {"Result":[{...}]}, or {"Result":[{}]}. */
	public String fetchLatestRecord(String jsonCriteria) throws IOException {
		// Stays an empty object when nothing matches or no index exists.
		JsonObject latest = Json.createObjectBuilder().build();
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexDir)))) {
			IndexSearcher searcher = new IndexSearcher(reader);
			long newest = Long.MIN_VALUE;
			// Asking for maxDoc hits returns every match; max(1, ...) keeps the hit count positive
			// for an empty index, because search rejects zero.
			for (ScoreDoc sd : searcher.search(buildQuery(jsonCriteria), Math.max(1, reader.maxDoc())).scoreDocs) {
				Document doc = searcher.doc(sd.doc);
				Number ts = doc.getField("timestamp") == null ? null : doc.getField("timestamp").numericValue();
				// A document without a stored numeric timestamp counts as MIN_VALUE + 1: it beats
				// the start value, so some match is always chosen, but it loses to any real
				// timestamp.
				long t = ts == null ? Long.MIN_VALUE + 1 : ts.longValue();
				// Using >= lets a later hit with an equal timestamp replace the earlier one.
				if (t >= newest) {
					newest = t;
					// A null filter keeps every stored field of the current leader.
					latest = toJson(doc, null);
				}
			}
		} catch (IndexNotFoundException e) {
			TFACLogger.indexlogger.debug("TFAIndexSearcher fetchLatestRecord: no index at " + indexDir);
		}
		return Json.createObjectBuilder().add("Result", Json.createArrayBuilder().add(latest)).build().toString();
	}

	/** The fields of a data type: those the schema declares and those stored in its documents. */
	public String getFieldsForDatatype(String dataType) throws IOException {
		// TreeMap keeps the field names sorted in the output.
		TreeMap<String, String> fields = new TreeMap<>();
		// Schema declarations go in first; a declared field with an empty type is reported as
		// StringField.
		SchemaFields schema = IndexGlobals.loadSchema(tfaHome).get(dataType);
		if (schema != null && schema.getFields() != null)
			for (Map.Entry<String, SchemaFields> f : schema.getFields().entrySet())
				fields.put(f.getKey(), f.getValue().getFieldType().isEmpty() ? "StringField" : f.getValue().getFieldType());
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexDir)))) {
			IndexSearcher searcher = new IndexSearcher(reader);
			// Reuses buildQuery so the data type is matched as searches match it: lower-cased
			// term, verbatim term or its words.
			Query q = buildQuery(Json.createObjectBuilder().add("data_type", dataType).build().toString());
			// Only the first 1000 matches are sampled; putIfAbsent keeps a schema type over one
			// guessed from a stored value, where a numeric value reads as LongPoint and any other
			// as StringField.
			for (ScoreDoc sd : searcher.search(q, 1000).scoreDocs)
				for (IndexableField f : searcher.doc(sd.doc).getFields())
					fields.putIfAbsent(f.name(), f.numericValue() != null ? "LongPoint" : "StringField");
		} catch (IndexNotFoundException e) {
			// With no index the answer holds the schema fields alone.
			TFACLogger.indexlogger.debug("TFAIndexSearcher getFieldsForDatatype: no index at " + indexDir);
		}
		JsonObjectBuilder fb = Json.createObjectBuilder();
		fields.forEach(fb::add);
		// Output shape: {"data_type":<type>,"fields":{<name>:<field type>,...}}.
		return Json.createObjectBuilder().add("data_type", dataType).add("fields", fb).build().toString();
	}

	/**
	 * Command entry: -tfahome <home> -indexloc <dir> -json <criteria> [-fields all|a,b,c]. Returns
	 * {"Result":[...]} with the stored fields of every match, or {"Result":[],"Error":"..."}.
	 */
	public static String indexSearch(String[] args) {
		String indexLoc = null, json = null, fields = "all";
		// The bound i + 1 < length drops a final flag that has no value; each matched flag takes
		// its value with ++i, and the value of -tfahome is skipped unread.
		for (int i = 0; i + 1 < args.length; i++) {
			if ("-indexloc".equals(args[i])) indexLoc = args[++i];
			else if ("-json".equals(args[i])) json = args[++i];
			else if ("-fields".equals(args[i])) fields = args[++i];
			else if ("-tfahome".equals(args[i])) i++;
		}
		try {
			if (indexLoc == null || json == null)
				throw new IllegalArgumentException("Usage: -indexloc <dir> -json <criteria> [-fields <list>]");
			// Criteria are checked before the index is opened, so bad JSON is reported even when
			// the folder is missing.
			Query query = buildQuery(json);
			// "a, b ,c" splits to [a, b, c]; "all" in any case gives null, which makes toJson keep
			// every field.
			List<String> wanted = fields.trim().equalsIgnoreCase("all") ? null : Arrays.asList(fields.trim().split("\\s*,\\s*"));
			JsonArrayBuilder result = Json.createArrayBuilder();
			try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexLoc)))) {
				IndexSearcher searcher = new IndexSearcher(reader);
				// maxDoc as the hit count returns every match; max(1, ...) keeps it positive for
				// an empty index.
				for (ScoreDoc sd : searcher.search(query, Math.max(1, reader.maxDoc())).scoreDocs)
					result.add(toJson(searcher.doc(sd.doc), wanted));
			}
			return Json.createObjectBuilder().add("Result", result).build().toString();
		} catch (IndexNotFoundException e) {
			return error("No index found at " + indexLoc);
		} catch (Exception e) {
			TFACLogger.indexlogger.error("TFAIndexSearcher indexSearch failed: " + e);
			// A null message falls back to toString, since JsonObjectBuilder.add throws on a null
			// value.
			return error(e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	private static String error(String message) {
		// Result stays an empty array, so callers that read it still find one.
		return Json.createObjectBuilder().add("Result", Json.createArrayBuilder()).add("Error", message).build().toString();
	}

	private static JsonObject toJson(Document doc, List<String> wanted) {
		JsonObjectBuilder b = Json.createObjectBuilder();
		// A field stored several times under one name keeps only its last value, because the
		// builder replaces an existing name.
		for (IndexableField f : doc.getFields()) {
			if (wanted != null && !wanted.contains(f.name()))
				continue;
			// Numeric is tested first because a stored numeric field has no string value; fields
			// with neither, such as binary ones, are left out.
			if (f.numericValue() != null)
				b.add(f.name(), f.numericValue().longValue());
			else if (f.stringValue() != null)
				b.add(f.name(), f.stringValue());
		}
		return b.build();
	}

	/**
	 * Turns a JSON criteria object into a query that ANDs one clause per key. "from"/"to" bound the
	 * timestamp (17 digits yyyyMMddHHmmssSSS, or MM/dd/yyyy HH:mm:ss). A value with * or ? is a
	 * wildcard. Any other value matches a lower-cased exact term, the verbatim term, every word of a
	 * text field, or a numeric field. Empty or malformed criteria throw IllegalArgumentException.
	 */
	static Query buildQuery(String json) {
		JsonObject criteria;
		// A null text is read as empty, which fails to parse like any text that isn't a JSON
		// object and becomes IllegalArgumentException.
		try (JsonReader r = Json.createReader(new StringReader(json == null ? "" : json))) {
			criteria = r.readObject();
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Malformed JSON query: " + json);
		}
		BooleanQuery.Builder bq = new BooleanQuery.Builder();
		// These sentinels mean unbounded; the range clause is added only if one of them moved.
		long from = Long.MIN_VALUE, to = Long.MAX_VALUE;
		int clauses = 0;
		for (Map.Entry<String, JsonValue> e : criteria.entrySet()) {
			String key = e.getKey();
			JsonValue v = e.getValue();
			// Only strings and numbers take part, a number keeping its JSON text (42 gives "42");
			// booleans, nulls, arrays and objects are skipped like blank strings.
			String value = v instanceof JsonString ? ((JsonString) v).getString() : v instanceof JsonNumber ? v.toString() : null;
			if (value == null || value.trim().isEmpty())
				continue;
			value = value.trim();
			// from/to count as clauses, so a time range alone is a valid query, but the range
			// itself is added once after the loop.
			if (key.equals("from") || key.equals("to")) {
				if (key.equals("from")) from = toTimestamp(value); else to = toTimestamp(value);
				clauses++;
				continue;
			}
			// The wildcard text is lower-cased, so "Err*" becomes err* and matches only
			// lower-cased indexed terms.
			if (value.contains("*") || value.contains("?")) {
				bq.add(new WildcardQuery(new Term(key, value.toLowerCase())), Occur.MUST);
			} else {
				// One alternative is enough: "Disk Full" matches the term "disk full", the term
				// "Disk Full", or a text field holding both disk and full in any order.
				BooleanQuery.Builder any = new BooleanQuery.Builder();
				any.add(new TermQuery(new Term(key, value.toLowerCase())), Occur.SHOULD);
				any.add(new TermQuery(new Term(key, value)), Occur.SHOULD);
				Query words = new QueryBuilder(new CaseInsensitiveWhitespaceAnalyzer()).createBooleanQuery(key, value, Occur.MUST); // all words, no positions needed
				if (words != null)
					any.add(words, Occur.SHOULD);
				// At most 18 digits always fits in a long, so parseLong cannot overflow; "12345"
				// also matches a LongPoint holding 12345.
				if (value.matches("-?\\d{1,18}"))
					any.add(LongPoint.newExactQuery(key, Long.parseLong(value)), Occur.SHOULD);
				bq.add(any.build(), Occur.MUST);
			}
			clauses++;
		}
		// Criteria such as {"a":""} or {"a":true} leave no clause and are rejected.
		if (clauses == 0)
			throw new IllegalArgumentException("Empty query: " + json);
		// Bounds are inclusive; only "from" gives [from, Long.MAX_VALUE], only "to" gives
		// [Long.MIN_VALUE, to].
		if (from != Long.MIN_VALUE || to != Long.MAX_VALUE)
			bq.add(LongPoint.newRangeQuery("timestamp", from, to), Occur.MUST);
		return bq.build();
	}

	private static long toTimestamp(String value) {
		// Seventeen digits are taken as already being in the index's yyyyMMddHHmmssSSS form.
		if (value.matches("\\d{17}"))
			return Long.parseLong(value);
		// Formats are tried in order and the first that parses wins; the result is the same
		// instant written as yyyyMMddHHmmssSSS, so an MM/dd/yyyy HH:mm:ss input gains 000
		// milliseconds.
		for (String format : new String[] { "MM/dd/yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss" }) {
			try {
				// SimpleDateFormat keeps mutable parse state, so a fresh one per attempt shares
				// nothing between callers; non-lenient parsing rejects out-of-range parts such as
				// month 13. Parsing and formatting both use the default time zone, so the clock
				// digits carry over unchanged.
				SimpleDateFormat in = new SimpleDateFormat(format);
				in.setLenient(false);
				return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(in.parse(value)));
			} catch (java.text.ParseException e) {
				// try the next format
			}
		}
		// indexSearch reports this message as its Error.
		throw new IllegalArgumentException("Invalid time: " + value);
	}
}
