/*
 * Shared test helpers. lay writes a timestamped alert log and registers its folder, so it must run
 * before the fixture starts; append writes one stamp and one line in the alert log's format.
 * inventory and collected start or watch background work through waitFor, which polls once a
 * second until a condition holds or a time limit passes.
 */
package oracle.rat.tfa;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Callable;

/**
 * Logs of the database sales (instance sales1, ONLINE in the stand-in cluster home) for a fixture's home, and
 * waiting for what the daemon does in the background.
 */
class SampleLogs {
    /**
     * Six fraction digits and an xxx offset, which is always numeric (+00:00, never Z).
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx");

    /** An alert log with a line at each of the last 3 hours, named in tfa_directories.txt before the start. */
    static File lay(DaemonFixture d) throws Exception {
        File trace = new File(d.dir, "logs/diag/rdbms/sales/sales1/trace");
        trace.mkdirs();
        File alert = new File(trace, "alert_sales1.log");
        // Counts down from 3 so the lines are written oldest first, in time order.
        for (int h = 3; h >= 1; h--)
            append(alert, ZonedDateTime.now().minusHours(h), "Some line " + h + " from 192.168.10.20");
        d.append("tfa_directories.txt", "RDBMS_DIAGDEST=" + trace.getPath());
        return alert;
    }

    /** Appends a stamped line, as the database writes its alert log. */
    static void append(File log, ZonedDateTime at, String text) throws Exception {
        // CREATE lets the first call make the file; APPEND keeps the earlier lines.
        Files.write(log.toPath(), (at.format(ISO) + "\n" + text + "\n").getBytes(), StandardOpenOption.CREATE,
            StandardOpenOption.APPEND);
    }

    /** Runs an inventory and waits for its end. */
    static void inventory(DaemonFixture d) throws Exception {
        d.nonRoot("runinventory");
        waitFor("inventory", 60, () -> d.nonRoot("printinvrunstat").get(0).contains("!COMPLETE!"));
    }

    /** Waits until the collection's action has ended; returns its status. */
    static String collected(DaemonFixture d, String id) throws Exception {
        // A one-element array, because the lambda can only capture an effectively final variable;
        // it holds the last status read.
        String[] status = { "" };
        waitFor("collection " + id, 120, () -> {
            status[0] = d.nonRoot("printcollectionstatus:" + id).get(0);
            // The action has ended when the status ends with !COMPLETE or contains !FAILED.
            return status[0].endsWith("!COMPLETE") || status[0].contains("!FAILED");
        });
        return status[0];
    }

    static void waitFor(String what, int secs, Callable<Boolean> done) throws Exception {
        // secs * 1000L is computed as a long, so a large number of seconds does not overflow int.
        long end = System.currentTimeMillis() + secs * 1000L;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(1000);
        }
    }
}
