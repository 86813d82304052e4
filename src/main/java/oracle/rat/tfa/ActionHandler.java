/*
 * Runs a background thread that reads every persisted Action record and acts on those still marked
 * REQUESTED, choosing the handler by action name, then pauses up to two seconds before the next
 * pass. Inventory runs, diagnostic collections and on-demand scans run in worker threads held in a
 * ten-entry slot array, which caps how many of them run at once. Zip transfers run in threads
 * outside that array, and the real-time scanner is stopped and restarted through Global. Handlers
 * record progress on the Action itself (RUNNING, complete or failed) and store it. One action
 * reloads the DB utility XML catalogs into Global maps; readProfiles is public static, so it can
 * also be called elsewhere with a profile name and mode to toggle one member. stopThread ends
 * polling and interrupts the slot threads.
 */
package oracle.rat.tfa;

import static oracle.rat.tfa.util.Properties.tfaHome;
import static oracle.rat.tfa.util.TFACLogger.logger;
import static oracle.tfa.common.HsJvmHeapDumper.installDumper;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.entity.entitykey.ActionKey;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs as its own thread, and run() holds the poll loop. Worker threads for inventory, diagnostic
 * collection and on-demand scans are tracked in a fixed slot array. Zip-transfer and real-time
 * scanner threads are not tracked there.
 */
public class ActionHandler extends Thread {

  /**
   * Checked at the top of each poll pass; once true, the loop exits after the current pass. It is
   * set by stopThread(), by an interrupt, by an invalid environment at startup, or after one pass
   * in offline mode.
   */
  private boolean stopThread = false;
 
  /**
   * Capacity of the slot array. With 10 slots, an eleventh slot-tracked action blocks the polling
   * thread in getThreadSlot until one of the ten threads finishes.
   */
  private Integer numthreads = 10;
  /**
   * A slot counts as free when it is null or its thread has TERMINATED. Slots are overwritten in
   * place and never cleared.
   */
  private Thread[] ActionThreads = new Thread[numthreads.intValue()];

  public ActionHandler() {

    // Hands this thread to installDumper, as is done for every worker thread this class starts.
    installDumper(this);

  }

  /**
   * Callable from any thread. notifyAll wakes the poll thread out of its waits on this object, so
   * shutdown does not sit out the two-second timeout. The tracked workers are interrupted right
   * away, on the caller's thread.
   */
  public synchronized void stopThread() {

    stopThread = true;
    notifyAll();

    interruptAllThreads();

  }

