/*
 * Places a cache's Lucene index at outputDir/<folder> and builds its TFAIndexer in the
 * constructor. drop() closes the writer before deleting the index directory and its "_t"
 * companion, so neither is removed while still open.
 */
package oracle.rat.tfa.singletons;

import java.io.File;

import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

/** A cache kept in an index directory under outputDir (with its taxonomy in <dir>_t). */
public abstract class BaseFSCache extends BaseCache {

	private final String indexLoc;

	protected BaseFSCache(String folder) {
		indexLoc = Properties.outputDir + File.separator + folder;
		indexer = new TFAIndexer(Properties.tfaHome, indexLoc);
	}

	/** Closes the writers and removes the index directories, so a new instance starts empty. */
	protected void drop() {
		indexer.closeIndexWriter();
		Utilities.deleteDirectory(indexLoc);
		Utilities.deleteDirectory(indexLoc + "_t");
	}
}
