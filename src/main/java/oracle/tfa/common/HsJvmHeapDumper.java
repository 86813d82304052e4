/*
 * One shared handler logs every uncaught throwable. Only for an OutOfMemoryError does it also
 * write a heap dump, named from the process id and the current time in milliseconds.
 */
package oracle.tfa.common;

import java.io.File;
import java.lang.management.ManagementFactory;

import com.sun.management.HotSpotDiagnosticMXBean;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Logs an OutOfMemoryError or any other exception that escapes a thread; on an OutOfMemoryError it also dumps
 * the heap of the process into the log directory (or the temporary directory) through the HotSpot diagnostic bean.
 */
public class HsJvmHeapDumper implements Thread.UncaughtExceptionHandler {

    private static final HsJvmHeapDumper dumper = new HsJvmHeapDumper();

    /** Installs the dumper for every thread of the process that has no handler of its own. */
    public static void installDumper() {
        // A thread that has its own handler does not reach this one.
        Thread.setDefaultUncaughtExceptionHandler(dumper);
    }

    /** Installs the dumper for one thread. */
    public static void installDumper(Thread thread) {
        thread.setUncaughtExceptionHandler(dumper);
    }

    public void uncaughtException(Thread thread, Throwable e) {
        TFACLogger.logger.error("Uncaught exception in thread " + thread.getName(), e);
        // Other throwables are only logged; the heap dump is kept for memory exhaustion.
        if (!(e instanceof OutOfMemoryError)) return;
        String dir = Properties.logDir != null ? Properties.logDir : System.getProperty("java.io.tmpdir");
        // A name such as heapdump_4242_<millis>.hprof; dumpHeap fails if the file already exists,
        // and the time part keeps repeated dumps apart.
        File dump = new File(dir, "heapdump_" + ProcessHandle.current().pid() + "_" + System.currentTimeMillis() + ".hprof");
        try {
            // live=true dumps only reachable objects. A failure, such as an unwritable folder, is
            // logged and not rethrown.
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dump.getPath(), true);
            TFACLogger.logger.error("Heap dumped to " + dump.getPath());
        } catch (Exception ex) {
            TFACLogger.logger.error("Heap dump to " + dump.getPath() + " failed: " + ex.getMessage());
        }
    }
}
