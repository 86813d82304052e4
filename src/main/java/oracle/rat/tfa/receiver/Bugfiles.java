/*
 * Walks every folder under the clients folder for regular files whose name contains the process
 * name, ignoring case, and submits each to a fixed pool that indexes its lines through
 * ProcessCollection.indexLines. The call blocks until the pool finishes or an hour passes, then
 * stops any worker still running. A failure on one file is logged and does not stop the others.
 */
package oracle.rat.tfa.receiver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.rat.tfa.util.TFACLogger;

/**
 * The files of one process (those whose name holds the process name, e.g. its trace files)
 * received from the collectors: their lines are put in the receiver's data index as "bugfile"
 * records, by nthreads workers.
 */
public class Bugfiles {
  private final String processName;
  private final int nthreads;

  public Bugfiles(String processName, int nthreads) {
    // Lower-cased once so the name test against lower-cased file names ignores case.
    this.processName = processName.toLowerCase();
    // At least one worker, even for zero or negative counts.
    this.nthreads = Math.max(1, nthreads);
  }

  public void sendToReceiver() {
    File clients = RGlobal.clientsDir();
    // No clients folder means nothing to index and no pool is created.
    if (!clients.isDirectory()) {
      return;
    }
    ExecutorService pool = Executors.newFixedThreadPool(nthreads);
    try (Stream<Path> walk = Files.walk(clients.toPath())) {
      // The process name may appear anywhere in the file name: "dbw" matches "host_dbw_12.trc".
      List<Path> files = walk.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().toLowerCase().contains(processName))
          .collect(Collectors.toList());
      for (Path p : files) {
        pool.submit(() -> {
          try {
            // The first path element under the clients folder, the collector's folder, is passed
            // as the host, and the process name as the collection.
            ProcessCollection.indexLines(p.toFile(), "bugfile", clients.toPath().relativize(p).getName(0).toString(), processName);
          } catch (Exception e) {
            TFACLogger.logger.error("Bugfiles: failed to index " + p + ": " + e.getMessage());
          }
        });
      }
      // shutdown lets queued tasks finish but takes no new ones; awaitTermination blocks up to one
      // hour.
      pool.shutdown();
      pool.awaitTermination(1, TimeUnit.HOURS);
      TFACLogger.logger.info("Bugfiles: indexed " + files.size() + " files of process " + processName);
    } catch (Exception e) {
      TFACLogger.logger.error("Bugfiles: " + e.getMessage());
    } finally {
      // Interrupts any worker still running after a timeout or an error; after a normal finish it
      // has nothing to stop.
      pool.shutdownNow();
    }
  }
}
