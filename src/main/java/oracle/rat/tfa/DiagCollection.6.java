package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.ThreadInterruptedException;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.receiver.TopicManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.Component;
import oracle.rat.tfa.util.DiagcollectLog;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import org.w3c.dom.Document;

public class DiagCollection implements Runnable {

	private Action callingAction = null;

	private boolean isManualCollection = true;
	private List<String> pattern = null;
	private String zipFileShortName;

	private String myHostName = null;
	private Set<String> chmNodelist = new HashSet<String>();
	boolean getRemoteCHM = false;
	DiagcollectLog diaglogs = null;
	public String srNumber = null;
	String preAuthRequestURL = null;

	/**
	 * Unit suffixes indexed by the precision argument of numberFormat. Each step is a factor of
	 * 1000.
	 */
	private static String[] c = { "kB", "MB", "GB", "TB" };

	private String numberFormat(double value, int precision) {
		double scaledValue, multiplied, nextVal;
		long longVal;
		boolean flag = false;

		double thousand = 1000.0;
		double hundred = 100.0;
		double ten = 10.0;
		double zero = 0.0;

		// The value is truncated to whole hundreds and then divided by ten, so it is scaled by
		// 1000 and keeps one truncated decimal. For example, 123456 gives 1234 and then 123.4, and
		// 5500 gives 5.5.
		longVal = (long) value;
		longVal = longVal / (long) hundred;

		// careful about the explicit type
		// conversion here
		double dnextVal = (double) longVal / ten;
		scaledValue = dnextVal; // one decimal;
		multiplied = dnextVal * ten;
		nextVal = multiplied % ten;
		if (nextVal == zero)
			flag = true;

		if (scaledValue < thousand) {
			if (scaledValue > 99.9 || flag || (!flag && scaledValue > 9.99)) {
				// The cast applies before the multiplication, so 123.4 becomes 1230 and then
				// prints as 123. A result of 9.99 or more, or a zero decimal, drops the fraction.
				// Smaller values such as 5.5 keep it.
				int temp = (int) scaledValue * 10;

				// whole number, printed without a decimal part
				String s = temp / 10 + "";

				s = s + c[precision];
				return s;
			}

			else {
				return scaledValue + c[precision];
			}
		}
		// At 1000 or more the scaled value is scaled by 1000 again under the next suffix. For
		// example, 1234567 gives 1234.5 and then 1.2MB. precision has to stay within the bounds of
		// c, so a value of 1000 or more at TB has no suffix left.
		return numberFormat(scaledValue, precision + 1);
	}

