package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.tfar15.FileMonitor15;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Helpers that reach the other registered hosts over SSL sockets on Global.getSocketPort(), using
 * the configured trust store. Each remote exchange is a single request line followed by reply
 * lines read until a terminator.
 */
public class NonRootMessageHandler implements Runnable {

	private String reqUser="";
	
	/*
	 * Creates a wrap file by calling tfaosutils.pl export2wrapfile.
	 * Returns 1 if the script reported an ERROR, otherwise 0.
	 */
	private int createWrapFile(String wrapInputFile, String wrapOutputFile, String tag){
		
	    int error_in_wraf=0;
	    BufferedReader stdError = null;
		   try{
		
			String[] cmdArray = new String[] {
					Properties.getPerlPath(),
					Properties.tfaHome + File.separator + "bin" + File.separator + "tfaosutils.pl",
					"export2wrapfile",
					wrapInputFile,
					wrapOutputFile,
					tag };
			String cmd = Properties.getPerlPath() + " " + Properties.tfaHome + File.separator + "bin" + File.separator + "tfaosutils.pl export2wrapfile " + wrapInputFile + " " + wrapOutputFile + " " + tag ;
			TFACLogger.logger.debug("NonRootMessageHandler : Command : "+cmd);		   
		    // The array form is what runs, so paths containing spaces stay single arguments. cmd
		    // above is built only for the log.
		    Process perl = Runtime.getRuntime().exec( cmdArray ); 
		    stdError = new BufferedReader( new InputStreamReader( perl.getInputStream() ));
		    String s;
		    // Only the script's standard output is read. Once a line containing ERROR is seen,
		    // every later line is logged at info level so the context of the error is kept.
		    while (( s = stdError.readLine() ) != null) { 
		        if (error_in_wraf == 1)
		                 TFACLogger.logger.info(s);
		        else
		                 TFACLogger.logger.debug("NonRootMessageHandler : LINE : "+s);
		
		        if (s.contains("ERROR")){
		                 TFACLogger.logger.info("NonRootMessageHandler : "+s);
		                 error_in_wraf=1;
		        }
			  }
		   } catch (Exception e) {
			   TFACLogger.logger.info("NonRootMessageHandler : Exception in createWrapFile "+e.getMessage());
		}finally{
			try{
				if(null != stdError)stdError.close();
			}catch(IOException e){
				TFACLogger.logger.error("NonRootMessageHandler : Exception in createWrapFile while closing resources: "+e.getMessage());
			}
		}
		// If exec or reading fails before any ERROR line, 0 is still returned.
		return error_in_wraf;
	}
	
	private String getKey(String key, String stdoutFile){
		
		BufferedReader br = null;
		String line = null;
		String retVal = null;
		try {
			br = new BufferedReader(new FileReader(stdoutFile));
			while ((line = br.readLine()) != null) {
				// Prefix match: a key "A" also matches a line "AB=1". Only the text between the
				// first and second '=' is returned, e.g. "A=b=c" yields "b".
				if (line.startsWith(key)) {
					retVal = line.split("=")[1];
					break;
				}
			}
			br.close();
			br = null;
		} catch (FileNotFoundException e) {
			TFACLogger.logger.debug("NonRootMessageHandler : File "+stdoutFile +" not found");
			e.printStackTrace();
		} catch (IOException e) {
			TFACLogger.logger.debug("NonRootMessageHandler : IOException in getKey call");
			e.printStackTrace();
		}finally{
			try{
				if(null!=br)br.close();
			}catch(IOException e){
				TFACLogger.logger.error("NonRootMessageHandler : Exception in getKey while closing resources: "+e.getMessage());
			}
		}
		return retVal;
	}
	
	private boolean isSymbolicLink(File file) {
		boolean ans = false;
		 try {
		      // Any difference between the absolute and the canonical path counts, including "."
		      // or ".." segments, not only links.
		      ans = !file.getAbsoluteFile().equals(file.getCanonicalFile());
		    } catch(Exception e) {
		      TFACLogger.logger.info("Exception in isSymbolicLink() : "+e.getMessage());
		      // if the path cannot be resolved, pretend it is a symbolic link
		      ans = true;
		    }
		return ans;
	}
	
