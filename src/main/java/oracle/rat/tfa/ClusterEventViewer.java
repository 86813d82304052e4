/*
 * Subscribes to cluster events through a native connection and turns CHA incident state changes
 * into indexed event records, critical-event entries and mail notifications. run calls
 * tfaEventViewer, which subscribes a separate handler instance and then polls until stopThread, a
 * lost connection or an interrupt ends the loop. Each delivered event reaches handleEvent, which
 * records abnormal incidents in the shared Global.chaAbnormalEvents collection, keyed by problem
 * key plus host, so that a later NORMAL event can be reported as cleared. Raised records, critical
 * events and mails are produced only when the event's host matches the local hostname.
 */
package oracle.rat.tfa;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.cha.resources.diag.ChaDiagnosisMsg;
import oracle.cha.resources.diag.ChaDiagnosisMsgKey;
import oracle.clsce.ClusterEvents;
import oracle.clsce.ClusterEventsException;
import oracle.clsce.Event;
import oracle.clsce.EventHandler;
import oracle.clsce.impl.ClusterEventsNative;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.util.Notification;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

import org.apache.lucene.index.CorruptIndexException;

/**
 * One class serves both as the polling thread and as the event handler; handleEvent runs on
 * whichever instance was passed to subscribe.
 */
public class ClusterEventViewer extends Thread implements EventHandler {

  private static final String EXIT_TYPE = "EONS_TEST_QUIT";
  private static final int WAIT_MS = 60000;
  /**
   * While false, tfaEventViewer runs its own wait loop after subscribing instead of returning
   * straight to unsubscribe.
   */
  private static boolean callback=false;
  /**
   * Turns diagnosis keys into the problem, description, cause and action texts used in records and
   * mails.
   */
  private ChaDiagnosisMsg diagMsg;
  /**
   * Loop condition for tfaEventViewer; set by stopThread, by a lost connection or by an interrupt.
   */
  private boolean stopThread;

  public ClusterEventViewer() {
    diagMsg= new ChaDiagnosisMsg();
    stopThread=false;
    HsJvmHeapDumper.installDumper(this);
  }

  /**
   * Synchronized so that notifyAll holds the monitor the loop waits on; it wakes the loop, which
   * then sees the flag without sitting out the full 500 ms pause.
   */
  public synchronized void stopThread() {
    stopThread = true;
    notifyAll();
  }

  public void run() {
    TFACLogger.scanlogger.info("Started Cluster Event Viewer Thread...");
    // Any exception from subscribing or polling is only logged, and the thread then ends.
    try {
      tfaEventViewer();
    }catch(Exception e) {
      TFACLogger.scanlogger.info("Failed to start Cluster Event Viewer");
    }
  }

  public void tfaEventViewer() throws Exception {

    ClusterEvents cluster         = null;
    String                subscription    = "";
    // The handler is a new instance, so events are handled with that object's diagMsg, and
    // stopThread on this object does not touch the handler's flag.
    ClusterEventViewer    handler         = new ClusterEventViewer();
    int                   flags           = 0;

    try {
      cluster = new ClusterEventsNative(0);
      // An empty subscription string and zero flags are passed as they are; a
      // ClusterEventsException is logged and execution continues.
      cluster.subscribe(subscription, handler, flags);
    } catch (ClusterEventsException e) {
      TFACLogger.scanlogger.info("Error: " + e.getMessage());
    }

    // loop if we're not doing async
    if (!callback) {
      try {
        // Each pass calls waitEvent(100) and then waits up to 500 ms on this monitor; the loop
        // also ends once the connection reports it is no longer connected.
        while(!stopThread) {
          cluster.waitEvent(100);
          synchronized (this) {
            wait(500);
          }

          if (!cluster.isConnected()) {
            TFACLogger.scanlogger.info("Connection to ONS lost - CRS May be down");
            stopThread=true;
          }
        }
      }
      catch (InterruptedException ie) {
        TFACLogger.scanlogger.info("Thread  Interrupted");
        // On interrupt the method returns at once, so the unsubscribe below is not reached on this
        // path.
        stopThread=true;
        return;
      }
    }

    TFACLogger.scanlogger.info("Unsubscribe from ONS");

    // Reached when the loop exits through the flag or the lost connection, or directly when
    // callback is true.
    cluster.unsubscribe();
  }

