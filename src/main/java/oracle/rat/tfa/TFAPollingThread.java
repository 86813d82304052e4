package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAReceiverDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.receiver.TopicManager;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.tfar15.FileMonitor15;
import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * This class implements the Polling thread, which periodically polls
 * the receivers for new actions.
 */
public class TFAPollingThread extends Thread {

    /**
     * Static, so stopping any instance ends the loop of every instance.
     */
    private static boolean stopThread = false;
    //Store the name and the port number of the reciever to which the thread last connected
    public static String activeNodeName = null;
    public static int activeNodePort = -1;

    /**
     * Public Constructor - TFAPollingThread
     */
    public TFAPollingThread() {
    	HsJvmHeapDumper.installDumper(this);
    }

    /**
     * This method stops the polling thread
     */
    public synchronized void stopThread() {
        stopThread = true;
        // Wakes the 25-second wait in run, so a stop takes effect at once instead of after the
        // remaining interval.
        notifyAll();
    }

    /**
     * This method is implementation of the run method of thread.
     * On the master node, the receivers are polled every 25 seconds
     * for an action, which is then processed. The action is
     * from the following list:
     * 1. updatereceivers
     * 2. stopproducer
     * 3. startmonitor
     * 4. removecollector
     * 5. resetoosmonitor
     * 6. diskQuotaFull
     * 7. diskQuotaAvailable
     */
    public void run() {
        TFACLogger.logger.info("Started TFAPollingThread:");
        // Read once. master_node is compared on every round, so a change of master takes effect on
        // the next poll.
        String hostname = (new Host()).getHostname().trim();
        while (!stopThread) {
            TFACLogger.logger.debug("Check TFAPollingThread:");

            // Only the master node polls receivers. Other nodes, or all nodes while master_node is
            // null, just sleep each round.
            if ((Global.master_node != null) && (Global.master_node.equals(hostname))) {
                TFACLogger.logger.debug("Check TFAPollingThread ok:");
                String action = getTask();

                if (null != action) {
                    //Processing has to be done on either the local node,
                    //or a remote node and a broadcast is necessary
                    process_action(action);
                }
            }
            try {
                synchronized (this) {
                    // The wait must hold this monitor so that notifyAll in stopThread can cut the
                    // interval short.
                    wait(25000);
                }
            } catch (InterruptedException e) {
                // An interrupt is treated as a stop request.
                stopThread = true;
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the next action from a receiver. The last successfully
     * connected receiver is asked first; otherwise the stored receivers
     * are tried in turn until one is reachable.
     * @return   String action
     */
    public String getTask() {
        // The cursor is opened only when no cached receiver is reachable, and it is always closed
        // in finally.
        EntityCursor ec = null;
        CursorConfig cc = new CursorConfig();
        String action=null;
        TFAReceiver t = null;
        int port=0;
        try {
            //first try last sucessfully connected node
            if ((null != activeNodeName) && (activeNodePort != -1)) {
                TFACLogger.logger.debug("Using previously connected node - " + activeNodeName);
                action = this.getActionFromR(activeNodeName, activeNodePort);
                // A reachable cached receiver's answer is returned. If it is unreachable, the
                // cache is cleared and the stored receivers are tried instead.
                if ((null == action) || (null != action && !action.equals("NODE_NOT_REACHABLE"))) {
                    TFACLogger.logger.debug("Polling Thread: Action1 - " + action);
                    return action;
                }
                activeNodeName = null;
                activeNodePort = -1;
                action = null;
            }

            ec = DbManager.getInstance().getAllEntities(TFAReceiver.class).entities(null, cc);
            String receiverName = null;

            for (Iterator<TFAReceiver> it = ec.iterator(); it.hasNext();) {
                t = it.next();
                receiverName = t.getAttr("receivername");
                port = t.getAttrI("port");

                // A port of -1 marks a receiver with no port, and it is skipped.
                if (port != -1) { //if port is available
                    action = this.getActionFromR(receiverName, port);
                    TFACLogger.logger.debug("Polling Thread: Action2 - " + action);
                    // Cleared so that, if every receiver is unreachable, getTask returns null.
                    if (null != action && action.equals("NODE_NOT_REACHABLE")) {
                        //Node is not reachable. Try with another node
                        action = null;
                    } else {
                        //Just staying with this last node after successful connection
                        activeNodeName = receiverName;
                        activeNodePort = port;
                        break; //stop checking from other nodes
                    }
                }
            }
        } catch (Exception ex) {
            TFACLogger.logger.error("Exception in TopicManager.getTopic()");
            ex.printStackTrace();
        } finally {
            try {
                if (null != ec) {
                    ec.close();
                }
            } catch (Exception e) {
                TFACLogger.logger.error("TopicManager: Exception while closing cursor");
                e.printStackTrace();
            }
        }
        TFACLogger.logger.debug("TaskManager: task=" + action);

        return action;
    }

    public static String getActionFromR(String remoteReceiverName, int porttoConnect) {

        SSLSocket s = null;

        PrintWriter out = null;
        BufferedReader in = null;
        String retval = null;

        String hname = (new Host().getHostname().trim());
        // The socket is authenticated with the key stored for the local host, not for the remote
        // receiver.
        s = SocketManager.getAuthenticatedSocketConnectionR(remoteReceiverName, porttoConnect, (RGlobal.collectorKeys.get(hname)));
        if (null == s) {
            // This marker tells getTask to try another receiver, unlike null, which means the
            // receiver had no action.
            retval = "NODE_NOT_REACHABLE";
        } else {
            try {
                //send request
                String getcmd = hname + ":" + "getpollingthreadaction";
                // With host "n1" the request is "n1:getpollingthreadaction:n1".
                String request = getcmd + ":" + hname;
                // Autoflush makes println send the request at once. Without it the request could
                // sit in the buffer while readLine waits for a reply.
                out = new PrintWriter(s.getOutputStream(), true);

                out.println(request);

                //read the reply lines until DONE is received
                in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                String inputLine;

                // Reads until a "DONE" line or end of stream. "NONE" lines are skipped, and the
                // last other line wins, trimmed. With no such line the result stays null.
                while ((inputLine = in.readLine()) != null) {
                    if (!inputLine.contentEquals("DONE")) {
                        if (!inputLine.equals("NONE")) {
                            TFACLogger.logger.debug("setting retval:" + inputLine.trim());
                            retval = inputLine.trim();
                        }
                    } else {
                        TFACLogger.logger.debug("Received Done for the request");
                        break;
                    }

                }
            } //outer try
            catch (Exception e) {
                TFACLogger.logger.error("Exception in getActionFromR" + e.getMessage());
            } finally {
                try {
                    //close all
                    if (null != in) {
                        in.close();
                    }
                } catch (IOException ioe) {
                    TFACLogger.logger.error("TFAPollingThread : Exception in getActionFromR while closing resources: " + ioe.getMessage());
                }

            }
        }
        try {
            if (false == s.isClosed()) {
                s.close();
            }
        } catch (Exception e) {
            TFACLogger.logger.error("Can not close socket " + e.getMessage());
        }
        return retval;

    }

    public void process_action(String action){

        //the first node reads the command
        //and broadcasts it to all other collectors

        String hostname = (new Host()).getHostname().trim();
        TFACLogger.logger.debug("Polling Thread: Action to process - " + action);

       // Branches are tested with contains() in this order, and only the first match runs. An
       // action naming two keywords is handled by the earlier branch.
       if (action.contains("updatereceivers")) {
            String rname = null;
            String tfaHome = Properties.tfaHome;
            String[] tk = action.split("~");
            if (tk.length > 0) {
                rname = tk[0];
            }
            String rkey = null;

            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            PrimaryIndex<String, TFAReceiver> pIdx = DbManager.getInstance().getAllEntities(TFAReceiver.class);

            EntityCursor<TFAReceiver> ec = null;
            try {
                ec = pIdx.entities(null, cc);
                TFAReceiverDA da = new TFAReceiverDA();
                // Every stored receiver is deleted, not just the named one. Only the named
                // receiver's hostkey is kept, and it is re-added below as the sole entry.
                for (TFAReceiver t : ec) {
                    String rt = t.getAttr("receivername");
                    if (rt.equals(rname)) {
                        rkey = t.getAttr("hostkey");
                    }
                    da.pIdx.delete(rt);
                } //end for

            } //end try
            catch (DatabaseException dbe) {
                dbe.printStackTrace();
                // Rethrown after the finally block closes the cursor.
                throw dbe;
            } finally {
                if (null != ec) {
                    ec.close();
                }
            }
            int prt = 0;
            // The receiver name must be present in the port mapping. A missing entry unboxes null
            // and throws NullPointerException.
            prt = Global.getPortMapping().get(rname);

            String localHost = (new Host()).getHostname();
            TFACLogger.logger.debug("process_action:" + localHost + rname + prt + rkey);
            TFAReceiverManager.addReceiver(localHost, rname, prt, rkey);
        }
        else if (action.contains("stopproducer")) {

             // Producers are stopped and the setting persisted before the broadcast, so this node
             // is already stopped when others are told.
             stopProducer();
             //change the r.send in the tfa.props
             ConfigManager.set( "r.send.data.realtime", "false", "BOOLEAN" );

             String actreq= hostname + ":" + "stopproducer";
             String bcastrequest = actreq + ":" + hostname; //push the request to other collectors

             BroadcastMessage br = new BroadcastMessage(bcastrequest);
             br.broadcast();

          }
          else if (action.contains("startmonitor")) {
            // keeprunning is set before the monitor starts.
            FileMonitor15.keeprunning = true;
            //change the r.send in the tfa.props
            ConfigManager.set( "r.send.data.realtime", "true", "BOOLEAN" );

            startProducer();
            String actreq= hostname + ":" + "startmonitor";
            String bcastrequest = actreq + ":" + hostname; //push the request to other collectors

            BroadcastMessage br = new BroadcastMessage(bcastrequest);
            br.broadcast();
          }
          else if (action.contains("removecollector")) {
            String rname = (action.split("~"))[0].trim();
            stopProducer();
            //change the r.send in the tfa.props
            ConfigManager.set( "r.send.data.realtime", "false", "BOOLEAN" );

            // Unlike the other branches, this one sends no broadcast. The removal is done locally
            // with this host's name.
            TFAReceiverManager.removeGroup_collector(rname, hostname);
          }
          else if (action.contains("resetoosmonitor")) {
            ConfigManager.set( "r.send.data.realtime", "true", "BOOLEAN" );
            FileMonitor15.keeprunning = true;
            // This starts a new monitor thread on the main receiver as well as restarting the
            // shared monitor.
            resetAndStartMonitor(); //this starts monitor and thread

            String actreq= hostname + ":" + "resetoosmonitor";
            String bcastrequest = actreq + ":" + hostname; //push the request to other collectors

            BroadcastMessage br = new BroadcastMessage(bcastrequest);
             br.broadcast();
          }
        else if(action.contains("diskQuotaFull")) {
        	// The action needs at least three ':'-separated fields, and the third is the target
        	// node. For "a:diskQuotaFull:n2" the target is "n2". The flag is set locally only when
        	// the target is this host; otherwise the request goes only to that node.
        	String targetNode = action.split(":")[2];
        	if(targetNode.equalsIgnoreCase(hostname)) {
        		ConfigManager.set( "r.disk.quota.full", "true", "BOOLEAN" );
        		stopProducer();
        	}
        	else {
        		String actreq= hostname + ":" + "diskQuotaFull";
        		String bcastrequest = actreq + ":" + targetNode; //push the request to the target node
        		BroadcastMessage br = new BroadcastMessage(bcastrequest);
        		br.setSendToNode(targetNode);
        		br.broadcast();
        	}
        }
        else if(action.contains("diskQuotaAvailable")) {
        	String targetNode = action.split(":")[2];
        	if(targetNode.equalsIgnoreCase(hostname)) {
        		ConfigManager.set( "r.disk.quota.full", "false", "BOOLEAN" );
        		startProducer();
        	}
        	else {
        		String actreq= hostname + ":" + "diskQuotaAvailable";
        		String bcastrequest = actreq + ":" + targetNode; //push the request to the target node
        		BroadcastMessage br = new BroadcastMessage(bcastrequest);
        		br.setSendToNode(targetNode);
        		br.broadcast();
        	}
        }

    }

    /**
     * Returns the text between the first and second '=' of the first line that starts with keyStr;
     * for "key=abc" that is "abc". The match is by prefix. Returns null when no line matches or
     * the file cannot be read.
     */
    private String getKey(String keyStr, String fileName){

         BufferedReader in = null;
         String sCurrentLine = null;
         String rval=null;

         try{
             in = new BufferedReader(new FileReader(fileName));
             while ((sCurrentLine = in.readLine()) != null) {
               //process the line
               if(sCurrentLine.startsWith(keyStr)){
                 String[] splitstr = sCurrentLine.split("=");
                 rval=splitstr[1];
                 break; //no need to loop more
               }
             }
          }catch(FileNotFoundException fnf){
            TFACLogger.logger.error("Pollingthread : File "+fileName+" not found");
            fnf.printStackTrace();
          }catch(IOException io){
            TFACLogger.logger.error("Pollingthread : IOException in getKey call");
            io.printStackTrace();
          } finally {
            try {
              if (null != in) {
                in.close();
              }
            }
            catch(IOException ioe) {
              TFACLogger.logger.error("TFAPollingthread : Exception in getKey while closing resources: "+ioe.getMessage());
            }
          }

        return rval;
     }

    private void stopProducer(){
      try{
         int actthreads=RGlobal.activeThreads.size();

         TFACLogger.logger.debug("No of activeThreads before stop="+actthreads);

         TFACLogger.logger.debug("stopping monitor");
         // The monitor is stopped first, then each active thread is cancelled and each FAM thread
         // stopped. The first exception ends the sequence and is only printed.
         FileMonitor15.monitor.stop();

         if(actthreads>0){
           //cancel the active threads
           for (String key : RGlobal.activeThreads.keySet()) {
             RGlobal.activeThreads.get(key).cancel();
           }

         }

         actthreads=RGlobal.activeFAMThreads.size();
         TFACLogger.logger.debug("No of activeFAMThreads before stop="+actthreads);

         if(actthreads>0){
           for (String key : RGlobal.activeFAMThreads.keySet()) {
             TFACLogger.logger.debug("(Key,Value)="+key+","+RGlobal.activeFAMThreads.get(key));
             RGlobal.activeFAMThreads.get(key).stop();
           }
         }

      }catch(Exception e){
        e.printStackTrace(System.out);
      }
    }

    private void startProducer(){
       try{
          int actthreads=RGlobal.activeThreads.size();
          TFACLogger.logger.info("In startProducer="+actthreads);

          FileMonitor15.monitor.start();

        }catch(Exception e){
          e.printStackTrace(System.out);
        }

    }

    private void resetAndStartMonitor(){
      //start a new monitor thread for the main receiver
      boolean bool=false;
      String mainReceiver = TopicManager.get_mainreceiver();

      int prt = 0;
      // The main receiver must be in the port mapping, or unboxing throws. The key is the local
      // host's collector key.
      prt = Global.getPortMapping().get(mainReceiver);
      String hname = (new Host().getHostname()).trim();
      String rkey = RGlobal.collectorKeys.get(hname);
      FileMonitor15 fm15 = new FileMonitor15(mainReceiver, prt, rkey, bool);
      Thread fmt = new Thread(fm15);
      fmt.start();

       //start the monitor
       try{
          TFACLogger.logger.debug("In resetAndStartMonitor:start");
          FileMonitor15.monitor.start();

        }catch(Exception e){
          e.printStackTrace(System.out);
        }
       TFACLogger.logger.debug("In resetAndStartMonitor:end");

    }


}