  /**
   * Each pass snapshots all actions under a short transaction, then dispatches the REQUESTED ones
   * outside it.
   */
  public void run() {

    Transaction txn = null;
    EntityCursor<Action> actions = null;

    
    // With read-uncommitted, the snapshot can see actions still being written by other
    // transactions and does not block on their locks.
    CursorConfig cc = new CursorConfig();
    cc.setReadUncommitted(true);

    PrimaryIndex<ActionKey, Action> action =
      DbManager.getInstance().getEntityStore().getPrimaryIndex(ActionKey.class,
                                                               Action.class);

    logger.debug("ActionHandler Thread Started");
    // If the environment is not valid, the loop body never runs and no action is processed.
    if (!DbManager.getInstance().isEnvironmentValid())
      stopThread = true;


    while (!stopThread) {

      

      // A new transaction is opened for each pass. It and the cursor are released before any
      // action is handled, so the work below, including each a.store(), runs outside them.
      txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
        
      actions = action.entities(txn,cc);
      
      // Snapshot of every action in the store, in primary-key order, whatever its status;
      // filtering by status happens in the dispatch loop.
      List<Action> actionList = new ArrayList<Action>();

      try {

        for (Iterator<Action> i = actions.iterator(); i.hasNext();) {
       
          Action a =i.next();
          actionList.add(a);

        }

	// The cursor is closed before the commit. Both are then nulled so the finally block does not
	// close or abort them a second time.
	actions.close();
	actions = null;
	txn.commit();
	txn = null;
      } catch (Exception e) {

        // After a read failure, whatever was copied before the error is still dispatched below.
        logger.info("Exception while reading Action entities in ActionHandler : " +
                      e.getMessage());
	e.printStackTrace();

      } finally {
        // Reached with non-null values only after a failure: the cursor is closed and the
        // transaction aborted.
        if (actions != null) {
          actions.close();
	  actions = null;
	}

	if(txn != null){
	  txn.abort();
	  txn = null;
	}
      }
      

      try {

        for (Action a : actionList) {

          // Only REQUESTED actions are handled. Handlers that start work store RUNNING or a final
          // state first, so the next pass, which rereads everything, does not dispatch them again.
          // Names that are ignored below stay REQUESTED and are seen on every pass.
          if (a.getActionStatus().equalsIgnoreCase("REQUESTED")) {
            logger.debug("Action to process - " + a.getActionName());

            // Only this name is trimmed before comparing; the others are matched exactly, ignoring
            // case.
            if (a.getActionName().trim().equalsIgnoreCase("runinventory")) {

              // Blocks this thread until a slot frees up, so no other action is dispatched in the
              // meantime.
              int thrNum = getThreadSlot();
              logger.debug("Return from getThread for new Inventory Run " +
                           thrNum);
              if (thrNum != -1) {

                try {
                  // RUNNING is persisted before the worker starts, so the next pass skips this
                  // action even if the worker has not yet updated it.
                  a.setActionStatus("RUNNING");
		  a.store();
		  logger.debug("ActionClient : "+a.getActionRequestClient());
		  logger.debug("ActionArgs :"+a.getActionRequestArgs());
                  TFAInventoryManager invThreadObj = new TFAInventoryManager(a);
                  Thread it = new Thread(invThreadObj, "InventoryThread");

		  installDumper(it);

		  // Only a run with null arguments or exactly -c is published in Global as the current
		  // inventory run. Other inventory runs are held only in their slot.
		  if(null == a.getActionRequestArgs() || a.getActionRequestArgs().trim().equals("-c")){
		    Global.inventoryManagerThread = invThreadObj;
		    Global.inventoryThread = it;
		    logger.debug("Setting InventoryThread in Global");
		  }
                  it.start();
                  ActionThreads[thrNum] = it;
                  logger.debug("Started Thread for new Inventory Run");

		  // In offline mode the poll thread waits for the inventory run to finish, and the loop
		  // stops after this pass.
		  if(Global.offlineMode){
		    it.join();
		  }
                } catch (Exception ex) {

                  // A failure while setting up the thread marks the action failed, and the slot is
                  // left unassigned.
                  ex.printStackTrace();
                  a.setActionFailed("Exception occurred");
                  a.store();

                }
              }
            } else if (a.getActionName().equalsIgnoreCase("startrtscan")) {

              logger.debug("Starting/Restarting the Real Time Scanner");
              a.setActionStatus("RUNNING");
              a.store();
             
	      // The current scanner thread, if any. It is used both to stop the old scanner and to
	      // decide below whether a new one may start.
	      TFAScanningMainRT scanObj = Global.getRtScanThread();

              // Asks the running scanner to stop, then checks isAlive every two seconds. count
              // runs from 1 to 30, so this waits about 60 seconds at most; any single wait can end
              // early on notifyAll.
              if (Global.rtScanRunning) {

                // Cancel Scan Thread
                logger.debug("Waiting for scanThread to stop by.... " +
                             a.getActionRequestClient());
                scanObj.stopRTScanner();
                Integer count = 1;              
                while (scanObj.isAlive() && count < 31) {

                  logger.debug("Waiting for RT Scan Thread to Quit " + count +
                               "times");
                  synchronized (this) {
                    wait(2000);
                  }
                  count++;
                }
              }
              // If the scanner is still alive after the wait, the action fails and that scanner is
              // left running. Otherwise (there was no scanner, or it stopped) a fresh scanner is
              // started and recorded in Global. Either way the final state is stored once below.
              if (scanObj != null && scanObj.isAlive()) {

                a.setActionFailed("Unable to Stop RT Thread in a timely fashion");
                logger.info("Failed to Start/Restart Thread for RT Scanner - Cannot stop Thread");

              } else {
                scanObj = new TFAScanningMainRT();
		scanObj.start();
		Global.setRtScanThread(scanObj);
		Global.setRtScanRunning(true);
                logger.debug("Started/Restarted Thread for RT Scanner");                
                logger.debug("Started/Restarted RT Scanner for .... " +
                             a.getActionRequestClient());

                a.setActionComplete();

              }

              a.store();

            } else if (a.getActionName().equalsIgnoreCase("stoprtscan")) {

              logger.debug("Stopping the Real Time Scanner");
              a.setActionStatus("RUNNING");
              a.store();
              
	      TFAScanningMainRT scanObj = Global.getRtScanThread();

              // Same bounded wait as for startrtscan: up to 30 checks, two seconds apart.
              if (Global.rtScanRunning) {
                

                // Cancel Scan Thread
                logger.debug("Waiting for scanThread to stop....");
                scanObj.stopRTScanner();
                Integer count = 1;                
                while (scanObj.isAlive() && count < 31) {

                  logger.debug("Waiting for RT Scan Thread to Quit " + count +
                               "times");
                  synchronized (this) {
                    wait(2000);
                  }
                  count++;
                }
              }
              if (scanObj != null && scanObj.isAlive()) {

                a.setActionFailed("Unable to Stop RT Thread in a timely fashion");
                logger.info("Failed to Stop Thread for RT Scanner - Cannot stop Thread");

              } else {
		// Only the running flag is cleared; the stopped thread object stays as Global's RT scan
		// thread.
		Global.setRtScanRunning(false);
                logger.debug("Stopped Thread for RT Scanner");                
                logger.debug("Stopped RT Scanner for ... " +
                             a.getActionRequestClient());
                a.setActionComplete();

              }

              a.store();

            } else if (a.getActionName().equalsIgnoreCase("donebuildingremotezip")) {

              logger.debug("Will collect remote zip now...");

              a.setActionStatus("RUNNING");
              a.store();

              // The zip transfer takes no slot, so it is neither capped by numthreads nor reached
              // by interruptAllThreads.
              Thread dzt = new Thread(new DoZipTransfer(a), "ZipTransferThread");
              installDumper(dzt);
              dzt.start();
              logger.debug("Started Thread for new Zip Transfer Run");


            } else if (a.getActionName().equalsIgnoreCase("changerepositorysize") ||
                       a.getActionName().equalsIgnoreCase("changerepositorydir")) {

              String args = a.getActionRequestArgs();
              logger.debug("Arguments for change repository : " + args);
              a.setActionStatus("RUNNING");
              a.store();
              // Arguments are separated by spaces: directory, then maximum size. For "CURRENT
              // 2048", argsArray is [CURRENT, 2048], so the repository keeps its present directory
              // and gets maxSize 2048. An exception here leaves the dispatch loop and is logged by
              // the outer catch.
              String[] argsArray = args.split(" ");
              String repositoryDir = argsArray[0];
              if (argsArray[0].equalsIgnoreCase("CURRENT")) {

                repositoryDir = RepositoryManager.getInstance().getDirectory();

              }
              long maxSize = new Long(argsArray[1]);
              RepositoryManager.getInstance().changeRepository(repositoryDir, maxSize);

              a.setActionComplete();
              a.store();

            } else if (a.getActionName().equalsIgnoreCase("startdiagcollection")) {

              logger.debug("Action to Process : startdiagcollection");
              String args = a.getActionRequestArgs();

              int thrNum = getThreadSlot();
              logger.debug("Return from getThread for new DiagCollection run " +
                           thrNum);
              if (thrNum != -1) {

                try {
                  a.setActionStatus("RUNNING");
		  a.store();
		  // The thread name is the last ':'-separated field of args, trimmed. For "a:b: c7 " it is
		  // "c7", which gives a thread Collection_c7 in a ThreadGroup named c7. Null args, or args
		  // with no ':', keep "dummy".
		  String threadname = "dummy";
		  if(null != args){
		    String[] cargs = args.split(":");
                    if(cargs.length > 1){
		      threadname = cargs[cargs.length-1].trim();
		      logger.debug("DiagCollectionThread Id: "+threadname);
		    }
		  }
		  // Each collection gets its own ThreadGroup, so threads it creates fall into that group
		  // by default.
		  ThreadGroup collThrGroup = new ThreadGroup(threadname);
                  Thread dt = new Thread(collThrGroup, new DiagCollection(a), "Collection_"+threadname);
		  installDumper(dt);
                  dt.start();
                  ActionThreads[thrNum] = dt;
                  logger.debug("Started Thread for new DiagCollection Run");
		} catch (Exception ex) {

		  ex.printStackTrace();
                  a.setActionFailed("Exception occurred");
                  a.store();

		}              

	      }              

	    } else if (a.getActionName().equalsIgnoreCase("runodscan")) {

	      // An on-demand scan is refused when it is disabled or while the real-time scanner runs.
	      // In both cases the action fails without taking a slot.
	      if (!Global.isOdScanOn()) {
                a.setActionFailed("On Demand scan is disabled");
                a.store();
           
	      } else if (Global.isRtScanRunning()) {
                a.setActionFailed("Real Time scan is running");
                a.store();
             
	      } else {
                logger.debug("Action to Process : OD Scan");

                int thrNum = getThreadSlot();
                logger.debug("Return from getThread for new Run OD Scan " +
                             thrNum);
                if (thrNum != -1) {

                  try {
                    a.setActionStatus("RUNNING");
		    a.store();
                    Thread t = new Thread(new TFAScanningMainOD(a), "ODscannerThr");
		    installDumper(t);
                    t.start();
                    ActionThreads[thrNum] = t;
                    logger.debug("Started Thread for OD Scanner");
		  } catch (Exception ex) {
                    ex.printStackTrace();
                    a.setActionFailed("Exception occurred");
                    a.store();
               
		  }              
          
		}
              
	      }
            } else if (a.getActionName().equalsIgnoreCase("processcollection")) {

              logger.debug("Unzip the collection and process it ...");
              a.setActionStatus("RUNNING");

              a.store();
              logger.debug("status changed to RUNNING");
	      // The message has the form host:processcollection:args, so the receiver knows which host
	      // asked.
	      String hostName = (new Host()).getHostname().trim();

              String reply = sendMessageToReceiverFromRoot(hostName + ":processcollection:" + a.getActionRequestArgs());

              // Only the exact reply DONE counts as started. Any other reply, including the
              // default FAIL, is only logged.
              if (reply.equals("DONE"))
                logger.debug("Started thread for processing collection: DONE");
              else { // Failed

                logger.debug("Failed to start collection processing: " + reply);

	      }  
            

	    }  else if (a.getActionName().equalsIgnoreCase("updatereceivers") || 
                        a.getActionName().equalsIgnoreCase("stopproducer") ||
		        a.getActionName().equalsIgnoreCase("startmonitor") ||
		        a.getActionName().startsWith("tfar_") ||
		        a.getActionName().equalsIgnoreCase("removecollector")) {


	      // ignore these ..
	      
	    } else if (a.getActionName().equalsIgnoreCase("readtfactldbutlschedule")) {

              // Reloads the DB utility catalogs in a fixed order: schedule, data types, score data
              // types, incident types, time categories, attribute maps, cache keys, profiles, then
              // resources. The order matters because readProfiles looks up each profile's time
              // categories in maps filled from the schedule and time-category files. The first
              // catalog that fails marks the action failed, and continue moves on to the next
              // action without reading the later catalogs.
              Global.dbUtlProfileOrderList = new ArrayList<String>();

	      //Reset global lists.
              Global.tfaDbUtlDataTypesList = new ArrayList<String>();
              // These lists are replaced so that a reload does not append duplicates. The Global
              // maps are not cleared, so their entries are overwritten by key, and keys missing
              // from the new files remain.
              Global.tfaDbUtlScoreDataTypesList = new ArrayList<String>();
	      Global.dbUtlResourcesList = new ArrayList<String>();
              // Stored schedule rows are removed before the file is read, and they are rebuilt one
              // by one in the loop below.
              TFADbUtlScheduleManager.deleteAllTFADbUtlSchedule();

 
              try {

                File fXmlFile;
                DocumentBuilderFactory dbFactory;
                DocumentBuilder dBuilder;
                Document doc;
	        fXmlFile = new File(tfaHome + File.separator +"resources" + File.separator + 
                                    "tfactldbutlschedule.xml");
                dbFactory = DocumentBuilderFactory.newInstance();
                // Any DOCTYPE declaration makes parse throw, and this catalog's catch turns that
                // into a failed action. Every catalog read below uses the same setting.
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                dBuilder = dbFactory.newDocumentBuilder();
                doc = dBuilder.parse(fXmlFile);
                // Merges adjacent text nodes; the code below reads only attributes and element
                // children.
                doc.getDocumentElement().normalize();
                NodeList nList = doc.getElementsByTagName("schedule");
                
                for (int sId = 0; sId < nList.getLength(); sId++) {

                  Node nNode = nList.item(sId);
	          
	          if (nNode.getNodeType() == Node.ELEMENT_NODE) {

		    Element eElement = (Element) nNode;

                    String profType = eElement.getAttribute("type");
                    String profCategoryid = eElement.getAttribute("categoryid");
                    String profCommandid = eElement.getAttribute("commandid");
                    String profTimeCategory = eElement.getAttribute("timecategory");
                    String profPurgeTimeCategory = eElement.getAttribute("purgetimecategory");
                    // Both maps use the key categoryid:commandid; for categoryid 3 and commandid
                    // x1 the key is "3:x1". The values are time category names, which readProfiles
                    // later turns into seconds through dbUtlSchedList.
                    Global.dbUtlProfTimeCatHash.put(profCategoryid+":"+profCommandid, profTimeCategory);
                    Global.dbUtlProfPurgeTimeCatHash.put(profCategoryid+":"+profCommandid, profPurgeTimeCategory);
                    // Keeps the file order of schedule elements as a list of commandids.
                    Global.dbUtlProfileOrderList.add(profCommandid);
                    // Add to database table for reference.
                    TFADbUtlScheduleManager.addTFADbUtlSchedule(eElement);
                    // The row just added is read back to get its stored last-run and last-purge
                    // dates.
                    TFADbUtlSchedule profItem =  TFADbUtlScheduleManager.getSchedule(profType, profCategoryid, profCommandid);
                    Date profItemLastRun = profItem.getLastRun();
                    Date profItemLastPurge = profItem.getLastPurge();
		    // A schedule with no last run is given a date exactly one year before now and stored.
		    // The local copy is used only for the log line below.
		    if(profItemLastRun == null){
		      Calendar oneYearAgo = Calendar.getInstance();
                      oneYearAgo.setTime(new Date());
                      oneYearAgo.add(Calendar.YEAR, -1);
                      profItemLastRun = oneYearAgo.getTime();                 
                      TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory(profType, profCategoryid, profCommandid, 
		                                                              profTimeCategory, profPurgeTimeCategory, profItemLastRun);
                      TFACLogger.isalogger.debug("ActionHandler calling TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory()");

		    }

                    // A missing last purge is set to now, unlike a missing last run.
                    if(profItemLastPurge == null){
                      profItemLastPurge = new Date();                 
                      TFADbUtlScheduleManager.addTFADbUtlSchedulePurgeTimeCategory(profType, profCategoryid, profCommandid, 
		                                                                   profTimeCategory, profPurgeTimeCategory, profItemLastPurge);
                      TFACLogger.isalogger.debug("ActionHandler calling TFADbUtlScheduleManager.addTFADbUtlSchedulePurgeTimeCategory()."); 

		    }

		    TFACLogger.isalogger.debug("ActionHandler schedule population."+
                                               " type:"+profType+
			                       " categoryId:"+profCategoryid+
			                       " commandId:"+profCommandid+
			                       " timeCategory:"+profTimeCategory+
					       " purgeTimeCategory:"+profPurgeTimeCategory,3);

                    TFACLogger.isalogger.debug("ActionHandler schedule population."+
			                       " lastRun:"+profItemLastRun+
					       " lastPurge:"+profItemLastPurge);

                  }

	        }

	        TFACLogger.isalogger.debug("ActionHandler Global.dbUtlProfileOrderList contents: ");
                for (String profileOrderItem : Global.dbUtlProfileOrderList)
                {
	          TFACLogger.isalogger.debug("ActionHandler profileOrderItem -> "+profileOrderItem);
	        } 
	      } catch (Exception ex) {

                TFACLogger.isalogger.error("Global, exception : " + ex.getMessage() + " when reading tfactldbutlschedule catalog.");
                a.setActionFailed("Error when reading catalog");
                a.store();
                continue;

	      }

	      try {

                File fXmlFile;
                DocumentBuilderFactory dbFactory;
                DocumentBuilder dBuilder;
                Document doc;

                fXmlFile = new File(tfaHome + File.separator +"resources" + File.separator + "tfactldbutldatatypes.xml");
                dbFactory = DocumentBuilderFactory.newInstance();
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                dBuilder = dbFactory.newDocumentBuilder();
                doc = dBuilder.parse(fXmlFile);
                doc.getDocumentElement().normalize();

                NodeList nList = doc.getElementsByTagName("datatype");

                String dbDataType = null;
	        for (int i = 0; i < nList.getLength(); i++) {

		  Node nNode = nList.item(i); 
                  NodeList subNodeList = nNode.getChildNodes();
	          if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    
                    Element eElement = (Element) nNode;
                    dbDataType = eElement.getAttribute("name");
                    Global.tfaDbUtlDataTypesList.add(dbDataType); 

                  }

                  // Each element child of a datatype becomes a name:attribmappings entry; a child
                  // with name x and attribmappings a,b gives "x:a,b". The list is stored under the
                  // datatype name only when it is not empty.
                  List<String> dbDataTypeDeps = new ArrayList<String>();
                  for (int j = 0; j < subNodeList.getLength(); j++) {

                    Node subNNode = subNodeList.item(j);

	            // Child nodes include whitespace text, so only element children are used.
	            if (subNNode.getNodeType() == Node.ELEMENT_NODE) {
                    
                      Element sub_eElement = (Element) subNNode;
                      String cdataType = sub_eElement.getAttribute("name");
                      String attribMappings = sub_eElement.getAttribute("attribmappings");
		      
                      dbDataTypeDeps.add((cdataType+":"+attribMappings));

                    }
                  }
		  if(dbDataTypeDeps.size() > 0){
                    Global.dbUtlDataTypeDependencies.put(dbDataType, dbDataTypeDeps);
		    TFACLogger.isalogger.debug("ActionHandler Global.dbUtlDataTypeDependencies.put, datatype+dependencies : "+dbDataType+":"+dbDataTypeDeps);
		  }
                 
                }
   	      } catch (Exception ex) {

                TFACLogger.isalogger.error("Global, exception : " + ex.getMessage() + " when reading tfactldbutldatatypes catalog.");
                a.setActionFailed("Error when reading catalog");
                a.store();
                continue;

	      }
                
	      try {

                File fXmlFile;
                DocumentBuilderFactory dbFactory;
                DocumentBuilder dBuilder;
                Document doc;

                fXmlFile = new File(tfaHome + File.separator +"resources" + File.separator + "tfactldbutlscrdatatypes.xml");
                dbFactory = DocumentBuilderFactory.newInstance();
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                dBuilder = dbFactory.newDocumentBuilder();
                doc = dBuilder.parse(fXmlFile);
                doc.getDocumentElement().normalize();

                // Only the name attribute of each datatype is kept, in file order.
                NodeList nList = doc.getElementsByTagName("datatype");

                String dbScoreDataType = null;
	        for (int i = 0; i < nList.getLength(); i++) {

		  Node nNode = nList.item(i); 
	          if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element eElement = (Element) nNode;
                    dbScoreDataType = eElement.getAttribute("name");
                    Global.tfaDbUtlScoreDataTypesList.add(dbScoreDataType); 

                  }
                }
	      } catch (Exception ex) {

                TFACLogger.isalogger.error("Global, exception : " + ex.getMessage() + " when reading tfactldbutlscrdatatypes catalog.");
                a.setActionFailed("Error when reading catalog");
                a.store();
                continue;

	      }

	      try {
                 
                File fXmlFile;
                DocumentBuilderFactory dbFactory;
                DocumentBuilder dBuilder;
                Document doc;

                fXmlFile = new File(tfaHome + File.separator +"resources" + File.separator + "tfactldbutlinctypes.xml");
                dbFactory = DocumentBuilderFactory.newInstance();
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                dBuilder = dbFactory.newDocumentBuilder();
                doc = dBuilder.parse(fXmlFile);
                doc.getDocumentElement().normalize();

                NodeList nList = doc.getElementsByTagName("incident_type");
                  
		String incidentComponent=null;
		String incidentError=null;
		Integer incidentSeverity=null;
		String incidentType=null;
	        for (int i = 0; i < nList.getLength(); i++) {

		  Node nNode = nList.item(i); 
	          if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element eElement = (Element) nNode;
		    incidentComponent = eElement.getAttribute("component");
		    incidentError = eElement.getAttribute("error");
		    incidentType = eElement.getAttribute("type");
		    // severity must parse as an integer, or a NumberFormatException fails the whole
		    // catalog. Entries use the key component:error, so a later element with the same pair
		    // replaces an earlier one.
		    incidentSeverity = new Integer(eElement.getAttribute("severity"));
		    Global.dbUtlIncidentTypeList.put((incidentComponent+":"+incidentError), 
		                                    new TFADbUtlIncidentTypeList<String,Integer>(incidentComponent,incidentError,incidentType,incidentSeverity)); 

                  }
                }

	      } catch (Exception ex) {

                TFACLogger.isalogger.error("Global, exception : " + ex.getMessage() + " when reading incidenttypes catalog.");
                a.setActionFailed("Error when reading catalog");
                a.store();
                continue;

	      }
                  
	      try {

                File fXmlFile;
                DocumentBuilderFactory dbFactory;
                DocumentBuilder dBuilder;
                Document doc;

                fXmlFile = new File(tfaHome + File.separator + "resources" + File.separator + "tfactldbutlschedlist.xml");
                dbFactory = DocumentBuilderFactory.newInstance();
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                dBuilder = dbFactory.newDocumentBuilder();
                doc = dBuilder.parse(fXmlFile);
                doc.getDocumentElement().normalize();

                NodeList nList = doc.getElementsByTagName("timecategory");

		String timeCatName=null;
		Double timeCatFrequency=null;
		String timeCatFrequnits=null;
		Integer timeCatSeconds=null;
	        for (int i = 0; i < nList.getLength(); i++) {

		  Node nNode = nList.item(i); 
	          if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element eElement = (Element) nNode;
		    timeCatName = eElement.getAttribute("name");
		    timeCatFrequency = new Double(eElement.getAttribute("frequency"));
		    timeCatFrequnits = eElement.getAttribute("frequnits");
		    // Converts frequency in frequnits to whole seconds, rounded: 1.5 hour gives
		    // round(1.5*3600)=5400, 2 min gives 120, and 0.5 day gives 43200. Any other unit takes
		    // frequency as seconds already, so 30 gives 30.
		    if(timeCatFrequnits.equalsIgnoreCase("min")){
		      timeCatSeconds = new Integer((int)Math.round(timeCatFrequency.doubleValue()*60));
		    } else if(timeCatFrequnits.equalsIgnoreCase("hour")){
		      timeCatSeconds = new Integer((int)Math.round(timeCatFrequency.doubleValue()*3600));
		    } else if(timeCatFrequnits.equalsIgnoreCase("day")){
		      timeCatSeconds = new Integer((int)Math.round(timeCatFrequency.doubleValue()*3600*24));
		    } else {
		      timeCatSeconds = new Integer((int)Math.round(timeCatFrequency.doubleValue()));
		    }
		    // Keyed by time category name, which is what the schedule file's timecategory and
		    // purgetimecategory attributes refer to.
		    Global.dbUtlSchedList.put(timeCatName, new TFADbUtlTimeList<Double,String,Integer>(timeCatFrequency,timeCatFrequnits,timeCatSeconds)); 

                  }
               }

	      } catch (Exception ex) {

                TFACLogger.isalogger.error("Global, exception : " + ex.getMessage() + " when reading timecategories catalog.");
                a.setActionFailed("Error when reading catalog");
                a.store();
                continue;

	      }

	      try {

                File fXmlFile;
                DocumentBuilderFactory dbFactory;
                DocumentBuilder dBuilder;
                Document doc;

                fXmlFile = new File(tfaHome + File.separator + "resources" + File.separator + "tfactldbutlattribmaps.xml");
                dbFactory = DocumentBuilderFactory.newInstance();
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                dBuilder = dbFactory.newDocumentBuilder();
                doc = dBuilder.parse(fXmlFile);
                doc.getDocumentElement().normalize();

                NodeList nList = doc.getElementsByTagName("datatype");

	        String dattype = null;
                
	        for (int i = 0; i < nList.getLength(); i++) {

                  Node nNode = nList.item(i);

                  NodeList subNodeList = nNode.getChildNodes();
                  if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element eElement = (Element) nNode;
                    dattype = eElement.getAttribute("name");
                    String destdattype = eElement.getAttribute("type");
                    // Maps the datatype name to its type attribute.
                    Global.dbUtlDataTypeQryHash.put(dattype, destdattype);

                  }
                  HashMap<String,String> dattypeMapsHash = new HashMap<String,String>();
                  for (int j = 0; j < subNodeList.getLength(); j++) {

                    Node subNNode = subNodeList.item(j);

                    if (subNNode.getNodeType() == Node.ELEMENT_NODE) {

                      Element sub_eElement = (Element) subNNode;
                      String src = sub_eElement.getAttribute("src");
                      String dst = sub_eElement.getAttribute("dst");
                      dattypeMapsHash.put(src, dst);

                    }
                  }

                  // Stored for every datatype, as an empty map when it has no element children;
                  // each src name maps to its dst name.
                  Global.dbUtlAttribsMapHash.put(dattype, dattypeMapsHash); 
                  TFACLogger.isalogger.debug("ActionHandler Global.bUtlAttribsMapHash.put, datatype+keys : "+dattype+":"+dattypeMapsHash.entrySet());
                }


	      } catch (Exception ex) {

                TFACLogger.isalogger.error("Global, exception : " + ex.getMessage() + " when reading Crs Attribute Mappings catalog.");
                a.setActionFailed("Error when reading catalog");
                a.store();
                continue;

	      }
            
	      try {
                
                File fXmlFile;
                DocumentBuilderFactory dbFactory;
                DocumentBuilder dBuilder;
                Document doc;

                fXmlFile = new File(tfaHome + File.separator + "resources" + File.separator + "tfactldbutlcachekeys.xml");
                dbFactory = DocumentBuilderFactory.newInstance();
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                dBuilder = dbFactory.newDocumentBuilder();
                doc = dBuilder.parse(fXmlFile);
                doc.getDocumentElement().normalize();

                NodeList nList = doc.getElementsByTagName("datatype");

		String cDataType = null;
                
	        for (int i = 0; i < nList.getLength(); i++) {

                  Node nNode = nList.item(i);                         

                  NodeList subNodeList = nNode.getChildNodes();
                  if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element eElement = (Element) nNode;
                    cDataType = eElement.getAttribute("name");

	          }
                  // Each datatype maps to the name attributes of its element children in document
                  // order. An empty list is stored as well.
                  List<String> keysArray = new ArrayList<String>();
                  for (int j = 0; j < subNodeList.getLength(); j++) {

                    Node subNNode = subNodeList.item(j);

	            if (subNNode.getNodeType() == Node.ELEMENT_NODE) {
                    
                      Element sub_eElement = (Element) subNNode;
                      String keyName = null;
                      keyName = sub_eElement.getAttribute("name");
                      keysArray.add(keyName);

                    }
                   
	          }

                  Global.dbUtlCacheKeys.put(cDataType, keysArray);
                  TFACLogger.isalogger.debug("ActionHandler Global.dbUtlCacheKeys.put, datatype+keys : "+cDataType+":"+keysArray,3);
                }

	      } catch (Exception ex) {

                TFACLogger.isalogger.error("Global, exception : " + ex.getMessage() + " when reading cachekeys catalog.");
                a.setActionFailed("Error when reading catalog");
                a.store();
                continue;

	      }

