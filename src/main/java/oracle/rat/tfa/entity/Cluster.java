/*
 * Holds the cluster record, keyed by cluster name, whose metadata map starts empty and is saved as
 * a whole by store().
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.HashMap;
import java.util.Map;

import oracle.rat.tfa.singletons.DbManager;

/** The cluster this daemon belongs to, with the metadata read from its setup file. */
@Entity
public class Cluster {

	@PrimaryKey
	private String clusterName;
	private Map<String, Object> clusterMetadata = new HashMap<>();

	private Cluster() {}

	public Cluster(String clusterName) {
		this.clusterName = clusterName;
	}

	public Map<String, Object> getClusterMetadata() {
		return clusterMetadata;
	}

	public void setClusterMetadata(Map<String, Object> clusterMetadata) {
		this.clusterMetadata = clusterMetadata;
	}

	public void store() {
		// put replaces any stored record of the same name, so the metadata saved is the map
		// present at this call.
		DbManager.getInstance().getAllEntities(Cluster.class).put(this);
	}
}
