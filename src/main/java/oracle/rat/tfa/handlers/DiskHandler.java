/*
 * Samples file system usage on the local host with df and indexes one record per file system line.
 * The command is chosen from the os.name property and run through HandlersUtil.exec2Cmds. Its
 * output, read back under the "disk" key, is split into lines and parsed into six fields. One
 * stats map holding hostname, data type and timestamp is reused for every line, with its fields
 * overwritten before each index call. indexOut collects what TFADbUtlIndexer.indexFields reports,
 * so purgeDeletedResources can run once after the loop. Any exception ends the run with a logged
 * message.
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
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

public class DiskHandler extends TFAQueryLucene implements TFAHandler {

    public static void execute(String type) {

        try {
            String os = System.getProperty("os.name").toLowerCase();
            HashMap cmds = new HashMap();
            HashMap<String, String> stats = new HashMap<String, String>();
            String ts = dateFormat.format(new Date());
            HashMap indexOut = new HashMap();
            String cmd[];

            if (os.contains("solaris") || os.contains("sunos")) {
                cmd = new String[3];
                cmd[0] = HandlersUtil.getCommandLocation("sh");
                cmd[1] = "-c";
                // grep -iv filesystem drops the df header line, whose first word is Filesystem.
                // The same filter is used on AIX and Linux.
                cmd[2] = HandlersUtil.getCommandLocation("df") + " -h | " + HandlersUtil.getCommandLocation("grep") + " -iv filesystem";
                cmds.put("disk", cmd);

            } else if (os.contains("aix")) {
                cmd = new String[3];
                cmd[0] = HandlersUtil.getCommandLocation("sh");
                cmd[1] = "-c";
                // -P keeps each file system on one line in POSIX format, and -g reports sizes in
                // gigabytes.
                cmd[2] = HandlersUtil.getCommandLocation("df") + " -Pg | " + HandlersUtil.getCommandLocation("grep")
                        + " -iv filesystem";
                cmds.put("disk", cmd);

            } else if (os.contains("linux")) {
                cmd = new String[3];
                cmd[0] = HandlersUtil.getCommandLocation("sh");
                cmd[1] = "-c";
                // -P gives POSIX one-line output, and -H shows sizes in powers of 1000.
                cmd[2] = HandlersUtil.getCommandLocation("df") + " -PH | " + HandlersUtil.getCommandLocation("grep")
                        + " -iv filesystem";
                cmds.put("disk", cmd);

            } else {
                // With no "disk" entry, the split below throws and the catch logs it, so nothing
                // is indexed on these systems.
                cmds.put("count", HandlersUtil.getCommandLocation("echo") + " -1");
            }
            stats = HandlersUtil.exec2Cmds(cmds, true);

            stats.put("hostname", Global.myhostname);
            stats.put("data_type", "server_disk");
            stats.put("timestamp", ts);

            // Splitting on a newline plus any following whitespace also swallows blank lines and
            // the leading indentation of the next line.
            String[] linesOriginal = stats.get("disk").split("\\r?\\n\\s*");
            for (String line : linesOriginal) {
                String filesystem = "";
                String size = "";
                String used = "";
                String available = "";
                String used_percent = "";
                String mountpoint = "";
                // The first five lazy groups take one word each, and the last takes the rest, so a
                // mount point containing spaces stays whole. For example, '/dev/sda1 50G 20G 30G
                // 40% /' gives filesystem /dev/sda1, size 50G, used 20G, available 30G,
                // used_percent 40% and mountpoint /.
                Pattern RECORD_DELIMITER = Pattern.compile("(.*?)\\s+(.*?)\\s+(.*?)\\s+(.*?)\\s+(.*?)\\s+(.*)");
                Matcher m = RECORD_DELIMITER.matcher(line);
                if (m.find()) {
                    stats.put("filesystem", m.group(1));
                    stats.put("size", m.group(2));
                    stats.put("used", m.group(3));
                    stats.put("available", m.group(4));
                    stats.put("used_percent", m.group(5));
                    stats.put("mountpoint", m.group(6));
                    // Removing the raw output keeps it out of each indexed record. linesOriginal
                    // was already split from it, so the loop is unaffected.
                    stats.remove("disk");
                    TFACLogger.handlerlogger.debug("DiskHandler server_disk entry : " + stats.entrySet());
                    List indexFields = new ArrayList();
                    indexFields.add("timestamp");
                    // Each line is indexed as its own record with the shared timestamp, and
                    // indexOut accumulates results across lines for the purge below.
                    TFADbUtlIndexer.indexFields(stats, true, indexFields, true, true, indexOut);
                    LuceneCache.indexUniqueFields(stats, indexFields, true);
                }
            }
            // The purge result only decides between a debug log and an error log.
            if (TFADbUtlIndexer.purgeDeletedResources(indexOut)) {
                TFACLogger.isalogger.debug("DiskHandler, purgeDeletedResources() succeeded.");
            } else {
                TFACLogger.isalogger.error("DiskHandler, purgeDeletedResources() failed. discoveredResList keys : "
                        + indexOut.keySet());
            }
        } catch (Exception ex) {
            // A null message gets only a short error line. Otherwise the full stack trace is
            // written at debug level.
            if (ex.getMessage() != null) {
                TFACLogger.handlerlogger.error("Exception in DiskHandler : " + ex.getMessage());
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();

                TFACLogger.handlerlogger.debug("DiskHandler stacktrace " + exceptionAsString);
            } else {
                TFACLogger.handlerlogger.error("Exception in DiskHandler.");
            }
        }
    }
}
