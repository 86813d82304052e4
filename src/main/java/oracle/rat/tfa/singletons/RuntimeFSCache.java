/*
 * Keeps one lazily created cache over the runtimeindex folder. refreshInstance calls drop on the
 * current instance and replaces the singleton, so callers must call getInstance again rather than
 * keep an old reference.
 */
package oracle.rat.tfa.singletons;

/** The cluster resource runtime cache (resource states), in <outputDir>/runtimeindex. */
public class RuntimeFSCache extends BaseFSCache {

	private static RuntimeFSCache instance;

	private RuntimeFSCache() {
		super("runtimeindex");
	}

	public static synchronized RuntimeFSCache getInstance() {
		if (instance == null)
			instance = new RuntimeFSCache();
		return instance;
	}

	/** Drops the index (after corruption) and starts a new, empty one. */
	public static synchronized void refreshInstance() {
		if (instance != null)
			instance.drop();
		instance = new RuntimeFSCache();
	}
}