  public void handleEvent(Event event, int flags) {
    String problemKey = "";
    String targetName = "";
    String targetType = "";
    String hostName = "";
    String timestamp = "";
    String key = "";
    String instanceName = "";
    String problem = "";
    String description = "";
    String cause = "";
    String action = "";

    // Any event delivered with nonzero flags is ignored entirely.
    if (0 != flags)
      return;

    if (event.getType().equals(EXIT_TYPE)) {
      // we're told to shutdown
      TFACLogger.scanlogger.info("Got shutdown event");
      return;
    }

    // Compared case-insensitively with HOST_NAME later to decide whether this node acts on the
    // event.
    String localHostname = (new Host()).getHostname().trim();
    String eventJson = "";
    Map map = null;
    TFACLogger.scanlogger.debug("EVENT TYPE" +  event.getType() );
    if(event.getType().contentEquals("CHA_INCIDENT_STATE_CHANGE")) {
      map = event.getDataMap();
      TFACLogger.scanlogger.debug("Event Line:: " + map);
      problemKey = (String)map.get("PROBLEM_KEY");
      targetName = (String)map.get("TARGET_NAME");
      targetType = (String)map.get("TARGET_TYPE");
      hostName = (String)map.get("HOST_NAME");
      timestamp = (String)map.get("TIMESTAMP");
      instanceName = (String)map.get("INSTANCE_NAME");

      // The parts are joined without a separator, so problem key "P1" and host "n2" give the
      // tracking key "P1n2".
      String eventKey  = problemKey+hostName;
      eventKey.toLowerCase();
      // The problem key selects the message keys whose texts diagMsg looks up below.
      ChaDiagnosisMsgKey eventComponents = ChaDiagnosisMsgKey.valueOf(problemKey);
      ChaDiagnosisMsgKey descriptionKey = eventComponents.getDescription();
      ChaDiagnosisMsgKey causeKey = eventComponents.getCause();
      ChaDiagnosisMsgKey actionKey = eventComponents.getAction();

      problem = diagMsg.getString(eventComponents.toString());
      description = diagMsg.getString(descriptionKey.toString());
      cause = diagMsg.getString(causeKey.toString());
      action = diagMsg.getString(actionKey.toString());
      String state = (String)map.get("STATE");
      SimpleDateFormat sdf = null;
      Date dateTimeStamp = null;

      // TIMESTAMP is parsed as yyyy-MM-dd HH:mm:ss; if it cannot be parsed, the current time is
      // used, so dateTimeStamp is never null afterwards.
      try {
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String ts = (String)map.get("TIMESTAMP");

        dateTimeStamp = sdf.parse(ts);
      } catch(ParseException pe) {
        TFACLogger.scanlogger.debug("Bad Date");
        dateTimeStamp = new Date();
      }

      // Track ABNORMAL incidents; a NORMAL state clears a tracked one
      if((Global.chaAbnormalEvents.contains(eventKey)) || (!state.equalsIgnoreCase("NORMAL"))) {
        // The outer test admits tracked keys in any state and untracked keys in any non-NORMAL
        // state; an untracked NORMAL falls to the last else. Here a tracked key turning NORMAL is
        // cleared.
        if((Global.chaAbnormalEvents.contains(eventKey)) && (state.equalsIgnoreCase("NORMAL"))) {
          Global.chaAbnormalEvents.remove(eventKey);
          TFACLogger.scanlogger.debug("ABNORMAL Event removed from List due to event CLEAR" + eventKey);

          String eventState = "CLEARED";
          // The pattern gives a 17-digit value; parsed timestamps carry whole seconds, so the last
          // three digits are 000. It is written unquoted, as a JSON number.
          DateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmssSSS");

          String source_type = "CHAEVT", source_path="";
          String source = "CHAEVT";

          String database = "CHAOSEVT";
          // The database field holds the target name for database targets and the fixed
          // placeholder for all others.
          if(targetType.equalsIgnoreCase("database")) {
            database = targetName;
          }

          String content = "CHA Event "+problem+" Cleared on " +hostName;
          // The cleared record carries no collectionid field, unlike the raised record below.
          eventJson = "{\"data_type\": \"event\",\"hostname\": \"" + hostName
            + "\",\"timestamp\": " + sdfDate.format(dateTimeStamp)
            + ",\"event_id\": \"CHAEVT\",\"name\": \""
            + problemKey + "\",\"content\": \"" + content + "\",\"source\": \""
            + source + "\",\"source_path\": \"" + source_path + "\",\"source_type\": \""
            + source_type + "\",\"component\": \"CHA\",\"chaincidentstate\": \"" + eventState
            + "\",\"database\": \"" + database + "\",\"instance\": \"" + instanceName
            + "\",\"alertlevel\": 1}";

          // Index the record
          try {
            TFACLogger.scanlogger.debug("Indexing the record - " + eventJson);
            // Each record is indexed and committed on its own; on CorruptIndexException the shared
            // indexer reference is set to null and Global.fixIndexCorruption is raised.
            IndexGlobals.dataIndexer.indexRecord(eventJson);
            IndexGlobals.dataIndexer.commit();
          } catch (CorruptIndexException e) {
            Global.fixIndexCorruption = true;
            IndexGlobals.dataIndexer = null;
            TFACLogger.scanlogger.error("CorruptIndexException: Failed to add document to the index");
            e.printStackTrace();
          }
        } else {
          // A tracked key that arrives as ABNORMAL again is only logged; an untracked key, or a
          // tracked key in another non-NORMAL state, is added.
          if((Global.chaAbnormalEvents.contains(eventKey)) && (state.equalsIgnoreCase("ABNORMAL"))) {
            TFACLogger.scanlogger.debug("Duplicate ABNORMAL Event received" + eventKey);
          } else {
            Global.chaAbnormalEvents.add(eventKey);
            TFACLogger.scanlogger.debug("Added ABNORMAL Event received to List" + eventKey);
          }
        }

        TFACLogger.scanlogger.debug("+++++++ CHA EVENT ++++++++");
        TFACLogger.scanlogger.debug("Time        : " + timestamp);
        TFACLogger.scanlogger.debug("Target      : " + targetName);
        TFACLogger.scanlogger.debug("Problem Key : " + problemKey);
        TFACLogger.scanlogger.debug("Problem     : " + problem);
        TFACLogger.scanlogger.debug("Description : " + description);
        TFACLogger.scanlogger.debug("Cause       : " + cause);
        TFACLogger.scanlogger.debug("Action      : " + action);
        TFACLogger.scanlogger.debug("State       : " + state);
        TFACLogger.scanlogger.debug("++++++++++++++++++++++++++");

        // Everything below runs only on the event's own host, whereas the cleared record above is
        // indexed by any node that receives the event.
        if (localHostname.equalsIgnoreCase(hostName)) {
          if(Global.isChaAutoCollect()) {
            // Auto-collection is set up only for ABNORMAL, not for other non-NORMAL states; it
            // runs before the raised record is built, so a collection ID it creates lands in that
            // record.
            if(((String)map.get("STATE")).contentEquals("ABNORMAL")) {
              TFACLogger.scanlogger.info("setting up Critical Event for CHA Event" );
              addCriticalEvent(dateTimeStamp, map);
            }
          } else {
            TFACLogger.scanlogger.info("Not setting up Critical Event for CHA Event "+problem+"- CHA Autocollect disabled");
          }

          if(state.equalsIgnoreCase("ABNORMAL")) {
            String eventState = "RAISED";
            DateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmssSSS");

            String source_type = "CHAEVT", source_path="";
            String source = "CHAEVT";

            String database = "CHAOSEVT";
            if(targetType.equalsIgnoreCase("database")) {
              database = targetName;
            }

            String content = "CHA Event "+problem+" Raised on " +hostName+ ": Desription "+description+": Cause "+cause+": Action "+action;
            eventJson = "{\"data_type\": \"event\",\"hostname\": \"" + hostName
              + "\",\"timestamp\": " + sdfDate.format(dateTimeStamp)
              + ",\"event_id\": \"CHAEVT\",\"name\": \""
              + problemKey + "\",\"content\": \"" + content + "\",\"source\": \""
              + source + "\",\"source_path\": \"" + source_path + "\",\"source_type\": \""
              + source_type + "\",\"component\": \"CHA\",\"chaincidentstate\": \"" + eventState
              + "\",\"database\": \"" + database + "\",\"instance\": \"" + instanceName
              + "\",\"alertlevel\": 1";

            // collectionid is added only when an ID is set, and its value is the ID followed by
            // StringUtil.getReplacementFor(hostName); otherwise the object is simply closed.
            if (Global.getCriticalEventsID() == null || Global.getCriticalEventsID().length() == 0) {
              eventJson += "}";
            } else {
              eventJson += ",\"collectionid\": \"" + Global.getCriticalEventsID()+StringUtil.getReplacementFor(hostName)
                                 + "\"}";
            }

            // Index the record
            try {
              TFACLogger.scanlogger.debug("Indexing the record - " + eventJson);
              IndexGlobals.dataIndexer.indexRecord(eventJson);
              IndexGlobals.dataIndexer.commit();
            } catch (CorruptIndexException e) {
              Global.fixIndexCorruption = true;
              IndexGlobals.dataIndexer = null;
              TFACLogger.scanlogger.error("CorruptIndexException: Failed to add document to the index");
              e.printStackTrace();
            }
          }

          // Mail goes out for raised, cleared and repeated ABNORMAL events alike, as long as
          // notification is enabled.
          if(Global.isChaNotification()) {
            TFACLogger.scanlogger.debug("Sending email for CHA Event" );
            sendEmail(dateTimeStamp, problem, description, cause, action, (String)map.get("STATE"),
                      hostName, targetName, targetType, instanceName);
          } else {
            TFACLogger.scanlogger.debug("Not Sending email for CHA Event - Notification Disabled");
          }
        } else {
          TFACLogger.scanlogger.debug("++++ CHA Event from "+ hostName +" Not "+ localHostname + " ++++");
        }
      } else {
        TFACLogger.scanlogger.debug("NORMAL Event received but no ABORMAL event to CLEAR");
      }
    } else {
      TFACLogger.scanlogger.debug("++++ Not CHA Event ++++");
    }
  }

