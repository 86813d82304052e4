/*
 * Stores one detected event in the Berkeley DB store under a key built from its time, file, text
 * and search string, so storing the same detection again replaces the earlier record. One
 * constructor serves scanned events and one serves CHA events. The notify, clusterwide and process
 * fields change through setters and reach the store only when store() runs again. Sorting uses the
 * timestamp alone.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.entity.entitykey.EventMapKey;

/**
 * A critical event found by the scanner (or a CHA event): its time, text, file and search string,
 * the trim window around it, extra components to collect, and whether it was processed. Ordered by
 * time.
 */
@Entity
public class EventMapEntity implements Comparable<EventMapEntity> {

	@PrimaryKey
	private EventMapKey key;
	private Date timestamp;
	private String str;
	private String searchString;
	private String fileName;
	private String eventName;
	private long eventStartTrimBuffer;
	private long eventEndTrimBuffer;
	private List<String> extraComponents;
	private boolean notify;
	private boolean clusterwide;
	private boolean processStatus;
	/**
	 * Null until setProcessTime is called.
	 */
	private Date processTime;

	private EventMapEntity() {}

	/** A scanned event: the trim buffers are in milliseconds before and after it. */
	public EventMapEntity(Date timestamp, String str, String searchString, long eventStartTrimBuffer,
			long eventEndTrimBuffer, String fileName, List<String> extraComponents, String eventName) {
		// The key repeats four of the fields, so events that differ only in name, trim buffers or
		// extra components share a key.
		this.key = new EventMapKey(timestamp, fileName, str, searchString);
		this.timestamp = timestamp;
		this.str = str;
		this.searchString = searchString;
		this.eventStartTrimBuffer = eventStartTrimBuffer;
		this.eventEndTrimBuffer = eventEndTrimBuffer;
		this.fileName = fileName;
		// The list is copied; null stays null.
		this.extraComponents = extraComponents == null ? null : new ArrayList<>(extraComponents);
		this.eventName = eventName;
	}

	/** A CHA event: its context stands for the file, duration is the trim window on both sides. */
	public EventMapEntity(Date timestamp, String str, String msgContext, long duration, long origEventId,
			String searchString, List<String> extraComponents) {
		// searchString is passed both as the search string and as the event name.
		this(timestamp, str, searchString, duration, duration, msgContext, extraComponents, searchString);
	}

	public void store() {
		// put replaces any record with an equal key.
		new EventMapDA().pIdx.put(this);
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getStr() {
		return str;
	}

	public String getSearchString() {
		return searchString;
	}

	public String getFileName() {
		return fileName;
	}

	public String getEventName() {
		return eventName;
	}

	public long getEventStartTrimBuffer() {
		return eventStartTrimBuffer;
	}

	public long getEventEndTrimBuffer() {
		return eventEndTrimBuffer;
	}

	public List<String> getExtraComponents() {
		return extraComponents;
	}

	public boolean isNotify() {
		return notify;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public boolean isClusterwide() {
		return clusterwide;
	}

	public void setClusterwide(boolean clusterwide) {
		this.clusterwide = clusterwide;
	}

	public boolean isProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(boolean processStatus) {
		this.processStatus = processStatus;
	}

	public Date getProcessTime() {
		return processTime;
	}

	public void setProcessTime(Date processTime) {
		this.processTime = processTime;
	}

	public int compareTo(EventMapEntity o) {
		// Orders by timestamp alone, so events at the same instant compare equal even when their
		// keys differ.
		return timestamp.compareTo(o.timestamp);
	}
}
