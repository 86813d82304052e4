/*
 * Fetches the String-keyed DatabaseGeneralError primary index from DbManager at construction and
 * exposes it as pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the DatabaseGeneralError records. */
public class DatabaseGeneralErrorDA {
	public final PrimaryIndex<String, DatabaseGeneralError> pIdx = DbManager.getInstance().getAllEntities(DatabaseGeneralError.class);
}
