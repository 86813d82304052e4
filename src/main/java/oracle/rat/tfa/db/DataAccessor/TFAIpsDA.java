/*
 * Holds the TFAIps primary index, keyed by collection id, which TFAIpsManager opens afresh on
 * every call.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAIps;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the TFAIps records. */
public class TFAIpsDA {
	public final PrimaryIndex<String, TFAIps> pIdx = DbManager.getInstance().getAllEntities(TFAIps.class);
}