  private void addCriticalEvent(Date timestamp, Map<String, String> map) {
    // 60*60*1000 = 3,600,000 ms, one hour, which is stored as the entity's duration.
    long duration = 60*60*1000;
    long origEventID = 0;
    String msgContext = "CHA_EVENT";
    // The key combines timestamp, context, the map's string form and type, so an event with the
    // same timestamp and map content finds the stored entity.
    EventMapKey mapKey = new EventMapKey(timestamp,msgContext,map.toString(),"CHA_EVENT");
    List criticalMsgs = null;
    EventMapDA presentEvtDA = new EventMapDA();

    EventMapEntity presentEvtEntity = presentEvtDA.pIdx.get(mapKey);

    // If there is no collection ID, generate one, so that we have a tag for retrieving this collection

    if(Global.getCriticalEventsID().length() == 0) {
      Utilities utils = new Utilities();
      Global.setCriticalEventsID(utils.getCollectionLogId());
    }

    if(presentEvtEntity == null) {
      // A new entity starts with origEventID 0 and a null message list.
      EventMapEntity eventMapEntity = new EventMapEntity(timestamp,map.toString(),msgContext,duration,origEventID,"CHA_EVENT",criticalMsgs);
      TFACLogger.scanlogger.debug("SearchString CHA_EVENT");
      TFACLogger.scanlogger.info("Adding critical event to criticalEvents at : " + eventMapEntity.getTimestamp() +
                                                                                       ":" + map.toString());
      TFACLogger.scanlogger.debug("Storing eventMapEntity");
      // New entities are stored with notify false, while an already stored entity is re-stored
      // with notify true; both are marked not clusterwide.
      eventMapEntity.setNotify(false);
      eventMapEntity.setClusterwide(false);
      eventMapEntity.store();
      Global.addToCriticalEvents(eventMapEntity);
    } else {
      TFACLogger.scanlogger.debug("eventMapEntity already exists in BDB");
      TFACLogger.scanlogger.debug("SearchString CHA_EVENT");
      TFACLogger.scanlogger.info("Adding critical event to criticalEvents at : " + presentEvtEntity.getTimestamp() +
                                                                                      ":" + map.toString() + ":CHA_EVENT");
         presentEvtEntity.setNotify(true);
         presentEvtEntity.setClusterwide(false);
         presentEvtEntity.store();
         Global.addToCriticalEvents(presentEvtEntity);
    }
  }

