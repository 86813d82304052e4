/*
 * Runs in the background and, while the global recovery mode is "restore", backs up each index
 * folder into a "backup" subdirectory of the output directory every `frequency` hours. For each
 * folder type it first runs a search to confirm the index can be read. Only after that check
 * succeeds does it delete that type's redo log, remove the previous backup copy and run an
 * external perl copy command through the platform shell. `TFAIndexerThread` appends to the same
 * redo logs, so after each copy the log holds only records indexed since that backup. `stopThread`
 * and the wait share this object's monitor, so a stop request wakes a sleeping thread and ends it
 * before another pass.
 */
package oracle.rat.tfa.index;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexNotFoundException;

public class TFAIndexBackupThread extends Thread {

	private boolean stopThread = false;
	/**
	 * Measured in hours: `run` waits `frequency*60*60*1000` ms, so the default 1 gives 3,600,000
	 * ms between passes.
	 */
	private int frequency = 1; //default = one hour

	public TFAIndexBackupThread()
	{	
		//NOP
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
	 * Sets the flag and notifies under the monitor the loop waits on, so a thread in the middle of
	 * a wait returns early and breaks out.
	 */
	public synchronized void stopThread() 
	{
		this.stopThread = true;
		notifyAll();
	}

	public void run()
	{
		try
		{
			// Read once when the thread starts, so later changes to `Global.indexRecoveryMode` do
			// not reach this thread.
			String indexRecoveryMode = Global.indexRecoveryMode;

			Thread.currentThread().setName("TFAIndexBackupThread");

			TFACLogger.logger.debug("Starting TFAIndexBackupThread...");

			while ( !this.stopThread )
			{ 

				TFACLogger.logger.debug("TFAIndexBackupThread: Waiting for an hour...");
				synchronized (this)
				{
					this.wait( this.frequency*60*60*1000 );
					// Rechecked after waking so that a stop request skips the backup pass instead
					// of running it.
					if (this.stopThread)
					{
						break;
					}
				}

				TFACLogger.logger.debug("TFAIndexBackupThread: Waking up...");

				if (indexRecoveryMode != null && indexRecoveryMode.length() > 0)
				{
					if (indexRecoveryMode.equalsIgnoreCase("restore"))
					{
						String backupDirPath = Properties.outputDir + File.separator + "backup";
						File backupDir = new File(backupDirPath);
						if (!backupDir.exists())
						{
							// `mkdir` creates only the last path element, so `outputDir` must
							// already exist; if creation fails, the whole thread ends, not just
							// this pass.
							boolean dir = backupDir.mkdir();
							if (dir)
							{
								TFACLogger.logger.debug("TFAIndexBackupThread: Backup Directory Created...");
							}
							else
							{
								TFACLogger.logger.error("TFAIndexBackupThread: Failed to create Backup Directory...");
								return;
							}
						}
						String indexPath = "";
						String backupPath = "";
						String redoPath = "";
						String perlcmd = null;
						File dirBack = null;

						Process process = null;
						// Exceptions are caught per iteration, so a corrupt or missing index skips
						// only its own folder type.
						for (int i=0; i<Global.indexFolderType.length; i++)
						{

							indexPath = Properties.outputDir + File.separator + Global.indexFolderType[i];
							backupPath = Properties.outputDir + File.separator + "backup" + File.separator + Global.indexFolderType[i];
							// For folder type "index" this gives outputDir/backup/indexRedo.log.
							redoPath = Properties.outputDir + File.separator + "backup" + File.separator + Global.indexFolderType[i] + "Redo.log";

							File redoFile = new File(redoPath);

							Path dest = Paths.get(redoPath);
							Path src = Paths.get(backupPath);
							Path targ = Paths.get(indexPath);

							try
							{
								int hits = -1;
								String query = "{\"data_type\": \"file\"}";
								TFAIndexSearcher searcher = new TFAIndexSearcher(Properties.tfaHome, indexPath);
								// Any count of zero or more marks the index as readable and allows
								// a backup; an unreadable index throws instead and is caught
								// below.
								hits = searcher.getSearchHits(query);
								TFACLogger.logger.error("TFAIndexBackupThread: getSearchHits: Index Data Location: "+Global.indexFolderType[i]+" -> hits: "+hits);

								if (hits >= 0)
								{
									if (redoFile.exists())
									{
										// The redo log is cleared before the copy, because the
										// fresh backup will hold the records it listed.
										redoFile.delete();
									}
									dirBack = new File(indexPath);
									if (dirBack.exists())
									{
										boolean deleted = deleteDirectory(new File(backupPath));
										// Copies when the old backup was removed or never existed;
										// if a recursive delete stopped partway, the copy is
										// skipped.
										if ( deleted || !( new File(backupPath).exists() ) )
										{
											String cmd = Properties.perlexe + " " + Properties.tfaHome + File.separator + "bin" + File.separator + "tfaosutils.pl" + 
													" cp "+indexPath + " "+Properties.outputDir + File.separator + "backup";
											perlcmd = cmd;
											TFACLogger.logger.error("TFAIndexBackupThread: COPY CMD: "+perlcmd);

											if (Properties.isWindows())
											{
												process = Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", perlcmd});	
											}
											else
											{
												process = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", perlcmd});
											}

											// Blocks this thread until the copy process exits; a
											// nonzero status is only logged.
											int exitCode = process.waitFor();
											process.destroy();
											if (exitCode != 0)
											{
												TFACLogger.logger.error("TFAIndexBackupThread: Copy failed with exit status "+exitCode+" for Folder Type: "+Global.indexFolderType[i]);
											}

										}
									}

								}
							}
							catch (CorruptIndexException cie)
							{
								TFACLogger.logger.error("TFAIndexBackupThread: CorruptIndexException: Index Data Corrupted. Skipping Backup for Folder Type: "+Global.indexFolderType[i]);
								cie.printStackTrace();	
							}
							catch (IndexNotFoundException inf)
							{
								TFACLogger.logger.error("TFAIndexBackupThread: IndexNotFoundException: No Segments in Index Directory. Skipping Backup for Folder Type: "+Global.indexFolderType[i]);
							}	
							catch (Exception e)
							{
								TFACLogger.logger.error("TFAIndexBackupThread Exception: Index Data Unaccessible");
								e.printStackTrace();
							}
						}//for
					}//restore

				}//if mode


			}

		}
		catch (InterruptedException e) 
		{
			TFACLogger.logger.error("TFAIndexBackupThread thread interrupted");
			e.printStackTrace();
		}
		catch (Exception e)
		{
			TFACLogger.logger.error("TFAIndexBackupThread thread interrupted due to exception");
			e.printStackTrace();
		}

		TFACLogger.logger.debug("TFAIndexBackupThread run is over");

	}


	/**
	 * Deletes depth-first, because `File.delete` fails on a non-empty directory. It stops and
	 * returns false at the first child that cannot be deleted, and returns false for a path that
	 * does not exist.
	 */
	public static boolean deleteDirectory(File directory) {
		if(directory.isDirectory()){
			File[] files = directory.listFiles();					
			for(int i=0; i<files.length; i++) {
				boolean success = deleteDirectory(files[i]);
				if (!success) {					
					return false;
				}
			}			
		}

		return directory.delete();
	}


}
