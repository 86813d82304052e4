/*
 * Builds the filter map through add and renders it as XML on demand. Ids and values are escaped;
 * tag names are written as given.
 */
package oracle.rat.tfa.autosrdcs;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One SRDC collection definition: its id and its filter elements (tag, e.g. filter_file_type,
 * filter_file_pattern, filter_file_exclude_pattern, to values). toString() gives the SRDC XML
 * that DiagCollection (collection id) and FileList.checkInDocumentFilter (filters) read.
 */
public class SrdcCollection {
  private final String id;
  /**
   * Insertion-ordered maps and sets keep tags and values in the order they were added, and drop
   * repeated values for a tag.
   */
  private final Map<String, Set<String>> filters = new LinkedHashMap<String, Set<String>>();

  public SrdcCollection(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public Map<String, Set<String>> getFilters() {
    return filters;
  }

  public void add(String tag, String value) {
    filters.computeIfAbsent(tag, k -> new LinkedHashSet<String>()).add(value);
  }

  private static String esc(String s) {
    // & is replaced first so that the & of later entities is not escaped again: "a<b&c" becomes
    // "a&lt;b&amp;c".
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<srdc>\n  <collection id=\"")
        .append(esc(id)).append("\">\n");
    for (Map.Entry<String, Set<String>> e : filters.entrySet()) {
      for (String v : e.getValue()) {
        // Writes one element per value, so a tag with three values yields three sibling elements.
        sb.append("    <").append(e.getKey()).append('>').append(esc(v)).append("</").append(e.getKey()).append(">\n");
      }
    }
    return sb.append("  </collection>\n</srdc>\n").toString();
  }
}