  private void sendEmail(Date timeStamp, String problem, String description, String cause, String action,
		         String state, String hostName, String targetName, String targetType, String instanceName) {
    String subject="";
    String text="";
    try {
      // Only the exact state ABNORMAL gets the raised wording; any other state gets the cleared
      // wording.
      if(state.contentEquals("ABNORMAL")) {
        subject = "TFA CHA Event "+problem+" on "+hostName;
        text = "At " + timeStamp.toString() + " Oracle Cluster Health Analyzer detected " +problem+" on host "+ hostName+"\n";
      } else {
        subject = "TFA CHA Event "+problem+" Cleared on "+hostName;
        text = "At " + timeStamp.toString() + " Oracle Cluster Health Analyzer cleared " +problem+" on host "+ hostName+"\n";
      }

      // Clusterware targets get a Cluster line; every other target type gets a Database and
      // Instance line.
      if(targetType.equalsIgnoreCase("clusterware")) {
        text += "Cluster: "+targetName+"\n\n";
      } else {
        text += "Database: "+ targetName + " Instance: "+instanceName+"\n\n";
      }

      text += "CHA Problem Description : "+description+"\n\n";
      text += "CHA Problem Cause : "+cause+"\n\n";
      text += "CHA Problem Action : "+action+"\n\n";

      // The recipient is looked up under "chatfa"; when it is missing, the mail is skipped and
      // only a log line is written.
      String userAddress = Global.userAddresses.get("chatfa");
      TFACLogger.scanlogger.info("CHA EVT: chatfa  User Address: " + userAddress);
      if(userAddress != null) {
        TFACLogger.scanlogger.info("Sending Mail to " + userAddress + " subject " + subject);
        (new Notification("tfa", userAddress, null, null, subject, text)).start();
      } else {
        TFACLogger.scanlogger.info( "Mail Address not set for subject " + subject);
      }
    } catch(Exception e) {
      // Any exception while building or sending the mail is logged and swallowed, so handleEvent
      // carries on.
      TFACLogger.scanlogger.error("Exception while sending a mail : " + e.getMessage());
      e.printStackTrace();
    }
  }
}
