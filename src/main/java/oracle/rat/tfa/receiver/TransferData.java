/*
 * Reads a stream of line-separated JSON records on its own thread and buffers per-file text
 * appends and index documents. Both are written out together every 1000 documents and again at end
 * of stream. Each record's msg goes to a file under the sender's client directory, named from its
 * source path. The whole record, tagged with data_type "rt", becomes an index document.
 */
package oracle.rat.tfa.receiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.document.Document;

import oracle.rat.tfa.util.TFACLogger;

/**
 * Consumes the real-time data a collector's producer (FileMonitor15) streams after
 * "transferdata": one JSON record per line {hostname, source_path, offset, msg} up to the end of
 * the stream. Each line is appended to clients/<host>/realtime/<path> and indexed as "rt".
 */
public class TransferData extends Thread {
  private static final int BATCH = 1000;
  private final InputStream in;
  private final List<Document> docs = new ArrayList<Document>();
  /**
   * Insertion order is kept, so buffered files are appended in the order they were first seen; one
   * builder per file collects all of its lines between flushes.
   */
  private final Map<File, StringBuilder> appends = new LinkedHashMap<File, StringBuilder>();

  public TransferData(InputStream in) {
    super("TransferData");
    this.in = in;
  }

  public void run() {
    try {
      BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      String line;
      while ((line = r.readLine()) != null) {
        try (JsonReader jr = Json.createReader(new StringReader(line))) {
          JsonObject o = jr.readObject();
          File f = new File(RGlobal.clientDir(o.getString("hostname")), "realtime" + File.separator + RGlobal.safe(o.getString("source_path")));
          appends.computeIfAbsent(f, k -> new StringBuilder()).append(o.getString("msg")).append('\n');
          docs.add(MetadataIndexer.toDocument(Json.createObjectBuilder(o).add("data_type", "rt").build()));
        } catch (RuntimeException e) {
          TFACLogger.logger.debug("TransferData: skipped a malformed record");
        }
        // Only documents are counted, but each record that reaches this point has added to both
        // buffers, so the count bounds both.
        if (docs.size() >= BATCH) {
          flush();
        }
      }
      flush();
    } catch (IOException e) {
      TFACLogger.logger.error("TransferData: " + e.getMessage());
    }
  }

  /**
   * Files are written before documents are indexed. An IOException from a write propagates to
   * run(), which ends reading with the remaining buffers neither written nor cleared.
   */
  private void flush() throws IOException {
    for (Map.Entry<File, StringBuilder> e : appends.entrySet()) {
      FileUtils.writeStringToFile(e.getKey(), e.getValue().toString(), StandardCharsets.UTF_8, true);
    }
    appends.clear();
    if (!docs.isEmpty()) {
      MetadataIndexer.add(RGlobal.indexDir("dataindex").getPath(), docs);
      docs.clear();
    }
  }
}