	private void stopProducer(PrintWriter out){
		// Stop the file monitor.
			try {
				int threads = RGlobal.activeThreads.size();
				TFACLogger.logger.info("No of activeThreads befroe stop="+threads);
				FileMonitor15.monitor.stop();
			}catch ( Exception e ){
				e.printStackTrace(System.out);
			}	
	}
	
	private String sendCollectorFile(PrintWriter out, String collectorTfaReq) {
		SSLSocket smSocket = null;
		String currentNode = (new Host()).getHostname().trim();
		EntityCursor<TFAHost> tfaHosts = null;
		String nodeName = null;
		String removeStoreLoc = Properties.trustStore;
		String keyStorePassword = Properties.trustStorePassword;
		BufferedReader fromServer = null;
		String resdir = "";
		String msg = "SUCCESS";
		PrintWriter shToServer = null;
		CursorConfig mycursor = new CursorConfig() ;
		// Read-uncommitted lets the host scan run without waiting on locks held by writers, at the
		// cost of possibly seeing uncommitted host rows.
		mycursor.setReadUncommitted(true); 
		try {	
			tfaHosts = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class).entities(null, mycursor);
			Iterator<TFAHost> hostItrator = tfaHosts.iterator();
			while( hostItrator.hasNext() ){
				TFAHost tfaHost = hostItrator.next();
				nodeName = tfaHost.getHostname();
				
				
				if(!nodeName.equalsIgnoreCase(currentNode)){
					
					TFACLogger.logger.debug("Making Socket connection to :" + nodeName);
					smSocket = SocketManager.getSecureSocketConnection(nodeName.trim(), Global.getSocketPort(), removeStoreLoc, keyStorePassword);
					if(smSocket == null){
					    // An unreachable node is reported to the caller and skipped; it does not
					    // stop the transfer to the remaining nodes.
					    out.println("MessageHandler : Connection refused! "+nodeName);
					    continue;
					}
	
					OutputStream os = smSocket.getOutputStream();
					shToServer = new PrintWriter(os, true);
					fromServer = new BufferedReader(new InputStreamReader(smSocket.getInputStream()));
					String srcSharedFile = collectorTfaReq;
					File fn = new File (srcSharedFile)  ;
					// The header is one colon-separated line: sender, "transferfile", path, byte
					// length, then "TFAR_" plus the trimmed requesting user. With an empty reqUser
					// the last field is just "TFAR_". Length 0 is sent if the file does not exist.
					// Opening the file a few lines down then throws, and that ends the whole loop.
					String request = currentNode + ":" + "transferfile" + ":" + srcSharedFile+":"+fn.length()+":"+"TFAR_"+reqUser.trim() ;
					
					TFACLogger.logger.debug("Request to R:" + request);
					shToServer.println(request);
					os.flush();
	
					String resp;
					// Waits for the readiness token before streaming raw bytes. If the peer closes
					// the stream first, the loop ends and the bytes are still written.
					while((resp = fromServer.readLine()) != null) {
						if (resp.equals("READY_TO_RECIVE_FILE")) {
							break;
						}
					}
	
					File file = new File(srcSharedFile);
					byte[] buffer = new byte[8192];
					FileInputStream fis;
					fis = new FileInputStream(file);
					int totalBytesRead = 0;
					int bytesRead;
					while ((bytesRead = fis.read(buffer)) != -1) {
						os.write(buffer, 0, bytesRead);
						os.flush();
						totalBytesRead += bytesRead;
					}
					fis.close();
					TFACLogger.logger.debug("Total Written to Socket : "+totalBytesRead);
					// Any reply other than SUCCESS is only logged. End of stream also ends the
					// wait, so a node that never confirms is not told apart from one that did.
					while ((resp = fromServer.readLine()) != null) {
						TFACLogger.logger.debug("Msg from R is "+resp);
						if (resp.equals("SUCCESS")) {
							break;
						} else {
							TFACLogger.logger.debug("Msg from R is "+resp);
						}
					}
	
					fromServer.close();
					fromServer=null;
	
					if(!smSocket.isClosed()) {
						smSocket.close();
					}
				}
			}
		}catch(UnknownHostException e){
			TFACLogger.logger.info("NonRootMessageHandler : Don't know about host: " + nodeName);
		} catch (IOException e) {
			TFACLogger.logger.info("NonRootMessageHandler : Couldn't get I/O for the connection to Host : " + nodeName);
			TFACLogger.logger.error("NonRootMessageHandler : IOException in sendCollectorFile");
		} finally{
			try{
				if (null != fromServer) fromServer.close();
				if (null != tfaHosts) tfaHosts.close();
			}catch(Exception e){
				TFACLogger.logger.error("NonRootMessageHandler : Exception while closing the cursor in sendCollectorFile");
			}
		}	
		// msg is never reassigned, so SUCCESS is returned even when nodes were skipped or an I/O
		// error cut the loop short.
		return msg;
	}

	public HashMap<String, Integer> getAllReceiverPorts(int defPort) {
		PrintWriter shToServer = null;
		BufferedReader fromServer = null;
		SSLSocket smSocket = null;
		String nodeName = null;
		String currentNode = (new Host()).getHostname().trim();
		EntityCursor<TFAHost> tfaHosts = null;
		CursorConfig mycursor = new CursorConfig() ;
		mycursor.setReadUncommitted(true); 
		String request = currentNode+":"+ "printreceiverport"+":"+currentNode;
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		try {
			tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,mycursor);
			Iterator<TFAHost> hostItrator = tfaHosts.iterator();
			while (hostItrator.hasNext()) {
				TFAHost tfaHost = hostItrator.next();
				nodeName = tfaHost.getHostname().trim();
				TFACLogger.logger.debug("getAllReceiverPorts: NodeName="+nodeName);
				if (nodeName.equalsIgnoreCase(currentNode)) {
					 // The local node gets defPort without a network round trip. Remote nodes that
					 // cannot be reached are simply absent from the map.
					 map.put(nodeName, defPort);
					 continue;
				}
				
				TFACLogger.logger.debug("getAllReceiverPorts: Make socket con to: "+nodeName);
				String removeStoreLoc = Properties.trustStore;
				String keyStorePassword = Properties.trustStorePassword;
				smSocket = SocketManager.getSecureSocketConnection(nodeName, Global.getSocketPort(),
						removeStoreLoc, keyStorePassword);
				if (null == smSocket) {
					TFACLogger.logger.debug("getAllReceiverPorts: Make socket con toi failed: "+nodeName);
					continue;
				}
				// Connected. Establish the socket streams for the server conversation.
				shToServer = new PrintWriter(smSocket.getOutputStream(), true);
				shToServer.println(request);
				fromServer = new BufferedReader(new InputStreamReader(smSocket.getInputStream()));
				String server_output;
				while ((server_output = fromServer.readLine()) != null) {
					if ( server_output.equals("DONE")) {
						break;
					} else if ( server_output.contains("PORT")) {
						 String msg = server_output.trim() ;
						 String[] vals = msg.split(":");
						 TFACLogger.logger.debug("getAllReceiverPorts: NodeName="+msg);
						 // The port is the second colon field, e.g. "PORT:5001" maps the node to
						 // 5001. If several PORT lines arrive, the last one wins.
						 map.put(nodeName, Integer.parseInt(vals[1].trim()));						 
					} else  {
					     // may be error message; stop reading from this node
						 TFACLogger.logger.info("Unexpected reply received from server: "+server_output);
						 break;
					}
				}
					
				fromServer.close();
				fromServer=null;
								
				 //close the socket connection
				 if(!smSocket.isClosed()) {smSocket.close();}
						
			}
		} catch (UnknownHostException e) {
			TFACLogger.logger.info("Don't know about host: " + nodeName);
		} catch (IOException e) {
			TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + nodeName);
			e.printStackTrace();
		}finally {
			try {
				tfaHosts.close();
				if (null != fromServer)
					fromServer.close();
			} catch (Exception e) {
				TFACLogger.logger.error("ReceiverMessageHandler : Exception in getAllReceiverPorts while closing resources: "
						+ e.getMessage());
			}
		}
		return map;
	}
	
	public String updateActions(List<Action> actions){
		String taskArgs = "NONE";
		if(actions.size()>0){
			try {
				Iterator<Action> iterator = actions.iterator();
				while(iterator.hasNext()) {
					Action action = iterator.next();
					TFACLogger.logger.debug("processing action:"+action.getActionName()+":"+action.getActionStatus());
					// taskArgs is overwritten per action, so the result is the request args of the
					// last action reached. It is "NONE" only for an empty list.
					taskArgs =  action.getActionRequestArgs();
					action.setActionComplete();
					action.store();
					
				}
			} catch (Exception e) {
				//swallow the exception, return the args collected so far
			}
		}
		TFACLogger.logger.debug("returning:"+taskArgs);
		return taskArgs;	
	}
	
	public String getGridOwner(){
		
		String configFile = Properties.crsHome+File.separator+"crs"+File.separator+"install"+File.separator+"crsconfig_params";
		String retValue = "-1";
		File fconfigFile = new File(configFile);
		
		try {
			if ( fconfigFile.exists() ) {
				BufferedReader br = new BufferedReader(new FileReader(fconfigFile));
				String hostLine = null;
				
				while ((hostLine = br.readLine()) != null) {
					if ( hostLine.matches("^ORACLE_OWNER=(.*)$")){
						
						// A bare "ORACLE_OWNER=" line makes the split one element long. The index
						// error is caught below and "-1" is returned, the same as a missing file
						// or missing line.
						retValue = hostLine.split("=")[1];
						break;
					}
				}
			}
		} catch (FileNotFoundException e) {
			TFACLogger.logger.info("FileNotFoundException encountered" + e.getMessage());
			e.printStackTrace();
		} catch (IOException e){
			TFACLogger.logger.info("IOException encountered" + e.getMessage());
			e.printStackTrace();
		} catch (Exception e){
			TFACLogger.logger.info("Exception encountered" + e.getMessage());
			e.printStackTrace();
		}

		return retValue;
		
	}
	
	private void setConfigInAllNodes(PrintWriter out, String configOptsArg) {
		SSLSocket smSocket = null;
		String currentNode = (new Host()).getHostname().trim();
		EntityCursor<TFAHost> tfaHosts = null;
		String nodeName = null;
		String removeStoreLoc = Properties.trustStore;
		String keyStorePassword = Properties.trustStorePassword;
		BufferedReader fromServer = null;
		CursorConfig mycursor = new CursorConfig() ;
		mycursor.setReadUncommitted(true);
		
		try {	
			tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, mycursor);
			String request = currentNode+":"+"setconfig"+":"+configOptsArg;
			
			Iterator<TFAHost> hostItrator = tfaHosts.iterator();
			while( hostItrator.hasNext() ){
				TFAHost tfaHost = hostItrator.next();
				nodeName = tfaHost.getHostname();				
				// The local node is not sent the request; only remote nodes receive setconfig.
				if(!nodeName.equalsIgnoreCase(currentNode)){
					TFACLogger.logger.debug("Making Socket connection to :" + nodeName);
					smSocket = SocketManager.getSecureSocketConnection(nodeName.trim(), Global.getSocketPort(), removeStoreLoc, keyStorePassword);
					if(smSocket == null){
					    out.println("Connection refused!"+nodeName);
					    continue;
					}
	
					PrintWriter shToServer;
					shToServer = new PrintWriter(smSocket.getOutputStream(), true);
					shToServer.println(request);					
					fromServer = new BufferedReader(new InputStreamReader(smSocket.getInputStream()));
					String server_output;
					while ((server_output = fromServer.readLine()) != null) {						
						if (server_output.equals("DONE")) {
							break;
						} else {
							// Every remote reply line up to DONE is echoed to the caller's writer
							// unchanged.
							out.println(server_output);
						}
					}				
					fromServer.close();
					fromServer=null;
					if(!smSocket.isClosed()) {
						smSocket.close();
					}
				}
			}
		}catch(UnknownHostException e){
			TFACLogger.logger.info("Don't know about host: " + nodeName);
		} catch (IOException e) {
			TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + nodeName);
			TFACLogger.logger.error("MessageHandler : IOException in setConfigInAllNodes");
		}finally {
			try {
				tfaHosts.close();
				if (null != fromServer)
					fromServer.close();
			} catch (Exception e) {
				TFACLogger.logger.error("MessageHandler : Exception in setConfigInAllNodes while closing resources: "
						+ e.getMessage());
			}
		}
	}
}
