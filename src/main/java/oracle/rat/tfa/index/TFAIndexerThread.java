/*
 * Runs as a consumer thread for one index folder type. Every `frequency` seconds it resolves the
 * indexer and `IndexWriter` for its type, drains that type's queue in `Global.indexDocumentsQueue`
 * into the writer, then commits. For "index" and "index_metadata" the indexer comes from
 * `IndexGlobals` and is created there when absent; the profile, runtime and cache types take
 * theirs from cache singletons. Each add is wrapped in `ProtectWrite` begin and end calls. In
 * "restore" mode every indexed record is also appended as one JSON line to the type's redo log,
 * which `TFAIndexBackupThread` deletes after each backup.
 */
package oracle.rat.tfa.index;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.LuceneDocument;
import oracle.rat.tfa.singletons.BaseCache;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.singletons.ProfileFSCache;
import oracle.rat.tfa.singletons.ProtectWrite;
import oracle.rat.tfa.singletons.RuntimeFSCache;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

import org.apache.lucene.index.IndexWriter;

public class TFAIndexerThread extends Thread {

	/**
	 * Selects the queue key, the index subdirectory and the redo log name.
	 */
	private String folderType = "index";

	private boolean stopThread = false;
	/**
	 * Measured in seconds: the loop waits `frequency*1000` ms, so the default 1 gives 1000 ms.
	 */
	private int frequency = 1; //default = one second

	public TFAIndexerThread(String folderType)
	{
		super();
		this.folderType = folderType;
	}

	public void setFrequency(int frequency)
	{
		this.frequency = frequency;
	}

	public int getFrequency()
	{
		return this.frequency;
	}

	/**
	 * The loop tests the flag only at its top and does not break after the wait, so one more drain
	 * and commit pass runs after a stop.
	 */
	public synchronized void stopThread() 
	{
		this.stopThread = true;
		notifyAll();
	}

