package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Handles incoming requests from other TFA nodes
 * and send the results
 */
public class MessageHandler implements Runnable {


  /*
   * Sends the directory permission change to the other nodes
   */
  private void modifyDirectoryInNodes(String permissionList, PrintWriter clientOut, String fromUser) {
      SSLSocket fsocket = null;
      String fromHost = null;
      String thisHost = new Host().getHostname().trim();;
      EntityCursor<TFAHost> hosts = null;
      String trustStore         = Properties.trustStore;
      String trustStorePassword = Properties.trustStorePassword;
      String fromServer         = null;
      BufferedReader in = null;
      boolean sendToClient      = false;

      CursorConfig cc = new CursorConfig();
      cc.setReadUncommitted(true);

      List<String> dlist = new ArrayList<String>();
      try {
          if (fromUser.equals("all")) {
              hosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);
              for (TFAHost host:hosts) {
                  fromHost = host.getHostname().trim();
                  dlist.add(fromHost);
              }
          } else {
              String[] ahostlist = fromUser.split(",");
              for (String nhost: ahostlist) {
                  dlist.add(nhost.trim());
              }
              if (!fromUser.contains(thisHost)) {
                  sendToClient = true;
              }
          }

          String sendString = thisHost + ":modifydirectorypermission:" + permissionList;
          for (String rhost:dlist) {
              fromHost = rhost;
              if (!fromHost.equalsIgnoreCase(thisHost)) {
                  TFACLogger.logger.debug("Making Socket connection to :" + fromHost);
                  // Check if we can connect
                  fsocket = SocketManager.getSecureSocketConnection(fromHost.trim(), Global.getSocketPort(), trustStore , trustStorePassword);
                  if (fsocket == null) {
                      if (sendToClient) 
                          clientOut.println("Connection refused!" + fromHost);
                      continue;
                  }
                  PrintWriter remoteNode = new PrintWriter(fsocket.getOutputStream(), true);
                  remoteNode.println(sendString);
                  in = new BufferedReader(new InputStreamReader(fsocket.getInputStream()));
                  while ((fromServer = in.readLine()) != null) {
                      if (fromServer.equals("DONE") || fromServer.startsWith("SUCCESS") || fromServer.startsWith("FAILED")) {
                          TFACLogger.logger.debug("fromServer : " + fromServer);
                          if (sendToClient) clientOut.println(fromServer);
                          break;
                      } else {
                          if (sendToClient) clientOut.println(fromServer);
                      }
                  }

                  in.close();
                  in = null;
                  if (!fsocket.isClosed())
                      fsocket.close();
              }
          }
      } catch (UnknownHostException e) {
          TFACLogger.logger.info("Don't know about host: " + fromHost);
      } catch (IOException e) {
          TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + fromHost);
          TFACLogger.logger.error("MessageHandler : IOException in modifyDirectoryInNodes");
      } finally {
          try {
              if (hosts != null)
                  hosts.close();
              if (null != in) {
                  in.close();
              }
          } catch (Exception e) {
              TFACLogger.logger.error("MessageHandler : Exception in modifyDirectoryInNodes while closing resources: "+e.getMessage());
          }
      }
  }

  private String removeDirectoryInNodes(PrintWriter clientOut, String userStr, String thisUser) {
      SSLSocket fsocket = null;
      String fromHost = null;
      String thisHost = new Host().getHostname().trim();;
      EntityCursor<TFAHost> hosts = null;
      String trustStore         = Properties.trustStore;
      String trustStorePassword = Properties.trustStorePassword;
      String fromServer         = null;
      BufferedReader in = null;
      String finalStatus = "DONE";

      TFACLogger.logger.debug("removeDirectoryInNodes :" + thisUser);
      CursorConfig cc = new CursorConfig();
      cc.setReadUncommitted(true);

      List<String> dlist = new ArrayList<String>();
      try {
          if (thisUser.equals("all")) {
              hosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);
              for (TFAHost host:hosts) {
                  fromHost = host.getHostname().trim();
                  dlist.add(fromHost);
              }
          } else {
              String[] ahostlist = thisUser.split(",");
              for (String nhost: ahostlist) {
                  dlist.add(nhost.trim());
              }
          }

          String sendString = thisHost + ":removedirectory:" + userStr;
          for (String rhost:dlist) {
              fromHost = rhost;
              if (!fromHost.equalsIgnoreCase(thisHost)) {
                  TFACLogger.logger.debug("Making Socket connection to :" + fromHost);
                  // Check if we can connect
                  fsocket = SocketManager.getSecureSocketConnection(fromHost.trim(), Global.getSocketPort(), trustStore , trustStorePassword);
                  if (fsocket == null) {
                      clientOut.println("Connection refused!" + fromHost);
                      continue;
                  }
                  PrintWriter remoteNode = new PrintWriter(fsocket.getOutputStream(), true);
                  remoteNode.println(sendString);
                  in = new BufferedReader(new InputStreamReader(fsocket.getInputStream()));
                  while ((fromServer = in.readLine()) != null) {
                      clientOut.println(fromServer);
                      if (fromServer.equals("DONE") || fromServer.startsWith("SUCCESS") || fromServer.startsWith("FAILED"))
                          break;
                  }

                  in.close();
                  in = null;
                  if (!fsocket.isClosed())
                      fsocket.close();
              } else {
                  // Remove the directory on the local node
                  finalStatus = TFADirectoryManager.removeDirectory(userStr, clientOut, false);
              }
          }
      } catch (UnknownHostException e) {
          TFACLogger.logger.info("Don't know about host: " + fromHost);
      } catch (IOException e) {
          TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + fromHost);
          TFACLogger.logger.error("MessageHandler : IOException in dumpDirectoriesInNodes");
      } finally {
          try {
             if (hosts != null)
                 hosts.close();
             if (null != in) {
                 in.close();
             }
          } catch (Exception e) {
             TFACLogger.logger.error("MessageHandler : Exception in dumpDirectoriesInNodes while closing resources: "+e.getMessage());
          }
      }
      return finalStatus;
  }

  private String getRemoteTFAHome(String currentHost) {
      String thisHost = new Host().getHostname().trim();
      String tempString = Properties.tfaHome.trim();
      String remoteTFAHome = tempString.replace(thisHost, currentHost);
      if (Properties.getInstance().getNodeType().equals("ODAVMGuest") ) {
          remoteTFAHome = Properties.getInstance().getRemoteTFAHome(currentHost);
      }
      return remoteTFAHome;
  }

  private String getCommandFromTag(String tagValue) {
      String retCmd       = null;
      String tfaHome      = Properties.tfaHome.trim();
      String tfactlString = Properties.tfactl;

      if (tagValue.startsWith(tfactlString)) {
          retCmd = tagValue.split(";")[0];
      } else if (tagValue.equals("removewallet")) {
          retCmd = "rm -rf " + Properties.internalDir + File.separator + "tfawallet";
      } else if (tagValue.equals("removecellnames")) {
          retCmd = "rm -f " + Properties.internalDir + File.separator + "cellnames.txt";
      } else if (tagValue.equals("removecellips")) {
          retCmd = "rm -f " + Properties.internalDir + File.separator + "cellips.txt";
      } else if (tagValue.startsWith("cellinv-")) {
          String fileSuffix = tagValue.split("-")[1];
          if (isCellFileSuffix(fileSuffix))
              retCmd = Properties.internalDir + File.separator + "."+fileSuffix+".inv";
      } else if (tagValue.startsWith("cellinvxml-")) {
          String fileSuffix = tagValue.split("-")[1];
          if (isCellFileSuffix(fileSuffix))
              retCmd = Properties.inventoryDir + File.separator + "inventory_"+fileSuffix+".xml";
      } else if (tagValue.startsWith("rmcellinv-")) {
          String fileSuffix = tagValue.split("-")[1];
          if (isCellFileSuffix(fileSuffix))
              retCmd = "rm -f " + Properties.internalDir + File.separator + "."+fileSuffix+".inv";
      } else if (tagValue.equals("maketfawallet")) {
          retCmd = "mkdir -p " + Properties.internalDir + File.separator + "tfawallet";
      } else if (tagValue.startsWith("cellnames")) {
          retCmd = Properties.internalDir + File.separator + "cellnames.txt";
      } else if (tagValue.startsWith("cellips")) {
          retCmd = Properties.internalDir + File.separator + "cellips.txt";
      } else if (tagValue.startsWith("walletfile-")) {
          String fileSuffix = tagValue.split("-")[1];
          if (fileSuffix != null && !fileSuffix.contains("..")) {
              try {
                  retCmd = new File(Properties.internalDir).getCanonicalPath() + File.separator + "tfawallet" +
                           File.separator + fileSuffix;
                  if (isSymbolicLink(new File(retCmd)))
                      retCmd = null;
              } catch (IOException ex) {
                  retCmd = null;
              }
          }
      } else if (tagValue.startsWith("repofile-")) {
          String fileSuffix = tagValue.split("-TAG-")[1].replace("-FILE-", File.separator);
          if (fileSuffix != null && !fileSuffix.contains("..")) {
              try {
                  retCmd = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator +
                           fileSuffix;
                  if (isSymbolicLink(new File(retCmd)))
                      retCmd = null;
              } catch (IOException ex) {
                  retCmd = null;
              }
          }
      } else if (tagValue.startsWith("ipsfile-")) {
          String fileSuffix = tagValue.split("-USER-")[1].replace("-FILE-", File.separator);
          if (fileSuffix != null && !fileSuffix.contains("..")) {
              try {
                  retCmd = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator +
                           "suptools"+ File.separator +"ips"+File.separator + fileSuffix;
                  if (isSymbolicLink(new File(retCmd)))
                      retCmd = null;
              } catch (IOException ex) {
                  retCmd = null;
              }
          }
      } else if (tagValue.startsWith("srdcfile-")) {
          String srdcTag = tagValue.split("-TAG-")[1];
          String srdcUser = "";
          if (tagValue.split("-TAG-")[0].contains("-USER-"))
              srdcUser = tagValue.split("-TAG-")[0].replace("srdcfile-USER-", "");
          else
              srdcUser = "root";
          TFACLogger.logger.info("getCommandFromTag srdc tag: "+srdcTag);
          TFACLogger.logger.info("getCommandFromTag srdcuser: "+srdcUser);
          if (srdcTag != null && !srdcTag.contains("..")) {
              try {
                  String fileName = "tfa_"+ srdcTag + ".xml";
                  retCmd = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator +
                           "suptools"+ File.separator +"srdc"+File.separator + "user_"+ srdcUser + File.separator + fileName;
                  TFACLogger.logger.info("getCommandFromTag srdc command: "+retCmd);
                  if (isSymbolicLink(new File(retCmd)))
                      retCmd = null;
              } catch (IOException ex) {
                  retCmd = null;
              }
          }
      } else if (tagValue.startsWith("summaryfile-")) {
          String summaryTime = "";
          String summaryUser = "";

          String myhostname = new Host().getHostname().trim();
          String summaryPath = "suptools" + File.separator + myhostname + File.separator + "summary";

          if (tagValue.contains("-TIME-")) {
              summaryTime = tagValue.split("-TIME-")[1];
              tagValue = tagValue.replace("-TIME-" + summaryTime, "");
          }

          if (tagValue.contains("-USER-")) {
              summaryUser = tagValue.split("-USER-")[1];
              tagValue = tagValue.replace("-USER-" + summaryUser, "");
          } else
              summaryUser = "root";

          if (tagValue.contains("-FILE-")) {
              String fileSuffix = tagValue.split("-FILE-")[1];
              String summaryString = tagValue.replace("-FILE-" + fileSuffix, "");
              summaryPath = summaryPath + File.separator + summaryUser + File.separator + summaryTime + File.separator + "summaryfile-"+ fileSuffix;
          }
          TFACLogger.logger.info("getCommandFromTag summaryUser: "+summaryUser);
          TFACLogger.logger.info("getCommandFromTag summaryTime: "+summaryTime);
          TFACLogger.logger.info("getCommandFromTag myhostname : "+myhostname);
          if (summaryPath != null && !summaryPath.contains("..")) {
              try {
                  retCmd = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator +
                           summaryPath;
                  TFACLogger.logger.info("getCommandFromTag summary command: "+retCmd);
                  if (isSymbolicLink(new File(retCmd)))
                      retCmd = null;
              } catch (IOException ex) {
                  retCmd = null;
              }
          }
      } else if (tagValue.equals("server.jks")){
          retCmd = Properties.dataDir + File.separator + "server.jks";
      } else if (tagValue.equals("client.jks")){
          retCmd = Properties.dataDir + File.separator + "client.jks";
      } else if (tagValue.equals("ssl.properties")) {
          retCmd = Properties.internalDir + File.separator + "ssl.properties";
      } else if (tagValue.equals("smtp.properties")) {
          retCmd = Properties.internalDir + File.separator + "smtp.properties";
      } else if (tagValue.equals("receiver.jks")){
          retCmd = tfaHome + File.separator + "receiver" + File.separator + "receiver.jks";
      } else if (tagValue.equals("r.ssl.properties")) {
          retCmd = tfaHome + File.separator + "receiver" + File.separator + "internal"
                  + File.separator + "r.ssl.properties";
      } else if (tagValue.equals("ewallet.p12")) {
          retCmd = Properties.commonDataDir + File.separator + "wallet" + File.separator + "ewallet.p12";
      } else if (tagValue.equals(".walletpass")) {
          retCmd = Properties.commonDataDir + File.separator + "wallet" + File.separator + ".walletpass";
      } else if (tagValue.equals("tfactloratop")) {
          retCmd = tfactlString + " analyze -comp oratop ";
      } else if (tagValue.equals("tfactlruntool")) {
          retCmd = tfactlString + " run ";
      } else if (tagValue.contains("tfactlruntool")) {
          retCmd = tfactlString + " run ";
      } else if (tagValue.contains("tfactlips")) {
          retCmd = tfactlString + " local ips ";
      }

      TFACLogger.logger.debug("Command in getCommandFromTag :" + retCmd);
      return retCmd;
  }

  private String getCommandFromTag(String hostName, String tagValue) {
      String retCmd = null;
      if (tagValue == null)
          return retCmd;

      String remoteTFAHome = getRemoteTFAHome(hostName);
      String tfactlString  = remoteTFAHome + File.separator + "bin" + File.separator + "tfactl";

      if (tagValue.startsWith(tfactlString)) {
          retCmd = tagValue.split(";")[0];
      } else if (tagValue.equals("removewallet")) {
          retCmd = "rm -rf " + remoteTFAHome + File.separator + "internal" + File.separator + "tfawallet";
      } else if (tagValue.equals("removecellnames")) {
          retCmd = "rm -f " + remoteTFAHome + File.separator + "internal" + File.separator + "cellnames.txt";
      } else if (tagValue.equals("removecellips")) {
          retCmd = "rm -f " + remoteTFAHome + File.separator + "internal" + File.separator + "cellips.txt";
      } else if (tagValue.startsWith("rmcellinv-")) {
          String fileSuffix = tagValue.split("-")[1];
          if (isCellFileSuffix(fileSuffix))
              retCmd = "rm -f " + remoteTFAHome + File.separator + "internal" + File.separator + "."+fileSuffix+".inv";
      } else if (tagValue.equals("maketfawallet")) {
          retCmd = "mkdir -p " + remoteTFAHome + File.separator + "internal" + File.separator + "tfawallet";
      } else if (tagValue.equals("tfactloratop")) {
          retCmd = tfactlString + " analyze -comp oratop ";
      } else if (tagValue.equals("tfactlruntool")) {
          retCmd = tfactlString + " run ";
      } else if (tagValue.contains("tfactlruntool")) {
          retCmd = tfactlString + " run ";
      } else if (tagValue.contains("tfactlips")) {
          retCmd = tfactlString + " local ips ";
      }

      TFACLogger.logger.debug("Command in getCommandFromTag :" + retCmd);
      return retCmd;
  }

  private static boolean isCellFileSuffix(String fileSuffix) {
      if (fileSuffix == null || fileSuffix.isEmpty() || fileSuffix.contains(".."))
          return false;
      for (char c : fileSuffix.toCharArray()) {
          if (!Character.isLetterOrDigit(c) && c != '.' && c != '_' && c != ':')
              return false;
      }
      return true;
  }

  public boolean isNodePartOfTFA(String hostName) {
      return TFAHost.getHostsInTFA().contains(hostName);
  }

  private void removeKeysForUser(String userName) {
      String rootPath = Properties.internalDir + File.separator + ".root";
      String mykey = rootPath + File.separator + userName + "_mykey.rsa";
      String mypubkey = rootPath + File.separator + userName + "_mykey.rsa.pub";
  }

}
