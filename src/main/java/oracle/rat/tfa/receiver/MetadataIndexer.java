package oracle.rat.tfa.receiver;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;

import oracle.rat.tfa.util.TFACLogger;

/**
 * Lucene index of flat JSON records on the receiver (rpatterns.json lines and received-file
 * metadata). One writer per index folder is shared by all users of that folder in this JVM.
 */
public class MetadataIndexer {
  /**
   * Keyed by the path string as given; every read and write of the map holds the class lock.
   */
  private static final Map<String, IndexWriter> writers = new HashMap<String, IndexWriter>();
  private final String path;

  public MetadataIndexer(String path) {
    this.path = path;
  }

  public void addToMetadataIndex(String json) throws IOException {
    try (JsonReader r = Json.createReader(new StringReader(json))) {
      // An IOException from add reaches the caller.
      add(path, Collections.singletonList(toDocument(r.readObject())));
    } catch (RuntimeException e) {
      // Text that is not a JSON object is logged and dropped, not thrown.
      TFACLogger.logger.error("MetadataIndexer: not a JSON record: " + json);
    }
  }

  public void close() {
    // The same lock as add, so a writer is never closed in the middle of an add.
    synchronized (MetadataIndexer.class) {
      IndexWriter w = writers.remove(path);
      try {
        if (w != null) {
          w.close();
        }
      } catch (IOException e) {
        TFACLogger.logger.error("MetadataIndexer: failed to close " + path + ": " + e.getMessage());
      }
    }
  }

  /** Every scalar of the record becomes a stored, analysed field. */
  static Document toDocument(JsonObject o) {
    Document d = new Document();
    for (Map.Entry<String, JsonValue> e : o.entrySet()) {
      JsonValue v = e.getValue();
      // JSON nulls are skipped; strings are stored without quotes and other values as JSON text,
      // e.g. 42 as "42".
      if (v.getValueType() != JsonValue.ValueType.NULL) {
        // TextField is tokenised by the writer's StandardAnalyzer and stored, so searches can both
        // match and return it.
        d.add(new TextField(e.getKey(), v instanceof JsonString ? ((JsonString) v).getString() : v.toString(), Field.Store.YES));
      }
    }
    return d;
  }

  /** Adds the documents to the index in folder path and commits. */
  static void add(String path, List<Document> docs) throws IOException {
    synchronized (MetadataIndexer.class) {
      IndexWriter w = writers.get(path);
      // A writer found closed, by close or after a failure, is replaced too.
      if (w == null || !w.isOpen()) {
        // The default config appends to an existing index or creates one.
        w = new IndexWriter(FSDirectory.open(Paths.get(path)), new IndexWriterConfig(new StandardAnalyzer()));
        writers.put(path, w);
      }
      w.addDocuments(docs);
      // Committing under the lock makes each batch visible to readers opened afterwards, such as
      // SearchJsonReceiver.search.
      w.commit();
    }
  }
}
