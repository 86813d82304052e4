/*
 * Stores, per target type, a map from target name to BlackoutTarget, each of which maps event
 * names to BlackoutEvent; the whole nested map is saved with this record.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Map;

/** The blackouts of one target type (CRS, DATABASE, ALL ...), by target name. */
@Entity
public class BlackoutEntity {

	@PrimaryKey
	private String targetType;
	private Map<String, BlackoutTarget> targets;

	private BlackoutEntity() {}

	public BlackoutEntity(String targetType, Map<String, BlackoutTarget> targets) {
		this.targetType = targetType;
		setTargets(targets);
	}

	public String getTargetType() {
		return targetType;
	}

	public Map<String, BlackoutTarget> getTargets() {
		return targets;
	}

	public void setTargets(Map<String, BlackoutTarget> targets) {
		// Keeps the caller's map itself, not a copy, so later changes to it show here.
		this.targets = targets;
	}
}
