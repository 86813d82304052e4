/*
 * Samples the host's CPU figures by running shell commands chosen per operating system, parses
 * their output into one flat map of strings, and hands that map, with the timestamp as its unique
 * field, to both the database helper and the Lucene cache. execute builds a command map, runs all
 * of it in one call, then overwrites each raw output under the same key before adding host, type
 * and time fields. Any exception, including a parse failure, is logged and the sample is not
 * indexed.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

public class CpuHandler extends TFAQueryLucene implements TFAHandler
{
	public static void execute( String filePath)
	{
		try
		{
            String os = System.getProperty("os.name").toLowerCase();
            // values are either a single command line or a command array
            HashMap<String, Object> cmdsmap = new HashMap<String, Object>();
            HashMap stringsmap = new HashMap();
            // Taken before the commands run, so the stored time marks the start of the sample.
            String ts = dateFormat.format(new Date());
            cmdsmap.put("load_average", HandlersUtil.getCommandLocation("uptime"));
            // Only Linux gets a vmstat entry; on other systems every percentage field falls back
            // to -1 further down.
            if (os.contains("solaris") || os.contains("sunos"))
            	cmdsmap.put("count", new String[] {HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("psrinfo") + " | " + HandlersUtil.getCommandLocation("grep") + " \"Status.*processor\" | " + HandlersUtil.getCommandLocation("wc") +" -l"});
            else if (os.contains("linux"))
            {
                // The regex further down pulls the number from a line such as "CPU(s):   8",
                // giving "8".
                cmdsmap.put("count", new String[] {HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("lscpu") + " | " + HandlersUtil.getCommandLocation("grep") + " \"^CPU(s)\""});
            	cmdsmap.put("vmstat", new String[] {HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("vmstat") + " -w 1 2 | " + HandlersUtil.getCommandLocation("grep") + " -v procs | " + HandlersUtil.getCommandLocation("grep") + " -v r | " + HandlersUtil.getCommandLocation("tail") + " -1"});
            }
            else
            	cmdsmap.put("count", HandlersUtil.getCommandLocation("echo") + " -1");
            stringsmap = HandlersUtil.exec2Cmds(cmdsmap, true);
            // For uptime text ending "load average: 0.10, 0.20, 0.30", this keeps "0.10, 0.20,
            // 0.30".
            stringsmap.put("load_average", TFADbUtlHelper.getFirstGroup(".*load average: (.*)", (String) stringsmap.get("load_average")));
            if (os.contains("linux"))
            	stringsmap.put("count", TFADbUtlHelper.getFirstGroup("CPU.*:\\s+(\\d+).*", (String) stringsmap.get("count")));
            else
            	stringsmap.put("count", ((String) stringsmap.get("count")).trim());
            String[] pieces = {};
            Integer index = 0;
            if (stringsmap.containsKey("vmstat"))
            {
                // The columns are read from the end of the last vmstat line, so they do not depend
                // on how many columns come before them. For a line ending "5 2 93 0 0", user is 5,
                // sys is 2, idle is 93, wait is 0 and utilisation is 100 - 93 = 7. The run queue
                // is the first column.
                pieces = ((String) stringsmap.get("vmstat")).trim().split("\\s+");
            	index = pieces.length;
            	TFACLogger.handlerlogger.debug("CpuHandler pieces array : " + Arrays.toString(pieces));
            	stringsmap.put("pct_user", pieces[index-5]);
            	stringsmap.put("pct_sys", pieces[index-4]);
            	stringsmap.put("pct_idle", pieces[index-3]);
            	stringsmap.put("pct_util", Long.toString(100-Long.parseLong(pieces[index-3])));
            	stringsmap.put("pct_wio", pieces[index-2]);
            	stringsmap.put("run_queue_size", Long.toString(Long.parseLong(pieces[0])));
            }
            else
            {
            	stringsmap.put("pct_user", "-1");
            	stringsmap.put("pct_sys", "-1");
            	stringsmap.put("pct_idle", "-1");
            	stringsmap.put("pct_wio", "-1");
            	stringsmap.put("pct_used", "-1");
            	stringsmap.put("run_queue_size", "-1");
            }
            // The raw vmstat line is dropped so that only the parsed fields get indexed.
            stringsmap.remove("vmstat");
            stringsmap.put("hostname", Global.myhostname);
            stringsmap.put("data_type", "server_cpu");
            stringsmap.put("timestamp", ts);
            TFACLogger.handlerlogger.debug("CpuHandler server_cpu entry : " + stringsmap.entrySet());
            List<String> uniquefield = new ArrayList<String>();
            uniquefield.add("timestamp");
            TFADbUtlHelper.indexUniqueFields(stringsmap, uniquefield, true, null, null);
            LuceneCache.indexUniqueFields(stringsmap, uniquefield, true);
		}
		catch ( Exception excep )
		{			
            // A stack trace is logged at debug level only when the exception carries a message.
            if(excep.getMessage() != null)
            {
            	TFACLogger.handlerlogger.error("Exception in CpuHandler : " + excep.getMessage());
                StringWriter errors = new StringWriter();
                excep.printStackTrace(new PrintWriter(errors));
                String stacktrace = errors.toString();
                TFACLogger.handlerlogger.debug("CpuHandler stacktrace " + stacktrace);
            }
            else
                TFACLogger.handlerlogger.error("Exception in CpuHandler.");
		}
	}

}
