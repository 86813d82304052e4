/*
 * Each instance fetches the Action primary index from the shared entity store at construction,
 * keyed by the composite ActionKey.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.entitykey.ActionKey;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the Action records. */
public class ActionDA {
	public final PrimaryIndex<ActionKey, Action> pIdx =
		DbManager.getInstance().getEntityStore().getPrimaryIndex(ActionKey.class, Action.class);
}
