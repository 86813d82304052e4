/*
 * Fetches the String-keyed InstanceShutdown primary index from DbManager whenever an instance is
 * constructed, exposing it as pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the InstanceShutdown records. */
public class InstanceShutdownDA {
	public final PrimaryIndex<String, InstanceShutdown> pIdx = DbManager.getInstance().getAllEntities(InstanceShutdown.class);
}
