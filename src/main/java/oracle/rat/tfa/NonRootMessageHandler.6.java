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

public class NonRootMessageHandler implements Runnable {

	private String reqUser = "";
	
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
					socket = SocketManager.getSecureSocketConnection(hostname.trim(), Global.getSocketPort(), trustStore,
							trustStorePass);
					// An unreachable host is reported on out and skipped. It does not end the
					// loop.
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
				}
				// For restrictprotocol, a failed status stops the remaining hosts from being
				// contacted.
				if (cmd.startsWith(failedtag.trim()) && requestCmd.trim().equals("restrictprotocol"))
					break;
			}
		} catch (UnknownHostException e) {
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
}
