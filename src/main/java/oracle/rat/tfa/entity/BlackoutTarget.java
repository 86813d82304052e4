/*
 * Maps one target's event names to their blackout periods; BlackoutEntity holds these by target
 * name.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Persistent;

import java.util.Map;

/** The blacked-out events of one target, by event name. */
@Persistent
public class BlackoutTarget {

	private String target;
	private Map<String, BlackoutEvent> events;

	private BlackoutTarget() {}

	public BlackoutTarget(String target, Map<String, BlackoutEvent> events) {
		this.target = target;
		setEvents(events);
	}

	public String getTarget() {
		return target;
	}

	public Map<String, BlackoutEvent> getEvents() {
		return events;
	}

	public void setEvents(Map<String, BlackoutEvent> events) {
		// Keeps the caller's map itself, not a copy.
		this.events = events;
	}
}
