/*
 * Each new instance obtains the String-keyed DatabaseParameter primary index from DbManager and
 * exposes it as pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the DatabaseParameter records. */
public class DatabaseParameterDA {
	public final PrimaryIndex<String, DatabaseParameter> pIdx = DbManager.getInstance().getAllEntities(DatabaseParameter.class);
}
