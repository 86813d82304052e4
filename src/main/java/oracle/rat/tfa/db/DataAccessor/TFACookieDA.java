/*
 * Exposes as pIdx the String-keyed TFACookie primary index that DbManager returns for each new
 * instance.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the TFACookie records. */
public class TFACookieDA {
	public final PrimaryIndex<String, TFACookie> pIdx = DbManager.getInstance().getAllEntities(TFACookie.class);
}
