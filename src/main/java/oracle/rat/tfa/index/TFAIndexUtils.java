/*
 * Converts between the {"Result":[...]} text the searchers return and lists of string maps, and
 * from one such map back to a flat criteria object of the kind TFAIndexSearcher.buildQuery reads.
 * Both methods are static and keep no state.
 */
package oracle.rat.tfa.index;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import oracle.rat.tfa.util.TFACLogger;

/** Conversions between search results / criteria JSON and flat String maps. */
public class TFAIndexUtils {

	/** Reads the objects of the "Result" array into flat maps; non-string values become their JSON text. */
	public static List<HashMap<String, String>> parseJSONToHash(String json) {
		// The list stays empty when the text is not a JSON object.
		List<HashMap<String, String>> list = new ArrayList<>();
		try (JsonReader reader = Json.createReader(new StringReader(json))) {
			// getJsonArray gives null when Result is absent and throws ClassCastException when it
			// is not an array; either way the list ends up empty.
			JsonArray result = reader.readObject().getJsonArray("Result");
			if (result != null) {
				for (JsonValue v : result) {
					// Entries of the array that are not objects are skipped.
					if (!(v instanceof JsonObject))
						continue;
					HashMap<String, String> row = new HashMap<>();
					for (Map.Entry<String, JsonValue> e : ((JsonObject) v).entrySet())
						row.put(e.getKey(), e.getValue() instanceof JsonString ? ((JsonString) e.getValue()).getString() : e.getValue().toString());
					list.add(row);
				}
			}
		} catch (RuntimeException e) {
			TFACLogger.indexlogger.error("TFAIndexUtils parseJSONToHash: not a result object: " + e);
		}
		return list;
	}

	/**
	 * Builds search criteria from a record. With isFields, fields names the keys to leave out (with
	 * the timestamps), so the criteria identify the same entity; otherwise only the keys named in
	 * the comma-separated fields are used.
	 */
	public static String parseHashToJSON(HashMap<String, String> record, String fields, boolean isFields) {
		// fields must not be null; "msg, host" splits to [msg, host].
		List<String> named = Arrays.asList(fields.trim().split("\\s*,\\s*"));
		JsonObjectBuilder b = Json.createObjectBuilder();
		for (Map.Entry<String, String> e : record.entrySet()) {
			String key = e.getKey();
			// For {host:a, msg:b, timestamp:1} with fields "msg", isFields true gives {"host":"a"}
			// and false gives {"msg":"b"}.
			boolean use = isFields ? !named.contains(key) && !key.equals("timestamp") && !key.equals("itimestamp") : named.contains(key);
			// Null values are skipped because the builder rejects them.
			if (use && e.getValue() != null)
				b.add(key, e.getValue());
		}
		return b.build().toString();
	}
}
