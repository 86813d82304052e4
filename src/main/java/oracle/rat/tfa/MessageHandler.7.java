package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.Profile;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.receiver.SendToKafka;
import oracle.rat.tfa.receiver.TopicManager;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.tfar15.FileAlterationListenerImpl15;
import oracle.rat.tfa.tfar15.FileMonitor15;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;

public class MessageHandler implements Runnable {

  /**
   * Removes the sub-directories of a directory on the hosts
   *
   * @param out
   *          PrintWriter to write the status of this operation.
   * @param dir
   *          directory whose sub-directories are removed.
   * @param hostList
   *          comma separated list of hosts, or "all" for every TFA host.
   * 
   * @return Status of the removed sub-directories
   */
  private String removeSubDirectoryInNodes(PrintWriter out, String dir, String hostList) {

    TFACLogger.logger.debug("removeSubDirectoryInNodes :" + hostList);

    String hostname = null;
    String returnString = "DONE";
    BufferedReader inputStreamReader = null;

    //Fromlocal node
    String selfUninstallHost =  (new Host()).getHostname();
    selfUninstallHost = selfUninstallHost.trim();

    EntityCursor<TFAHost> eCurH = null;

    CursorConfig customCurConfig = new CursorConfig();
    customCurConfig.setReadUncommitted(true);

    String trustStore = Properties.trustStore;
    String trustStorePassword = Properties.trustStorePassword;
    List<String> hostsList = new ArrayList<String> ();
    
    try
    {
     if(hostList.equals("all")) {
      eCurH = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, customCurConfig);
      Iterator<TFAHost> eI = eCurH.iterator();
      while (eI.hasNext()) {
        TFAHost tfaHost = (TFAHost) eI.next();
        hostname = tfaHost.getHostname().trim();
        hostsList.add(hostname);
      } // while
    } else {
      String[] im = hostList.split(",");
      for (String h: im) {
        hostsList.add(h.trim());
      }
    }
    String msg = selfUninstallHost + ":removesubdirectories:" + dir;
    Iterator<String> it = hostsList.iterator();
    while (it.hasNext()) {
      hostname = (String) it.next();

      if (!hostname.equalsIgnoreCase(selfUninstallHost)) {
        TFACLogger.logger.debug("Making Socket connection to :" + hostname);

        SSLSocket socket = SocketManager.getSecureSocketConnection(hostname.trim(), Global.getSocketPort(), trustStore, trustStorePassword);

        if (socket == null) {
          out.println("Connection refused!" + hostname);
          // Continue to second host.
          continue;
        }

        PrintWriter toSocket = new PrintWriter(socket.getOutputStream(), true);

        //Send message to host to remove the sub-directories locally
        toSocket.println(msg);

        //Wait for the reply of the remote host
        inputStreamReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

        String inLine = null;

        while (((inLine = inputStreamReader.readLine()) != null) && (!inLine.equals("DONE")) && (!inLine.startsWith("SUCCESS")) && (!inLine.startsWith("FAILED")))
        {
        }
        inputStreamReader.close();
        inputStreamReader = null;

        if (!socket.isClosed()) {
          socket.close();
        }

      }
      else
      {
        returnString = TFADirectoryManager.removeSubDirectories(dir, out);
      }
    } // while hosts
    } catch (UnknownHostException e) {
        TFACLogger.logger.info("Don't know about host: " + hostname);
      } catch (IOException e) {
        TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + hostname);
        TFACLogger.logger.error("MessageHandler : IOException in dumpDirectoriesInNodes");
      } finally {
        try
        {
         if (eCurH != null)
          eCurH.close();

          if (null != inputStreamReader)
            inputStreamReader.close();

          
          } catch (Exception e) {
            TFACLogger.logger.error("MessageHandler : Exception in dumpDirectoriesInNodes while closing resources: " + e.getMessage());
          }

        }

        return returnString;
      }
      
      private String getKey(String key, String fileName) {
        BufferedReader br = null;
        String line = null;
        String curKey = null;

        try {
          br = new BufferedReader(new FileReader(fileName));

          while ((line = br.readLine()) != null) {

            if (line.startsWith(key)) {
              curKey = (line.split("="))[1];
              return curKey;
            }
          }
        } catch (FileNotFoundException fne) {
          TFACLogger.logger.debug("MessageHandler : File " + fileName + " not found");
          fne.printStackTrace();
        } catch (IOException ioe) {
          TFACLogger.logger.debug("MessageHandler : IOException in getKey call");
          ioe.printStackTrace();
        } finally {

          try
          {
            if (null != br)
              br.close();
          } catch (IOException i) {
            TFACLogger.logger.error("MessageHandler : Exception in getKey while closing resources: " + i.getMessage());
          }

        }

        return null;
      }
      
      private boolean isSymbolicLink(File file) {
        boolean ans = false;
        try {
          File ofile = file.getAbsoluteFile();
          File cfile = file.getCanonicalFile();

          ans = !ofile.equals(cfile);
        } catch (Exception e) {
          TFACLogger.logger.info("Exception in isSymbolicLink() : " + e.getMessage());
          ans = true;
        }
        return ans;
      }
      
      /*
   * Update JAVA_HOME
   */
      private boolean updateJavaHome(String jHome) {
        boolean status = true;
      //Check if java_home is valid
        File test = new File(jHome + File.separator + "bin" + File.separator + "java");
        if (!test.exists())
          return false;
        List<String> hosts = TFAHost.getHostsInTFA();
        
      //Local host
        String localHost = (new Host()).getHostname();
        localHost = localHost.trim();
        String mainHome = Properties.tfaHome;
        String tfactlPath = mainHome + File.separator + "bin" + File.separator + "tfactl";
        for (String host: hosts) {
          try {
            if (!host.equalsIgnoreCase(localHost)) {
              String newTfaHome = mainHome.replace(localHost, host);
              String jHomeRun = newTfaHome + File.separator + "bin" + File.separator + "tfactl set java_home=" + jHome + " -local";
              String[] command = new String[4];
              command[0] = tfactlPath;
              command[1] = "executecommand";
              command[2] = host;
              command[3] = jHomeRun;
              TFACLogger.logger.info("Updating JAVA_HOME on : " + host);
              Runtime.getRuntime().exec(command);
            }
          } catch (IOException ioe) {
        	TFACLogger.logger.info("Failed to Update Java Home on : " + host + " " + ioe.getMessage());
            ioe.printStackTrace();
            status = false;
          } catch (Exception e) {
        	TFACLogger.logger.info("Failed to Update Java Home on : " + host + " " + e.getMessage());
            e.printStackTrace();
            status = false;
          }
        }
        return status;
      }
      public static void printHash(Hashtable prof) {
        String kh;
        Enumeration profileEnum = Global.profileProperties.keys();
        TFACLogger.logger.debug("ID:\tTIMEOUT");
        while (profileEnum.hasMoreElements()) {
          kh = (String) profileEnum.nextElement();
          Profile pk = (Profile) prof.get(kh);
          TFACLogger.logger.debug(kh + "\t" + pk.getTimeout());
        }
        TFACLogger.logger.debug("\n");
      }
      public static String getActiveProfiles(Hashtable prof) {
        String kh;
        String resp = "";
        Enumeration profileEnum = Global.profileProperties.keys();
        while (profileEnum.hasMoreElements()) {
          kh = (String) profileEnum.nextElement();
          resp = resp.concat(" " + kh);
        }
        return resp;
      }

      /*
       * stopProducer
       */
      private void stopProducer(PrintWriter out) {
        try {
          int totalProcesses = RGlobal.activeThreads.size();
          TFACLogger.logger.info("No of activeThreads before stop=" + totalProcesses);
          if (totalProcesses > 0) {
            FileMonitor15.monitor.stop();
          }

        } catch (Exception e) {
          e.printStackTrace(System.out);
        }
        return;
      }

      /*
       * startProducer
       */
      private void startProducer(PrintWriter out) {
        try {
          int totalProcesses = RGlobal.activeThreads.size();
          TFACLogger.logger.info("In startProducer=" + totalProcesses);
          FileMonitor15.monitor.start();

        } catch (Exception e) {
          e.printStackTrace(System.out);
        }
        return;
      }

      /*
       * dumpFileList
       */
      private void dumpFileList() {
        String file = Properties.internalDir + File.separator + "producer_files.prop";
        File outfile = new File(file);
        Iterator<FileAlterationObserver> it = FileMonitor15.monitor.getObservers().iterator();
        while (it.hasNext()) {
          FileAlterationObserver observer = it.next();
          String dur = observer.getDirectory().getAbsolutePath();
          TFACLogger.logger.info("MessageHandler:dumpFileList dumping dir " + dur);
          Iterator<FileAlterationListener> it1 = observer.getListeners().iterator();
          while (it1.hasNext()) {
            FileAlterationListenerImpl15 fl = (FileAlterationListenerImpl15) it1.next();
            TFACLogger.logger.info("MessageHandler:dump_file for " + dur);
            fl.dumpFileList(outfile, dur);
          }
        }
      }
      
      // tfactl run command
      private void tfactlruncommand(String cmd, PrintWriter out) {
        BufferedReader stdInput = null;
        out.println("Starting producer");
        cmd = Properties.tfactl + " " + cmd;
        try {
          Process p = Runtime.getRuntime().exec(cmd);
          String procOutput = null;
          stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
          while ((procOutput = stdInput.readLine()) != null) {
            out.println(procOutput);
            TFACLogger.logger.debug("Command Output : " + procOutput);
          }
          TFACLogger.logger.debug("Successfully ran command " + cmd);
        } catch (Exception e) {
          TFACLogger.logger.error("MessageHandler : Exception in tfactlruncommand");
        } finally {
          try {
            if (null != stdInput)
              stdInput.close();
          } catch (IOException e) {
            TFACLogger.logger.error("MessageHandler : Exception in tfactlruncommand while closing resources: " + e.getMessage());
          }
        }
      }

      // Send collector file to each remote node
      private String sendCollectorFile(PrintWriter out, String actionName) {

        String hostname = null;

        //Fromlocal node
        String selfUninstallHost =  (new Host()).getHostname();
        selfUninstallHost = selfUninstallHost.trim();
        EntityCursor<TFAHost> eCurH = null;
        String trustStore = Properties.trustStore;
        String trustStorePassword = Properties.trustStorePassword;
        BufferedReader inputStreamReader = null;
        PrintWriter toSocket = null;
        String msg = "";
        String retString = "SUCCESS";

        CursorConfig customCurConfig = new CursorConfig();
        customCurConfig.setReadUncommitted(true);
        try
        {

          eCurH = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class).entities(null, customCurConfig);
          Iterator<TFAHost> eI = eCurH.iterator();

          while (eI.hasNext()) {
            TFAHost tfaHost = (TFAHost) eI.next();
            hostname = tfaHost.getHostname();
            if (!hostname.equalsIgnoreCase(selfUninstallHost)) {
              TFACLogger.logger.debug("Making Socket connection to :" + hostname);

              SSLSocket socket = SocketManager.getSecureSocketConnection(hostname.trim(), Global.getSocketPort(), trustStore, trustStorePassword);

              if (socket == null) {
                out.println("MessageHandler : Connection refused! " + hostname);
                // Continue to second host.
                continue;
              }
              TFACLogger.logger.debug("Sending " + actionName + " to " + hostname);
              OutputStream oos = socket.getOutputStream();
              toSocket = new PrintWriter(oos, true);
              inputStreamReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

              String inLine = null;
              int total = 0;

              String sourceDir = actionName;

              File file = new File(sourceDir);
              msg = selfUninstallHost + ":transferfile:" + sourceDir + ":" + file.length() + ":" + selfUninstallHost;
              TFACLogger.logger.debug("Remote request - " + msg);

              toSocket.println(msg);
              oos.flush();

              while (((inLine = inputStreamReader.readLine()) != null) && (!inLine.equals("READY_TO_RECIVE_FILE")))
              {
              }

              //Read the file and send to socket
              File fileR = new File(sourceDir);

              int i = 0;
              byte[] data = new byte[8192];

              FileInputStream readData = new FileInputStream(fileR);

              while ((i = readData.read(data)) != -1) {
                oos.write(data, 0, i);
                oos.flush();
                total += i;
              }
              readData.close();
              TFACLogger.logger.debug("Total Written to Socket : " + total);

              while ((inLine = inputStreamReader.readLine()) != null)
              {
                TFACLogger.logger.debug("Msg from remote node - " + inLine);
                if (inLine.equals("SUCCESS"))
                  break;
              }

              inputStreamReader.close();
              inputStreamReader = null;

              if (!socket.isClosed()) {
                socket.close();
              }
            } // if
          } // while

        } catch (UnknownHostException e) {
          TFACLogger.logger.info("MessageHandler : Don't know about host: " + hostname);
        } catch (IOException e) {
          TFACLogger.logger.info("MessageHandler : Couldn't get I/O for the connection to Host : " + hostname);
          TFACLogger.logger.error("MessageHandler : IOException in performActionsInRemoteNodes");
        } finally {
          try
          {
            eCurH.close();

            if (null != inputStreamReader)
              inputStreamReader.close();

          } catch (Exception e) {
            TFACLogger.logger.error("MessageHandler : Exception in performActionsInRemoteNodes while closing resources: " + e.getMessage());
          }

        }

        return retString;
      }

      public String getSingleLineFileContent(String inFile) {
        BufferedReader br = null;
        String wholeFileContent = null;
        String line = null;
        try {
          br = new BufferedReader(new FileReader(inFile));
          line = null;
          while ((line = br.readLine()) != null) {
            wholeFileContent = line;
          }
        } catch (IOException e) {
          System.out.println("Error getSingleLineFileContent");
          e.printStackTrace();
        } finally {
          try {
            if (br != null) {
              br.close();
            }
          } catch (IOException e) {
            System.out.println("Error in getSingleLineFileContent closing buf Reader");
            e.printStackTrace();
          }
        }
        String val = wholeFileContent.trim();
        return val;
      }
      
      /*
       * reset thread and start monitor
       */
      
      private void resetAndStartMonitor() {
        String localNodeName = TopicManager.get_mainreceiver();
        int receiverPort = RGlobal.receiverPortForCollectors;
        boolean discardMonitor = false;
        String localhost = (new Host()).getHostname().trim();
        String collectorKey = (String) RGlobal.collectorKeys.get(localhost);
        FileMonitor15 fileObserver = new FileMonitor15(localNodeName, receiverPort, collectorKey, discardMonitor);
        Thread fileObserverThread = new Thread(fileObserver);
        fileObserverThread.start();
        try {
          TFACLogger.logger.debug("In resetAndStartMonitor:start");
          FileMonitor15.monitor.start();
        } catch (Exception e) {
          e.printStackTrace(System.out);
        }
        TFACLogger.logger.debug("In resetAndStartMonitor:end");
      }
      
      /*
       * check for list of commands which needs protocol check
       */ 
      private boolean isSecureCommand(String msg) {
        
        boolean isSecure = false;
        
          if(msg.equals("checkTFAMain")){
            isSecure = true;
          }else if(msg.equals("zipreadyfortransferusingtag")){
            isSecure = true;
          }else if(msg.equals("startziptransferusingtag")){
            isSecure = true;
          }else if(msg.equals("checkTFAStatus")){
            isSecure = true;
          }else if(msg.equals("setconfig")){
            isSecure = true;
          }else if(msg.equals("runinventory")){
            isSecure = true;
          }else if(msg.equals("ActionDone")){
            isSecure = true;
          }else if(msg.equals("printlocationofrepository")){
            isSecure = true;
          }else if(msg.equals("defaultusers")){
            isSecure = true;
          }else if(msg.equals("printmaxsizeofrepository")){
            isSecure = true;
          }else if(msg.equals("listtfausers")){
            isSecure = true;
          }else if(msg.equals("getRepositoryLocation")){
            isSecure = true;
          }else if(msg.equals("getTFARunMode")){
            isSecure = true;
          }else if(msg.equals("printhosts")){
            isSecure = true;
          }else if(msg.equals("printtfahome")){
            isSecure = true;
          }else if(msg.equals("getInventoryLocation")){
            isSecure = true;
          }else if(msg.equals("hostsync")){
            isSecure = true;
          }else if(msg.equals("gethashkey")){
            isSecure = true;
          }else if(msg.equals("runcommandinhost")){
            isSecure = true;
          }else if(msg.equals("executecommand")){
            isSecure = true;
          }else if(msg.equals("printbuildversion")){
            isSecure = true;
          }
          else if(msg.equals("stopSecureTFAThread")){
            isSecure = true;
          }else if(msg.equals("restartNode")){
            isSecure = true;
          }else if(msg.equals("createuserkey")){
            isSecure = true;
          }else if(msg.equals("restrictprotocol")){
            isSecure = true;
          }else if(msg.equals("syncpatch")){
            isSecure = true;
          }else if(msg.equals("sendselfuninstalltohost")){
            isSecure = true;
          }else if(msg.equals("printreceivers")){
            isSecure = true;
          }else if(msg.equals("printconfig")){
		    isSecure = true;
		  }else if(msg.equals("printrepository")){
		    isSecure = true;
		  }else if(msg.equals("changerepositorydir")){
		    isSecure = true;
          }else if(msg.equals("changerepositorysize")){
		    isSecure = true;
          }else if(msg.equals("blackout")){
            isSecure = true;
          }else if((msg.equals("addtfauser")) && (Properties.envType != null && Properties.envType.equals("ATP"))){
            isSecure = true;
          }
        
        return isSecure;
      }
      private void createTFARAction(String action_name){

        List<String> arg_set = new ArrayList<String>();
        //Get local node
        String hostname =  (new Host()).getHostname();
        hostname = hostname.trim();
        try{
          //Group wise actions
          arg_set = TFAReceiver.getGroups();
        } catch(DatabaseException dbe){
          TFACLogger.logger.error(dbe.toString());
        }
          
        Iterator<String> arg_it = arg_set.iterator();

        while (arg_it.hasNext()) {
          String curArg = (String) arg_it.next();
          
            String actionArgument = "tfar_" + curArg.trim() + "_" + action_name.trim();

            String action_string = hostname + "~action_name=" + actionArgument + "~run_mode=Receiver~action_args=" + actionArgument + "_" + hostname;

            Action action = new Action(actionArgument, hostname, "Receiver", action_string);
            action.store();
            TFACLogger.logger.info("storing action " + actionArgument);
            String action_mesg = hostname + ":storeaction:" + action_string;
            BroadcastMessage bc = new BroadcastMessage(action_mesg);
            bc.broadcast();
        }
        
      }
      

      private void sendMapToKafka(Map<String, String> map)
      {
        SendToKafka.send(map.get("NODENAME"), map.get("FILENAME"), map.get("MSG"), 0l, 0l, 1l, 1l, null
            , map.get("FILETYPE"), map.get("FIRSTTIME"), map.get("LASTTIME"), map.get("LASTMODIFIED")
            , map.get("FILESIZE"));
      }
      
      private void waitUntilActionComplete() {
        int count = 0;
        
        while(count < 25) {
          List requestedActions = Action.getAction("tfar_", "REQUESTED", true);
          if(requestedActions.size() > 0) {
            try {
              count++;
              //sleep for 2 seconds
              Thread.sleep(2000);
            } catch(InterruptedException ie) {
              Thread.currentThread().interrupt();
            }
          } else {
            break;
          }
       }
        TFACLogger.logger.info("waitUntilActionComplete: done");
      }
     

}
