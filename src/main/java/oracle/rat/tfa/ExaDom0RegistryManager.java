/*
 * Reads the registered hypervisor host from a file in the internal directory on every call, with
 * no caching.
 */
package oracle.rat.tfa;

import java.io.File;
import java.nio.file.Files;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/** The hypervisor host (Dom0) this guest is registered with: the first line of internal/exadom0.txt. */
public class ExaDom0RegistryManager
{
    /** The registered host, or null when none is registered. */
    public static String getRegisteredExaDom0Host()
    {
        File registry = new File(Properties.internalDir, "exadom0.txt");
        try
        {
            if (registry.exists())
            {
                for (String line : Files.readAllLines(registry.toPath()))
                {
                    // Blank lines are skipped, so leading empty lines don't hide the host; a file
                    // of only blank lines gives null.
                    if (!line.trim().isEmpty())
                        return line.trim();
                }
            }
        }
        catch (Exception e)
        {
            // A read error is logged and treated the same as no registration.
            TFACLogger.logger.error("ExaDom0RegistryManager : " + e.getMessage());
        }
        return null;
    }
}