	private void remoteZips(Date ds, Date de, Map<String, List<String>> components_add,
			Map<String, List<String>> components_action, String node, Set<String> nodeList, boolean copy, String tag,
			boolean trim, boolean sanitize, boolean mask, String user, String logid, boolean isUploadASR, boolean auto,
			boolean collectall, boolean isCollectDirOption, List<String> collect_dir, String uid, String parent_uid,
			boolean allow_core_files, Document doc, String passedInFilters, boolean nologs) {

		EntityCursor<FileEntity> cursor = null;
		String finalTimeLine = "";
		// The start and end times are sent in month.day.year.hour.minute form.
		SimpleDateFormat sdf = new SimpleDateFormat("MM.dd.yyyy.HH.mm");

		// Build the diagcollect request for the remote node
		String diagcollectReq = finalTimeLine;
		diagcollectReq += " -timezone " + Properties.timezone;
		if (nodeList != null) {
			String nodeStr = null;
			for (String aNode : nodeList) {
				// Nodes are joined with underscores, so an empty set produces "-nodelist null".
				if (nodeStr == null)
					nodeStr = aNode;
				else
					nodeStr = nodeStr + "_" + aNode;
			}
			diagcollectReq += " -nodelist " + nodeStr;
		}
		if (ds != null) {
			StringBuilder sb1 = new StringBuilder(sdf.format(ds));
			diagcollectReq += " -s " + sb1;
		}
		if (de != null) {
			StringBuilder sb2 = new StringBuilder(sdf.format(de));
			diagcollectReq += " -e " + sb2;
		}
		if (isUploadASR) {
			diagcollectReq += " -updateendtime";
		}
		if (zipFileShortName != null) {
			diagcollectReq += " -z " + zipFileShortName;
		}
		if (tag != null) {
			diagcollectReq += " -tag " + tag;
		}
		if (passedInFilters != null && !passedInFilters.trim().isEmpty()) {
			diagcollectReq += " -xmlfilters " + passedInFilters;
		}
		if (logid != null) {
			diagcollectReq += " -logid " + logid;
		}
		if (pattern != null) {
			String parStr = "";
			for (String aStr : pattern) {
				// Every pattern is prefixed with a comma, so the list starts with one, as in
				// ",a,b". The collect dirs and component values below end with a trailing comma
				// instead.
				parStr = parStr + "," + aStr;
			}
			diagcollectReq += " -pattern " + parStr;
		}
		if (collectall) {
			diagcollectReq += " -collectalldirs";
		}
		if (isCollectDirOption) {
			String parStr = "";
			if (collect_dir != null && collect_dir.size() > 0) {
				for (String aStr : collect_dir) {
					parStr = parStr + aStr + ",";
				}
				diagcollectReq += " -collectdir " + parStr;
			}
		}

		if (!auto) {
			diagcollectReq += " -noextra";
		}

		if (!allow_core_files) {
			diagcollectReq += " -cores";
		}

		if (nologs) {
			diagcollectReq += " -nologs";
		}
		if (components_add.size() > 0) {
			for (String comp : components_add.keySet()) {
				String value = "";
				if (components_add.get(comp) != null) {
					for (String v : components_add.get(comp)) {
						value += v + ",";
					}
					diagcollectReq += " -" + comp + " " + value;
				} else {
					diagcollectReq += " -" + comp;
				}
			}
		}

		if (components_action.size() > 0) {
			for (String comp : components_action.keySet()) {
				// A component that is in both maps is sent only once, with the values from
				// components_add.
				if (!components_add.containsKey(comp)) {
					String value = "";
					if (components_action.get(comp) != null) {
						for (String v : components_action.get(comp)) {
							value += v + ",";
						}
						diagcollectReq += " -" + comp + " " + value;
					} else {
						diagcollectReq += " -" + comp;
					}
				}
			}
		}

		if (copy) {
			diagcollectReq += " -copy";
		}
		if (!trim) {
			diagcollectReq += " -notrim";
		}

		if (sanitize) {
			diagcollectReq += " -sanitize";
		}

		if (mask) {
			diagcollectReq += " -mask";
		}

		if (getRemoteCHM) {
			String chmList = "";
			if (chmNodelist.size() > 0 && !chmNodelist.contains(node)) {
				for (String aStr : chmNodelist) {
					chmList += aStr + ",";
				}
				diagcollectReq += " -chmNodelist " + chmList;
				// The CHM node list is cleared after the first remote node that is not itself in
				// that list receives it. Later remote nodes get no -chmNodelist.
				getRemoteCHM = false;
			}
		}
		// root is the default user, so -user is sent only for other users.
		if (user != null && !(user.equals("root"))) {
			diagcollectReq += " -user " + user;
		}

		if (null != srNumber) {
			diagcollectReq += " -sr " + srNumber;
		}

		if (preAuthRequestURL != null) {
			diagcollectReq += " -par " + preAuthRequestURL;
		}

		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);

