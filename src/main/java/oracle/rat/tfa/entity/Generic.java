/*
 * Generic events are the fallback LogEvent kind, made by LogEvent.record when the event type names
 * no known subclass. The static helpers pass Generic.class to LogEvent's shared find, deleteAll
 * and print, so they touch only this class's index.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

/** An event matched by a generic search string. */
@Entity
public class Generic extends LogEvent {

	/**
	 * Used by the entity store to rebuild records when it reads them.
	 */
	private Generic() {}

	public Generic(String hostname, String fileName, Date time, String text) {
		super(hostname, fileName, time, text);
	}

	public Date getEventTime() {
		return time;
	}

	/** A generic event records one occurrence, so its last time is its time. */
	public Date getEventlastTime() {
		return time;
	}

	public static Generic getEvent(String id) {
		return find(Generic.class, id);
	}

	public static boolean deleteAllGenerics() {
		return deleteAll(Generic.class);
	}

	public static void printAll(PrintWriter out) {
		print(Generic.class, out, -1, null);
	}

	public static void printEvents(PrintWriter out, long secs) {
		print(Generic.class, out, secs, null);
	}

	public static void printXMLEvents(PrintWriter out, long secs, List<String> cells) {
		print(Generic.class, out, secs, cells);
	}
}
