/*
 * Runs as a one-shot background thread that waits, drains critical events from the shared queue in
 * `Global.criticalEvents`, groups them by time, and turns each group into a diagnostic collection
 * request. `run` gathers the batch and hands it to `processEvents`. That method routes events
 * mapped to SRDC types into `Global.srdcBucket` (handled by `processSRDCS` and
 * `fireSrdcCollection` through tfactl) and the rest into time-based groups (handled by
 * `fireTrimZips`, which stores `startdiagcollection` actions). The per-group fields `isNotify` and
 * `isClusterwide`, plus `Global.autoSrdcMetadata`, carry state between these methods, so the call
 * order matters: grouping first, then SRDC, then trim zips.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.autosrdcs.SrdcCollection;
import oracle.rat.tfa.autosrdcs.SrdcEvent;
import oracle.rat.tfa.autosrdcs.SrdcMergeManager;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.singletons.AutoSRDCMappings;
import oracle.rat.tfa.type.AutoSRDCType;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Notification;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.SrdcXMLReader;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * Each instance performs a single pass through `run`. Its `finally` block clears the handler
 * reference held in `Global`, so a later critical event can start a fresh handler.
 */
public class TrimZipHandler extends Thread
{
  /**
   * In seconds. It is overwritten in `run` from `Global` before first use. It serves both as the
   * initial pause and as the type-1 grouping window in `processEvents`.
   */
  private long zip_min_wait_time = 5*60;
  /**
   * In seconds, and used as the pause between queue polls. When the first event is at least 30
   * minutes old, `run` raises it to 300. The raised value persists into `processEvents`, where it
   * is also the type-2 grouping window.
   */
  private long zip_event_check_time = 30;
  /**
   * In seconds, at 600. In `run` it is multiplied by 1000 to compare against a millisecond gap. In
   * `processEvents` it is compared directly with a gap in seconds.
   */
  private long zip_max_wait_time = 10*60;
  /**
   * Per-group flag shared across methods. `processSRDCS` and `fireTrimZips` reset it for each
   * bucket or group and set it from the events. `fireSrdcCollection` reads it to decide whether to
   * send mail.
   */
  private boolean isNotify = false;
  /**
   * Set per group in `fireTrimZips` when any event in the group is clusterwide. It switches the
   * node argument to all nodes and enables the check against already-running collections.
   */
  private boolean isClusterwide = false;
  /**
   * Passed as the extra argument on several logger calls in this class.
   */
  private String tracefac = "COLLECT";

  public TrimZipHandler()
  {
    // Registers this thread with `HsJvmHeapDumper` before the thread is started.
    HsJvmHeapDumper.installDumper(this);
  }

  /**
   * Sleeps for the minimum wait, snapshots the critical events, then keeps polling the queue to
   * extend the batch before handing it to `processEvents`. In short mode, events join only if they
   * fall within 30 seconds of the last one. In long mode, events are pulled while the newest
   * batched event stays at least 30 minutes old.
   */
  public void run()
  {
    try
    {
      // Treated as seconds: it is divided by 60 for the log and multiplied by 1000 for the sleep.
      zip_min_wait_time = Global.getMinTimeForAutoDiagCollection();
      TFACLogger.logger.info("Sleeping for "+zip_min_wait_time/60+" minutes to collect events");
      Thread.sleep(zip_min_wait_time*1000);
      
      // This list is the batch that grows. Later events are taken from the head of
      // `Global.criticalEvents` and appended here, so list order follows arrival from the queue.
      List<EventMapEntity> compositeEvents = Global.getCriticalEvents();
      TFACLogger.logger.debug("Getting all critical events now : "+compositeEvents.size());
      
      boolean longChecking = false;
      // Requires at least one event in the snapshot; `get(0)` on an empty list throws
      // `IndexOutOfBoundsException`.
      EventMapEntity firstEvent = compositeEvents.get(0);
      TFACLogger.logger.debug("First event at : "+firstEvent.getTimestamp());

      // Example: first event at 10:00, now 10:40. The 40-minute gap is at least 30, so checks slow
      // to every 300 seconds and the long-checking loop is chosen.
      if(Calendar.getInstance().getTimeInMillis()-firstEvent.getTimestamp().getTime() >= (30*60*1000))
      {
        zip_event_check_time = 5*60;
        longChecking = true;
      }
      
      TFACLogger.logger.debug("Sleeping for "+zip_event_check_time+" seconds to check for more events");   

      // A single pause before the first recheck, so that events raised just after the snapshot can
      // reach the queue.
      Thread.sleep(zip_event_check_time*1000);
      
      // With an empty queue, no grouping loop runs and the snapshot is processed as it stands.
      if(Global.criticalEvents.size() > 0)
      {
        boolean continueChecking = true;

        if(longChecking)
        {
          while(continueChecking)
          {
            // The newest batched event decides whether the loop goes on. Example: if the event
            // just polled is only 5 minutes old, the next pass sees it here and stops, though that
            // event stays in the batch.
            EventMapEntity lastEvent = compositeEvents.get(compositeEvents.size()-1);
            Date lastEventTime = lastEvent.getTimestamp();
  
            //if the last event is at least 30 minutes old, check for more events
            if(Calendar.getInstance().getTimeInMillis()-lastEventTime.getTime() >= (30*60*1000))
            {
              if(Global.criticalEvents.size() > 0)
              {
                EventMapEntity thisEvent = Global.criticalEvents.poll();
                TFACLogger.logger.info("Adding this critical event : "+thisEvent.getTimestamp());
                compositeEvents.add(thisEvent);
                TFACLogger.logger.info("Sleeping for "+zip_event_check_time+" seconds to check for more events");
                Thread.sleep(zip_event_check_time*1000);
              }
              else
              {
                continueChecking = false;
              }
            }
            else
            {
              continueChecking = false;
            }
          }
        }
        else
        {
          // `peek` cannot return null here because the queue size was just checked. The gap is in
          // milliseconds, measured from the batch's first event to the queue head.
          EventMapEntity beingChecked = Global.criticalEvents.peek();
          long firstCheck_diff = beingChecked.getTimestamp().getTime()
                                 - firstEvent.getTimestamp().getTime();
          TFACLogger.logger.debug("initial diff in minutes : "+(firstCheck_diff/60000));

          // The limit converts seconds to milliseconds. Example: 600 s gives 600000 ms, so only
          // queue heads within 10 minutes of the first event are considered.
          while(continueChecking && firstCheck_diff <= (zip_max_wait_time*1000))
          {
            TFACLogger.logger.debug("diff in minutes: "+(firstCheck_diff/60000));

            EventMapEntity lastEvent = compositeEvents.get(compositeEvents.size()-1);
            Date lastEventTime = lastEvent.getTimestamp();

            if(Global.criticalEvents.size() > 0)
            {
              EventMapEntity nextEvent = Global.criticalEvents.peek();
              // Gap in seconds between the queue head and the last batched event. Example: last at
              // 10:00:00 and head at 10:00:25 gives 25, so the head is polled and added. A head at
              // 10:00:45 gives 45, which ends the loop.
              long timeDiff = (nextEvent.getTimestamp().getTime() - lastEventTime.getTime())/1000;

              if(timeDiff <= 30)
              {
                EventMapEntity thisEvent = Global.criticalEvents.poll();
                TFACLogger.logger.info("Adding this critical event : "+thisEvent.getTimestamp());
                compositeEvents.add(thisEvent);
                TFACLogger.logger.info("Sleeping for "+zip_event_check_time+" seconds to check for more events");
                Thread.sleep(zip_event_check_time*1000);
              }
              else
              {
                continueChecking = false;
              }
            }
            else
            {
              continueChecking = false;
            }

            // Recomputed from the new head. When the queue is empty, the old diff is kept and the
            // next pass exits through the empty-queue branch.
            beingChecked = Global.criticalEvents.peek();
            if(beingChecked != null)
            {
              firstCheck_diff = beingChecked.getTimestamp().getTime()
                                - firstEvent.getTimestamp().getTime();
            }
          }
        }
      }

      TFACLogger.logger.debug("Out of while loop, now we can process events");
      // The batch is processed whether the loops ended by the time limit, by a gap, or by an empty
      // queue.
      processEvents(compositeEvents);

      TFACLogger.logger.info("Done processing events");

    }
    catch (InterruptedException e)
    {
      // An interrupt during any sleep skips `processEvents`, so that batch is never processed by
      // this thread.
      e.printStackTrace();
    }
    finally
    {
      // Cleared on every exit, so that the next critical event starts a new handler.
      Global.setTrimzipHandlerThread(null);
    }
  }

