/*
 * Parses each request, picks the metadata or data searcher and returns its JSON text, turning any
 * failure into an {"Error":...} object; it holds no state besides the two searchers.
 */
package oracle.rat.tfa.receiver;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import oracle.rat.tfa.util.TFACLogger;

/**
 * Answers a receiver jsonsearch: a flat JSON criteria object, searched in the metadata index when
 * its "index" member is "metadata", else in the data index.
 */
public class RequestHelperString {
  private final SearchJsonReceiver data;
  private final MetadataSearcher metadata;

  public RequestHelperString(SearchJsonReceiver data, MetadataIndexer mi, MetadataSearcher metadata) {
    this.data = data;
    this.metadata = metadata;
  }

  public String get_result(String json) {
    try (JsonReader r = Json.createReader(new StringReader(json))) {
      JsonObject q = r.readObject();
      // The default null, returned when "index" is absent or not a string, selects the data index.
      boolean meta = "metadata".equals(q.getString("index", null));
      // "index" is removed, so it is not searched as a field criterion.
      return (meta ? metadata : data).search(Json.createObjectBuilder(q).remove("index").build());
    } catch (Exception e) {
      TFACLogger.logger.error("RequestHelperString: search failed for " + json + ": " + e.getMessage());
      // The error object has no Result member; String.valueOf turns a null message into "null".
      return Json.createObjectBuilder().add("Error", String.valueOf(e.getMessage())).build().toString();
    }
  }
}
