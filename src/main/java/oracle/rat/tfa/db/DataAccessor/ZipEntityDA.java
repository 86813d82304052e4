/*
 * Fetches the String-keyed ZipEntity primary index from DbManager at construction and exposes it
 * as pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the ZipEntity records. */
public class ZipEntityDA {
	public final PrimaryIndex<String, ZipEntity> pIdx = DbManager.getInstance().getAllEntities(ZipEntity.class);
}
