package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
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
import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Each method fans a command out to the other hosts in the TFAHost store over secure sockets and
 * copies every reply line into the caller's writer.
 */
public class MessageHandler implements Runnable {
	private void getProducerStatus(PrintWriter out){
		String nodeName = null;
		Host host = new Host();
		String currenthostName = host.getHostname().trim();
		EntityCursor<TFAHost> nodeList = null;
    	String trustStore    = Properties.trustStore;
    	String trustStorePwd = Properties.trustStorePassword;
    	SSLSocket echoSocket;
    	BufferedReader in = null;
    	CursorConfig config = new CursorConfig();
    	// Read-uncommitted lets the host scan go ahead without waiting on records locked by
    	// writers, at the cost of possibly seeing entries not yet committed.
    	config.setReadUncommitted(true);
    	try {
    		nodeList = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, config);
    		String command;
    		// Example: on host "n1" the command sent is "n1:getproducerstatus:".
    		command = currenthostName +":"+"getproducerstatus:";
    		for (TFAHost hostObj : nodeList) {//Loop thru available host list

    			try{
    				nodeName    = hostObj.getHostname();
    				// The local host is skipped, compared case-insensitively; only remote nodes
    				// are asked.
    				if(!nodeName.equalsIgnoreCase(currenthostName)) {
    					TFACLogger.logger.debug("Making Socket connection to :"+nodeName );
    					echoSocket = SocketManager.getSecureSocketConnection(nodeName.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
    					if(echoSocket==null) {
    						// A refused connection is reported as "CheckFAIL!<node>!-", three
    						// "!"-separated fields, and the loop moves on to the next host.
    						out.println("CheckFAIL" + "!"+ nodeName  + "!" + "-");
    						continue;
    					}
    					// Autoflush makes println send the command at once; the reply is read
    					// right after, so an unflushed command would leave both sides waiting.
    					PrintWriter tmpOut = new PrintWriter(echoSocket.getOutputStream(), true);
    					tmpOut.println(command);
    					in = new BufferedReader( new InputStreamReader( echoSocket.getInputStream()) );
    					String line;

    					// No "DONE" sentinel is checked here: reading stops only when the remote
    					// side closes the stream, so every line it sends is forwarded.
    					while((line = in.readLine()) != null) {//Loop through the response received from remote host
    						out.println(line);
    					}
    					// Setting the reader to null after closing keeps the finally block from
    					// closing it again.
    					in.close();
        				in = null;
                        if (!echoSocket.isClosed()) {
                            echoSocket.close();
                        }
    				}
    			}catch(Exception e){
					// Per-host catch: one failing host yields a "FailedToGetStatus!<node>" line
					// and the remaining hosts are still asked.
					out.println("FailedToGetStatus" + "!"+ nodeName );
    				TFACLogger.logger.info("getProducerStatus: Exception in connecting to host: " + nodeName);
    			}
    		}
    	} catch (Exception e) {
    		TFACLogger.logger.error("MessageHandler : "+"Exception in getProducerStatus: " + e.getMessage() );
    	} finally{
			try {
				nodeList.close();
				if(null!=in){
                    in.close();
				}
			} catch (Exception e) {
	    		TFACLogger.logger.error("MessageHandler : "+"Exception in getProducerStatus while closing resources: " + e.getMessage() );
			}
    	}
	}