	public void run()
	{
		// Read once per thread start, like the backup thread.
		String indexRecoveryMode = Global.indexRecoveryMode;
		BufferedWriter bw = null;
		String redoPath = null;
		String name = null;
		BaseCache cacheObject = null;

		try
		{

			Thread.currentThread().setName("TFAIndexerThread");
			TFACLogger.logger.info("Starting indexer thread for " + folderType);
			// For folder type "index" this gives outputDir/backup/indexRedo.log.
			redoPath = Properties.outputDir + File.separator
					+ "backup" + File.separator + folderType
					+ "Redo.log";
			TFACLogger.logger.info("Redo log file " + redoPath);
			File redoFile = new File(redoPath);

			TFAIndexer inst = null;
			String indexPath = Properties.outputDir + File.separator + folderType;
			TFACLogger.logger.info("Index location " + indexPath);

			IndexWriter iwriter = null;
			while (!this.stopThread)
			{

				TFACLogger.logger.debug("Waiting for one sec... " + folderType);
				synchronized (this)
				{
					this.wait(this.frequency*1000);
				}

				indexPath = Properties.outputDir + File.separator + folderType;
				inst = null;
				iwriter = null;

				if (folderType == null)
				{
					continue;
				}

				// Type names are matched case-insensitively here, but the queue lookup below uses
				// `folderType` unchanged, so the queue key must match exactly.
				if (folderType.toLowerCase().equals("index") )
				{
					name = "index";
					// Created only when `IndexGlobals` holds none, so later passes reuse the same
					// indexer.
					if (null == IndexGlobals.dataIndexer)
					{
						TFAIndexer.setInstance(Properties.tfaHome, indexPath);
					}
					inst = IndexGlobals.dataIndexer;
					iwriter = inst.getWriter();
				}
				else if (folderType.toLowerCase().equals("index_metadata"))
				{
					if (null == IndexGlobals.metadataIndexer)
					{
						TFAIndexer.setMDInstance(Properties.tfaHome, indexPath);
					}
					inst = IndexGlobals.metadataIndexer;
					iwriter = inst.getWriter();
					name = "metadata";
				}
				else if (folderType.toLowerCase().equals("profileindex"))
				{
					name="profile";
					// Cache types get both the indexer and the writer from their singleton.
					cacheObject = ProfileFSCache.getInstance();
					inst = cacheObject.getCacheIndexer();
					iwriter = cacheObject.getIndexWriter();
				}
				else if (folderType.toLowerCase().equals("runtimeindex"))
				{
					name="runtime";
					cacheObject = RuntimeFSCache.getInstance();
					inst = cacheObject.getCacheIndexer();
					iwriter = cacheObject.getIndexWriter();
				}
				else if (folderType.toLowerCase().equals("cacheindex"))
				{
					name="cache";
					cacheObject = IMCache.getInstance();
					inst = cacheObject.getCacheIndexer();
					iwriter = cacheObject.getIndexWriter();
				}
				else
				{
					// Unknown types never index; the thread keeps waking until it is stopped.
					continue;
				}

				int iQueueSize = Global.indexDocumentsQueue.get(folderType).size();
				TFACLogger.logger.debug("TFAIndexerThread: Global Blocking Queue Size: "+iQueueSize+" -> Folder Type: "+folderType);

				if (inst == null)
				{
					TFACLogger.logger.error("TFAIndexerThread, indexer is null for folder type: " + folderType);
					// Returns, which ends this thread permanently and skips the remaining loop
					// passes.
					return;
				}

				// `take` is reached only after the size check shows a queued item, and the loop
				// drains the queue until it reads empty.
				while (Global.indexDocumentsQueue != null
						&& Global.indexDocumentsQueue.get(folderType).size() > 0)
				{
					LuceneDocument doc = Global.indexDocumentsQueue
							.get(folderType).take();
					TFACLogger.logger.debug("Document to index " + doc.getDocument());
					if (doc == null)
						continue;
					ProtectWrite ps = ProtectWrite.getInstance();
					// `endWrite` sits in the finally block, so it pairs with `beginWrite` even
					// when `addDocument` throws.
					ps.beginWrite(iwriter);
					try
					{
						iwriter.addDocument(doc.getDocument());
						// Drops the document reference once it is added; the JSON record used
						// below remains.
						doc.setDocument(null);
					}
					catch (IllegalArgumentException iae)
					{
						TFACLogger.logger.error("IllegalArgumentException while indexing - "+doc.getDocument());
						iae.printStackTrace();
					}
					finally
					{
						ps.endWrite(iwriter);
					}

					// The redo record is written after the add attempt, including when that
					// attempt raised `IllegalArgumentException`.
					if (indexRecoveryMode != null && indexRecoveryMode.length() > 0)
					{
						if (indexRecoveryMode.equalsIgnoreCase("restore"))
						{
							String jsonString = doc.getJSONRecord();
							if (jsonString != null )
							{
								// Strips newlines so that each record occupies exactly one line of
								// the log.
								jsonString = jsonString.replaceAll("\n", "");
								TFACLogger.logger.debug("TFAIndexerThread: Indexing JSON Record: "+jsonString);

								// A missing file, on the first record or after the backup thread
								// deleted it, is recreated and opened in append mode; otherwise
								// the open writer is reused.
								if (!redoFile.exists())
								{
									redoFile.getParentFile().mkdirs(); // the backup thread makes it only at its first pass
									redoFile.createNewFile();
									bw = new BufferedWriter(new FileWriter(redoPath, true));
								} 
								else if (null == bw)
								{
									bw = new BufferedWriter(new FileWriter(redoPath, true));
								}
								// Flushed at once, so a restore after a corruption replays every
								// record indexed since the last backup.
								bw.write(jsonString + "\n");
								bw.flush();
							}
						}
					}

				}
				// Commit what was added, so queued records become durable and searchable.
				if (iwriter.hasUncommittedChanges()) inst.commit();

			}

		}
		catch (InterruptedException ie)
		{
			// An interrupt during the wait or `take` ends the thread; the stack trace is logged as
			// text.
			StringWriter errors = new StringWriter();
			ie.printStackTrace(new PrintWriter(errors));
			String s = errors.toString();
			TFACLogger.logger.error("Thread InterruptedException "+s);
		}
		catch (Exception e)
		{
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			String s = errors.toString();
			TFACLogger.logger.error("Exception while indexing document "+s);
		} 
		finally {
			// Closes the redo writer on every exit path, including the early return.
			try {
				if (null != bw) {
					bw.close();
				}
			} catch (IOException e) {
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				String s = errors.toString();
				TFACLogger.logger
						.error("IOException while closing BufferedWriter "
								+ s);
			} catch (Exception e) {
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				String s = errors.toString();
				TFACLogger.logger
						.error("Exception while closing BufferedWriter "
								+ s);
			}
		}

		TFACLogger.logger.info("End of thread run");

	}

}
