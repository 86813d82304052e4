/*
 * Snapshots the store's directory keys before and after reading the file to find what was added.
 * It then builds an inventory manager for the chosen mode and runs it on this thread.
 * stopRediscovery can stop the work before the inventory starts, or tell a running inventory to
 * stop.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import com.sleepycat.persist.EntityCursor;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Rediscovery: re-reads the discovered directories (the DIAGDEST lines of tfa_directories.txt, as
 * at start) into the directory store, then runs an inventory. "full" inventories every directory,
 * "lite" only the directories this pass added, "readonly" none.
 */
public class RediscoveryThread extends Thread
{
    private final String mode;
    private volatile boolean stop = false;
    /**
     * Volatile so stopRediscovery, called from another thread, sees the manager once it is set.
     */
    private volatile TFAInventoryManager inventory = null;

    public RediscoveryThread(String mode)
    {
        super("RediscoveryThread");
        this.mode = mode;
    }

    public void stopRediscovery()
    {
        stop = true;
        // Copied to a local so the null check and the use see the same value.
        TFAInventoryManager im = inventory;
        if (im != null)
            im.keeprunning = false;
    }

    public void run()
    {
        TFACLogger.logger.info("RediscoveryThread : " + mode + " rediscovery started");
        try
        {
            Set<String> before = directories();
            readDirectoriesFile();
            Set<String> added = directories();
            // Set difference: keys {a, b} before and {a, b, c} after give added {c}, so
            // directories already present are never counted.
            added.removeAll(before);
            TFACLogger.logger.info("RediscoveryThread : directories added : " + added);
            // readonly still loads the file into the store and only skips the inventory; lite with
            // nothing added has nothing to inventory.
            if (stop || mode.equals("readonly") || (mode.equals("lite") && added.isEmpty()))
                return;
            Action action = new Action("runinventory", Global.myhostname, "RediscoveryThread", "");
            inventory = mode.equals("full") ? new TFAInventoryManager(action) : new TFAInventoryManager(action, added);
            // Checked again, since a stop may have come while the manager was being built.
            if (!stop)
                inventory.run();
        }
        catch (Exception e)
        {
            TFACLogger.logger.error("RediscoveryThread : " + e.getMessage());
        }
        TFACLogger.logger.info("RediscoveryThread : " + mode + " rediscovery done");
    }

    private static Set<String> directories()
    {
        Set<String> dirs = new HashSet<String>();
        // Only the keys are read, and the cursor is closed when done.
        try (EntityCursor<String> keys = DbManager.getInstance().getAllEntities(TFADirectory.class).keys())
        {
            for (String k : keys)
                dirs.add(k);
        }
        return dirs;
    }

    private static void readDirectoriesFile() throws IOException
    {
        if (!new File(Properties.tfaDirectoriesFile).exists())
            return;
        try (BufferedReader r = new BufferedReader(new FileReader(Properties.tfaDirectoriesFile)))
        {
            String line;
            while ((line = r.readLine()) != null)
            {
                // Only DIAGDEST lines are used; a line ending in diag/rdbms, with this platform's
                // separator, is skipped.
                if (line.contains("DIAGDEST") && !line.endsWith("diag" + File.separator + "rdbms"))
                    TFADirectoryManager.addFromFileLine(line);
            }
        }
    }
}
