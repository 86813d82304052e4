/*
 * Berkeley DB entity for a suspended IPS packaging request: its collection id, when it was made,
 * and the command arguments needed to resume it.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Date;

/** A suspended IPS packaging request, to be resumed later. */
@Entity
public class TFAIps {

	@PrimaryKey
	private String collectionId;
	private Date timestamp;
	private String cmdArgs;

	/**
	 * Berkeley DB's persistence layer needs a no-argument constructor to create instances when it
	 * reads records.
	 */
	private TFAIps() {}

	public TFAIps(String collectionId, Date timestamp, String cmdArgs) {
		this.collectionId = collectionId;
		this.timestamp = timestamp;
		this.cmdArgs = cmdArgs;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getCmdArgs() {
		return cmdArgs;
	}
}