  /**
   * Walks the batch in order. Blacked-out events are stored and dropped. Events whose name has an
   * SRDC mapping are bucketed per database. All others are grouped into `simpleEventMap`, whose
   * elements are either a single `EventMapEntity` or a `List` forming a composite. SRDC buckets
   * are fired first, then the trim-zip groups, and the critical-events ID is reset last.
   */
  private void processEvents(List<EventMapEntity> criticalEvents)
  {
    // State of the grouping rule. With 1, an event joins the open group if it falls within
    // `zip_min_wait_time` of the previous event. With 2, it joins only if it lands close to the
    // end of the previous window.
    int compositeType = 1;
    Date previousEventTime = null;
    // Raw list holding mixed element types. Its last element is always the group still open for
    // appending, which is why merging removes and re-adds the last entry.
    LinkedList simpleEventMap = null;
    HashMap srdcMap = AutoSRDCMappings.getInstance().getAutoSrdcs();
    // A fresh map on each call, keyed by database name (or `+ASM`, `+APX`, `+IOS`). `processSRDCS`
    // reads it and clears it afterwards.
    Global.srdcBucket = new HashMap<String, Set<SrdcEvent>>();

    // Must run before `Blackout.size` is read below.
    Blackout.setSize();
    
    for(int i=0; i<criticalEvents.size(); i++)
    {
      TFACLogger.logger.info("Processing event "+criticalEvents.get(i).getStr()+" at .... "+criticalEvents.get(i).getTimestamp());
      EventMapEntity thisEvent = criticalEvents.get(i);

      if(thisEvent != null)
      {
        // A blacked-out event is marked processed with status false and stored, so it is neither
        // collected nor grouped with neighbours.
        if(Blackout.size > 0 && Blackout.isValidBlackout(thisEvent))
        {
          TFACLogger.logger.info("Not Processing event as Blackout is set : "+thisEvent.getStr());
          thisEvent.setProcessTime(new Date());
          thisEvent.setProcessStatus(false);
          thisEvent.store();
        }
        else
        {
          Date thisEventTime = thisEvent.getTimestamp();

          if(srdcMap.containsKey(thisEvent.getEventName()))
          {
            // look up the database of the file the event was found in
            FileEntityDA fileEntityDA = new FileEntityDA();
            // Looks up the file record by the event's file name. The code assumes a record exists,
            // since `getDatabase` is called on it directly.
            FileEntity fileEntity = fileEntityDA.pIdx.get(thisEvent.getFileName());

            String fileDb = fileEntity.getDatabase();

            // Without a database name, the instance name picks the bucket. For example, an
            // instance containing `+ASM` goes to bucket `+ASM`. If no marker matches, the empty or
            // null value itself becomes the bucket key.
            if (null == fileDb || fileDb.equals(""))
            {
              if (fileEntity.getInstance().contains("+ASM"))
              {
                fileDb = "+ASM";
              }
              else if (fileEntity.getInstance().contains("+APX"))
              {
                fileDb = "+APX";
              }
              else if (fileEntity.getInstance().contains("+IOS"))
              {
                fileDb = "+IOS";
              }
            }

            TFACLogger.logger.info("Trying to add " + thisEvent.getEventName() + " with db " + fileDb);

            if (Global.srdcBucket.containsKey(fileDb))
            {
              Set<SrdcEvent> uniqueSet = Global.srdcBucket.get(fileDb);

              // `add` returns false when the set already holds an equal `SrdcEvent`. The duplicate
              // is then recorded as metadata on the first entry with the same event name and
              // stored as processed at once, so it never fires its own collection.
              if (!uniqueSet.add(new SrdcEvent(thisEvent)))
              {
                TFACLogger.logger.info("Event " + thisEvent.getEventName()
                                       + " db " + fileDb + ". Failed to be added as another exists ", tracefac);

                for (SrdcEvent event : uniqueSet)
                {
                  if (event.getEvent().getEventName().equals(thisEvent.getEventName()))
                  {
                    event.addMetadata(thisEvent);
                    break;
                  }
                }

                thisEvent.setProcessTime(new Date());
                thisEvent.setProcessStatus(false);
                thisEvent.store();
              }
              else
              {
                TFACLogger.logger.info("Event " + thisEvent.getEventName() + " db " + fileDb + ". Successfully added to the set", tracefac);
                Global.srdcBucket.put(fileDb, uniqueSet);
              }
            }
            else
            {
              Set<SrdcEvent> newSet = new HashSet<SrdcEvent>();
              TFACLogger.logger.info("Creating first Event " + thisEvent.getEventName() + " db " + fileDb + " Successfully added to the set", tracefac);
              newSet.add(new SrdcEvent(thisEvent));
              Global.srdcBucket.put(fileDb, newSet);
            }
            // Updated even on the SRDC path, so the next non-SRDC event measures its gap from this
            // event.
            previousEventTime = thisEvent.getTimestamp();
          }
          else
          {
            // The first non-SRDC event opens the map as a single entry.
            if(simpleEventMap == null)
            {
              TFACLogger.logger.info("Adding the first event to processedEvents : "+thisEvent.getTimestamp());
              simpleEventMap = new LinkedList<EventMapEntity>();
              simpleEventMap.add(thisEvent);
              previousEventTime = thisEvent.getTimestamp();
            }
            else
            {
              Date zipTimeOfLastEvent = previousEventTime;
              long timeDiff = 0;

              if(compositeType == 1)
              {
                // Example for type 1 with a 300-second window: previous at 10:00:00 and this at
                // 10:03:00 gives 180, which is at most 300, so this event joins the group.
                // `previousEventTime` then moves to 10:03:00, so the window slides with each
                // merge.
                timeDiff = (thisEventTime.getTime() - zipTimeOfLastEvent.getTime())/1000;

                if(timeDiff <= zip_min_wait_time)
                {
                  //this means, current event has occurred within allowed time from previous event
                  TFACLogger.logger.info("Creating a composite event at "+thisEventTime);

                  List<EventMapEntity> compositeEvent = new ArrayList<EventMapEntity>();
                  // Pops the open group and re-wraps it in a new list, whether it was a lone event
                  // or already a composite, then appends the current event.
                  Object compositeObj = simpleEventMap.removeLast();

                  if(compositeObj != null)
                  {
                    if(compositeObj instanceof List<?>)
                    {
                      //this means this event was already a composite event. So add it to our list
                      List<EventMapEntity> compositeObjList = (List<EventMapEntity>)compositeObj;
                      compositeEvent.addAll(compositeObjList);
                    }
                    else
                    {
                      //this object was an event itself. 
                      compositeEvent.add((EventMapEntity)compositeObj);
                    }
                  }

                  //add existing event
                  compositeEvent.add(thisEvent);
                  previousEventTime = thisEvent.getTimestamp();

                  //add back to our list
                  simpleEventMap.add(compositeEvent);
                }
                else
                {
                  // The gap exceeded the window, so the rule switches to type 2 in this same
                  // iteration. The shifted time below is local and feeds the type-2 test just
                  // after.
                  compositeType = 2;
                  //event found greater than allowed time from zip time of previous event
                  //so create simple event time for the last event

                  //this was the previous previousEventTime
                  //this will be used in type 2 checking next
                  // i.e need to check time of next event with event time of last
                  // should be less than zip_event_check_time
                  Calendar eventCal = Calendar.getInstance();
                  eventCal.setTime(zipTimeOfLastEvent);
                  // The cast applies before the division, so, for example, 300 seconds becomes 5
                  // minutes added to the previous event's time.
                  eventCal.add(Calendar.MINUTE,(int)zip_min_wait_time/60);
                  zipTimeOfLastEvent = eventCal.getTime();

                  TFACLogger.logger.info("Added "+((int)(zip_min_wait_time/60))+" min to timestamp of last event in processedEvents : "+zipTimeOfLastEvent);
                }
              }

              //for type 1 case, check again and proceed if this is true
              if(compositeType == 2)
              {
                // Both gaps are in seconds. Example: window end 10:08:00, previous event 10:03:00,
                // this event 10:08:20, check time 30. The gaps are 20 (below 30) and 320 (at most
                // 600), so the event merges. An event at 10:20:00 gives 720 and starts a new
                // group.
                timeDiff = (thisEventTime.getTime() - zipTimeOfLastEvent.getTime())/1000;
                long fromPreviousEvent = (thisEventTime.getTime() - previousEventTime.getTime())/1000;

                // `zip_event_check_time` is 30 or, after long checking in `run`, 300, which widens
                // this test accordingly.
                if(timeDiff < zip_event_check_time  && fromPreviousEvent <= zip_max_wait_time)
                {
                  //append to composite event in simpleEventMap
                  TFACLogger.logger.info("Creating a composite event at : "+thisEventTime);

                  List<EventMapEntity> compositeEvent = new ArrayList<EventMapEntity>();
                  Object compositeObj = simpleEventMap.removeLast();

                  if(compositeObj != null)
                  {
                    if(compositeObj instanceof List<?>)
                    {
                      //this means this event was already a composite event. So add it to our list
                      List<EventMapEntity> compositeObjList = (List<EventMapEntity>)compositeObj;
                      compositeEvent.addAll(compositeObjList);
                    }
                    else
                    {
                      //this object was an event itself. 
                      compositeEvent.add((EventMapEntity)compositeObj);
                    }
                  }

                  //add existing event
                  compositeEvent.add(thisEvent);
                  //add back to our list
                  simpleEventMap.add(compositeEvent);
                  //previousEventTime is not updated while staying in compositeType 2
                  Date compositeEventTime = thisEventTime;
                }
                else
                {
                  //switching to compositeType 1 since the time b/w events is > zip_event_check_time
                  compositeType = 1;
                  //this is the first event after previous compositeType 1 (so added to list)
                  //add event to simpleEventMap
                  simpleEventMap.add(thisEvent);
                  previousEventTime = thisEvent.getTimestamp();
                }
              }
          }
          }
        }
      }
    }

    // Both kinds of firing depend on `Global.allowZips`. The SRDC path runs first so it can use
    // the critical-events ID before that ID is reset below.
    if (Global.allowZips && (Global.srdcBucket.size() > 0))
    {
      processSRDCS();
    }

    if(null != simpleEventMap && Global.allowZips)
    {
      fireTrimZips(simpleEventMap);
    }
    else
    {
      TFACLogger.logger.debug("No auto diag collection as processedEvents is null");
    }

    // Cleared only after both firing paths have read it as their log id.
    Global.setCriticalEventsID("");
  }

