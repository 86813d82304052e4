/*
 * Keeps this node's receiver records (TFAReceiver entities in the JE store, plus the in-memory
 * RGlobal.collectorKeys map) in step with other TFA nodes, using colon-separated text commands
 * sent over SSL sockets and BroadcastMessage. Adding a receiver connects to it, checks that it
 * runs in receiver mode, pulls its host list through updateRNodes, sends this node's collectors
 * back, and then calls syncRNodes so the rest of the local cluster fetches the same objects.
 * Removal first looks up the group of the named node, then deletes every record in that group and
 * broadcasts the removal when this node started it. afterAddHost and afterRemoveHost send the same
 * kind of updates after cluster membership changes, and main dispatches the -a, -l and -r flags.
 * Global.getPortMapping, RGlobal.collectorKeys and TFAPollingThread.activeNodeName are the shared
 * state read or reset here.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAReceiverDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.receiver.RClientsDiskQuotaMonitor;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.receiver.TopicManager;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * Class to handle all R object related actions
 *
 */

public class TFAReceiverManager {

	
    /**
     * Broadcasts a request to sync rnodes from rmaster to the nodes in CC / RC
     */
    public static void syncRNodes(String rmaster) {

	// The trimmed host name is both the sender prefix of the message and the value compared with
	// rmaster below.
	String myNodeName = (new Host()).getHostname().trim();

	String message = myNodeName + ":";

	// With this node n1 and rmaster n2 the message is "n1:updaternodes:n2:pr"; pr is the same
	// option string that updateRNodes treats as a full R object listing.
	message = message + "updaternodes" + ":"

		+ rmaster + ":" + "pr";

	BroadcastMessage bc = new BroadcastMessage(message);

	/*
	 * if we are the master then we want to send rs only to other nodes in my rc
	 * and/or cc
	 */
	if (!myNodeName.equalsIgnoreCase(rmaster)) {

	    // These two flags are set only when this node is not rmaster; when rmaster is this node
	    // they keep their BroadcastMessage defaults.
	    bc.ack = true;
	    bc.sendSelf = true;
	}

	bc.broadcast();

	TFACLogger.logger.info("Successfully synced R Objects");
    }


    /**
     * syncs R Objects in current node from CC/RC
     */
    public static void syncRNodes() {

	// This overload chooses which node acts as rmaster and then delegates to syncRNodes(String).
	String myNodeName = (new Host()).getHostname().trim();
	// Here we're syncing rnodes from rmaster
	String master = myNodeName;

	// A node that already has clients uses itself as master, so the search over other hosts is
	// skipped.
	int thisNodeClients = TFAReceiver.getClientsCount();
	TFACLogger.logger.debug("Clients count in courrent node - " + thisNodeClients);

	if (thisNodeClients == 0) {
	    List<String> nodeList = TFAHost.getHostsInTFA();
	    Iterator<String> i = nodeList.iterator();
	    // Each host receives "self:clientscount" and is expected to answer with a bare integer.
	    String request = myNodeName + ":" + "clientscount";
	    String response = null;
	    // Declared outside the loop, so a null or unparsable reply keeps the previous value; that
	    // value is at most 0, because any positive count ends the loop.
	    int clientsCount = 0;
	    while (i.hasNext()) {
		String node = i.next();
		//get client count in node
		response = BroadcastMessage.getDataFromNode(node, request);
		if (null != response) {
		    try {
			// Example: hosts [a, b, c] answering "0", "3": a leaves the count at 0, b sets 3, so
			// master becomes b and c is never asked; if no host reports more than 0, master stays
			// this node.
			clientsCount = Integer.parseInt(response);
		    } catch (Exception e) {
			TFACLogger.logger.debug("Failed to convert string to int for " + response);
		    }

		}
		//If client count greated than 0 use this node as master
		if (clientsCount > 0) {
		    master = node;
		    break;
		}
	    }
	}
	// The chosen master goes into the broadcast, and each receiving node then pulls R objects from
	// it.
	syncRNodes(master);
    }
    
