/*
 * Persistent composite key for an event map record, ordered by event time, then file, matched text
 * and search string.
 */
package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

import java.util.Date;

/** Primary key of an EventMapEntity: event time, file, matched text and search string. */
@Persistent
public class EventMapKey {

	/**
	 * Stored as epoch milliseconds, so keys sort chronologically first.
	 */
	@KeyField(1) private long timestamp;
	@KeyField(2) private String fileName;
	@KeyField(3) private String str;
	@KeyField(4) private String searchString;

	private EventMapKey() {}

	public EventMapKey(Date timestamp, String fileName, String str, String searchString) {
		// A null timestamp throws NullPointerException here.
		this.timestamp = timestamp.getTime();
		this.fileName = fileName;
		this.str = str;
		this.searchString = searchString;
	}
}
