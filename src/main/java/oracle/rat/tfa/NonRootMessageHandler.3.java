package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Iterator;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Relays requests to other TFA nodes over SSL sockets. Each request is one line starting with the
 * local host name, and each reply's lines up to "DONE" are copied to the caller's writer.
 */
public class NonRootMessageHandler implements Runnable {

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

				// With an override host, the walk stops after the first listed host, even when
				// that host is the local one and nothing was sent. A refused connection skips this
				// break via continue, so the same override host is asked again for each later
				// remote entry.
				if (realSourceHost.equals("") == false) {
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

}
