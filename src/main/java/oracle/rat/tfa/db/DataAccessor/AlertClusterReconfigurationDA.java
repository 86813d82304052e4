/*
 * Holds the String-keyed AlertClusterReconfiguration primary index, fetched from DbManager when an
 * instance is constructed, for callers to read and write through pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the AlertClusterReconfiguration records. */
public class AlertClusterReconfigurationDA {
	public final PrimaryIndex<String, AlertClusterReconfiguration> pIdx = DbManager.getInstance().getAllEntities(AlertClusterReconfiguration.class);
}
