/*
 * Exposes as pIdx the String-keyed InventoryRun primary index that DbManager returns for each new
 * instance.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the InventoryRun records. */
public class InventoryRunDA {
	public final PrimaryIndex<String, InventoryRun> pIdx = DbManager.getInstance().getAllEntities(InventoryRun.class);
}
