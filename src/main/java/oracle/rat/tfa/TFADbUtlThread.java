/*
 * Runs a background scheduler that first waits until a "readtfactldbutlschedule" action has been
 * requested, completed and re-requested through the Action store, and then wakes about every 30
 * seconds. On each tick it may query CRS, re-read the DBA utility schedule records and launch a
 * TFADbUtlRunnerThread for each program whose record is due. A record's due time is its stored
 * last-run time plus the seconds of its time category, looked up in Global.dbUtlSchedList, and
 * profile records expand to their member programs via Global.dbUtlProfilesList. Callers change
 * behaviour through setFreq, setGenJsonNow and stopThread, and every wait is on this object's
 * monitor so that stopThread's notifyAll can cut it short.
 */
package oracle.rat.tfa;

import com.sleepycat.je.DatabaseException;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import oracle.cluster.cmdtools.SrvmHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * A single long-lived thread: run() performs the startup handshake once and then loops until
 * stopThread is set, the BDB environment becomes invalid or an exception ends it.
 */
public class TFADbUtlThread extends Thread{

    /**
     * Set by stopThread() or by any caught interrupt or exception; every loop in run() tests it,
     * and it makes run() return.
     */
    private boolean stopThread = false;
    /**
     * Stamped at the start of each main-loop tick, so callers can read through getLastRun when the
     * scheduler last woke.
     */
    private Date lastRun = null;
    /**
     * Poll interval in seconds used while waiting for the catalog action to complete, both at
     * startup and in the refresher; it is multiplied by 1000, so 30 gives 30000 ms waits.
     */
    private int freq = 30;
    /**
     * When true, the next tick launches every record that matches Global's category/command pair,
     * due or not, and then clears this flag and those globals.
     */
    private boolean genJsonNow = false;;

    public TFADbUtlThread() {
        // Hands this thread to HsJvmHeapDumper.installDumper at construction time, before start()
        // is called.
        HsJvmHeapDumper.installDumper(this);
    }