    /*
     * Syncs R objects after a node was added and updates the receiver cluster
     * (collector mode) or stores update actions for each group (otherwise)
     */
    public static String afterAddHost(String newNode)
    {
    	// Stays FAILED when any exception reaches the outer catch below.
    	String rs = "FAILED";
    	try {
    	TFACLogger.logger.debug("TFAReceiverManager.afterAddHost(): Start");
    	
    	String nodeName = (new Host()).getHostname().trim();
    	
		/* Sync R objects in current CC/RC */
    	TFACLogger.logger.debug("Sync R Objects in current cluster(CC/RC)");
		// Local CC/RC sync runs first, in both run modes, before the receiver cluster or the
		// stored actions are updated.
		syncRNodes();
    	
			
		/* In collector mode update the collectors in the receiver cluster */
		if (Properties.getTFARunMode().equals("collector")) {
			SSLSocket socket = null;
			PrintWriter out = null;
			BufferedReader in = null;

			// Use respective keys for secure connection
			String topic = TopicManager.getTopic();

			// Without a topic there is no port mapping entry to look up, so the method returns
			// FAILED here.
			if (topic == null) {
				return rs;
			}
			// get the portNumber from the portMapping
			int portNumber = Global.getPortMapping().get(topic).intValue();
			TFACLogger.logger.debug("After node add connecting to " + topic + " on " + portNumber);
			// This node's own key, looked up by its own host name, authenticates the connection
			// and is also passed to printAllToMHandler.
			String key = RGlobal.collectorKeys.get(nodeName);

			TFACLogger.logger.debug("TFAReceiverManager.afterAddHost with " + topic + " " + portNumber);
			try {
				// Returns null rather than throwing when the authenticated connection fails, and
				// that case is handled just below.
				socket = SocketManager.getAuthenticatedSocketConnectionR(nodeName, topic, portNumber, key);
				if (socket == null) {
					TFACLogger.logger.error("Failed to get socket connection to " + topic);
					rs ="FAILED TO CONNECT SECURELY TO "+topic;
					return rs;
				} 

				// Autoflush is on, so every println goes out immediately and nothing is left
				// buffered when the socket is closed.
				out = new PrintWriter(socket.getOutputStream(), true);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

				TFACLogger.logger.info("Updating collectors in Receiver cluster");
				// Sends this node's collector entries over the open socket, each tagged with the
				// addcollectornode command.
				TFAHost.printAllToMHandler(out, nodeName + ":" + "addcollectornode" + ":" + nodeName, key);

				// Example with node n1 and topic r1: "n1:syncreceivernodes:r1".
				String msg = nodeName + ":" + "syncreceivernodes" + ":" + topic;

				out.println(msg);

				// Wait before closing the connection
				Thread.sleep(5000);

				if (!socket.isClosed()) {
					socket.close();
				}
				TFACLogger.logger.debug("Closed connect to receiver " + topic);
				// SUCCESS is set only after the sleep and the socket close, so any exception
				// before this point keeps FAILED.
				rs = "SUCCESS";
			} catch (UnknownHostException e) {
				TFACLogger.logger.error("Don't know about receiver:" + topic);
			} catch (IOException e) {
				TFACLogger.logger.error("Couldn't get I/O for the connection to: " + topic);
				e.printStackTrace();
			} catch (Exception e) {
				TFACLogger.logger.error("Exception while updating R objects");
			} finally {
				// Only the reader is closed here; the socket is closed on the success path above.
				try {
					if (null != in)
						in.close();
				} catch (IOException e) {
					TFACLogger.logger.error(
							"TFAReceiverManager : Exception in afterAddHost while closing resources: "
									+ e.getMessage());
				}
			}
			TFACLogger.logger.debug("TFAReceiverManager.afterAddHost():[" + nodeName + "] End ");
			// The collector branch returns here, so the outer rs = "SUCCESS" applies only to the
			// other run modes.
			return rs;
		} 
		else {
			// Starts empty so that a DatabaseException from getGroups leaves nothing to iterate,
			// and the method still ends with SUCCESS.
			List<String> groups = new ArrayList<String>();
				
			try {
				groups = TFAReceiver.getGroups();
			} 
			catch (DatabaseException dbe) {
				TFACLogger.logger.error(dbe.toString());
			}
			Iterator<String> iterator = groups.iterator();
				
			while (iterator.hasNext()) {
				String group = iterator.next();
				// Example: group " g1 " becomes "tfar_g1_updatereceivers".
				String actionName =  "tfar_" +  group.trim() + "_updatereceivers";
					
				// For node n1 this gives
				// "n1~action_name=tfar_g1_updatereceivers~run_mode=Receiver~action_args=tfar_g1_updatereceivers_n1".
				String actionString = nodeName + "~" + "action_name=" + actionName + "~" + "run_mode=Receiver"
								+ "~" + "action_args=" + actionName + "_" + nodeName;
				Action action = new Action(actionName, nodeName, "Receiver", actionString);
				// The action is stored locally and then broadcast as a storeaction request
				// carrying the same string, so other nodes can record the same action.
				action.store();
				
				TFACLogger.logger.info("storing action " + actionName);
					
				String repl = nodeName + ":" + "storeaction" + ":" + actionString;
					
				BroadcastMessage me = new BroadcastMessage(repl);
				me.broadcast();
			}
		}
		// Reached only in non-collector mode, after one action has been stored and broadcast for
		// each group.
		rs = "SUCCESS";
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return rs;				
	}

	/**
	 * Intimates tfa nodes about node that has been removed
	 * @param removedNode node that has been removed
	 */
	public static void afterRemoveHost(String removedNode) {
		TFACLogger.logger.debug("TFAReceiverManager.afterRemoveHost(): Start");
		String myNodeName = (new Host()).getHostname().trim();

		// for each opp cluster,connect to one of the node and update RObjects
		TFACLogger.logger.debug("For each opp cluster,connect to one of the node and update RObjects");
		SSLSocket socket = null;
		PrintWriter out = null;
		BufferedReader in = null;
		// Kept outside the try so the finally block can close it.
		EntityCursor<TFAReceiver> curReceivers = null;
		String node = null;
		// Read-uncommitted lets this scan run without waiting on locks held by concurrent writers.
		CursorConfig readOnly = new CursorConfig();
		readOnly.setReadUncommitted(true);
		try {
			curReceivers = DbManager
					.getInstance().getAllEntities(TFAReceiver.class)
					.entities(null, readOnly);
			Iterator<TFAReceiver> i = curReceivers.iterator();
			// Only consecutive records with the same group are skipped; if a group appears again
			// after a different one, it is contacted again.
			String prevNode = null;
			while (i.hasNext()) {
				TFAReceiver r = i.next();
				// A record without a group (this node's own key) belongs to no receiver cluster and
				// is skipped.
				if (r.getAttr("group") == null) {
					continue;
				}
				// The group value is used as the host to connect to, because updateRNodes sets it
				// to the first host a receiver lists.
				node = (r.getAttr("group")).trim();
				if (null != prevNode && prevNode.equals(node)) {
					continue;
				}
				TFACLogger.logger.debug("Send update request to the cluster " + node);

				TFACLogger.logger.debug("Making Socket connection to :" + node);

				String tfaTrustStore = Properties.trustStore;
				String tfaTrustStorePassword = Properties.trustStorePassword;

				// Uses the truststore and the global socket port rather than a per-receiver key or
				// port.
				socket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(),
						tfaTrustStore, tfaTrustStorePassword);

				// prevNode is not advanced on a failed connection, so the next record of the same
				// group tries again.
				if (null == socket) {
					continue;
				}
				out = new PrintWriter(socket.getOutputStream(), true);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

				// With this node n1 and removed node n9 the request is "n1:updaternodes:n1~n9:ph";
				// ph is the host-list option in updateRNodes.
				String request1 = myNodeName + ":" + "updaternodes" + ":"
						+ myNodeName + "~" + removedNode + ":" + "ph";
				TFACLogger.logger.debug("request1 = " + request1);
				/*
				 * send the updaternodes command to the opposite cluster with host list option
				 */
				out.println(request1);

				if (!socket.isClosed()) {
					socket.close();
				}
				// Remembered only after a successful send, which drives the consecutive-group skip
				// above.
				prevNode = node;
			}
		} catch (UnknownHostException e) {
			// An exception from any group ends the whole loop, and the groups after it are not
			// contacted.
			TFACLogger.logger.error("Don't know about host: " + node);
		} catch (IOException e) {
			TFACLogger.logger.error("Couldn't get I/O for the connection to Host : " + node);
			e.printStackTrace();
		} finally {
			try {
				if (null != in)
					in.close();
				// The surrounding catch swallows anything thrown here, including when the cursor
				// was never opened.
				curReceivers.close();
			} catch (Exception e) {
				// ignored while closing resources
			}
		}
		TFACLogger.logger.debug("TFAReceiverManager.afterRemoveHost(): End");
	}

