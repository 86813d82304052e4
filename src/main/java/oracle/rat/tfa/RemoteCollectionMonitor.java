/*
 * Watches a multi-node diagnostic collection from the host that started it, until every other node
 * has reported back or been given up on. run() polls the shared per-collection queue in
 * Global.remoteColMessages every ten seconds. A "donebuildingremotezip" message triggers
 * doTransfer, which pulls the main zip, any extra zips, the info text file and the log over one
 * SSL socket and then asks the remote to delete them. "Zip"/"Total" lines build up a per-host
 * summary, and "Completed"/"Failed" lines finish a node and forward that summary to messageQueue.
 * When no message is waiting, each pending node is asked whether the collection is still running,
 * and unreachable or stopped nodes are dropped with a failure message.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Runs on its own thread; the caller reads progress from messageQueue and, afterwards, from
 * getRemoteSummary().
 */
public class RemoteCollectionMonitor implements Runnable {

	private String collectionId;

	/**
	 * Outgoing status lines, normally "<replacement host name>!<text>", plus one bare failure line
	 * if the monitor itself dies.
	 */
	private LinkedBlockingQueue<String> messageQueue;

	/**
	 * Hostnames still pending; the loop in run() lasts while this set is non-empty. With the
	 * no-argument constructor it stays empty, so run() skips the loop entirely.
	 */
	private Set<String> nodes = new HashSet<String>();

	private String tracefac = "COLLECT";

	/**
	 * Per-host text joined with '!': the last word of each "Zip"/"Total" line, then the final
	 * status, e.g. "12!30!Completed".
	 */
	private Map<String,String> remoteSummary = new HashMap<String,String>();

	public RemoteCollectionMonitor(){

	}

	public RemoteCollectionMonitor(String collectionId, LinkedBlockingQueue<String> messageQueue, Set<String> nodes) {
		super();
		this.collectionId = collectionId;
		this.messageQueue = messageQueue;
		// A copy: the caller still reads its own set after this thread removes this host.
		this.nodes = new HashSet<String>(nodes);
	}

	public String getCollectionId() {
		return collectionId;
	}

	public void setMessageQueue(LinkedBlockingQueue<String> messageQueue) {
		this.messageQueue = messageQueue;
	}

	public LinkedBlockingQueue<String> getMessageQueue() {
		return messageQueue;
	}

	public Map<String,String> getRemoteSummary() {
		return remoteSummary;
	}

