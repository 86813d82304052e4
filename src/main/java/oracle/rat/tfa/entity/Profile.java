/*
 * Persists one debug profile per name, with its timeout date and an int flag. The class only keeps
 * the values given to its constructor and exposes them.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Date;

/** A debug-level profile set by "dbglevel": until its timeout, or without one (flag not 0). */
@Entity
public class Profile {

	@PrimaryKey
	private String profileName;
	private Date timeout;
	private int infiniteTimeoutFlag;

	/**
	 * Used by the entity store when it reads records.
	 */
	private Profile() {}

	public Profile(String profileName, Date timeout, int infiniteTimeoutFlag) {
		this.profileName = profileName;
		this.timeout = timeout;
		this.infiniteTimeoutFlag = infiniteTimeoutFlag;
	}

	public String getProfileName() {
		return profileName;
	}

	public Date getTimeout() {
		return timeout;
	}

	public int getInfiniteTimeoutFlag() {
		return infiniteTimeoutFlag;
	}
}
