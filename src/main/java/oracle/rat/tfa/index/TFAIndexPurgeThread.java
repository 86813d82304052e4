/*
 * Background thread that, once an hour, deletes data-index documents whose timestamp is older than
 * 30 days and then commits. stopThread sets a flag and wakes the thread, which exits without
 * running another purge. The first purge happens one interval after start, not at start.
 */
package oracle.rat.tfa.index;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import oracle.rat.tfa.singletons.ProtectWrite;
import oracle.rat.tfa.util.TFACLogger;

import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.IndexWriter;

/**
 * Every hour, deletes from the data index the documents whose timestamp is older than the
 * retention period, then commits (which merges the deletions away).
 */
public class TFAIndexPurgeThread extends Thread {

	private static final int RETENTION_DAYS = 30;
	private static final long INTERVAL_MS = 60L * 60 * 1000;
	/**
	 * Read and written only while holding this object's monitor, which makes the change visible to
	 * the running thread.
	 */
	private boolean stopThread = false;

	public TFAIndexPurgeThread() {
		setName("TFAIndexPurgeThread");
	}

	public synchronized void stopThread() {
		stopThread = true;
		notifyAll();
	}

	public void run() {
		try {
			while (true) {
				synchronized (this) {
					// Checking the flag before waiting means a stop requested before the first
					// wait ends the loop without sleeping.
					if (!stopThread)
						wait(INTERVAL_MS);
					if (stopThread)
						break;
				}
				purge();
			}
		} catch (InterruptedException e) {
			TFACLogger.indexlogger.info("TFAIndexPurgeThread interrupted");
		}
		TFACLogger.indexlogger.info("TFAIndexPurgeThread stopped");
	}

	private void purge() {
		TFAIndexer indexer = IndexGlobals.dataIndexer;
		// Nothing is purged until the data indexer has been created.
		if (indexer == null)
			return;
		Calendar cutoff = Calendar.getInstance();
		cutoff.add(Calendar.DAY_OF_MONTH, -RETENTION_DAYS);
		// The cutoff becomes a 17-digit number in yyyyMMddHHmmssSSS form, where a larger number is
		// a later time. The "timestamp" field must hold values in that same form for the range to
		// select by age.
		long before = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(cutoff.getTime()));
		IndexWriter writer = indexer.getWriter();
		ProtectWrite.getInstance().beginWrite(writer);
		try {
			// The range ends at before - 1, so a document stamped exactly at the cutoff is kept.
			writer.deleteDocuments(LongPoint.newRangeQuery("timestamp", Long.MIN_VALUE, before - 1));
			TFACLogger.indexlogger.info("TFAIndexPurgeThread purged documents older than " + before);
		} catch (Exception e) {
			TFACLogger.indexlogger.error("TFAIndexPurgeThread failed to purge the index: " + e);
		} finally {
			ProtectWrite.getInstance().endWrite(writer);
		}
		// The commit runs even when the delete failed, so other pending changes are still
		// committed.
		indexer.commit();
	}
}