	@Override
	public void run() {
		String remote = null; 
		// The local host never reports to itself, so it is dropped first; the set entry must equal
		// the trimmed local hostname exactly for this to remove it.
		nodes.remove((new Host()).getHostname().trim()); // remove self from collection

		TFACLogger.collectionlogger.debug("remoteColMessages Hash size - " + Global.remoteColMessages.size());

		// Each pass handles at most one message after a ten-second sleep, so n queued messages
		// take at least 10n seconds to drain.
		while (nodes.size() > 0) { // while remote refs have not returned
			try {
				Thread.sleep(10000); 
				String msg = null;

				// first check for a message from a remote collection

				if (Global.remoteColMessages.containsKey(collectionId)) {
					TFACLogger.collectionlogger.debug("Start Queue Size : " + Global.remoteColMessages.get(collectionId).size());		
					// poll() does not block and returns null on an empty queue, which sends this
					// pass to the liveness probe below.
					msg = Global.remoteColMessages.get(collectionId).poll();
				}

				if (msg != null) {
					TFACLogger.collectionlogger.debug("RemoteCollectionMonitor: Remote message - " + msg);

					// Expected form is "collectionId:hostname:text". Only the first three
					// colon-separated fields are read, so any text after a third colon is dropped.
					// A message with fewer fields throws, the outer catch ends the whole monitor.
					String[] msgParts = msg.split(":");

					String collectionId = msgParts[0].trim();
					String hostname = msgParts[1].trim();
					String message = msgParts[2].trim();

					// This replacement name prefixes every line forwarded for this host.
					String newMessage = StringUtil.getReplacementFor(hostname);

					if (message.startsWith("donebuildingremotezip")) {
						// Space-separated fields after the keyword: uuid, zip size, info length,
						// log length, remote file name and repository subdirectory, then an
						// optional extra-zip count and lengths. "donebuildingremotezip u 5000 120
						// 300 n d 2 700 800" gives additionalZipCounter 2 and zipLength
						// ["700","800"].
						String[] details = message.split(" ");
						String uuid = details[1];
						String remoteZipSize = details[2];
						String remoteInfoLength = details[3];
						String remoteLogLength = details[4];
						String remoteFileName = details[5];
						String tfaForZip = details[6];

						// Optional trailing fields: count of additional zips followed by their lengths
						String additionalZipFile = "";
						int additionalZipCounter = 0;
						String zipLength[] = null;
						if (details.length > 7) {
							additionalZipFile = details[7];
							// A non-numeric count throws NumberFormatException, which the outer
							// catch turns into the end of monitoring.
							additionalZipCounter = new Integer(additionalZipFile);
							zipLength = new String[additionalZipCounter];
							int k = 8;
							for (int j = 0; j < additionalZipCounter; j++) {
								zipLength[j] = details[k];
								k++;
							}
							TFACLogger.collectionlogger.debug("additionalZipCounter: " + additionalZipCounter);
							TFACLogger.collectionlogger.debug("zipLength: " + Arrays.asList(zipLength));

						}

						// The transfer target comes from the ZipEntity found by uuid, not from the
						// message's hostname field.
						ZipEntity zipEntity = ZipEntity.getZipForUUID(uuid);

						remote = zipEntity.getHostname();
						String fileName = zipEntity.getFileNameShort();

						String repository = RepositoryManager.getInstance().getDirectory();

						String localFullZipPath = repository + File.separator + tfaForZip + File.separator + fileName;

						File localZipFile = new File(localFullZipPath);

						if (localZipFile.exists()) {
							TFACLogger.collectionlogger.info(localFullZipPath + " already exists in repository. Not copying from " + remote);
							// The node stays pending until its Completed or Failed message.
							continue;
						}

						TFACLogger.collectionlogger.info("Making a request to " + remote + " to transfer " + localFullZipPath);

						if (RepositoryManager.getInstance().isRepositoryOpen()) {
							try {
								// On success the node is not removed; it stays pending until its
								// own "Completed" or "Failed" line arrives.
								doTransfer(remote,fileName,remoteZipSize,remoteInfoLength,tfaForZip,remoteFileName,remoteLogLength,additionalZipCounter,zipLength);
							} catch (Exception e) {
								e.printStackTrace();
								messageQueue.put(newMessage + "!Failed to transfer zip");
								// Removal uses the message's hostname, which need not equal
								// remote.
								nodes.remove(hostname); // remove the remote from list of pending references
							}
						} else {
							// The node stays pending here, so the loop keeps waiting for its final
							// status.
							messageQueue.put(newMessage + "!Failed. Repository is full and closed in inititaing host");
							TFACLogger.collectionlogger.info("The Repository is full and closed.");
						}

					} else {
						// Only the last space-separated word is kept: "Zip size 12" then "Total
						// time 30" leave "12!30" for that host.
						if (message.startsWith("Zip") || message.startsWith("Total")) {
							String[] parts = message.split(" ");
							String summary = remoteSummary.get(hostname);

							if (summary == null || summary.equals("")) {
								summary = parts[parts.length - 1];
							} else {
								summary += "!" + parts[parts.length - 1];
							}
							TFACLogger.collectionlogger.debug("RemoteMonitor Summary1: " + summary);
							remoteSummary.put(hostname, summary);
							continue;
						} else if (message.startsWith("Failed") || message.equals("Completed")) {

							nodes.remove(hostname); // remove the remote from list of pending references

							TFACLogger.collectionlogger.debug("RemoteMonitor: " + nodes);

							String summary = remoteSummary.get(hostname);

							if (summary == null || summary.equals("")) {
								summary = message;
							} else {
								summary += "!" + message;
							}

							remoteSummary.put(hostname, summary);

							TFACLogger.collectionlogger.debug("RemoteMonitor Summary2: " + summary);

							// The whole accumulated summary is forwarded, e.g.
							// "<host>!12!30!Completed".
							messageQueue.put(newMessage + "!" + summary);

						} else {
							// Any other message text is ignored.
							continue;
						}
					}
				} else {
					// no message from remote lets see if the remote collection is running.
					// in case remote collection has died.

					String truststore = Properties.trustStore;
					String password = Properties.trustStorePassword;
					String response = null;
					SSLSocket commsSocket = null;

					// Probes every pending node; removal goes through the iterator so the set can
					// shrink during the walk.
					Iterator<String> nodeIterator = nodes.iterator();

					while (nodeIterator.hasNext()) {
						String remNode = nodeIterator.next();
						String shortHostname = StringUtil.getReplacementFor(remNode);
						try {
							commsSocket = SocketManager.getSecureSocketConnection(remNode.trim(),
									Global.getSocketPort(), truststore, password);

							if (commsSocket == null) {
								TFACLogger.collectionlogger.info("RemoteMonitor " + remNode + ":Failed Collection");
								// Comms failed with remote node
								messageQueue.put(shortHostname + "!Failed Collection");
								nodeIterator.remove();
								continue;
							}

							PrintWriter out = new PrintWriter(commsSocket.getOutputStream(), true);
							// Request form is "<localhost>:isCollectionRunning:<collectionId>".
							// The one-line reply is parsed with Boolean.parseBoolean, so anything
							// but "true" (any case) counts as stopped. A null reply throws at
							// trim() and is reported as a connection failure.
							out.println((new Host()).getHostname().trim() + ":isCollectionRunning:" + collectionId);

							BufferedReader in = new BufferedReader(
									new InputStreamReader(commsSocket.getInputStream()));
							response = in.readLine();

							boolean collectionRunning = Boolean.parseBoolean(response.trim());

							TFACLogger.collectionlogger.debug("RemoteMonitor " + remNode + ": Collection " + collectionId
									+ " running status : " + response + " " + collectionRunning);

							if (collectionRunning == false) {
								TFACLogger.collectionlogger.info("RemoteMonitor " + remNode + ":Failed RemoteRunning check");
								messageQueue.put(shortHostname + "!Failed Collection");
								nodeIterator.remove();	
							}		
						} catch (Exception e) {
							TFACLogger.collectionlogger.info("RemoteMonitor " + remNode + ":Failed RemoteRunning check");
							messageQueue.put(shortHostname + "!Failed Unable to connect to Node " + shortHostname);
							nodeIterator.remove();
						} finally {
							// Runs on every path, so each probe socket is closed before the next
							// node is tried.
							if (commsSocket != null) {
								try {
									commsSocket.close();
								} catch (IOException e2) {
									TFACLogger.collectionlogger.debug("RemoteMonitor " + remNode + ": unable to close socket");
								}
							}
						}
					}
					continue;		
				}
			} catch (Exception e) {
				TFACLogger.collectionlogger.error("RemoteCollectionMonitor: Failed to monitor remote collections status");
				e.printStackTrace();
				try {
					messageQueue.put("Failed Exception in remote collection monitor");
				} catch (Exception e1) {
					TFACLogger.collectionlogger.error("RemoteCollectionMonitor: Failed to add fail message to messageQueue");
				}
				break;
			}				
		}

		try {
			// Drops the per-collection queue so later messages for this id are no longer kept in
			// the shared map.
			if (Global.remoteColMessages.containsKey(collectionId)){
				Global.remoteColMessages.remove(collectionId);
			}
		} catch (Exception e) {
			TFACLogger.collectionlogger.info("RemoteCollectionMonitor: Failed to remove queue from Hash");
		}

		TFACLogger.collectionlogger.debug("Closing TFA RemoteMonitor Thread...");
	}

