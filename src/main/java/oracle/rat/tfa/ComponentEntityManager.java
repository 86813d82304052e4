/*
 * Looks up every TFADirectory whose "components" secondary index holds the component. Each
 * directory's subcomponent map for that component is merged into a sorted set per name, and the
 * result is rendered as sorted name=values lines.
 */
package oracle.rat.tfa;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.singletons.DbManager;

/** Subcomponent values (database, instance ...) known for a component, from the monitored directories. */
public class ComponentEntityManager {

  /** One line per subcomponent: name=value1,value2 (empty when the component has none). */
  public static String getSubCompValues(String component) {
    // The index is always searched with the uppercased name, whatever case the caller passes.
    String comp = component.toUpperCase();
    Map<String, Set<String>> values = new TreeMap<String, Set<String>>();
    PrimaryIndex<String, TFADirectory> dirs = new TFADirectoryDA().pIdx;
    try (EntityCursor<TFADirectory> c = DbManager.getInstance().getEntityStore()
        .getSecondaryIndex(dirs, String.class, "components").subIndex(comp).entities()) {
      for (TFADirectory d : c) {
        Map<String, String> sub = d.getSubComponentByComponent(comp);
        if (sub != null)
          for (Map.Entry<String, String> e : sub.entrySet())
            values.computeIfAbsent(e.getKey(), k -> new TreeSet<String>()).add(e.getValue());
      }
    }
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Set<String>> e : values.entrySet())
      sb.append(e.getKey()).append('=').append(String.join(",", e.getValue())).append('\n');
    return sb.toString();
  }
}
