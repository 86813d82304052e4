/*
 * Stores database-error records and hands this class to the shared LogEvent helpers for every
 * lookup, deletion and print, so none of the storage logic is repeated here.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

/** A database error (ORA- message) found in an alert log. */
@Entity
public class DatabaseGeneralError extends LogEvent {

	/**
	 * Needed by the persistence library to rebuild stored records.
	 */
	private DatabaseGeneralError() {}

	public DatabaseGeneralError(String hostname, String fileName, Date time, String text) {
		super(hostname, fileName, time, text);
	}

	public Date getErrorTimeObj() {
		return time;
	}

	public static DatabaseGeneralError getEvent(String id) {
		return find(DatabaseGeneralError.class, id);
	}

	public static boolean deleteAllDatabaseErrors() {
		return deleteAll(DatabaseGeneralError.class);
	}

	public static void printAll(PrintWriter out) {
		print(DatabaseGeneralError.class, out, -1, null);
	}

	public static void printEvents(PrintWriter out, long secs) {
		// Passes the caller's seconds value where printAll passes -1.
		print(DatabaseGeneralError.class, out, secs, null);
	}

	/**
	 * Same call as printEvents, plus the list of cells passed on to LogEvent.print.
	 */
	public static void printXMLEvents(PrintWriter out, long secs, List<String> cells) {
		print(DatabaseGeneralError.class, out, secs, cells);
	}
}
