/*
 * Berkeley DB entity whose only field, the primary key, is a time-zone name; store adds it and
 * delete removes it.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/** The time zone the stored times were recorded in. */
@Entity
public class Timezone {

	@PrimaryKey
	private String timezone;

	private Timezone() {}

	public Timezone(String timezone) {
		this.timezone = timezone;
	}

	public String getTimezone() {
		return timezone;
	}

	public void store() {
		DbManager.getInstance().getAllEntities(Timezone.class).put(this);
	}

	/** True when a record for that zone existed and was deleted. */
	public static boolean delete(String timezone) {
		// The primary index delete returns false when no record has that key.
		return DbManager.getInstance().getAllEntities(Timezone.class).delete(timezone);
	}
}
