/*
 * Holds the String-keyed TFACollectionUploadInfoNew primary index, fetched from DbManager when an
 * instance is constructed, for callers to use through pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFACollectionUploadInfoNew;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the TFACollectionUploadInfoNew records. */
public class TFACollectionUploadInfoNewDA {
	public final PrimaryIndex<String, TFACollectionUploadInfoNew> pIdx = DbManager.getInstance().getAllEntities(TFACollectionUploadInfoNew.class);
}
