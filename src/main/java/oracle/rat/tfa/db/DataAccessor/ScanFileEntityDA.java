/*
 * Fetches the String-keyed ScanFileEntity primary index from DbManager at construction and exposes
 * it to callers as pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the ScanFileEntity records (keyed by full path). */
public class ScanFileEntityDA {
	public final PrimaryIndex<String, ScanFileEntity> pIdx = DbManager.getInstance().getAllEntities(ScanFileEntity.class);
}
