/*
 * Berkeley DB persistence entity for one monitored directory, keyed by its path. It holds the
 * directory's components, sub-components, inventory patterns and collection settings.
 * setComponents upper-cases components so the MANY_TO_MANY secondary index finds a record under
 * each component name. getSubComponentByComponent reads sub-components back out of flat "COMP|sub"
 * keys. store writes the whole record through DbManager's primary index. Ordering, equality and
 * hashing use only directoryPath, which keeps them consistent with the primary key.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.singletons.DbManager;

/**
 * A monitored directory: its components (secondary key "components", stored upper-case), the
 * sub-components per component (keys "COMP|sub"), its database and instance, permission ("public"
 * or "private"), owner, collection policy and last inventory time. Version 6: the field "component"
 * of versions 2, 4 and 5 is gone.
 */
@Entity(version = 6)
public class TFADirectory implements Comparable<TFADirectory> {

	@PrimaryKey
	private String directoryPath;
	/**
	 * The secondary index lists a record under every element of this list. Only setComponents
	 * upper-cases the elements; getComponents returns this same list, so anything added through it
	 * is stored as given.
	 */
	@SecondaryKey(relate = Relationship.MANY_TO_MANY)
	private List<String> components = new ArrayList<>();
	private Map<String, String> subcomponents = new HashMap<>();
	private List<String> invPatterns;
	private boolean collectAll;
	public String collectionPolicy;
	public Date lastInventoryTime;
	public String database;
	public String instance;
	public String permission = "public";
	public String owner;

	/**
	 * Berkeley DB's persistence layer needs a no-argument constructor to create instances when it
	 * reads records.
	 */
	private TFADirectory() {}

	public TFADirectory(String directoryPath) {
		this.directoryPath = directoryPath;
	}

	public void store() {
		// put inserts the record, or replaces the one already stored under the same directoryPath.
		DbManager.getInstance().getAllEntities(TFADirectory.class).put(this);
	}

	public String getDirectoryPath() {
		return directoryPath;
	}

	public List<String> getComponents() {
		return components;
	}

	public void setComponents(List<String> components) {
		// A new list is built, so later changes to the caller's list do not reach this record; for
		// example ["asm","Crs"] is stored as ["ASM","CRS"].
		this.components = new ArrayList<>();
		for (String c : components)
			this.components.add(c.toUpperCase());
	}

	public void setSubcomponents(Map<String, String> subcomponents) {
		this.subcomponents = new HashMap<>(subcomponents);
	}

	/** The sub-components stored for component (from the keys "component|sub"), by sub-component. */
	public Map<String, String> getSubComponentByComponent(String component) {
		Map<String, String> result = new HashMap<>();
		// Keys are upper-cased only for the comparison, and the returned key keeps its stored
		// case; for component "crs" the prefix is "CRS|" (length 4), so key "CRS|alert" with value
		// "x" yields {"alert":"x"}.
		String prefix = component.toUpperCase() + "|";
		subcomponents.forEach((k, v) -> {
			if (k.toUpperCase().startsWith(prefix))
				result.put(k.substring(prefix.length()), v);
		});
		return result;
	}

	/** The file name patterns to inventory in this directory, or null for all files. */
	public List<String> getInvPatterns() {
		return invPatterns;
	}

	public void setInvPatterns(List<String> invPatterns) {
		// A null list is kept as null, which stands for all files; any other list is copied.
		this.invPatterns = invPatterns == null ? null : new ArrayList<>(invPatterns);
	}

	public boolean isCollectAll() {
		return collectAll;
	}

	public void setCollectAll(boolean collectAll) {
		this.collectAll = collectAll;
	}

	public void setCollectionPolicy(String collectionPolicy) {
		this.collectionPolicy = collectionPolicy;
	}

	public String getPermission() {
		return permission;
	}

	public Date getLastInventoryTime() {
		return lastInventoryTime;
	}

	public void setLastInventoryTime() {
		lastInventoryTime = new Date();
	}

	public int compareTo(TFADirectory o) {
		return directoryPath.compareTo(o.directoryPath);
	}

	public boolean equals(Object o) {
		return o instanceof TFADirectory && directoryPath.equals(((TFADirectory) o).directoryPath);
	}

	public int hashCode() {
		return directoryPath.hashCode();
	}
}
