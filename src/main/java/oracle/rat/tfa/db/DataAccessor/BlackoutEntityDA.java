/*
 * Gives callers pIdx, the String-keyed BlackoutEntity primary index that DbManager returns at
 * construction of each instance.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.BlackoutEntity;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the BlackoutEntity records. */
public class BlackoutEntityDA {
	public final PrimaryIndex<String, BlackoutEntity> pIdx = DbManager.getInstance().getAllEntities(BlackoutEntity.class);
}
