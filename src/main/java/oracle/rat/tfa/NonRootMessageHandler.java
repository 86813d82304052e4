/*
 * Serves one client connection for a non-root user. It checks the user named on a login line, then
 * compares a public key the client streams in line by line against the user's stored key pair.
 * After that it reads colon-separated requests of the form "<sender host>:<action>[:<args>]" and
 * answers each with result lines, usually ended by "DONE", "SUCCESS", "FAIL" or "FAILED". run()
 * drives the whole session. The private helpers either compute a local answer or send a request to
 * the other hosts in the TFAHost store over secure sockets and copy their replies back to the
 * client. Forwarded requests carry this node's name as sender and are shaped so the receiving node
 * answers only for itself; the authenticated user name is instance state that later requests use
 * for ownership checks and per-user paths.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAIps;
import oracle.rat.tfa.entity.TFAMetaData;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.index.TFAIndexManager;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.ssh.SRUpload;
import oracle.rat.tfa.ssh.UserAuthPubKey;
import oracle.rat.tfa.tfar15.FileMonitor15;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Notification;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RandomString;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.UploadCollection;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.xml.GPNPProfileXMLReader;

import org.apache.commons.io.FileUtils;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import java.net.UnknownHostException;
import java.util.Iterator;
import javax.net.ssl.SSLSocket;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.SocketManager;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import java.io.OutputStream;
/**
 * Runs as the body of a thread for one accepted socket. run() closes that socket in its finally
 * block, so an instance serves a single session.
 */
public class NonRootMessageHandler implements Runnable
{
	private Socket socket = null;
	/**
	 * Regex for splitting argument fields: a colon that is not followed by a backslash.
	 * "tag1:nodeB" gives ["tag1", "nodeB"], while "C:\dir:nodeB" gives ["C:\dir", "nodeB"],
	 * because the colon after the drive letter is followed by a backslash and does not split.
	 */
	private String TFAARGSEP = ":(?!\\\\)";
	/**
	 * User of this session. It starts empty, is set from the login line and read again from later
	 * lines of the key phase. Ownership checks, the injected -user option, per-user directories
	 * and key-store paths all read it.
	 */
	private String reqUser = "";

	public NonRootMessageHandler(Socket socket)
	{
		this.socket = socket;
	}

