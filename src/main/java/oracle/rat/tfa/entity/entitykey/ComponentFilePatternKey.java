/*
 * Persistent composite key for a component file pattern. Records sort first by component and then
 * by base directory.
 */
package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

/** Primary key of a ComponentFilePattern: a component within a base directory. */
@Persistent
public class ComponentFilePatternKey {

	/**
	 * KeyField numbers set the comparison order of the key's fields.
	 */
	@KeyField(1) private String component;
	@KeyField(2) private String baseDirectory;

	private ComponentFilePatternKey() {}

	public ComponentFilePatternKey(String component, String baseDirectory) {
		this.component = component;
		this.baseDirectory = baseDirectory;
	}
}
