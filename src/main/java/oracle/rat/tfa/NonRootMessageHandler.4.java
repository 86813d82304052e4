package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

public class NonRootMessageHandler implements java.lang.Runnable
{
    /**
     * Asks every other TFA host for its inventory run statistics and copies each reply to the
     * caller. Any I/O failure ends the loop, so the hosts after it are not contacted.
     */
    private void dumpInventoryRunStatsInAllNodes(PrintWriter writerToCaller) {
        SSLSocket retSocket = null;
        String hostname = null;
        String localHostname = new Host().getHostname().trim();
        EntityCursor<TFAHost> tfaHosts = null;
        String trustStore = Properties.trustStore;
        String trustStorePassword = Properties.trustStorePassword;
        BufferedReader in = null;
        // A read-uncommitted cursor does not wait on locks held by writers of the host table, but
        // it may list hosts whose rows are not yet committed.
        final CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);
        try {
            tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null ,cc);

            String str = null;
            // Every request has the form "<sending host>:<command>[:<args>]", for example
            // "node1:printinvrunstat".
            str = localHostname + ":printinvrunstat";
            
            Iterator<TFAHost> it = tfaHosts.iterator();
            while(it.hasNext()) {
                TFAHost t = it.next();
                hostname = t.getHostname();
                
                // The local host is skipped and the match ignores case. A stored host with a null
                // name would throw here.
                if(!hostname.equalsIgnoreCase(localHostname))
                {
                	TFACLogger.logger.debug("Making Socket connection to :" + hostname);
                    retSocket = SocketManager.getSecureSocketConnection(hostname.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
                    String line = null;
                    if (retSocket == null) {
                        writerToCaller.println("Connection refused!"+hostname);
                    } else {
                        PrintWriter out = new PrintWriter(retSocket.getOutputStream(), true);
                        out.println(str);

                        in = new BufferedReader(new InputStreamReader(retSocket.getInputStream()));

                        // The peer ends its reply with a "DONE" line, which is not copied. End of
                        // stream also ends the reply.
                        while ((line = in.readLine()) != null && !line.equals("DONE"))
                            writerToCaller.println(line);
                        // Clearing the reader keeps the finally block from closing it a second
                        // time.
                        in.close(); in = null;
                        if (retSocket.isClosed() == false) {
                            retSocket.close();
                        }
                    }
                }
            }
        } catch (UnknownHostException e) {
            TFACLogger.logger.info("Don't know about host: "  + hostname);
        } catch (IOException e) {
            TFACLogger.logger.info("Couldn't get I/O for the connection to "
                               +"Host : " + hostname);
            TFACLogger.logger.error("NonRootMessageHandler : " +
                               "IOException in dumpInventoryRunStatsInAllNodes");
        }  finally {
            try {
                if (null != in)
                    in.close();

                if (null != tfaHosts) {
                    tfaHosts.close();
                }
            } catch (Exception ecp) {
                TFACLogger.logger.error("NonRootMessageHandler : " +
                                             "Exception in dumpInventoryRunStatsInAllNodes while closing resources: " +
                                   ecp.getMessage());
            }
        }
    }

    /**
     * Same exchange as the inventory statistics, but with the "printlog" command.
     */
    private void printLogInAllNodes(PrintWriter writerToCaller) {
        SSLSocket retSocket = null;
        String hostname = null;
        String localHostname = new Host().getHostname().trim();
        EntityCursor<TFAHost> tfaHosts = null;
        String trustStore = Properties.trustStore;
        String trustStorePassword = Properties.trustStorePassword;
        BufferedReader in = null;
        final CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);
        try {
            tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null ,cc);

            String str = null;
            str = localHostname + ":printlog";
            
            Iterator<TFAHost> it = tfaHosts.iterator();
            while(it.hasNext()) {
                TFAHost t = it.next();
                hostname = t.getHostname();
                
                if(!hostname.equalsIgnoreCase(localHostname))
                {
                	TFACLogger.logger.debug("Making Socket connection to :" + hostname);
                    retSocket = SocketManager.getSecureSocketConnection(hostname.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
                    String line = null;
                    if (retSocket == null) {
                        writerToCaller.println("Connection refused!"+hostname);
                    } else {
                        PrintWriter out = new PrintWriter(retSocket.getOutputStream(), true);
                        out.println(str);

                        in = new BufferedReader(new InputStreamReader(retSocket.getInputStream()));

                        while ((line = in.readLine()) != null && !line.equals("DONE"))
                            writerToCaller.println(line);
                        in.close(); in = null;
                        if (retSocket.isClosed() == false) {
                            retSocket.close();
                        }
                    }
                }
            }
        } catch (UnknownHostException e) {
            TFACLogger.logger.info("Don't know about host: "  + hostname);
        } catch (IOException e) {
            TFACLogger.logger.info("Couldn't get I/O for the connection to "
                               +"Host : " + hostname);
            TFACLogger.logger.error("NonRootMessageHandler : " +
                               "IOException in printLogInAllNodes");
        }  finally {
            try {
                if (null != in)
                    in.close();

                if (null != tfaHosts) {
                    tfaHosts.close();
                }
            } catch (Exception ecp) {
                TFACLogger.logger.error("NonRootMessageHandler : " +
                                             "Exception in printLogInAllNodes while closing resources: " +
                                   ecp.getMessage());
            }
        }
    }

    
    /**
     * Sends the search to the remote hosts chosen by field 7 of searchParam, or to all of them.
     * The local host is never contacted.
     */
    private void doSearchInAllNodes(PrintWriter writerToCaller, String searchParam){
        SSLSocket retSocket = null;
        String hostname = null;
        String localHostname = new Host().getHostname().trim();
        EntityCursor<TFAHost> tfaHosts = null;
        String trustStore = Properties.trustStore;
        String trustStorePassword = Properties.trustStorePassword;
        BufferedReader in = null;
        final CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);
        try {
            tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null ,cc);

            String str = null;
            str = localHostname + ":searchusingtnt:" + searchParam;
            // With no parameters, the request carries no trailing ":" field.
            if (searchParam == null) {
                str = localHostname + ":searchusingtnt";
            }
            // Field 7 of the "~"-separated search parameters lists the target nodes
            String nodes = "";
            if (searchParam != null) {
                // The -1 limit keeps trailing empty fields. For example, "a~b~c~d~e~f~g~" still
                // has index 7 (empty), so every host is searched. Fewer than eight fields throws
                // ArrayIndexOutOfBoundsException, which is not caught here.
                String split[] = searchParam.split("~",-1);
                nodes = split[7].trim();
            }
            Iterator<TFAHost> it = tfaHosts.iterator();
            while(it.hasNext()) {
                TFAHost t = it.next();
                hostname = t.getHostname();
                boolean sendMessageToRoot = false;
                // An empty list selects every host. Otherwise this is a case-sensitive substring
                // test on the raw list. For example, "node1,node2" selects "node1", and any host
                // whose name occurs inside the list text.
                if (nodes.equals("") || nodes.indexOf(hostname) >= 0) sendMessageToRoot = true;
                if(!hostname.equalsIgnoreCase(localHostname) && sendMessageToRoot )
                {
                	TFACLogger.logger.debug("Making Socket connection to :" + hostname);
                    retSocket = SocketManager.getSecureSocketConnection(hostname.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
                    String line = null;
                    if (retSocket == null) {
                        writerToCaller.println("\n\nERROR : Skipping analysis on the host " + hostname + " as TFA is down !\n\n");
                    } else {
                        PrintWriter out = new PrintWriter(retSocket.getOutputStream(), true);
                        out.println(str);

                        in = new BufferedReader(new InputStreamReader(retSocket.getInputStream()));

                        while ((line = in.readLine()) != null && !line.equals("DONE"))
                            writerToCaller.println(line);
                        in.close(); in = null;
                        if (retSocket.isClosed() == false) {
                            retSocket.close();
                        }
                    }
                }
            }
        } catch (UnknownHostException e) {
            TFACLogger.logger.info("Don't know about host: "  + hostname);
        } catch (IOException e) {
            TFACLogger.logger.info("Couldn't get I/O for the connection to "
                               +"Host : " + hostname);
            TFACLogger.logger.error("NonRootMessageHandler : " +
                               "IOException in doSearchInAllNodes");
        }  finally {
            try {
                if (null != in)
                    in.close();

                if (null != tfaHosts) {
                    tfaHosts.close();
                }
            } catch (Exception ecp) {
                TFACLogger.logger.error("NonRootMessageHandler : " +
                                             "Exception in doSearchInAllNodes while closing resources: " +
                                   ecp.getMessage());
            }
        }
    }

    /**
     * Returns the remote TFA home, or "CONNECTION REFUSED" when no socket is obtained. It returns
     * "" for the local host, because none is queried, and "" on unknown-host or I/O errors.
     */
    public String getTFAHome(String node) {
    	
    	String tfaHome = "";
        SSLSocket retSocket = null;
        String trustStore = Properties.trustStore;
        String trustStorePassword = Properties.trustStorePassword;
        BufferedReader in = null;
        String str = null;
        String localHostname = new Host().getHostname().trim();
        str = localHostname + ":printtfahome";
        try {
            if(!node.equalsIgnoreCase(localHostname))
            {
                TFACLogger.logger.debug("Making Socket connection to :" + node);
                retSocket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
                if (retSocket != null) {
                    PrintWriter out = new PrintWriter(retSocket.getOutputStream(), true);
                    out.println(str);
                    String line = null;
                    in = new BufferedReader(new InputStreamReader(retSocket.getInputStream()));
                    // Reply lines are joined without separators. A "FAIL" line stops reading and
                    // keeps only what came before it.
                    while ((line = in.readLine()) != null && !line.equals("DONE") && !line.equals("FAIL"))
                        tfaHome += line;
                    in.close(); in = null;
                    if (retSocket.isClosed() == false) 
                        retSocket.close();
                }
                else {
                    TFACLogger.logger.error("Connection refused by " + node);
                    return "CONNECTION REFUSED";
                }
            }
        } catch (UnknownHostException e) {
            TFACLogger.logger.error("Unknown host: " + node);
        } catch (IOException e) {
            TFACLogger.logger.error("NonRootMessageHandler : " + "IOException while getTFAHome");
        } finally {
            try {
                if (null != in)
                    in.close();
            } catch (Exception ecp) {
                TFACLogger.logger.error("NonRootMessageHandler : " +
                                   "Exception in getTFAHome while closing resources: " +
                                   ecp.getMessage());
            }
        }
        TFACLogger.logger.debug("tfahome: "+tfaHome);
        return tfaHome;
    }

  /**
   * Tells the node that the file for this tag is ready, sending its size. No reply is read.
   */
  private void initiateZipTransferUsingTag(String node, String tag, PrintWriter writerToCaller)
  {
    String localHostname = new Host().getHostname().trim();
    String fileLocationToBeTransfered = getCommandFromTag(tag);
    // Tags that map to no file location send nothing.
    if (fileLocationToBeTransfered == null) return;
    // File.length() is 0 for a missing file, so the peer would be told size 0.
    long filesize = (new File(fileLocationToBeTransfered)).length();
    String str = localHostname + ":zipreadyfortransferusingtag:" + tag+":"+filesize;
    String trustStore = Properties.trustStore;
    String trustStorePassword = Properties.trustStorePassword;
    
    SSLSocket sockChannelSecure = null;
    try
    {
      TFACLogger.logger.debug("Making secure socket connection to " + node);
      TFACLogger.logger.debug("Sending message that file is ready for transfer " + tag);
      sockChannelSecure = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
      if (sockChannelSecure == null) {
          writerToCaller.println("Connection refused!"+node);
      } else {
          PrintWriter out = new PrintWriter(sockChannelSecure.getOutputStream(), true);
          out.println(str);
      }
    } 
    catch (Exception e)
    {
    	TFACLogger.logger.error("NonRootMessageHandler : " + "Exception in sending message that file is ready for transfer");
    }
  }

  // Returns true if input database exists in node.
  private boolean checkDbExistence(String db, String node) {
      // db is "<name>[:<node>,<node>...]". For example, "orcl:host1,local" gives name "orcl" and
      // nodes [host1, local].
      String inArgsAfterSplit [] = db.trim().split(":");
      String origDbName = inArgsAfterSplit[0];
      String nodelist[] = null;
      String localHostname = new Host().getHostname().trim();
      
      if (inArgsAfterSplit.length > 1 && inArgsAfterSplit[1] != null && !inArgsAfterSplit[1].equals("")){
    	  nodelist = inArgsAfterSplit[1].split(",");
    	  for(String nl : nodelist){
    		  TFACLogger.logger.debug("checkDbExistence : "+nl);
    	  }
      }
      
      TFACLogger.logger.debug("Checking for existence of database : " + origDbName + " in nodes : "+nodelist);
      boolean check = false;
      List<String> nodelst = null;
      if(nodelist != null && nodelist.length>0)
    	  nodelst = Arrays.asList(nodelist);
      // The local mappings are checked when no node list is given, or when the list names "local"
      // or the exact local host name (case-sensitive here).
      if(nodelist == null || (nodelst != null && (nodelst.contains("local") || nodelst.contains(localHostname)))){
    	  // Checks if db is one of the databases in the local directory mappings
		  Vector<DirectoryMappingType> dirMaps = DirectoryMappings.getInstance().getDirectories();
		  Iterator<DirectoryMappingType> italldm;
		  Set<String> databases = new HashSet<String>();
		  for (italldm = dirMaps.iterator(); italldm.hasNext();) {
			  DirectoryMappingType dirMapObj = italldm.next();
			  databases.add(dirMapObj.database);
		  }
    	
		  // Only the all-lower and all-upper forms are matched. "Orcl" is found if the mapping
		  // holds "orcl" or "ORCL", but not if it holds "Orcl".
		  if(databases.contains(origDbName.toLowerCase()) || databases.contains(origDbName.toUpperCase()))
			  check = true;
		  else
			  check = false;
      }
      TFACLogger.logger.debug("Database exists : "+check);
	  
	  // A local match skips all remote queries.
	  if(check) return check;
	  
	  String exists = "";
	  if(nodelist != null){
		  // Go into each node mentioned by user & check existence.
		  for(String ndlst : nodelist){
			  // Every listed node except the literal "local" is queried remotely, including the
			  // local host if it is named. The first "DB EXISTS" answer wins.
			  if(!ndlst.equals("local")){
				  exists = performActionsInNode(origDbName, null, "checkdbexistence", "DB EXISTS", "DB DOES NOT EXIST", false, ndlst);
				  TFACLogger.logger.debug("Database exists STATUS: "+exists);
				  if(exists.equals("DB EXISTS")){
					  check = true;
					  break;
				  }
			  }
		  }
	  }else{
		  // Without a node list, the other hosts are asked only when node is the local host.
		  // Otherwise the local check alone decides.
		  if(node.equalsIgnoreCase(localHostname)) {
		      EntityCursor<TFAHost> tfaHosts = null;
	          final CursorConfig cc = new CursorConfig();
	          cc.setReadUncommitted(true);
	          try {
	              tfaHosts = DbManager.getInstance().getEntityStore()
	                                  .getPrimaryIndex(String.class,
	                                                   TFAHost.class).entities(null, cc);

	              Iterator<TFAHost> it = tfaHosts.iterator();
	              while (it.hasNext()) {
	                  TFAHost t = it.next();
	                  String hostname = t.getHostname();
	                  // Every stored host is asked, including the local one.
	                  exists = performActionsInNode(origDbName, null, "checkdbexistence", "DB EXISTS", "DB DOES NOT EXIST", false, hostname);
	                  TFACLogger.logger.debug("Database exists STATUS: "+exists);
	                  if(exists.equals("DB EXISTS")){
	                	  check = true;
						  break;
					  }
	              }
	          } catch (Exception ex) {
	              // An exception ends the scan, and check keeps whatever value it had reached.
	              TFACLogger.logger.info("MessageHandler : Exception in checkDbExistence");
	          } finally {
	                  try {
	                      tfaHosts.close();
	                  } catch (Exception ex2) {
	                      TFACLogger.logger.error("MessageHandler : Exception while closing the cursor in checkDbExistence");
	                  }
	          }
		  }
	  }
	  return check;
  }
}
