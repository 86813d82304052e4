/*
 * TFAHostManager creates one per call and reads and writes host records, keyed by trimmed host
 * name, through pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the TFAHost records. */
public class TFAHostDA {
	public final PrimaryIndex<String, TFAHost> pIdx = DbManager.getInstance().getAllEntities(TFAHost.class);
}
