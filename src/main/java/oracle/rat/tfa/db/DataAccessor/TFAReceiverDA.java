/*
 * Each instance obtains the String-keyed TFAReceiver primary index from DbManager when constructed
 * and exposes it as pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the TFAReceiver records. */
public class TFAReceiverDA {
	public final PrimaryIndex<String, TFAReceiver> pIdx = DbManager.getInstance().getAllEntities(TFAReceiver.class);
}