	/**
	 * Runs the session in three phases. First comes a login line naming the user. Next is a key
	 * phase in which the client streams a public key until a finish marker. Last is a request loop
	 * that dispatches on the action field. A refusal in the first two phases answers "LOGINFAILED"
	 * and returns. A request branch that ends with break or return ends the session, while the
	 * others wait for the next line. The finally block closes the writer, the reader, the key
	 * writer and the socket.
	 */
	public void run()
	{
		boolean isProcessed = false;
		Thread.currentThread().setName("NonRootMessageHandler");
		PrintWriter socWriter = null;
		BufferedReader in = null;
		String requestString;
		// Read once per session. printcollectors compares it with "receiver", and removecollector
		// compares it with "collector".
		String mode = Properties.getTFARunMode();
		// This node's trimmed name. Many branches compare it with the sender field of a request
		// and forward to other nodes only when the two are equal, so a request that arrives from
		// another node is answered locally and not sent on again.
		String hostName = new Host().getHostname().trim();
		// Snapshot of the host list taken when the session starts. copytagfile and
		// executecommandprint accept only hosts named in it, so a host added while a session is
		// open is accepted only by later sessions.
		List<String> hosts = TFAHost.getHostsInTFA();
		boolean isInventoryCollection = false;
		String err = "";

		long threadID = Thread.currentThread().getId();
		// The received key goes to a file named after this thread and the current time, e.g.
		// "57_<millis>.pub" under internalDir/.root. The login refusals and the end of the key
		// phase delete it.
		String keyFileBaseName = threadID + "_" + System.currentTimeMillis() + ".pub";
		String keyFile = Properties.internalDir + File.separator + ".root" + File.separator + keyFileBaseName;
		// Starting private-key path. Once a key line is decrypted, it switches to the per-user
		// "<escaped user>_mykey.rsa", and the public half checked at the end of the key phase is
		// this path plus ".pub".
		String privKeyFile = Properties.internalDir + File.separator + ".root" + File.separator + "mykey.rsa";
		File kf = new File(keyFile);
		File sf = null;
		BufferedWriter bw = null;

		try
		{
			// The key writer is opened before any line is read, so the key file exists even for a
			// session refused at login. That is why each refusal deletes it and closes the writer.
			bw = new BufferedWriter(new FileWriter(kf));
			InputStream instream = socket.getInputStream();
			socWriter = new PrintWriter(socket.getOutputStream(), true);

			in = new BufferedReader(new InputStreamReader(instream));


			// Stays false until the key finish marker arrives. While it is false, every line
			// belongs to the key phase and no request is dispatched.
			boolean fileTransferComplete = false;
			// The login line must contain "~~~~~~reqUser=". The user is the text after the first
			// '=' up to the next '~', trimmed, so "x~~~~~~reqUser=alice~~" gives "alice".
			if ((requestString = in.readLine()) != null)
			{
				if (!requestString.contains("~~~~~~reqUser="))
				{
					try
					{
						kf.delete();
					}
					catch(Exception e)
					{
						TFACLogger.logger.error("Could not delete keyFile" + keyFile);
					}
					TFACLogger.logger.info("Access Denied. Invalid request.");
					socWriter.println("LOGINFAILED");
					socWriter.close();
					in.close();
					in = null;
					socket.close();
					socket = null;
					if (null != bw)
					{
						bw.close();
						bw = null;
					}
					return;
				}
				this.reqUser = requestString.split("=")[1].split("~")[0].trim();
				// The named user must be on the access list before anything else is sent. A
				// refused user gets the same LOGINFAILED reply as a malformed line, so the client
				// cannot tell the two apart.
				boolean isValidUser = TFAAccessManager.checkUserAccess(this.reqUser);
				if (!isValidUser)
				{
					try
					{
						kf.delete();
					}
					catch(Exception e)
					{
						TFACLogger.logger.error("Could not delete keyFile" + keyFile);
					}
					TFACLogger.logger.info("Access Denied. User " + this.reqUser + " does not have permission to run TFA.");
					socWriter.println("LOGINFAILED");
					socWriter.close();
					in.close();
					in = null;
					socket.close();
					socket = null;
					if (null != bw)
					{
						bw.close();
						bw = null;
					}
					return;
				}
			}
			
			// Each permitted user also needs a directory "<dataDir>/.<escaped user>". Without it
			// the session is refused even though the access check passed.
			String escapedReqUser = Properties.getEscapedUserName(reqUser);
			String rootTdHome = Properties.dataDir + File.separator + "." + escapedReqUser;
			if(!new File(rootTdHome).exists())
			{
				try
				{
					kf.delete();
				}
				catch(Exception e)
				{
					TFACLogger.logger.info("Could not delete keyFile" + keyFile);
				}
				TFACLogger.logger.info("Access Denied. User " + this.reqUser + " does not have permission to run TFA.");
				socWriter.println("LOGINFAILED");
				socWriter.close();
				in.close();
				in = null;
				socket.close();
				socket = null;
				if (null != bw)
				{
					bw.close();
					bw = null;
				}
				return;
			}
	
			// A fresh UUID names a lock file in the user's directory. The file is handed to that
			// user with chown (skipped on Windows) and given mode 700 through FileHelper before
			// the client is told the id on the "sessionid=" line.
			String sessionId = UUID.randomUUID().toString();
			String sessionLockFile = rootTdHome + File.separator + sessionId + "_session.lk";
			sf = new File(sessionLockFile);
			FileUtils.touch(sf);
			if (!Properties.isWindows())
				Runtime.getRuntime().exec(new String[] { "chown", this.reqUser, sessionLockFile });
			FileHelper.changePermission("700", sessionLockFile);

			socWriter.println("sessionid=" + sessionId);
			// Each line first deletes the lock file, so the file exists only between the sessionid
			// reply and the client's next line. Later calls find it gone and do nothing.
			while ((requestString = in.readLine()) != null)
			{
				checkAndRemoveFile(sf);
				// Until the key file is complete, each line is part of the client's public key
				if (!fileTransferComplete)
				{
					// The finish marker closes the key writer before the comparison so the key
					// file is complete on disk. The comparison runs only if the user still has
					// access, and the key file is deleted whether or not it matched.
					if (requestString.contains("------finished_keyfile------"))
					{
						fileTransferComplete = true;
						bw.close();
						bw = null;
						String pubKey = privKeyFile + ".pub";
						boolean validPubKey = false;
						if (TFAAccessManager.checkUserAccess(this.reqUser))
							validPubKey = UserAuthPubKey.sameKeyPairPub(pubKey, keyFile);
	
						try
						{
							kf.delete();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						if (!validPubKey)
						{
							TFACLogger.logger.info("Access Denied. User " + this.reqUser + " does not have permission to run TFA.");
							socWriter.println("LOGINFAILED");
							socWriter.close();
							in.close();
							in = null;
							socket.close();
							socket = null;
							return;
						}
					}
					else if (requestString.contains("~~~~~~reqUser="))
					{
						// A repeated login line during the key phase must name the same user,
						// otherwise the session is refused. The key writer and streams are then
						// closed by the finally block.
						if (!this.reqUser.equals(requestString.split("=")[1].split("~")[0].trim()))
						{
							kf.delete();
							TFACLogger.logger.info("Access Denied. Invalid request.");
							socWriter.println("LOGINFAILED");
							return;
						}
						this.reqUser = requestString.split("=")[1].split("~")[0].trim();
					}
					else
					{
						// Every other key-phase line is decrypted with the user's private key and
						// appended to the key file, with a platform line ending. If decryption
						// throws, the line is written as received.
						String escapedUserName = Properties.getEscapedUserName(this.reqUser);
						privKeyFile = Properties.internalDir + File.separator + ".root" + File.separator + escapedUserName + "_mykey.rsa";
		
						try
						{
							requestString = EncryptionUtil.decrypt(requestString,privKeyFile);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						bw.write(requestString);
						if (Properties.isWindows())
							bw.write("\n");
						else
							bw.newLine();
						if (requestString.contains(" root@"))
						{
							this.reqUser = "root";
							String[] s = requestString.split("@");
							String remoteHost = s[s.length-1].trim();
							if (remoteHost.equals(hostName))
							{
								continue;
							}
						}
						else if (requestString.contains("rsa"))
						{
							String[] s = requestString.trim().split(" ");
							this.reqUser = s[s.length-1].trim();
							String remoteHost = hostName;
							escapedUserName = Properties.getEscapedUserName(this.reqUser);
							privKeyFile = Properties.internalDir + File.separator + ".root" + File.separator + escapedUserName + "_mykey.rsa";
						}
						continue;
					}
				}
				else
				{
					// Command phase. isProcessed is cleared for each request before the line is
					// split into sender, action and args.
					isProcessed = false;
					String host = null;
					String action = null;
					String noun = null;
					String argString = null;
					// With more than three fields, the args are everything after the action and
					// its colon, so colons inside them are kept. "nodeA:setconfig:redact=mask:1"
					// gives action "setconfig" and args "redact=mask:1".
					String[] requestArray = requestString.split(":");
					if (requestArray.length > 0)
					{
						host = requestArray[0];
					}
					if (requestArray.length > 1)
					{
						action = requestArray[1].trim();
					}
					if (requestArray.length > 2)
					{
						noun = requestArray[2];
					}
					if (requestArray.length > 3)
					{
						int nameddelim = requestString.indexOf(requestArray[1]);
						noun = requestString.substring(nameddelim + requestArray[1].length() + 1);
					}
					// Args are logged through maskParUrl, so URLs in them are masked in the debug
					// log.
					TFACLogger.logger.debug("Host: " + host + " Name : " + action + " Args : " + Utilities.maskParUrl(noun));

					// Arguments are screened before dispatch. Any "-u " or "-user " text, or
					// characters that Security.hasInValidChars rejects, answers "FAIL" and ends
					// the session. The user a command runs as is supplied from reqUser by
					// startdiagcollection and executecommandprint instead.
					if (noun != null)
					{
						boolean isvalidArgs = true;
						if (noun.contains("-u ") || noun.contains("-user "))
						{
							socWriter.println("Invalid User argument passed");
							TFACLogger.logger.info("[ERROR] [User flag cannot be passed to TFA CommandLine] " + requestString);
							isvalidArgs = false;
						}
						boolean isvalidChars = Security.hasInValidChars(noun);
						if (isvalidChars)
						{
							socWriter.println("Invalid characters found in argument passed");
							TFACLogger.logger.info("[ERROR] [Invalid characters found in TFA CommandLine] " + requestString);
							isvalidArgs = false;
						}
	
						if (!isvalidArgs)
						{
							socWriter.println("FAIL");
							isProcessed = true;
							break;
						}
					}
	
					// Branches that end with break close the session after their reply
					if (action.equals("checkTFAMain"))
					{
						// A bare liveness probe: "CheckOK" with no DONE, and then the session
						// ends.
						socWriter.println("CheckOK");
						isProcessed = true;
						break;
					}					
					else if (action.equals("getTFARunMode"))
					{
						// Unlike checkTFAMain, this reply ends with DONE and keeps the session
						// open for another request.
						socWriter.println("TFA_RUN_MODE:" + mode);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("checkTFAStatus"))
					{
						// The reply is "CheckOK!<host>!<pid>!<port>!<version>!<build>", plus
						// "!<inventory status>" unless the args contain "noinv". When this node is
						// the sender, the status lines of every other node follow, so one request
						// reports the whole cluster before the session ends.
						String pid = getPidOfTFAMain();
						String tfaHost = new Host().getHostname().trim();
						String tfaPort = Integer.toString(Global.getPortMapping().get(tfaHost));
	
						String buildVersion = Properties.getTFABuildID();
						if (noun != null && noun.trim().contains("noinv"))
						{
							socWriter.println("CheckOK!" + tfaHost + "!" + pid + "!" + tfaPort + "!" + Properties.tfaVersion + "!" + buildVersion);
						}
						else
						{
							String invStatus = getInventoryRunStatus();
							socWriter.println("CheckOK!" + tfaHost + "!" + pid + "!" + tfaPort + "!" + Properties.tfaVersion + "!" + buildVersion + "!" + invStatus);
						}
						if (host.equals(tfaHost))
						{
							checkTFAMainInAllNodes(socWriter);
						}
						isProcessed = true;
						break;
					}
					else if (action.equals("Bye"))
					{
						socWriter.println("Bye");
						isProcessed = true;
						break;
					}
					else if (Thread.interrupted())
					{
						socWriter.println("Closing due to Interruption");
						socWriter.println("Bye");
						TFACLogger.logger.info("Received Message to shutdown through Interrupt");
						break;
					}
					else if (action.equals("checkversion"))
					{
						// Version reply followed by DONE, and the session ends.
						socWriter.println("TFA Version : " + Properties.tfaVersion);
						socWriter.println("DONE");
						isProcessed = true;
						break;
					}
					else if (action.equals("runinventory"))
					{
						// The inventory is not run here. An Action record is stored with the
						// sender, "tfactl" and the args, and "SUCCESS" only means that it was
						// recorded.
						TFACLogger.logger.debug("Inside runinventory in NonRootMessageHandler : " + noun);
						Action a = new Action(action, host, "tfactl", noun);
						a.store();
						socWriter.println("SUCCESS");
						isProcessed = true;
					}
					else if (action.equals("runodscan"))
					{
						// Refused while on-demand scanning is off or a real-time scan is running.
						// Otherwise the scan is recorded as an Action in the same way as
						// runinventory.
						if (!Global.isOdScanOn())
						{
							socWriter.println("On Demand Scan is disabled");
							socWriter.println("FAILED");
						}
						else if (Global.isRtScanRunning())
						{
							socWriter.println("Real Time scan is running");
							socWriter.println("FAILED");
						}
						else
						{
							Action a = new Action(action, host, "tfactl", noun);
							a.store();
							socWriter.println("SUCCESS");
						}
						isProcessed = true;
					}
					else if (action.equals("getcollectionlogid"))
					{
						// Replies "LOG_ID=<id>" and DONE, then ends the session.
						Utilities u = new Utilities();
						String logid = u.getCollectionLogId();
						socWriter.println("LOG_ID=" + logid);
						socWriter.println("DONE");
						isProcessed = true;
						break;
					}
					else if (action.equals("copytagfile"))
					{
						// Args are "<tag>:<target host>", split with TFAARGSEP. The target must be
						// in the session's host snapshot, and nothing is sent when the target is
						// this node. An unknown target ends the session after FAILED.
						String[] s = noun.split(TFAARGSEP);
						String tag = s[0].trim();
						String remoteHost = s[1].trim();
						TFACLogger.logger.debug("Action copytagfile tag: " + tag + " remoteHost: " + remoteHost);
						boolean isValidCollectionNode = hosts.contains(remoteHost);
						if (!isValidCollectionNode)
						{
							socWriter.println("Remote Host '" + remoteHost + "' is not part of TFA Node List.");
							socWriter.println("FAILED");
							break;
						}
						else
						{
							String actionName = getCommandFromTag(tag);
							TFACLogger.logger.debug("ActionName copytagfile command after get: " + actionName);
							if (actionName != null)
							{
								TFACLogger.logger.debug("ActionName copytagfile tag is >>" + tag + "<<");
								// For srdcfile- tags the session user is spliced in before
								// "-TAG-", so "srdcfile-TAG-x1" becomes
								// "srdcfile-USER-alice-TAG-x1". The target is told about that
								// form, and getCommandFromTag still finds "x1" after "-TAG-".
								String user_string = "-USER-" + this.reqUser + "-TAG-";
								if (tag.startsWith("srdcfile-"))
								{
									TFACLogger.logger.debug("ActionName copytagfile Replacing -TAG- with -USER-" + this.reqUser + "-TAG-");
									tag = tag.replace("-TAG-", user_string);
									TFACLogger.logger.debug("ActionName copytagfile new tag is >>" + tag + "<<");
								}
								if (!remoteHost.equalsIgnoreCase(hostName)) initiateZipTransferUsingTag(remoteHost, tag, socWriter);
							}
							else
							{
								socWriter.println("ERROR: Invalid Copy Tag : " + tag);
							}
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("executecommandprint"))
					{
						// Args are "<node>:<tag>[:<extra>]", and extra is cut at its first ';'.
						// Only the tfactloratop, tfactlruntool and tfactlips tags pass. The
						// two-argument getCommandFromTag only confirms that the tag maps to a
						// command on that node, and sendCommandToRemoteHostPrint sends the tag
						// name rather than the mapped path.
						String[] s = noun.split(":");
						String tag = s[0].trim();
						String cmd = s[1].trim();
						String runCmd = "";
						boolean isValidCollectionNode = hosts.contains(tag);
						if (!isValidCollectionNode)
						{
							socWriter.println("Remote Host '" + tag + "' is not part of TFA Node List.");
							socWriter.println("FAILED");
							break;
						}
						else
						{
							if (cmd.equals("tfactloratop") || cmd.equals("tfactlruntool") || cmd.equals("tfactlips"))
							{
								if (s.length > 2)
								{
									runCmd = s[2].trim().split(";")[0];
								}
								String execFilePath = getCommandFromTag(tag, cmd);
								if (execFilePath != null)
								{
									sendCommandToRemoteHostPrint(tag, cmd, socWriter, runCmd, this.reqUser);
								}
								else
								{
									socWriter.println("ERROR: Invalid Tag : " + cmd);
								}
							}
							else
							{
								TFACLogger.logger.info("Arguments are not valid for executecommandprint : "+ noun);
								socWriter.println("Arguments are not valid for executecommandprint : "+ noun);
								socWriter.println("DONE");
								break;
							}
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("parseevents"))
					{
						// Runs "<tfactl> parseevents" and drains its output into the debug log.
						// The reply waits until the child closes its output, and DONE is sent
						// whether or not the command failed.
						String parsecommand = Properties.tfactl + " parseevents ";
						TFACLogger.logger.debug("Trying to execute command : " + parsecommand);
						BufferedReader buf = null;
						try
						{
							Process p = Runtime.getRuntime().exec(parsecommand);
							buf = new BufferedReader(new InputStreamReader(p.getInputStream()));
							String line = "";
							while ((line = buf.readLine()) != null)
							{
								TFACLogger.logger.debug("Parser Output : " + line);
							}
							TFACLogger.logger.debug("Successfully updated events in TFA ");
						}
						catch (Exception e)
						{
							TFACLogger.logger.error("NonRootMessageHandler : Exception in parseevents");
						}
						finally
						{
							if (null != buf)
							{
								buf.close();
							}
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("searchusingtnt"))
					{					
						// The TNT configuration is recreated only when the inventory file has changed
						boolean createNewConfFile = true; 
						File inventory_file = new File (Properties.inventoryXMLFile);
						if (!inventory_file.exists())
						{
							socWriter.println("ERROR: Can not run analyze command now as first inventory is not yet finished.");
							socWriter.println("Check status of inventory using tfactl print status command.");
						}
						else
						{
							// The inventory file's last-modified time is compared with the stamp
							// from the previous rebuild.
							Long lastmod = new Long(inventory_file.lastModified());
							TFACLogger.logger.debug("Checking if we need to create conf file, last mod " + lastmod);
							String propertyFileName = Properties.extDir + File.separator + "tnt" + File.separator + "conf" + File.separator + "propfilets.bin";
							if (!new File(propertyFileName).exists())
							{
								createNewConfFile = true;
							}
							else
							{
								FileInputStream fis;
								BufferedReader reader;
								fis = new FileInputStream (propertyFileName);
								reader = new BufferedReader (new InputStreamReader (fis));
								String prop_inventory_file_ts = reader.readLine();
	 							fis.close();
	 							reader.close();
	 							// If propfilets.bin reads 12345 and the inventory still reports
	 							// 12345, createtntprop is skipped. Any other value rewrites the
	 							// stamp first and then rebuilds the configuration.
	 							Long last_ts = new Long(Long.parseLong(prop_inventory_file_ts));
	 							TFACLogger.logger.debug("last run time " + last_ts);
	 							if (lastmod.equals(last_ts))
	 							{
	 								createNewConfFile = false;
	 							}
							}
		 			
							if (createNewConfFile)
							{
								BufferedWriter rewriter = new BufferedWriter (new FileWriter (propertyFileName));
								String newInventoryTs = lastmod.longValue() + "";
								rewriter.write(newInventoryTs);
								rewriter.close();
								String parsecommand = Properties.tfactl + " createtntprop " + Properties.inventoryXMLFile + " \"" + Properties.timezone + "\"";
								TFACLogger.logger.debug("Trying to execute command : " + parsecommand);
								BufferedReader buf = null;
								try
								{
									Process p = Runtime.getRuntime().exec(parsecommand);
									buf = new BufferedReader(new InputStreamReader(p.getInputStream()));
									String line = "";
									while ((line = buf.readLine()) != null)
									{
										TFACLogger.logger.debug("TNT Configuration" + line);
									}
									TFACLogger.logger.debug("Successfully updated TNT Configuration in TFA ");
								}
								catch (Exception e)
								{
									TFACLogger.logger.error("NonRootMessageHandler : Exception in searchusingtnt");
								}
								finally
								{
									if (null != buf)
									{
										buf.close();
									}
								}
							}
							// The args are '~' fields, indexes 0 to 7, with empty ones kept by the
							// -1 limit, so at least eight fields are needed. Field 6 equal to "1"
							// adds -e, field 0 gives -p and field 3 gives -t. Field 4 with field 5
							// gives -s and -l, while field 4 alone gives -d. Field 2 always
							// follows, field 1 only when field 4 is empty, and field 7 names the
							// nodes to run on.
							String tntbin = Properties.extDir + File.separator + "tnt" + File.separator + "bin" + File.separator + "tnt";				
							String[] argarray = noun.split("~", -1);
							List<String> tntparameters = new ArrayList<String>();
							tntparameters.add(Properties.perlexe);
							tntparameters.add(tntbin); 
							String searchtimearg = argarray[7].trim(); 
							if (argarray[6].trim().equals("1"))
								tntparameters.add("-e");
							if (!argarray[0].trim().equals(""))
							{
								tntparameters.add("-p");	
								tntparameters.add(argarray[0].trim());
							}	
							if (!argarray[3].trim().equals("")) 
							{ 
								tntparameters.add("-t"); 
								tntparameters.add(argarray[3].trim()); 
							} 
							boolean isPresetTimeAvailable = false; 
							if (!argarray[4].trim().equals("")) 
							{ 
								isPresetTimeAvailable = true; 
								if (!argarray[5].trim().equals(""))
								{ 
									tntparameters.add("-s"); 
									tntparameters.add(argarray[4].trim()); 
									tntparameters.add("-l"); 
									tntparameters.add(argarray[5].trim()); 
								} 
								else 
								{ 
									tntparameters.add("-d"); 
									tntparameters.add(argarray[4].trim()); 
								} 
							} 
							tntparameters.add(argarray[2].trim());
							if (isPresetTimeAvailable == false)
								tntparameters.add(argarray[1].trim());
							// This node runs the search when field 7 is empty or contains its name
							// as a substring, e.g. "nodeA,nodeB" on nodeA. Output is streamed to
							// the client line by line as tnt writes it.
							String local_hostname = new Host().getHostname().trim();
							boolean isValidNodeToRun = false;
							if (searchtimearg.equals("") || searchtimearg.indexOf(local_hostname) >= 0)
							{
								isValidNodeToRun = true;
							}
							if (isValidNodeToRun)
							{
								String[] tntparams = tntparameters.toArray(new String[tntparameters.size()]);
								BufferedReader buf = null;
								try
								{
									Process p = Runtime.getRuntime().exec(tntparams);
									buf = new BufferedReader(new InputStreamReader(p.getInputStream()));
									String line = "";
									while ((line = buf.readLine()) != null)
									{
										socWriter.println(line);
									}
								}
								catch (Exception e)
								{
									TFACLogger.logger.error("NonRootMessageHandler : Exception in searchusingtnt");
								}
								finally
								{
									if (null != buf)
									{
										buf.close();
									}
								}
							}
							// Forwarding happens even when this node was not selected, so the
							// sender can choose only remote nodes. doSearchInAllNodes applies the
							// same field-7 test to each host.
							if (host.equals(local_hostname))
			 				{
								doSearchInAllNodes(socWriter, noun);
			 				}
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("startdiagcollection"))
					{
						// Args must contain " -logid " and end with ":<collection id>", where the
						// id is letters, digits and '-'. The part before the last ':' is cut at
						// every '-' into option tokens, so " -tag t1 -logid 42" gives "tag t1 "
						// and "logid 42". Each token is checked by its leading word.
						boolean isvalidArgs = true;
						String acitonStatus = null;
						String collectionID = null;
						String actionArgs = null;
						boolean userfound = false;
						if (noun == null)
						{
							TFACLogger.logger.info("No Arguments passed for diagcollection ");
							socWriter.println("No Arguments passed for diagcollection");
							socWriter.println("FAILED");
							isvalidArgs = false;
							break;
						}
						else
						{
							if (!noun.contains(" -logid "))
							{
								TFACLogger.logger.info("logid was not passed for diagcollection ");
								socWriter.println("logid was not passed for diagcollection");
								socWriter.println("FAILED");
								isvalidArgs = false;
								break;
							}
							else
							{
								collectionID = noun.substring(noun.lastIndexOf(":")+1).trim();
								if (collectionID == null)
								{
									TFACLogger.logger.info("Attempt to pass null CollectionID to diagcollect");
									socWriter.println("Illegal parameter passed to diagcollection : collectionID");
									socWriter.println("FAILED");
									isvalidArgs = false;
									break;
								}
								else
								{
									boolean isValidCollectionIDFormat = Pattern.matches("^[A-Za-z0-9\\-]+$", collectionID);
									if (!isValidCollectionIDFormat)
									{
										TFACLogger.logger.info("Attempt to pass invalid CollectionID to diagcollect as : " +
												collectionID);
										socWriter.println("Illegal parameter passed to diagcollection : collectionID");
										socWriter.println("FAILED");
										isvalidArgs = false;
										break;
									}
									else
									{
										actionArgs = noun.substring(0,noun.lastIndexOf(":"));
										String[] arguments = actionArgs.split("-");
										boolean isStartActionForBlackOut = false;
										for (int i=0; i < arguments.length; i++)
										{
											TFACLogger.logger.debug("Argument_" + i + " " + arguments[i].replaceAll("(?i)^par\\s+\\S+", "par ****"));
											// userfound works as a stop flag. The first rejected
											// token sets it and prints one FAILED, and every later
											// check is skipped, so the client gets a single
											// reason.
											if (!userfound)
											{
												if (arguments[i].startsWith("user "))
												{
													String i_user = arguments[i].replaceFirst("user ", "").trim();
													TFACLogger.logger.info("Attempt to pass -user to diagcollect as : " + i_user);
													socWriter.println("Illegal parameter passed to diagcollection -user");
													socWriter.println("FAILED");
													isvalidArgs = false;
													userfound = true;
												}
											}
	
											if (!userfound)
											{
												if (arguments[i].startsWith("tag "))
												{
													String tagName = arguments[i].replaceFirst("tag ", "").trim();
													boolean isvalidTag = Pattern.matches("^[A-Za-z0-9_\\-]+$", tagName);
													if (!isvalidTag)
													{
														TFACLogger.logger.info("Attempt to pass invalid -tag to diagcollect as : " +
																tagName);
														socWriter.println("Illegal parameter passed to diagcollection -tag");
														socWriter.println("FAILED");
														isvalidArgs = false;
														userfound = true;
													}
													else
													{
														// A valid tag starting with auto_srdc makes the
														// stored action carry Global.autoSrdcMetadata
														// instead of the manual marker.
														if(tagName.startsWith("auto_srdc"))
														{
															isStartActionForBlackOut = true;
														}
													}
												}
											}
	
											if (!userfound)
											{
												if (arguments[i].startsWith("logid "))
												{
													String logId = arguments[i].replaceFirst("logid ", "").trim();
													boolean isvalidLogid = Pattern.matches("^[0-9]+$", logId);
													if (!isvalidLogid)
													{
														TFACLogger.logger.info("Attempt to pass invalid -logid to diagcollect as : " +
																logId);
														socWriter.println("Illegal parameter passed to diagcollection -logid");
														socWriter.println("FAILED");
														isvalidArgs = false;
														userfound = true;
													}
													if(!userfound)
													{
													   // The collection id must equal the logid followed by
													   // this node's name, or by the replacement for the
													   // sender's name when masking is on. Logid 42 on
													   // nodeA needs id "42nodeA".
													   String lnhost = hostName;
													   if (Global.maskingOn)
													   {
														   lnhost = StringUtil.getReplacementFor(host);
													   }
													   String cID = logId + lnhost;
													   if (!cID.equals(collectionID))
													   {
														  TFACLogger.logger.info("Attempt to pass invalid CollectionID to diagcollect as : " +
																  collectionID);
														  socWriter.println("Illegal parameter passed to diagcollection :CollectionID");
														  socWriter.println("FAILED");
														  isvalidArgs = false;
														  userfound = true;
													   }
													}
												}
											}
	
											if (!userfound)
											{
												if (arguments[i].startsWith("z "))
												{
													String zipName = arguments[i].replaceFirst("z ", "").trim();
													boolean isvalidZip = Pattern.matches("^[A-Za-z0-9_\\.\\-+]+$", zipName);
													if (!isvalidZip)
													{
														TFACLogger.logger.info("Attempt to pass invalid -z to diagcollect as : " +
																zipName);
														socWriter.println("Illegal parameter passed to diagcollection -z");
														socWriter.println("FAILED");
														isvalidArgs = false;
														userfound = true;
													}
												}
											}
										}
	
										if(!userfound)
										{
											// When every token is accepted, "-user <reqUser>" is
											// put before " -tag ", so " -tag t1" becomes " -user
											// alice -tag t1". Args without " -tag " are left
											// unchanged.
											noun = noun.replace(" -tag ", " -user " + this.reqUser + " -tag ");
											TFACLogger.logger.debug("Adding : -user " + this.reqUser + " to actionArgs in diagcollect");
											TFACLogger.logger.debug("New actionArgs in diagcollect:" + Utilities.maskParUrl(noun));
										}
	
										if (isvalidArgs)
										{
											// Unless the args contain "-uid", RepositoryManager
											// checks the repositories for these args. A non-null
											// answer is sent after "Repository is full and closed
											// in node!", and nothing is stored.
											if(!noun.contains("-uid"))
											{
												acitonStatus = RepositoryManager.checkRepositoryIsOpenInNodes(noun);
												if (acitonStatus != null)
												{
													TFACLogger.logger.error("Repository is full and closed. So cannot execute action.");
													socWriter.println("Repository is full and closed in node!" + acitonStatus);
													socWriter.println("FAILED");
												}
											}
										}
	
										if (isvalidArgs && (acitonStatus == null))
										{
											Action a = new Action(action, host, "tfactl", noun);
											List<Map<String,String>> metadataList = null;
											// The stored list is a new list holding the same maps
											// as Global.autoSrdcMetadata. An empty or missing list
											// falls back to a single {collectionType=manual} map.
											if(isStartActionForBlackOut)
											{
											   metadataList = new ArrayList<Map<String,String>>((List)Global.autoSrdcMetadata);
											}
											if (metadataList == null || metadataList.size() == 0 )
											{
												metadataList = new ArrayList<Map<String,String>>();
												Map<String,String> metadata = new HashMap<String,String>();
												metadata.put("collectionType", "manual");
												metadataList.add(metadata);
											}
											a.setMetadata(metadataList);
											a.store();
											socWriter.println("SUCCESS");
										}
									}
								}
							}
						}
						isProcessed = true;
					}
					else if (action.equals("searchInventory"))
					{
						// Args are "key=value" pairs joined by "_TFAARGSEP_", so
						// "a=1_TFAARGSEP_b=2" gives {a=1, b=2}. Empty entries are skipped, and the
						// map goes to FileEntity.getFilesFromStore.
						String[] argarray = noun.trim().split("_TFAARGSEP_");
						HashMap<String, String> arg = new HashMap<String, String>();
						for (int i = 0; i < argarray.length; i++)
						{
							if (!argarray[i].equals(""))
							{
								String[] temp = argarray[i].split("=");
								arg.put(temp[0], temp[1]);
							}
						}
						FileEntity.getFilesFromStore(socWriter, arg);
						socWriter.println("DONE");
					}
					else if (action.equals("deregisterNode"))
					{
						// A "-c" field asks for cluster-wide removal. The local node is
						// deregistered first, and the same args go to the other nodes only when
						// this node is the sender.
						boolean isClusterWide = false;
						if(noun != null && !noun.equals(""))
						{
							noun = noun.trim();
							TFACLogger.logger.info("deregisterNode: ARGS - "+noun);
							String[] argarray = noun.split("_TFAARGSEP_");
							for (int i = 0; i < argarray.length; i++)
							{
								if(argarray[i].equals("-c"))
								{
									isClusterWide = true;
								}
							}
						}
						Utilities.deregisterNode(socWriter, noun);
						if(isClusterWide && host.equals(hostName))
						{
							RemoteUtil.performActionsInRemoteNodes(noun, socWriter,"deregisterNode","DONE","FAIL",true);
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("indexSearch"))
					{
						// Field 0 selects hosts. "-local" or this node's name keep the search
						// local, "-all" or an empty value search everywhere, and any other value
						// is a comma list of hosts. The remaining fields follow four fixed
						// options, so three fields give six entries: -tfahome, home, -indexloc,
						// index dir, field 1, field 2.
						noun = noun.trim();
						String[] argarray = noun.split("_TFAARGSEP_");
						String[] args = new String[argarray.length + 3];
						boolean executionOverSsh = false;

						if (argarray[0].equals("-local"))
						{
							executionOverSsh = true;
						}
						if (argarray[0].equalsIgnoreCase(hostName))
						{
							executionOverSsh = true;
						}
						args[0] = "-tfahome";
						args[1] = Properties.tfaHome;
						args[2] = "-indexloc";
						args[3] = Properties.outputDir + File.separator + "index";
						for (int i = 1; i < argarray.length; i++)
						{
							args[3+i] = argarray[i];
						}
						TFACLogger.logger.debug("Inside Non Root MessageHandler : indexSearch : ARGS: " + noun);
						String searchResults = TFAIndexSearcher.indexSearch(args);
						// Forwarding happens only on the sender's node and only when the search
						// was not local-only. A receiving node gets the same args, sees another
						// sender and searches just its own index.
						if ((!executionOverSsh) && (host.equals(hostName)))
						{
							String[] ext_hosts = null;
							if ( (argarray.length > 1) &&
								 (argarray[0] != null) &&
								 (!argarray[0].equals("")) &&
								 (!argarray[0].equals("-all")) )
							{
								ext_hosts = argarray[0].split(",");
								for (String temp_host : ext_hosts)
								{
									TFACLogger.logger.debug("indexSearch : " + temp_host);
								}
							}

							if (ext_hosts != null)
							{
								for (String hostToRun : ext_hosts)
								{
									if (!hostToRun.equals("local"))
										performActionsInNode(noun, socWriter, "indexSearch", "DONE", "FAIL", true, hostToRun);
								}
							}
							else
							{
								performActionsInRemoteNodes(noun, socWriter, "indexSearch", "DONE", "FAIL", true);
							}
						}
						TFACLogger.logger.debug("Inside Non Root MessageHandler : indexSearch : RESULT: " + searchResults);
						// Local results go out as a single line "<host>_TFAOPSEP_<results>", after
						// any output copied from remote nodes.
						socWriter.println(hostName + "_TFAOPSEP_" + searchResults);
						socWriter.println("DONE");
					}
					else if (action.equals("indexElement"))
					{
						// Each "_TFAARGSEP_" field follows the four fixed options. "-c" is swapped
						// for "-l" in the local call and marks the request cluster-wide, while
						// every other field has its special characters unmasked. Remote nodes get
						// the original args, "-c" included.
						boolean isClusterWide = false;
						noun = noun.trim();
						TFACLogger.logger.debug("indexElement: ARGS - "+noun);
						String[] argarray = noun.split("_TFAARGSEP_");
						String[] args = new String[argarray.length + 4];
						args[0] = "-tfahome";
						args[1] = Properties.tfaHome;
						args[2] = "-indexloc";
						args[3] = Properties.outputDir + File.separator + "index";
						TFACLogger.logger.debug("indexElement: TFAHOME - " + args[1]);
						TFACLogger.logger.debug("indexElement: INDEXLOC - " + args[3]);
						for (int i = 0; i < argarray.length; i++)
						{
							if(argarray[i].equals("-c"))
							{
								isClusterWide = true;
								args[4+i] = "-l";
							}
							else
								args[4+i] = Utilities.unMaskSplChars(argarray[i]);
						}
						TFAIndexer.indexElement(args);
						if(isClusterWide && host.equals(hostName))
						{
							performActionsInRemoteNodes(noun, socWriter,"indexElement","DONE","FAIL",true);
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("indexMetadata"))
					{
						noun = noun.trim();
						String[] argarray = noun.split("_TFAARGSEP_");
						// Field 0 picks the query. showdatatypes lists the data types, and
						// showfields lists the fields of the data type named in field 1.
						if (argarray[0].contains("showdatatypes"))
						{
							TFACLogger.logger.debug("Inside Non-Root MessageHandler : indexQuery : ARGS: " + noun);
							String datatypestr = TFAIndexManager.getDataTypes(Properties.tfaHome);
							TFACLogger.logger.debug("Inside Non-Root MessageHandler : indexQuery : RESULT: " + datatypestr);
							socWriter.println(datatypestr);
							socWriter.println("DONE");
						}
						else if (argarray[0].contains("showfields"))
						{
							TFACLogger.logger.debug("Inside Non-Root MessageHandler : indexQuery : ARGS: " + noun);
							String indexDir = Properties.outputDir + File.separator + "index";
							TFAIndexSearcher indexSearcher = new TFAIndexSearcher(Properties.tfaHome, indexDir);
							String datatypestr = indexSearcher.getFieldsForDatatype(argarray[1]);
							TFACLogger.logger.debug("Inside Non-Root MessageHandler : indexQuery : RESULT: " + datatypestr);
							socWriter.println(datatypestr);
							socWriter.println("DONE");
						}
						else
						{
							socWriter.println("Invalid indexMetadata option : " + argarray[0]);
							socWriter.println("FAIL");
						}
						isProcessed = true;
					}
					else if (action.equals("modifydirectorypermission"))
					{
						// Args are "<dir>:<permission>[:<owner>[:<private>[:<nodes>]]]", split
						// with TFAARGSEP. An empty owner becomes null, and private is set only by
						// "1".
						noun = noun.trim();
						String[] argarray = noun.split(TFAARGSEP);
						String dir = argarray[0].trim();
						String permission = argarray[1].trim();
						String owner = null;
						boolean isPrivate = false;
						String nodelist = "";
						String status = "";
						if (argarray.length > 2)
						{
							owner = argarray[2].trim();
							if (owner.equals(""))
							{
								owner = null;
							}
						}
						if (argarray.length > 3 && argarray[3].trim().equals("1"))
						{
							isPrivate = true;
						}
						if (argarray.length > 4)
						{
							nodelist = argarray[4].trim();
						}
						// The owner check and the change both use the canonical path, so they look
						// at the same directory even when the given path has links or "..". A
						// directory owned by a different user ends the session with FAILED.
						dir = new File(dir).getCanonicalPath();
						String dirOwner = FileHelper.getFileOwner(dir);
						TFACLogger.logger.debug("Modify Directory User : " + this.reqUser);
						TFACLogger.logger.debug("Directory Owner : " + dirOwner);
						if (dirOwner != null && !dirOwner.equals(this.reqUser))
						{
							socWriter.println("User " + this.reqUser + " does not have permission to modify the directory " + dir);
							socWriter.println("FAILED");
							isProcessed = true;
							return;
						}

						TFACLogger.logger.debug("Inside NonRootMessageHandler :"+dir+" "+permission+" "+owner+" "+isPrivate + "nodelist: " + nodelist);
						// The local change runs for an empty, "local" or "all" list, or for a list
						// containing this node's name as a substring. Forwarding needs this node
						// to be the sender and a non-empty list.
						if ("".equals(nodelist) || "local".equals(nodelist) || "all".equals(nodelist) ||
							nodelist.contains(hostName))
						{
							status = TFADirectoryManager.modifyDirectoryPermission(dir, permission, owner, isPrivate);
						}
						if (host.equals(hostName) && !"".equals(nodelist))
						{
							modifyDirectoryInNodes(noun, socWriter, nodelist);
						}
						socWriter.println(status);
						isProcessed = true;
					}
					else if (action.equals("adddirectory"))
					{	
						noun = noun.trim();
						TFACLogger.logger.debug("actionArgs for add directory : " + noun);
						String[] argarray = noun.split(TFAARGSEP);
						String dir = argarray[0];
						// Only an existing directory is accepted, and its owner, read from the
						// canonical path, must be the session user when it is known. A missing
						// path or a different owner ends the session.
						File d = new File(dir);
						if (d.exists() && d.isDirectory())
						{
							String canonicalDir = d.getCanonicalPath();
							String dirOwner = FileHelper.getFileOwner(canonicalDir);
							TFACLogger.logger.debug("Add Directory User : " + this.reqUser);
							TFACLogger.logger.debug("Directory Owner : " + dirOwner);
							if (dirOwner != null && !dirOwner.equals(this.reqUser))
							{
								socWriter.println("User " + this.reqUser + " does not have permission to add the directory " + canonicalDir);
								socWriter.println("FAILED");
								isProcessed = true;
								return;
							}
							// Prefix tests refuse system trees: "/", /usr, /bin, /boot, /dev,
							// /lib, /proc, /tmp and others, /var outside a few subtrees such as
							// /var/log, /etc outside one subtree, and /opt itself but not its
							// subdirectories. /var/tmp is refused while /var/log/app and /opt/app
							// pass. A refusal ends the session with no DONE.
							if ( canonicalDir.equals(File.separator) ||
								canonicalDir.startsWith(File.separator + "usr") ||
								canonicalDir.startsWith(File.separator + "bin") ||
								canonicalDir.startsWith(File.separator + "boot") ||
								(canonicalDir.startsWith(File.separator + "var") &&
										!(canonicalDir.startsWith(File.separator + "var" + File.separator + "log") ||
										canonicalDir.startsWith(File.separator + "var" + File.separator + "opt") ||
										canonicalDir.startsWith(File.separator + "var" + File.separator + "adm") ||
										canonicalDir.startsWith(File.separator + "var" + File.separator + "opt" + File.separator +"oracle"))) ||
								(canonicalDir.startsWith(File.separator + "etc") && !canonicalDir.startsWith(File.separator + "etc" + File.separator +"oracle")) ||
								canonicalDir.equals(File.separator + "opt") ||
								canonicalDir.startsWith(File.separator + "dev") ||
								canonicalDir.startsWith(File.separator + "lib") ||
								canonicalDir.startsWith(File.separator + "lib64") ||
								canonicalDir.startsWith(File.separator + "media") ||
								canonicalDir.startsWith(File.separator + "misc") ||
								canonicalDir.startsWith(File.separator + "root") ||
								canonicalDir.startsWith(File.separator + "proc") ||
								canonicalDir.startsWith(File.separator + "sbin") ||
								canonicalDir.startsWith(File.separator + "selinux") ||
								canonicalDir.startsWith(File.separator + "srv") ||
								canonicalDir.startsWith(File.separator + "tmp"))
							{
								socWriter.println("No directories were added to TFA");
								return;
							}
							else if(Pattern.matches("^[/|\\\\]net[/|\\\\]*$", canonicalDir) || 
									Pattern.matches("^[/|\\\\]net[/|\\\\]([^//\\\\]+)[/|\\\\]*$", canonicalDir))
							{
								socWriter.println("No directories were added to TFA");
								TFACLogger.logger.info("Can not process dir " + dir);
								return;
							}
							String collectionPolicy = "exclusions";
							boolean collectAll = false;
							String nodelist = "";
							String instance = "";
							String status = "";
							boolean isPrivate = true;
							String dbname = "";
							String component = "";
							String owner = this.reqUser;

							// Options after the directory are -private, -noexclusions, -collectall
							// (which also sets policy collectall), -node <list>, -i <instance>, -d
							// <db> and -r <components>. The tests run in that order and some match
							// by prefix, so the first matching test wins. isPrivate starts true.
							for (int i = 1; i < argarray.length; i++)
							{
								if (argarray[i].trim().equals("-private"))
								{
									isPrivate = true;
								}
								else if (argarray[i].trim().equals("-noexclusions"))
								{
									collectionPolicy = "noexclusions";
								}
								else if (argarray[i].trim().equals("-collectall"))
								{
									collectAll = true;
									collectionPolicy = "collectall";
								}
								else if (argarray[i].trim().startsWith("-node"))
								{
									nodelist = argarray[i].trim().split(" ")[1];
									TFACLogger.logger.debug("nodelist: " + nodelist);
								}
								else if (argarray[i].trim().startsWith("-i"))
								{
									instance = argarray[i].trim().replaceFirst("-i ", "").trim();
								}
								else if (argarray[i].trim().startsWith("-d"))
								{
									dbname = argarray[i].trim().replaceFirst("-d ", "").trim();
								}
								else if (argarray[i].trim().startsWith("-r"))
								{
									component = argarray[i].trim().replaceFirst("-r ", "").trim();
									TFACLogger.logger.debug("component:" + component);
								}
							}
							List<String> comp = new ArrayList<String>();
							List<String> subcomp = new ArrayList<String>();

							// Each comma item of -r is a component. An item containing '%' is kept
							// whole as a subcomponent, and its part before '%' is added as a
							// component. "crs,db%alert" gives components [crs, db] and
							// subcomponents [db%alert].
							if (!component.equals(""))
							{
								String[] toks = component.split(",");
								if (toks != null && toks.length > 0)
								{
										for (String tok : toks)
										{
											if (!tok.equals(""))
											{
												if (tok.contains("%"))
												{
													TFACLogger.logger.info("contains % " + tok);
													subcomp.add(tok);
													String[] components = tok.split("%");
													if (components != null && components.length > 0)
													{
														comp.add(components[0]);
													}
												}
												else
												{
													comp.add(tok.trim());
												}
											}
										}
								}
							}
							if ("".equals(nodelist) || "local".equals(nodelist) || "all".equals(nodelist) ||
								nodelist.contains(hostName))
							{
								TFACLogger.logger.debug("In NonRootMessageHandler : isPrivate:" + isPrivate + " owner:" + owner
									+ " collectionPolicy:" + collectionPolicy + " collectAll: " + collectAll);
								TFACLogger.logger.debug("In NonRootMessageHandler : components:" + comp + " subcomps:" + subcomp
										+ " database:" + dbname + " instance:" + instance);
								status = TFADirectoryManager.addDirectory(dir, dbname, instance, comp, subcomp,  "", socWriter, isPrivate, owner,
										collectionPolicy, collectAll);
							}
							// The forwarded request carries the full original args, node list
							// included. Each receiving node finds itself in the list and adds the
							// directory locally.
							if (host.equals(hostName) && !"".equals(nodelist))
							{
								addDirectoryInNodes(noun, socWriter, nodelist);
							}
							socWriter.println(status);
						}
						else
						{
							socWriter.println("FAILED. Directory " + dir + " does not exist.");
							isProcessed = true;
							return;
						}
						isProcessed = true;
					}
					else if (action.equals("checkdbexistence"))
					{
						TFACLogger.logger.debug("ActionArgs in checkdbexistence: " + noun);
						// Replies "DB EXISTS" or "DB DOES NOT EXIST" and then DONE. The sender
						// field decides whether checkDbExistence may ask every host.
						boolean dbExistence = checkDbExistence(noun, host);
						if(dbExistence)
							socWriter.println("DB EXISTS");
						else
							socWriter.println("DB DOES NOT EXIST");
						socWriter.println("DONE");
					}
					else if (action.equals("checkrepositoryisopen"))
					{
						// Reports whether the repository is open and waits for the next request.
						boolean isOpen = RepositoryManager.getInstance().isRepositoryOpen();
						if(isOpen)
							socWriter.println("Repository is open");
						else
							socWriter.println("Repository is full and closed");
						socWriter.println("DONE");
					}
					else if (action.equals("checktagexists"))
					{
						// Args are "<tag>:<node list>". On the sender's node, the space-separated
						// list is asked remotely. On any other node, only the local repository is
						// checked for a directory named after the tag. A node that has the tag
						// replies with a line before DONE.
						String tag = noun.split(":")[0];
						if (host.equals(hostName))
						{
							String uploadtag = noun.split(":")[1];
							if (uploadtag != null)
							{
								checkTagExistsInNodes(socWriter, uploadtag, tag);
							}
						}
						else
						{
							if (new File(RepositoryManager.getInstance().getDirectory() + File.separator + tag).exists())
							{
								TFACLogger.logger.debug("Tag " + tag + " already exists in host " + hostName);
								socWriter.println("Tag already exists in host " + hostName);
							}
						}
						socWriter.println("DONE");
					}
					else if (action.equals("checkdirectory"))
					{
						// These two pass the sender and args to TFADirectoryManager and reply
						// SUCCESS without looking at any result.
						TFADirectoryManager.checkDirectory(host, noun);
						socWriter.println("SUCCESS");
						isProcessed = true;
					}
					else if (action.equals("donecheckingdirectory"))
					{
						TFADirectoryManager.doneChecking(host, noun);
						socWriter.println("SUCCESS");
						isProcessed = true;
					}
					else if (action.equals("removedirectory"))
					{
						// Args are "<dir>[:<nodes>]". After the same canonical-path owner check as
						// modifydirectorypermission, an empty or "local" list removes the
						// directory here. Any other list goes to removeDirectoryInNodes, and only
						// on the sender's node.
						noun = noun.trim();
						String status = "";
						TFACLogger.logger.debug("In remove directory: " + noun);
						String[] argarray = noun.split(TFAARGSEP);
						String dir = argarray[0];
						TFACLogger.logger.debug("In remove directory dirPath: " + dir);
						String nodelist = "";
						if (argarray.length > 1)
						{
							nodelist = argarray[1];
						}
						dir = new File(dir).getCanonicalPath();
						String dirOwner = FileHelper.getFileOwner(dir);
						TFACLogger.logger.debug("Remove Directory User : " + this.reqUser);
						TFACLogger.logger.debug("Directory Owner : " + dirOwner);
						if (dirOwner != null && !dirOwner.equals(this.reqUser))
						{
							socWriter.println("User " + this.reqUser + " does not have permission to remove the directory " + dir);
							socWriter.println("FAILED");
							isProcessed = true;
							return;
						}
						TFACLogger.logger.debug("In remove directory nodelist: " + nodelist);
						if ("".equals(nodelist) || "local".equals(nodelist))
						{
							status = TFADirectoryManager.removeDirectory(dir, socWriter, false);
						}
						else
						{
							if (host.equals(hostName))
							{
								status = removeDirectoryInNodes(socWriter, dir, nodelist);
							}
						}
						socWriter.println(status);
						isProcessed = true;
					}
					else if (action.equals("removesubdirectories"))
					{
						noun = noun.trim();
						String status = "";
						TFACLogger.logger.debug("In remove subdirectory: " + noun);
						String[] argarray = noun.split(TFAARGSEP);
						String dir = argarray[0];
						TFACLogger.logger.debug("In remove subdirectory dirPath: " + dir);
						String nodelist = "";
						if (argarray.length > 1)
						{
							nodelist = argarray[1];
						}
						dir = new File(dir).getCanonicalPath();
						String dirOwner = FileHelper.getFileOwner(dir);
						TFACLogger.logger.debug("Remove Directory User : " + this.reqUser);
						TFACLogger.logger.debug("Directory Owner : " + dirOwner);
						if (dirOwner != null && !dirOwner.equals(this.reqUser))
						{
							socWriter.println("User " + this.reqUser + " does not have permission to remove the directory " + dir);
							socWriter.println("FAILED");
							isProcessed = true;
							return;
						}
						TFACLogger.logger.debug("In remove subdirectory nodelist: " + nodelist);
						// Same routing as removedirectory, but the reply is always DONE. The
						// status is only logged.
						if ("".equals(nodelist) || "local".equals(nodelist))
						{
							status = TFADirectoryManager.removeSubDirectories(dir, socWriter);
						}
						else
						{
							if (host.equals(hostName))
							{
								status = removeSubDirectoryInNodes(socWriter, dir, nodelist);
							}
						}
						socWriter.println("DONE");
						TFACLogger.logger.debug("In remove subdirectory status: " + status);
						isProcessed = true;
					}
					else if (action.equals("printbuildversion"))
					{
						// Build id followed by DONE. The session stays open.
						String buildVersion = Properties.getTFABuildID();
						socWriter.println(buildVersion);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printprotocols"))
					{
						TFACLogger.logger.debug("Print Protocols Requested");
						// Each line ends with "!<host>", so lines from several nodes can be told
						// apart.
						socWriter.println("Available : " + Global.availableProtocols + "!" + hostName);
						socWriter.println("Restricted : " + Global.restrictedProtocols + "!" + hostName);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("manageips"))
					{
						// Args are "<option> <rest>": the first word is the option and the text
						// after the first space is the rest. With no space, indexOf gives -1, so
						// the rest is the whole args string.
						String opt = noun.split(" ")[0];
						if (TFAIpsManager.addTFAIps(opt, Calendar.getInstance().getTime(), noun.substring(noun.indexOf(" ") + 1)))
							socWriter.println("SUCCESS");
						else
							socWriter.println("FAILED");
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("removeips"))
					{
						// The args are passed unchanged to removeTFAIps, and its boolean becomes
						// SUCCESS or FAILED.
						if (TFAIpsManager.removeTFAIps(noun))
							socWriter.println("SUCCESS");
						else
							socWriter.println("FAILED");
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("resumeips"))
					{
						// A non-null status string is echoed before SUCCESS. Null means the resume
						// failed.
						String status = TFAIpsManager.resumeTFAIps(noun);
						if (status != null)
						{
							socWriter.println(status);
							socWriter.println("SUCCESS");
						}
						else
							socWriter.println("FAILED");
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("getsuspendedips"))
					{
						// Each suspended entry is printed as "<collection id> <timestamp> <args>".
						List<TFAIps> list = TFAIpsManager.getAllTFAIps();
						for (TFAIps data : list)
						{
							socWriter.println(data.getCollectionId() + " " + data.getTimestamp() + " " + data.getCmdArgs());
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("testmail"))
					{
						Notification n = new Notification();
						// The first ':' field is the recipient. The success line is written as
						// soon as start() returns, so delivery is not checked.
						String[] argarray = noun.split(":");
						String to = argarray[0].trim();
						n.setTo(to);
						n.setFrom("tfa");
						n.setSubject("Test Mail From TFA");
						n.setMessage("This is test Message from TFA");
						n.start();
						socWriter.println("Successfully sent mail to " + to);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("checktfaaccess"))
					{
						// checktfaaccess and checkuseraccess test the user named in the args, not
						// the session user. The first replies SUCCESS or FAILED with no DONE. The
						// second replies ACCESS GRANTED only on success, and then DONE.
						String user = noun.split(":")[0].trim();
						boolean validUser = TFAAccessManager.checkUserAccess(user);
						if (validUser)
							socWriter.println("SUCCESS");
						else
							socWriter.println("FAILED");
						isProcessed = true;
					}
					else if (action.equals("checkaccessonremote"))
					{
						// Args are "<host>:<user>". TFAAccessManager gets the client writer, so
						// lines from it can come before SUCCESS or FAILED.
						String host_checkaccess = noun.split(":")[0].trim();
						String user_checkaccess = noun.split(":")[1].trim();
						boolean validAccess = TFAAccessManager.checkUserAccessOnRemote(host_checkaccess, user_checkaccess, socWriter);
						if (validAccess)
							socWriter.println("SUCCESS");
						else
							socWriter.println("FAILED");
						isProcessed = true;
					}
					else if (action.equals("checkuseraccess"))
					{
						String user = noun.split(":")[0].trim();
						boolean validUser = TFAAccessManager.checkUserAccess(user);
						if (validUser)
							socWriter.println("ACCESS GRANTED");
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("listtfausers"))
					{
						// TFAAccessManager writes the user list straight to the client before
						// DONE.
						TFAAccessManager.listTFAUsers(socWriter);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printExaDom0"))
					{
						TFACLogger.logger.debug("Inside printExaDom0 for : "+ noun);
						// With no registered host, the literal line "NULL" is sent, so the reader
						// always gets one value line before DONE.
						String regExaDom0Host = ExaDom0RegistryManager.getRegisteredExaDom0Host();
						if (regExaDom0Host == null)
						{
							socWriter.println("NULL");
						}
						else
							socWriter.println(regExaDom0Host);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("gethashkey"))
					{
						// The hash key from the GPNP profile reader is sent as one line.
						socWriter.println(GPNPProfileXMLReader.getInstance().getHashKey());
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("showactionmonitor"))
					{
						// A null filter prints all actions. Unlike printactions, no other node is
						// asked.
						Action.printAll(socWriter,null);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("getLogDirectory"))
					{
						// Location replies are followed by '!', e.g. "/u01/log!".
						// getInventoryLocation, getRepositoryLocation and getReplacedHostName use
						// the same form.
						String outputDir = Properties.logDir.trim();
						socWriter.println(outputDir + "!");
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("getInventoryLocation"))
					{
						// The args name a node. This node answers from Properties, and any other
						// node is asked over a socket with its reply copied up to DONE.
						String node = noun.trim();
						if(hostName.equals(node))
						{
							String inventoryDir = Properties.inventoryDir.trim();
							socWriter.println(inventoryDir + "!");
						}
						else
						{
							dumpRemoteInventoryLocation(socWriter, node);
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printrepository"))
					{
						// The local repository is printed when the args are empty or name this
						// node. On the sender's node, args naming another node make
						// dumpRepositoryInAllNodes ask only that node, and empty args ask every
						// other node.
						String node = "";
						if (noun == null || noun.trim().equals("") || noun.trim().equalsIgnoreCase(hostName))
						{
							RepositoryManager re = RepositoryManager.getInstance();
							re.printRepository(socWriter);
						}
						if (noun != null)
						{
							node = noun.trim();
						}
						if (host.equals(new Host().getHostname().trim()) && !node.equalsIgnoreCase(hostName))
						{
							dumpRepositoryInAllNodes(socWriter, node);
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printlocationofrepository"))
					{
						// Unlike getRepositoryLocation, the directory is sent without a trailing
						// '!'.
						String location = RepositoryManager.getInstance().getDirectory();
						TFACLogger.logger.info("printlocationofrepository"+location);
						socWriter.println(location);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("getRepositoryLocation"))
					{
						String node = noun.trim();
						if(hostName.equals(node))
						{
							String repositoryDir = RepositoryManager.getInstance().getDirectory();
							socWriter.println(repositoryDir + "!");
						}
						else
						{
							dumpRemoteRepositoryLocation(socWriter, node);
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("getReplacedHostName"))
					{
						String replacedName = noun.trim();
						// Sends the replacement name that StringUtil holds for the given name,
						// followed by '!'.
						String replacedHost = StringUtil.getReplacementFor(replacedName);
						socWriter.println(replacedHost + "!");
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printmaxsizeofrepository"))
					{
						// Maximum repository size in megabytes, sent as a number line.
						long maxSize = RepositoryManager.getInstance().getMaxSizeMegabytes();
						socWriter.println(maxSize);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printactions"))
					{
						// The args pass as the filter for Action.printAll. On the sender's node
						// the other nodes' matching actions follow.
						Action.printAll(socWriter, noun);
						if (host.equals(new Host().getHostname().trim()))
						{
							dumpActionsInAllNodes(socWriter, noun);
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printOngoingCollections"))
					{
						// Ongoing collections of this node first, then, on the sender's node,
						// those of every other node.
						Action.getOngoingCollections(socWriter);
						if (host.equals(new Host().getHostname().trim()))
						{
							dumpOngoingCollectionsInAllNodes(socWriter);
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printtfahome"))
					{
						// getTFAHome on another node sends this request and joins the reply lines
						// up to DONE. A null home therefore arrives as an empty string.
						String tfahome = Properties.tfaHome;
						TFACLogger.logger.debug("Inside print printtfahome "+tfahome);
						if(tfahome != null)
							socWriter.println(tfahome);
						else
							socWriter.println("");
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printreceivers"))
					{
						TFACLogger.logger.debug("Print Receivers Requested");
						// The receiver entities are printed as collectors in short form.
						TFAReceiver.printAll(socWriter, "collector", false);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printcollectors"))
					{
						TFACLogger.logger.debug("Print Collectors Requested");
						String longPrint  = noun;
						// Only a node in receiver mode has collectors. Args "false" print the
						// short form, and any other value prints the long one.
						if(mode.equals("receiver"))
						{
							if(longPrint.equals("false"))
							{
								TFAReceiver.printAll(socWriter, "receiver", false);
							}
							else
							{
								TFAReceiver.printAll(socWriter, "receiver", true);
							}
						}
						else
						{
							socWriter.println("No collectors found as you can't register collectors in collectors cluster");
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("uploadstatus"))
					{
						TFACLogger.logger.debug("Upload Status Args : " + noun);
						String tag = null;
						// Empty args give "false" without a lookup. Otherwise the tag's upload
						// status is printed as "true" or "false".
						if(noun != null && noun.length() > 0)
						{
							tag = noun;
						}
						boolean isCollected = false;
						if(tag != null)
						{
							isCollected = UploadCollection.getCollectionUploadStatus(tag);
						}
						socWriter.println(isCollected);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printuploads"))
					{
						// With a tag, only that collection's uploads are printed. Without one, all
						// are printed.
						TFACLogger.logger.debug("Upload Collection Args : " + noun);
						String tag = null;
						if(noun != null && noun.length() > 0)
						{
							tag = noun;
						}
						if(tag != null)
							UploadCollection.printCollection(socWriter, tag);
						else
							UploadCollection.printCollections(socWriter);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printcollectionstatus"))
					{
						// Empty args print only DONE. Otherwise the status of the named collection
						// id is printed.
						TFACLogger.logger.debug("Print Collection Status Args : " + noun);
						String collid = null;
						if(noun != null && noun.length() > 0)
						{
							collid = noun;
						}
						if(collid != null)
							Action.getCollectionStatus(socWriter, collid);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printcollection"))
					{
						TFACLogger.logger.debug("Print Collection Args : " + noun);
						String collid = null;
						if(noun != null && noun.length() > 0)
						{
							collid = noun;
						}
						if(collid != null)
							CollectionManager.printCollection(socWriter, collid);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printcollections"))
					{
						// A window given as "<n>h" or "<n>d" becomes seconds, so "3h" is 10800 and
						// "2d" is 172800. No args or any other suffix leaves 0, which is passed as
						// is to CollectionManager together with the session user.
						boolean retstat = false;
						long diffInSecs = 0;
						if (noun != null && !noun.equals("")) 
						{
							TFACLogger.logger.debug("printcollections args: " + noun);
							String timeInHours = noun.trim(); 
							String newTimestr = null; 
							if(timeInHours.endsWith("h")) 
							{ 
								newTimestr = timeInHours.substring(0,timeInHours.indexOf("h")); 
								if (newTimestr != null) 
								{ 
									int timeInHr = new Integer(newTimestr).intValue(); 
									diffInSecs = timeInHr * 60 * 60;
									TFACLogger.logger.debug("timeInHours " + timeInHr + " diffInSecs " + diffInSecs); 
								} 
							} 
							else if(timeInHours.endsWith("d")) 
							{ 
								newTimestr = timeInHours.substring(0,timeInHours.indexOf("d")); 
								if (newTimestr != null)
								{
									int timeInDay = new Integer(newTimestr).intValue();
									diffInSecs = timeInDay * 24 * 60 * 60; 
									TFACLogger.logger.debug("timeInDays " + timeInDay + " diffInSecs " + diffInSecs);
								}
							}
						}
						String collectionString = CollectionManager.printCollections(socWriter, diffInSecs, this.reqUser);
						socWriter.println(collectionString);
						socWriter.println("DONE");
						isProcessed = true;
					}	
					else if (action.equals("stopcollection"))
					{
						// isLocal tells CollectionManager whether this node is the sender. The
						// returned string is the whole reply, with no DONE added here.
						String collID = noun.trim();
						boolean isLocal = false;	
						if(host.equals(hostName))
							isLocal = true;
						String retStr = CollectionManager.stopCollection(collID, socWriter, isLocal);
						socWriter.println(retStr);
						isProcessed = true;
					}
					else if (action.equals("printhosts"))
					{
						TFACLogger.logger.debug("Print Hosts Requested");
						// Every host in the store is printed with TFAHost.printAll.
						TFAHost.printAll(socWriter);
						socWriter.println("DONE");
						isProcessed = true;
					}					
					else if (action.equals("printrobjects"))
					{
						// Only "show" and "showtype" print anything. Other args get just DONE.
						String type  = noun;
						TFACLogger.logger.debug("Print R Objects Requested and type is " + type);
						if ( type.equals("show") || type.equals("showtype"))
							TFAReceiver.printRObjects(socWriter, "All" , type);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("getsubcompvalues"))
					{
						String comp = noun;
						TFACLogger.logger.info("getsubcompvalues: " + comp);
						// The values are written with print, not println, so unless the text ends
						// in a newline, DONE is joined to its last line.
						socWriter.print(ComponentEntityManager.getSubCompValues(comp.trim()));
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printevents"))
					{
						// The window defaults to 86400 seconds (24 x 60 x 60, one day). "-since
						// 6h" makes it 21600 and "-since 2d" makes it 172800.
						long defaultDiff = 86400L;
						long chosenDiff = defaultDiff;
						String[] argarray = (noun == null ? "" : noun).trim().split(" ");
						List<String> cells = new ArrayList<String>();
						for (int i=0; i < argarray.length; i++)
						{
							String token = argarray[i].trim();
							if (token.equalsIgnoreCase("-since"))
							{
								String timeInHours = argarray[i+1];
								String newTimestr = null;
								if(timeInHours.endsWith("h"))
								{
									newTimestr = timeInHours.substring(0,timeInHours.indexOf("h"));
									if (newTimestr != null)
									{
										int timeInHr = new Integer(newTimestr).intValue();
										chosenDiff = timeInHr * 60 * 60;
										TFACLogger.logger.debug("timeInHours " + timeInHr +" diffInSecs "+chosenDiff);
									}
								}
								else if(timeInHours.endsWith("d"))
								{
									newTimestr = timeInHours.substring(0,timeInHours.indexOf("d"));
									if (newTimestr != null)
									{
										int timeInDay = new Integer(newTimestr).intValue();
										chosenDiff = timeInDay * 24 * 60 * 60;
										TFACLogger.logger.debug("timeInDays " + timeInDay +" diffInSecs "+chosenDiff);
									}
								}
							}
							// "-cell all" reads cellnames.txt one name per line, and "-cell c1,c2"
							// gives [c1, c2]. When any cells are named, their XML events are
							// printed after the local events.
							if (token.equalsIgnoreCase("-cell"))
							{
								 if (argarray[i+1].equalsIgnoreCase("all"))
								 {
								 		BufferedReader reader = null;
								 		String cellFile = Properties.internalDir + File.separator + "cellnames.txt";
								 		if (new File(cellFile).exists())
								 		{
								 			try
								 			{
								 				reader = new BufferedReader (new FileReader (cellFile));
								 				String scanned_cell;
								 				while ((scanned_cell = reader.readLine())!= null)
								 				{
								 					cells.add(scanned_cell.trim());
								 				}
								 			} catch (FileNotFoundException fnfe)
			 								{
								    			TFACLogger.logger.error("NonRootMessageHandler : FileNotFoundException encountered in printevents");
			 								}
			 								catch (IOException e)
			 								{
			 									TFACLogger.logger.error("NonRootMessageHandler : IOException encountered in printevents");
			 								}
			 								finally
			 								{
			 									if (null != reader)
			 									{
			 										reader.close();
			 									}
			 								}
								 		}
								 }
								 else
								 {
								 		String inpList = argarray[i+1];
								 		String[] cellList = inpList.split(",");
								 		for (String cell : cellList)
								 		{
								 				cells.add(cell.trim());
								 		}
								 }
							}
						}
						// DatabaseParameter events take no window. Every other event type is
						// filtered by chosenDiff.
						InstanceStartup.printEvents(socWriter, chosenDiff);
						InstanceShutdown.printEvents(socWriter, chosenDiff);
						DatabaseParameter.printEvents(socWriter);
						DatabaseGeneralError.printEvents(socWriter, chosenDiff);
						AlertClusterEviction.printEvents(socWriter, chosenDiff);
						AlertClusterReconfiguration.printEvents(socWriter, chosenDiff);
						Generic.printEvents(socWriter, chosenDiff);
						AdrIncident.printEvents(socWriter, chosenDiff);
						if (cells.size() > 0)
						{
							InstanceStartup.printXMLEvents(socWriter, chosenDiff, cells);
							InstanceShutdown.printXMLEvents(socWriter, chosenDiff, cells);
							DatabaseParameter.printXMLEvents(socWriter, cells);
							DatabaseGeneralError.printXMLEvents(socWriter, chosenDiff, cells);
							AlertClusterEviction.printXMLEvents(socWriter, chosenDiff, cells);
							AlertClusterReconfiguration.printXMLEvents(socWriter, chosenDiff, cells);
							Generic.printXMLEvents(socWriter, chosenDiff, cells);
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printstartups"))
					{
						TFACLogger.logger.debug("Print Startups Requested");
						// This branch and the print branches after it dump one event type each
						// with no time window, followed by DONE.
						InstanceStartup.printAll(socWriter);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printshutdowns"))
					{
						TFACLogger.logger.debug("Print Shutdowns Requested");
						InstanceShutdown.printAll(socWriter);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printparameters"))
					{
						TFACLogger.logger.debug("Print Parameters Requested");
						DatabaseParameter.printAll(socWriter);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printerrors"))
					{
						TFACLogger.logger.debug("Print Errors Requested");
						DatabaseGeneralError.printAll(socWriter);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printclustereviction"))
					{
						TFACLogger.logger.debug("Print Cluster Evictions Requested");
						AlertClusterEviction.printAll(socWriter);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printclusterreconfig"))
					{
						TFACLogger.logger.debug("Print Cluster Reconfigurations Requested");
						AlertClusterReconfiguration.printAll(socWriter);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printgenericevent"))
					{
						TFACLogger.logger.debug("Print Generic Events Requested");
						Generic.printAll(socWriter);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printadrincidents"))
					{
						TFACLogger.logger.debug("Print ADR Incidents Requested");
						AdrIncident.printAll(socWriter);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printinventory"))
					{
						TFACLogger.logger.debug("Print Inventory Requested " + noun);
						// Empty or "local" args print this node's inventory. Any other value is
						// "all" or a comma list for dumpInventoryInNodes.
						if(noun == null || noun.trim().equals("") || noun.trim().equals("local"))
							TFAInventoryManager.printInventory(socWriter);
						else
							dumpInventoryInNodes(socWriter, noun.trim());
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printinventorymerge"))
					{
						TFACLogger.logger.debug("Print Inventory For Merge Requested");
						// The args go unchanged to printInvFilesForMerge.
						TFAInventoryManager.printInvFilesForMerge(socWriter, noun);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printdirectories"))
					{
						TFACLogger.logger.debug("Inside printdirectories " + noun);
						String nodes = null;
						String comp = "";
						String policy = "";
						String permission = "";

						if (noun != null && !noun.trim().equals(""))
						{
							// Args are "<component>:<policy>:<permission>:<nodes>". A missing
							// field throws and leaves the earlier ones set, so "db:all" gives
							// component db, policy all, an empty permission and a local dump.
							try 
							{
								String[] filters = noun.split(":");
								if (filters != null)
								{
									comp = filters[0];
									policy = filters[1];
									permission = filters[2];
									nodes = filters[3];
								}
							}
							catch (Exception e) 
							{ 
							}
						}
						TFACLogger.logger.debug("Inside printdirectories comp: " + comp + " policy: " + policy
								+ " permission: " + permission + " nodes: " + nodes);
						if (nodes == null || nodes.equals("") || nodes.equals("local"))
						{
							TFADirectoryManager.dumpDirectories(socWriter, comp, policy, permission);
						}
						else
						{
							dumpDirectoriesInNodes(socWriter, nodes, comp, policy, permission);
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printinvrunstat"))
					{
						// Inventory run statistics of this node, then, on the sender's node, those
						// of every other node.
						InventoryRun.print(socWriter);
						if (host.equals(new Host().getHostname().trim()))
						{
							dumpInventoryRunStatsInAllNodes(socWriter);
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("lastrediscoveryrun"))
					{
						// Prints the last rediscovery time when the periodic checker exists and
						// has one. Otherwise only DONE is sent.
						if(Global.getPeriodicCheckerThread() != null)
						{
							Date lastRedicoveryDate = Global.getPeriodicCheckerThread().getLastRediscoveryRun();
							if(lastRedicoveryDate != null)
							{
								socWriter.println(lastRedicoveryDate);
							}
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printconfig"))
					{
						TFACLogger.logger.debug("Print Config Requested " + noun);
						// Args are '~'-separated key=value pairs, e.g. "node=local~name=x". Node
						// "local", in any case, prints here. Any other value is a node list for
						// dumpConfigInNodes.
						String[] toks = noun.split("~");
						Map<String, String> items = new HashMap<String, String>();
						for (int i = 0; i < toks.length; i++)
						{
							items.put(toks[i].split("=")[0].trim(),
									toks[i].split("=")[1].trim());
						}
						if (items.get("node").equalsIgnoreCase("local"))
						{
							ConfigManager.printConfig(socWriter, items.get("name"));
						}
						else
						{
							dumpConfigInNodes(socWriter, items.get("node"), items.get("name"));
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printinternalconfig"))
					{
						TFACLogger.logger.debug("Print Internal Config Requested " + noun);
						// Values are read from Global. Each line ends with an extra "\n", so blank
						// lines separate them in the output.
						socWriter.println("Number of Threads to inventory files in parallel : " 
										+ Global.getThreadPoolSizeForInventory() + "\n");
						socWriter.println("File Count to switch inventory to parallel file processing : " 
										+ Global.getFileCountInventorySwitch() + "\n");
						if(Global.isInternalSearchString())
							socWriter.println("Search String based script execution : ON\n");
						else
							socWriter.println("Search String based script execution : OFF\n");
						if(Global.isCollectAllDirsByFile())
							socWriter.println("Collect All Directories by XML file : ON\n");
						else
							socWriter.println("Collect All Directories by XML file : OFF\n");
						String regExaDom0Host = ExaDom0RegistryManager.getRegisteredExaDom0Host();
						if(regExaDom0Host != null)
							socWriter.println("Registered ExaDom0 Host: " + regExaDom0Host + "\n");
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printlog"))
					{
						// Only a fixed notice with this node's name is returned.
						String nodename = new Host().getHostname().trim();
						socWriter.println("Node: " + nodename);
						socWriter.println("Feature Not Available: ");
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (requestString.contains("getcollectornodes"))
					{
						Set<String> collectors = RGlobal.collectorKeys.keySet();
						TFACLogger.logger.debug("In getcollectornodes set size " + collectors.size());
						for (String collector : collectors)
						{
							socWriter.println("Collector:" + collector.trim());
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (requestString.contains("getcollectorkey"))
					{
						Set<String> collectors = RGlobal.collectorKeys.keySet();
						TFACLogger.logger.debug("In getcollectorkey set size " + collectors.size());
						String key = null;
						// Only the daemon's own user (as the receiver handler asks) and the grid owner get a key.
						boolean permitted = this.reqUser.equals(Properties.getUserName()) || this.reqUser.equals(getGridOwner());
						for (String collector : collectors)
						{
							if (permitted && collector.equals(noun))
							{
								key = collector.trim() + ":" + RGlobal.collectorKeys.get(collector);
							}
						}
						// println(null) writes the text "null" when no permitted key matched.
						socWriter.println(key);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (requestString.contains("removecollector"))
					{
						// In collector mode, data sending stops first: the file monitor is
						// stopped, real-time sending is switched off in the config, and
						// FileMonitor15's loop flag is cleared.
						if(mode.equals("collector"))
						{
							stopProducer(socWriter);
							ConfigManager.set("r.send.data.realtime", "false", "BOOLEAN");
							FileMonitor15.keeprunning = false;
						}

						// The node is removed from the receiver groups and from the port map. The
						// map is then set again and written to file, and the user's
						// collectorkey.store is pushed to every other node.
						String[] cmdArgs = noun.split(TFAARGSEP);
						String node = cmdArgs[0].trim();
						String status = TFAReceiverManager.removeGroup_collector(node, host);
						Map<String, Integer> portMapping = Global.getPortMapping();
						portMapping.remove(node);
						TFACLogger.logger.debug("updating port mapping after removal of " + node);
						TFACLogger.logger.debug("port mapping after removal" + portMapping);
						Global.setPortMapping(portMapping);
						Properties.writePortMappingToFile(portMapping); 
						socWriter.println(status);
						String file = Properties.tfaHome + File.separator + "." + this.reqUser.trim() + File.separator + "collectorkey.store";
						sendCollectorFile(socWriter, file);
						socWriter.println("DONE");
						isProcessed = true;
					}					
					else if (action.equals("updatetfametadata"))
					{
						// Args are three ':' fields. The first becomes RGlobal.topic, the second
						// is parsed as the port, and the third is passed as the first TFAMetaData
						// argument. addcollector broadcasts exactly this shape.
						noun = noun.trim();
						String[] cmdArgs = noun.split(":");
						RGlobal.topic = cmdArgs[0];
						RGlobal.tfaHome = Properties.tfaHome;
						int port = Integer.parseInt(cmdArgs[1]);
						String metaHost = cmdArgs[2];
						TFAMetaData data = new TFAMetaData(metaHost,RGlobal.topic,port);
						data.store();
						socWriter.println("DONE");
						isProcessed = true;
					}					
					else if (requestString.contains("addcollectornode"))
					{
						// The args go unchanged to addCollectorNode, and the reply is only DONE.
						TFAReceiverManager.addCollectorNode(noun);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (requestString.contains("addcollector"))
					{
						// Args are '~' fields. The first is skipped, and the rest are key=value
						// pairs from which collector, roption and ctype are read. roption is split
						// on '.'. When its second part is "auto", the third names an opts file in
						// the user's directory, so "y.auto.wrap" gives "wrap.opts".
						String[] s = noun.split("~");
						Map<String, String> params = new HashMap<String, String>();
						for (int i = 1; i < s.length; i++)
						{
							params.put(s[i].split("=")[0].trim(), s[i].split("=")[1].trim());
						}
						String node = params.get("collector");
						String dataDir =  Properties.tfaHome;

						String file = dataDir + File.separator + "." + this.reqUser.trim() + File.separator + "collectorkey.store";
						String key = null;
						String rOption = params.get("roption");
						String collectorType = params.get("ctype");
						int receiver_port = 0;
						String optsFile = "";
						String[] p = rOption.trim().split("\\.");
						if (p[1].equals("auto"))
						{
							optsFile = dataDir + File.separator + "." + this.reqUser + File.separator + p[2] + ".opts";
							TFACLogger.logger.debug("Opts file " + optsFile);
						}

						// An roption starting with 'y' reads the node's key from the user's
						// collectorkey.store. Any other value uses the key already held in
						// RGlobal.collectorKeys. Either way the key is encrypted, and a failure
						// leaves it null.
						if (rOption.startsWith("y"))
						{
							try
							{
								key = EncryptionUtil.encrypt(getKey(node, file));
							}
							catch(Exception e)
							{
							}
						}
						else
						{
							try
							{
								key = EncryptionUtil.encrypt(RGlobal.collectorKeys.get(node.trim()));
							}
							catch(Exception e)
							{
							}
						}

						String r_info = TFAMetaData.getTFAMetaData();
						TFACLogger.logger.info("got kopt:"+r_info);
						// With no stored receiver metadata, this node becomes the receiver. It
						// picks a port, stores a new 9-character random value with it, and
						// broadcasts "<host>:updatetfametadata:<host>:<port>:<value>" in the form
						// the updatetfametadata branch reads.
						if (r_info.equals("NONE"))
						{
							receiver_port = TFAReceiverManager.getReceiverPort();
							RGlobal.receiverPortForCollectors = receiver_port;
							RGlobal.topic = hostName.trim();
							RGlobal.tfaHome = Properties.tfaHome;
							r_info = hostName.trim() + ":" + Integer.toString(receiver_port);
							TFACLogger.logger.info("updating rinfo in tfa nodes:"+r_info);
							String new_kopt = new RandomString(9).nextString();
							TFAMetaData tfametadata = new TFAMetaData(new_kopt,RGlobal.topic,receiver_port);
							tfametadata.store();
							String r_info_kopt = r_info.trim() + ":" + new_kopt;
							String broadcastmsg = hostName + ":updatetfametadata:" + r_info_kopt;
							BroadcastMessage b = new BroadcastMessage(broadcastmsg);
							b.broadcast();
						}
						// A collector already in RGlobal.collectorKeys is not stored again, so a
						// repeated add keeps the first key and type.
						if(RGlobal.collectorKeys.containsKey(node))
						{
							TFACLogger.logger.debug("Collector node "+node+" was already added to the Receiver " + hostName);
						}
						else
						{
						TFACLogger.logger.debug("Adding Collector node "+node+" to the Receiver " + hostName);
						TFAReceiver receiver = new
							TFAReceiver(node.trim(),"blah","blah","/bah");
						receiver.setAttr("hostkey",key);
						receiver.setAttr("type",collectorType);
						receiver.store();
						RGlobal.collectorKeys.put(node,key);
						TFACLogger.logger.debug("Collector node "+node+" added to the Receiver " + hostName);
						}
						// The client gets "PORT:<receiver info>" and then "RHOSTS=<receiver
						// info>". Both carry the same value, since r_hosts is set to r_info before
						// it is sent.
						socWriter.println("PORT:"+r_info);
						String r_hosts = "";

						List<String> collectors = TFAHost.getHostsInTFA();
						for (String c : collectors)
						{
							if (r_hosts.equals(""))
								r_hosts = c + ":" + receiver_port;
							else
								r_hosts = r_hosts + "," + c + ":" + receiver_port;
						}
						r_hosts = r_info;
						socWriter.println("RHOSTS="+r_hosts);
						if (!optsFile.equals(""))
						{
							// The opts file is turned into a wrap file by the perl helper. Exit
							// status 1 means the helper printed an ERROR line.
							int exit_status = createWrapFile(optsFile, r_hosts, this.reqUser);
							if (exit_status == 1)
							{
								socWriter.println("FAILED : " +
										"Error while creating wrap file. Wrap file may not be proper xml file. " +
										"Check TFA logs for details.");
							}
						}
						// On the sender's node, the key store is pushed to every other node. A
						// syncclientobject broadcast then carries the collector's node, encrypted
						// key and type.
						if (host.equals(hostName))
						{
							sendCollectorFile(socWriter, file);
							String cArgs = "cnode="+node.trim() + "~" +
									"cpassword="+key.trim() + "~" +
									"ctype="+collectorType.trim();
							String bMsg = hostName+":syncclientobject:" + hostName+ "~" + cArgs;
							BroadcastMessage b = new BroadcastMessage(bMsg);
							b.broadcast();
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (requestString.contains("syncreceivernodes"))
					{
						// The first ':' field is the source node. The reply is SUCCESS with no
						// DONE.
						String rHost = noun.split(":")[0];

						TFACLogger.logger.info("Syncing cluster nodes with source as "+rHost);
						TFAReceiverManager.syncRNodes(rHost);
						socWriter.println("SUCCESS");
						isProcessed = true;
					}
					else if (requestString.contains("actionstore"))
					{
						// Args are "<action>:<name>:<status>:<complete>:<time>:<request args>".
						// The request args are the text after the first occurrence of the time
						// field, so "collect:tfactl:COMPLETE:true:null:-tag a:b" keeps "-tag a:b".
						// A time of "null" leaves the completion time unset, and the action is
						// stored under this node's name.
						String[] k = noun.split(":");
						String storeAction = k[0];
						String name = k[1];
						String actionStatus = k[2];
						boolean actionComplete = Boolean.parseBoolean(k[3]);
						String time = k[4];
						String actionArgs = noun.substring(noun.indexOf(k[4]) + k[4].length() + 1);
						Action a = new Action(storeAction, hostName, name, actionArgs);
						a.setActionStatus(actionStatus);
						a.setActionComplete(Boolean.valueOf(actionComplete));
						Date d = null;
						if (!time.equals("null"))
							a.setActionCompleteTime(new Date(Date.parse(time)));
						a.store();
						socWriter.println("SUCCESS");
						isProcessed = true;
					}
					else if (action.equals("setconfig"))
					{
						// Only the grid owner returned by getGridOwner may change settings, and
						// "redact" is the only parameter applied. Any other parameter gets a
						// refusal and FAIL, a non-owner gets FAIL, and DONE follows in every case.
						String gridOwner = getGridOwner();
						TFACLogger.logger.info("GRID OWNER : " + gridOwner);
						if (this.reqUser.equals(gridOwner))
						{
							TFACLogger.logger.debug("flags for setconfig : " + noun);
							String configValue = noun.trim();
							String cluFlag = "0";
							String toks_stmt = null;
							// With "_TFAARGSEP_", the first two TFAARGSEP fields are the value and
							// the cluster flag. Without it, three fields put the first two back
							// together as the value, so "a:b:1" gives value "a:b" and flag "1",
							// and two fields give value and flag. Args with no ':' make a
							// local-only change.
							if (noun.contains(":"))
							{
								if(noun.contains("_TFAARGSEP_"))
								{
									configValue = noun.split(TFAARGSEP)[0].trim();
									cluFlag = noun.split(TFAARGSEP)[1].trim();
									toks_stmt = noun.split(":_TFAARGSEP_")[1].trim();
								}
								else
								{
									if (noun.split(TFAARGSEP).length == 3)
									{
										String toks[] = noun.split(TFAARGSEP);
										configValue = toks[0].trim() + ":" + toks[1].trim();
										cluFlag = toks[2].trim();
									}
									else
									{
										configValue = noun.split(TFAARGSEP)[0].trim();
										cluFlag = noun.split(TFAARGSEP)[1].trim();
									}
								}
							}
							if(configValue.contains("redact="))
							{
								// This is to enable cluster wide redaction from TFA
								cluFlag = "1";
							}
							// The request goes to the other nodes before this node checks the
							// parameter. Each receiving node makes its own owner and parameter
							// checks, and its reply lines are echoed to the client.
							if (host.equals(hostName) && (cluFlag.equals("1")))
							{
								TFACLogger.logger.debug("Setting flag across cluster...");
								setConfigInAllNodes(socWriter, noun);
							}
							String[] configParts = configValue.trim().split("=");
							if(configParts.length > 1)
							{
								String configParam = configParts[0].trim();
								String configVal = configParts[1].trim();
								if(configParam.equalsIgnoreCase("redact"))
								{
									// The redact value is stored lower-cased in Global and written
									// to the config properties file as given.
									Global.redact = configVal.toString().toLowerCase();
									Utilities.updateConfigPropertiesFile("redact", configVal);
								}
								else
								{
									TFACLogger.logger.info("User "+this.reqUser+" doesn't have access to perform this Config update. Config Option: "+configParam);
									socWriter.println("User "+this.reqUser+" doesn't have access to perform this Config update. Config Option: "+configParam+"\nPlease contact TFA Administrator.");
									socWriter.println("FAIL");
								}
							}
						}
						else
						{
							socWriter.println("User "+this.reqUser+" doesn't have access to perform this action. Please contact TFA Administrator.");
							socWriter.println("FAIL");
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("blackout"))
					{
						// Args are "<print|add|remove> -option value ...". Runs of whitespace
						// collapse to one space and the text is cut at " -", so "add -targettype
						// host -target n1 -timeout 2h" gives targettype host, target n1 and
						// timeout 2h. -docollection and -c take no value and only set flags.
						TFACLogger.logger.info("Blackout Arguments : " + noun);
						if(noun == null || noun.length() == 0)
						{
							socWriter.println("Please pass arguments for blackout. Refer help for more details.");
							socWriter.println("DONE");
							isProcessed = true;
							return;
						}
						else
						{
							// Only the grid owner may manage blackouts, plus one fixed user name
							// when envType is ATP. Other users get a refusal line and then DONE.
							String gridOwner = getGridOwner();
							TFACLogger.logger.info("GRID OWNER : " + gridOwner);
							if (!this.reqUser.equals(gridOwner) 
									&& !(this.reqUser.equalsIgnoreCase("oracle") 
											&& Properties.envType.equalsIgnoreCase("ATP")))
							{
								socWriter.println("User " + this.reqUser + " doesn't have access to perform this action. Please contact the TFA Administrator.");
							}
							else
							{
									try
									{
										String blackoutCmd = noun.trim().replaceAll("(\\s+)", " ");
										String action_str = "";
										String blackoutargs = "";
										if(blackoutCmd.indexOf(" ") != -1)
										{
											blackoutargs = blackoutCmd.substring(blackoutCmd.indexOf(" "));
											action_str = blackoutCmd.substring(0, blackoutCmd.indexOf(" "));
										}
										else
										{
											action_str = blackoutCmd;
										}
										// Defaults are event ALL, target ALL, timeout 24h and
										// reason NA. A timeout of NONE becomes "1N" before
										// Utilities.addToCurrentTime turns it into the end time.
										String blackoutEvent = "ALL";
										String blackoutTarget = "ALL";
										String blackoutTargetType = null;
										String blackoutTime = "24h";
										String blackoutReason = "NA";
										String container = null;
										boolean doCollection = false;
										boolean collectOnRemoteNode = false;
	
										String[] argarray = blackoutargs.split(" -");
										for (int i = 0; i < argarray.length; i++)
										{
											String argument = argarray[i];
											String valueFollowingArg = null;
											if(argument != null && argument.length() != 0)
											{
												if (argument.indexOf(" ") != -1)
												{
													valueFollowingArg = argument.substring(argument.indexOf(" ")+1);
													argument = argument.substring(0, argument.indexOf(" "));
												}
												if(argument.equals("event"))
												{
													blackoutEvent = valueFollowingArg;
												}
												else if(argument.equals("target"))
												{
													blackoutTarget = valueFollowingArg;
												}
												else if(argument.equals("targettype"))
												{
													blackoutTargetType = valueFollowingArg;
												}
												else if(argument.equals("timeout"))
												{
													blackoutTime = valueFollowingArg;
												}
												else if(argument.equals("docollection"))
												{
													doCollection = true;
												}
												else if(argument.equals("container"))
												{
													container = valueFollowingArg;
												}
												else if(argument.equals("reason"))
												{
													blackoutReason = valueFollowingArg;
												}
												else if(argument.equals("c"))
												{
													collectOnRemoteNode = true;
												}
											}
										}
	
										// With a container and target type PDB, the target becomes
										// "<target>_CDBNAME_<container>", e.g.
										// "pdb1_CDBNAME_cdb1".
										if (null != container && blackoutTargetType.equalsIgnoreCase("PDB"))
										{
											blackoutTarget = blackoutTarget + "_CDBNAME_" + container;
										}
	
										if (blackoutTime.equalsIgnoreCase("NONE"))
										{
											blackoutTime = "1N";
										}
	
										// print needs no type. add and remove need a type listed
										// in Blackout.blackoutTypes, compared upper-cased, and
										// targettype ALL widens target and event to ALL. Both
										// refusals end the session after DONE.
										if(!action_str.equals("print") && !action_str.equals("add") && !action_str.equals("remove"))
										{
											socWriter.println("Please Enter valid Blackout Action : print | add | remove");
											socWriter.println("DONE");
											isProcessed = true;
											return;
										}
										else if(!action_str.equals("print") &&
												(blackoutTargetType == null || !Blackout.blackoutTypes.contains(blackoutTargetType.toUpperCase())))
										{
											socWriter.println("Please Enter valid Blackout Type : "+Blackout.blackoutTypes);
											socWriter.println("DONE");
											isProcessed = true;
											return;
										}
										else
										{
											if (blackoutTargetType != null && blackoutTargetType.equals("ALL"))
											{
												blackoutTarget = "ALL";
												blackoutEvent = "ALL";
											}
	
											boolean success = false;
											if(action_str.equals("print"))
											{
												Blackout.print(socWriter);
											}
											else if(action_str.equals("add"))
											{
												Date timeout = Utilities.addToCurrentTime(blackoutTime);
												success = Blackout.add(blackoutTargetType, blackoutTarget,
														blackoutEvent, new Date(), timeout, blackoutReason, doCollection);
												if (success)
													socWriter.println("Event \"" + blackoutEvent.toUpperCase() + "\" is blacked out untill " + timeout +
															" on targettype : " + blackoutTargetType + ", target : " + blackoutTarget);
												else
													socWriter.println("Failed to add Blackout details in TFA");
											}
											else if(action_str.equals("remove"))
											{
												success = Blackout.delete(blackoutTargetType, blackoutTarget, blackoutEvent);
												if (success)
													socWriter.println("Removed Blackouts for " + blackoutEvent.toUpperCase() + " events for targettype : " + blackoutTargetType + ", target : " + blackoutTarget);
												else
													socWriter.println("Failed to remove Blackout details in TFA");
											}
	
											// With -c, the request minus " -c" goes to the other
											// nodes, but only after a successful add or remove
											// here. print is never forwarded, because success
											// stays false for it.
											if(collectOnRemoteNode && success)
											{
												String updatedActionArg = noun.replaceAll(" -c", "");
												RemoteUtil.performActionsInRemoteNodes(updatedActionArg, socWriter, "blackout", "DONE", "FAIL", false);
											}
	
										}
									}
									catch (Exception e)
									{
										e.printStackTrace();
										socWriter.println("Exception while running TFA Blackout : " + e.getMessage());
									}
								}
							}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("updaternodes"))
					{
						// Args are "<src>~<src>...:<ph|pr>". A wrong shape, an action other than
						// ph or pr, or more sources than known receivers answers FAIL and waits
						// for the next request. With ph, the receiver nodes are synced from this
						// node after each update.
						String[] args = noun.split(":");
						if (args.length != 2)
						{
							socWriter.println("FAIL");
							isProcessed = true;
							continue;
						}
						String[] source_objects = args[0].split("~");
						String action_receiver = args[1];
						if (!action_receiver.equals("ph") && !action_receiver.equals("pr"))
						{
							socWriter.println("FAIL");
							isProcessed = true;
							continue;
						}
						List<TFAReceiver> rcv = new ArrayList<TFAReceiver>();
						rcv = TFAReceiver.getClients(null);
						if (source_objects.length == 0 || source_objects.length > rcv.size())
						{
							socWriter.println("FAIL");
							isProcessed = true;
							continue;
						}
						for (int i = 0; i < source_objects.length; i++)
						{
							TFACLogger.logger.debug("NRMH update R objects source - " + source_objects[i]);
							TFACLogger.logger.debug("NRMH update R objects action - " + action_receiver);
							TFAReceiverManager.updateRNodes(source_objects[i], action_receiver, true, -1, null, null);
							if (action_receiver.equals("ph"))
								TFAReceiverManager.syncRNodes(hostName);
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("removereceiver"))
					{
						// The first ':' field is the receiver node. It is removed from its group
						// and from the port map, which is stored and written to file. The status
						// is the only reply.
						String node = noun.split(":")[0].trim();
						String status = TFAReceiverManager.removeGroup(node, host);
						Map<String, Integer> portMapping = Global.getPortMapping();
						portMapping.remove(node);
						TFACLogger.logger.debug("updating port mapping after removal of " + node);
						TFACLogger.logger.debug("port mapping after removal" + portMapping);
						Global.setPortMapping(portMapping);
						Properties.writePortMappingToFile(portMapping);
						socWriter.println(status);
						isProcessed = true;
					}
					else if (requestString.contains("getpollingthreadaction"))
					{
						// The sender is the polling collector. Requested actions are looked up in
						// a fixed order, the five group-wide names first and then the two
						// host-specific disk-quota names, and only the first non-empty kind is
						// sent. updateActions marks those actions complete and returns the request
						// args of the last one.
						TFAReceiver r = TFAReceiver.getReceiverEntityByHost(host.trim());
						String r_info = "tfar_" + host.trim() + "_";
						// A collector this receiver no longer knows (or knows without a group) gets no group action,
						// but still its DONE: the polling collector waits for it.
						String group = r == null ? null : r.getAttr("group");
						String r_group = "tfar_" + String.valueOf(group).trim() + "_";
						Action a = null;
						List<Action> act = Action.getAction(r_group+"updatereceivers", "REQUESTED", false);
						if (act.size() == 0)
						{
							act = Action.getAction(r_group+"stopproducer", "REQUESTED", false);
						}
						if (act.size() == 0)
						{
							act = Action.getAction(r_group+"startmonitor", "REQUESTED", false);
						}
						if (act.size() == 0)
						{
							act = Action.getAction(r_group+"removecollector", "REQUESTED", false);
						}
						if (act.size() == 0)
						{
							act = Action.getAction(r_group+"resetoosmonitor", "REQUESTED", false);
						}
						if (act.size() == 0)
						{
							act = Action.getAction(r_info+"diskQuotaFull", "REQUESTED", false);
						}
						if (act.size() == 0)
						{
							act = Action.getAction(r_info+"diskQuotaAvailable", "REQUESTED", false);
						}
						if (act.size() > 0)
						{
							String msg = "";
							msg = updateActions(act);
							TFACLogger.logger.debug("Sending action to RM - " + msg);
							socWriter.println(msg);
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("printhostsandport"))
					{
						TFACLogger.logger.debug("Print Hosts Requested");
						// The receiver port is looked up once and cached in RGlobal. Each host's
						// port then follows as "Host Name:<host>,<port>".
						int receiver_port = RGlobal.receiverPortForCollectors;
						if (receiver_port == 0)
						{
							receiver_port = TFAReceiverManager.getReceiverPort();
							RGlobal.receiverPortForCollectors = receiver_port;
						}
						Map<String, Integer> allHostNames = getAllReceiverPorts(receiver_port);
						Set<Map.Entry<String, Integer>> set = allHostNames.entrySet();
						for (Map.Entry<String,Integer> entry:set)
						{
							TFACLogger.logger.debug("Host Name:" + entry.getKey() + "," + entry.getValue());
							socWriter.println("Host Name:" + entry.getKey() + "," + entry.getValue());
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("uploadtooss"))
					{
						// Object storage must be configured, and the literal text "null" counts as
						// not set.
						if (Global.ossUrl != null && !Global.ossUrl.isEmpty() && !Global.ossUrl.equals("null"))
						{
							Utilities.upload_to_OSS(noun);
						}
						else
						{
							socWriter.println("FAILED: Object storage properties are not set");
						}
						socWriter.println("DONE");
						isProcessed = true;
					}
					else if (action.equals("uploadtomos"))
					{
						String sr = null;
						String files = null;
						String walletParam = Properties.tfaHome + File.separator + "ewallet.p12";
						String[] argarray = noun.split("~");
						if (argarray.length >= 2)
						{
							sr = argarray[0];
							files = argarray[1];
							File f = new File(walletParam);
							if (!f.exists())
							{
								TFACLogger.logger.info("MOS Upload: Wallet file does not exists");
								socWriter.println("MOS setup needs to be done to use -wallet option");
								socWriter.println("Run: tfactl setupmos");
							}
							else
							{
								String[] upload_files = null;
								int rv_upload = 0;
								upload_files = files.split(":");
								TFACLogger.logger.debug("MOS Upload: Uploading files to sr - " + sr);
								for (int i = 0; i < upload_files.length; i++)
								{
									TFACLogger.logger.debug("MOS Upload: Uploading file  - " + upload_files[i]);
									SRUpload srupload = new SRUpload(Properties.ahfHome);
									srupload.sr = sr;
									srupload.fileToUpload = upload_files[i];
									rv_upload = srupload.upload();
									if (rv_upload == 0)
									{
										socWriter.println("Sucessfully uploaded file - " + upload_files[i]);
									}
									else
									{
										TFACLogger.logger.debug("MOS Upload: Upload failed for the file - " + upload_files[i]);	
										socWriter.println("Upload failed for the file - " + upload_files[i]);
									}
								}
							}
							socWriter.println("DONE");
							isProcessed = true;
						}
						else
						{
							TFACLogger.logger.info("MOS Upload: Missing SR/Files arguments");
							socWriter.println("Missing SR/Files arguments");
							socWriter.println("DONE");
							break;
						}
					}
					else if (action.equals("getAPIResult"))
					{
						TFACLogger.logger.debug("Calling getAPIResult with args" + noun);
						// The args go unchanged to the API manager, and its result string is the
						// reply before DONE.
						TFAAPIManager tfaAPIMgr = TFAAPIManager.getInstance();
						String apiResult = tfaAPIMgr.dispatchAPI(noun);
						socWriter.println(apiResult);
						socWriter.println("DONE");
						isProcessed = true;
					}
					else
					{
						// Any action not matched above gets a message naming the session user and
						// then FAIL, and the session stays open.
						if (!isProcessed)
						{
							socWriter.println("Unknown or Invalid Action received for user : " + this.reqUser);
							socWriter.println("FAIL");
						}
					}
				}
			}
			// Normal end of input. The lock file was already removed when the first line after the
			// sessionid arrived, so this call only acts if the stream ended before then.
			checkAndRemoveFile(sf);
			TFACLogger.logger.debug("NonRootMessageHandler : Closing and Exiting");
		}
		catch (SSLHandshakeException e)
		{
			// SSLHandshakeException is a subclass of IOException, so it has to be caught before
			// it. Both paths remove the lock file and leave closing to the finally block.
			checkAndRemoveFile(sf);
			TFACLogger.logger.error("NonRootMessageHandler : SSLHandshakeException in running NonRootMessageHandler Thread" + e.getMessage());
			e.printStackTrace();
		}
		catch (IOException e)
		{
			checkAndRemoveFile(sf);
			TFACLogger.logger.error("NonRootMessageHandler : IOException in running NonRootMessageHandler thread");
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// Closes whatever is still open. Resources nulled on the refusal paths are
				// skipped, and one IOException ends this cleanup with a log line.
				if (null != socWriter)
				{
					socWriter.close();
				}
				if (null != in)
				{
					in.close();
				}

				if (null != bw)
				{
					bw.close();
				}
				if (null != socket)
				{
					socket.close();
				}
			}
			catch (IOException ioe)
			{
				TFACLogger.logger.error("NonRootMessageHandler : Exception while closing resources: " + ioe.getMessage());
			}
		}
	}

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
			// An unknown-host or I/O failure leaves the loop, so the remaining hosts get no line
			// at all, unlike a refused connection.
			TFACLogger.logger.info("Don't know about host: "+hostname);
		} catch (IOException e) {
			TFACLogger.logger.info("Couldn't get I/O for the connection to Host : "+hostname);
			TFACLogger.logger.error("NonRootMessageHandler : IOException in checkTFAMainInAllNodes");
		} finally{
			try{
				if(null != in)
					in.close();
				// Closing the cursor releases it even after an error in the loop.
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
		// The three filter values arrive in the order run() passes them, component, policy and
		// permission. They are forwarded unchanged in that order to remote nodes and to the local
		// dumpDirectories.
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
		
		// With "" or "local" the node list stays empty and nothing is printed. run() calls this
		// method only for other values.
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
					// A listed name equal to this node prints its directories in-process, so a
					// list such as "nodeA,nodeB" on nodeA gives local and remote output in list
					// order.
					TFADirectoryManager.dumpDirectories(writer, starttime, endtime, component);
				}
			}

		} catch (UnknownHostException e) {
			// An I/O failure on one host ends the loop, and later hosts in the list, the local one
			// included, are not printed.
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
					// The local node prints its own config in-process, at its place in the list.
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
					// The local node prints its inventory in-process, at its place in the list.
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

	/*
	 * function dumpRemoteInventoryLocation
	 * 
	 * Asks the given remote host for its inventory location and prints the
	 * reply up to the "DONE" line. Nothing is sent when the host is the local
	 * one.
	 */

	private void dumpRemoteInventoryLocation(PrintWriter out,
			String socketHostname) {
		PrintWriter localCmdSocket = null;
		String line = null;
		String desSystem = null;
		String localHostName = new Host().getHostname().trim();
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
		BufferedReader localBufReader = null;

		try {

			desSystem = socketHostname;
			// Request format "<localHost>:getInventoryLocation:<targetHost>", e.g.
			// "nodeA:getInventoryLocation:nodeB".
			line = localHostName + ":getInventoryLocation:" + desSystem;

			// Exact, case-sensitive match against the trimmed local name. Only for a different
			// name is a request sent; otherwise the method prints nothing.
			if (socketHostname.equals(localHostName) == false) {

				TFACLogger.logger.debug("Making Socket connection to :"
						+ socketHostname);

				SSLSocket cmdSocket = SocketManager.getSecureSocketConnection(
						socketHostname.trim(), Global.getSocketPort(),
						trustStore, trustStorePassword);

				if (cmdSocket != null) {
					localCmdSocket = new PrintWriter(
							cmdSocket.getOutputStream(), true);
					localCmdSocket.println(line);

					localBufReader = new BufferedReader(
							new InputStreamReader(cmdSocket.getInputStream()));
					// The reply ends at a "DONE" line, which is not echoed, or at end of stream.
					while ((line = localBufReader.readLine()) != null) {

						if (line.equals("DONE"))
							break;
						out.println(line);
					}

					localBufReader.close();
					localBufReader = null;

					if (!cmdSocket.isClosed()) {
						cmdSocket.close();
					}
				} else {
					// The host name follows the message with no separator, e.g. "Connection
					// refused!nodeB".
					out.println("Connection refused!" + socketHostname);
				}
			}

		} catch (UnknownHostException e) {
			TFACLogger.logger.info("Don't know about host: " + socketHostname);
		} catch (IOException e) {
			TFACLogger.logger
					.info("Couldn't get I/O for the connection to Host : "
							+ socketHostname);
			TFACLogger.logger
					.error("NonRootMessageHandler : IOException in dumpRemoteInventoryLocation");
		} finally {
			// Releases the reader only when an exception left it open.
			try {
				if (null != localBufReader) {
					localBufReader.close();
				}
			} catch (Exception ex) {
				TFACLogger.logger
						.error("NonRootMessageHandler : "
								+ "Exception in dumpRemoteInventoryLocation while "
								+ "closing resources: " + ex.getMessage());
			}

		}
	}

	/*
	 * function dumpOngoingCollectionsInAllNodes
	 * 
	 * Asks every other known TFA host for its ongoing collections and prints
	 * each reply up to the "DONE" line.
	 */
	private void dumpOngoingCollectionsInAllNodes(PrintWriter out) {
		PrintWriter localCmdSocket = null;
		String line = null;
		String response = null;
		String desSystem = null;
		String localHostName = new Host().getHostname().trim();

		EntityCursor<TFAHost> tfaHostCursor = null;

		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
		BufferedReader localBufReader = null;

		CursorConfig cc = new CursorConfig();
		// Read-uncommitted lets the host listing go ahead without waiting on locks held by
		// writers, so a host still being added or removed may or may not be visible.
		cc.setReadUncommitted(true);

		try {
			tfaHostCursor = DbManager.getInstance()
					.getAllEntities(TFAHost.class).entities(null, cc);

			// The same request is sent unchanged to every remote host.
			line = localHostName + ":printOngoingCollections";
			Iterator<TFAHost> it = tfaHostCursor.iterator();
			while (it.hasNext()) {
				TFAHost host = it.next();
				desSystem = host.getHostname();
				// The match ignores case, so a listed name that differs from the local name only
				// in case is skipped.
				if (desSystem.equalsIgnoreCase(localHostName))
					continue;

				TFACLogger.logger.debug("Making Socket connection to :"
						+ desSystem);

				SSLSocket cmdSocket = SocketManager.getSecureSocketConnection(
						desSystem.trim(), Global.getSocketPort(), trustStore,
						trustStorePassword);

				// An unreachable host is reported inline and the walk moves on to the next host.
				if (cmdSocket == null) {
					out.println("Connection refused!" + desSystem);
					continue;
				}

				// Autoflush makes println send the request at once. Without it, the remote side
				// would never see the request and readLine would block.
				localCmdSocket = new PrintWriter(cmdSocket.getOutputStream(),
						true);
				localCmdSocket.println(line);

				localBufReader = new BufferedReader(
						new InputStreamReader(cmdSocket.getInputStream()));
				// Each remote reply is a series of lines ended by a "DONE" line, which is not
				// copied to out. End of stream also ends the reply.
				while ((response = localBufReader.readLine()) != null) {

					if (response.equals("DONE"))
						break;
					out.println(response);
				}

				// Closing the reader closes the socket's input stream and with it the socket. The
				// isClosed check keeps the socket from being closed twice.
				localBufReader.close();
				localBufReader = null;

				if (!cmdSocket.isClosed()) {
					cmdSocket.close();
				}
			}
		} catch (UnknownHostException e) {
			TFACLogger.logger.info("Don't know about host: " + desSystem);
		} catch (IOException e) {
			TFACLogger.logger
					.info("Couldn't get I/O for the connection to Host : "
							+ desSystem);
			TFACLogger.logger
					.error("NonRootMessageHandler : IOException in dumpOngoingCollectionsInAllNodes");
		} finally {
			// The reader is still open here only if reading failed part way. The normal path
			// closes it and sets it to null. The cursor must always be closed to release its
			// database resources.
			try {
				if (null != localBufReader) {
					localBufReader.close();
				}
				if (null != tfaHostCursor) {
					tfaHostCursor.close();
				}
			} catch (Exception ex) {
				TFACLogger.logger
						.error("NonRootMessageHandler : "
								+ "Exception in dumpOngoingCollectionsInAllNodes while "
								+ "closing resources: " + ex.getMessage());
			}

		}

	}

	/*
	 * function dumpActionsInAllNodes
	 * 
	 * Asks every other known TFA host for its actions (for the given id, or
	 * all of them when the id is null) and prints each reply up to the "DONE"
	 * line.
	 */
	private void dumpActionsInAllNodes(PrintWriter out, String cmdResultId) {
		PrintWriter localCmdSocket = null;
		String line = null;
		String response = null;
		String desSystem = null;
		String localHostName = new Host().getHostname().trim();

		EntityCursor<TFAHost> tfaHostCursor = null;

		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
		BufferedReader localBufReader = null;

		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);

		// The host list is read before the request line is built, so the cursor is open while each
		// remote node is asked.
		try {
			tfaHostCursor = DbManager.getInstance()
					.getAllEntities(TFAHost.class).entities(null, cc);

			line = localHostName + ":printactions:" + cmdResultId;
			// Without this, a null id would be sent literally, e.g. "nodeA:printactions:null".
			if (cmdResultId == null) {
				line = localHostName + ":printactions";
			}

			Iterator<TFAHost> it = tfaHostCursor.iterator();
			while (it.hasNext()) {
				TFAHost host = it.next();
				desSystem = host.getHostname();
				// The local host is skipped ignoring case. An unreachable host is reported as
				// "Connection refused!<host>" before the loop moves on.
				if (desSystem.equalsIgnoreCase(localHostName))
					continue;

				TFACLogger.logger.debug("Making Socket connection to :"
						+ desSystem);

				SSLSocket cmdSocket = SocketManager.getSecureSocketConnection(
						desSystem.trim(), Global.getSocketPort(), trustStore,
						trustStorePassword);

				if (cmdSocket == null) {
					out.println("Connection refused!" + desSystem);
					continue;
				}

				localCmdSocket = new PrintWriter(cmdSocket.getOutputStream(),
						true);
				localCmdSocket.println(line);

				localBufReader = new BufferedReader(
						new InputStreamReader(cmdSocket.getInputStream()));
				while ((response = localBufReader.readLine()) != null) {

					if (response.equals("DONE"))
						break;
					out.println(response);
				}

				localBufReader.close();
				localBufReader = null;

				if (!cmdSocket.isClosed()) {
					cmdSocket.close();
				}
			}
		} catch (UnknownHostException e) {
			TFACLogger.logger.info("Don't know about host: " + desSystem);
		} catch (IOException e) {
			TFACLogger.logger
					.info("Couldn't get I/O for the connection to Host : "
							+ desSystem);
			TFACLogger.logger
					.error("NonRootMessageHandler : IOException in dumpActionsInAllNodes");
		} finally {
			try {
				if (null != localBufReader) {
					localBufReader.close();
				}
				if (null != tfaHostCursor) {
					tfaHostCursor.close();
				}
			} catch (Exception ex) {
				TFACLogger.logger
						.error("NonRootMessageHandler : "
								+ "Exception in dumpActionsInAllNodes while "
								+ "closing resources: " + ex.getMessage());
			}

		}

	}

	/*
	 * function dumpRepositoryInAllNodes
	 * 
	 * Asks every other known TFA host for its repository and prints each reply
	 * up to the "DONE" line. When realSourceHost is not empty, that host is
	 * asked instead of the listed one.
	 */
	private void dumpRepositoryInAllNodes(PrintWriter out,
			String realSourceHost) {
		PrintWriter localCmdSocket = null;
		String line = null;
		String response = null;
		String desSystem = null;
		String localHostName = new Host().getHostname().trim();

		EntityCursor<TFAHost> tfaHostCursor = null;

		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
		BufferedReader localBufReader = null;

		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);

		try {
			tfaHostCursor = DbManager.getInstance()
					.getAllEntities(TFAHost.class).entities(null, cc);

			line = localHostName + ":printrepository";
			Iterator<TFAHost> it = tfaHostCursor.iterator();
			while (it.hasNext()) {
				TFAHost host = it.next();
				desSystem = host.getHostname();
				if (desSystem.equalsIgnoreCase(localHostName) == false) {
					// An empty realSourceHost means "no override". The value must not be null,
					// since equals is called on it.
					if (realSourceHost.equals("") == false) {
						// The override replaces the target only for remote entries, so the request
						// always goes to realSourceHost.
						desSystem = realSourceHost;
					}

					TFACLogger.logger.debug("Making Socket connection to :"
							+ desSystem);

					SSLSocket cmdSocket = SocketManager
							.getSecureSocketConnection(desSystem.trim(),
									Global.getSocketPort(), trustStore,
									trustStorePassword);

					if (cmdSocket != null) {
						localCmdSocket = new PrintWriter(
								cmdSocket.getOutputStream(), true);
						localCmdSocket.println(line);

						localBufReader = new BufferedReader(
								new InputStreamReader(
										cmdSocket.getInputStream()));
						while ((response = localBufReader.readLine()) != null) {

							if (response.equals("DONE"))
								break;
							out.println(response);
						}

						localBufReader.close();
						localBufReader = null;

						if (!cmdSocket.isClosed()) {
							cmdSocket.close();
						}
					} else {
						out.println("Connection refused!" + desSystem);
						continue;
					}

				}

				// With an override host, the walk stops after the first remote entry; the local
				// entry sends nothing and does not stop it. A refused connection skips this break
				// via continue, so the same override host is asked again for each later remote
				// entry.
				if (realSourceHost.equals("") == false && host.getHostname().equalsIgnoreCase(localHostName) == false) {
					break;
				}

			}
		} catch (UnknownHostException e) {
			TFACLogger.logger.info("Don't know about host: " + desSystem);
		} catch (IOException e) {
			TFACLogger.logger
					.info("Couldn't get I/O for the connection to Host : "
							+ desSystem);
			TFACLogger.logger
					.error("NonRootMessageHandler : IOException in dumpRepositoryInAllNodes");
		} finally {
			try {
				if (null != localBufReader) {
					localBufReader.close();
				}
				if (null != tfaHostCursor) {
					tfaHostCursor.close();
				}
			} catch (Exception ex) {
				TFACLogger.logger
						.error("NonRootMessageHandler : "
								+ "Exception in dumpRepositoryInAllNodes while "
								+ "closing resources: " + ex.getMessage());
			}

		}

	}

	/*
	 * function dumpRemoteRepositoryLocation
	 * 
	 * Asks the given remote host for the location of its TFA repository and
	 * prints the reply up to the "DONE" line. Nothing is sent when the host is
	 * the local one.
	 */

	private void dumpRemoteRepositoryLocation(PrintWriter out,
			String socketHostname) {
		PrintWriter localCmdSocket = null;
		String line = null;
		String desSystem = null;
		String localHostName = new Host().getHostname().trim();
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
		BufferedReader localBufReader = null;

		try {

			desSystem = socketHostname;
			// Request format "<localHost>:getRepositoryLocation:<targetHost>".
			line = localHostName + ":getRepositoryLocation:" + desSystem;

			// Exact, case-sensitive match, as in dumpRemoteInventoryLocation. For the local name
			// nothing is printed, and run() answers that case itself before calling here.
			if (socketHostname.equals(localHostName) == false) {

				TFACLogger.logger.debug("Making Socket connection to :"
						+ socketHostname);

				SSLSocket cmdSocket = SocketManager.getSecureSocketConnection(
						socketHostname.trim(), Global.getSocketPort(),
						trustStore, trustStorePassword);

				if (cmdSocket != null) {
					localCmdSocket = new PrintWriter(
							cmdSocket.getOutputStream(), true);
					localCmdSocket.println(line);

					localBufReader = new BufferedReader(
							new InputStreamReader(cmdSocket.getInputStream()));
					while ((line = localBufReader.readLine()) != null) {

						if (line.equals("DONE"))
							break;
						out.println(line);
					}

					localBufReader.close();
					localBufReader = null;

					if (!cmdSocket.isClosed()) {
						cmdSocket.close();
					}
				} else {
					out.println("Connection refused!" + socketHostname);
				}

			}

		} catch (UnknownHostException e) {
			TFACLogger.logger.info("Don't know about host: " + socketHostname);
		} catch (IOException e) {
			TFACLogger.logger
					.info("Couldn't get I/O for the connection to Host : "
							+ socketHostname);
			TFACLogger.logger
					.error("NonRootMessageHandler : IOException in dumpRemoteRepositoryLocation");
		} finally {
			try {
				if (null != localBufReader) {
					localBufReader.close();
				}
			} catch (Exception ex) {
				TFACLogger.logger
						.error("NonRootMessageHandler : "
								+ "Exception in dumpRemoteRepositoryLocation while "
								+ "closing resources: " + ex.getMessage());
			}

		}
	}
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
            // The request carries no args. A receiving node answers from its printlog branch with
            // its name and a notice, ended by DONE.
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
                        // An unreachable host gets an error block, set off by blank lines, instead
                        // of a refused-connection line.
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
                // Only other nodes are asked, and they answer from their printtfahome branch.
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
    // Message format "<local>:zipreadyfortransferusingtag:<tag>:<bytes>", e.g.
    // "nodeA:zipreadyfortransferusingtag:cellnames:2048". The tag itself is sent, not the resolved
    // path.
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
    	// Every exception is logged and swallowed, so the copytagfile branch still ends with DONE.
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
        // The node is asked to run the command through su as asUser, e.g.
        // "nodeA:runcommandinhost:su alice -c tfactlips:<args>". The args travel after a final
        // ':'.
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
			// Reply lines are copied until DONE or end of stream. DONE is not copied, so the
			// caller adds its own.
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
			// Every exception is caught here, so a failure on the node shows only as missing
			// output.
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
			
	        // The node list is split on single spaces, and the request carries only the tag.
	        // Unreachable nodes are skipped without a line.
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

				// Unlike the other helpers, this copies every reply line, DONE included, until the
				// node closes the stream. It stops asking further nodes once a reply says the tag
				// exists.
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
			// "all" uses every stored host, and anything else is a trimmed comma list. send2Writer
			// is set only when the explicit list does not contain this node's name as a substring.
			// With "all", or a list naming this node, remote output is read but not shown.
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
			
	        // Each node gets the full original args, node list included. The receiving node is not
	        // the sender, so it adds locally and does not forward.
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
		        	// A node's reply ends at DONE or at a line starting with SUCCESS or FAILED.
		        	// That line is echoed under the same send2Writer rule as the rest.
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
			
	        // Same host selection and reply handling as addDirectoryInNodes, sending
	        // modifydirectorypermission with the full original args.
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
		
		// result stays DONE unless this node appears in the list, in which case it holds the local
		// removal status. Remote replies are read up to their status line and dropped.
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
					
				
					// Unreachable nodes are skipped without telling the client.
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
	
	
	/**
	 * Swaps this node's name for remoteBase in the "<host>/tfa_home" part of the home path, so
	 * "/u01/nodeA/tfa_home" becomes "/u01/nodeB/tfa_home" for remoteBase nodeB. A home without
	 * that segment is returned unchanged. The search text is a regex, so a '.' in the host name
	 * matches any character.
	 */
	private String getRemoteTFAHome(String remoteBase) {
		
		String localNodeName = (new Host()).getHostname().trim();
		String pathSeparator = File.separator;
		String toReplace = localNodeName+pathSeparator+"tfa_home";
		String newString = remoteBase+pathSeparator+"tfa_home";
		return (Properties.tfaHome.trim()).replaceAll(toReplace, newString);
	}
	
	/**
	 * Maps a request tag to a shell command or a file path; returns null for an unknown tag or one
	 * that fails its checks. Some branches give a bare path, not a command.
	 */
	private String getCommandFromTag(String tag) {
		String cmd = null;
				Properties.tfaHome.trim();
		String tfactlCmd = Properties.tfactl;
		// Checked first, so a tag that starts with the tfactl path is passed through, cut at its
		// first ';'. For example "<tfactl> print status;x" gives "<tfactl> print status".
		if (tag.startsWith(tfactlCmd)) {
			cmd = tag.split(";")[0];
		} else if (tag.equals("removewallet")) {
			cmd = "rm -rf " + Properties.internalDir + File.separator + "tfawallet";
		} else if (tag.equals("removecellnames")) {
			cmd = "rm -f " + Properties.internalDir + File.separator + "cellnames.txt";
		} else if (tag.equals("removecellips")) {
			cmd = "rm -f " + Properties.internalDir + File.separator + "cellips.txt";
		} else if (tag.startsWith("cellinv-")) {
			// Takes the text between the first and second hyphen, so "cellinv-node1" gives
			// "node1". isHostName allows no hyphen, which limits the value put into the path to
			// letters, digits, '.' and '_'.
			String host = tag.split("-")[1];
			if (isHostName(host)) {
				cmd = Properties.internalDir + File.separator + "." + host + ".inv";
			}
		} else if (tag.startsWith("cellinvxml-")) {
			String host = tag.split("-")[1];
			if (isHostName(host)) {
				cmd = Properties.inventoryDir + File.separator + "inventory_" + host + ".xml";
			}
		} else if (tag.startsWith("rmcellinv-")) {
			String host = tag.split("-")[1];
			if (isHostName(host)) {
				cmd = "rm -f " + Properties.internalDir + File.separator + "." + host + ".inv";
			}
		} else if (tag.equals("maketfawallet")) {
			cmd = "mkdir -p " + Properties.internalDir + File.separator + "tfawallet";
		} else if (tag.equals("cellnames")) {
			cmd = Properties.internalDir + File.separator + "cellnames.txt";
		} else if (tag.equals("cellips")) {
			cmd = Properties.internalDir + File.separator + "cellips.txt";
		} else if (tag.startsWith("walletfile-")) {
			// The file name ends at the next hyphen. The name is dropped if it contains "..", if
			// the resolved path is reported as a symbolic link, or if canonicalizing the wallet
			// directory throws.
			String file = tag.split("-")[1];
			if (file != null) {
				if (!file.contains("..")) {
					try {
						cmd = new File(Properties.internalDir).getCanonicalPath() + File.separator + "tfawallet"
								+ File.separator + file;
						if (isSymbolicLink(new File(cmd))) {
							cmd = null;
						}
					} catch (IOException e) {
						cmd = null;
					}
				}
			}
		} else if (tag.startsWith("repofile-")) {
			// "-FILE-" stands for a path separator. For example "repofile-TAG-a-FILE-b.txt"
			// resolves to "<repository>/a/b.txt". It gets the same ".." and symbolic-link checks
			// as wallet files.
			String file = tag.split("-TAG-")[1];
			file = file.replace("-FILE-", File.separator);
			if (file != null) {
				if (!file.contains("..")) {
					try {
						cmd = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath()
								+ File.separator + file;
						if (isSymbolicLink(new File(cmd))) {
							cmd = null;
						}
					} catch (IOException e) {
						cmd = null;
					}
				}
			}
		} else if (tag.startsWith("ipsfile-")) {
			// The part after "-USER-" is resolved under suptools/ips, with the same "-FILE-" rule
			// and the same checks.
			String file = tag.split("-USER-")[1];
			file = file.replace("-FILE-", File.separator);
			if (file != null) {
				if (!file.contains("..")) {
					try {
						cmd = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath()
								+ File.separator + "suptools" + File.separator + "ips" + File.separator + file;
						if (isSymbolicLink(new File(cmd))) {
							cmd = null;
						}
					} catch (IOException e) {
						cmd = null;
					}
				}
			}
		} else if (tag.startsWith("srdcfile-")) {
			String file = tag.split("-TAG-")[1];
			TFACLogger.logger.info("getCommandFromTag srdc tag: "+file);
			if (file != null) {
				if (!file.contains("..")) {
					try {
						// The id is wrapped as "tfa_<id>.xml" and placed in the per-user directory
						// named from reqUser. For example id "x1" gives
						// ".../srdc/user_<reqUser>/tfa_x1.xml".
						file = "tfa_"+file+".xml";
						cmd = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath()
								+ File.separator + "suptools" + File.separator + "srdc" + File.separator +"user_"+reqUser+ File.separator + file;
						TFACLogger.logger.info("getCommandFromTag srdc command: "+cmd);
						if (isSymbolicLink(new File(cmd))) {
							cmd = null;
						}
					} catch (IOException e) {
						cmd = null;
					}
				}
			}
		}
		// Tags for the tfactl oratop, run and ips commands.
		else if (tag.equals("tfactloratop")) {
			cmd = tfactlCmd + " analyze -comp oratop ";
		} else if (tag.equals("tfactlruntool")) {
			cmd = tfactlCmd + " run ";
		} else if (tag.equals("tfactlips")) {
			cmd = tfactlCmd + " local ips ";
		}

		TFACLogger.logger.error("Command in getCommandFromTag :" + cmd);
		TFACLogger.logger.debug("Command in getCommandFromTag :" + cmd);
		return cmd;
	}

	/**
	 * Handles the same tags as above, but against the TFA home found from fileName and not the
	 * local Properties. A null tag gives null.
	 */
	private String getCommandFromTag(String fileName, String tag) {
		String cmd = null;
		if (tag == null)
			return cmd;

		// Paths are built from the remote home, so removewallet gives "rm -rf <remote
		// home>/internal/tfawallet". File tags such as cellnames, walletfile- or repofile- are not
		// handled here and give null.
		String rtfahome = getRemoteTFAHome(fileName);
		String tfactlCmd = rtfahome + File.separator + "bin" + File.separator + "tfactl";

		if (tag.startsWith(tfactlCmd)) {
			cmd = tag.split(";")[0];
		} else if (tag.equals("removewallet")) {
			cmd = "rm -rf " + rtfahome + File.separator + "internal" + File.separator + "tfawallet";
		} else if (tag.equals("removecellnames")) {
			cmd = "rm -f " + rtfahome + File.separator + "internal" + File.separator + "cellnames.txt";
		} else if (tag.equals("removecellips")) {
			cmd = "rm -f " + rtfahome + File.separator + "internal" + File.separator + "cellips.txt";
		} else if (tag.startsWith("rmcellinv-")) {
			String host = tag.split("-")[1];
			if (isHostName(host)) {
				cmd = "rm -f " + rtfahome + File.separator + "internal" + File.separator + "." + host + ".inv";
			}
		} else if (tag.equals("maketfawallet")) {
			cmd = "mkdir -p " + rtfahome + File.separator + "internal" + File.separator + "tfawallet";
		} else if (tag.equals("tfactloratop")) {
			cmd = tfactlCmd;
			cmd += " analyze -comp oratop ";
		} else if (tag.equals("tfactlruntool")) {
			cmd = tfactlCmd;
			cmd += " run ";
		} else if (tag.equals("tfactlips")) {
			cmd = tfactlCmd;
			cmd += " local ips ";
		}

		TFACLogger.logger.debug("Command in getCommandFromTag :" + cmd);
		return cmd;
	}

	/**
	 * Sends "localHost:requestCmd[:filename]" to every host in the TFAHost store except this one.
	 * It returns the status line from the last host that answered, or "SUCCESS" if no host was
	 * contacted.
	 */
	private String performActionsInRemoteNodes(String filename, PrintWriter out, String requestCmd, String successtag,
			String failedtag, boolean repeat) {
		SSLSocket socket = null;
		PrintWriter writer = null;
		String hostname = null;
		String localHost = new Host().getHostname().trim();
		EntityCursor<TFAHost> hostEntityCursor = null;
		String trustStore = Properties.trustStore;
		String trustStorePass = Properties.trustStorePassword;
		BufferedReader versionOut = null;
		String userName = "";
		String cmd = "SUCCESS";
		// A read-uncommitted cursor lets the host list be read without waiting on locks held by
		// writers.
		CursorConfig ll_cc = new CursorConfig();
		ll_cc.setReadUncommitted(true);
		try {

			hostEntityCursor = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class)
					.entities(null, ll_cc);
			String request = "";
			if (filename != null) {
				request = localHost + ":" + requestCmd.trim() + ":" + filename;
			} else {
				request = localHost + ":" + requestCmd.trim();
			}

			for (TFAHost host : hostEntityCursor) {
				hostname = host.getHostname();
				if (!hostname.equalsIgnoreCase(localHost)) {
					TFACLogger.logger.debug("Making Socket connection to :" + hostname);
					try {
					socket = SocketManager.getSecureSocketConnection(hostname.trim(), Global.getSocketPort(), trustStore,
							trustStorePass);
					// An unreachable host is reported on out and skipped, and one whose I/O fails
					// is logged and skipped. Neither ends the loop.
					if (socket == null) {
						out.println("Non-Root MessageHandler : Connection refused! " + hostname);
						continue;
					}
					writer = new PrintWriter(socket.getOutputStream(), true);
					writer.println(request);
					versionOut = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					String msg;
					// Lines before a status line ("DONE", or one starting with successtag or
					// failedtag) are only echoed when repeat is set. The first status line ends
					// the read for that host.
					while ((msg = versionOut.readLine()) != null) {
						if (msg.equals("DONE") || msg.startsWith(successtag.trim())
								|| msg.startsWith(failedtag.trim())) {
							TFACLogger.logger.debug("Non-Root MessageHandler: Status from " + hostname + " : " + msg);
							cmd = msg;
							break;
						} else {
							if (repeat)
								out.println(msg);
						}
					}
					versionOut.close();
					versionOut = null;
					if (!socket.isClosed())
						socket.close();
					} catch (IOException e) {
						TFACLogger.logger.info(
								"Non-Root MessageHandler : Couldn't get I/O for the connection to Host : " + hostname);
						versionOut = null;
						if (socket != null)
							socket.close();
					}
				}
				// For restrictprotocol, a failed status stops the remaining hosts from being
				// contacted.
				if (cmd.startsWith(failedtag.trim()) && requestCmd.trim().equals("restrictprotocol"))
					break;
			}
		} catch (UnknownHostException e) {
			// UnknownHostException is an IOException, so per-host failures are caught inside the
			// loop. Only an exception from opening the cursor reaches here.
			TFACLogger.logger.info("Non-Root MessageHandler : Don't know about host: " + hostname);
		} catch (IOException e) {
			TFACLogger.logger.info(
					"Non-Root MessageHandler : Couldn't get I/O for the connection to Host : " + hostname);
			TFACLogger.logger.error("Non-Root MessageHandler : IOException in performActionsInRemoteNodes");
		} finally {
			try {
				hostEntityCursor.close();
				if (null != versionOut)
					versionOut.close();
			} catch (Exception e) {
				TFACLogger.logger.error(
						"Non-Root MessageHandler : Exception in performActionsInRemoteNodes while closing resources: "
								+ e.getMessage());
			}
		}
		return cmd;
	}

	/**
	 * Single-node form of performActionsInRemoteNodes. A node name equal to the local host sends
	 * nothing and returns "SUCCESS".
	 */
	private String performActionsInNode(String filename, PrintWriter out, String requestCmd, String successtag,
			String failedtag, boolean repeat, String nodeName) {
		SSLSocket socket = null;
		PrintWriter writer = null;
		String hostname = null;
		String localHost = new Host().getHostname().trim();
		String trustStore = Properties.trustStore;
		String trustStorePass = Properties.trustStorePassword;
		BufferedReader versionOut = null;
		String userName = "";
		// Returns "SUCCESS" when nothing was sent, when the node closed without a status line, or
		// after an I/O error. Otherwise it returns the status line itself or "Failed Socket
		// Connection". checkDbExistence compares the result with "DB EXISTS".
		String cmd = "SUCCESS";
		try {

			String request = "";
			if (filename != null) {
				request = localHost + ":" + requestCmd.trim() + ":" + filename;
			} else {
				request = localHost + ":" + requestCmd.trim();
			}

			hostname = nodeName;
			if (!hostname.equalsIgnoreCase(localHost)) {
				TFACLogger.logger.debug("Making Socket connection to :" + hostname);
				socket = SocketManager.getSecureSocketConnection(hostname.trim(), Global.getSocketPort(), trustStore,
						trustStorePass);
				if (socket == null) {
					// out may be null for this message, but it must be non-null when repeat is
					// set.
					if (out != null)
						out.println("MessageHandler : Connection refused! " + hostname);
					return "Failed Socket Connection";
				}
				writer = new PrintWriter(socket.getOutputStream(), true);
				writer.println(request);
				versionOut = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String msg;
				while ((msg = versionOut.readLine()) != null) {
					if (msg.equals("DONE") || msg.startsWith(successtag.trim())
							|| msg.startsWith(failedtag.trim())) {
						TFACLogger.logger.debug("MessageHandler: Status from " + hostname + " : " + msg);
						cmd = msg;
						break;
					} else {
						if (repeat)
							out.println(msg);
					}
				}
				versionOut.close();
				versionOut = null;
				if (!socket.isClosed())
					socket.close();
			}
		} catch (UnknownHostException e) {
			TFACLogger.logger.info("MessageHandler : Don't know about host: " + hostname);
		} catch (IOException e) {
			TFACLogger.logger.info("MessageHandler : Couldn't get I/O for the connection to Host : " + hostname);
		} finally {
			try {
				if (null != versionOut)
					versionOut.close();
			} catch (Exception e) {
				TFACLogger.logger.error(
						"NonRootMessageHandler : Exception in performActionsInNode while closing resources: "
								+ e.getMessage());
			}
		}
		return cmd;
	}

	/**
	 * Accepts only ASCII letters, digits, '.' and '_', and rejects null or empty. This keeps host
	 * text that goes into shell commands and paths to that set.
	 */
	private boolean isHostName(String name) {
		if (name == null || name.isEmpty())
			return false;
		for (char c : name.toCharArray()) {
			if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.'
					|| c == '_'))
				return false;
		}
		return true;
	}

	/**
	 * Exact, case-sensitive membership in the current host list, which is fetched again on every
	 * call.
	 */
	public boolean isNodePartOfTFA(String host) {

		if (TFAHost.getHostsInTFA().contains(host))
			return true;
		else
			return false;
	}

	/**
	 * hosts is either "all", meaning every host in the store, or a comma-separated list that is
	 * trimmed, so "n1, n2" gives [n1, n2]. Remote statuses are read but not kept. The return value
	 * comes only from a local run; otherwise it is "DONE".
	 */
	private String removeSubDirectoryInNodes(PrintWriter out,String fileName, String hosts) {

		String cmd = "DONE";
		TFACLogger.logger.debug("removeSubDirectoryInNodes :" + hosts);

		SSLSocket socket = null;
		BufferedReader reader = null;
		PrintWriter writer = null;
		String hostname = null;
		String localHost = new Host().getHostname().trim();
		EntityCursor<TFAHost> hostEntityCursor = null;
		String trustStore = Properties.trustStore;
		String trustStorePass = Properties.trustStorePassword;

		CursorConfig ll_cc = new CursorConfig();
		ll_cc.setReadUncommitted(true);

		List<String> hostsList = new ArrayList<String>();

		try {
			if (hosts.equals("all")) {
				hostEntityCursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, ll_cc);
				for (TFAHost host : hostEntityCursor) {
					hostname = host.getHostname().trim();
					hostsList.add(hostname);
				}
			} else {
				String[] nodes = hosts.split(",");
				for (String node : nodes) {
					hostsList.add(node.trim());
				}
			}

			String request = localHost + ":removesubdirectories:" + fileName;

			for (String node : hostsList) {
				hostname = node;
				// The local host, matched without regard to case, is handled in-process and not
				// over a socket.
				if (!hostname.equalsIgnoreCase(localHost)) {
					TFACLogger.logger.debug("Making Socket connection to :" + hostname);
					socket = SocketManager.getSecureSocketConnection(hostname.trim(), Global.getSocketPort(), trustStore,
							trustStorePass);
					if (socket == null) {
						out.println("Connection refused!" + hostname);
						continue;
					}
					writer = new PrintWriter(socket.getOutputStream(), true);
					writer.println(request);
					reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					String msg;
					// Skip the remote output until the node reports its status.
					while ((msg = reader.readLine()) != null) {
						if (msg.equals("DONE") || msg.startsWith("SUCCESS") || msg.startsWith("FAILED")) {
							break;
						}
					}
					reader.close();
					reader = null;
					if (!socket.isClosed())
						socket.close();
				} else {
					// Run locally.
					cmd = TFADirectoryManager.removeSubDirectories(fileName,out);
				}
			}
		} catch (UnknownHostException e) {
			TFACLogger.logger.info("Don't know about host: " + hostname);
		} catch (IOException e) {
			TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + hostname);
			TFACLogger.logger.error("NonRootMessageHandler : IOException in removeSubDirectoryInNodes");
		} finally {
			try {
				if (reader != null)
					reader.close();
				if (hostEntityCursor != null)
					hostEntityCursor.close();
			} catch (Exception e) {
				TFACLogger.logger.error(
						"NonRootMessageHandler : Exception in removeSubDirectoryInNodes while closing resources: "
								+ e.getMessage());
			}
		}
		return cmd;
	}
	
	/*
	 * Creates a wrap file by calling tfaosutils.pl export2wrapfile.
	 * Returns 1 if the script reported an ERROR, otherwise 0.
	 */
	private int createWrapFile(String wrapInputFile, String wrapOutputFile, String tag){
		
	    int error_in_wraf=0;
	    BufferedReader stdError = null;
		   try{
		
			// The script gets its arguments in the order input file, output, tag. run() passes the
			// opts file, the receiver info and the session user.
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
	
	/**
	 * Logs the number of active receiver threads, then stops the shared file monitor. An exception
	 * is printed to standard output and not passed on.
	 */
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
		String trustStore = Properties.trustStore;
		String keyStorePassword = Properties.trustStorePassword;
		BufferedReader fromServer = null;
		String resdir = "";
		String msg = "SUCCESS";
		PrintWriter shToServer = null;
		CursorConfig mycursor = new CursorConfig() ;
		// Read-uncommitted lets the host scan run without waiting on locks held by writers, at the
		// cost of possibly seeing uncommitted host rows.
		mycursor.setReadUncommitted(true); 
		// Each other node gets the file in three steps: a header line, the raw bytes once the node
		// answers READY_TO_RECIVE_FILE, then a wait for SUCCESS. One I/O failure ends the loop for
		// every node after it.
		try {	
			tfaHosts = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class).entities(null, mycursor);
			Iterator<TFAHost> hostItrator = tfaHosts.iterator();
			while( hostItrator.hasNext() ){
				TFAHost tfaHost = hostItrator.next();
				nodeName = tfaHost.getHostname();
				
				
				if(!nodeName.equalsIgnoreCase(currentNode)){
					
					TFACLogger.logger.debug("Making Socket connection to :" + nodeName);
					smSocket = SocketManager.getSecureSocketConnection(nodeName.trim(), Global.getSocketPort(), trustStore, keyStorePassword);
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

	/**
	 * Builds a host-to-port map for every stored host. This node maps to defPort, and every
	 * reachable other node maps to the port from its "PORT:<n>" reply to
	 * "<local>:printreceiverport:<local>". An I/O failure ends the loop, leaving later hosts out
	 * of the map.
	 */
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
				String trustStore = Properties.trustStore;
				String keyStorePassword = Properties.trustStorePassword;
				smSocket = SocketManager.getSecureSocketConnection(nodeName, Global.getSocketPort(),
						trustStore, keyStorePassword);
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
	
	/**
	 * Called with the requested actions that getpollingthreadaction found. If an exception occurs
	 * part way, the earlier actions stay marked complete and stored.
	 */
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
	
	/**
	 * Reads <crsHome>/crs/install/crsconfig_params and returns the text after '=' on the first
	 * owner line, so a line ending "=grid" gives "grid". "-1" means no owner was found, and
	 * setconfig and blackout compare the session user against this value.
	 */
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
	
	/**
	 * Sends "<local>:setconfig:<args>" to every other stored host and copies each reply up to
	 * DONE. The receiving node sees another sender and does not forward again. An I/O failure
	 * stops the loop for the remaining hosts.
	 */
	private void setConfigInAllNodes(PrintWriter out, String configOptsArg) {
		SSLSocket smSocket = null;
		String currentNode = (new Host()).getHostname().trim();
		EntityCursor<TFAHost> tfaHosts = null;
		String nodeName = null;
		String trustStore = Properties.trustStore;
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
					smSocket = SocketManager.getSecureSocketConnection(nodeName.trim(), Global.getSocketPort(), trustStore, keyStorePassword);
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
