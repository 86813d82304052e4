/*
 * Each new instance asks DbManager for the AdrIncident primary index, keyed by String, when it is
 * constructed.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the AdrIncident records. */
public class AdrIncidentDA {
	public final PrimaryIndex<String, AdrIncident> pIdx = DbManager.getInstance().getAllEntities(AdrIncident.class);
}
