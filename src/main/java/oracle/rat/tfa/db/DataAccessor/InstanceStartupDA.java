/*
 * Each new instance obtains the String-keyed InstanceStartup primary index from DbManager and
 * exposes it as pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the InstanceStartup records. */
public class InstanceStartupDA {
	public final PrimaryIndex<String, InstanceStartup> pIdx = DbManager.getInstance().getAllEntities(InstanceStartup.class);
}
