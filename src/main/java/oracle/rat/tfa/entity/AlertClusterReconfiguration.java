/*
 * Stores cluster-reconfiguration records and hands this class to the shared LogEvent helpers for
 * every lookup, deletion and print, so none of the storage logic is repeated here.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

/** A cluster reconfiguration found in a cluster alert log. */
@Entity
public class AlertClusterReconfiguration extends LogEvent {

	/**
	 * The persistence library needs a no-argument constructor to rebuild stored records; it stays
	 * private so other code uses the public one.
	 */
	private AlertClusterReconfiguration() {}

	public AlertClusterReconfiguration(String hostname, String fileName, Date time, String text) {
		super(hostname, fileName, time, text);
	}

	/**
	 * Returns the event time inherited from LogEvent.
	 */
	public Date getreconfigTime() {
		return time;
	}

	public static AlertClusterReconfiguration getEvent(String id) {
		return find(AlertClusterReconfiguration.class, id);
	}

	public static boolean deleteAllClusterReconfigurartions() {
		return deleteAll(AlertClusterReconfiguration.class);
	}

	public static void printAll(PrintWriter out) {
		print(AlertClusterReconfiguration.class, out, -1, null);
	}

	public static void printEvents(PrintWriter out, long secs) {
		print(AlertClusterReconfiguration.class, out, secs, null);
	}

	public static void printXMLEvents(PrintWriter out, long secs, List<String> cells) {
		// Same call as printEvents, plus the list of cells passed on to LogEvent.print.
		print(AlertClusterReconfiguration.class, out, secs, cells);
	}
}
