/*
 * Shared base for the caches. Subclasses set indexer, and writers call beginWrite() and endWrite()
 * around their changes. Readers take a reader from getIndexReader(), wrap it with
 * getCacheSearcher() and release it with endCacheSearcher() on the same thread. Readers are opened
 * from the writer, so they see added documents that are not yet committed.
 */
package oracle.rat.tfa.singletons;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.util.TFACLogger;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;

/**
 * A Lucene cache: one TFAIndexer, a write lock, and near-real-time readers that see every added
 * document whether or not it has been committed.
 */
public abstract class BaseCache {

	protected TFAIndexer indexer;
	private final ReentrantLock writeLock = new ReentrantLock();
	/**
	 * Remembers the last reader this thread passed to getCacheSearcher(), so endCacheSearcher()
	 * can close it without the caller passing it back.
	 */
	private final ThreadLocal<IndexReader> searchReader = new ThreadLocal<>();

	/** Takes the write lock, waiting up to 30 s; false means the write should be skipped. */
	public boolean beginWrite() {
		try {
			// The lock is reentrant, so every successful call needs its own endWrite(); an
			// interrupted wait returns false without the lock.
			return writeLock.tryLock(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			return false;
		}
	}

	/** Releases the write lock; false if this thread did not hold it. */
	public boolean endWrite() {
		if (!writeLock.isHeldByCurrentThread())
			return false;
		writeLock.unlock();
		return true;
	}

	public TFAIndexer getCacheIndexer() {
		return indexer;
	}

	public IndexWriter getIndexWriter() {
		return indexer.getWriter();
	}

	/** A new reader on the cache (the caller closes it), or null if the index cannot be read. */
	public IndexReader getIndexReader() {
		try {
			return DirectoryReader.open(getIndexWriter());
		} catch (Exception e) {
			TFACLogger.indexlogger.debug(getClass().getSimpleName() + " has no readable index: " + e);
			return null;
		}
	}

	public IndexSearcher getCacheSearcher(IndexReader reader) {
		if (reader == null)
			return null;
		searchReader.set(reader);
		return new IndexSearcher(reader);
	}

	/** Ends this thread's search, closing its reader if the caller has not. */
	public void endCacheSearcher() {
		IndexReader reader = searchReader.get();
		searchReader.remove();
		try {
			// A reader the caller already closed has a reference count of 0, so this check keeps
			// it from being closed twice.
			if (reader != null && reader.getRefCount() > 0)
				reader.close();
		} catch (Exception e) {
			TFACLogger.indexlogger.debug(getClass().getSimpleName() + " failed to close a reader: " + e);
		}
	}
}
