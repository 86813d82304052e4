package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAWalletDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAWallet;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * This is responsible for sending messages and handling state of the 
 * respective entities throughout the cluster
 */
public class MessageHandler implements Runnable
{

  /**
   * This method sends a command to remote host
   *
   * @param hostname
   * @param command
   * @param output
   */
  private void sendCommandToRemoteHost (String hostname, String command, PrintWriter output)
  {
    TFACLogger.logger.debug("Sending command " + command + " to remote host : " + hostname);
    Host slh = new Host();
    String this_host = slh.getHostname().trim();
    // Every request uses the form "sender:verb:argument", so "node1" running "ls" sends
    // "node1:runcommandinhost:ls".
    String msg = this_host + ":runcommandinhost:" + command;
    String trustStore = Properties.trustStore;
    String trustStorePassword = Properties.trustStorePassword;
    
    String temp_str = null;
    BufferedReader nodein = null;
    try {
      TFACLogger.logger.debug("Making secure socket connection to " + hostname);
      TFACLogger.logger.debug("Sending message to execute command : " + command);
      SSLSocket socket = SocketManager.getSecureSocketConnection(hostname.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
      if (socket == null) {
        // No separator is added, so the caller sees text such as "Connection refused!node2".
        output.println("Connection refused!" + hostname);
        return;
      }
      // Autoflush is on, so println sends the request at once, before the reply is read.
      PrintWriter soutput = new PrintWriter(socket.getOutputStream(), true);
      soutput.println(msg);
                    
      nodein = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      // The reply ends at a "DONE" line or end of stream; "DONE" itself is not relayed to the
      // caller.
      while ((temp_str = nodein.readLine()) != null && (!temp_str.equals("DONE"))) {
        output.println(temp_str);
      } 
      nodein.close();
      nodein = null;
      if (!socket.isClosed()) {
        socket.close();
      } 
    } catch (Exception e) {
      // failures are silently ignored
    } finally {
      try {
        if (null != nodein) {
          nodein.close();
        }
      }
      catch (IOException e) {
        TFACLogger.logger.error("MessageHandler : Exception in sendCommandToRemoteHost while closing resources: " + e.getMessage());
      } 
    } 
  }
  
  /**
   * Tells every other registered host to delete this host, relaying each host's reply lines until
   * "DONE".
   */
  private void sendSelfUninstallToHosts(PrintWriter output) {
    String nodename = null;
    Host local_host = new Host();
    String local_hostname = local_host.getHostname().trim();
    EntityCursor<TFAHost> hosts = null;
    String trustStore = Properties.trustStore;
    String trustStorePassword = Properties.trustStorePassword;

    String temp_str = null;
    BufferedReader nodein = null;

    // Read-uncommitted lets the cursor read hosts without waiting on write locks held by other
    // transactions.
    CursorConfig cursorConfig = new CursorConfig();
    cursorConfig.setReadUncommitted(true);
    
    try {
      // In receiver mode the receiver update is started and waited on before any host is
      // contacted.
      if (Properties.getTFARunMode().equals("receiver")) {
        createTFARAction("updatereceivers");
        waitUntilActionComplete();
      } 
      // When this host is the master, the setmaster broadcast names itself and goes out before the
      // delete requests.
      if (Global.master_node != null && Global.master_node.equals(local_hostname)) {
        TFAHostManager.setMasterNode(true);
        String msg = local_hostname + ":" + "setmaster" + ":" + Global.master_node;
        BroadcastMessage broadcastMessage = new BroadcastMessage(msg);
        broadcastMessage.broadcast();
      } 
    
      hosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
      // The argument is the local hostname, so each peer removes this host from its own list.
      String msg = local_hostname + ":" + "deletehostfromnode" + ":" + local_hostname;
      for (TFAHost t : hosts) {
        nodename = t.getHostname();
        // Case-insensitive, so the local host is skipped even if it is stored with different
        // letter case.
        if (!nodename.equalsIgnoreCase(local_hostname)) {
          TFACLogger.logger.debug("Making Socket connection to :" + nodename);
          SSLSocket socket = SocketManager.getSecureSocketConnection(nodename.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
          // An unreachable host is reported and skipped; the loop goes on with the next host.
          if (socket == null) {
            TFACLogger.logger.error("Connection refused by:" + nodename);
            output.println("Connection Refused by " + nodename);
            continue;
          } 
          PrintWriter soutput = new PrintWriter(socket.getOutputStream(), true);
          soutput.println(msg);
          
          nodein = new BufferedReader(new InputStreamReader(socket.getInputStream()));
          while ((temp_str = nodein.readLine()) != null && (!temp_str.equals("DONE"))) {
            output.println(temp_str);
          } 
          nodein.close();
          // Cleared so the finally block closes the reader only when an exception left it open.
          nodein = null;
          if (!socket.isClosed()) {
            socket.close();
          } 
        } 
      } 
    } catch (UnknownHostException e) {
      TFACLogger.logger.info("Don\'t know about host: " + nodename);
    } catch (IOException e) {
      TFACLogger.logger.info("Couldn\'t get I/O for the connection to Host : " + nodename);
      TFACLogger.logger.error("MessageHandler : IOException in sendSelfUninstallToHosts");
    } finally {
      try {
        hosts.close();
        if (null != nodein) {
          nodein.close();
        } 
      }
      catch (Exception e) {
        TFACLogger.logger.error("MessageHandler : Exception in sendSelfUninstallToHosts while closing resources: " + e.getMessage());
      } 
    } 
  }
  
  /**
   * Asks every other registered host whether auto patching is enabled and relays all reply lines.
   */
  private void checkAutoPatchingInAllNodes(PrintWriter output) {
    String nodename = null;
    Host local_host = new Host();
    String local_hostname = local_host.getHostname().trim();
    EntityCursor<TFAHost> hosts = null;
    String trustStore = Properties.trustStore;
    String trustStorePassword = Properties.trustStorePassword;
    String temp_str = null;
    BufferedReader nodein = null;

    CursorConfig cursorConfig = new CursorConfig();
    cursorConfig.setReadUncommitted(true);
    
    try {
      hosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
      // The argument is empty, so the request ends in a colon, as in
      // "node1:checkautopatchingenabled:".
      String msg = local_hostname + ":" + "checkautopatchingenabled" + ":" + "";
      for (TFAHost t : hosts) {
        nodename = t.getHostname().trim();
        if (!nodename.equalsIgnoreCase(local_hostname)) {
          TFACLogger.logger.debug("Making Socket connection to :" + nodename);
          SSLSocket socket = SocketManager.getSecureSocketConnection(nodename.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
          if (socket == null) {
            output.println("Connection Refused by " + nodename);
            continue;
          } 
          PrintWriter soutput = new PrintWriter(socket.getOutputStream(), true);
          soutput.println(msg);
          
          nodein = new BufferedReader(new InputStreamReader(socket.getInputStream()));
          // There is no "DONE" marker here; every line is relayed until the remote side closes the
          // stream.
          while ((temp_str = nodein.readLine()) != null) {
            output.println(temp_str);
          } 
          nodein.close();
          nodein = null;
          if (!socket.isClosed()) {
            socket.close();
          } 
        } 
      } 
    } catch (UnknownHostException e) {
      TFACLogger.logger.info("Don\'t know about host: " + nodename);
    } catch (IOException e) {
      TFACLogger.logger.info("Couldn\'t get I/O for the connection to Host : " + nodename);
      TFACLogger.logger.error("MessageHandler : IOException in checkAutoPatchingInAllNodes");
    } finally {
      try {
        hosts.close();
        if (null != nodein) {
          nodein.close();
        } 
      }
      catch (Exception e) {
        TFACLogger.logger.error("MessageHandler : Exception in checkAutoPatchingInAllNodes while closing resources: " + e.getMessage());
      } 
    } 
  }
  
  /**
   * Asks every other registered host whether its key stores are updated and relays all reply
   * lines.
   */
  private void checkKeyStoresUpdatedInAllNodes(PrintWriter output) {
    String nodename = null;
    Host local_host = new Host();
    String local_hostname = local_host.getHostname().trim();
    EntityCursor<TFAHost> hosts = null;
    String trustStore = Properties.trustStore;
    String trustStorePassword = Properties.trustStorePassword;
    String temp_str = null;
    BufferedReader nodein = null;

    CursorConfig cursorConfig = new CursorConfig();
    cursorConfig.setReadUncommitted(true);
    
    try {
      hosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
      String msg = local_hostname + ":" + "checkkeystoresupdated" + ":" + "";
      for (TFAHost t : hosts) {
        nodename = t.getHostname();
        if (!nodename.equalsIgnoreCase(local_hostname)) {
          TFACLogger.logger.debug("Making Socket connection to :" + nodename);
          SSLSocket socket = SocketManager.getSecureSocketConnection(nodename.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
          if (socket == null) {
            output.println("Connection Refused by " + nodename);
            continue;
          } 
          PrintWriter soutput = new PrintWriter(socket.getOutputStream(), true);
          soutput.println(msg);
          
          nodein = new BufferedReader(new InputStreamReader(socket.getInputStream()));
          // Reads until end of stream, so a "DONE" line from the remote side is relayed like any
          // other.
          while ((temp_str = nodein.readLine()) != null) {
            output.println(temp_str);
          } 
          nodein.close();
          nodein = null;
          if (!socket.isClosed()) {
            socket.close();
          } 
        } 
      } 
    } catch (UnknownHostException e) {
      TFACLogger.logger.info("Don\'t know about host: " + nodename);
    } catch (IOException e) {
      TFACLogger.logger.info("Couldn\'t get I/O for the connection to Host : " + nodename);
      TFACLogger.logger.error("MessageHandler : IOException in checkKeyStoresUpdatedInAllNodes");
    } finally {
      try {
        hosts.close();
        if (null != nodein) {
          nodein.close();
        } 
      }
      catch (Exception e) {
        TFACLogger.logger.error("MessageHandler : Exception in checkKeyStoresUpdatedInAllNodes while closing resources: " + e.getMessage());
      } 
    } 
  }
  /**
   * The node list is space-separated; the request stops at the first node that reports the tag
   * already exists.
   */
  private void checkTagExistsInNodes(PrintWriter output, String allTagNodeList, String tag) {
    int tagExists = 0;
    String nodename = null;
    Host local_host = new Host();
    String local_hostname = local_host.getHostname().trim();
    String trustStore = Properties.trustStore;
    String trustStorePassword = Properties.trustStorePassword;
    String temp_str = null;
    BufferedReader nodein = null;

    CursorConfig cursorConfig = new CursorConfig();
    cursorConfig.setReadUncommitted(true);
    
    try {
      // Split on single spaces, so two spaces in a row give an empty node name.
      String[] allNodes = allTagNodeList.split(" ");
      String msg = local_hostname + ":" + "checktagexists" + ":" + tag;
      for (String node : allNodes) {
        nodename = node;
        if (!nodename.equalsIgnoreCase(local_hostname)) {
          TFACLogger.logger.debug("Making Socket connection to :" + nodename);
          SSLSocket socket = SocketManager.getSecureSocketConnection(nodename.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
          // Unlike the other senders, an unreachable node produces no output here.
          if (socket == null) {
            continue;
          } 
          PrintWriter soutput = new PrintWriter(socket.getOutputStream(), true);
          soutput.println(msg);
          
          nodein = new BufferedReader(new InputStreamReader(socket.getInputStream()));
          while ((temp_str = nodein.readLine()) != null) {
            // The matching line is still relayed below; the flag only stops further nodes from
            // being asked.
            if (temp_str.contains("Tag already exists")) {
              tagExists = 1;
            }
            output.println(temp_str);
          } 
          // Leaves the loop before the close below, so the finally block closes the reader.
          if (tagExists == 1) {
            break;
          }
          nodein.close();
          nodein = null;
          if (!socket.isClosed()) {
            socket.close();
          } 
        } 
      } 
    } catch (UnknownHostException e) {
      TFACLogger.logger.error("Unknown host: " + nodename);
    } catch (IOException e) {
      TFACLogger.logger.error("MessageHandler : IOException in checkTagExistsInNodes");
    } finally {
      try {
        if (null != nodein) {
          nodein.close();
        } 
      }
      catch (Exception e) {
        TFACLogger.logger.error("MessageHandler : Exception in checkTagExistsInNodes while closing resources: " + e.getMessage());
      } 
    } 
  }
  /**
   * Stores the current wallet password in the database under the local hostname.
   */
  private void updateWalletPasswordInBdb() {
    Host slh = new Host();
    String this_host = slh.getHostname().trim(); 
    TFAWallet tfaWallet = new TFAWallet(this_host);
    String walletPass = Properties.getInstance().getWalletPass();
    tfaWallet.setWalletPass(walletPass);
    TFAWalletDA tfaWalletDA = new TFAWalletDA();
    tfaWalletDA.pIdx.put(tfaWallet);
  }
  
  private String getInventoryRunStatus() {
    String inventoryRunStatus = InventoryRun.getInventoryStatus();
    TFACLogger.logger.debug("status of Inventory Run : "  + inventoryRunStatus);
    return inventoryRunStatus;
  }
  /**
   * The directory is sent to "all" registered hosts or to a comma-separated list; the local host
   * is always skipped.
   */
  private void addDirectoryInNodes(String directory, PrintWriter output, String allNodes) {
    String nodename = null;
    Host local_host = new Host();
    String local_hostname = local_host.getHostname().trim();
    EntityCursor<TFAHost> hosts = null;
    String trustStore = Properties.trustStore;
    String trustStorePassword = Properties.trustStorePassword;
    String temp_str = null;
    BufferedReader nodein = null;
    boolean show_output = false;

    CursorConfig cursorConfig = new CursorConfig();
    cursorConfig.setReadUncommitted(true);

    List<String> allNodesList = new ArrayList<>();
    
    try {
      // Only the exact lowercase word "all" selects every registered host.
      if (allNodes.equals("all")) {
        hosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
        for (TFAHost h : hosts) {
          nodename = h.getHostname().trim();
          allNodesList.add(nodename);
        } 
      } else {
        String[] allNodeNames = allNodes.split(",");
        	
        for (String ns : allNodeNames) {
          // Names are trimmed, so "node1, node2" and "node1,node2" give the same list.
          allNodesList.add(ns.trim());
        }
        
        // Remote output is shown only when the caller named nodes and the local host is not among
        // them; with "all" it stays hidden.
        if (!allNodes.contains(local_hostname)) {
          show_output = true;
        }
      } 
      
      String msg = local_hostname + ":" + "adddirectory" + ":" + directory;
      for (String node : allNodesList) {
        nodename = node;
        if (!nodename.equalsIgnoreCase(local_hostname)) {
          TFACLogger.logger.debug("Making Socket connection to :" + nodename);
          SSLSocket socket = SocketManager.getSecureSocketConnection(nodename.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
          if (socket == null) {
            if (show_output) {
              output.println("Connection refused!" + nodename);
            }
            continue;
          } 
          PrintWriter soutput = new PrintWriter(socket.getOutputStream(), true);
          soutput.println(msg);
          
          nodein = new BufferedReader(new InputStreamReader(socket.getInputStream()));
          while ((temp_str = nodein.readLine()) != null) {
            // The reply ends at the first "DONE", "SUCCESS..." or "FAILED..." line, and that line
            // is relayed as well.
            if (temp_str.equals("DONE") || temp_str.startsWith("SUCCESS") || temp_str.startsWith("FAILED")) {
              TFACLogger.logger.debug("fromServer : " + temp_str);
              if (show_output) {
                output.println(temp_str);
              }
              break;
            } else {
              if (show_output) {
                output.println(temp_str);
              }
            } 
          } 
          nodein.close();
          nodein = null;
          if (!socket.isClosed()) {
            socket.close();
          } 
        } 
      } 
    } catch (UnknownHostException e) {
      TFACLogger.logger.info("Don\'t know about host: " + nodename);
    } catch (IOException e) {
      TFACLogger.logger.info("Couldn\'t get I/O for the connection to Host : " + nodename);
      TFACLogger.logger.error("MessageHandler : IOException in addDirectoryInNodes");
    } finally {
      try {
        // the cursor is only opened when all nodes are targeted
        if (hosts != null) {
          hosts.close();
        }
        if (null != nodein) {
          nodein.close();
        } 
      }
      catch (Exception e) {
        TFACLogger.logger.error("MessageHandler : Exception in addDirectoryInNodes while closing resources: " + e.getMessage());
      } 
    } 
  }
}
