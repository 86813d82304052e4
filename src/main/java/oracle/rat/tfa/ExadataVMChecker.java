/*
 * A thread that polls virsh for guest names and rewrites the guest list file each round.
 * stopThread ends it by setting the flag and waking the timed wait under the same monitor.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * On a hypervisor host (Dom0): every 10 minutes records the running guest VMs, as virsh lists
 * them, in internal/guestvms.txt, one a line. Without virsh this is no hypervisor host and it ends.
 */
public class ExadataVMChecker extends Thread
{
    /**
     * Read and written only under this object's monitor, so a stop that comes between the check
     * and the wait can't be lost.
     */
    private boolean stopThread = false;

    public synchronized void stopThread()
    {
        stopThread = true;
        notifyAll();
    }

    public void run()
    {
        File virsh = findOnPath("virsh");
        if (virsh == null)
        {
            TFACLogger.logger.info("ExadataVMChecker : no hypervisor tools on this host, no guests to check");
            return;
        }
        List<String> last = null;
        while (true)
        {
            try
            {
                List<String> guests = new ArrayList<String>();
                // Error output is merged into standard output, so one reader drains everything and
                // the process can't stall on an unread stream.
                Process p = new ProcessBuilder(virsh.getPath(), "list", "--name").redirectErrorStream(true).start();
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream())))
                {
                    String line;
                    while ((line = r.readLine()) != null)
                    {
                        if (!line.trim().isEmpty())
                            guests.add(line.trim());
                    }
                }
                // The file is rewritten only on a zero exit, so a failed listing keeps the last
                // good list.
                if (p.waitFor() == 0)
                {
                    Files.write(new File(Properties.internalDir, "guestvms.txt").toPath(), guests);
                    // last starts null, so the first good listing is always logged; after that,
                    // only changes are.
                    if (!guests.equals(last))
                        TFACLogger.logger.info("ExadataVMChecker : guest VMs " + guests);
                    last = guests;
                }
            }
            catch (Exception e)
            {
                TFACLogger.logger.error("ExadataVMChecker : " + e.getMessage());
            }
            synchronized (this)
            {
                try
                {
                    // The wait is skipped if a stop was already asked; a notifyAll from stopThread
                    // ends the wait early.
                    if (!stopThread)
                        wait(10 * 60 * 1000);
                }
                catch (InterruptedException e)
                {
                    // An interrupt counts as a stop request.
                    stopThread = true;
                }
                if (stopThread)
                    return;
            }
        }
    }

    /** The executable of that name on the PATH, or null. */
    static File findOnPath(String name)
    {
        String path = System.getenv("PATH");
        for (String dir : (path == null ? "" : path).split(File.pathSeparator))
        {
            File f = new File(dir, name);
            // Empty PATH entries are skipped, so an unset PATH or an entry like '::' never
            // resolves to the working directory.
            if (!dir.isEmpty() && f.canExecute())
                return f;
        }
        return null;
    }
}
