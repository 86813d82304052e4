/*
 * Each instance takes the EventMapEntity primary index straight from the shared entity store,
 * keyed by the composite EventMapKey rather than a String.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the EventMapEntity records. */
public class EventMapDA {
	public final PrimaryIndex<EventMapKey, EventMapEntity> pIdx =
		DbManager.getInstance().getEntityStore().getPrimaryIndex(EventMapKey.class, EventMapEntity.class);
}
