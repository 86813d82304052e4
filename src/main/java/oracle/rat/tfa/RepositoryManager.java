/*
 * A lazily built singleton. The constructor settles the directory and limit and saves them, and
 * checkRepository updates size and open state under the object's lock. changeRepository switches
 * directory and limit, while printRepository and checkRepositoryIsOpenInNodes report the state
 * locally or across nodes.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The collection repository: its directory and maximum size (kept in internal/repository.properties),
 * its current size, and whether it is open for new collections (closed when full; measured by
 * checkRepository, which RepositoryChecker runs every minute).
 */
public class RepositoryManager {

  private static RepositoryManager instance;
  private String directory;
  private long maxSizeMegabytes;
  /**
   * Whole MB as of the last successful measurement; 0 until checkRepository first runs.
   */
  private long currentSizeMegabytes;
  /**
   * True until the first check; only checkRepository changes it.
   */
  private boolean open = true;

  private RepositoryManager() {
    java.util.Properties p = new java.util.Properties();
    File f = settingsFile();
    if (f.exists()) {
      try (FileInputStream in = new FileInputStream(f)) {
        p.load(in);
      } catch (Exception e) {
        TFACLogger.logger.error("RepositoryManager : cannot read " + f + " : " + e.getMessage());
      }
    }
    // The directory comes from the saved setting, then from what Properties.getAHFRepository gives
    // for the home, then from repository under the data directory.
    directory = p.getProperty("directory");
    if (directory == null) {
      directory = Properties.getAHFRepository(Properties.ahfHome);
      if (directory == null) directory = Properties.dataDir + File.separator + "repository";
    }
    new File(directory).mkdirs();
    // The default limit is half the usable space in MB, capped at 10240: 8 GB free gives 4096, and
    // 30 GB free gives 10240.
    maxSizeMegabytes = Long.parseLong(p.getProperty("maxSizeMegabytes",
        Long.toString(Math.min(10240L, new File(directory).getUsableSpace() / 2 / 1048576L))));
    // Saving at once fixes the defaults, so later starts reuse the same limit instead of measuring
    // the space again.
    save();
  }

  public static synchronized RepositoryManager getInstance() {
    // Synchronized so concurrent first calls build only one instance.
    if (instance == null) instance = new RepositoryManager();
    return instance;
  }

  private static File settingsFile() {
    return new File(Properties.internalDir, "repository.properties");
  }

  private void save() {
    java.util.Properties p = new java.util.Properties();
    p.setProperty("directory", directory);
    p.setProperty("maxSizeMegabytes", Long.toString(maxSizeMegabytes));
    try (FileOutputStream out = new FileOutputStream(settingsFile())) {
      p.store(out, null);
    } catch (Exception e) {
      TFACLogger.logger.error("RepositoryManager : cannot write " + settingsFile() + " : " + e.getMessage());
    }
  }

  public String getDirectory() {
    return directory;
  }

  public long getMaxSizeMegabytes() {
    return maxSizeMegabytes;
  }

  public long getCurrentSizeMegabytes() {
    return currentSizeMegabytes;
  }

  public boolean isRepositoryOpen() {
    return open;
  }

  /** Measures the repository and closes it when it has reached its maximum size, reopens it otherwise. */
  public synchronized boolean checkRepository() {
    File dir = new File(directory);
    try {
      // A missing directory counts as size 0.
      currentSizeMegabytes = dir.isDirectory() ? FileUtils.sizeOfDirectory(dir) / 1048576L : 0;
    } catch (RuntimeException e) { // a file vanished during the walk: keep the last size
      TFACLogger.logger.debug("RepositoryManager : size check failed : " + e.getMessage());
    }
    // Closed when the directory is missing or at the limit: with a 10240 MB limit, 10239 MB used
    // is open and 10240 is closed.
    boolean nowOpen = dir.isDirectory() && currentSizeMegabytes < maxSizeMegabytes;
    // The alert is written only on a change, so the checks every minute don't repeat it.
    if (nowOpen != open)
      TFACLogger.alertlogger.info("Repository " + directory + " is " + (nowOpen ? "open again" : "full and closed")
          + " (" + currentSizeMegabytes + " of " + maxSizeMegabytes + " MB used)");
    open = nowOpen;
    return open;
  }

  /** dir may be the current directory; maxSize is in MB. */
  public synchronized void changeRepository(String dir, long maxSize) {
    // Created first so the check below can measure it. The order is save, then check so the open
    // state reflects the new limit, then rebuild the directory list.
    new File(dir).mkdirs();
    directory = dir;
    maxSizeMegabytes = maxSize;
    save();
    checkRepository();
    Properties.createDirectoryList();
    TFACLogger.alertlogger.info("Repository changed to " + directory + " with maximum size " + maxSize + " MB");
  }

  /**
   * Writes dir!maxMB!usedMB!host!OPEN|CLOSED! (the closing '!' keeps the line end out of the status
   * field for readers that split the text on '!').
   */
  public void printRepository(PrintWriter out) {
    // Measured first so the line shows the current size and state, e.g. /r!10240!512!node1!OPEN!
    checkRepository();
    out.println(directory + "!" + maxSizeMegabytes + "!" + currentSizeMegabytes + "!"
        + new Host().getHostname().trim() + "!" + (open ? "OPEN" : "CLOSED") + "!");
    out.flush();
  }

  public void printRepository() {
    StringWriter sw = new StringWriter();
    // The line is written into a string and logged instead of sent anywhere.
    printRepository(new PrintWriter(sw));
    TFACLogger.logger.info("Repository : " + sw.toString().trim());
  }

  /**
   * Asks the nodes named by the diagcollect arguments (-node local|all|n1,n2; none means local)
   * whether their repository is open. Returns null when all are, else the closed nodes.
   */
  public static String checkRepositoryIsOpenInNodes(String args) {
    String me = new Host().getHostname().trim();
    List<String> nodes = new ArrayList<String>();
    // Only the part of a -node value before ':' is used, so '-node n1,n2:x' names n1 and n2. A
    // -node as the last token has no value and is ignored.
    String[] tok = args.split("\\s+");
    for (int i = 0; i < tok.length - 1; i++)
      if (tok[i].equals("-node")) {
        String list = tok[i + 1].split(":")[0];
        // Several -node options add up and duplicates are kept, so a node can be asked twice.
        if (list.equals("all")) nodes.addAll(TFAHost.getHostsInTFA());
        else if (!list.equals("local"))
          for (String n : list.split(",")) nodes.add(n.trim());
      }
    // No -node option, or only local, means this host.
    if (nodes.isEmpty()) nodes.add(me);
    List<String> closed = new ArrayList<String>();
    for (String node : nodes) {
      boolean isOpen;
      // This host is matched case-insensitively and checked directly, not through a remote action.
      if (node.equalsIgnoreCase(me)) {
        isOpen = getInstance().checkRepository();
      } else {
        String reply = RemoteUtil.performActionsInNode(null, new PrintWriter(new StringWriter()), "checkrepositoryisopen",
            "Repository is open", "Repository is full", false, node);
        // Only a reply starting with the full message counts as closed; any other reply counts as
        // open.
        isOpen = !reply.startsWith("Repository is full");
      }
      if (!isOpen) closed.add(node);
    }
    // The closed nodes are joined by commas, e.g. n2,n3.
    return closed.isEmpty() ? null : String.join(",", closed);
  }
}
