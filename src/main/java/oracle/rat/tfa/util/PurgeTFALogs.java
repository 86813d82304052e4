/*
 * Each started thread makes one pass. It walks the log tree, groups the matching files by folder
 * and kind, and deletes all but the newest files in each group.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * Offline-mode clean-up of the per-run logs (syserrorout.<date>, tfa.<date>.log) under the log folder and the
 * users' tfactl folders: in each folder only the newest maxLogCount of each kind are kept.
 */
public class PurgeTFALogs extends Thread {
    public PurgeTFALogs() {
        setName("PurgeTFALogs");
        // A daemon thread, so a pass still running does not keep the JVM alive at exit.
        setDaemon(true);
    }

    public void run() {
        // At least one file of each kind is always kept, even when the configured count is zero or
        // negative.
        int keep = Math.max(1, Global.getMaxLogCount());
        // Files more than three levels below the log folder are not looked at.
        try (Stream<Path> paths = Files.walk(Paths.get(Properties.logDir), 3)) {
            // The group key is the folder plus the file name up to its first dot. syserrorout.*
            // files and tfa.*.log files in one folder therefore form two separate groups.
            Map<String, List<File>> groups = paths.map(Path::toFile).filter(File::isFile)
                .filter(f -> f.getName().startsWith("syserrorout.") || f.getName().matches("tfa\\..+\\.log"))
                .collect(Collectors.groupingBy(f -> f.getParent() + File.separator + f.getName().substring(0, f.getName().indexOf('.'))));
            for (List<File> files : groups.values()) {
                files.sort(LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                // After the newest-first sort, the entries from index keep onward are the older
                // ones. Example: keep 5 with 8 files deletes the last 3. A failed delete is
                // skipped without logging.
                for (File f : files.subList(Math.min(keep, files.size()), files.size()))
                    if (f.delete())
                        TFACLogger.logger.info("PurgeTFALogs : removed " + f);
            }
        } catch (Exception e) {
            TFACLogger.logger.error("PurgeTFALogs : " + e.getMessage());
        }
    }
}
