/*
 * Reads the suffix list once, lower-cased, and tests file names against it by plain suffix
 * comparison.
 */
package oracle.rat.tfa.singletons;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * File name suffixes the inventory skips, one per line of resources/ignore_extensions.txt (blank
 * lines and lines starting with # are left out). Compared without regard to case.
 */
public class IgnoreExtensions {
    private static IgnoreExtensions instance;
    private final List<String> extensions = new ArrayList<String>();

    private IgnoreExtensions() {
        try {
            // A missing or unreadable file is logged, and because readAllLines reads every line
            // before the loop starts, the list stays empty and no file is ignored.
            for (String l : Files.readAllLines(new File(Properties.extensionsFile).toPath()))
                if (!l.trim().isEmpty() && !l.trim().startsWith("#"))
                    extensions.add(l.trim().toLowerCase());
        } catch (Exception e) {
            TFACLogger.inventorylogger.error("Cannot read " + Properties.extensionsFile + " : " + e);
        }
    }

    public static synchronized IgnoreExtensions getInstance() {
        if (instance == null)
            instance = new IgnoreExtensions();
        return instance;
    }

    public List<String> getExtensions() {
        return extensions;
    }

    public boolean ignoreThisFile(String fileName) {
        // Entries were lower-cased at load, so ".gz" matches "trace.GZ". No dot is required, so an
        // entry "gz" would also match a name ending in "zipgz".
        String n = fileName.toLowerCase();
        for (String ext : extensions)
            if (n.endsWith(ext))
                return true;
        return false;
    }
}
