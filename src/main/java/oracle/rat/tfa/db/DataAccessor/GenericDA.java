/*
 * Exposes as pIdx the String-keyed Generic primary index that DbManager returns for each new
 * instance.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the Generic records. */
public class GenericDA {
	public final PrimaryIndex<String, Generic> pIdx = DbManager.getInstance().getAllEntities(Generic.class);
}
