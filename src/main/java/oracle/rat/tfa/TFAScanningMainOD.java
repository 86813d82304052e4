/*
 * run prepares the indexer and search strings, turns the arguments into scan threads, starts them
 * all and waits for all of them. It then commits the data index once and records the outcome on
 * the action.
 */
package oracle.rat.tfa;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.analysis.DriverClassMT;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The on-demand scan of a "runodscan" action: one pass of the scanner, to the end of each file, over
 * the inventoried files named in the arguments (separated by commas or blanks; options starting
 * with '-' are ignored), or over all the real-time scan files when none is named.
 */
public class TFAScanningMainOD implements Runnable {

  private final Action action;

  public TFAScanningMainOD(Action action) {
    this.action = action;
  }

  public void run() {
    try {
      TFAIndexer.setInstance(Properties.tfaHome, Properties.outputDir + File.separator + "index");
      if (IndexGlobals.ssSearcher == null) IndexGlobals.loadSearchStrings();
      String args = action.getActionRequestArgs().trim();
      List<Thread> scans = new ArrayList<Thread>();
      List<String> names = new ArrayList<String>();
      // Example: "-f /u01/a.log, b.trc" gives the names /u01/a.log and b.trc.
      for (String name : args.split("[,\\s]+"))
        if (!name.isEmpty() && !name.startsWith("-")) names.add(name);
      // With no names, one TFAScanningMainRT thread tagged "OD" does the whole scan.
      if (names.isEmpty()) {
        scans.add(new TFAScanningMainRT("OD"));
      } else {
        FileEntityDA files = new FileEntityDA();
        for (String name : names) {
          // Names are canonicalized because the store is keyed by full path; a relative name is
          // resolved against the working directory.
          FileEntity fe = files.pIdx.get(new File(name).getCanonicalPath());
          if (fe == null || fe.getType() == null) {
            TFACLogger.scanlogger.info("OD scan : " + name + " is not an inventoried file of a known type, skipped");
            continue;
          }
          Thread t = new DriverClassMT(fe, AllSearchStrings.getInstance().getSearchStrings(), MatchDates.getInstance(), "OD");
          t.setName("ODScan " + fe.getShortName());
          scans.add(t);
        }
      }
      // All threads start before any is joined, so the files are scanned in parallel.
      for (Thread t : scans) t.start();
      for (Thread t : scans) t.join();
      // The index is committed once, after every scan has finished.
      if (IndexGlobals.dataIndexer != null) IndexGlobals.dataIndexer.commit();
      // The action is marked complete even when every named file was skipped and no thread ran.
      action.setActionComplete();
    } catch (Exception e) {
      TFACLogger.scanlogger.error("OD scan failed : " + e.getMessage());
      action.setActionFailed("OD scan failed : " + e.getMessage());
    }
    // This sits outside the try so that both COMPLETE and FAILED outcomes are persisted.
    action.store();
  }
}
