/*
 * Keeps one lazily created cache over the profileindex folder. refreshInstance calls drop on the
 * current instance and replaces the singleton, so callers must call getInstance again rather than
 * keep an old reference.
 */
package oracle.rat.tfa.singletons;

/** The cluster resource profile cache (full resource attributes), in <outputDir>/profileindex. */
public class ProfileFSCache extends BaseFSCache {

	private static ProfileFSCache instance;

	private ProfileFSCache() {
		super("profileindex");
	}

	public static synchronized ProfileFSCache getInstance() {
		if (instance == null)
			instance = new ProfileFSCache();
		return instance;
	}

	/** Drops the index (after corruption) and starts a new, empty one. */
	public static synchronized void refreshInstance() {
		if (instance != null)
			instance.drop();
		instance = new ProfileFSCache();
	}
}