	private void checkTFAMainInAllNodes(PrintWriter out){
		String nodeName = null;
		Host host = new Host();
		String currenthostName = host.getHostname().trim();
		EntityCursor<TFAHost> nodeList = null;
    	String trustStore    = Properties.trustStore;
    	String trustStorePwd = Properties.trustStorePassword;
    	SSLSocket echoSocket;
    	BufferedReader in = null;
    	CursorConfig config = new CursorConfig();
    	config.setReadUncommitted(true);
    	try{
    		nodeList = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, config);
    		String command;
    		command = currenthostName +":"+"checkTFAStatus:";
    		for (TFAHost hostObj : nodeList) {//Loop thru available host list

    			try{
    				nodeName    = hostObj.getHostname();
    				if(!nodeName.equalsIgnoreCase(currenthostName)){
    					TFACLogger.logger.debug("Making Socket connection to :"+nodeName );
						echoSocket = SocketManager.getSecureSocketConnection(nodeName.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
						if(echoSocket==null) {
							out.println("CheckFAIL" + "!"+ nodeName  + "!" + "-");
							continue;
						}
	 					PrintWriter tmpOut = new PrintWriter(echoSocket.getOutputStream(), true);
						tmpOut.println(command);
						in = new BufferedReader( new InputStreamReader( echoSocket.getInputStream()) );
						String line;

					   // "DONE" ends the reply and is not forwarded; end of stream also ends it.
					   while(((line = in.readLine()) != null) && !line.equals("DONE") ){//Loop through the response received from remote host
							out.println(line);
						}
					   in.close();
					   in = null;
					   if (!echoSocket.isClosed()) {
						   echoSocket.close();
					   }
    				}
    			}catch (UnknownHostException e) {
    				out.println("CheckFAIL" + "!"+ nodeName  + "!" + "-");
    				TFACLogger.logger.info("checkTFAMainInAllNodes: Don't know about host: "+ nodeName);
    			} catch (IOException e) {
    				out.println("CheckFAIL" + "!"+ nodeName  + "!" + "-");
    				TFACLogger.logger.info("checkTFAMainInAllNodes: Couldn't get I/O for the connection to Host : " + nodeName);
    			}catch(Exception e){
    				out.println("CheckFAIL" + "!"+ nodeName  + "!" + "-");
    				TFACLogger.logger.info("checkTFAMainInAllNodes: Exception in connecting to host: " + nodeName);
    			}
    		}
    	}catch(Exception e){
    		TFACLogger.logger.error("MessageHandler : "+"Exception in checkTFAMainInAllNodes: " + e.getMessage() );
    	} finally{
			try {
				nodeList.close();
				if(null!=in){
			       in.close();
				}
			} catch (Exception e) {
	    		TFACLogger.logger.error("MessageHandler : "+"Exception in checkTFAMainInAllNodes while closing resources: " + e.getMessage() );
			}
    	}
	}

	/**
	 * Returns the last line of the pid file, or null when the file is missing or empty.
	 */
	private String getPidOfTFAMain(){
		String pid = null;
		String pidFile = Properties.internalDir+File.separator+".pidfile";
		BufferedReader br = null;
		try {

			String sCurrentLine;

			br = new BufferedReader(new FileReader(pidFile));

			// Only the last line is kept; earlier lines are overwritten.
			while ((sCurrentLine = br.readLine()) != null) {
				TFACLogger.logger.debug("Inside getPidOfTFAMain: " + sCurrentLine);
				pid = sCurrentLine;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != br) {
                    br.close();
				}
			} catch (IOException e) {
				TFACLogger.logger.error("MessageHandler : "+"Exception in getPidOfTFAMain while closing resources: " + e.getMessage() );
			}
		}

