/*
 * Each new instance obtains the String-keyed TFADirectory primary index from DbManager and exposes
 * it as pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the TFADirectory records. */
public class TFADirectoryDA {
	public final PrimaryIndex<String, TFADirectory> pIdx = DbManager.getInstance().getAllEntities(TFADirectory.class);
}
