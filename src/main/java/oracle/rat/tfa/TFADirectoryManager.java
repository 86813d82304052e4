package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The directories TFA monitors (TFADirectory records keyed by canonical path). Status strings start
 * with SUCCESS or FAILED. Directories removed by a user are listed in removed_directories.txt so
 * that they are not added again from tfa_directories.txt, whose lines are '~'-separated key=value
 * fields ending with the directory: [comps=C1:C2~][component1=C%sub|value%...~][collectall=true~]
 * [policy=noexclusions~]<COMP>_DIAGDEST=<dir> (comps defaults to the key's prefix).
 */
public class TFADirectoryManager {

  /** Directories found on this node at a peer's request, waiting for the peer's done message. */
  private static final Map<String, Set<String>> checked = new HashMap<String, Set<String>>();

  private static PrimaryIndex<String, TFADirectory> index() {
    return new TFADirectoryDA().pIdx;
  }

  private static List<TFADirectory> all() {
    List<TFADirectory> dirs = new ArrayList<TFADirectory>();
    try (EntityCursor<TFADirectory> c = index().entities()) {
      for (TFADirectory d : c) dirs.add(d);
    }
    return dirs;
  }

  private static boolean isSystemDirectory(String dir) {
    if (!File.separator.equals("/")) return false;
    return dir.equals("/") || dir.equals("/opt") || dir.matches("/(usr|bin|boot|dev|lib|media|misc|root|proc|sbin|selinux|srv|tmp).*")
        || (dir.startsWith("/var") && !dir.matches("/var/(log|opt|adm).*"))
        || (dir.startsWith("/etc") && !dir.startsWith("/etc/oracle")) || dir.matches("/net(/[^/]+)?/*");
  }

  private static List<String> removedList() throws IOException {
    File f = new File(Properties.removedDirectoriesFile);
    return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
  }

  private static synchronized void setRemoved(String dir, boolean removed) throws IOException {
    List<String> list = removedList();
    if (list.remove(dir) == removed) return;
    if (removed) list.add(dir);
    Files.write(Paths.get(Properties.removedDirectoriesFile), list, StandardOpenOption.CREATE,
        StandardOpenOption.TRUNCATE_EXISTING);
  }

  /**
   * Adds a directory. comps are component names, subcomps "COMP%sub|value%..." tokens; db and inst
   * also become subcomponents of each component; patterns, when given, are the comma-separated file
   * name patterns to inventory. out is unused (a writer, a list or null).
   */
  public static String addDirectory(String dir, String db, String inst, List<String> comps, List<String> subcomps,
      String patterns, Object out, boolean isPrivate, String owner, String policy, boolean collectAll) throws IOException {
    File f = new File(dir);
    if (!f.isDirectory()) return "FAILED. Directory " + dir + " does not exist.";
    String path = f.getCanonicalPath();
    if (isSystemDirectory(path)) return "FAILED. " + path + " is a system directory and can not be added to TFA";
    String fileOwner = FileHelper.getFileOwner(path);
    if (owner != null && !owner.equals("root") && fileOwner != null && !fileOwner.equals(owner))
      return "FAILED. User " + owner + " does not own the directory " + path;
    if (index().contains(path)) return "FAILED. Directory " + path + " is already in TFA";
    List<String> components = new ArrayList<String>();
    Map<String, String> sub = new HashMap<String, String>();
    if (comps != null)
      for (String c : comps) {
        String comp = c.trim().toUpperCase();
        components.add(comp);
        if (db != null && !db.isEmpty()) sub.put(comp + "|database", db);
        if (inst != null && !inst.isEmpty()) sub.put(comp + "|instance", inst);
      }
    if (subcomps != null)
      for (String tok : subcomps) {
        String[] parts = tok.split("%");
        for (int i = 1; i < parts.length; i++) {
          String[] kv = parts[i].trim().split("\\|");
          if (kv.length == 2) sub.put(parts[0].trim().toUpperCase() + "|" + kv[0], kv[1]);
        }
      }
    TFADirectory d = new TFADirectory(path);
    d.setComponents(components);
    if (!sub.isEmpty()) d.setSubcomponents(sub);
    d.database = db == null ? "" : db;
    d.instance = inst == null ? "" : inst;
    d.permission = isPrivate ? "private" : "public";
    d.owner = owner;
    d.setCollectionPolicy(policy);
    d.setCollectAll(collectAll);
    if (patterns != null && !patterns.isEmpty()) d.setInvPatterns(Arrays.asList(patterns.split(",")));
    d.store();
    setRemoved(path, false);
    TFACLogger.logger.info("Added directory " + path + " components " + components + " owner " + owner);
    return "SUCCESS. Added directory " + path + " to TFA";
  }

  /** Sets the permission (and owner, when given) of a directory and, if recursive, of its registered subdirectories. */
  public static String modifyDirectoryPermission(String dir, String permission, String owner, boolean recursive) {
    try {
      String path = new File(dir).getCanonicalPath();
      if (!index().contains(path)) return "FAILED. Directory " + path + " is not in TFA";
      for (TFADirectory d : all())
        if (d.getDirectoryPath().equals(path) || (recursive && d.getDirectoryPath().startsWith(path + File.separator))) {
          d.permission = permission;
          if (owner != null) d.owner = owner;
          d.store();
        }
      return "SUCCESS. Permission of " + path + " set to " + permission;
    } catch (IOException e) {
      return "FAILED. " + e.getMessage();
    }
  }

  /** Deletes the directory records and the inventory of their files; a user removal (auto false) is remembered. */
  private static int remove(Set<String> paths, boolean auto) throws IOException {
    int n = 0;
    for (String p : paths)
      if (index().delete(p)) {
        n++;
        if (!auto) setRemoved(p, true);
      }
    Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
    try (EntityCursor<FileEntity> c = new FileEntityDA().pIdx.entities(txn, null)) {
      for (FileEntity fe = c.first(); fe != null; fe = c.next())
        if (paths.contains(fe.getBaseDirectory())) c.delete();
    } catch (RuntimeException e) {
      txn.abort();
      TFACLogger.logger.error("TFADirectoryManager : cannot delete the inventory of " + paths + " : " + e.getMessage());
      return n;
    }
    txn.commit();
    return n;
  }

  public static String removeDirectory(String dir, PrintWriter out, boolean auto) {
    try {
      String path = new File(dir).getCanonicalPath();
      Set<String> one = new HashSet<String>();
      one.add(path);
      if (remove(one, auto) == 0) return "FAILED. Directory " + path + " is not in TFA";
      TFACLogger.logger.info("Removed directory " + path);
      return "SUCCESS. Removed directory " + path + " from TFA";
    } catch (Exception e) {
      return "FAILED. " + e.getMessage();
    }
  }

  public static String removeSubDirectories(String dir, PrintWriter out) {
    try {
      String path = new File(dir).getCanonicalPath();
      Set<String> subs = new HashSet<String>();
      for (TFADirectory d : all())
        if (d.getDirectoryPath().startsWith(path + File.separator)) subs.add(d.getDirectoryPath());
      return "SUCCESS. Removed " + remove(subs, false) + " subdirectories of " + path + " from TFA";
    } catch (Exception e) {
      return "FAILED. " + e.getMessage();
    }
  }

  /** A peer asks this node to check a directory: one that exists here but is not monitored is noted. */
  public static void checkDirectory(String host, String args) {
    if (args == null) return;
    String dir = args.split(Properties.TFAARGSEP)[0].trim();
    try {
      String path = new File(dir).getCanonicalPath();
      if (new File(path).isDirectory() && !index().contains(path) && !removedList().contains(path))
        synchronized (checked) {
          checked.computeIfAbsent(host, h -> new HashSet<String>()).add(path);
        }
    } catch (IOException e) {
      TFACLogger.logger.error("checkDirectory " + dir + " : " + e.getMessage());
    }
  }

  /** The peer is done: the directories noted for it are added, then inventoried. */
  public static void doneChecking(String host, String args) {
    Set<String> dirs;
    synchronized (checked) {
      dirs = checked.remove(host);
    }
    if (dirs == null) return;
    int added = 0;
    for (String dir : dirs)
      try {
        String owner = FileHelper.getFileOwner(dir);
        boolean root = owner == null || owner.equals("root");
        if (addDirectory(dir, "", "", null, null, "", null, !root, root ? "root" : owner, "exclusions", false).startsWith("SUCCESS"))
          added++;
      } catch (IOException e) {
        TFACLogger.logger.error("doneChecking " + dir + " : " + e.getMessage());
      }
    if (added > 0) new Action("runinventory", new Host().getHostname().trim(), "TFADirectoryManager", "").store();
  }

  private static String describe(TFADirectory d) {
    return new Host().getHostname().trim() + "!" + d.getDirectoryPath() + "!" + d.getComponents() + "!"
        + (d.collectionPolicy == null ? "exclusions" : d.collectionPolicy) + "!" + d.getPermission() + "!" + d.owner;
  }

  /** One line per directory (host!dir!components!policy!permission!owner) matching the filters ("" or "all" = any). */
  public static void dumpDirectories(PrintWriter out, String comp, String policy, String permission) {
    for (TFADirectory d : all()) {
      boolean compOk = comp == null || comp.isEmpty() || comp.equalsIgnoreCase("all")
          || (d.getComponents() != null && d.getComponents().contains(comp.toUpperCase()));
      String pol = d.collectionPolicy == null ? "exclusions" : d.collectionPolicy;
      if (compOk && (policy == null || policy.isEmpty() || policy.equalsIgnoreCase("all") || policy.equalsIgnoreCase(pol))
          && (permission == null || permission.isEmpty() || permission.equalsIgnoreCase("all")
              || permission.equalsIgnoreCase(d.getPermission())))
        out.println(describe(d));
    }
  }

  public static void dumpDirectoriesinOffline(PrintWriter out) throws IOException {
    dumpDirectories(out, "", "", "");
  }

  private static Map<String, String> parseLine(String line) {
    Map<String, String> m = new LinkedHashMap<String, String>();
    String dest = null;
    for (String field : line.trim().split("~")) {
      int i = field.indexOf('=');
      if (i <= 0) continue;
      String key = field.substring(0, i).trim();
      if (key.contains("DIAGDEST")) {
        dest = field.substring(i + 1).trim();
        if (key.indexOf("_DIAGDEST") > 0) m.putIfAbsent("comps", key.substring(0, key.indexOf("_DIAGDEST")));
      } else {
        m.put(key, field.substring(i + 1).trim());
      }
    }
    if (dest != null) m.put("DIAGDEST", dest);
    return m;
  }

  /** Adds the directory of one tfa_directories.txt line unless it is missing, known or removed by a user. */
  public static void addFromFileLine(String line) {
    Map<String, String> m = parseLine(line);
    String dir = m.get("DIAGDEST");
    if (dir == null) return;
    try {
      String path = new File(dir).getCanonicalPath();
      if (!new File(path).isDirectory() || index().contains(path) || removedList().contains(path)) return;
      List<String> subs = new ArrayList<String>();
      for (Map.Entry<String, String> e : m.entrySet())
        if (e.getKey().startsWith("component")) subs.add(e.getValue());
      for (String s : subs) m.putIfAbsent("comps", s.split("%")[0]);
      List<String> comps = new ArrayList<String>();
      if (m.containsKey("comps"))
        for (String c : m.get("comps").split(":")) comps.add(c.trim());
      boolean all = Boolean.parseBoolean(m.get("collectall"));
      String owner = FileHelper.getFileOwner(path);
      TFACLogger.logger.info(addDirectory(path, "", "", comps, subs, "", null, false, owner == null ? "root" : owner,
          all ? "collectall" : m.getOrDefault("policy", "exclusions"), all));
    } catch (Exception e) {
      TFACLogger.logger.error("TFADirectoryManager : cannot add " + dir + " : " + e.getMessage());
    }
  }

  /** The fields (comps, component*, collectall ...) of the tfa_directories.txt line for a directory; empty if none. */
  public static Map<String, String> getDirectoryMapping(String path) {
    try (BufferedReader br = new BufferedReader(new FileReader(Properties.tfaDirectoriesFile))) {
      for (String line; (line = br.readLine()) != null;) {
        Map<String, String> m = parseLine(line);
        String dest = m.remove("DIAGDEST");
        if (dest != null && new File(dest).getCanonicalPath().equals(path)) return m;
      }
    } catch (IOException e) {
      TFACLogger.logger.debug("TFADirectoryManager : " + e.getMessage());
    }
    return new HashMap<String, String>();
  }

  /** The collect-all directories of the collected components (all of them when no component is asked). */
  public static List<String> getDirectoriesWithCollectAll(Map<String, List<String>> componentMap) {
    List<String> dirs = new ArrayList<String>();
    for (TFADirectory d : all()) {
      if (!d.isCollectAll()) continue;
      boolean match = componentMap == null || componentMap.isEmpty();
      if (!match && d.getComponents() != null)
        for (String c : componentMap.keySet()) match |= d.getComponents().contains(c.toUpperCase());
      if (match) dirs.add(d.getDirectoryPath());
    }
    return dirs;
  }
}
