/*
 * search opens the folder on each call, returns no rows when no index has been written yet, and
 * otherwise runs the query built by query, copying every stored field of the top MAX_ROWS hits, in
 * score order, as strings. It sees whatever MetadataIndexer.add last committed.
 */
package oracle.rat.tfa.receiver;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.QueryBuilder;

/**
 * Searches one receiver index folder (the data index of streamed lines and collections) with a
 * flat JSON criteria object: every field must contain the given words, in order.
 */
public class SearchJsonReceiver {
  /**
   * Cap on rows per search.
   */
  private static final int MAX_ROWS = 1000;
  private final String path;

  public SearchJsonReceiver(String path) {
    this.path = path;
  }

  /** Returns {"Result":[{field:value,...},...]}; an index not yet written gives no rows. */
  public String search(JsonObject criteria) throws IOException {
    JsonArrayBuilder rows = Json.createArrayBuilder();
    try (Directory dir = FSDirectory.open(Paths.get(path))) {
      // Checking first turns a folder not yet written into an empty result instead of
      // IndexNotFoundException.
      if (DirectoryReader.indexExists(dir)) {
        try (DirectoryReader reader = DirectoryReader.open(dir)) {
          IndexSearcher searcher = new IndexSearcher(reader);
          for (ScoreDoc sd : searcher.search(query(criteria), MAX_ROWS).scoreDocs) {
            Document d = searcher.doc(sd.doc);
            JsonObjectBuilder row = Json.createObjectBuilder();
            for (IndexableField f : d.getFields()) {
              row.add(f.name(), f.stringValue());
            }
            rows.add(row);
          }
        }
      }
    }
    return Json.createObjectBuilder().add("Result", rows).build().toString();
  }

  private static Query query(JsonObject criteria) {
    // StandardAnalyzer, the analyser MetadataIndexer indexes with, so query words split into the
    // same tokens.
    QueryBuilder qb = new QueryBuilder(new StandardAnalyzer());
    BooleanQuery.Builder b = new BooleanQuery.Builder();
    int n = 0;
    for (Map.Entry<String, JsonValue> e : criteria.entrySet()) {
      JsonValue v = e.getValue();
      // A phrase query needs the words adjacent and in order: "disk full" matches "disk full now"
      // but not "full disk". A one-word value becomes a plain term query, and a number is searched
      // as its JSON text.
      Query q = qb.createPhraseQuery(e.getKey(), v instanceof JsonString ? ((JsonString) v).getString() : v.toString());
      // Null when the value analyses to no tokens, e.g. punctuation only; that criterion is
      // dropped.
      if (q != null) {
        b.add(q, BooleanClause.Occur.MUST);
        n++;
      }
    }
    // With no usable criterion every document matches, so the first 1000 come back.
    return n == 0 ? new MatchAllDocsQuery() : b.build();
  }
}