	      // When readProfiles returns false here, it has already marked the action failed, and
	      // continue skips resources and completion. With no name or mode given, it returns false
	      // only on a catalog error.
	      if(readProfiles(a, null, null) == false) continue;

	      try {

                File fXmlFile;
                DocumentBuilderFactory dbFactory;
                DocumentBuilder dBuilder;
                Document doc;

                fXmlFile = new File(tfaHome + File.separator +"resources" + File.separator + "tfactldbutlresources.xml");
                dbFactory = DocumentBuilderFactory.newInstance();
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                dBuilder = dbFactory.newDocumentBuilder();
                doc = dBuilder.parse(fXmlFile);
                doc.getDocumentElement().normalize();

                String resourceCommandid = null;
                NodeList nList = doc.getElementsByTagName("resource");
                  
	        for (int i = 0; i < nList.getLength(); i++) {

	          Node nNode = nList.item(i);           
	          if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element eElement = (Element) nNode;
                    resourceCommandid = eElement.getAttribute("commandid");
                    // Resource commandids are kept in file order.
                    Global.dbUtlResourcesList.add(resourceCommandid);

                  } 
               }
	      } catch (Exception ex) {

                TFACLogger.isalogger.error("Global, exception : " + ex.getMessage() + " when reading resources catalog.");
                a.setActionFailed("Error when reading catalog");
                a.store();
                continue;

	      }

	      a.setActionComplete();
              a.store();

	      // Runs only after every catalog loaded and the completion was stored; it purges the
	      // current score for this host.
	      TFADbUtlHelper.purgeCurrScore((new Host()).getHostname().trim());

	    } else {

              // Any other name fails as unknown, so later passes do not pick it up again.
              logger.info("No matching Action name");
              a.setActionFailed("Unknown action");
              a.store();

            }
          }
        }

        // Poll interval of up to two seconds, cut short by stopThread's notifyAll.
        synchronized (this) {

	  wait(2000);

	}
  
	// Thread.interrupted also clears the flag. This catches an interrupt that arrived after the
	// wait returned; one that arrives before or during a wait shows up as InterruptedException
	// instead.
	if(Thread.interrupted()){
	  logger.info("This Thread was Interrupted");
	  stopThread = true;
	  interruptAllThreads();
	}            
      } catch (InterruptedException e) {
        // Any wait in this pass can throw this, including the RT scanner stop waits; the handler
        // stops polling and interrupts the tracked workers.
        logger.info("This Thread was Interrupted due to InterruptedException");
	stopThread = true;
	interruptAllThreads();        
      } catch (Exception e) {
        // Other failures, such as bad changerepository arguments, end only the current pass, and
        // the loop polls again.
        TFACLogger.isalogger.error("Exception in ActionHandler Thread");
	e.printStackTrace();
      }
      // Offline mode performs a single pass over the actions.
      if (Global.offlineMode) {

        stopThread = true;
        logger.debug("Offline mode should only run one action.");

      }
    }

  }

  /**
   * Reads tfactldbutlprofiles.xml, fills Global's profile maps and writes the document back. When
   * mappedProfileName is not empty and mappedProfileMode is enable or disable, the member whose
   * commandid matches the name (ignoring case) gets its enabled attribute set to true or false.
   * Returns false on a catalog error when a is non-null, after marking it failed, or when a toggle
   * was requested but no member changed. Otherwise it returns true, including after an error when
   * a is null.
   */
  public static boolean readProfiles(Action a, String mappedProfileName, 
                                     String mappedProfileMode)
  {

    // recordsubprofile says a toggle was requested. dbUtlAttribsSubProfEnablePresent becomes 1
    // once an enabled attribute actually changes.
    boolean recordsubprofile = false;
    int dbUtlAttribsSubProfEnablePresent = 0;
    String sprofileEnabled = "";
    // Name abc with mode Disable gives sprofileEnabled "false". Any other mode, or an empty name,
    // leaves recordsubprofile false, and the call only reloads.
    if(mappedProfileName != null && mappedProfileName.length() > 0 && mappedProfileMode != null && 
      (mappedProfileMode.equalsIgnoreCase("enable") || mappedProfileMode.equalsIgnoreCase("disable"))){
      recordsubprofile = true;
      if(mappedProfileMode.equalsIgnoreCase("enable")) sprofileEnabled="true";
      if(mappedProfileMode.equalsIgnoreCase("disable")) sprofileEnabled="false";
      TFACLogger.isalogger.debug("ActionHandler readProfiles profileName : "+mappedProfileName+", profileMode : "+mappedProfileMode+", profileModeMap : "+sprofileEnabled);
    }
    try {

      File fXmlFile = new File(tfaHome + File.separator + "resources" + File.separator + "tfactldbutlprofiles.xml");
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document doc = dBuilder.parse(fXmlFile);

      doc.getDocumentElement().normalize();
                                       
      NodeList nList = doc.getElementsByTagName("dduprofile");
      
      String profType=null;
      String profCategoryid=null;
      String profCommandid=null;
      for (int i = 0; i < nList.getLength(); i++) {

	Node nNode = nList.item(i); 
        NodeList subNodeList = nNode.getChildNodes();
	if (nNode.getNodeType() == Node.ELEMENT_NODE) {
          
	  Element eElement = (Element) nNode;
	  // Every profile gets the type "profile". Its categoryid and commandid form the key
	  // categoryid:commandid used below.
	  profType = "profile";
          profCategoryid = eElement.getAttribute("categoryid");
          profCommandid = eElement.getAttribute("commandid");
        }

	// Collects the commandids of this profile's enabled members.
	List<String> profMembersArray = new ArrayList<String>();
	for (int j = 0; j < subNodeList.getLength(); j++) {
          
	  Node subNNode = subNodeList.item(j);

	  if (subNNode.getNodeType() == Node.ELEMENT_NODE) {
	    
	    Element sub_eElement = (Element) subNNode;
	    String profMemberModeEnabled = null;
	    String profMemberCommandidEnabled = null;
	    String profMemberLang = null;
	    String profMemberMap = null;
	    String profMemberIndexUnique = null;
	    String profMemberCommandid = null;

	    HashMap<String,String> dbUtlProfMembersMapHash = new HashMap<String,String>();

            //Getting Frequency for Profile.
            TFADbUtlTimeList profTimeCategory=Global.dbUtlSchedList.get(Global.dbUtlProfTimeCatHash.get(profCategoryid+":"+profCommandid));
            // Needs the schedule and time-category catalogs loaded first: the time category name
            // comes from dbUtlProfTimeCatHash and its seconds from dbUtlSchedList. A profile with
            // no schedule entry yields null here, and the getter throws, which fails the whole
            // catalog.
            Double profFrequency=(Double)profTimeCategory.getFrequency();
            String profFreqUnits=(String)profTimeCategory.getFreqUnits();
            Integer profSeconds=(Integer)profTimeCategory.getSeconds();
            
            TFADbUtlTimeList profPurgeTimeCategory=Global.dbUtlSchedList.get(Global.dbUtlProfPurgeTimeCatHash.get(profCategoryid+":"+profCommandid));
            Double profPurgeFrequency=(Double)profPurgeTimeCategory.getFrequency();
            String profPurgeFreqUnits=(String)profPurgeTimeCategory.getFreqUnits();
            Integer profPurgeSeconds=(Integer)profPurgeTimeCategory.getSeconds();

	    // Each member commandid maps to its parent profile's run and purge seconds, whether or not
	    // the member is enabled. A member listed under several profiles keeps the last one read.
	    Global.dbUtlResTimeCatHash.put(sub_eElement.getAttribute("commandid"),
		                          new TFADbUtlResourceList<String,Integer>(profType, profCategoryid, profCommandid, 
	                                                                                                 profSeconds, profPurgeSeconds));

	    profMemberModeEnabled = sub_eElement.getAttribute("mode");
	    profMemberLang = sub_eElement.getAttribute("language");
	    profMemberMap = sub_eElement.getAttribute("mapping");
	    profMemberIndexUnique = sub_eElement.getAttribute("indexunique");
	    profMemberCommandid = sub_eElement.getAttribute("commandid");
	    profMemberCommandidEnabled = null;
	    // getNamedItem tells a missing enabled attribute (null) apart from one that is present
	    // with any value.
	    Node profMemberCommandidEnabledAttr = sub_eElement.getAttributes().getNamedItem("enabled");

	    if(profMemberCommandidEnabledAttr != null){
	      profMemberCommandidEnabled = profMemberCommandidEnabledAttr.getTextContent();
	      TFACLogger.isalogger.debug("ActionHandler readProfiles profMemberCommandid : "+profMemberCommandid+", modifyProfile : "+recordsubprofile);
	      // With name abc, mode disable and a member whose commandid is ABC with enabled="true",
	      // the attribute becomes false and the flag is set. If it was already false, nothing
	      // changes, and the method ends up returning false.
	      if(recordsubprofile == true && mappedProfileName.equalsIgnoreCase(profMemberCommandid) && profMemberCommandidEnabled.equalsIgnoreCase(sprofileEnabled) == false){
	        // Modify the attribute
	        sub_eElement.setAttribute("enabled", sprofileEnabled);
	        profMemberCommandidEnabled=sprofileEnabled;
		TFACLogger.isalogger.debug("ActionHandler readProfiles toggle enabled attribute for profMemberCommandid : "+profMemberCommandid);
		dbUtlAttribsSubProfEnablePresent = 1;
	      }
            } else {
	      // A member without an enabled attribute gets enabled="true" written into the document,
	      // so the value is saved when the file is written back. Such a member never counts as
	      // toggled.
	      sub_eElement.setAttribute("enabled", "true");
	      profMemberCommandidEnabled = "true";
	    }

	    // Defaults, all ignoring case: mode is auto unless it is manual, language is perl unless
	    // it is java, mapping is none when empty, and indexunique is false unless it is true.
	    if(profMemberModeEnabled == null || (profMemberModeEnabled != null && !profMemberModeEnabled.equalsIgnoreCase("manual"))){
	        profMemberModeEnabled="auto";
	    }

	    if(profMemberLang == null || (profMemberLang != null && !profMemberLang.equalsIgnoreCase("java"))){
	      profMemberLang="perl";
	    }

	    if(profMemberMap == null || (profMemberMap != null && profMemberMap.length() == 0)){
	      profMemberMap="none";
	    }

	    if(profMemberIndexUnique == null || (profMemberIndexUnique != null && profMemberIndexUnique.length() == 0) ||
	       (profMemberIndexUnique != null && profMemberIndexUnique.length() > 0 && !profMemberIndexUnique.equalsIgnoreCase("true"))){
	      profMemberIndexUnique="false";
	    }
            dbUtlProfMembersMapHash.put("mode", profMemberModeEnabled);
            dbUtlProfMembersMapHash.put("language", profMemberLang);
            dbUtlProfMembersMapHash.put("mapping", profMemberMap);
            dbUtlProfMembersMapHash.put("indexunique", profMemberIndexUnique);

	    // Enabled members are registered and listed. Others are removed from dbUtlProfMembersHash,
	    // so a member that was enabled before drops out on reload.
	    if (profMemberCommandidEnabled.equalsIgnoreCase("true")) {
              Global.dbUtlProfMembersHash.put(sub_eElement.getAttribute("commandid"), dbUtlProfMembersMapHash);
	      TFACLogger.isalogger.debug("ActionHandler, adding to dbUtlProfMembersHash ("+sub_eElement.getAttribute("commandid")+") -> ("+profMemberModeEnabled+","+profMemberLang+","+profMemberMap+","+profMemberIndexUnique+")");
	      profMembersArray.add(sub_eElement.getAttribute("commandid"));
	      TFACLogger.isalogger.debug("ActionHandler profile, adding to profMembersArray commandid : "+sub_eElement.getAttribute("commandid"));
	    } else {
              TFACLogger.isalogger.error("ActionHandler, ignoring profile "+sub_eElement.getAttribute("commandid"));
              Global.dbUtlProfMembersHash.remove(sub_eElement.getAttribute("commandid"));
            }
	  }
        }

	// Replaces this profile's member list under categoryid:commandid.
	Global.dbUtlProfilesList.put(
	  profCategoryid+":"+profCommandid, profMembersArray);
        TFACLogger.isalogger.debug("ActionHandler Global.dbUtlProfilesList.put, categoryid+commandid : "+profCategoryid+":"+profCommandid);
      }

      // Set up a secure transformer
      TransformerFactory factory = TransformerFactory.newInstance();
      // The transformer uses secure processing with no external DTD or stylesheet access. Its
      // output overwrites the profiles file on every read that succeeds, whether or not anything
      // was toggled.
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
      Transformer transformer = factory.newTransformer();
      // Write the result back out
      transformer.transform(new DOMSource(doc), new StreamResult(fXmlFile));

    } catch (Exception ex) {

      TFACLogger.isalogger.error("Global, exception : " + ex.getMessage() + " when reading profiles catalog.");
      // With a null action the error is only logged, and execution falls through to the return
      // checks below.
      if(a != null){
        a.setActionFailed("Error when reading catalog");
        a.store();
        return(false);

      }
    }

    // A toggle that changed nothing returns false, even though the maps were refreshed.
    if(recordsubprofile == true && dbUtlAttribsSubProfEnablePresent == 0){
      return(false);
    }

    return(true);

  }

  /**
   * Returns the first slot, scanning indexes 0 to 9, that is null or holds a TERMINATED thread.
   * When all ten are live it waits five seconds and scans again, with no limit. An interrupt
   * during the wait is printed and the scan repeats, so the result is always a valid index.
   */
  private int getThreadSlot() {

    int thrNum = -1;
    boolean get = false;
    while (!get) {
      for (int i = 0; i < ActionThreads.length; i++) {

        Thread t = ActionThreads[i];

        if (t == null || t.getState() == State.TERMINATED) {

          thrNum = i;
          logger.debug("Got a thread");
          get = true;
          break;

        }

      }
      if (!get) {
        logger.debug("Did not get a thread on this loop");
        try {

          synchronized (this) {
            wait(5000);

          }

        } catch (InterruptedException e) {

          e.printStackTrace();

        }

      }

    }
    logger.debug("Returning Thread .. Number is : " + thrNum);
    return thrNum;

  }
  
  /**
   * Interrupts every non-null slot, including threads that already finished, for which interrupt
   * has no effect. Zip-transfer and RT scanner threads are not in the array, so they are not
   * reached.
   */
  private void interruptAllThreads(){

  
    logger.debug("Inside interruptAllThreads, ActionThreads count = "+ActionThreads.length);
	
    for (int i=0; i < ActionThreads.length; i++){
      Thread thr= ActionThreads[i];
      logger.debug("Inside interruptAllThreads ... "+thr);
      if( thr != null){
	logger.debug("Interrupting thread "+thr.getName());
	thr.interrupt();
      }
    }	  
  }

  /**
   * Sends one line to the receiver named in the rconfig properties file and returns its one-line
   * reply. r.cname, r.host and r.port come from that file, and the receiver's key comes from
   * RGlobal.collectorKeys by name. Returns FAIL when no authenticated socket is obtained or any
   * exception is thrown.
   */
  private String sendMessageToReceiverFromRoot(String message){
          
    BufferedReader in = null;
    PrintWriter out = null;    
    String rReply = "FAIL"; // Failure is the default reason
    SSLSocket sModule = null;
    java.util.Properties rProperties =  new java.util.Properties();  
    final String R_PROPERTIES_FILE = Properties.rconfigPropertiesFile;   
    FileInputStream rPropertyStream = null;

    try{
      rPropertyStream = new FileInputStream(R_PROPERTIES_FILE);
      if (rPropertyStream != null) {
        logger.debug("loaded rconfig.prop");
        rProperties.load(rPropertyStream);
      } else {
        logger.debug("Could not load " +R_PROPERTIES_FILE );
      }
      
      String receiverName = rProperties.getProperty("r.cname");            
      String rCollectorServerHost = rProperties.getProperty("r.host");
      String rCollectorListenerPort = rProperties.getProperty("r.port");        
      String receiverKey = RGlobal.collectorKeys.get(receiverName);              
      // r.port is trimmed before parsing. If the property is missing, the NullPointerException is
      // caught below and FAIL is returned.
      sModule = SocketManager.getAuthenticatedSocketConnectionR(receiverName,rCollectorServerHost, Integer.parseInt(rCollectorListenerPort.trim()),receiverKey);

      if (sModule == null) {
        logger.debug("Failed to get secure socket connection to receiver from ActionHandler");
        return "FAIL"; //Fail since not able to get authenticated ReceiverMessageHandler            
              
      }

      // With autoflush on, println sends the message at once, before the read blocks waiting for
      // the reply.
      out = new PrintWriter(sModule.getOutputStream(), true);
      in = new BufferedReader(new InputStreamReader(sModule.getInputStream()));               
      out.println(message);              
      rReply = in.readLine();
      
    } catch (IOException ieex){

      logger.debug("ActionHandler : IOException in sending message to ReceiverMessageHandler thread");
      ieex.printStackTrace();

    } catch (Exception ex){
          
      logger.debug("ActionHandler : Exception in sending message to ReceiverMessageHandler thread");
      ex.printStackTrace();
      
    }finally{
      // Every resource that was opened is closed here. A failure while closing is only logged and
      // does not change the reply.
      try{

        if(null != out)
          out.close();

        if(null != in)
          in.close();

        if(null != sModule)
          sModule.close();

        if(null != rPropertyStream)
          rPropertyStream.close();

      } catch(IOException ioe){

        logger.error("ActionHandler : Exception while closing resources: "+ioe.getMessage()); 


      }            
    }   
    
    return rReply;
  }
} // End Class
