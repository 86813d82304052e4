/*
 * Reads memory and swap figures from /proc/meminfo on the local host and indexes them as one
 * server_memory record. The egrep output, returned by HandlersUtil.exec2Cmds under "out", has its
 * keys renamed and is parsed into key to "N kB" pairs in the stats map. The map then gains derived
 * used_memory and swap_used values, hostname, data type and timestamp. The finished map is written
 * through TFADbUtlHelper.indexUniqueFields and LuceneCache.indexUniqueFields with timestamp as the
 * index field. Any exception stops the run with a logged message.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

public class MemoryHandler extends TFAQueryLucene implements TFAHandler {

    public static void execute(String type) {

        try {
            String os = System.getProperty("os.name").toLowerCase();
            HashMap cmds = new HashMap();
            HashMap<String, String> stats = new HashMap<String, String>();
            String ts = dateFormat.format(new Date());
            String cmd[];

            // No OS check is made. The command reads the Linux /proc/meminfo file, keeping lines
            // that contain Mem, Cache or Swap and dropping SwapCached.
            cmd = new String[3];
            cmd[0] = HandlersUtil.getCommandLocation("sh");
            cmd[1] = "-c";
            cmd[2] = HandlersUtil.getCommandLocation("egrep") + " \"Mem|Cache|Swap\" /proc/meminfo | "
                    + HandlersUtil.getCommandLocation("grep") + " -v SwapCached";

            cmds.put("out", cmd);
            stats = HandlersUtil.exec2Cmds(cmds, true);
            // Renaming is done on the whole text before parsing. Both MemFree and MemAvailable
            // become free_memory, so whichever line comes later in the output sets the stored
            // value.
            stats.put("out", stats.get("out").replaceAll("MemTotal", "total_memory").replaceAll("MemFree",
                    "free_memory").replaceAll("MemAvailable", "free_memory").replaceAll("Cached", "cache_memory")
                    .replaceAll("SwapTotal", "swap_total").replaceAll("SwapFree", "swap_free"));
            String[] linesOriginal = stats.get("out").split("\\r?\\n");
            for (String line : linesOriginal) {
                String filesystem = "";
                String size = "";
                // Matches a line like 'total_memory:  8000 kB' and stores total_memory as '8000
                // kB'. Lines without a kB value are skipped.
                Pattern RECORD_DELIMITER = Pattern.compile("([\\w|_]+):\\s+(\\d+)\\skB.*");
                Matcher m = RECORD_DELIMITER.matcher(line);
                if (m.find()) {
                    String key = m.group(1);
                    String val = m.group(2);
                    stats.put(key, val + " kB");
                }
            }
            // Dropping the raw text leaves only parsed keys in the record.
            stats.remove("out");
            stats.put("hostname", Global.myhostname);
            // The ' kB' suffix is stripped for the subtraction and added back, so total 8000 kB
            // and free 3000 kB give used_memory '5000 kB'. If a key is missing, get returns null
            // and the call throws, so nothing is indexed.
            stats.put("used_memory",
                    Long.toString(Long.parseLong(stats.get("total_memory").replaceAll(" kB", ""))
                            - Long.parseLong(stats.get("free_memory").replaceAll(" kB", ""))) + " kB");
            // The same arithmetic applies to swap: swap_total 4000 kB and swap_free 1000 kB give
            // swap_used '3000 kB'.
            stats.put("swap_used",
                    Long.toString(Long.parseLong(stats.get("swap_total").replaceAll(" kB", ""))
                            - Long.parseLong(stats.get("swap_free").replaceAll(" kB", ""))) + " kB");

            stats.put("data_type", "server_memory");
            stats.put("timestamp", ts);
            TFACLogger.handlerlogger.debug("MemoryHandler server_memory entry : " + stats.entrySet());

            List indexFields = new ArrayList();
            indexFields.add("timestamp");
            TFADbUtlHelper.indexUniqueFields(stats, indexFields, true, null, null);
            LuceneCache.indexUniqueFields(stats, indexFields, true);
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                TFACLogger.handlerlogger.error("Exception in MemoryHandler : " + ex.getMessage());
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();

                TFACLogger.handlerlogger.debug("MemoryHandler stacktrace " + exceptionAsString);
            } else {
                TFACLogger.handlerlogger.error("Exception in MemoryHandler.");
            }
        }
    }
}
