/*
 * Stores node-eviction records and hands this class to the shared LogEvent helpers for every
 * lookup, deletion and print, so none of the storage logic is repeated here.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

/** A node eviction found in a cluster alert log. */
@Entity
public class AlertClusterEviction extends LogEvent {

	/**
	 * The persistence library needs a no-argument constructor to rebuild stored records; it stays
	 * private so other code uses the public one.
	 */
	private AlertClusterEviction() {}

	public AlertClusterEviction(String hostname, String fileName, Date time, String text) {
		super(hostname, fileName, time, text);
	}

	public Date getEvictStartTime() {
		return time;
	}

	public static AlertClusterEviction getEvent(String id) {
		return find(AlertClusterEviction.class, id);
	}

	public static boolean deleteAllClusterEvictions() {
		return deleteAll(AlertClusterEviction.class);
	}

	public static void printAll(PrintWriter out) {
		print(AlertClusterEviction.class, out, -1, null);
	}

	public static void printEvents(PrintWriter out, long secs) {
		print(AlertClusterEviction.class, out, secs, null);
	}

	/**
	 * Same call as printEvents, plus the list of cells passed on to LogEvent.print.
	 */
	public static void printXMLEvents(PrintWriter out, long secs, List<String> cells) {
		print(AlertClusterEviction.class, out, secs, cells);
	}
}
