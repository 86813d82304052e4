/*
 * Builds a new collection from the list; the inputs are only read.
 */
package oracle.rat.tfa.autosrdcs;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Merges the SRDC collections fired for one database into one: the ids joined by commas (the
 * first stays first, as DiagCollection takes it for the analyzer) and the union of the filters.
 */
public class SrdcMergeManager {
  public static SrdcCollection merge(List<SrdcCollection> collections) {
    // Null or empty input gives null.
    if (collections == null || collections.isEmpty()) {
      return null;
    }
    StringBuilder ids = new StringBuilder();
    for (SrdcCollection c : collections) {
      // Ids "A" and "B" give "A,B"; a lone collection keeps its id.
      ids.append(ids.length() > 0 ? "," : "").append(c.getId());
    }
    SrdcCollection merged = new SrdcCollection(ids.toString());
    for (SrdcCollection c : collections) {
      for (Map.Entry<String, Set<String>> e : c.getFilters().entrySet()) {
        for (String v : e.getValue()) {
          // add drops values already present for a tag, which gives the union.
          merged.add(e.getKey(), v);
        }
      }
    }
    return merged;
  }
}
