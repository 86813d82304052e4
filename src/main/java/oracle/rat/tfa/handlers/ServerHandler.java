/*
 * Collects one server record per run holding OS name, OS version, domain name, timezone and host
 * identity. Commands are chosen by OS name, run together through exec2Cmds, and their outputs,
 * keyed by command name, become the record, indexed to the database and the cache with timestamp
 * unique. Windows and AIX add no commands, so their record holds only the fields added after
 * execution. Exceptions are logged, not rethrown.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

public class ServerHandler extends TFAQueryLucene implements TFAHandler {

public static void execute(String dataType) {
try {
String OS = System.getProperty("os.name").toLowerCase();

HashMap<String, Object> cmds = new HashMap<String, Object>();
String cmd = null;
String timestamp = dateFormat.format( new Date() );
TimeZone tz = Calendar.getInstance().getTimeZone();
// The JVM's default zone ID, such as UTC, is stored as given.
String timezone = tz.getID();

String shcmd = null;
String catcmd = null;
String grepcmd = null;

if (OS.contains("windows")) {

}
else if (OS.contains("solaris") || OS.contains("sunos")) {
  cmds.put("domainname", HandlersUtil.getCommandLocation("domainname"));
  cmds.put("osname", HandlersUtil.getCommandLocation("uname") + " -s");
  cmds.put("down", HandlersUtil.getCommandLocation("last") + " reboot -n 10 | " + 
     HandlersUtil.getCommandLocation("grep") + " down");
  cmds.put("boot", HandlersUtil.getCommandLocation("last") + " reboot -n 10 | " + 
     HandlersUtil.getCommandLocation("grep") + " \"system boot\"");

  cmds.put("osversion", HandlersUtil.getCommandLocation("uname") + " -r");

}
else if (OS.contains("aix")) {

}
else {

  cmds.put("domainname", HandlersUtil.getCommandLocation("hostname") + " -d");
  cmds.put("osname", HandlersUtil.getCommandLocation("uname") + " -o");
  cmds.put("down", HandlersUtil.getCommandLocation("last") + " -x shutdown -n 10 | " + 
     HandlersUtil.getCommandLocation("grep") + " shutdown");
  cmds.put("boot", HandlersUtil.getCommandLocation("last") + " -x reboot -n 10 | " + 
     HandlersUtil.getCommandLocation("grep") + " reboot");

  shcmd = HandlersUtil.getCommandLocation("sh");

  catcmd = HandlersUtil.getCommandLocation("cat");
  grepcmd = HandlersUtil.getCommandLocation("grep");
  String tailcmd = HandlersUtil.getCommandLocation("tail");
  cmd = catcmd + " /etc/*-release | " + grepcmd + " -E \"(^VERSION=|release)\" | " + tailcmd + " -1";
  String[] finalcmd6 = new String[] {
    shcmd, 
    "-c", cmd
    };
  cmds.put("osversion", finalcmd6);
}

HashMap<String, String> results = HandlersUtil.exec2Cmds(cmds);

results.put("hostname", Global.myhostname);
results.put("data_type","server");
results.put("timestamp",timestamp);
results.put("timezone", timezone);

// Reboot and shutdown history is run but dropped here, so it never reaches either index.
results.remove("down");
results.remove("boot");


List<String> uniqueFields = new ArrayList<String>();
uniqueFields.add("timestamp");
// Written to the database index first, then the cache, both with timestamp as the unique field.
TFADbUtlHelper.indexUniqueFields(results, uniqueFields,true,null,null);
LuceneCache.indexUniqueFields(results, uniqueFields, true);

} catch (Exception e) {
  if ( e.getMessage() != null ) {
                TFACLogger.handlerlogger.error("Exception in ServerHandler : " + e.getMessage());
	  final StringWriter result = new StringWriter();
	  final PrintWriter printWriter = new PrintWriter(result);
	  e.printStackTrace(printWriter);
	  String stackTrace = result.toString();
          TFACLogger.handlerlogger.debug("ServerHandler stacktrace " + stackTrace);
  }
  else {

                TFACLogger.handlerlogger.error("Exception in ServerHandler.");
  }
  }
  }
}
