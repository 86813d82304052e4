/*
 * Builds both log paths once, from the repository directory, the tag and a host-based file name.
 * Each writeLog call then appends to them, opening and closing the file every time.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import oracle.rat.tfa.RepositoryManager;

/**
 * The two logs of one collection under <repository>/<tag>/: the diag log (every step, timestamped) and the console
 * log (the lines the requesting client shows).
 */
public class DiagcollectLog {
    private final String diagLog;
    private final String consoleLog;

    public DiagcollectLog(String tag, String logid, String host) {
        // A null tag puts both logs directly in the repository directory.
        String dir = RepositoryManager.getInstance().getDirectory() + File.separator + (tag == null ? "" : tag + File.separator);
        // Example: logid "abc" gives diagcollect_abc_<h>.log and diagcollect_console_abc_<h>.log,
        // where h is the host passed through StringUtil.getReplacementFor.
        String name = logid + "_" + StringUtil.getReplacementFor(host) + ".log";
        diagLog = dir + "diagcollect_" + name;
        consoleLog = dir + "diagcollect_console_" + name;
    }

    public String getDiagLog() {
        return diagLog;
    }

    public String getConsoleLog() {
        return consoleLog;
    }

    /**
     * Synchronized so that lines from threads sharing one instance do not interleave. The diag log
     * always gets the line with a timestamp; the console log gets only the bare message, and only
     * when asked.
     */
    public synchronized void writeLog(String msg, boolean toConsole) {
        append(diagLog, Utilities.getDateTime() + " : " + msg);
        if (toConsole)
            append(consoleLog, msg);
    }

    private static void append(String file, String line) {
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(line + System.lineSeparator());
        } catch (IOException e) {
            // Write failures are only logged, so the collection goes on without that log line.
            TFACLogger.collectionlogger.error("DiagcollectLog : cannot write " + file + " : " + e.getMessage());
        }
    }
}
