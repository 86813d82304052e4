/*
 * Hands out one ReentrantLock per IndexWriter from a single, eagerly built instance. beginWrite
 * and endWrite must bracket each batch of adds, on the same thread.
 */
package oracle.rat.tfa.singletons;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.lucene.index.IndexWriter;

/**
 * One reentrant lock per IndexWriter, so the queue indexer threads and the direct writers do not
 * interleave their adds on the same writer. A writer that is replaced takes its lock with it.
 */
public class ProtectWrite {

	private static final ProtectWrite instance = new ProtectWrite();
	/**
	 * Weak keys let a writer that is no longer referenced be collected together with its lock. The
	 * synchronized wrapper makes computeIfAbsent atomic, so two threads never get different locks
	 * for one writer.
	 */
	private final Map<IndexWriter, ReentrantLock> locks = Collections.synchronizedMap(new WeakHashMap<>());

	public static ProtectWrite getInstance() {
		return instance;
	}

	public void beginWrite(IndexWriter writer) {
		locks.computeIfAbsent(writer, w -> new ReentrantLock()).lock();
	}

	public void endWrite(IndexWriter writer) {
		ReentrantLock lock = locks.get(writer);
		// Unlocking only when the caller holds the lock keeps an unmatched endWrite from throwing
		// IllegalMonitorStateException. A thread that calls beginWrite twice must call endWrite
		// twice before others can lock.
		if (lock != null && lock.isHeldByCurrentThread())
			lock.unlock();
	}
}