  /**
   * Fires one SRDC collection per database bucket. A bucket with several events has their SRDC XML
   * definitions merged into a temporary `srdc_autosrdc.xml`, run as `-srdc autosrdc` with the
   * union of their parameters, and then deleted. A single event runs its own named SRDC. Every
   * event is stored as processed, and event metadata is gathered into `Global.autoSrdcMetadata`
   * for the notification step.
   */
  private void processSRDCS()
  {
    HashMap srdcMap = AutoSRDCMappings.getInstance().getAutoSrdcs();

    String event_time;
    String logid = "";
    // Pattern for tag names, with underscores and a literal T so the result contains no spaces or
    // colons.
    SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd'T'HH_mm_ss");
    Host host = new Host();
    String localHost = host.getHostname().trim();

    TFACLogger.logger.info("Process SRDC function");

    for (String fileDb : Global.srdcBucket.keySet())
    {
      Set<SrdcEvent> events = Global.srdcBucket.get(fileDb);
      Date firstEventTime = null;
      String fileName = "";
      isNotify = false;

      if (events.size() > 1)
      {
        Set<String> args = new HashSet<String>();
        List<SrdcCollection> collections = new ArrayList<SrdcCollection>();

        for (SrdcEvent metaEvent : events)
        {
          TFACLogger.logger.info(metaEvent.getEvent().getEventName());

          FileEntityDA fileEntityDA = new FileEntityDA();
          FileEntity fileEntity = fileEntityDA.pIdx.get(metaEvent.getEvent().getFileName());

          // The bucket is a `HashSet`, so "first" is the first in iteration order, not necessarily
          // the earliest. That event supplies the event time and the file used later for the owner
          // lookup.
          if (null == firstEventTime)
          {
            firstEventTime = metaEvent.getEvent().getTimestamp();
            fileName = fileEntity.getFileName();
          }

          // Non-null in practice, because events enter a bucket only when the mapping contains
          // their name.
          AutoSRDCType autoSRDCType = (AutoSRDCType) srdcMap.get(metaEvent.getEvent().getEventName());

          // Entries are cleared only at the end of `fireSrdcCollection`. A bucket that does not
          // reach that call leaves its entries in place for the next bucket's notification.
          Global.autoSrdcMetadata.addAll(metaEvent.getMetadata());
          // A set, so a parameter needed by several SRDC types appears once on the command line.
          args.addAll(autoSRDCType.getParameters());

          // A definition that cannot be read is only logged. The merge then proceeds with the
          // remaining collections.
          SrdcCollection collection = SrdcXMLReader.getInstance().processXML(Properties.resourcesDir + File.separator + autoSRDCType.getFileName());

          if (null != collection)
          {
            collections.add(collection);
          }
          else
          {
            TFACLogger.logger.info("Trying to get collection for " + autoSRDCType.getFileName() + " Failed! ");
          }

          // isNotify is cleared for each database bucket and each collection entry.
          if ((!isNotify) && metaEvent.getEvent().isNotify())
          {
            isNotify = true;
          }

          metaEvent.getEvent().setProcessTime(new Date());
          metaEvent.getEvent().setProcessStatus(false);
          metaEvent.getEvent().store();
        }

        // A null merge result means nothing is fired for this bucket, though its events are
        // already stored as processed.
        SrdcCollection mergedCollected = SrdcMergeManager.merge(collections);

        // Merging is true, compile and fire it.
        if (null != mergedCollected)
        {
          // One fixed path is reused for every bucket. It is overwritten here and deleted after
          // firing.
          String srdcCompositeFile = Properties.resourcesDir + File.separator + "srdc_autosrdc.xml";
          boolean status = false;

          try (BufferedWriter pw = new BufferedWriter(new FileWriter(srdcCompositeFile)))
          {
            pw.write(mergedCollected.toString());
            status = true;

            TFACLogger.logger.debug(" autosrdc.xml file " + mergedCollected.toString());
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }

          if (status)
          {
            String fireArgs = "-srdc autosrdc ";

            // Only `database` and `event_time` produce arguments; other parameter names are
            // ignored. The event time is quoted because the format contains a space.
            for (String arg : args)
            {
              if (arg.equals("database"))
              {
                fireArgs += "-database " + fileDb + " ";
              }
              else
              {
                if (arg.equalsIgnoreCase("event_time"))
                {
                  SimpleDateFormat dbDateFormat = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss");
                  event_time = dbDateFormat.format(firstEventTime);
                  fireArgs += "-event_time " + "\"" + event_time + "\"";
                }
              }
            }

            // Example shape: `auto_srdcComposite`, then the formatted first event time, then
            // `_node_` and the local host name.
            String tagName = "auto_srdcComposite" + format.format(firstEventTime) + "_node_" + localHost;
            fireArgs += " -tag " + tagName;

            // `-logid` is added only when a critical-events ID is set.
            if (Global.getCriticalEventsID().length() > 0)
            {
              logid = Global.getCriticalEventsID();
              fireArgs += " -logid " + logid;
            }

            TFACLogger.logger.debug("Args :" + fireArgs);

            fireSrdcCollection(fireArgs, fileName, localHost, tagName);

            // Deleted after `fireSrdcCollection` returns. A failed delete is only logged, and the
            // next write overwrites the file.
            boolean deleted = (new File(srdcCompositeFile)).delete();

            if (!deleted)
            {
              TFACLogger.logger.info("File " + srdcCompositeFile + "was not able to be deleted", tracefac);
            }
          }
        }
        else
        {
          TFACLogger.logger.info("Unable to run auto collection merge was null", tracefac);
        }
      }
      else
      {
        // A single-event bucket runs the SRDC named by its own mapping, with the event's own
        // timestamp used for `event_time`.
        SrdcEvent metaEvent = events.iterator().next();

        TFACLogger.logger.info(metaEvent.getEvent().getEventName());

        AutoSRDCType autoSRDCType = (AutoSRDCType) srdcMap.get(metaEvent.getEvent().getEventName());
        Global.autoSrdcMetadata.addAll(metaEvent.getMetadata());

        String args = "-srdc " + autoSRDCType.getName() + " ";

        for (String arg : autoSRDCType.getParameters())
        {
          if (arg.equals("database"))
          {
            args += "-database " + fileDb + " ";
          }
          else
          {
            if (arg.equalsIgnoreCase("event_time"))
            {
              SimpleDateFormat dbDateFormat = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss");
              event_time = dbDateFormat.format(metaEvent.getEvent().getTimestamp());
              args += "-event_time " + "\"" + event_time + "\"";
            }
          }
        }

        // Includes the event name, so the tag differs from both the composite tag and tags for
        // other events at the same time.
        String tagName = "auto_srdc" + metaEvent.getEvent().getEventName() + "_" + format.format(metaEvent.getEvent().getTimestamp()) + "_node_" + localHost;
        args += " -tag " + tagName;

        if (Global.getCriticalEventsID().length() > 0)
        {
          logid = Global.getCriticalEventsID();
          args += " -logid " + logid;
        }

        TFACLogger.logger.info("Args :" + args);

        // `isNotify` was reset for this bucket at the top of the loop, so here it comes from this
        // single event alone.
        if (!isNotify)
        {
          TFACLogger.logger.info("This was not notify");
          if (metaEvent.getEvent().isNotify())
          {
            TFACLogger.logger.info("IsNotifiy set to true");
            isNotify = true;
          }
        }

        metaEvent.getEvent().setProcessTime(new Date());
        metaEvent.getEvent().setProcessStatus(false);
        metaEvent.getEvent().store();

        // Passes the event's file name, whose owner decides, outside Windows, which user runs
        // tfactl.
        fireSrdcCollection(args, metaEvent.getEvent().getFileName(), localHost, tagName);
      }
    }

    // Empties the shared bucket so the next `processEvents` call starts clean.
    Global.srdcBucket.clear();
  }

