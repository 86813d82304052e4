/*
 * Tracks one inventory run per host in the entity store, keyed by host name. A caller claims the
 * run with isInvRunAvailable, which reads and writes the record inside a transaction. The caller
 * then records the outcome with setStatusComplete or setStatusFailed and persists it with store;
 * status and argument changes stay in memory until store is called. getInventoryStatus and print
 * read the stored records directly.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.util.Date;

import oracle.rat.tfa.singletons.DbManager;

/**
 * The state of the inventory run of one host: NOTRUNNING, RUNNING, COMPLETE or FAILED (with a
 * reason), the arguments of the current run and when it started and ended.
 */
@Entity
public class InventoryRun {

	@PrimaryKey
	private String hostname;
	/**
	 * New objects start NOTRUNNING, so a host with no record can be claimed.
	 */
	private String status = "NOTRUNNING";
	private String reason;
	private String arguments;
	private Date startTime;
	private Date endTime;

	private InventoryRun() {}

	public InventoryRun(String hostname) {
		this.hostname = hostname;
	}

	/**
	 * Fetched from the DbManager singleton on each use rather than cached.
	 */
	private static PrimaryIndex<String, InventoryRun> index() {
		return DbManager.getInstance().getAllEntities(InventoryRun.class);
	}

	public void store() {
		// Writes outside any transaction, replacing the host's record.
		index().put(this);
	}

	public String getStatus() {
		return status;
	}

	public boolean isRunning() {
		return status.equals("RUNNING");
	}

	/** The arguments of the current run, "" for a run that had none. */
	public String getArguments() {
		return arguments == null ? "" : arguments;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	/** The components of the run, as given in its arguments. */
	public String getInvComponents() {
		// Unlike getArguments, this returns null when no arguments were set.
		return arguments;
	}

	public void setStatusComplete() {
		end("COMPLETE", null);
	}

	public void setStatusFailed(String reason) {
		end("FAILED", reason);
	}

	private void end(String status, String reason) {
		this.status = status;
		this.reason = reason;
		// endTime is set here, but nothing is persisted until store().
		endTime = new Date();
	}

	/**
	 * Re-reads the stored record; when it is not RUNNING, marks it RUNNING, stores it and returns
	 * true, all under one write lock so that two callers never both get the run.
	 */
	public boolean isInvRunAvailable() {
		Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		try {
			// RMW takes a write lock that lasts until commit or abort, so a second caller blocks
			// here until the first one commits.
			InventoryRun stored = index().get(txn, hostname, LockMode.RMW);
			// With no stored record, this object's own fields stand, so a new object counts as
			// NOTRUNNING.
			if (stored != null) {
				status = stored.status;
				reason = stored.reason;
				arguments = stored.arguments;
				startTime = stored.startTime;
				endTime = stored.endTime;
			}
			if (isRunning()) {
				// Commits to release the lock even though nothing changed.
				txn.commit();
				return false;
			}
			status = "RUNNING";
			reason = null;
			startTime = new Date();
			endTime = null;
			index().put(txn, this);
			txn.commit();
			return true;
		} catch (RuntimeException e) {
			// Abort releases the lock and discards the put, and the exception still reaches the
			// caller.
			txn.abort();
			throw e;
		}
	}

	/** The inventory status of this host, NOTRUNNING when none is stored. */
	public static String getInventoryStatus() {
		// Looks up by the short host name only.
		InventoryRun run = index().get(new Host().getHostname());
		return run == null ? "NOTRUNNING" : run.status;
	}

	/** One line per host: host!status!reason!arguments!start!end. */
	public static void print(PrintWriter out) {
		// Uncommitted reads let printing go on without waiting for a run that is being claimed.
		try (EntityCursor<InventoryRun> c = index().entities(null, CursorConfig.READ_UNCOMMITTED)) {
			for (InventoryRun r : c)
				out.println(r.hostname + "!" + r.status + "!" + r.reason + "!" + r.arguments + "!" + r.startTime + "!" + r.endTime);
		}
	}
}