		try {
			String remoteNode = null;
			SSLSocket s1 = null;

			TFACLogger.collectionlogger.debug("Making Socket connection to :" + node);
			s1 = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), trustStore,
					trustStorePassword);
			if (s1 == null) {
				TFACLogger.collectionlogger.debug("Unable to connect to " + node);
				diaglogs.writeLog("WARNING: Unable to connect to Node " + node, false);
				return;
			} else {
				remoteNode = StringUtil.getReplacementFor(node);
			}

			// The uid and -auto flags are added only after the connection succeeds. A node that
			// cannot be reached gets only a warning in the collection log.
			diagcollectReq += " -uid " + uid;
			if (isManualCollection == false) {
				diagcollectReq += " -auto";
			}

			// The message has colon-separated fields: sender host, the startdiagcollection verb,
			// the option string and the parent uid.
			String remoteCmd = myHostName + ":startdiagcollection:" + diagcollectReq + ":" + parent_uid;
			diaglogs.writeLog("Sending diagcollect request to host : " + remoteNode, false);
			// the pre-authenticated request URL is a credential and is kept out of the log
			String loggedCmd = (preAuthRequestURL != null && !preAuthRequestURL.isEmpty())
					? remoteCmd.replace(preAuthRequestURL, "****") : remoteCmd;
			TFACLogger.collectionlogger.debug("Remote Request: " + loggedCmd);

			PrintWriter out = new PrintWriter(s1.getOutputStream(), true);
			out.println(remoteCmd);
			if (!s1.isClosed())
				s1.close();
		} catch (UnknownHostException e) {
			TFACLogger.collectionlogger.info("UnknownHostException in sending diagcollect to remote host " + node);
		} catch (IOException e) {
			TFACLogger.collectionlogger.info("IOException in sending diagcollect to remote host  " + node);
		} finally {
			try {
				if (cursor != null)
					cursor.close();
			} catch (DatabaseException ex) {
				TFACLogger.collectionlogger.error("Exception encountered in closing cursor");
			}
		}
	}

	private void sendRequestToMaster(String request, String nodename) {
		try {

			SSLSocket s1 = null;
			TFACLogger.collectionlogger.debug("Making Socket connection to :" + nodename);
			String trustStore = Properties.trustStore;
			String trustStorePassword = Properties.trustStorePassword;
			s1 = SocketManager.getSecureSocketConnection(nodename, Global.getSocketPort(), trustStore,
					trustStorePassword);
			if (s1 == null)
				TFACLogger.collectionlogger.info("Unable to connect to " + nodename);
			else {
				// This is a one-way message, and no reply is read before the socket closes.
				PrintWriter out = new PrintWriter(s1.getOutputStream(), true);
				out.println(request);
				TFACLogger.collectionlogger.debug("Sending message : " + request + " to " + nodename);
				if (!s1.isClosed()) {
					s1.close();
				}
			}
		} catch (IOException e) {
			TFACLogger.collectionlogger
					.error("DiagCollection: IOException in sending diagcollect status to Inititating node");
		} catch (ThreadInterruptedException t) {
			TFACLogger.collectionlogger.error(
					"DiagCollection: Caught Thread Interruption in sending diagcollect status to Inititating node");
			// A thread interruption is rethrown so the caller sees it, while other failures are
			// only logged.
			throw t;
		} catch (Exception e) {
			TFACLogger.collectionlogger
					.error("DiagCollection: Caught Exception in sending diagcollect status to Inititating node "
							+ e.getMessage());
		}
	}

	private void sendToReciever(String node, String usefile, String topicName) {

		String receiverNode = null;
		String parentUID = callingAction.getKey().getActionRequestHost().trim();
		// Data is streamed only when sending is enabled and the receiver disk quota is not full.
		if (!RGlobal.kvBool.get("r.send.collections"))
			TFACLogger.collectionlogger.debug("Collections data streaming not enabled on " + node);
		else if (RGlobal.kvBool.get("r.disk.quota.full"))
			TFACLogger.collectionlogger.debug("Disk quota is full on receiver for " + node);
		else {
			SSLSocket socket = null;
			Integer port = -1;
			PrintWriter out = null;
			BufferedReader in = null;

			try {

				receiverNode = TopicManager.getTopic(topicName);

				if (null == receiverNode) {
					TFACLogger.collectionlogger.info("No receivers available to send data");
					return;
				}

				// Increment the update load in load queue for receiver node
				TopicManager.updateLoad(parentUID, receiverNode, "inc");

				port = (Integer) Global.getPortMapping().get(receiverNode);
				if (null != port && port != -1) {
					TFAReceiverManager.printForDebug();
					TFACLogger.collectionlogger.debug("Receiver " + receiverNode + "is listening on port " + port);
					try {
						socket = SocketManager.getAuthenticatedSocketConnectionR(receiverNode, port,
								RGlobal.collectorKeys.get(node));
						if (null == socket) {
							TFACLogger.collectionlogger.info("Receiver " + receiverNode + " is listening on port "
									+ port);
							TFACLogger.collectionlogger.info("Can't establish connection to R node " + receiverNode);
							return;
						}
					} catch (Exception e) {
						;
					}

					OutputStream os = socket.getOutputStream();

					out = new PrintWriter(os, true);
					in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					String sendRequest = null;
					String filePath = usefile;
					String response;
					File f = new File(filePath);
					{
						String componentName = Properties.getCName();

						// The header carries the sender node, the verb, the file path, its byte
						// length and the component name. The file length is taken before the bytes
						// are streamed.
						sendRequest = node + ":transferfile:" + filePath + ":" + f.length() + ":" + componentName;

						TFACLogger.collectionlogger.debug("Request to R:" + sendRequest);

						out.println(sendRequest);
						os.flush();

						// The receiver must answer READY_TO_RECIVE_FILE before any file bytes are
						// written. If the stream closes first, the loop ends and the send goes
						// ahead anyway.
						while (true) {
							response = in.readLine();
							if (response == null || response.equals("READY_TO_RECIVE_FILE"))
								break;
						}

						File myFile = new File(filePath);

						byte[] mybytearray = new byte[8192];
						FileInputStream fis = new FileInputStream(myFile);
						int c = 0;
						int totalWritten = 0;
						while ((c = fis.read(mybytearray)) != -1) {

							os.write(mybytearray, 0, c);
							os.flush();
							totalWritten += c;

						}

						fis.close();
						TFACLogger.collectionlogger.debug("Total Written to Socket : " + totalWritten);
						response = null;
						// Replies are read until SUCCESS or the end of the stream. Other replies
						// are only logged.
						while (true) {
							response = in.readLine();

							if (response != null) {
								TFACLogger.collectionlogger.debug("Diagcollection: Msg from R is " + response);
								if (response.equals("SUCCESS"))
									break;
								TFACLogger.collectionlogger.debug("Diagcollection: Msg from R is " + response);
							} else {
								break;
							}

						}

						if (!socket.isClosed())
							socket.close();
					}
				} else {
					TFACLogger.collectionlogger.info("Could not find port mapping for node " + receiverNode);
				}

			} catch (IOException e) {
				TFACLogger.collectionlogger.info("Couldn't get IO for the connection to Receiver : " + receiverNode);
				e.printStackTrace();
			} finally {
				try {
					if (null != in)
						in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void buildComponentList(String arg, Map<String, List<String>> components,
			Map<String, List<String>> componentswithAction, String request) {
		Component comp = null;
		List<String> complist = null;
		Iterator<Component> iter = DirectoryMappings.getInstance().getValidComponents().iterator();
		while (iter.hasNext()) {
			comp = iter.next();
			String name;
			if (arg.equalsIgnoreCase("-" + comp.getComponentName())) {
				// Every hyphen is removed and the name is lowercased, so this name is used as the
				// map key.
				name = arg.replace("-", "").toLowerCase();
				if (comp.isCollection()) {
					components.put(name, null);
				}
				if (comp.isAction()) {
					componentswithAction.put(name, null);
				}
				complist = new ArrayList<String>();
				if (request != null) {
					if (request.equalsIgnoreCase("all")) {
						if (comp.isCollection()) {
							components.put(name, null);
						}
						if (comp.isAction()) {
							componentswithAction.put(name, null);
						}
					} else if (!request.startsWith("-")) {
						String[] array = request.split(",");
						for (String tmp : array) {
							complist.add(tmp.trim().toLowerCase());
						}
						if (complist.size() > 0) {
							if (comp.isCollection()) {
								components.put(name, complist);
							}
							if (comp.isAction()) {
								componentswithAction.put(name, complist);
							}
						}
					}
				}
				if (comp.getAlsocollects() != null && comp.getAlsocollects().size() > 0) {
					for (String collect : comp.getAlsocollects()) {
						TFACLogger.collectionlogger.debug("AlsoCollect: " + collect);
						Component tmp;
						Iterator<Component> iter2 = DirectoryMappings.getInstance().getValidComponents().iterator();
						while (iter2.hasNext()) {
							tmp = iter2.next();
							if (collect.equalsIgnoreCase(tmp.getComponentName())) {
								String tmp_config = tmp.getConfig().toLowerCase();
								String nodeType = Properties.nodeType.toLowerCase();
								// An also-collected component is added only when its config is
								// "all" or is contained in the node type. Its name is taken as
								// listed in getAlsocollects, lowercased.
								if (tmp_config.equals("all")
										|| (!tmp_config.equals("all") && nodeType.contains(tmp_config))) {
									if (tmp.isCollection()) {
										components.put(collect.toLowerCase(), null);
									}
									if (tmp.isAction()) {
										componentswithAction.put(collect.toLowerCase(), null);
									}
									break;
								}
							}
						}
					}
				}
				// Only the first component matching arg is processed.
				break;
			}
		}
	}

	private boolean addRemoteExaDom0(Set<String>inputNodelist) {
		SSLSocket s1 = null;
		BufferedReader in = null;
		PrintWriter out;
		String tmpLine;
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
		boolean exadom0exist = false;
		Set<String>tempList=new HashSet<>();
		String printDom0Msg = myHostName + ":printExaDom0";
		for (String nodeName : inputNodelist) {
			try {
				// The local host is skipped, and a node that fails only costs its own entry.
				if (nodeName.equalsIgnoreCase(myHostName)) {
					continue;
				}
				TFACLogger.collectionlogger.debug("Making Socket connection to :" + nodeName);
				s1 = SocketManager.getSecureSocketConnection(nodeName.trim(), Global.getSocketPort(), trustStore,
						trustStorePassword);
				if (s1 != null) {
					out = new PrintWriter(s1.getOutputStream(), true);
					out.println(printDom0Msg);
					in = new BufferedReader(new InputStreamReader(s1.getInputStream()));
					// Each node sends one name per line and ends with DONE. A NULL line means that
					// node has none registered.
					while ((tmpLine = in.readLine()) != null) {
						if (tmpLine.equals("DONE"))
							break;
						else if (!tmpLine.equals("NULL")) {
							tempList.add(tmpLine);
							exadom0exist = true;
						}
					}
					in.close();
					if (!s1.isClosed())
						s1.close();
				}
			} catch (Exception e) {
				TFACLogger.collectionlogger.debug("Exception in getting ExaDom0 registered with host: " + nodeName);
				continue;
			}finally {
				try {
					if (null != in)
						in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Nodes that were found are added after the loop, because adding to the set while
		// iterating over it would break the iteration.
		if(tempList.size()>0)
			inputNodelist.addAll(tempList);
		return exadom0exist;
	}
	
	/**
	 * This method will return true if the file matches the one of the pattern
	 * provided by the user. If pattern is not provided, it will return false.
	 *
	 * @param f
	 * @return true/false
	 */
	private boolean isFileMatchingPattern(FileEntity f) {
		try {
			Pattern pat[] = new Pattern[pattern.size()];

			int flags = Pattern.CASE_INSENSITIVE;
			int ptr = 0;

			// Patterns are compiled on every call and must match the whole trimmed file name,
			// ignoring case. A null pattern list or any invalid regex makes every file return
			// false.
			for (String m : pattern)
				pat[ptr++] = Pattern.compile(m, flags);

			String fileName = f.getFileName().trim();

			for (Pattern matcher : pat)
				if (matcher.matcher(fileName).matches())
					return true;

		} catch (Exception e) {

		}

		return false;
	}

}
