/*
 * Fetches the String-keyed AlertClusterEviction primary index from DbManager each time an instance
 * is constructed; callers use pIdx directly.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the AlertClusterEviction records. */
public class AlertClusterEvictionDA {
	public final PrimaryIndex<String, AlertClusterEviction> pIdx = DbManager.getInstance().getAllEntities(AlertClusterEviction.class);
}
