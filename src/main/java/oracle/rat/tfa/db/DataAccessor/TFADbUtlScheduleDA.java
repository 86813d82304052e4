/*
 * Fetches the String-keyed TFADbUtlSchedule primary index from DbManager whenever an instance is
 * constructed, exposing it as pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the TFADbUtlSchedule records. */
public class TFADbUtlScheduleDA {
	public final PrimaryIndex<String, TFADbUtlSchedule> pIdx = DbManager.getInstance().getAllEntities(TFADbUtlSchedule.class);
}
