/*
 * Shutdown events found in logs are created through LogEvent.record and kept in their own index.
 * The static methods hand InstanceShutdown.class to LogEvent's shared lookup, delete and print
 * code.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

/** An instance shutdown found in an alert log. */
@Entity
public class InstanceShutdown extends LogEvent {

	/**
	 * Needed by the entity store to recreate stored shutdowns.
	 */
	private InstanceShutdown() {}

	public InstanceShutdown(String hostname, String fileName, Date time, String text) {
		super(hostname, fileName, time, text);
	}

	public Date getShutdownTime() {
		return time;
	}

	public static InstanceShutdown getEvent(String id) {
		return find(InstanceShutdown.class, id);
	}

	public static boolean deleteAllShutdowns() {
		return deleteAll(InstanceShutdown.class);
	}

	public static void printAll(PrintWriter out) {
		print(InstanceShutdown.class, out, -1, null);
	}

	public static void printEvents(PrintWriter out, long secs) {
		// secs limits output to events from the last secs seconds, while printAll passes -1 to
		// print them all.
		print(InstanceShutdown.class, out, secs, null);
	}

	public static void printXMLEvents(PrintWriter out, long secs, List<String> cells) {
		print(InstanceShutdown.class, out, secs, cells);
	}
}
