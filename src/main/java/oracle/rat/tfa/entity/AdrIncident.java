/*
 * Stores ADR incident records, handing this class to the shared LogEvent helpers for every lookup,
 * deletion and print, so the storage logic lives in LogEvent.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;

import java.io.PrintWriter;
import java.util.Date;

/** An ADR incident of a database. */
@Entity
public class AdrIncident extends LogEvent {

	private AdrIncident() {}

	public AdrIncident(String hostname, String fileName, Date time, String text) {
		super(hostname, fileName, time, text);
	}

	public Date getIncidentTime() {
		return time;
	}

	public static boolean deleteAllADRIncidents() {
		return deleteAll(AdrIncident.class);
	}

	public static void printAll(PrintWriter out) {
		// Passes -1 as the seconds value and no cells, where printEvents passes the caller's
		// seconds value.
		print(AdrIncident.class, out, -1, null);
	}

	public static void printEvents(PrintWriter out, long secs) {
		print(AdrIncident.class, out, secs, null);
	}
}
