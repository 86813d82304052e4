/*
 * Checks string maps for null values, runs maps of named commands through ExecUtil with a
 * 30-second timeout each, and finds a command binary in standard system directories.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class HandlersUtil {
  /**
   * The ignored keys are removed from the caller's map itself, so they are gone after the call. A
   * null list removes nothing.
   */
  public static boolean containsNullValue(HashMap<String, String> hashMapToCheck, List<String> ignoreArgs) {
    if (ignoreArgs != null) {
      ignoreArgs.forEach(ignoreArg -> {
        hashMapToCheck.remove(ignoreArg);
      });
    }
    return containsNullValue(hashMapToCheck);
  }

  /**
   * Returns true at the first null value, and false for an empty map.
   */
  public static boolean containsNullValue(HashMap<String, String> hashMapToCheck) {
    boolean retVal = false;
    for (String key : hashMapToCheck.keySet()) {
      if (hashMapToCheck.get(key) == null) {
        retVal = true;
        break;
      }
    }
    return retVal;          
  }

  public static HashMap<String, String> exec2Cmds(HashMap<String, Object> cmdLineArgs) {
    return exec2Cmds(cmdLineArgs, false);
  }

  /**
   * Each value may be a command string, run through a shell, or an argument array, run directly.
   * Outputs go into a new map under the same keys. Unless skipped, line breaks are removed rather
   * than replaced, so "a\nb\n" becomes "ab".
   */
  public static HashMap<String, String> exec2Cmds(HashMap<String, Object> cmdLineArgs, boolean skipNewlineSpaceReplacement) {
    HashMap<String, String> retval = new HashMap<String, String>();
    Set<String> keys = cmdLineArgs.keySet();
    String execout = "";
    for (String key : keys) {
      if (cmdLineArgs.get(key) instanceof String) {
        execout = ExecUtil.execCommand((String)cmdLineArgs.get(key), 30, TimeUnit.SECONDS);
      } else if (cmdLineArgs.get(key) instanceof String[]) {
        execout = ExecUtil.execCommand((String[])cmdLineArgs.get(key), 30, TimeUnit.SECONDS);
      }
      if (!skipNewlineSpaceReplacement)
      {
        execout = execout.replace("\n", "").replace("\r", "");
      }
      retval.put(key, execout);
    }
    return retval;
  }

  public static HashMap<String, String> execCmds(HashMap<String, String> cmdLineArgs) {
    return execCmds(cmdLineArgs, false);
  }

  /**
   * Unlike exec2Cmds, each output overwrites its command in the given map, and that same map is
   * returned.
   */
  public static HashMap<String, String> execCmds(HashMap<String, String> cmdLineArgs, boolean skipNewlineSpaceReplacement) {
    Set<String> keys = cmdLineArgs.keySet();
    String execout = "";
    for (String key : keys) {
      String exeString = ExecUtil.execCommand(cmdLineArgs.get(key), 30, TimeUnit.SECONDS);
      if (!skipNewlineSpaceReplacement)
      {
        exeString = exeString.replace("\n", "").replace("\r", "");
      }
      cmdLineArgs.put(key, exeString);
    }
    return cmdLineArgs;
  }

  /**
   * Tries /bin, /usr/bin, /usr/local/bin, /sbin and /usr/sbin in that order and returns the first
   * path that exists. It returns "" if none exists and does not consult PATH.
   */
  public static String getCommandLocation(String commandName) {
    String commandLoc = "";
    String tempPath = null;
    if (new File(File.separator + "bin" + File.separator + commandName).exists())
    {
      commandLoc = File.separator + "bin" + File.separator + commandName;
    }
    else if (new File(File.separator + "usr" + File.separator + "bin" +
	  File.separator + commandName).exists())
    {
      commandLoc = File.separator + "usr" + File.separator + "bin" + File.separator + commandName;
    }
    else if (new File(File.separator + "usr" + File.separator + "local" +
	  File.separator + "bin" + File.separator + commandName).exists())
    {
      commandLoc = File.separator + "usr" + File.separator + "local" + File.separator + 
	"bin" + File.separator + commandName;
    }
    else if (new File(File.separator + "sbin" + File.separator + commandName).exists())
    {
      commandLoc = File.separator + "sbin" + File.separator + commandName;
    }
    else if (new File(File.separator + "usr" + File.separator + "sbin" +
	  File.separator + commandName).exists())
    {
      commandLoc = File.separator + "usr" + File.separator + "sbin" + File.separator + commandName;
    }
    return commandLoc;
  }
}
