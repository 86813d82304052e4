/*
 * Stores parameter-change records and hands this class to the shared LogEvent helpers for every
 * lookup, deletion and print.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

/** A database parameter change found in an alert log. */
@Entity
public class DatabaseParameter extends LogEvent {

	/**
	 * Needed by the persistence library to rebuild stored records.
	 */
	private DatabaseParameter() {}

	public DatabaseParameter(String hostname, String fileName, Date time, String text) {
		super(hostname, fileName, time, text);
	}

	public Date getSetTime() {
		return time;
	}

	public static DatabaseParameter getEvent(String id) {
		return find(DatabaseParameter.class, id);
	}

	public static boolean deleteAllDatabaseParameters() {
		return deleteAll(DatabaseParameter.class);
	}

	public static void printAll(PrintWriter out) {
		print(DatabaseParameter.class, out, -1, null);
	}

	/**
	 * Takes no seconds value and makes the same call as printAll.
	 */
	public static void printEvents(PrintWriter out) {
		print(DatabaseParameter.class, out, -1, null);
	}

	/**
	 * Also passes -1 as the seconds value, together with the given cells.
	 */
	public static void printXMLEvents(PrintWriter out, List<String> cells) {
		print(DatabaseParameter.class, out, -1, cells);
	}
}
