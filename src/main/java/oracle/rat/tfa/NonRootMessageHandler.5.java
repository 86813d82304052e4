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
import java.util.Iterator;
import java.util.List;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

public class NonRootMessageHandler implements Runnable {

	/**
	 * Send a command to remote node/host and prints the output on the console
	 * 
	 * @param remoteHost	The remote node to send the command to
	 * @param command		The command to be executed on the remote node
	 * @param pw			To write output to invoking function
	 * @param args			The arguments passed along with the command
	 * @param asUser		The user the command is run as on the remote node
	 */
	private void sendCommandToRemoteHostPrint(String remoteHost, String command, 
											 PrintWriter pw, String args, String asUser) {
		
		SSLSocket cliSocket = null;
		
		TFACLogger.logger.debug("Sending command " + command + " to remote host : " + remoteHost);
        
        String localNodeName = (new Host()).getHostname().trim();
        String message = localNodeName + ":runcommandinhost:su " + asUser + " -c " + command + ":" + args;
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
		
		BufferedReader fromServer = null;
		
		 try {
			
			TFACLogger.logger.debug("Making secure socket connection to " + remoteHost);
			TFACLogger.logger.debug("Sending message to execute command : " + command);
			
			cliSocket = SocketManager.getSecureSocketConnection(remoteHost.trim(), 
											   					Global.getSocketPort(), 
																trustStore, 
																trustStorePassword);
			
			if(cliSocket == null) {
				pw.println("Connection refused!" + remoteHost);
				return;
			}
	        
	        PrintWriter writeToSocket =  new PrintWriter(cliSocket.getOutputStream(), true);
	        writeToSocket.println(message); // Send the message to the remote host
	        
			fromServer = 
			        new BufferedReader(new InputStreamReader(cliSocket.getInputStream()));
			
			String fromServerLine;
			while ((fromServerLine = fromServer.readLine()) != null) {
			    if(fromServerLine.equals("DONE")) {
			    	break;
			    } else {
					pw.println(fromServerLine);
			    }
			}
	
	        fromServer.close();
			fromServer = null;
	        
	        if(!cliSocket.isClosed()) cliSocket.close(); 
			
		} catch (Exception e) {
			TFACLogger.logger.error("NonRootMessageHandler : Exception in sendCommandToRemoteHostPrint: " + e.getMessage());
		} finally {
			try {
				if(null != fromServer) fromServer.close();
			} catch(Exception e) {
				TFACLogger.logger.error("NonRootMessageHandler : Exception in sendCommandToRemoteHostPrint while closing resources: " + e.getMessage());
			}
		}
		
	}
	
	
	/**
	 * Checks whether the tag already exists on the given remote nodes
	 * and prints their replies.
	 */
	private void checkTagExistsInNodes(PrintWriter pw, String remoteHosts,String tagName) {
		SSLSocket tfaSocket = null;
		BufferedReader fromServer = null;
		PrintWriter writeToSocket = null;
		String remoteHost = null;
		String localNodeName = (new Host()).getHostname().trim();
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
		boolean tagAlreadyExists = false;

		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		
		try {
			
	        String[] remoteNodeNamesOrHosts = remoteHosts.split(" ");
	        String message = localNodeName + ":checktagexists:" + tagName ;
	        
			for (String theNode : remoteNodeNamesOrHosts) {
				
				remoteHost = theNode;
				
				if(theNode.equalsIgnoreCase(localNodeName)) {
					// skip the local node
					continue;
				}
				
				TFACLogger.logger.debug("Making Socket connection to :" + theNode );
				tfaSocket = SocketManager.getSecureSocketConnection(theNode.trim(), 
						   											Global.getSocketPort(), 
																		trustStore, 
																		trustStorePassword);
				
				if(tfaSocket == null) {
					continue;
				}
						
		        writeToSocket =  new PrintWriter(tfaSocket.getOutputStream(), true);
		        writeToSocket.println(message); // Send the message to RemoteNode
		        String fromServerLine;
		        
		        fromServer = 
		                new BufferedReader(
		                    new InputStreamReader(tfaSocket.getInputStream()));

				while ((fromServerLine = fromServer.readLine()) != null) {
					if (fromServerLine.contains("Tag already exists")) {
						tagAlreadyExists = true;
					}
					pw.println(fromServerLine);						
				}
	                
				if (tagAlreadyExists)
				{
					break;
				}

				fromServer.close();
				fromServer = null;
				
				if(!tfaSocket.isClosed()) tfaSocket.close(); 
			}
		} catch (UnknownHostException e) {
			TFACLogger.logger.error("Unknown host: " + remoteHost);
			
		} catch (IOException e) {
			TFACLogger.logger.error("NonRootMessageHandler : IOException in checkTagExistsInNodes");
			
		} finally {
			try {
				if(null != fromServer) fromServer.close();
			} catch(Exception e) {
				TFACLogger.logger.error("NonRootMessageHandler : Exception in checkTagExistsInNodes while closing resources: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Returns the Status of the Inventory Run
	 * 
	 * @return status The status of the Inventory Run
	 */
	private String getInventoryRunStatus() {
		String invRunStatus = InventoryRun.getInventoryStatus();
		TFACLogger.logger.debug("status of Inventory Run : " + invRunStatus);
		return invRunStatus;
	}
	
	/**
	 * Adds the given directory in the remote nodes.
	 * 
	 * @param dirName The directory to be added
	 * @param pw The print writer
	 * @param remoteHostsOrNames The remote nodes where the operation has to be done
	 *
	 */
	private void addDirectoryInNodes(String dirName, PrintWriter pw, String remoteHostsOrNames ) {
		
		SSLSocket tfaSocket = null;
		BufferedReader fromServer = null;
		PrintWriter writeToSocket = null;
		String theNode = null;
		String localNodeName = (new Host()).getHostname().trim();
		EntityCursor<TFAHost> allHosts = null;
		
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
		boolean send2Writer = false;
		
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		List<String> remoteHostsOrNamesList = new ArrayList<String>();
		
		try {
			if(remoteHostsOrNames.equals("all")) {
				allHosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);
				for (TFAHost host : allHosts) {
					theNode = host.getHostname().trim();
					remoteHostsOrNamesList.add(theNode);
				}
			} else {
				String[] remoteHostsOrNamesArray = remoteHostsOrNames.split(",");
				for(String host : remoteHostsOrNamesArray) {
					remoteHostsOrNamesList.add(host.trim());
				}
				if(!remoteHostsOrNames.contains(localNodeName)) {
					send2Writer = true;
				}
			}
			
	        String message = localNodeName + ":adddirectory:" + dirName ;
	        
	        for(Iterator<String> i = remoteHostsOrNamesList.iterator(); i.hasNext();) {
	        	theNode = i.next();
	        	
				if(theNode.equalsIgnoreCase(localNodeName)) {
					// skip the local node
					continue;
				}
				TFACLogger.logger.debug("Making Socket connection to :" + theNode );
				tfaSocket = SocketManager.getSecureSocketConnection(theNode.trim(), 
						   											Global.getSocketPort(), 
																	trustStore, 
																	trustStorePassword);
				if(tfaSocket == null) {
					if(send2Writer) {
						pw.println("Connection refused!" + theNode);
					}
					continue;
				}
						
		        writeToSocket =  new PrintWriter(tfaSocket.getOutputStream(), true);
		        writeToSocket.println(message); // Send the message to RemoteNode
		        String fromServerLine;

		        fromServer = 
		                new BufferedReader(
		                    new InputStreamReader(tfaSocket.getInputStream()));

		        while ((fromServerLine = fromServer.readLine()) != null) {
		        	if(fromServerLine.equals("DONE") || fromServerLine.startsWith("SUCCESS") || fromServerLine.startsWith("FAILED")) {
		        		TFACLogger.logger.debug("fromServer : " + fromServerLine);
		        		if(send2Writer) {
		        			pw.println(fromServerLine);
		        		}
		        		break;
		        	}
		        	
		        	if(send2Writer) {
		        		pw.println(fromServerLine);
		        	}
		        }
	
                fromServer.close();
                fromServer = null;
                
                if(!tfaSocket.isClosed()) tfaSocket.close(); 
			}
			
		} catch (UnknownHostException e) {
			TFACLogger.logger.info("Don't know about host: " + theNode);
		} catch (IOException e) {
			TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + theNode);
			TFACLogger.logger.error("NonRootMessageHandler : IOException in addDirectoryInNodes");
		} finally {
			try {
				if(null != fromServer) fromServer.close();
				if(null != allHosts) allHosts.close();
			} catch(Exception e) {
				TFACLogger.logger.error("NonRootMessageHandler : Exception in addDirectoryInNodes while closing resources: " + e.getMessage());
			}
		}
		
	}
	
	
	/**
	 * Modifies the permission of the given directory in the remote nodes.
	 * 
	 * @param dirName The directory to be modified
	 * @param pw The print writer
	 * @param remoteHostsOrNames The remote nodes where the operation has to be done
	 *
	 */
	private void modifyDirectoryInNodes(String dirName, PrintWriter pw, String remoteHostsOrNames ) {
		
		SSLSocket tfaSocket = null;
		BufferedReader fromServer = null;
		PrintWriter writeToSocket = null;
		String theNode = null;
		String localNodeName = (new Host()).getHostname().trim();
		EntityCursor<TFAHost> allHosts = null;
		
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
		boolean send2Writer = false;
		
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		List<String> remoteHostsOrNamesList = new ArrayList<String>();
		
		try {
			if(remoteHostsOrNames.equals("all")) {
				allHosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);
				for (TFAHost host : allHosts) {
					theNode = host.getHostname().trim();
					remoteHostsOrNamesList.add(theNode);
				}
			} else {
				String[] remoteHostsOrNamesArray = remoteHostsOrNames.split(",");
				for(String host : remoteHostsOrNamesArray) {
					remoteHostsOrNamesList.add(host.trim());
				}
				if(!remoteHostsOrNames.contains(localNodeName)) {
					send2Writer = true;
				}
			}
			
	        String message = localNodeName + ":modifydirectorypermission:" + dirName ;
	        
	        for(Iterator<String> i = remoteHostsOrNamesList.iterator(); i.hasNext();) {
	        	theNode = i.next();
	        	
				if(theNode.equalsIgnoreCase(localNodeName)) {
					// skip the local node
					continue;
				}
				TFACLogger.logger.debug("Making Socket connection to :" + theNode );
				tfaSocket = SocketManager.getSecureSocketConnection(theNode.trim(), 
						   											Global.getSocketPort(), 
																	trustStore, 
																	trustStorePassword);
				if(tfaSocket == null) {
					if(send2Writer) {
						pw.println("Connection refused!" + theNode);
					}
					continue;
				}
						
		        writeToSocket =  new PrintWriter(tfaSocket.getOutputStream(), true);
		        writeToSocket.println(message); // Send the message to RemoteNode
		        String fromServerLine;

		        fromServer = 
		                new BufferedReader(
		                    new InputStreamReader(tfaSocket.getInputStream()));

		        while ((fromServerLine = fromServer.readLine()) != null) {
		        	if(fromServerLine.equals("DONE") || fromServerLine.startsWith("SUCCESS") || fromServerLine.startsWith("FAILED")) {
		        		TFACLogger.logger.debug("fromServer : " + fromServerLine);
		        		if(send2Writer) {
		        			pw.println(fromServerLine);
		        		}
		        		break;
		        	}
		        	
		        	if(send2Writer) {
		        		pw.println(fromServerLine);
		        	}
		        }
	
                fromServer.close();
                fromServer = null;
                
                if(!tfaSocket.isClosed()) tfaSocket.close(); 
			}
			
		} catch (UnknownHostException e) {
			TFACLogger.logger.info("Don't know about host: " + theNode);
		} catch (IOException e) {
			TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + theNode);
			TFACLogger.logger.error("NonRootMessageHandler : IOException in modifyDirectoryInNodes");
		} finally {
			try {
				if(null != fromServer) fromServer.close();
				if(null != allHosts) allHosts.close();
			} catch(Exception e) {
				TFACLogger.logger.error("NonRootMessageHandler : Exception in modifyDirectoryInNodes while closing resources: " + e.getMessage());
			}
		}
		
	}
	
	
	// A new socket is opened for each remote node
	private String removeDirectoryInNodes(PrintWriter pw, String removeDirectory, String remoteHostsOrNames) {
		
		String result = "DONE";
		
		TFACLogger.logger.debug("removeDirectoryInNodes :" + remoteHostsOrNames);
		
		SSLSocket tfaSocket = null;
		BufferedReader fromServer = null;
		PrintWriter writeToSocket = null;
		String theNode = null;
		String localNodeName = (new Host()).getHostname().trim();
		EntityCursor<TFAHost> allHosts = null;
		
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
		
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		List<String> remoteHostsOrNamesList = new ArrayList<String>();
		
		try {
			if(remoteHostsOrNames.equals("all")) {
				allHosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);
				for (TFAHost host : allHosts) {
					theNode = host.getHostname().trim();
					remoteHostsOrNamesList.add(theNode);
				}
			} else {
				String[] remoteHostsOrNamesArray = remoteHostsOrNames.split(",");
				for(String host : remoteHostsOrNamesArray) {
					remoteHostsOrNamesList.add(host.trim());
				}
			}
			
	        String message = localNodeName + ":removedirectory:" + removeDirectory ;
	        
	        for(Iterator<String> i = remoteHostsOrNamesList.iterator(); i.hasNext();) {
	        	theNode = i.next();
	        	
				if(theNode.equalsIgnoreCase(localNodeName)) {
					// remove the directory on the local node
					result = TFADirectoryManager.removeDirectory(removeDirectory, pw, false);
					
				} else {
					TFACLogger.logger.debug("Making Socket connection to :" + theNode );
					tfaSocket = SocketManager.getSecureSocketConnection(theNode.trim(), 
							   											Global.getSocketPort(), 
																		trustStore, 
																		trustStorePassword);
					
				
					if(tfaSocket == null) {
						continue;
					}
							
			        writeToSocket =  new PrintWriter(tfaSocket.getOutputStream(), true);
			        writeToSocket.println(message); // Send the message to RemoteNode
			        String fromServerLine;
		
			        fromServer = 
			                new BufferedReader(
			                    new InputStreamReader(tfaSocket.getInputStream()));
		
			        while ((fromServerLine = fromServer.readLine()) != null) {
			        	if(fromServerLine.equals("DONE") || fromServerLine.startsWith("SUCCESS") || fromServerLine.startsWith("FAILED")) {
			        		break;
			        	}
			        }
		
		            fromServer.close();
		            fromServer = null;
		            
		            if(!tfaSocket.isClosed()) tfaSocket.close();
					
				}
				
			}
			
		} catch (UnknownHostException e) {
			TFACLogger.logger.info("Don't know about host: " + theNode);
		} catch (IOException e) {
			TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + theNode);
			TFACLogger.logger.error("NonRootMessageHandler : IOException in dumpDirectoriesInNodes");
		} finally {
			try {
				if(null != fromServer) fromServer.close();
				if(null != allHosts) allHosts.close();
			} catch(Exception e) {
				TFACLogger.logger.error("NonRootMessageHandler : Exception in dumpDirectoriesInNodes while closing resources: " + e.getMessage());
			}
		}
		
		return result;
		
	}
	
	
	private String getRemoteTFAHome(String remoteBase) {
		
		String localNodeName = (new Host()).getHostname().trim();
		String pathSeparator = File.separator;
		String toReplace = localNodeName+pathSeparator+"tfa_home";
		String newString = remoteBase+pathSeparator+"tfa_home";
		return (Properties.tfaHome.trim()).replaceAll(toReplace, newString);
	}


}