  /**
   * Builds a tfactl `diagcollect` command from the given arguments and runs it with a 600-second
   * limit. On Windows it runs directly; elsewhere it runs as the owner of the event file, and only
   * if `TFAAccessManager` accepts that user. If `isNotify` is set, it mails the collected event
   * metadata and the collection's `results.txt` to the owner's address and to the global address.
   * It always clears `Global.autoSrdcMetadata`.
   */
  private void fireSrdcCollection(String fireArgs, String fileName, String localHost, String tagName)
  {
    String tfactl = "";

    if(Properties.isWindows())
    {
      tfactl = Properties.tfaHome + File.separator + "bin"  + File.separator + "tfactl.bat";
    }
    else
    {
      tfactl = Properties.tfaHome + File.separator + "bin"  + File.separator + "tfactl";
    }

    String command = tfactl + " diagcollect " + fireArgs;
    boolean hasAccess = false;
    String fileOwner = "";

    TFACLogger.logger.info("Command :"+command);

    if(Properties.isWindows())
    {
      ExecUtil.execCommand(command, 600L, TimeUnit.SECONDS);
    }
    else
    {
      // Reading the owner of a missing or unreadable file throws `IOException`, which is logged.
      // The command is then not run and `hasAccess` stays false.
      Path path = Paths.get(fileName);

      try
      {
        fileOwner = Files.getOwner(path).getName();

        if(TFAAccessManager.checkUserAccess(fileOwner))
        {
          hasAccess = true;
          ExecUtil.execCommand(fileOwner, command, 600L, TimeUnit.SECONDS);
        }
        else
        {
          TFACLogger.logger.info("AutoSRDC: User "+fileOwner+" does not have access to TFA");
        }
      }
      catch (IOException e)
      {
        TFACLogger.logger.info("Exception while executing SRDC command : "+e.getMessage());
        e.printStackTrace();
      }
    }

    // Set by the caller for the current bucket before this call.
    if (isNotify)
    {
      String notificationAddress = Global.notificationAddress;
      String subject = "TFA Event Notification from "+localHost;
      String body = "";

      TFACLogger.logger.info("Notification from AutoSRDC's");

      for (Map metaData : Global.autoSrdcMetadata)
      {
        body+="Event: "+metaData.get("searchString")+"\n";
        body+="Event time: "+metaData.get("timestamp")+"\n\n";
        body+="File containing event: "+metaData.get("fileName")+"\n\n";
        body+="String containing event: "+metaData.get("str")+"\n\n";
      }

      // `results.txt` is looked for in the repository directory under a folder named by the tag
      // passed in.
      String resultsFile = RepositoryManager.getInstance().getDirectory() + File.separator + tagName + File.separator + "results.txt";

      try
      {
        if(new File(resultsFile).exists())
        {
          BufferedReader buffReader = new BufferedReader(new FileReader(resultsFile));
          String line = null;
          String logData = "\n";
          while((line=buffReader.readLine()) != null)
          {
            logData += line+"\n";
          }
          buffReader.close();
          body += logData;
        }
        else
        {
          TFACLogger.logger.error("Result file not found");
        }
      }
      catch (Exception e)
      {
        TFACLogger.logger.error("Exception while reading result file : "+e.getMessage());
        e.printStackTrace();
      }

      // Mail goes out only when some metadata was gathered. The body states either where logs go
      // or that the owner lacked permission to run TFA.
      if(Global.autoSrdcMetadata.size() > 0)
      {
        try
        {
          if(hasAccess)
          {
            body+="Logs will be collected at: " + RepositoryManager.getInstance().getDirectory() + File.separator + tagName;
          }
          else
          {
            body+="TFA was not able to generate the auto  collection. User"+fileOwner+" does not have permissions to run TFA.";
          }
          //add the lines of the results file
          if(new File(resultsFile).exists())
          {
            BufferedReader buffReader = new BufferedReader(new FileReader(resultsFile));
            String line = null;
            String logData = "\n";
            while((line=buffReader.readLine()) != null)
            {
              logData += line+"\n";
            }
            buffReader.close();
            body += logData;
          }
          else
          {
            TFACLogger.logger.error("Result file not found");
          }
  
          // The personal address comes from the owner of the first metadata entry's file, looked
          // up in `Global.userAddresses`. With no address mapped, only the global address is
          // mailed.
          Path path = Paths.get((String)Global.autoSrdcMetadata.get(0).get("fileName"));
          fileOwner = Files.getOwner(path).getName();
  
          String userAddress = Global.userAddresses.get(fileOwner);
          TFACLogger.logger.info("File Owner: "+fileOwner+ " User Address: "+userAddress);
  
          if(userAddress != null)
          {
            Notification notify = new Notification("tfa",userAddress,null,null,subject,body);
            notify.start();
          }
  
        }
        catch(Exception e)
        {
          TFACLogger.logger.error("Exception while sending a mail : "+e.getMessage());
          e.printStackTrace();
        }
  
        //there may not be a user associated with a db for auto srdc's
        //so here we check if a global address is set
        //if set, then send a mail to that also
        if(notificationAddress != null)
        {
          Notification notify = new Notification("tfa",notificationAddress,null,null,subject,body);
          notify.start();
        }
        
      }

    }

    // Cleared on every call, whether or not mail was sent, so metadata from one bucket does not
    // reach the next call.
    Global.autoSrdcMetadata.clear();
  }

