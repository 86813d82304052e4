/*
 * run checks Global.isAutoPurge each round, then pauses purgeFrequency hours, with values under
 * one treated as one. purge lists the repository's top-level entries oldest first and deletes them
 * one by one until the repository has room again.
 */
package oracle.rat.tfa;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Repository auto purge: every purgeFrequency hours, while the repository is full or its file system
 * has less than minPossibleSpaceForPurge MB free, deletes the oldest collections that are older than
 * minFileAgeToPurge minutes (tool output, receiver data and collections in progress are kept).
 */
public class TFAPurgeManager extends StoppableThread {

  public void run() {
    while (!stop) {
      try {
        if (Global.isAutoPurge()) purge();
      } catch (Exception e) {
        TFACLogger.logger.error("TFAPurgeManager : " + e.getMessage());
      }
      pause(Math.max(1, Global.getPurgeFrequency()) * 3600000L);
    }
  }

  private static boolean needsRoom(RepositoryManager rm, File repo) {
    // Room is lacking when checkRepository returns false, or when usable space in whole MB is
    // below minPossibleSpaceForPurge.
    return !rm.checkRepository() || repo.getUsableSpace() / 1048576L < Global.getMinPossibleSpaceForPurge();
  }

  private void purge() {
    RepositoryManager rm = RepositoryManager.getInstance();
    File repo = new File(rm.getDirectory());
    File[] entries = repo.listFiles(f -> !f.getName().startsWith("suptools") && !f.getName().equals("receiver")
        && !f.getName().startsWith("temp_"));
    if (entries == null) return;
    Arrays.sort(entries, Comparator.comparingLong(File::lastModified));
    // This is the cutoff time. With minFileAgeToPurge 60, anything modified in the last hour is
    // kept, and since entries are sorted oldest first, the first such entry ends the loop.
    long youngest = System.currentTimeMillis() - Global.getMinFileAgeToPurge() * 60000L;
    for (File f : entries) {
      // needsRoom is tested again before every deletion, so purging stops as soon as there is
      // enough space.
      if (stop || f.lastModified() > youngest || !needsRoom(rm, repo)) break;
      TFACLogger.alertlogger.info("Auto purge : deleting " + f + " from the repository");
      FileUtils.deleteQuietly(f);
    }
    rm.checkRepository();
  }
}
