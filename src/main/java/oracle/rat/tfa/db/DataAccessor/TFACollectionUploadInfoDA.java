/*
 * Each new instance obtains the String-keyed TFACollectionUploadInfo primary index from DbManager
 * and exposes it as pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFACollectionUploadInfo;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the TFACollectionUploadInfo records. */
public class TFACollectionUploadInfoDA {
	public final PrimaryIndex<String, TFACollectionUploadInfo> pIdx = DbManager.getInstance().getAllEntities(TFACollectionUploadInfo.class);
}