	/**
	 * Every file comes through the same socket input stream, so the request order here must match
	 * the order the remote writes them: main zip, extra zips, info text, log, then the console-log
	 * and folder deletes. Each readRemoteFile stops at the byte length taken from the message. A
	 * null socket returns without throwing, so run() treats it as success.
	 */
	@SuppressWarnings("resource")
	private void doTransfer(String tfaHost, String fileName, String remoteZipSize,String infoSize, String tfaForZip,String remoteFileName,String remoteLogSize,int additionalZipCounter, String zipLength[]) throws Exception {

		String localhost = (new Host()).getHostname();
		String repository = RepositoryManager.getInstance().getDirectory();

		String sourceFile;
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);

		// Make all remote calls via SSL Enabled Sockets

		String truststore = Properties.trustStore;
		String password = Properties.trustStorePassword;
		// The remote version decides the request format below: names and directory for versions
		// starting with "12.1", kind and collection id otherwise.
		String tfaVersion = Properties.getRemoteTFAVersion(tfaHost);

		TFACLogger.collectionlogger.debug("TFA Version on " + tfaHost + " : " + tfaVersion);

		SSLSocket commsSocket = SocketManager.getSecureSocketConnection(tfaHost.trim(),
				Global.getSocketPort(), truststore, password);

