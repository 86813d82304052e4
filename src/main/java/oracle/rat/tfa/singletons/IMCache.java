/*
 * Holds the single IMCache, built with a TFAIndexer created without a path. refreshInstance()
 * closes the current writer and swaps in a new, empty instance; a caller still holding the old
 * instance keeps its closed indexer.
 */
package oracle.rat.tfa.singletons;

import oracle.rat.tfa.index.TFAIndexer;

/** The in-memory cache of the latest DbUtl records (resources, health, samples). */
public class IMCache extends BaseCache {

	private static IMCache instance;

	private IMCache() {
		indexer = new TFAIndexer();
	}

	public static synchronized IMCache getInstance() {
		if (instance == null)
			instance = new IMCache();
		return instance;
	}

	/** Drops the in-memory index (after corruption) and starts a new, empty one. */
	public static synchronized void refreshInstance() {
		if (instance != null)
			instance.indexer.closeIndexWriter();
		instance = new IMCache();
	}
}
