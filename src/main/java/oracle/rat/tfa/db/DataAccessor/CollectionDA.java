/*
 * Exposes as pIdx the String-keyed Collection primary index that DbManager returns for each new
 * instance.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the Collection records. */
public class CollectionDA {
	public final PrimaryIndex<String, Collection> pIdx = DbManager.getInstance().getAllEntities(Collection.class);
}
