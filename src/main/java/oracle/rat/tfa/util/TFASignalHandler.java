/*
 * Registers a handler for the named signal that writes a single stop line to the status file, so
 * the signal does not end the JVM by itself.
 */
package oracle.rat.tfa.util;

import java.io.FileWriter;
import java.io.IOException;

import sun.misc.Signal;

/** Turns TERM, ALRM and INT into an orderly stop: writes "stop" to the status file that TFAMain polls. */
public class TFASignalHandler {
    public static void install(String name) {
        try {
            // Signal.handle replaces the handler for that signal, so the JVM's default action no
            // longer runs for it. An unknown name, or one the JVM reserves, throws
            // IllegalArgumentException, which is logged.
            Signal.handle(new Signal(name), sig -> {
                TFACLogger.alertlogger.info("Received SIG" + sig.getName() + ", stopping TFAMain");
                // FileWriter without append overwrites any earlier status.
                try (FileWriter w = new FileWriter(Properties.statusFileName)) {
                    w.write("stop" + System.lineSeparator());
                } catch (IOException e) {
                    TFACLogger.alertlogger.error("TFASignalHandler : cannot write " + Properties.statusFileName + " : " + e.getMessage());
                }
            });
        } catch (IllegalArgumentException e) {
            TFACLogger.logger.error("TFASignalHandler : cannot handle SIG" + name + " : " + e.getMessage());
        }
    }
}