	/**
	 * This method is for adding a Receiver (cluster)
	 * 
	 * @param proxyHost    node to run this command from
	 * @param receiverNode receiver node to connect to
	 * @param port         receiver port for this node
	 * @param key          secret key to authenticate connection
	 * @return SUCCESS if receiver added successfully,otherwise error
	 */
	public static String addReceiver(String proxyHost, String receiverNode, int port, String key) {

		// Each early return below replaces this with a more specific failure message.
		String cmdStatus = "FAILED";
		SSLSocket socket = null;
		PrintWriter out = null;
		BufferedReader in = null;
		String runMode = null;

		String node = new Host().getHostname();
		// The same key is reused for printAllToMHandler after the run-mode check.
		String transferKey = key;
		String receiverName = receiverNode.trim();
		
		TFACLogger.logger.debug("TFAReceiverManager.addReceiver():["+node+"] Start ");

		// receiver object, used for logging
		TFAReceiver newR = new TFAReceiver(receiverName, port, key);

		try {
			// Here we connect to specified node, check tfa mode and then receive the hosts
			// and store them
			TFACLogger.logger.info("Making socket connection to R node " + receiverName + " on port " + port);
			// The connection goes through proxyHost to the receiver on the given port,
			// authenticated with key.
			socket = SocketManager.getAuthenticatedSocketConnectionR(proxyHost, receiverName, port, key);
			if (socket == null) {
				TFACLogger.logger.error("Failed to get socket connection to " + receiverName);
				cmdStatus = "FAILED TO CONNECT SECURELY TO "+receiverName;
				return cmdStatus;
			}
			out = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			// The receiver answers with lines up to DONE, and one of them carries TFA_RUN_MODE.
			String request = node + ":" + "getTFARunMode";
			TFACLogger.logger.debug("Sending request getTFARunMode to " + receiverName);
			out.println(request);

			String inputLine;
			// The last TFA_RUN_MODE line seen wins; for "TFA_RUN_MODE:receiver" the text after the
			// last colon gives "receiver". If the stream ends before DONE, the loop also stops.
			while ((inputLine = in.readLine()) != null) {
				if (inputLine.contains("TFA_RUN_MODE")) {
					runMode = inputLine.substring(inputLine.lastIndexOf(":") + 1);
				}
				if (inputLine.equals("DONE")) {
					break;
				}
			}

			TFACLogger.logger.info("Run mode of " + newR + " is " + runMode);

			// Anything other than exactly "receiver", including no reply at all, stops here before
			// any records are stored.
			if (runMode == null || !runMode.equals("receiver")) {
				TFACLogger.logger.error("FAILED-TFA Should run in receiver mode in " + receiverName);
				cmdStatus = "FAILED - TFA Should run in receiver mode in " + receiverName;
				return cmdStatus;
			}
		TFACLogger.logger.debug("Updating R Objects in current node from " + receiverName);

			//Get R objects from newly added receiver
			cmdStatus = updateRNodes(receiverName, "php", false, port, proxyHost, key);
			// updateRNodes opens its own connection; the status it returns is only logged and is
			// replaced by SUCCESS further down.
			TFACLogger.logger.debug("Status : "+cmdStatus);

			/* Update collectors in Receiver cluster */
			TFACLogger.logger.debug("Updating collectors in Receiver cluster");
			

			// Reuses the socket that answered getTFARunMode, so the receiver gets this node's
			// collectors over the same session.
			TFAHost.printAllToMHandler(out, node + ":" + "addcollectornode" + ":" + node,
					transferKey);

			request = node + ":" + "syncreceivernodes" + ":" + receiverName;

			out.println(request);

			// Waits for one reply line before closing, so the sync request is read before the
			// connection drops.
			in.readLine();

			if (!socket.isClosed()) {
				socket.close();
			}
		TFACLogger.logger.debug("Closed connect to receiver " + receiverName);

			/* Update the node and port details to other nodes in CC */
			TFACLogger.logger.debug("Updating R nodes in other nodes of CC");
			// This node passes itself as rmaster, so in syncRNodes(String) the ack and sendSelf
			// flags stay unset.
			syncRNodes(node);
		

			/* Consider it's successful if added collectors to receiver */
			cmdStatus = "SUCCESS";
		} catch (UnknownHostException e) {
			TFACLogger.logger.error("Don't know about receiver:" + receiverName);
		} catch (IOException e) {
			TFACLogger.logger.error("Couldn't get I/O for the connection to: " + receiverName);
			e.printStackTrace();
		} finally {
			try {
				if (null != in)
					in.close();
			} catch (Exception e) {
				TFACLogger.logger
						.error("TFAReceiverManager : Exception in addReceiver while closing resources: " + e.getMessage());
			}

		}
		TFACLogger.logger.debug("TFAReceiverManager.addReceiver():["+node+"] End ");
		
		return cmdStatus;
	}

