/*
 * Holds one blacked-out event's period, reason and collection flag as a value embedded in
 * BlackoutTarget's map.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Persistent;

import java.util.Date;

/** One blacked-out event: its period, the reason and whether collections still run. */
@Persistent
public class BlackoutEvent {

	private String event;
	private Date startDate;
	private Date endDate;
	private String reason;
	private boolean collect;

	private BlackoutEvent() {}

	public BlackoutEvent(String event, Date startDate, Date endDate, String reason, boolean collect) {
		this.event = event;
		this.startDate = startDate;
		this.endDate = endDate;
		this.reason = reason;
		this.collect = collect;
	}

	public String getEvent() {
		return event;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getReason() {
		return reason;
	}

	public boolean doCollection() {
		return collect;
	}

	public boolean isExpired() {
		// Compares endDate with the clock on every call, so the result changes over time. endDate
		// must be set, and an end equal to the current instant is not yet expired.
		return endDate.before(new Date());
	}
}
