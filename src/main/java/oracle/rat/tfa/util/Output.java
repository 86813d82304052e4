/*
 * print writes only to standard output and never to the log, while printTrace writes only to the
 * log and never to the console.
 */
package oracle.rat.tfa.util;

import oracle.rat.tfa.analysis.Globals.Global;

/** Messages for the console (print) and level-filtered trace lines for the log (printTrace). */
public class Output {
    public static void print(String msg) {
        System.out.println(msg);
    }

    /** Level 1 is an error; other levels are logged at info when within Global's trace level, else at debug. */
    public static void printTrace(String msg, int level) {
        // Example: with a trace level of 3, levels 0 and 1 log at error, 2 and 3 at info, and 4 at
        // debug.
        if (level <= 1)
            TFACLogger.logger.error(msg);
        else if (level <= Global.getTraceLevel())
            TFACLogger.logger.info(msg);
        else
            TFACLogger.logger.debug(msg);
    }
}
