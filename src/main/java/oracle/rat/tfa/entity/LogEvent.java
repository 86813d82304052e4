/*
 * Holds the fields and persistence logic shared by every log event type. record turns a scanner
 * match into the right subclass and stores it. store, find, deleteAll and print take the concrete
 * class, so each kind reads and writes only its own index in the DbManager store. The subclasses'
 * static helpers are thin wrappers over these methods.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Persistent;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Common part of the events found in logs (startups, shutdowns, errors ...): an id, the host and
 * file it was found in, its time and its text. Each subclass is stored in its own index.
 */
@Persistent
public abstract class LogEvent {

	@PrimaryKey
	protected String key;
	protected String hostname;
	protected String fileName;
	protected Date time;
	protected String text;

	/**
	 * For the entity store, which fills in the fields when it reads a record.
	 */
	protected LogEvent() {}

	protected LogEvent(String hostname, String fileName, Date time, String text) {
		// A random UUID key means two identical matches become two records, so neither replaces
		// the other.
		this.key = UUID.randomUUID().toString();
		this.hostname = hostname;
		this.fileName = fileName;
		this.time = time;
		this.text = text;
	}

	public String getKey() {
		return key;
	}

	public String getFileName() {
		return fileName;
	}

	@SuppressWarnings("unchecked")
	public void store() {
		// getClass() picks the subclass's index; the cast only satisfies the generic signature.
		DbManager.getInstance().getAllEntities((Class<LogEvent>) getClass()).put(this);
	}

	/**
	 * Stores an event the log scanner matched as the entity its search string names (the simple
	 * name of a subclass, e.g. InstanceStartup); any other name, or none, gives a Generic event.
	 */
	public static void record(String eventType, String hostname, String fileName, Date time, String text) {
		LogEvent e;
		// A switch on a null string throws NullPointerException, so null is mapped to "" and falls
		// to the Generic case.
		switch (eventType == null ? "" : eventType) {
		case "InstanceStartup": e = new InstanceStartup(hostname, fileName, time, text); break;
		case "InstanceShutdown": e = new InstanceShutdown(hostname, fileName, time, text); break;
		case "DatabaseParameter": e = new DatabaseParameter(hostname, fileName, time, text); break;
		case "DatabaseGeneralError": e = new DatabaseGeneralError(hostname, fileName, time, text); break;
		case "AlertClusterEviction": e = new AlertClusterEviction(hostname, fileName, time, text); break;
		case "AlertClusterReconfiguration": e = new AlertClusterReconfiguration(hostname, fileName, time, text); break;
		case "AdrIncident": e = new AdrIncident(hostname, fileName, time, text); break;
		default: e = new Generic(hostname, fileName, time, text);
		}
		e.store();
	}

	static <E extends LogEvent> E find(Class<E> c, String id) {
		// A null id returns null without touching the store.
		return id == null ? null : DbManager.getInstance().getAllEntities(c).get(id);
	}

	/** Deletes every record of class c in one transaction; false (nothing deleted) on failure. */
	static boolean deleteAll(Class<? extends LogEvent> c) {
		Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		// The cursor runs inside txn and is closed by try-with-resources before the commit below,
		// because a transaction cannot commit while one of its cursors is open.
		try (EntityCursor<? extends LogEvent> cur = DbManager.getInstance().getAllEntities(c).entities(txn, null)) {
			for (LogEvent e = cur.first(); e != null; e = cur.next())
				cur.delete();
		} catch (Exception e) {
			// Aborting rolls back the deletes made before the failure, and the error is logged
			// rather than thrown.
			txn.abort();
			TFACLogger.logger.error("Failed to delete " + c.getSimpleName() + " records : " + e.getMessage());
			return false;
		}
		txn.commit();
		return true;
	}

	/**
	 * Prints the events of class c dated within the last secs seconds (all when secs &lt; 0). With
	 * cells, only the events of those hosts are printed, as XML elements; otherwise one line each:
	 * Type!id!host!time!file!text.
	 */
	static void print(Class<? extends LogEvent> c, PrintWriter out, long secs, List<String> cells) {
		// For secs = 3600 the cutoff is now minus 3,600,000 ms. A negative secs uses
		// Long.MIN_VALUE, so no event time falls below it.
		long since = secs < 0 ? Long.MIN_VALUE : System.currentTimeMillis() - secs * 1000;
		String type = c.getSimpleName();
		try (EntityCursor<? extends LogEvent> cur = DbManager.getInstance().getAllEntities(c).entities(null, CursorConfig.READ_UNCOMMITTED)) {
			for (LogEvent e : cur) {
				// Events with no time are always printed, whatever the window.
				if (e.time != null && e.time.getTime() < since)
					continue;
				// In XML mode, hosts outside cells are skipped; plain mode prints every host.
				if (cells == null)
					out.println(type + "!" + e.key + "!" + e.hostname + "!" + e.time + "!" + e.fileName + "!" + e.text);
				else if (cells.contains(e.hostname))
					out.println("<event type=\"" + type + "\" id=\"" + e.key + "\" host=\"" + xml(e.hostname) + "\" time=\""
							+ e.time + "\" file=\"" + xml(e.fileName) + "\">" + xml(e.text) + "</event>");
			}
		}
	}

	private static String xml(String s) {
		// & is replaced first, so the ampersands of the entities added afterwards are not escaped
		// again; null becomes an empty string.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
