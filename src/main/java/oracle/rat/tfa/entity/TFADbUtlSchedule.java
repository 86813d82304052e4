/*
 * Persists the schedule of a dbutl command, identified by its type, category and command. Fields
 * are set only by the constructor and read through getters, so recording a new run or purge time
 * means building a new object with the same key.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Date;

/** The schedule of one dbutl command (type, category, command) and when it last ran and purged. */
@Entity
public class TFADbUtlSchedule {

	@PrimaryKey
	private String key; // type:categoryId:commandId
	private String type;
	private String categoryId;
	private String commandId;
	private String timeCategory;
	private String purgeTimeCategory;
	private Date lastRun;
	private Date lastPurge;

	private TFADbUtlSchedule() {}

	public TFADbUtlSchedule(String type, String categoryId, String commandId, String timeCategory,
			String purgeTimeCategory, Date lastRun, Date lastPurge) {
		// For type a, category b and command c the key is a:b:c, so the same three values always
		// give the same key.
		this.key = type + ":" + categoryId + ":" + commandId;
		this.type = type;
		this.categoryId = categoryId;
		this.commandId = commandId;
		this.timeCategory = timeCategory;
		this.purgeTimeCategory = purgeTimeCategory;
		this.lastRun = lastRun;
		this.lastPurge = lastPurge;
	}

	public String getType() {
		return type;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public String getCommandId() {
		return commandId;
	}

	public String getTimeCategory() {
		return timeCategory;
	}

	public String getPurgeTimeCategory() {
		return purgeTimeCategory;
	}

	public Date getLastRun() {
		return lastRun;
	}

	public Date getLastPurge() {
		return lastPurge;
	}
}