    /**
     * Three phases: a handshake loop that ends once a completed catalog action has been seen
     * twice, one 30-second wait, and then the tick loop that schedules runs.
     */
    public void run() {

        Thread.currentThread().setName("TFADbUtlThread");
        // tickMilis is the single wait between the handshake and the first tick; resetTicker is
        // the pause at the end of every tick.
        long tickMilis     = 30000;
        long resetTicker   = 30000;
        // refresh keeps the handshake loop going until set false; refreshPending makes the first
        // completed action found be re-requested rather than accepted.
        boolean refresh = true;
        boolean refreshPending = true;
        Action action = null;
        List actions = null;
        List tfaDbUtlScheduleList = null;
        // Only the zone ID is used later, as the last argument on each tfactl.pl command line.
        TimeZone timezone = Calendar.getInstance().getTimeZone();
        String timezoneShortName = timezone.getID();
        // Formats just the seconds field, "00" to "59", which the main loop parses to decide
        // whether to query CRS this tick.
        DateFormat sdf = new SimpleDateFormat("ss");
        int seconds = 0;

        TFACLogger.logger.info("TFADbUtlThread : initial setup ...");
        TFACLogger.logger.debug("TFADbUtlThread timezone displayName:" + timezone.getDisplayName() + ", ID:" + timezone.getID() + ","
                + "short:" + timezone.getDisplayName(false, TimeZone.SHORT));
        // Checked before any action is read or written; if the environment is invalid the thread
        // ends without doing anything.
        if (!DbManager.getInstance().isEnvironmentValid()) {
                TFACLogger.logger.info("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
                return;
        }

        // Handshake trace: with no requested or completed action, a new one is stored and the loop
        // waits freq seconds. Once a COMPLETE action shows up while refreshPending is true, it is
        // set back to REQUESTED and refreshPending becomes false. The next time a COMPLETE action
        // is seen, refresh becomes false and the loop exits.
        while (refresh && !stopThread) {
            List requestedActions = Action.getAction("readtfactldbutlschedule", "REQUESTED", false);
            List completedActions = Action.getAction("readtfactldbutlschedule", "COMPLETE", false);
            // Actions in this exact failure status end the thread, but only when a requested or
            // completed action also exists; with failed actions alone, the else branch stores a
            // new request.
            List failedActions = Action.getAction("readtfactldbutlschedule", "FAILED-Error when reading catalog", false);
            TFACLogger.logger.debug("TFADbUtlThread : Actions requested " + requestedActions.size());
            TFACLogger.logger.debug("TFADbUtlThread : Actions completed " + completedActions.size());
            TFACLogger.logger.debug("TFADbUtlThread : Actions failed " + failedActions.size());

            if (requestedActions.size() != 0 || completedActions.size() != 0) {
                if (failedActions.size() >= 1) {
                    TFACLogger.logger.info("TFADbUtlThread : Error when reading isa catalogs, exiting thread ...");
                    return;
                }
                else {
                    if (completedActions.size() >= 1) {
                        // Takes element 0 of the list returned by Action.getAction as the last
                        // action; its order comes from that method.
                        Action lastAction = (Action)completedActions.get(0);
                        Date actionCompleteTime = lastAction.getActionCompleteTime();
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(actionCompleteTime);
                        // The completion time is pushed ten years ahead, so the test below holds
                        // for any completion later than ten years before now, and the choice then
                        // rests on refreshPending.
                        cal.add(Calendar.YEAR, 10);
                        Date actionCompleteTimeCheck = cal.getTime();
                        Date now = new Date();
                        TFACLogger.logger.debug("TFADbUtlThread : current time " + now.toString());
                        TFACLogger.logger.debug("TFADbUtlThread : actionCompleteTime " + actionCompleteTime.toString());
                        TFACLogger.logger.debug("TFADbUtlThread : actionCompleteTimeCheck " + actionCompleteTimeCheck.toString());
                        // False on the first completed action, because refreshPending starts true,
                        // so that action goes to the else branch and is re-requested.
                        if ((actionCompleteTimeCheck.compareTo(now) > 0) && !refreshPending) {
                            if (actionCompleteTimeCheck.compareTo(now) > 0) {
                                refresh = false;
                                TFACLogger.logger.info("TFADbUtlThread : Action readtfactldbutlschedule completed (initial task).");
                                getTFADbUtlScheduleList();
                                // Skips the wait below; with refresh now false the loop exits at
                                // once.
                                continue;
                            } //Catalog is recent
                        }
                        else {
                            TFACLogger.logger.info("TFADbUtlThread : Action readtfactldbutlschedule needs to be refreshed (initial task).");
                            lastAction.setActionStatus("REQUESTED");
                            lastAction.store();
                            // From here on, the next COMPLETE status seen counts as the finished
                            // refresh.
                            refreshPending = false;
                        }
                    } //Get completed last action
                }
            }
            else {
                // Stored with host "localhost" and requester "TFADbUtlThread"; later passes find
                // it through its status.
                action = new Action("readtfactldbutlschedule", "localhost", "TFADbUtlThread", "");
                action.store();
                TFACLogger.logger.debug("TFADbUtlThread : Creating new action readtfactldbutlschedule, waiting for completion...");
            }  //Create new action for reading TFA DbUtl catalog
            try {
                synchronized (this) {
                    // Waits on this object's monitor so stopThread() can wake it; an interrupt
                    // instead sets stopThread, which ends the loop.
                    wait (freq*1000);
                }
            } catch (InterruptedException ex) {
                TFACLogger.logger.error("Caught Interrupt Signal in TFADbUtlThread");
                if (ex.getMessage() != null) {
                    TFACLogger.logger.error("Exception in TFADbUtlThread : " + ex.getMessage());
                }
                stopThread = true;
            }
        } //Refresh action

        // Reached after a stop or interrupt during the handshake; the thread ends without
        // scheduling anything.
        if (stopThread) {
            return;
        }

        TFACLogger.logger.info("TFADbUtlThread : Action readtfactldbutlschedule completed.");
        // refreshDate is now plus ten years, and the refresher in the tick loop only runs once the
        // current time reaches it.
        Date refreshDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(refreshDate);
        cal.add(Calendar.YEAR, 10);
        refreshDate = cal.getTime();

        TFACLogger.logger.info("TFADbUtlThread : Sleeping for 60 seconds before starting TFA DBA Utilities Checker.");
        TFACLogger.logger.debug("TFADbUtlThread sleep begin");
        tfaDbUtlScheduleList = null;
        try {
            synchronized (this) {
                // Waits tickMilis, 30000 ms. An interrupt or other exception sets stopThread, so
                // the tick loop below is never entered.
                wait(tickMilis);
            }
        } catch (InterruptedException intW) {
            TFACLogger.logger.error("Caught Interrupt Signal in TFADbUtlThread");
            if (intW.getMessage() != null) {
                TFACLogger.logger.error("Exception in TFADbUtlThread : " + intW.getMessage());
            }
            stopThread = true;
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                TFACLogger.logger.error("Exception in TFADbUtlThread" + ex.getMessage());
            }
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String sStackTrace = sw.toString();
            TFACLogger.logger.error("TFADbUtlThread stacktrace " + sStackTrace);
            stopThread = true;
        }

        TFACLogger.logger.debug("TFADbUtlThread sleep end");
        // Each pass is one tick: an optional CRS query, an optional catalog refresh, the schedule
        // scan, and a resetTicker wait.
        while (!stopThread) {

            Date now = new Date();
            // For example, a tick at 10:15:17 gives 17, so CRS is queried; a tick at 10:15:45
            // gives 45 and skips it. The range 0 to 30 is inclusive.
            seconds = Integer.parseInt(sdf.format(now));

            /* Run querycrs during the first half of each minute */
            try {
                if (((seconds >= 0) && (seconds <= 30)) && Properties.getInstance().getCRSHome() != null) {
                    TFACLogger.logger.debug("TFADbUtlThread querycrs, crsHome = " + Properties.getInstance().getCRSHome());
                    // Two calls per tick, with "-f" and then "-v"; any exception from them is only
                    // logged, and the tick goes on.
                    SrvmHelper.queryCrs(Properties.getInstance().getCRSHome(), "-f");
                    SrvmHelper.queryCrs(Properties.getInstance().getCRSHome(), "-v");
                }
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    TFACLogger.logger.error("Exception in TFADbUtlThread : " + ex.getMessage());
                }
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                String sStackTrace = sw.toString();
                TFACLogger.logger.debug("TFADbUtlScoreThread stacktrace " + sStackTrace);
            }

            /* Run scheduler and profiler every 30 seconds */
            try {
                // lastRun is set before the work, so it marks when the tick began even if the tick
                // then fails.
                lastRun = new Date();
                TFACLogger.logger.debug("TFADbUtlThread Ticker begin");
                try {

                    /* Refresher */

                    if (refreshDate.compareTo(now) <= 0) {
                        refresh = false;
                        List actionList = Action.getAction("readtfactldbutlschedule", "COMPLETE", false);
                        if (actionList != null && actionList.size() >= 1) {
                            TFACLogger.logger.info("TFADbUtlThread tfaDbUtlScheduleList needs to be refreshed (main loop).");
                            action = (Action)actionList.get(0);
                            action.setActionStatus("REQUESTED");
                            action.store();
                        }
                        // Ends when a COMPLETE action appears, which sets refresh to true, or when
                        // a stop or interrupt sets stopThread, after which run() returns.
                        while (!refresh && !stopThread) {
                            List actList = Action.getAction("readtfactldbutlschedule", "COMPLETE", false);
                            TFACLogger.logger.debug("TFADbUtlThread : Actions completed " + actList.size());
                            if (actList.size() >= 1) {
                                refresh = true;
                                TFACLogger.logger.info("TFADbUtlThread : Action readtfactldbutlschedule completed refresh (main loop).");
                                getTFADbUtlScheduleList();
                            }
                            try {
                                synchronized (this) {
                                    wait((freq)*1000);
                                }
                            } catch (InterruptedException intW) {
                                TFACLogger.logger.error("Caught Interrupt Signal in TFADbUtlThread");
                                if (intW.getMessage() != null) {
                                    TFACLogger.logger.error("Exception in TFADbUtlThread : " + intW.getMessage());
                                }
                                stopThread = true;
                            }
                        } //Refresh action
                        if (stopThread) {
                            return;
                        }
                        // Pushes the next refresh ten years past the moment this refresh finished.
                        refreshDate = new Date();
                        cal = Calendar.getInstance();
                        cal.setTime(refreshDate);
                        cal.add(Calendar.YEAR, 10);
                        refreshDate = cal.getTime();
                    } //-Refresher

                    // Rechecked on each tick before the store is read, and again before each write
                    // below; any invalid result ends the thread.
                    if (!DbManager.getInstance().isEnvironmentValid()) {
                         TFACLogger.logger.info("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
                         return;
                    }

                    // The schedule records are read again on each tick, so records added or
                    // changed in the store are picked up on the next tick.
                    tfaDbUtlScheduleList = TFADbUtlScheduleManager.getAllTFADbUtlSchedule();

                    if (isGenJsonNow()) {
                        TFACLogger.logger.debug("TFADbUtlThread genJsonNow mode enabled.");
                    }

                    for (int i=0; i < tfaDbUtlScheduleList.size(); i++) {
                        TFADbUtlSchedule scheduleRecord = (TFADbUtlSchedule) tfaDbUtlScheduleList.get(i);

                        String type      =  scheduleRecord.getType();
                        String category  =  scheduleRecord.getCategoryId();
                        String command   =  scheduleRecord.getCommandId();
                        String timeCategory = scheduleRecord.getTimeCategory();
                        String purgeTimeCategory = scheduleRecord.getPurgeTimeCategory();

                        TFACLogger.logger.debug("TFADbUtlThread schedule entity " + type + ":" + category + ":" + command
                                                +":" + timeCategory + ":" + purgeTimeCategory);

                        // In this mode a record is skipped only when both its category and its
                        // command differ from the Global pair. A record that matches only the
                        // category, or only the command, still runs.
                        if (isGenJsonNow() && !(Global.getTfaDbUtlThreadCat().equalsIgnoreCase(category)) && !(Global.getTfaDbUtlThreadCmd().equalsIgnoreCase(command))) {
                            TFACLogger.logger.debug("TFADbUtlThread genJsonNow mode enabled. Generating JSON records for " + "("  +
                                        Global.getTfaDbUtlThreadCat() + "," + Global.getTfaDbUtlThreadCmd() + ")" + ". Skipping " + "(" + category + "," + command + ").");
                                        continue;
                        }

                        TFADbUtlTimeList timeObject = Global.dbUtlSchedList.get(timeCategory);
                        // freqRange is the number of seconds between runs for this time category;
                        // frequency and freqType are only logged.
                        double frequency     = (Double)timeObject.getFrequency();
                        String freqType      = (String)timeObject.getFreqUnits();
                        Integer freqRange    = (Integer)timeObject.getSeconds();

                        Date scheduleLastRun = scheduleRecord.getLastRun();

                        // A record with no last run is stamped with the current time and stored,
                        // so its first launch comes one full freqRange later rather than at once.
                        if (scheduleLastRun == null) {
                            scheduleLastRun = new Date();
                            if (!DbManager.getInstance().isEnvironmentValid()) {
                                 TFACLogger.logger.info("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
                                 return;
                            }
                            TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory(type, category, command,
                                                                        timeCategory, purgeTimeCategory, scheduleLastRun);
                        }

                        Calendar calTemp = Calendar.getInstance();
                        calTemp.setTime(scheduleLastRun);
                        // For example, a last run at 10:00:00 with freqRange 3600 gives a check
                        // time of 11:00:00, and the record is due on the first tick after that.
                        calTemp.add(Calendar.SECOND, (int) freqRange);
                        Date scheduleLastRunCheck = calTemp.getTime();

                        TFACLogger.logger.debug("TFADbUtlThread scheduler record : " + category + " " + command + " " + frequency
                                                   + " " + freqType + " " + scheduleLastRun.toString());
                        TFACLogger.logger.debug("TFADbUtlThread scheduler scheduleLastRunCheck       : " + scheduleLastRunCheck.toString());
                        TFACLogger.logger.debug("TFADbUtlThread scheduler currentTime               : " + now.toString());


                        // Due records, and every record that reaches this point in genJsonNow
                        // mode, get stamped and launched.
                        if (now.compareTo(scheduleLastRunCheck) > 0 || isGenJsonNow()) {
                            Date now2;
                            List profMembers = new ArrayList();

                            String perlexe = Properties.perlexe;
                            String tfactlCommand = "";
                            Calendar calDate = Calendar.getInstance();
                            // This first stamp is the current minute at second 5; the per-program
                            // stamps below use second 0.
                            calDate.set(Calendar.SECOND, 5);
                            calDate.set(Calendar.MILLISECOND, 0);
                            now2 = calDate.getTime();
                            TFACLogger.logger.debug("TFADbUtlThread scheduler setting scheduleLastRun : " + now2.toString());
                            if (!DbManager.getInstance().isEnvironmentValid()) {
                                 TFACLogger.logger.info("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
                                return;
                            }

                            // The new last-run time is passed to the manager before any runner
                            // starts, so the next tick 30 seconds later measures from it.
                            TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory(type, category, command,
                                                                                    timeCategory, purgeTimeCategory, now2);

                            // A profile expands to the member list stored under
                            // "category:command"; any other type runs only its own command.
                            if (type.equalsIgnoreCase("profile")) { /* Profile: Run through all members of the profile, yet check for timeCategory entry */
                                profMembers = Global.dbUtlProfilesList.get(category + ":" + command);
                            }
                            else {
                                profMembers.add(command);
                            }

                            // A null member list means the profile key has no entry; the record is
                            // skipped after its last run has already been stamped.
                            if (profMembers != null) {

                                for (Iterator miter = profMembers.iterator(); miter.hasNext();) {
                                    String program = (String) miter.next();
                                    TFACLogger.logger.debug("TFADbUtlThread, profile for loop " + program);
                                    // Builds "<perl> <tfaHome>/bin/tfactl.pl <category> <program>
                                    // <zone ID>", with the platform file separator.
                                    tfactlCommand = perlexe + " " + Properties.tfaHome + File.separator + "bin" + File.separator +
                                            "tfactl.pl " + category + " " + program + " " + timezoneShortName + "";
                                    TFACLogger.logger.debug("TFADbUtlThread, tfactlCommand : " + tfactlCommand);

                                    TFACLogger.logger.debug("TFADbUtlThread Record " + category + " " + command + " needs to be refreshed ");
                                    if (!DbManager.getInstance().isEnvironmentValid()) {
                                         TFACLogger.logger.info("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
                                        return;
                                    }

                                    // For each member the record is stamped again with the current
                                    // minute at second 0, so a three-member profile is written
                                    // once at :05 and then three times at :00.
                                    calDate = Calendar.getInstance();
                                    calDate.setTime(new Date());
                                    calDate.set(Calendar.SECOND, 0);
                                    calDate.set(Calendar.MILLISECOND, 0);
                                    now2 = calDate.getTime();

                                    TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory(type, category, command,
                                                                                            timeCategory, purgeTimeCategory, now2);



                                    TFACLogger.logger.debug("TFADbUtlThread scheduler before runner (" + program + ") " + new Date());

                                    // Logs the mode, language, mapping and indexunique values
                                    // stored for the program in Global.dbUtlProfMembersHash.
                                    TFACLogger.logger.debug("TFADbUtlThread scheduler before runner " +
                                                            program + " (" + Global.dbUtlProfMembersHash.get(program).get("mode") + ","
                                                            + Global.dbUtlProfMembersHash.get(program).get("language") + ","
                                                            + Global.dbUtlProfMembersHash.get(program).get("mapping") + ","
                                                            + Global.dbUtlProfMembersHash.get(program).get("indexunique")
                                                            + ") " + tfactlCommand);

                                    // Each runner is started and not joined, so members of one
                                    // profile run at the same time and the tick goes on without
                                    // waiting for them.
                                    TFADbUtlRunnerThread runner = new TFADbUtlRunnerThread(program, tfactlCommand);
                                    runner.start();

                                    TFACLogger.logger.debug("TFADbUtlThread scheduler after runner (" + program + ") " + new Date());
                                }//For loop
                            }
                            else {
                                TFACLogger.logger.debug("TFADbUtlThread, Trying next tfaDbUtlScheduleList element as there are no "
                                        + "profMembers for (" + category + ":" + command + ")");

                            }
                        }
                    } //For
                    // Forced mode lasts one tick: the flag is cleared and the Global pair is set
                    // to empty strings after the scan.
                    if (isGenJsonNow()) {
                        setGenJsonNow(false);
                        Global.setTfaDbUtlThreadCat("");
                        Global.setTfaDbUtlThreadCmd("");
                        TFACLogger.logger.debug("TFADbUtlThread disable genJsonNow, Global.tfaDbUtlThreadCat = " + Global.getTfaDbUtlThreadCat());
                        TFACLogger.logger.debug("TFADbUtlThread disable genJsonNow, Global.tfaDbUtlThreadCmd = " + Global.getTfaDbUtlThreadCmd());
                        TFACLogger.logger.debug("TFADbUtlThread disable genJsonNow, genJsonNow = " + isGenJsonNow());
                        TFACLogger.logger.debug("TFADbUtlThread genJsonNow disabling the generation of JSON records for " + "("  +
                                        Global.getTfaDbUtlThreadCat() + "," + Global.getTfaDbUtlThreadCmd() + ")" + ".");
                    }
                } catch (DatabaseException dbe) {
                    // A store failure sets stopThread, but the tick still waits resetTicker below
                    // before the loop ends.
                    TFACLogger.logger.error("Caught DatabaseException in TFADbUtlThread");
                    if (dbe.getMessage() != null) {
                        TFACLogger.logger.error("Exception in TFADbUtlThread : " + dbe.getMessage());
                    }
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    dbe.printStackTrace(pw);
                    String sStackTrace = sw.toString();
                    TFACLogger.logger.error("TFADbUtlThread stacktrace " + sStackTrace);
                    stopThread = true;
                }

                /* Make the resource available during the wait */
                synchronized (this) {
                    // Waiting on the monitor lets stopThread() wake it early; the loop test then
                    // sees the flag and ends without another tick.
                    wait(resetTicker);
                }
                TFACLogger.logger.debug("TFADbUtlThread Ticker end");


            } catch (InterruptedException int_e) {
                // The Global pair and the genJsonNow flag are logged to show what forced run, if
                // any, was pending when the interrupt came.
                TFACLogger.logger.error("Caught Interrupt Signal in TFADbUtlThread");
                TFACLogger.logger.error("TFADbUtlThread InterruptedException, Global.tfaDbUtlThreadCat = " + Global.getTfaDbUtlThreadCat());
                TFACLogger.logger.error("TFADbUtlThread InterruptedException, Global.tfaDbUtlThreadCmd = " + Global.getTfaDbUtlThreadCmd());
                TFACLogger.logger.error("TFADbUtlThread InterruptedException, genJsonNow = " + isGenJsonNow());
                stopThread = true;
            } catch (Exception ex) {
                // Any other exception in a tick, such as one from a runner's setup or a schedule
                // lookup, stops the thread after its stack trace is logged.
                if (ex.getMessage() != null) {
                    TFACLogger.logger.error("Exception in TFADbUtlThread : " + ex.getMessage());
                }
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                String sStackTrace = sw.toString();
                TFACLogger.logger.debug("TFADbUtlScoreThread stacktrace " + sStackTrace);
                stopThread = true;
            }
        } //While


    } //Run

    /**
     * Synchronized so that notifyAll may be called; it wakes whichever wait in run() is active,
     * and that loop then sees the flag.
     */
    public synchronized void stopThread() {
        stopThread = true;
        notifyAll();
    }

    public void setFreq(int freq) {
        this.freq = freq;
    }

    public void setGenJsonNow(boolean genJsonNow) {
        this.genJsonNow = genJsonNow;
    }

    public boolean isGenJsonNow() {
        return genJsonNow;
    }

    public int getFreq() {
        return freq;
    }

    public void setLastRun(Date lastRun) {
        this.lastRun = lastRun;
    }

    public Date getLastRun() {
        return lastRun;
    }

    /**
     * Reads all schedule records and logs each one's type, category, command, time category and
     * purge time category, without changing anything.
     */
    private void getTFADbUtlScheduleList() {

        List tfaDbUtlScheduleList  = null;
        tfaDbUtlScheduleList = TFADbUtlScheduleManager.getAllTFADbUtlSchedule();

        TFACLogger.logger.debug("TFADbUtlThread TFADbUtlSchedule, complete list: ");

        for (int i=0; i < tfaDbUtlScheduleList.size(); i++) {
            TFADbUtlSchedule scheduleRecord = (TFADbUtlSchedule) tfaDbUtlScheduleList.get(i);

            String type      =  scheduleRecord.getType();
            String category  =  scheduleRecord.getCategoryId();
            String command   =  scheduleRecord.getCommandId();
            String timeCategory = scheduleRecord.getTimeCategory();
            String purgeTimeCategory = scheduleRecord.getPurgeTimeCategory();

            TFACLogger.logger.debug("TFADbUtlThread TFADbUtlSchedule, schedule entity " + type + ":" + category + ":" + command
                                    +":" + timeCategory + ":" + purgeTimeCategory);

        }
    }

    /**
     * Starts the thread directly; run() then needs the DbManager environment and the Action store
     * to be usable in this process.
     */
    public static void main (String[] args) {

       TFADbUtlThread du = new TFADbUtlThread();
       du.start();

    }

}
