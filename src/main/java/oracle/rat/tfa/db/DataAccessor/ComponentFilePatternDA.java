/*
 * Each instance takes the ComponentFilePattern primary index straight from the shared entity
 * store, keyed by the composite ComponentFilePatternKey rather than a String.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.ComponentFilePattern;
import oracle.rat.tfa.entity.entitykey.ComponentFilePatternKey;
import oracle.rat.tfa.singletons.DbManager;

/** Primary index of the ComponentFilePattern records. */
public class ComponentFilePatternDA {
	public final PrimaryIndex<ComponentFilePatternKey, ComponentFilePattern> pIdx =
		DbManager.getInstance().getEntityStore().getPrimaryIndex(ComponentFilePatternKey.class, ComponentFilePattern.class);
}