		return pid;
	}
	private void dumpDirectoriesInNodes(PrintWriter out, String nodes, String formatType, String directoryType, String keyName ){
		String nodeName = null;
		Host host = new Host();
		String currenthostName = host.getHostname().trim();
		EntityCursor<TFAHost> nodeList = null;
    	String trustStore = Properties.trustStore;
    	String trustStorePwd = Properties.trustStorePassword;
    	SSLSocket echoSocket;
    	BufferedReader in = null;
    	CursorConfig config = new CursorConfig();
    	config.setReadUncommitted(true);
    	List<String> hosts = new ArrayList<String>();
    	try{

    		// "" and "local" leave the host list empty, so nothing is sent. "all" takes every
    		// stored host, and any other value is read as a comma-separated list, each item
    		// trimmed. These matches are case-sensitive here, unlike in dumpConfigInNodes.
    		if(!nodes.equals("") && !nodes.equals("local")){
    			if(nodes.equals("all")){
    				nodeList = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, config);
    				for (TFAHost hostObj : nodeList) {
    					nodeName   = hostObj.getHostname().trim();
    					hosts.add(nodeName);
    				}
    			}else{
    				String tmp[] = nodes.split(",");
    				for(String trimmedHosts : tmp){
    					hosts.add(trimmedHosts.trim());
    				}
    			}
    		}
    		String command;
    		// Example: host "n1" with formatType "a", directoryType "b" and keyName "c" gives
    		// "n1:printdirectories:a:b:c".
    		command = currenthostName +":"+"printdirectories:" + formatType + ":" + directoryType + ":" + keyName;
    		for(String currHost: hosts){

    			nodeName = currHost;
    			if(!nodeName.equalsIgnoreCase(currenthostName)){
    				TFACLogger.logger.debug("Making Socket connection to :"+nodeName );
					echoSocket = SocketManager.getSecureSocketConnection(nodeName.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
					if(echoSocket==null) {
						// Refusals here print "Connection refused!<node>", a different format from
						// the CheckFAIL lines.
						out.println("Connection refused!"+ nodeName  );
						continue;
					}
	 				PrintWriter tmpOut = new PrintWriter(echoSocket.getOutputStream(), true);
					tmpOut.println(command);
					in = new BufferedReader( new InputStreamReader( echoSocket.getInputStream()) );
					String line;

				    while(((line = in.readLine()) != null) && !line.equals("DONE") ){//Loop through the response received from remote host
						out.println(line);
					}
				    in.close();
				    in = null;
				    if (!echoSocket.isClosed()) {
                        echoSocket.close();
				    }
    			}else{
    				TFADirectoryManager.dumpDirectories(out, formatType, directoryType, keyName);
    			}
    		}
    	}catch (UnknownHostException e) {
    		TFACLogger.logger.info("Don't know about host: "+ nodeName);
    	} catch (IOException e) {
    		TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + nodeName);
    		TFACLogger.logger.error("MessageHandler : IOException in dumpDirectoriesInNodes");
    	} finally{
			try {
				if(nodeList!=null)
					nodeList.close();
				if(null!=in){
					in.close();
				}
			} catch (Exception e) {
	    		TFACLogger.logger.error("MessageHandler : "+"Exception in dumpDirectoriesInNodes while closing resources: " + e.getMessage() );
			}
    	}
	}

	private void dumpConfigInNodes(PrintWriter out, String nodes, String formatType){
		String nodeName = null;
		Host host = new Host();
		String currenthostName = host.getHostname().trim();
		EntityCursor<TFAHost> nodeList = null;

    	String trustStore    = Properties.trustStore;
    	String trustStorePwd = Properties.trustStorePassword;
    	SSLSocket echoSocket;
    	BufferedReader in = null;
    	CursorConfig config = new CursorConfig();
    	config.setReadUncommitted(true);
    	List<String> hosts = new ArrayList<String>();
    	try{
    		// "local" and "all" are matched case-insensitively here.
    		if(!nodes.equals("") && !nodes.equalsIgnoreCase("local")){
    			if(nodes.equalsIgnoreCase("all")){
    				nodeList = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, config);
    				for (TFAHost hostObj : nodeList) {
    					nodeName   = hostObj.getHostname().trim();
    					hosts.add(nodeName);
    				}
    			}else{
    				String tmp[] = nodes.split(",");
    				for(String trimmedHosts : tmp){
    					hosts.add(trimmedHosts.trim());
    				}
    			}
    		}
    		String command;
    		// The remote node is always asked for its own config. Example:
    		// "n1:printconfig:node=local~name=a" for formatType "a".
    		command = currenthostName +":"+"printconfig:node=local" + "~" + "name=" + formatType;
    		for(String currHost: hosts){

    			nodeName = currHost;
    			if(!nodeName.equalsIgnoreCase(currenthostName)){
    				TFACLogger.logger.debug("Making Socket connection to :"+nodeName );
					echoSocket = SocketManager.getSecureSocketConnection(nodeName.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
					if(echoSocket==null) {
						out.println("Connection refused!"+ nodeName  );
						continue;
					}
	 				PrintWriter tmpOut = new PrintWriter(echoSocket.getOutputStream(), true);
					tmpOut.println(command);
					in = new BufferedReader( new InputStreamReader( echoSocket.getInputStream()) );
					String line;

				    while(((line = in.readLine()) != null) && !line.equals("DONE") ){//Loop through the response received from remote host
						out.println(line);
					}
				    in.close();
				    in = null;
				    if (!echoSocket.isClosed()) {
                        echoSocket.close();
				    }
    			}else{
    				// The local host's config is printed directly.
    				ConfigManager.printConfig(out, formatType);
    			}
    		}
    	}catch (UnknownHostException e) {
    		TFACLogger.logger.info("Don't know about host: "+ nodeName);
    	} catch (IOException e) {
    		TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + nodeName);
    		TFACLogger.logger.error("MessageHandler : IOException in dumpDirectoriesInNodes");
    	} finally{
			try {
				if(nodeList!=null){
                    nodeList.close();
				}
				if(null!=in){
                    in.close();
				}
			} catch (Exception e) {
	    		TFACLogger.logger.error("MessageHandler : "+"Exception in dumpDirectoriesInNodes while closing resources: " + e.getMessage() );
			}
    	}
	}

	private void printIPAddress(PrintWriter out) {
		String nodeName = null;
		Host host = new Host();
		String currenthostName = host.getHostname().trim();
		EntityCursor<TFAHost> nodeList = null;
    	String trustStore = Properties.trustStore;
    	String trustStorePwd = Properties.trustStorePassword;
    	SSLSocket echoSocket;
    	BufferedReader in = null;
    	CursorConfig config = new CursorConfig();
    	config.setReadUncommitted(true);
    	List<String> hosts = new ArrayList<String>();
    	try{
    		// Unlike the dump methods, this always targets every stored host; there is no node
    		// filter.
    		nodeList = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, config);
			for (TFAHost hostObj : nodeList) {
				nodeName   = hostObj.getHostname().trim();
				hosts.add(nodeName);
			}
    		String command;
    		command = currenthostName +":"+"printipaddress";
    		for(String currHost: hosts){

    			nodeName = currHost;
    			if(!nodeName.equalsIgnoreCase(currenthostName)){
    				TFACLogger.logger.debug("Making Socket connection to :"+nodeName );
					echoSocket = SocketManager.getSecureSocketConnection(nodeName.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
					// A refused connection is only logged, so that host adds no line to the
					// output.
					if(echoSocket==null) {
						TFACLogger.logger.debug("printIPAddress:Connection refused to "+ nodeName  );
						continue;
					}
	 				PrintWriter tmpOut = new PrintWriter(echoSocket.getOutputStream(), true);
					tmpOut.println(command);
					in = new BufferedReader( new InputStreamReader( echoSocket.getInputStream()) );
					String line;

				    while(((line = in.readLine()) != null) && !line.equals("DONE") ){//Loop through the response received from remote host
						out.println(line);
					}
				    // The reader is not reset to null here, so the finally block may close it a
				    // second time.
				    in.close();
				    if (!echoSocket.isClosed()) {
                        echoSocket.close();
					}
    			}
    		}
    	}catch (UnknownHostException e) {
    		TFACLogger.logger.info("Don't know about host: "+ nodeName);
    	} catch (IOException e) {
    		TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + nodeName);
    		TFACLogger.logger.error("MessageHandler : IOException in printIPAddress");
    	} finally{
			try {
				if(nodeList!=null){
                    nodeList.close();
				}
				if(null!=in){
                    in.close();
				}
			} catch (Exception e) {
	    		TFACLogger.logger.error("MessageHandler : "+"Exception in printIPAddress while closing resources: " + e.getMessage() );
			}
    	}
	}

}
