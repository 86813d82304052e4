/*
 * Each instance obtains the String-keyed Cluster primary index from DbManager when constructed and
 * exposes it as pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Cluster;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the Cluster records. */
public class ClusterDA {
	public final PrimaryIndex<String, Cluster> pIdx = DbManager.getInstance().getAllEntities(Cluster.class);
}