  /**
   * For each group in the map, builds one metadata map per event, a time window from the events'
   * trim buffers, and a component list. It skips clusterwide groups already covered by a running
   * auto collection. Otherwise it optionally mails notifications and stores a
   * `startdiagcollection` Action carrying the arguments and metadata. This method stores the
   * request but does not run tfactl itself.
   */
  private void fireTrimZips(LinkedList simpleEventMap)
  {
    SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd'T'HH_mm_ss");
    Host host = new Host();
    String localHost = host.getHostname().trim();

    for(Object thisObj : simpleEventMap)
    {
      List<Map<String,Object>> collectionMetadata = new ArrayList<Map<String,Object>>();
      long maxStartBuffer = 0;
      long maxEndBuffer = 0;
      Date startTime = null;
      Date endTime = null;
      String zipName = "";
      // Both flags are reset per group and then set if any event in the group carries them.
      isNotify = false;
      isClusterwide = false;

      if(thisObj instanceof List<?>)
      {
        List<EventMapEntity> compositeEvent = (List<EventMapEntity>)thisObj;

        for(EventMapEntity event : compositeEvent)
        {
          TFACLogger.logger.info("compositeEvents: "+event.getTimestamp());
        }

        // The `TreeSet` orders events by `EventMapEntity`'s natural ordering and drops any that
        // compare equal, so metadata follows that order rather than insertion order.
        Iterator<EventMapEntity> itr = new TreeSet<EventMapEntity>(compositeEvent).iterator();
        int k=0;
        while(itr.hasNext())
        {
          EventMapEntity compositeEventObj = itr.next();
          if(compositeEventObj != null)
          {
            if((compositeEventObj != null) && (compositeEventObj.getTimestamp() != null))
            {
              Map<String,Object> metaData = new HashMap<String,Object>();
              // CHA events have no file record, so fixed values are used, including component
              // `CHA`, which adds `cha` to the components collected.
              if(compositeEventObj.getSearchString().contentEquals("CHA_EVENT"))
              {
                metaData.put("str",compositeEventObj.getStr());
                metaData.put("timestamp",compositeEventObj.getTimestamp());
                metaData.put("searchString",compositeEventObj.getSearchString());
                metaData.put("fileName","CHA_EVENT");
                metaData.put("host",new Host().getHostname().trim());
                metaData.put("database","mydb");
                metaData.put("instance","mydb1");
                metaData.put("component","CHA");
                metaData.put("alsoCollectFor",null);
                metaData.put("requestClient","CHA_EVENT");
              }
              else
              {
                FileEntityDA fileEntityDA = new FileEntityDA();
                FileEntity fileEntity = fileEntityDA.pIdx.get(compositeEventObj.getFileName());

                metaData.put("str",compositeEventObj.getStr());
                metaData.put("timestamp",compositeEventObj.getTimestamp());
                metaData.put("searchString",compositeEventObj.getSearchString());
                metaData.put("fileName",compositeEventObj.getFileName());
                metaData.put("host",fileEntity.getHostname());
                metaData.put("database",fileEntity.getDatabase());
                metaData.put("instance",fileEntity.getInstance());
                metaData.put("component",fileEntity.getComponent());
                metaData.put("alsoCollectFor",fileEntity.getAlsoCollectFor());
              }

              // Uses the largest start and end buffers in the group, so the window fits the most
              // demanding event. Buffers are milliseconds, since they are applied to `getTime()`.
              maxStartBuffer = getMax(maxStartBuffer,compositeEventObj.getEventStartTrimBuffer());
              maxEndBuffer = getMax(maxEndBuffer,compositeEventObj.getEventEndTrimBuffer());

              if ((null != compositeEventObj.getExtraComponents()) && ((compositeEventObj.getExtraComponents().size() > 0)))
              {
                metaData.put("extraFilesToCollect", compositeEventObj.getExtraComponents());
              }

              metaData.put("collectionType", "auto");

              collectionMetadata.add(metaData);

              // Flags are only ever raised here, so once both are true, later events cannot change
              // them.
              if( (!isNotify) || (!isClusterwide))
              {
                if (compositeEventObj.isNotify())
                {
                  isNotify = true;
                }

                if (compositeEventObj.isClusterwide())
                {
                  isClusterwide = true;
                }
              }

              TFACLogger.logger.debug("compositeEvent "+compositeEventObj.getSearchString()+" "+compositeEventObj.getFileName()+" "+compositeEventObj.getTimestamp());
              TFACLogger.logger.debug("compositeEvent "+(k++)+" timestamp : "+compositeEventObj.getStr());

              compositeEventObj.setProcessTime(new Date());
              compositeEventObj.setProcessStatus(false);
              compositeEventObj.store();
            }
          }
        }

        // The window is anchored at the group's first event in insertion order, not the `TreeSet`
        // order. Example: an event at time T with a 3600000 ms start buffer and an 1800000 ms end
        // buffer gives T-1h to T+30m.
        Date compositeEventDate = compositeEvent.get(0).getTimestamp();

        long startTimeInMillis = compositeEventDate.getTime() - maxStartBuffer;
        Calendar calendarObj = Calendar.getInstance(); 
        calendarObj.setTimeInMillis(startTimeInMillis);
        startTime = calendarObj.getTime();

        calendarObj.setTimeInMillis(compositeEventDate.getTime() + maxEndBuffer);
        endTime = calendarObj.getTime();

        //for recent events in a realtime scan, collect up to the current time
        if(Global.fireZipsInRT && (compositeEventDate.getTime() > (Calendar.getInstance().getTimeInMillis()-(30*60*1000))))
        {
          endTime = Calendar.getInstance().getTime();
        }

        // The zip name uses the anchor event's time.
        zipName = "tfa_" + format.format(compositeEventDate) + ".zip";
      }
      else
      {
        TFACLogger.logger.info("Solitary Event : "+((EventMapEntity)thisObj).getTimestamp());

        // A lone event gets its window from its own buffers, with no maximum taken.
        long eventStartTrimBuffer = ((EventMapEntity)thisObj).getEventStartTrimBuffer();
        long eventEndTrimBuffer = ((EventMapEntity)thisObj).getEventEndTrimBuffer();
        Date eventTimestamp = ((EventMapEntity)thisObj).getTimestamp();

        long startTimeInMillis = eventTimestamp.getTime() - eventStartTrimBuffer;
        Calendar calendarObj = Calendar.getInstance(); 
        calendarObj.setTimeInMillis(startTimeInMillis);
        startTime = calendarObj.getTime();

        calendarObj.setTimeInMillis(eventTimestamp.getTime() + eventEndTrimBuffer);
        endTime = calendarObj.getTime();

        //for recent events in a realtime scan, collect up to the current time
        if(Global.fireZipsInRT && (eventTimestamp.getTime() > (Calendar.getInstance().getTimeInMillis()-(30*60*1000))))
        {
          endTime = Calendar.getInstance().getTime();
        }

        FileEntityDA fileEntityDA = new FileEntityDA();
        FileEntity fileEntity = fileEntityDA.pIdx.get(((EventMapEntity)thisObj).getFileName());
        zipName = "tfa_" + format.format(eventTimestamp) + ".zip";

        Map<String,Object> metaData = new HashMap<String,Object>();
        if(((EventMapEntity)thisObj).getSearchString().contentEquals("CHA_EVENT"))
        {
          metaData.put("str",((EventMapEntity)thisObj).getStr());
          metaData.put("timestamp",((EventMapEntity)thisObj).getTimestamp());
          metaData.put("searchString",((EventMapEntity)thisObj).getSearchString());
          metaData.put("fileName","CHA_EVENT");
          metaData.put("host",new Host().getHostname().trim());
          metaData.put("database","mydb");
          metaData.put("instance","mydb1");
          metaData.put("component","CHA");
          metaData.put("alsoCollectFor",null);
          metaData.put("requestClient","CHA_EVENT");
        }
        else
        {
          metaData.put("str",((EventMapEntity)thisObj).getStr());
          metaData.put("timestamp",((EventMapEntity)thisObj).getTimestamp());
          metaData.put("searchString",((EventMapEntity)thisObj).getSearchString());
          metaData.put("fileName",((EventMapEntity)thisObj).getFileName());
          metaData.put("host",fileEntity.getHostname());
          metaData.put("database",fileEntity.getDatabase());
          metaData.put("instance",fileEntity.getInstance());
          metaData.put("component",fileEntity.getComponent());
          metaData.put("alsoCollectFor",fileEntity.getAlsoCollectFor());
          // Only non-CHA solitary events record `TFAScanning` as the request client.
          metaData.put("requestClient","TFAScanning");
        }

        if( (null != ((EventMapEntity)thisObj).getExtraComponents()) && (((EventMapEntity)thisObj).getExtraComponents().size() > 0))
        {
          metaData.put("extraFilesToCollect",((EventMapEntity)thisObj).getExtraComponents());
        }

        metaData.put("collectionType","auto");
        collectionMetadata.add(metaData);

        if( (!isNotify) || (!isClusterwide))
        {
          if( ((EventMapEntity)thisObj).isNotify() )
          {
            isNotify = true;
          }

          if(((EventMapEntity)thisObj).isClusterwide())
          {
            isClusterwide = true;
          }
        }

        ((EventMapEntity)thisObj).setProcessTime(new Date());
        ((EventMapEntity)thisObj).setProcessStatus(false);
        ((EventMapEntity)thisObj).store();
      }

      TFACLogger.logger.debug("Firing trim zip with start : "+startTime+" and end : "+endTime);
      //generate and fire zip using startTime, endTime and logid

      SimpleDateFormat dbDateFormat = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss");
      // `toTime` stays null only if `endTime` is null; both branches above always set it.
      String fromTime = dbDateFormat.format(startTime);
      String toTime = null;
      if (null != endTime)
      {
        toTime = dbDateFormat.format(endTime);
      }
      // The tag uses the window's start time, not the event time.
      String tagName = "collection_"+format.format(startTime)+"_node_"+localHost;
      String component = "";
      String logid = "";

      // Falls back to the current time in milliseconds, so each group gets its own log id when no
      // critical-events ID is set.
      if(Global.getCriticalEventsID().length() == 0)
      {
        //no critical events ID, so use the current time as log id
        logid = ""+Calendar.getInstance().getTimeInMillis();
      }
      else
      {
        logid = Global.getCriticalEventsID();
      }

      TFACLogger.logger.debug("tagName : "+tagName+" logid  : "+logid);

      Set<String> componentSet = new HashSet<String>();
      Set<String> databaseSet = new HashSet<String>();

      // Component names are lowercased to form the `-<component>` flags. Database names are kept
      // only for RDBMS entries, trimmed, and deduplicated by the set.
      for (Map<String, Object> data : collectionMetadata)
      {
        String component1 = (String) data.get("component");

        if (component1.equalsIgnoreCase("RDBMS"))
        {
          String database = (String) data.get("database");
          databaseSet.add(database.trim());
        }

        componentSet.add(component1.toLowerCase());

        List<String> extraComps = (List<String>) data.get("extraFilesToCollect");
        if (null != extraComps)
        {
          for (String comp : extraComps)
          {
            componentSet.add(comp.toLowerCase());
          }
        }
      }

      TFACLogger.logger.debug("Components to collect : "+componentSet);
      String nodeArg = " -node local";

      boolean fireEvent = true;

      // Example: window 10:00 to 11:00 gives a span of 48 minutes and a cutoff of 10:48. A running
      // auto collection covering all these components and ending at 10:50 causes this group to be
      // skipped.
      if(isClusterwide)
      {
        nodeArg = " -node all -copy";

        //make sure there isnt already a clusterwide collection covering the same components
        //that attempts to collect for an interval covered by current collection
        List<String> runningAutoCollections = Action.getRunningAutoCollections();

        TFACLogger.logger.info("RunningAutoCollections: "+runningAutoCollections);

        for(String colId : runningAutoCollections)
        {
          Collection collObj = CollectionManager.getCollection(colId);
          TFACLogger.logger.info("Current Components to collect : "+componentSet);
          TFACLogger.logger.info("Running autocollection components : "+collObj.getComponentList());

          //are all components being collected by current diagcollect there in the running auto collection?
          if(collObj.getComponentList().containsAll(componentSet))
          {
            //yes. lets check if their time periods match/overlap
            TFACLogger.logger.debug("current end time: "+endTime.getTime());
            TFACLogger.logger.debug("current start time: "+startTime.getTime());
            double span = (endTime.getTime() - startTime.getTime())*0.8;
            TFACLogger.logger.debug("cutoff range: "+span);
            long cutoff = startTime.getTime() + (long) span;
            TFACLogger.logger.info("cutoff: "+cutoff);
            TFACLogger.logger.info("Previous end time: "+collObj.getEndTime().getTime());

            if(collObj.getEndTime().getTime() >=cutoff)
            {
              fireEvent = false;
              TFACLogger.logger.info("Ignoring AutoCollect");
              break;
            }
          }
        }
      }

      if(!fireEvent)
      {
        // A skipped group stores no Action and sends no mail, but its events were already stored
        // as processed above.
        continue;
      }
      
      // The node argument is local unless the group is clusterwide, in which case it collects from
      // all nodes with copying.
      String args = " -from "+fromTime+" -to "+toTime+" -z "+zipName+nodeArg+" -tag "+tagName+" -logid "+logid;

      // For `rdbms`, the database list (each name followed by a comma), or `all` when none is
      // known, is inserted just before the `-rdbms` flag.
      for (String comp : componentSet)
      {
        if (comp.equalsIgnoreCase("rdbms"))
        {
          if (databaseSet.size() > 0)
          {
            args += " -database ";

            for (String db : databaseSet)
            {
              args += db + ",";
            }
          }
          else
          {
            args += " -database all";
          }
        }

        args += " -" + comp;
      }

      String logfile = logid + StringUtil.getReplacementFor(localHost);
      // The Action's argument string is the diagcollect arguments, then a colon, then a log file
      // name built from the log id and the host name.
      String fullargs = args+":"+logfile;
      TFACLogger.logger.info("Args for trim zip : "+fullargs);

      if(isNotify)
      {
        String notificationAddress = Global.notificationAddress;
        String subject = "TFA Event Notification from "+localHost;
        String body = "";
        String fileOwner = "";

        // The body accumulates across entries. Each owner's mail contains every entry up to and
        // including its own, while the global address gets the full body once.
        for (Map<String, Object> data : collectionMetadata)
        {
          body += "Event: " + data.get("searchString") + "\n";
          body += "Event time: " + data.get("timestamp") + "\n\n";
          body += "File containing event: " + data.get("fileName") + "\n\n";
          body += "String containing event: " + data.get("str") + "\n\n";
          body += "Logs will be collected at: " + RepositoryManager.getInstance().getDirectory() + File.separator + tagName;

          try
          {
            // For CHA events the stored file name is `CHA_EVENT`. Reading its owner can throw,
            // which is caught and logged, and only the global mail is sent.
            Path path = Paths.get((String) data.get("fileName"));
            fileOwner = Files.getOwner(path).getName();
            String userAddress = Global.userAddresses.get(fileOwner);

            TFACLogger.logger.info("File Owner: " + fileOwner + " User Address: " + userAddress);

            if (userAddress != null)
            {
              Notification notify = new Notification("tfa", userAddress, null, null, subject, body);
              notify.start();
            }
          }
          catch (Exception e)
          {
            TFACLogger.logger.error("Exception while sending a mail : " + e.getMessage());
            e.printStackTrace();
          }
        }

          //there may not be a user associated with a db for auto srdc's
          //so here we check if a global address is set
          //if set, then send a mail to that also
          if (notificationAddress != null)
          {
            Notification notify = new Notification("tfa", notificationAddress, null, null, subject, body);
            notify.start();
          }
      }

      // Stored with the local host as target and `TFAScanning` as requester, along with the
      // per-event metadata list.
      Action newAction = new Action("startdiagcollection",localHost,"TFAScanning",fullargs);
      newAction.setMetadata(collectionMetadata);

      TFACLogger.logger.debug("Metadata : "+collectionMetadata);
      newAction.store();
   }
  }

  /**
   * Returns the larger of the two values, or the first one on a tie, as a boxed `Long` that the
   * callers unbox.
   */
  private Long getMax (long i1, long i2)
  {
    Long l1 = new Long (i1);
    Long l2 = new Long (i2);

    if(l1.compareTo(l2) >= 0)
    {
      return i1;
    }
    else
    {
      return i2;
    }
   }
}
