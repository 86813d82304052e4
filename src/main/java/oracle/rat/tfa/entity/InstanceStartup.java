/*
 * Startup events are built by LogEvent.record and kept in an index of their own. Each static
 * helper forwards InstanceStartup.class to the shared LogEvent methods for lookup, deletion and
 * printing.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

/** An instance startup found in an alert log. */
@Entity
public class InstanceStartup extends LogEvent {

	private InstanceStartup() {}

	public InstanceStartup(String hostname, String fileName, Date time, String text) {
		super(hostname, fileName, time, text);
	}

	public Date getStartupTime() {
		return time;
	}

	/**
	 * Returns null for a null id or an id with no stored startup.
	 */
	public static InstanceStartup getEvent(String id) {
		return find(InstanceStartup.class, id);
	}

	public static boolean deleteAllStartups() {
		return deleteAll(InstanceStartup.class);
	}

	public static void printAll(PrintWriter out) {
		print(InstanceStartup.class, out, -1, null);
	}

	public static void printEvents(PrintWriter out, long secs) {
		print(InstanceStartup.class, out, secs, null);
	}

	public static void printXMLEvents(PrintWriter out, long secs, List<String> cells) {
		// cells lists host names, and only the events of those hosts are printed, as XML elements.
		print(InstanceStartup.class, out, secs, cells);
	}
}
