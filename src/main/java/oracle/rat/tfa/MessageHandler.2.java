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
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Each shown method sends one line naming this node and a command to peer nodes over SSL on the
 * global socket port, then relays the peer's reply.
 */
public class MessageHandler implements Runnable {

    /**
     * Sends a request to print the inventory to the given nodes and prints the
     * local inventory for the local node
     * 
     * @param out
     *            - PrintWriter that receives the output
     * @param nodeList
     *            - String comma separated list of nodes, "all" or "local"
     */
    private void dumpInventoryInNodes(PrintWriter out, String nodeList) {

        SSLSocket socket = null;
        PrintWriter pw = null;
        String host = null;
        String localNode = new Host().getHostname().trim();
        EntityCursor<TFAHost> cursor = null;
        String trustStore = Properties.trustStore;
        String trustStorePassword = Properties.trustStorePassword;
        BufferedReader br = null;
        CursorConfig cc = new CursorConfig();
        // Read-uncommitted lets the host scan run without waiting on write locks, at the cost of
        // possibly seeing records that are not committed yet.
        cc.setReadUncommitted(true);

        List<String> allNodes = new ArrayList<String>();

        try {
            // "" and "local" leave allNodes empty, so the loop below has nothing to visit.
            if ((nodeList.equals("")) || (nodeList.equals("local"))) {
                // no remote nodes to query
            } else if (nodeList.equals("all")) {
                cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);
                for (Iterator<TFAHost> host_iter = cursor.iterator(); host_iter.hasNext();) {
                    TFAHost nd = host_iter.next();
                    host = nd.getHostname().trim();
                    allNodes.add(host);
                }
            } else {
                // Entries are trimmed, so "n1, n2" yields "n1" and "n2".
                String[] nodes = nodeList.split(",");

                for (String node : nodes) {
                    allNodes.add(node.trim());
                }
            }

            // The request line is "<localnode>:printinventory", for example
            // "node1:printinventory". Peers answer with lines ending in a lone "DONE".
            String message = localNode + ":" + "printinventory";
            for (Iterator<String> node_iter = allNodes.iterator(); node_iter.hasNext();) {
                host = node_iter.next();
                // The match ignores case, so "NODE1" against local "node1" is printed from the
                // local inventory instead of over a socket.
                if (!host.equalsIgnoreCase(localNode)) {
                    TFACLogger.logger.debug("Making Socket connection to :" + host);
                    socket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), trustStore,
                            trustStorePassword);
                    // A null socket is reported as refused and the loop moves on to the next host.
                    if (socket == null) {
                        out.println("Connection refused!" + host);
                        continue;
                    }
                    pw = new PrintWriter(socket.getOutputStream(), true);
                    pw.println(message);

                    String fromServer;
                    br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Each reply line is copied to out until "DONE" or end of stream. "DONE"
                    // itself is never printed.
                    while ((fromServer = br.readLine()) != null) {
                        if (fromServer.equals("DONE")) {
                            break;
                        }
                        out.println(fromServer);
                    }
                    // Nulling br after closing keeps the finally block from closing it a second
                    // time.
                    br.close();
                    br = null;

                    // Closing br closes the socket's input stream, which closes the socket, so
                    // this check normally finds it already closed.
                    if ((!socket.isClosed())) {
                        socket.close();
                    }
                } else {
                    TFAInventoryManager.printInventory(out);
                }
            }
        } catch (UnknownHostException e) {
            // An IOException from any host leaves the loop, so hosts later in the list are not
            // contacted, and host names the one that failed. UnknownHostException is a subclass of
            // IOException, so its catch has to stay before this one.
            TFACLogger.logger.info("Don't know about host: " + host);
        } catch (IOException e) {
            TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + host);
            TFACLogger.logger.error("MessageHandler : IOException in dumpDirectoriesInAllNodes");
        } finally {
            try {
                // cursor stays null unless nodeList was "all".
                if (cursor != null) {
                    cursor.close();
                }
                if (null != br) {
                    br.close();
                }

            } catch (Exception e) {
                TFACLogger.logger.error(
                        "MessageHandler : Exception in dumpDirectoriesInAllNodes while closing resources: "
                                + e.getMessage());
            }
        }
        // The cell step runs after the finally block, so it still runs when querying the nodes
        // failed part way.
        if (nodeList.equals("all")) {
            BufferedReader in = null;
            List<String> cellnames = new ArrayList<String>();

            // cellnames.txt holds one cell name per line. Each trimmed name maps to
            // inventoryDir/inventory_<cell>.xml; for example "cel01" gives "inventory_cel01.xml".
            // Cells without that file are skipped.
            String cellnames_file = Properties.internalDir + File.separator + "cellnames.txt";
            File f = new File(cellnames_file);
            if (f.exists()) {
                try {
                    in = new BufferedReader(new FileReader(cellnames_file));
                    String cellName;
                    while ((cellName = in.readLine()) != null) {
                        cellnames.add(cellName.trim());
                    }
                    if (cellnames.size() > 0) {
                        TFACLogger.logger.debug("No of cells : " + cellnames.size());

                        for (String cName : cellnames) {
                            String inv_file = Properties.inventoryDir + File.separator + "inventory_" + cName
                                    + ".xml";
                            File i_file = new File(inv_file);
                            if (i_file.exists()) {
                                TFACLogger.logger.debug("Inventory File exists : " + inv_file);
                                CreateFileEntitiesFromXml fEntities = new CreateFileEntitiesFromXml(inv_file);
                                for (FileEntity fileEntity : fEntities.getFileEntities()) {
                                    fileEntity.printFileDetails(out, cName);
                                }
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    TFACLogger.logger.error("MessageHandler : FileNotFoundException encountered in printinventory");
                } catch (IOException e) {
                    TFACLogger.logger.error("MessageHandler : IOException encountered in printinventory");
                } finally {
                    try {
                        if (null != in) {
                            in.close();
                        }
                    } catch (IOException e) {
                        TFACLogger.logger.error(
                                "MessageHandler : Exception in printinventory while closing resources: "
                                        + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Sends printOngoingCollections to every host in the TFAHost store except this one and relays
     * their replies to out. Nothing is printed for the local node.
     */
    private void dumpOngoingCollectionsInAllNodes(PrintWriter out) {

        SSLSocket socket = null;
        PrintWriter pw = null;
        String host = null;
        String localNode = new Host().getHostname().trim();
        EntityCursor<TFAHost> cursor = null;
        String trustStore = Properties.trustStore;
        String trustStorePassword = Properties.trustStorePassword;
        BufferedReader br = null;
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);

        try {
            cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);
            String message = localNode + ":" + "printOngoingCollections";

            for (Iterator<TFAHost> node_iter = cursor.iterator(); node_iter.hasNext();) {
                TFAHost nd = node_iter.next();
                // Unlike the inventory walk, the stored name is compared untrimmed. It is trimmed
                // only when connecting.
                host = nd.getHostname();
                if (!host.equalsIgnoreCase(localNode)) {
                    TFACLogger.logger.debug("Making Socket connection to :" + host);
                    socket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), trustStore,
                            trustStorePassword);
                    if (socket == null) {
                        out.println("Connection refused!" + host);
                        continue;
                    }
                    pw = new PrintWriter(socket.getOutputStream(), true);
                    pw.println(message);

                    String fromServer;
                    br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while ((fromServer = br.readLine()) != null) {
                        if (fromServer.equals("DONE")) {
                            break;
                        }
                        out.println(fromServer);
                    }
                    br.close();
                    br = null;

                    if ((!socket.isClosed())) {
                        socket.close();
                    }
                }
            }
        } catch (UnknownHostException e) {
            TFACLogger.logger.info("Don't know about host: " + host);
        } catch (IOException e) {
            TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + host);
            TFACLogger.logger.error("MessageHandler : IOException in dumpOngoingCollectionsInAllNodes");
        } finally {
            try {
                cursor.close();
                if (null != br) {
                    br.close();
                }
            } catch (Exception e) {
                TFACLogger.logger.error(
                        "MessageHandler : Exception in dumpOngoingCollectionsInAllNodes while closing resources: "
                                + e.getMessage());
            }
        }
    }

    /**
     * Sends "printactions:<uid>" to every other stored host, or plain "printactions" when uid is
     * null, and relays the replies to out.
     */
    private void dumpActionsInAllNodes(PrintWriter out, String uid) {

        SSLSocket socket = null;
        PrintWriter pw = null;
        String host = null;
        String localNode = new Host().getHostname().trim();
        EntityCursor<TFAHost> cursor = null;
        String trustStore = Properties.trustStore;
        String trustStorePassword = Properties.trustStorePassword;
        BufferedReader br = null;
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);

        try {
            cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);
            String message = localNode + ":" + "printactions:" + uid;
            // The concatenation above would give "...:printactions:null", so the null case is
            // rebuilt without the suffix.
            if (uid == null) {
                message = localNode + ":" + "printactions";
            }

            for (Iterator<TFAHost> node_iter = cursor.iterator(); node_iter.hasNext();) {
                TFAHost nd = node_iter.next();
                host = nd.getHostname();
                if (!host.equalsIgnoreCase(localNode)) {
                    TFACLogger.logger.debug("Making Socket connection to :" + host);
                    socket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), trustStore,
                            trustStorePassword);
                    if (socket == null) {
                        out.println("Connection refused!" + host);
                        continue;
                    }
                    pw = new PrintWriter(socket.getOutputStream(), true);
                    pw.println(message);

                    String fromServer;
                    br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while ((fromServer = br.readLine()) != null) {
                        if (fromServer.equals("DONE")) {
                            break;
                        }
                        out.println(fromServer);
                    }
                    br.close();
                    br = null;

                    if ((!socket.isClosed())) {
                        socket.close();
                    }
                }
            }
        } catch (UnknownHostException e) {
            TFACLogger.logger.info("Don't know about host: " + host);
        } catch (IOException e) {
            TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + host);
            TFACLogger.logger.error("MessageHandler : IOException in dumpActionsInAllNodes");
        } finally {
            try {
                cursor.close();
                if (null != br) {
                    br.close();
                }
            } catch (Exception e) {
                TFACLogger.logger.error(
                        "MessageHandler : Exception in dumpActionsInAllNodes while closing resources: "
                                + e.getMessage());
            }
        }
    }

    /**
     * Sends printrepository to the other stored hosts, or only to target_host when it is
     * non-empty, and relays the replies to out.
     */
    private void dumpRepositoryInAllNodes(PrintWriter out, String target_host) {

        SSLSocket socket = null;
        PrintWriter pw = null;
        String host = null;
        String localNode = new Host().getHostname().trim();
        EntityCursor<TFAHost> cursor = null;
        String trustStore = Properties.trustStore;
        String trustStorePassword = Properties.trustStorePassword;
        BufferedReader br = null;
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);

        try {
            cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);
            String message = localNode + ":" + "printrepository";

            for (Iterator<TFAHost> node_iter = cursor.iterator(); node_iter.hasNext();) {
                TFAHost nd = node_iter.next();
                host = nd.getHostname();
                if (!host.equalsIgnoreCase(localNode)) {
                    // The first non-local entry is redirected to target_host, so the stored name
                    // only decides whether a connection is made.
                    if (!target_host.equals("")) {
                        host = target_host;
                    }
                    TFACLogger.logger.debug("Making Socket connection to :" + host);
                    socket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), trustStore,
                            trustStorePassword);
                    if (socket == null) {
                        out.println("Connection refused!" + host);
                        continue;
                    }
                    pw = new PrintWriter(socket.getOutputStream(), true);
                    pw.println(message);

                    String fromServer;
                    br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while ((fromServer = br.readLine()) != null) {
                        if (fromServer.equals("DONE")) {
                            break;
                        }
                        out.println(fromServer);
                    }
                    br.close();
                    br = null;

                    if ((!socket.isClosed())) {
                        socket.close();
                    }
                }
                // A non-empty target_host stops the walk after one pass, even when that pass was
                // the local entry and nothing was sent. A refused connection's continue skips this
                // break, so the next non-local entry tries target_host again.
                if (!target_host.equals("")) {
                    break;
                }
            }
        } catch (UnknownHostException e) {
            TFACLogger.logger.info("Don't know about host: " + host);
        } catch (IOException e) {
            TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + host);
            TFACLogger.logger.error("MessageHandler : IOException in dumpRepositoryInAllNodes");
        } finally {
            try {
                cursor.close();
                if (null != br) {
                    br.close();
                }
            } catch (Exception e) {
                TFACLogger.logger.error(
                        "MessageHandler : Exception in dumpRepositoryInAllNodes while closing resources: "
                                + e.getMessage());
            }
        }
    }

    /**
     * Asks target_host for its inventory location with
     * "<localnode>:getInventoryLocation:<target_host>" and relays the reply to out.
     */
    private void dumpRemoteInventoryLocation(PrintWriter out, String target_host) {
        SSLSocket socket = null;

        String host = target_host;
        String localNode = new Host().getHostname().trim();
        String trustStore = Properties.trustStore;
        String trustStorePassword = Properties.trustStorePassword;
        BufferedReader br = null;

        try {
            String message = localNode + ":" + "getInventoryLocation" + ":" + target_host;

            // This match is exact and case-sensitive. When target_host names this node, nothing is
            // sent and nothing is printed.
            if (!host.equals(localNode)) {
                TFACLogger.logger.debug("Making Socket connection to :" + host);
                socket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), trustStore,
                        trustStorePassword);
                if (socket == null) {
                    out.println("Connection refused!" + host);
                    // Returning here still runs the finally block, where br is still null.
                    return;
                }
                PrintWriter pw = new PrintWriter(socket.getOutputStream(), true);
                pw.println(message);

                String fromServer;
                br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while ((fromServer = br.readLine()) != null) {
                    if (fromServer.equals("DONE")) {
                        break;
                    }
                    out.println(fromServer);
                }
                br.close();
                br = null;

                if ((!socket.isClosed())) {
                    socket.close();
                }
            }
        } catch (UnknownHostException e) {
            TFACLogger.logger.info("Don't know about host: " + host);
        } catch (IOException e) {
            TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + host);
            TFACLogger.logger.error("MessageHandler : IOException in dumpRemoteInventoryLocation");
        } finally {
            try {
                if (null != br) {
                    br.close();
                }
            } catch (IOException e) {
                TFACLogger.logger.error(
                        "MessageHandler : Exception in dumpRemoteInventoryLocation while closing resources: "
                                + e.getMessage());
            }
        }
    }

}
