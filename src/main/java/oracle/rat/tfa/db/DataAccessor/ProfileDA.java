/*
 * Each instance obtains the String-keyed Profile primary index from DbManager when constructed and
 * exposes it as pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Profile;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the Profile records. */
public class ProfileDA {
	public final PrimaryIndex<String, Profile> pIdx = DbManager.getInstance().getAllEntities(Profile.class);
}
