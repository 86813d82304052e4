/*
 * Exposes as pIdx the String-keyed TFAWallet primary index that DbManager returns for each new
 * instance.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAWallet;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the TFAWallet records. */
public class TFAWalletDA {
	public final PrimaryIndex<String, TFAWallet> pIdx = DbManager.getInstance().getAllEntities(TFAWallet.class);
}
