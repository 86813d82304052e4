/*
 * Purges FileEntity records from the BDB store on a timer: after each wait of
 * Global.inventoryPurgeThreadInterval minutes, it walks every entity with a read-uncommitted
 * cursor. It deletes each one whose file no longer exists or was last modified more than 30 days
 * ago. When Global.indexInventory is set, it also removes any matching file document from the
 * index_metadata search index. It pauses 200 ms after each deletion, and stopThread() sets the
 * flag and wakes the wait.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexManager;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public class TFAInventoryDirectoryMonitor extends Thread
{
    /**
     * *************************************************************************
     *
     * Code to purge old files from TFA datastore
     *
     * Entities whose files no longer exist or were last modified more than
     * 30 days ago are removed. The walk uses a cursor with
     * CursorConfig.setReadUncommitted(true) inside a transaction so that it
     * does not hold locks that would block concurrent deletion activity.
     *
     * **************************************************************************
     */
    private boolean stopThread = false;
    /**
     * Stamped each time the wait ends, before the purge pass starts.
     */
    private Date lastRun = null;
    private int frequency = 30;

    public void setFrequency(int frequency)
    {
        this.frequency = frequency;
    }

    public int getFrequency()
     {
        return frequency;
    }

    public void setLastRun(Date lastRun)
    {
        this.lastRun = lastRun;
    }

    public Date getLastRun()
    {
        return lastRun;
    }

    /**
     * Wakes the wait in run(); the purge pass that follows the wait still runs, and the loop exits
     * once it is done.
     */
    public synchronized void stopThread()
    {
        stopThread = true;
        notifyAll();
    }

    /**
     * Any exception inside one pass is logged and the loop goes on; an interrupt or an exception
     * outside a pass ends the thread.
     */
    public void run()
    {
        try
        {
            Thread.currentThread().setName("TFAInventoryDirectoryMonitor");
            TFACLogger.logger.info("Starting TFAInventoryDirectoryMonitor...");
            EntityCursor cursor = null;
            Transaction purgeTxn = null;
            while (!stopThread)
            {
                TFACLogger.logger.info("Waiting for " + Global.inventoryPurgeThreadInterval
                                             +" minutes...");
                synchronized (this)
                {
                    // The interval is in minutes, so a value of 60 waits 3,600,000 ms; the wait
                    // comes first, so the first purge happens one interval after start.
                    wait(Global.inventoryPurgeThreadInterval * 60 * 1000);
                }
                TFACLogger.logger.info("Waking up...");
                lastRun = new Date();

                TFACLogger.logger.info("Check for the presence of TFA Inventory Files on the System " +
                             "started..");

                // The transaction only scopes the cursor, and the finally block always aborts it
                // rather than committing it.
                purgeTxn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
                CursorConfig cc = new CursorConfig();
                // Reading uncommitted data lets the walk run without taking read locks on the
                // records it visits.
                cc.setReadUncommitted(true);
                PrimaryIndex<String, FileEntity> allEntities = DbManager.getInstance().getAllEntities(FileEntity.class);
                cursor = (EntityCursor) allEntities.entities(
                                purgeTxn, cc);
                long totalIdTmp = 0;
                try
                {
                    Iterator iterator = cursor.iterator();
                    while (iterator.hasNext())
                    {
                        FileEntity fileEntity = (FileEntity) iterator.next();
                        totalIdTmp++;
                        Date fileDate = fileEntity.getLastModified();
                        Calendar cal = Calendar.getInstance();
                        // The cutoff is recomputed for each entity as now minus 30 days; for
                        // example, a file last modified 31 days ago is deleted.
                        cal.add(Calendar.DATE, -30);
                        Date cutOffDate = cal.getTime();
                      
                        File f = new File(fileEntity.getFileName());
                        // A missing file is removed whatever its date, and an existing file only
                        // when its stored date is before the cutoff.
                        if (!f.exists() || fileDate.compareTo(cutOffDate) < 0) 
                        {   
                            TFACLogger.logger.debug("Deleting File from BDB: " + fileEntity.getFileName());
                            // Deletes by file name, the primary key of this index, while the
                            // cursor is still open.
                            allEntities.delete(fileEntity.getFileName());
                            
                            if (Global.indexInventory) 
                            {
                                // Delete File doc from Index 
                                String searchQuery = "{\"data_type\": \"file\",\"source_file\": \"" + fileEntity.getShortName() + "\"}";
                                // Use dedicated index for searching data in index_metadata  
                                String metadataIndexDir = Properties.outputDir + File.separator + "index_metadata";
                                // A searcher on the index_metadata directory is built for each
                                // deleted entity, and the index is only changed when the query has
                                // hits.
                                TFAIndexSearcher indexSearcher = new TFAIndexSearcher(Properties.tfaHome,metadataIndexDir);
                                long searchHits = indexSearcher.getSearchHits(searchQuery);
                                if (searchHits > 0) 
                                {
                                    TFACLogger.logger.debug("Purge JSON query - " + searchQuery);                                
                                    // Initialize a Metadata Index Instance if does not exists
                                    if (IndexGlobals.metadataIndexer == null) 
                                    {
                                        // The shared metadata indexer is created on first use,
                                        // before TFAIndexManager.delete needs it.
                                        TFAIndexer.setMDInstance(Properties.tfaHome,metadataIndexDir);
                                    }
                                    
                                    TFACLogger.logger.debug("Deleting File from Index: " + fileEntity.getFileName());
                                    TFAIndexManager.delete(searchQuery,"metadata");
                                    
                                }
                            }    

                            // Sleep for 200 millis 
                            Thread.sleep(200);
                        }
                    }
                }
                catch (Exception e)
                {
                    // A failure ends only the current pass; entities after the failing one wait
                    // for the next interval.
                    TFACLogger.logger.error("Exception in accessing file entities from store: " + e.getMessage());
                    e.printStackTrace();
                }
                finally
                {
                    // Closes the cursor before aborting the transaction it belongs to, and clears
                    // purgeTxn for the next pass.
                    if (cursor != null) {cursor.close();}
                    if (purgeTxn != null) {purgeTxn.abort(); purgeTxn = null;}
                }
            }
        }
        catch (InterruptedException e)
        {
            // Reached when the wait or the per-delete sleep is interrupted; the thread then ends
            // after logging.
            TFACLogger.logger.error("TFAInventoryDirectoryMonitor thread interrupted");
            e.printStackTrace();
        }
        catch (Exception f){
            TFACLogger.logger.error("TFAInventoryDirectoryMonitor thread interrupted due to Exception");
            f.printStackTrace();
        }
        TFACLogger.logger.info("TFAInventoryDirectoryMonitor run is over");
    }

} // TFAInventoryDirectoryMonitor.java
