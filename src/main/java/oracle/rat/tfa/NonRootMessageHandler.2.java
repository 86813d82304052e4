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
import java.util.Iterator;
import java.util.List;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Helpers that gather status, directories, config and inventory from TFA hosts, copy each host's
 * reply line by line into the caller's writer, and handle the local host in-process.
 */
public class NonRootMessageHandler implements Runnable {
	/**
	 * A null or missing file is ignored, and the delete result is not checked.
	 */
	private void checkAndRemoveFile(File file){
		if(file != null && file.exists()){
			try {
				file.delete();
			} catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/* 
	 * This function iterates through all the TFAMain nodes and checks for status.
	 * @param writer Print writer to write the status messages to the client
	 */
	private void checkTFAMainInAllNodes(PrintWriter writer) {
		SSLSocket recSocket = null;
		PrintWriter out = null;
		BufferedReader in = null;
		String hostname = null;
		String localhostname = new Host().getHostname().trim();
		EntityCursor<TFAHost> listHosts = null;		
		String truststore = Properties.trustStore;
		String truststorepass = Properties.trustStorePassword;
		BufferedReader reader = null;
		CursorConfig cc = new CursorConfig();
        // Read-uncommitted lets the host scan run without waiting on locks held by writers to the
        // TFAHost store.
        cc.setReadUncommitted(true);
		try {
			listHosts = DbManager
					.getInstance()
					.getAllEntities(
							oracle.rat.tfa.entity.TFAHost.class)
					.entities(null, cc);

			// The command is prefixed with this host's name, in the form
			// "<localhost>:checkTFAStatus:".
			String command = localhostname + ":checkTFAStatus:";
   	
			Iterator<TFAHost> itrListHosts = listHosts.iterator();
			while (itrListHosts.hasNext()) {
				TFAHost tfahost = itrListHosts.next();

				hostname = tfahost.getHostname();
				// The local host is skipped entirely. Only remote nodes are asked for their
				// status.
				if (!hostname.equalsIgnoreCase(localhostname)) {
					TFACLogger.logger.debug("Making Socket connection to :"+hostname);
					recSocket = SocketManager.getSecureSocketConnection(
							hostname.trim(), Global.getSocketPort(),truststore, truststorepass);
					if(recSocket == null){
						// An unreachable host still gets one line, in the form
						// "CheckFAIL!<host>!-", so the reader can tell it apart from a host that
						// answered.
						writer.println("CheckFAIL!" + hostname + "!-");
						continue;
					}

					// Autoflush is on, so println sends the command before the blocking read
					// below.
					out = new PrintWriter(recSocket.getOutputStream(), true);
					out.println(command);
				
					in = new BufferedReader(new InputStreamReader(recSocket.getInputStream()));

					String fromServer;
					// There is no end marker here, unlike the other fan-out methods, so this reads
					// until the remote side closes the stream. Every line, including status lines,
					// is passed through unchanged.
					while ((fromServer = in.readLine()) != null) {
						writer.println(fromServer);
					}
					in.close();
					in = null;
					// Closing the stream from a socket's getInputStream also closes the socket, so
					// the check keeps close from being called on a socket that is already shut.
					if(!recSocket.isClosed())
						recSocket.close();
				}
			}

		} catch (UnknownHostException e) {
			TFACLogger.logger.info("Don't know about host: "+hostname);
		} catch (IOException e) {
			TFACLogger.logger.info("Couldn't get I/O for the connection to Host : "+hostname);
			TFACLogger.logger.error("NonRootMessageHandler : IOException in checkTFAMainInAllNodes");
		} finally{
			try{
				if(null != in)
					in.close();
				listHosts.close();
			}catch(Exception ex){
				TFACLogger.logger.error("NonRootMessageHandler : Exception in checkTFAMainInAllNodes while closing resources: "+ex.getMessage());
			}
		}
	}
	
	/**
	 * Returns the last line of .pidfile, or null if the file is missing or empty. Read errors also
	 * leave null.
	 */
	private String getPidOfTFAMain(){
		String line = null;
		String pid = null;
		BufferedReader reader   = null;
		try {
			reader = new BufferedReader(new FileReader(Properties.internalDir + File.separator + ".pidfile"));
			// Only the final line is kept, because each line overwrites pid.
			while( (line=reader.readLine()) != null ) {
				TFACLogger.logger.debug("Inside getPidOfTFAMain: " + line);
				pid = line;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try{
				if(null != reader)
					reader.close();
			}catch (Exception ex) {
				TFACLogger.logger.error("NonRootMessageHandler : Exception in getPidOfTFAMain while closing resources: "+ex.getMessage());
			}
		}
		
		return pid;
	}
	
	/**
	 * The nodes value is "all" for every host in the TFAHost store, or a comma-separated list of
	 * host names.
	 */
	private void dumpDirectoriesInNodes(PrintWriter writer, String nodes, String starttime, String endtime, String component) {
		SSLSocket recSocket = null;
		PrintWriter out = null;
		BufferedReader in = null;
		String hostname = null;
		String localhostname = new Host().getHostname().trim();
		EntityCursor<TFAHost> listHosts = null;		
		String truststore = Properties.trustStore;
		String truststorepass = Properties.trustStorePassword;
		BufferedReader reader = null;
		CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);
		List<String> tfaNodeList = new ArrayList<String>();
		
		try {
			// read the host names if the nodes is not local
			if(!nodes.equals("") && !nodes.equals("local")){
				if(nodes.equals("all")){
					listHosts = DbManager
							.getInstance()
							.getAllEntities(
									oracle.rat.tfa.entity.TFAHost.class)
							.entities(null, cc);
					Iterator<TFAHost> itrListHosts = listHosts.iterator();
					while (itrListHosts.hasNext()) {
						TFAHost tfahost = itrListHosts.next();
						hostname = tfahost.getHostname().trim();
						tfaNodeList.add(hostname);
					}
				} else {
					// A value such as "n1, n2" becomes ["n1", "n2"]. A name equal to the local
					// host, ignoring case, is served in-process rather than over a socket.
					String[] nodeList = nodes.split(",");
					for(String node : nodeList){
						tfaNodeList.add(node.trim());
					}
				}
			}
			// The wire format is "<localhost>:printdirectories:<start>:<end>:<component>", so none
			// of these fields may contain ':'.
			String command = localhostname + ":printdirectories:" + starttime + ":" + endtime + ":" + component;
			Iterator<String> itrTFAList = tfaNodeList.iterator();
			while (itrTFAList.hasNext()) {
				hostname = itrTFAList.next();
				if (!hostname.equalsIgnoreCase(localhostname)) {
					TFACLogger.logger.debug("Making Socket connection to :"+hostname);
					recSocket = SocketManager.getSecureSocketConnection(
							hostname.trim(), Global.getSocketPort(),truststore, truststorepass);
					if(recSocket == null){
						writer.println("Connection refused!" + hostname);
						continue;
					}

					out = new PrintWriter(recSocket.getOutputStream(), true);
					out.println(command);
				
					in = new BufferedReader(new InputStreamReader(recSocket.getInputStream()));

					String fromServer;
					// A "DONE" line ends the reply and is not forwarded. End of stream also ends
					// it.
					while ((fromServer = in.readLine()) != null) {
						if(!fromServer.equals("DONE"))
							writer.println(fromServer);
						else
							break;
					}
					in.close();
					in = null;
					if(!recSocket.isClosed())
						recSocket.close();
				} else {
					TFADirectoryManager.dumpDirectories(writer, starttime, endtime, component);
				}
			}

		} catch (UnknownHostException e) {
			TFACLogger.logger.info("Don't know about host: "+hostname);
		} catch (IOException e) {
			TFACLogger.logger.info("Couldn't get I/O for the connection to Host : "+hostname);
			TFACLogger.logger.error("NonRootMessageHandler : IOException in dumpDirectoriesInNodes");
		} finally{
			try{
				if(null != in)
					in.close();
				if(listHosts != null)
					listHosts.close();
			}catch(Exception ex){
				TFACLogger.logger.error("NonRootMessageHandler : Exception in dumpDirectoriesInNodes while closing resources: "+ex.getMessage());
			}
		}
	}
	
	/**
	 * The name argument is passed unchanged to remote hosts and to ConfigManager.printConfig.
	 */
	private void dumpConfigInNodes(PrintWriter writer, String nodes, String name) {
		SSLSocket recSocket = null;
		PrintWriter out = null;
		BufferedReader in = null;
		String hostname = null;
		String localhostname = new Host().getHostname().trim();
		EntityCursor<TFAHost> listHosts = null;		
		String truststore = Properties.trustStore;
		String truststorepass = Properties.trustStorePassword;
		BufferedReader reader   = null;
		CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);
		List<String> tfaNodeList = new ArrayList<String>();	
		try {
			// read the host names if the nodes is not local
			if(!nodes.equals("") && !nodes.equalsIgnoreCase("local")){
				if(nodes.equalsIgnoreCase("all")){
					listHosts = DbManager
							.getInstance()
							.getAllEntities(
									oracle.rat.tfa.entity.TFAHost.class)
							.entities(null, cc);
					Iterator<TFAHost> itrListHosts = listHosts.iterator();
					while (itrListHosts.hasNext()) {
						TFAHost tfahost = itrListHosts.next();
						hostname = tfahost.getHostname().trim();
						tfaNodeList.add(hostname);
					}
				} else {
					String[] nodeList = nodes.split(",");
					for(String node : nodeList){
						tfaNodeList.add(node.trim());
					}
				}
			}
			// "node=local" makes each remote host print only its own config.
			String command = localhostname + ":printconfig:node=local~name=" + name;
			Iterator<String> itrTFAList = tfaNodeList.iterator();
			while (itrTFAList.hasNext()) {
				hostname = itrTFAList.next();
				if (!hostname.equalsIgnoreCase(localhostname)) {
					TFACLogger.logger.debug("Making Socket connection to :"+hostname);
					recSocket = SocketManager.getSecureSocketConnection(
							hostname.trim(), Global.getSocketPort(),truststore, truststorepass);
					if(recSocket == null){
						writer.println("Connection refused!" + hostname);
						continue;
					}

					out = new PrintWriter(recSocket.getOutputStream(), true);
					out.println(command);

					in = new BufferedReader(new InputStreamReader(recSocket.getInputStream()));

					String fromServer;
					while ((fromServer = in.readLine()) != null) {
						if(!fromServer.equals("DONE"))
							writer.println(fromServer);
						else
							break;
					}
					in.close();
					in = null;
					if(!recSocket.isClosed())
						recSocket.close();
				}else{
					ConfigManager.printConfig(writer, name);
				}
			}

		} catch (UnknownHostException e) {
			TFACLogger.logger.info("Don't know about host: "+hostname);
		} catch (IOException e) {
			TFACLogger.logger.info("Couldn't get I/O for the connection to Host : "+hostname);
			TFACLogger.logger.error("NonRootMessageHandler : IOException in dumpConfigInNodes");
		} finally{
			try{
				if(null != in)
					in.close();
				if(listHosts != null)
					listHosts.close();
			}catch(Exception ex){
				TFACLogger.logger.error("NonRootMessageHandler : Exception in dumpConfigInNodes while closing resources: "+ex.getMessage());
			}
		}		
	}
	
	private void dumpInventoryInNodes(PrintWriter writer, String nodes) {
		SSLSocket recSocket = null;
		PrintWriter out = null;
		BufferedReader in = null;
		String hostname = null;
		String localhostname = new Host().getHostname().trim();
		EntityCursor<TFAHost> listHosts = null;
		String truststore = Properties.trustStore;
		String truststorepass = Properties.trustStorePassword;
		BufferedReader reader   = null;
		CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);
		List<String> tfaNodeList = new ArrayList<String>();	
		try {
			// read the host names if the nodes is not local
			if(!nodes.equals("") && !nodes.equals("local")){
				if(nodes.equals("all")){
					listHosts = DbManager
							.getInstance()
							.getAllEntities(
									oracle.rat.tfa.entity.TFAHost.class)
							.entities(null, cc);
					Iterator<TFAHost> itrListHosts = listHosts.iterator();
					while (itrListHosts.hasNext()) {
						TFAHost tfahost = itrListHosts.next();
						hostname = tfahost.getHostname().trim();
						tfaNodeList.add(hostname);
					}
				} else {
					String[] nodeList = nodes.split(",");
					for(String node : nodeList){
						tfaNodeList.add(node.trim());
					}
				}
			}
			// The command carries no arguments. Each remote host answers with its own inventory,
			// ended by "DONE".
			String command = localhostname + ":printinventory";
			Iterator<String> itrTFAList = tfaNodeList.iterator();
			while (itrTFAList.hasNext()) {
				hostname = itrTFAList.next();
				if (!hostname.equalsIgnoreCase(localhostname)) {
					TFACLogger.logger.debug("Making Socket connection to :"+hostname);
					recSocket = SocketManager.getSecureSocketConnection(
							hostname.trim(), Global.getSocketPort(),truststore, truststorepass);
					if(recSocket == null){
						writer.println("Connection refused!" + hostname);
						continue;
					}

					out = new PrintWriter(recSocket.getOutputStream(), true);
					out.println(command);

					in = new BufferedReader(new InputStreamReader(recSocket.getInputStream()));

					String fromServer;
					while ((fromServer = in.readLine()) != null) {
						if(!fromServer.equals("DONE"))
							writer.println(fromServer);
						else
							break;
					}
					in.close();
					in = null;
					if(!recSocket.isClosed())
						recSocket.close();
				}else{
					TFAInventoryManager.printInventory(writer);
				}
			}
		} catch (UnknownHostException e) {
			TFACLogger.logger.info("Don't know about host: "+hostname);
		} catch (IOException e) {
			TFACLogger.logger.info("Couldn't get I/O for the connection to Host : "+hostname);
			TFACLogger.logger.error("NonRootMessageHandler : IOException in dumpInventoryInNodes");
		} finally{
			try{
				if(null != in)
					in.close();
				if(null != listHosts)
					listHosts.close();
			}catch(Exception ex){
				TFACLogger.logger.error("NonRootMessageHandler : Exception in dumpInventoryInNodes while closing resources: "+ex.getMessage());
			}
		}
		// This runs after the node loop, even if that loop stopped on an I/O error. Cells are only
		// reported when every node was requested.
		if(nodes.equals("all")){
			String line = null;
			BufferedReader cellReader = null;
			List<String> cellList = new ArrayList<String>();
			String cellsfile = Properties.internalDir + File.separator + "cellnames.txt";
			if(new File(cellsfile).exists()){
				try{
					cellReader = new BufferedReader(new FileReader(cellsfile));
					// cellnames.txt holds one cell name per line, trimmed. For cell "c1" the
					// inventory is read from <inventoryDir>/inventory_c1.xml, and cells with no
					// such file are skipped.
					while((line=cellReader.readLine()) != null){
						cellList.add(line.trim());
					}
					cellReader.close();
					cellReader = null;
					if(cellList.size()>0){
						TFACLogger.logger.debug("No of cells : "+cellList.size());
						for(String cell : cellList){
							File inventoryfile = new File(Properties.inventoryDir + File.separator + "inventory_"+cell+".xml");
							if(inventoryfile.exists()){
								TFACLogger.logger.debug("Inventory File exists : "+Properties.inventoryDir + File.separator + "inventory_"+cell+".xml");
								CreateFileEntitiesFromXml xmlReader = new CreateFileEntitiesFromXml(Properties.inventoryDir + File.separator + "inventory_"+cell+".xml");
								for(FileEntity file : xmlReader.getFileEntities()){
									file.printFileDetails(writer, cell);
								}
							}
						}
					}
				}catch (FileNotFoundException e) {
					TFACLogger.logger.error("NonRootMessageHandler : FileNotFoundException encountered in dumpInventoryInNodes");
				} catch (IOException e) {
					TFACLogger.logger.error("NonRootMessageHandler : IOException encountered in dumpInventoryInNodes");
				}finally{
					try {
						if(null != cellReader)
							cellReader.close();
					} catch (IOException e) {
						TFACLogger.logger.error("NonRootMessageHandler : Exception in dumpInventoryInNodes while closing resources: "+e.getMessage());
					}
				}
			}
		}
	}
}
