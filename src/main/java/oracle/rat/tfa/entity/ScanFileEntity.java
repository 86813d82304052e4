/*
 * Records which files the scanner follows, one entity per path. Single entries are written through
 * a caller's ScanFileEntityDA, and batches are removed by path in one transaction.
 */
package oracle.rat.tfa.entity;

import java.util.Vector;

import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.db.DataAccessor.ScanFileEntityDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.TFACLogger;

/** A file the real-time scanner tails (an alert log), keyed by its full path. */
@Entity
public class ScanFileEntity {

	@PrimaryKey
	private String fileName;

	private ScanFileEntity() {}

	public ScanFileEntity(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void store(ScanFileEntityDA da) {
		// Uses the caller's accessor index, and an existing record for the same path is replaced.
		da.pIdx.put(this);
	}

	/** Deletes the records of these paths in one transaction. */
	public static void deleteScanEntities(Vector<String> fileNames) {
		Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		try {
			ScanFileEntityDA da = new ScanFileEntityDA();
			for (String f : fileNames)
				da.pIdx.delete(txn, f);
			txn.commit();
			// Clearing txn keeps the finally block from aborting a transaction that has already
			// committed.
			txn = null;
		} catch (RuntimeException e) {
			// The failure is logged and not rethrown; the finally block then aborts, so none of
			// the paths are deleted.
			TFACLogger.scanlogger.error("Failed to delete scan file entities " + fileNames + " : " + e.getMessage());
		} finally {
			if (txn != null)
				txn.abort();
		}
	}
}