	/**
	 * Removes all nodes belong to a particular group
	 * 
	 * @param nodeToRemove    node of a cluster to remove
	 * @param callingNodeName node that is calling the removal
	 */
	public static String removeGroup_collector(String nodeToRemove, String callingNodeName) {
		String myNodeName = (new Host()).getHostname().trim();
		// status
		String rs = "FAILED TO REMOVE COLLECTOR";
		TFACLogger.logger.debug("TFAReceiverManager.removeGroup_collector():[" + myNodeName + "] Start");
		TFACLogger.logger.debug("Node of a cluster to remove : " + nodeToRemove);
		EntityCursor<TFAReceiver> curReceivers = null;

		CursorConfig readOnly = new CursorConfig();
		readOnly.setReadUncommitted(true);

		PrimaryIndex<String, TFAReceiver> tfaReceiverIndex = null;
		String group = null;
		// Set when the matching record has no group: the name itself is then used as the group and
		// only that single key is deleted.
		boolean isClusterFlag = false;
		String TFAMode = Properties.getTFARunMode();

		try {
			tfaReceiverIndex = DbManager.getInstance().getAllEntities(TFAReceiver.class);
			curReceivers = tfaReceiverIndex.entities(null, readOnly);
			// First pass only finds the group of nodeToRemove; no match leaves group null.
			Iterator<TFAReceiver> iterator0 = curReceivers.iterator();
			while (iterator0.hasNext()) {
				TFAReceiver r = iterator0.next();
				String receiverName = (r.getAttr("receivername")).trim();
				if (receiverName.equalsIgnoreCase(nodeToRemove)) {
					if (r.getAttr("group") == null) {
						isClusterFlag = true;
						group = nodeToRemove;
					} else
						group = (r.getAttr("group")).trim();
					break;
				}
			}
			// Closed before the optional 45-second wait and reopened afterwards, so no cursor
			// stays open during the wait.
			curReceivers.close();
			curReceivers = null;
			TFACLogger.logger.debug("Group to remove: " + group);
			// Only the node that started the removal, and only in receiver mode, stores and
			// broadcasts the removecollector action.
			if (callingNodeName.equalsIgnoreCase(myNodeName) && TFAMode.equals("receiver")) {
				if (isClusterFlag == false) {
					// Adding action
					String actionName = "tfar_" + group.trim() + "_removecollector";
					String actionString = myNodeName + "~" + "action_name=" + actionName + "~"
							+ "run_mode=Receiver" + "~" + "action_args=removecollector_" + myNodeName;
					Action action = new Action(actionName, myNodeName, "Receiver", actionString);
					action.store();
					String repl = myNodeName + ":" + "storeaction" + ":"
							+ actionString;
					BroadcastMessage me = new BroadcastMessage(repl);
					me.broadcast();
					// Waiting for 45 seconds for actions to execute
					try {
						// Gives other nodes time to run the stored action before the records are
						// deleted; an interrupt ends the wait early and restores the interrupt
						// flag.
						Thread.sleep(45000L);
					} catch (java.lang.InterruptedException ie) {
						(Thread.currentThread()).interrupt();
					}
				}
			}
			curReceivers = tfaReceiverIndex.entities(null, readOnly);
			if (isClusterFlag == true) {
				TFAReceiverDA ra = new TFAReceiverDA();
				// The in-memory key map and the store are both updated, so later lookups by this
				// name find nothing.
				RGlobal.collectorKeys.remove(group);
				boolean flag = ra.pIdx.delete(group);

				if (flag == false) {
					TFACLogger.logger
							.error("Not able to remove the node " + group + " from " + myNodeName);
				}
			} else {
				// Deletes every record whose trimmed group equals the found group, ignoring case,
				// and drops each of their keys from memory.
				Iterator<TFAReceiver> iterator1 = curReceivers.iterator();
				while (iterator1.hasNext()) {
					TFAReceiver r = iterator1.next();
					String receiverName = (r.getAttr("receivername")).trim();
					String grp = r.getAttr("group");
					if (grp != null)
						grp = grp.trim();
					TFACLogger.logger.info("R Object Name :" + receiverName);
					if (grp != null && grp.equalsIgnoreCase(group)) {
						TFAReceiverDA ra = new TFAReceiverDA();
						TFACLogger.logger.debug("Removing node: " + receiverName);
						RGlobal.collectorKeys.remove(receiverName);

						TFACLogger.logger.debug("Removing node from Hash: " + receiverName);

						boolean flag = ra.pIdx.delete(receiverName);

						if (flag == false) {
							TFACLogger.logger.debug(
									"Not able to remove the node " + receiverName + " from " + myNodeName);
						}
					}
				}
			}
			curReceivers.close();
			curReceivers = null;
			// Only the calling node broadcasts and runs client cleanup; a call that names another
			// caller just deletes local records.
			if (callingNodeName.equalsIgnoreCase(myNodeName)) {
				// broadcasting the message
				String message3 = callingNodeName + ":" + "removecollector" + ":"
						+ group;
				BroadcastMessage bm2 = null;
				bm2 = new BroadcastMessage(message3);
				bm2.broadcast();
				cleanupClient(nodeToRemove);
			}
			// Reached only if no exception was thrown, whether or not any delete returned false.
			rs = "SUCCESS";
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != curReceivers)
					curReceivers.close();
			} catch (Exception e) {
				TFACLogger.logger.error(
						"TFAReceiverManager : Exception in removeGroup_collector while closing resources: " + e.getMessage());
			}
		}
		TFACLogger.logger.debug("TFAReceiverManager.removeGroup_collector():[" + myNodeName + "] End");
		return (rs);
	}

	/**
	 * @param nodeName node where client needs to be cleaned up
	 */
	public static void cleanupClient(String nodeName) {
		String command = null;
		try {
			// tfactl is run from the bin directory under tfaHome.
			String tfactl = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl";
			// The joined command string is used only for the Windows call and for the error log.
			command = tfactl + " client cleanup " + nodeName;
			TFACLogger.logger.info("Running cleanup client " + nodeName);

			Process proc;
			// The host-name check runs only on the Windows path, where cmd.exe parses the whole
			// line.
			if (Properties.isWindows()) {
				// cmd.exe parses the whole line, so only plain host names are passed to it
				if (!isPlainHostName(nodeName)) {
					throw new IllegalArgumentException("Invalid node name: " + nodeName);
				}
				proc = Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", command });
			} else {
				// arguments are passed directly so the node name is not interpreted by a shell
				proc = Runtime.getRuntime().exec(new String[] { tfactl, "client", "cleanup", nodeName });
			}
			// Blocks until tfactl exits; its exit value is not read, so only exceptions reach the
			// error log.
			proc.waitFor();
		} catch (Exception e) {
			TFACLogger.logger.error("Failed to cleanup client with command" + command);
			e.printStackTrace();
		}

	}

	/**
	 * Accepts only letters, digits, dots, underscores and hyphens, with at least one character:
	 * "db01.local" passes, while "a b", "x&y" or null fail.
	 */
	private static boolean isPlainHostName(String name) {
		return name != null && name.matches("[A-Za-z0-9._-]+");
	}

	/**
	 * Removes the cluster of nodes from active nodes and flags the cluster
	 * (receiver) for removal
	 * 
	 * @param nodeToRemove    node of a cluster to remove
	 * @param callingNodeName node that is calling cluster
	 * @return status of receiver group removal
	 */
	public static String removeGroup(String nodeToRemove, String callingNodeName) {
		String myNodeName = (new Host()).getHostname().trim();
		// status
		String rs = "FAILED TO REMOVE RECEIVER";
		TFACLogger.logger.debug("TFAReceiverManager.removeGroup():[" + myNodeName + "] Start");
		TFACLogger.logger.debug("Node of a cluster to remove : " + nodeToRemove);
		// Stays null until the store phase, so a failed connection above returns without any
		// transaction to abort.
		Transaction txn = null;
		EntityCursor<TFAReceiver> curReceivers = null;

		CursorConfig readOnly = new CursorConfig();
		readOnly.setReadUncommitted(true);

		PrimaryIndex<String, TFAReceiver> tfaReceiverIndex = null;
		String group = null;
		// Collector mode decides both the remote notification and whether collectorKeys is
		// touched.
		String TFAMode = Properties.getTFARunMode();
		try {
			// Connecting to opp cluster and removing this node from their Receivers list

			if (callingNodeName.equalsIgnoreCase(myNodeName) && TFAMode.equals("collector")) {
				// This node's own name is the key into collectorKeys for its authentication key.
				String temp = myNodeName;
				SSLSocket Ncsocket = null;
				// Global.getPortMapping is keyed by the receiver name; a name with no entry makes
				// get return null, and intValue then throws into the outer catch.
				int portNumber = Global.getPortMapping().get(nodeToRemove)
						.intValue();
				TFACLogger.logger.debug("Making Socket connection to :" + nodeToRemove);
				Ncsocket = SocketManager.getAuthenticatedSocketConnectionR(nodeToRemove, portNumber,
						RGlobal.collectorKeys.get(temp));
				if (Ncsocket == null) {
					TFACLogger.logger
							.error("Failed to get secure socket connection to : " + nodeToRemove);
					rs = "FAILED TO CONNECT SECURELY TO "+nodeToRemove;
					return rs;
				}
				PrintWriter Ncout = new PrintWriter(Ncsocket.getOutputStream(), true);

				// Example: removing r1 from n1 sends "r1:removereceiver:n1".
				String msgB = nodeToRemove + ":" + "removereceiver" + ":"
						+ myNodeName;

				Ncout.println(msgB);
				if (!Ncsocket.isClosed()) {
					Ncsocket.close();
				}
			}

			// All deletes below share this transaction, and the finally block aborts it unless
			// commit succeeds.
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			tfaReceiverIndex = DbManager.getInstance().getAllEntities(TFAReceiver.class);

			// The calling node looks up the group of the named receiver; otherwise nodeToRemove is
			// used as the group name directly.
			if (callingNodeName.equalsIgnoreCase(myNodeName)) {
				curReceivers = tfaReceiverIndex.entities(null, readOnly);
				Iterator<TFAReceiver> iterator0 = curReceivers.iterator();
				while (iterator0.hasNext()) {
					TFAReceiver r = iterator0.next();
					String receiverName = (r.getAttr("receivername")).trim();
					if (receiverName.equalsIgnoreCase(nodeToRemove)) {
						// A matching record without a group throws here, so rs stays FAILED and
						// the transaction is aborted.
						group = (r.getAttr("group")).trim();
						break;
					}
				}
				curReceivers.close();
				curReceivers = null;
			} else {
				group = nodeToRemove;
			}
			TFACLogger.logger.debug("Group to remove: " + group);
			// This second cursor runs under the transaction, unlike the lookup cursor above.
			curReceivers = tfaReceiverIndex.entities(txn, readOnly);
			Iterator<TFAReceiver> iterator1 = curReceivers.iterator();
			TFAReceiverDA ra = new TFAReceiverDA();

			while (iterator1.hasNext()) {
				TFAReceiver r = iterator1.next();
				String receiverName = (r.getAttr("receivername")).trim();
				// A record without a group (this node's own key) belongs to no receiver group.
				String grp = r.getAttr("group");

				TFACLogger.logger.debug("R Object Name :" + receiverName);
				// Records with no group, such as this node's own key record, never match.
				if (grp != null && grp.trim().equalsIgnoreCase(group)) {
					TFACLogger.logger.debug("Removing node: " + receiverName);

					if (TFAMode.equals("collector"))
						RGlobal.collectorKeys.remove(receiverName);

					TFACLogger.logger.debug("Removing node from Hash: " + receiverName);

					boolean flag = ra.pIdx.delete(receiverName);

					if (flag == false) {
						TFACLogger.logger.debug(
								"Not able to remove the node " + receiverName + " from " + myNodeName);
					}
				}
			}
			curReceivers.close();
			curReceivers = null;
			// Clearing txn after commit keeps the finally block from aborting a committed
			// transaction.
			txn.commit();
			txn = null;
			// The polling thread asks the stored receivers again instead of the removed one.
			if (TFAMode.equals("collector"))
				TFAPollingThread.activeNodeName = null;
			// As in removeGroup_collector, only the initiating node broadcasts the group it
			// removed.
			if (callingNodeName.equalsIgnoreCase(myNodeName)) {
				// broadcasting the message
				String message3 = callingNodeName + ":" + "removereceiver" + ":"
						+ group;
				BroadcastMessage bm2 = null;
				bm2 = new BroadcastMessage(message3);
				bm2.broadcast();
			}
			rs = "SUCCESS";
			TFACLogger.logger.debug("TFAReceiverManager removeGroup() status changed to: " + rs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != curReceivers)
					curReceivers.close();
				// Reached with a live transaction only when something failed before commit.
				if (txn != null) {
					txn.abort();
					txn = null;
				}
			} catch (Exception e) {
				TFACLogger.logger
						.error("TFAReceiverManager : Exception in removeGroup while closing resources: " + e.getMessage());
			}
		}
		return (rs);
	}

	
	/**
	 * Prints all receiver objects
	 */
	public static void dumpReceivers() {
		EntityCursor<TFAReceiver> tfaReceivers = null;
		try {
			// Uses the default cursor, unlike the read-uncommitted cursors elsewhere in this
			// class.
			tfaReceivers = DbManager.getInstance().getAllEntities(TFAReceiver.class).entities();

			for (Iterator<TFAReceiver> it = tfaReceivers.iterator(); it.hasNext();) {
				TFAReceiver n = it.next();

				TFACLogger.logger.debug("Receiver: " + n.getAttr("username") + "@" + n.getAttr("receivername"));
				TFACLogger.logger.debug("  --> TFA Home: " + n.getAttr("tfahome"));
				// Only whether a password is set is logged, never its value.
				if (n.getAttr("pass") == null) {
					TFACLogger.logger.debug("  --> password *NOT* supplied");
				} else {
					TFACLogger.logger.debug("  --> password supplied");
				}
			}
		} finally {
			try {
				tfaReceivers.close();
			} catch (Exception e) {
				TFACLogger.logger.error(
						"TFAReceiverManager : Exception in dumpReceivers while closing resources: " + e.getMessage());
			}
		}
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// the parameters we want are, -a flag nodeToAdd transferkey or -r flag nodeToRemove 
		//           or -l flag of list nodes

		if (args.length<6) {
			// Six arguments are needed for every flag, including -l, which uses none beyond
			// tfaHome and the flag.
			TFACLogger.logger.info("Not Enough Arguments");
			System.exit(1);
		}

		// Argument order: tfaHome, flag, target node, proxy node, port, key.
		String tfaHome = args[0];
		String cmdFlag = args[1];
		String nodeToOP = args[2];
		String proxyNode=args[3];
		String port=args[4];
		String key=args[5];
		

		String thisNode = (new Host()).getHostname().trim();
		// Properties must be initialised before any method here that reads tfaHome, run mode or
		// truststore settings.
		Properties.getInstance(tfaHome);
		HsJvmHeapDumper.installDumper();
		TFACLogger.logger.debug("Flag: *" + cmdFlag + "*");
		// check for add,list or remove flags
		if (!cmdFlag.equals("-a") && !cmdFlag.equals("-r") && !cmdFlag.equals("-l")) {
			TFACLogger.logger.info("you forgot the -a <add> or -r <remove> flag");
			System.exit(1);
		}

		if (cmdFlag.equals("-a")) {
			// This node's own key (the polling thread's) and the receiver's nodes with their ports.
			registerReceiver(new Host(), key);
			// Only -a prints its status to standard output; port is parsed only on this path, and
			// a non-numeric port throws NumberFormatException.
			System.out.println(addReceiver(proxyNode, nodeToOP, Integer.parseInt(port), key));
			dumpReceivers();
		} else if (cmdFlag.equals("-l")) {
			dumpReceivers();
		} else if (cmdFlag.equals("-r")) {
			// The status returned by removeGroup is discarded.
			removeGroup(nodeToOP, thisNode);
		}

	}

	/**
	 * Stores a record under this host's trimmed name with two empty string fields and the given
	 * key, but only when lookupReceiver finds none, so repeated calls keep the first key.
	 */
	public static void registerReceiver(Host nod, String key) {
		String node = nod.getHostname().trim();

		if (DbManager.getInstance().getDbGet().lookupReceiver(node) == null) {
			TFAReceiver newR = new TFAReceiver(nod.getHostname().trim(), "", "", key);
			newR.store();
		}
	}

	/**
	 * Returns true as soon as the store holds any TFAReceiver record at all, including the one
	 * registerReceiver creates for this node.
	 */
	public static boolean isReceiverRegistered() {

		EntityCursor<TFAReceiver> tfaReceivers = null;
		boolean rs = false;

		try {
			tfaReceivers = DbManager.getInstance().getAllEntities(TFAReceiver.class).entities();
			Iterator<TFAReceiver> it = tfaReceivers.iterator();
			if (it.hasNext()) {
				TFAReceiver n = it.next();
				rs = true;
			}
		} finally {
			try {
				tfaReceivers.close();
			} catch (Exception e) {
				TFACLogger.logger.error("TFAReceiverManager : Exception in isReceiverRegistered while closing resources: "
						+ e.getMessage());
			}
		}

		return rs;

	}

	
	/**
	 * Makes socket connection to specified node and gets R objects from node
	 * and populates same in HashMap in current node
	 * 
	 * @param node        node from which R objects needs to be brought to current
	 *                    node
	 * @param option      type of command that needs to be run in remote node
	 * @param senSecureFlg flag to confirm if scure connection is required
	 * @param port        port of node to be connected
	 * @param proxyHost   node to connect through, or null
	 * @param hostkey     hostKey of node from which gettin data
	 */
	public static String updateRNodes(String node, String option, boolean senSecureFlg, int port,
			String proxyHost, String hostkey) {
		// Each early return on a failed connection skips the updateQuota call at the end.
		String cmdStatus = "FAILED";
		SSLSocket socket = null;
		SSLSocket Ncsocket = null;
		PrintWriter out = null;
		BufferedReader in = null;
		// In ph and php modes the first listed host becomes the group of every record stored from
		// this reply.
		boolean firstRecord = true;
		String thisNode = new Host().getHostname();
		TFAReceiver newR = null;

		// Only called for its effect; the run mode value is not used in this method.
		Properties.getTFARunMode();
		String source = node.trim();
		// These four values are not reset between pr lines, so a line that lacks a field inherits
		// the previous line's value.
		int clientsCount = 0;
		int portNumber = -1;
		String keyNumber = null;
		String group = null;
		TFACLogger.logger.debug("Input:(source,action,port,hostkey)=(" + source + "," + option + "," + port + ",)");

		try {
			// make socket connection.
			TFACLogger.logger.debug("Making a socket connection to: " + source);
			// False uses the keyed, authenticated connection, through proxyHost when given; true
			// uses the truststore connection on the global socket port and ignores the port
			// argument.
			if (!senSecureFlg) {
				if (proxyHost != null) {
					socket = SocketManager.getAuthenticatedSocketConnectionR(proxyHost, source, port, hostkey);
				} else {
					socket = SocketManager.getAuthenticatedSocketConnectionR(source, port, hostkey);
				}

				if (socket == null) {
					TFACLogger.logger.error("Failed to get socket connection to : " + source);
					cmdStatus = "FAILED TO CONNECT SECURELY TO "+source;
					return cmdStatus;
				}
				out = new PrintWriter(socket.getOutputStream(), true);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			} else {
				String tfaTrustStore = Properties.trustStore;
				String tfaTrustStorePassword = Properties.trustStorePassword;

				Ncsocket = SocketManager.getSecureSocketConnection(source, Global.getSocketPort(),
						tfaTrustStore, tfaTrustStorePassword);

				if (Ncsocket == null) {
					TFACLogger.logger.error("Failed to get secure socket connection to : " + source);
					cmdStatus = "FAILED TO CONNECT SECURELY TO "+source;
					return cmdStatus;
				}
				out = new PrintWriter(Ncsocket.getOutputStream(), true);
				in = new BufferedReader(new InputStreamReader(Ncsocket.getInputStream()));
			}
			String request = "";
			String Command;
			// pr asks for full R objects, php asks for hosts with ports, and every other option,
			// ph included, asks for plain hosts.
			if (option.equals("pr")) {
				Command = "printrobjects";
				request = thisNode + ":" + Command + ":" + "full";
			} else if (option.equals("php")) {
				request = thisNode + ":" + "printhostsandport";
			} else {
				request = thisNode + ":" + "printhosts";
			}

			TFACLogger.logger.debug("Sending action " + request + " to " + source);
			out.println(request);

			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				// Only lines labelled Host Name or Receiver Object are stored; the value is
				// whatever follows the last colon, trimmed.
				if (inputLine.contains("Host Name") || inputLine.contains("Receiver Object")) {
					inputLine = inputLine.substring(inputLine.lastIndexOf(":") + 1);
					String entry = inputLine.trim();
					if (option.equals("pr")) {

						// Example: "h2~group=h1~load=3~port=5000~hostkey=k" gives name h2, group
						// h1, clients 3 and port 5000; the limit -1 keeps trailing empty fields.
						String[] parameters = entry.split("~", -1);

						for (int j = 1; j < parameters.length; j++) {
							if (parameters[j].split("=")[0].equals("group")) {
								group = parameters[j].split("=")[1];
							} else if (parameters[j].split("=")[0].equals("load")) {
								clientsCount = (new Integer(parameters[j].split("=")[1])).intValue();
							} else if (parameters[j].split("=")[0].equals("port")) {
								portNumber = (new Integer(parameters[j].split("=")[1])).intValue();
							} else if (parameters[j].split("=")[0].equals("hostkey")) {
								keyNumber = parameters[j].split("=")[1];
							}
						}
						newR = new TFAReceiver(parameters[0], group, clientsCount, portNumber, keyNumber);
					} else if (option.equals("ph")) {
						if (firstRecord) {
							firstRecord = false;
							group = entry;
						}
						TFACLogger.logger
								.debug("(source,port,objecttoadd)=(" + source + "," + port + "," + entry + ")");
						// Only the entry equal to source gets the port, and only when the port is
						// not -1; the other hosts are stored without one.
						if (port != -1 && source.equalsIgnoreCase(entry)) {
							newR = new TFAReceiver(entry, group, port, hostkey);
						} else {
							newR = new TFAReceiver(entry, group, hostkey);
						}
					} else if (option.equals("php")) {
						// Example: "h2, 5000" gives host h2 and port 5000; a non-numeric port
						// makes parseInt throw NumberFormatException, which no catch here handles,
						// so it leaves the method.
						String[] parameters = entry.split(",");
						if (firstRecord) {
							firstRecord = false;
							group = parameters[0].trim();
						}
						TFACLogger.logger.info(
								"(source,port,objecttoadd)=(" + source + "," + port + "," + entry + ")");
						newR = new TFAReceiver(parameters[0].trim(), group, Integer.parseInt(parameters[1].trim()),
								hostkey);
					}
					newR.store();
				}
				// Checked after the label handling; a DONE line carries neither label, so it
				// reaches here unchanged and ends the read.
				if (inputLine.contentEquals("DONE")) {
					TFACLogger.logger.debug("Received Done for the request");
					break;
				}
			}
			TFACLogger.logger.debug("Successfully updated R nodes in " + thisNode);

			if (socket != null) {
				if (!socket.isClosed()) {
					socket.close();
				}
			}
			if (Ncsocket != null) {
				if (!Ncsocket.isClosed()) {
					Ncsocket.close();
				}
			}

			// Loading ports and keys into memory
			TFACLogger.logger.info("Loading ports and keys into memory");
			// Runs after all records are stored, so the in-memory port and key data include this
			// reply.
			TFAReceiver.loadRObjectsData("port");
			TFAReceiver.loadRObjectsData("hostkey");

			// change status to SUCCESS
			cmdStatus = "SUCCESS";
			TFAReceiverManager.printForDebug();
		} catch (UnknownHostException e) {
			TFACLogger.logger.error("Don't know about receiver:" + source);
		} catch (IOException e) {
			TFACLogger.logger.error("Couldn't get I/O for the connection to: " + source);
			e.printStackTrace();
		} finally {
			try {
				if (null != in)
					in.close();
			} catch (IOException ioe) {
				TFACLogger.logger.error(
						"TFAReceiverManager : Exception in updateRNodes while closing resources: " + ioe.getMessage());
			}
		}
		// Runs after both success and caught I/O failures, but not after the early returns above.
		RClientsDiskQuotaMonitor.updateQuota();
		return cmdStatus;
	}

	/**
	 * @param request command containing node, group and hostkey
	 */
	public static void addCollectorNode(String request) {
		// The first ~-separated token is skipped; for "n1~node=h3~group=g1~hostkey=k", h3 is
		// stored in group g1 with key k.
		String[] requestList = request.split("~");
		Map<String, String> nameValuePair = new HashMap<String, String>();

		for (int i = 1; i < requestList.length; i++) {
			// Names and values are trimmed, and a later duplicate name replaces an earlier one.
			nameValuePair.put(((requestList[i].split("=")[0]).trim()), (requestList[i].split("=")[1]).trim());
		}
		
		TFAReceiver newR = new TFAReceiver(nameValuePair.get("node"),
				nameValuePair.get("group"), nameValuePair.get("hostkey"));	
		newR.store();
		// The in-memory key map is updated together with the store, so both hold the new node's
		// key.
		RGlobal.collectorKeys
				.put(nameValuePair.get("node"), nameValuePair.get("hostkey"));
		RClientsDiskQuotaMonitor.updateQuota();
	}

	/*
	 * Method for printing
	 */
	public static void printForDebug() {
		TFACLogger.logger.debug("Print RGlobal.collectorKeys data");
		// Only the keys are logged, never the stored key values.
		for (String key : RGlobal.collectorKeys.keySet()) {
			 TFACLogger.logger.debug("(key,value) = "+key);
		}
		 TFACLogger.logger.debug("Port Mapping="+Global.getPortMapping());
	}

	/**
	 * Reads the receiver port from the rport.txt file
	 * 
	 * @return port on which port to connect currently, 0 if not found
	 */
	public static int getReceiverPort() {
		// The file is read from receiver/internal/rport.txt under tfaHome.
		String portFileName = Properties.tfaHome + File.separator + "receiver" + File.separator + "internal" + File.separator
				+ "rport.txt";
		File portFile = new File(portFileName);
		BufferedReader br = null;
		// Stays 0 when the file does not exist, and that 0 is returned.
		int port = 0;
		try {
			if (portFile.exists()) {
				br = new BufferedReader(new FileReader(portFile));
				String line = null;
				// Stops at the first positive line: lines "0" and "7000" give 7000, while a
				// non-numeric line makes parseInt throw before any later line is read.
				while ((line = br.readLine()) != null) {
					port = Integer.parseInt(line);
					if (port > 0) {
						break;
					}
				}
				// A file whose lines are all 0 or below, or that is empty, lands here with port
				// still 0.
				if (port == 0) {
					throw new Exception("failed to get receiver port");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException failedToClose) {
				failedToClose.printStackTrace();
			}
			// returning here discards any pending exception
			return port;
		}
	}

}