		if (commsSocket == null) {
			TFACLogger.collectionlogger.debug("Unable to connect to " + tfaHost);
		} else {

			TFACLogger.collectionlogger.debug("I AM :: " + localhost + " TFAHOST is : " + tfaHost);

			String additionalZipFile[]=null;

			// Names of the additional zip files: <name>_1.zip, <name>_2.zip, ...

			if(additionalZipCounter > 0){

				additionalZipFile = new String [additionalZipCounter];

				for(int w=0; w<additionalZipCounter; w++){
					// replace() strips every ".zip" occurrence; for "c.zip" the extras become
					// "c_1.zip" and "c_2.zip".
					String zipname = fileName.replace(".zip", "");
					additionalZipFile[w]=zipname+"_"+(w+1)+".zip";

				}

			}

			TFACLogger.collectionlogger.debug("Making Socket connection to :" + tfaHost);

			PrintWriter out = new PrintWriter(
					commsSocket.getOutputStream(), true);

			InputStream in = commsSocket.getInputStream();

			String remoterequest = localhost + ":" + "doziptransfer:";	

			// Need to ensure compatibility with different versions of TFA. Ensure
			// this works with TFA 12.1 and earlier versions.


			if (tfaVersion.startsWith("12.1")) {
				remoterequest += fileName + ":" + tfaForZip;
			} else {
				remoterequest += "zip:" + collectionId;
			}

			TFACLogger.collectionlogger.debug("remoterequest : " + remoterequest);
			TFACLogger.collectionlogger.debug("fileName to be transferred : " + fileName + ":" + remoteZipSize);
			out.println(remoterequest);

			sourceFile = repository + File.separator + tfaForZip
					+ File.separator + fileName;
			// Throws before the file is created if the path resolves outside the repository; run()
			// then reports "Failed to transfer zip" and drops the node.
			checkInRepository(repository, sourceFile);

			FileOutputStream output = new FileOutputStream(sourceFile);

			BufferedOutputStream bufOut = new BufferedOutputStream(output);

			TFACLogger.collectionlogger.debug("Reading from socket input stream of " + tfaHost + " TO "
					+ sourceFile);

			// The delete request goes out only after the whole file has been read, so the remote
			// is never told to delete before the transfer completes.
			readRemoteFile(in, remoteZipSize, bufOut);
			doRemoteFileDelete(out, localhost, fileName, tfaForZip);

			// Loop for transferring additional zip files

			if ((additionalZipCounter) > 0){
				int x=0;
				for(String zipNames : additionalZipFile){

					String remoterequestExtra = localhost + ":" + "doziptransfer:";
					// Extras are requested by zero-based index while local names are one-based:
					// index 0 is saved as "<name>_1.zip".
					remoterequestExtra += "extrazip:" + collectionId + ":" + x;

					TFACLogger.collectionlogger.debug("remoterequest : " + remoterequestExtra);
					TFACLogger.collectionlogger.debug("fileName to be transferred : " + zipNames + ":" + zipLength[x]);
					out.println(remoterequestExtra);


					sourceFile = repository + File.separator + tfaForZip
							+ File.separator + zipNames;
					checkInRepository(repository, sourceFile);

					FileOutputStream outPacc = new FileOutputStream(sourceFile);

					BufferedOutputStream bufOutPacc = new BufferedOutputStream(outPacc);

					TFACLogger.collectionlogger.debug("Reading from socket input stream of " + tfaHost + " TO "
							+ sourceFile);

					// Read from the input stream in blocks of 8K bytes

					readRemoteFile(in, zipLength[x], bufOutPacc);

					// Remote delete!

					doRemoteFileDelete(out, localhost, zipNames, tfaForZip);
					x++;
				}
			}

			String remoteRequestForInfoFileTransfer = localhost + ":"
					+ "doziptransfer:";

			// .. Ensure compatibility with TFA 12.1

			String tfaInfoFile = fileName + ".txt";

			if (tfaVersion.startsWith("12.1")) {
				remoteRequestForInfoFileTransfer += tfaInfoFile + ":"
						+ tfaForZip;
			} else {
				remoteRequestForInfoFileTransfer += "ziptxt:" + collectionId;
			}

			TFACLogger.collectionlogger.debug("fileName to be transferred : " + tfaInfoFile + ":" + infoSize);
			TFACLogger.collectionlogger.debug("remoteRequestForInfoFileTransfer : "
					+ remoteRequestForInfoFileTransfer);
			out.println(remoteRequestForInfoFileTransfer);

			String sourceFileInfo = repository + File.separator + tfaForZip
					+ File.separator + tfaInfoFile;
			checkInRepository(repository, sourceFileInfo);

			FileOutputStream outInfo = new FileOutputStream(sourceFileInfo);

			BufferedOutputStream bufOutInfo = new BufferedOutputStream(outInfo);

			TFACLogger.collectionlogger.debug("Reading from socket input stream of " + tfaHost + " TO "
					+ sourceFileInfo);

			readRemoteFile(in, infoSize, bufOutInfo);
			doRemoteFileDelete(out, localhost, tfaInfoFile, tfaForZip);

			// Code for log transfer starts here ..

			String remoteRequestForLogFileTransfer = localhost + ":"
					+ "doziptransfer";

			String hn = StringUtil.getReplacementFor(tfaHost);

			// .. Ensure compatibility with TFA 12.1

			String tfaLogFile = "diagcollect_" + remoteFileName + "_" + hn
					+ ".log";

			if (tfaVersion.startsWith("12.1")) {
				remoteRequestForLogFileTransfer += ":" + tfaLogFile + ":"
						+ tfaForZip;
			} else {
				remoteRequestForLogFileTransfer += ":" + "log:" + collectionId;
			}

			TFACLogger.collectionlogger.debug("fileName to be transferred : " + tfaLogFile + ":" + remoteLogSize);
			TFACLogger.collectionlogger.debug("remoteRequestForLogFileTransfer : "
					+ remoteRequestForLogFileTransfer);
			out.println(remoteRequestForLogFileTransfer);

			String sourceFileLog = repository + File.separator + tfaForZip
					+ File.separator + tfaLogFile;
			checkInRepository(repository, sourceFileLog);

			FileOutputStream outLog = new FileOutputStream(sourceFileLog);

			BufferedOutputStream bufferedLog = new BufferedOutputStream(outLog);

			TFACLogger.collectionlogger.debug("Reading from socket input stream of " + tfaHost + " TO "
					+ sourceFileLog);

			readRemoteFile(in, remoteLogSize, bufferedLog);
			doRemoteFileDelete(out, localhost, tfaLogFile, tfaForZip);

			// ...Delete the console log and the collection folder on the remote host

			String sourceFileConsoleLog = "diagcollect_console_" + remoteFileName
					+ "_" + hn + ".log";

			TFACLogger.collectionlogger.debug("Sending delete for " + sourceFileConsoleLog);
			if(tfaForZip!=null)
				TFACLogger.collectionlogger.debug("tfaForZip " + tfaForZip);

			doRemoteFileDelete(out, localhost, sourceFileConsoleLog,tfaForZip);

			// A null directory sends a three-field delete naming the directory itself.
			doRemoteFileDelete(out, localhost, tfaForZip,null);

			// Closing the writer and stream closes the socket's streams as well; the socket is
			// then closed if it is still open.
			out.close();
			in.close();

			if(!commsSocket.isClosed()){
				commsSocket.close();
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The repository itself and
	 * anything not beneath it are rejected. Path.startsWith compares whole name elements, so
	 * "/repo2/x" is not under "/repo".
	 */
	private void checkInRepository(String repository, String path) throws IOException {
		File base = new File(repository).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new IOException("Path is outside the repository: " + path);
		}
	}

	private void doRemoteFileDelete(PrintWriter out, String localhost, String fileName, String tfaForZip) {
		String request = localhost + ":dozipdelete:" + fileName;
		if (tfaForZip != null) {
			request = localhost + ":dozipdelete:" + fileName + ":" + tfaForZip;
		}
		out.println(request);
	}

	/**
	 * size is a decimal byte count re-parsed on each check, so a non-numeric value throws before
	 * anything is read. The loop stops when totalRead equals size or the stream ends, and "0"
	 * yields an empty file. Closing bufOut closes only the file, leaving the socket stream open
	 * for the next transfer.
	 */
	private void readRemoteFile(InputStream in, String size, BufferedOutputStream bufOut) throws Exception {
		byte[] buffer = new byte[8192];
		long totalRead = 0;
		int bytesRead;
		// Read in blocks of 8K bytes until the expected number of bytes has been received
		while (Long.valueOf(size) > totalRead && (bytesRead = in.read(buffer)) != -1) {
			bufOut.write(buffer, 0, bytesRead);
			// Flushing after every block puts each chunk on disk as it arrives rather than only at
			// close.
			bufOut.flush();
			totalRead += bytesRead;
			if (totalRead == Long.valueOf(size).longValue()) {
				break;
			}
		}
		TFACLogger.collectionlogger.debug("Total number of bytes written = " + totalRead);
		bufOut.close();
	}
}
