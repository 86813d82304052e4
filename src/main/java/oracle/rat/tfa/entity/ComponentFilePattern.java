/*
 * Stores the file patterns of one component under one base directory, keyed by that pair, and
 * saves itself through its data accessor.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.ComponentFilePatternDA;
import oracle.rat.tfa.entity.entitykey.ComponentFilePatternKey;

/** The file name patterns (regular expressions) of a component's files in one base directory. */
@Entity
public class ComponentFilePattern {

	@PrimaryKey
	private ComponentFilePatternKey key;
	private List<String> filePatterns;

	private ComponentFilePattern() {}

	public ComponentFilePattern(String component, String baseDirectory, List<String> filePatterns) {
		// One record per component and directory pair, so storing again replaces that pair's list.
		this.key = new ComponentFilePatternKey(component, baseDirectory);
		// Copied, so later changes to the caller's list do not reach this record.
		this.filePatterns = new ArrayList<>(filePatterns);
	}

	public void store() {
		new ComponentFilePatternDA().pIdx.put(this);
	}

	public List<String> getFilePatterns() {
		return filePatterns;
	}
}
