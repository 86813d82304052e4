/*
 * Sends one action request over SSL sockets to cluster nodes known to TFA and relays their replies
 * to a caller's writer. The two convenience overloads narrow or widen the target list, and both
 * delegate to the list-taking overload. That overload validates the list, builds a single request
 * line, then contacts each non-local host in turn, reading until a terminating line arrives. One
 * status string is shared across the loop: each host's terminating line replaces the previous one,
 * and any per-host I/O failure turns the final result into "FAILED".
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;

public class RemoteUtil {

    /**
     * Performs the requested action on a single node
     */
    public static String performActionsInNode(String clientRequest, PrintWriter remoteClient, String action,
            String DONE_Token, String EXECUTE_Token, boolean writeToSocket, String targetNode)
    {
        String status  = null;
        // Wrapping the node in a one-element list sends it through the same validation, so an
        // unknown name yields "FAILED" and "all" still expands to every TFA host.
        status = performActionsInRemoteNodes(clientRequest, remoteClient, action, DONE_Token, EXECUTE_Token, writeToSocket, Arrays.asList(targetNode));

        return status;
    }

    public static String performActionsInRemoteNodes(String clientRequest, PrintWriter remoteClient, String action,
            String DONE_Token, String EXECUTE_Token, boolean writeToSocket)
    {
        // Targets every host TFA currently reports; the delegate skips the local host in that
        // list.
        return performActionsInRemoteNodes(clientRequest, remoteClient, action,
                DONE_Token, EXECUTE_Token, writeToSocket, TFAHost.getHostsInTFA());
    }
    
    /**
     * Returns "FAILED" when the host list is rejected or an I/O error occurs, otherwise the
     * terminating line from the last host that sent one, or "SUCCESS" if no host sent one.
     */
    public static String performActionsInRemoteNodes(String clientRequest, PrintWriter remoteClient, String action,
            String DONE_Token, String EXECUTE_Token, boolean writeToSocket, List<String> list_of_hosts)
    {
        SSLSocket remoteSock = null;
        PrintWriter remoteOut = null;
        BufferedReader remoteIn = null;
        String remoteHost = null;
        // The local hostname is compared case-insensitively with each target so this node never
        // connects to itself, and it also prefixes the request line.
        String localhost = new Host().getHostname().trim();
        String actionTokenCC = action.trim();
        String trustStore = Properties.trustStore;
        String trustStorePassword = Properties.trustStorePassword;
        String status = "SUCCESS";
        boolean hostFailed = false;
        List<String> hosts_from_TFA = TFAHost.getHostsInTFA();
        boolean found = false;
        // A null host list becomes an empty set only to avoid a null dereference; the check below
        // still returns "FAILED" for it.
        Set<String> set = list_of_hosts == null ? new HashSet<>() : new HashSet<>(list_of_hosts);

        // Accepts the list only when it is non-null, has no duplicates and, if it holds "all", has
        // "all" as its sole entry. A set smaller than the list means a repeat: ["a","a"] gives 1 <
        // 2. ["all","n2"] fails the size test, so the call returns "FAILED" without contacting
        // anyone.
        if(list_of_hosts != null && (list_of_hosts != null && set.size() >= list_of_hosts.size()) && ((!set.contains("all") || list_of_hosts.size() <= 1) && (!set.contains("all") || list_of_hosts.get(0).equalsIgnoreCase("all")))) {
            try {
                if(!set.contains("all") ) {
                    // Every named node must match a TFA host exactly and case-sensitively; the
                    // first unknown one aborts the whole call before any connection, through the
                    // UnknownHostException handler below.
                    for(String node : list_of_hosts) {
                        found = false;
                        for(String knownhost : hosts_from_TFA) {
                            if(node.equals(knownhost)) {
                                found = true;
                                break;
                            }
                        }
                        if(!found) {
                            throw new UnknownHostException("RemoteUtil : Don't know about host: " + node);
                        }
                    }
                } else {
                    // "all" expands to the full TFA host list, including the local host, which the
                    // loop then skips.
                    list_of_hosts = hosts_from_TFA;
                }

                // Example: local host n1, action " collect " and request "x" give the line
                // n1:collect:x; with a null request the line is n1:collect.
                if(clientRequest != null){
                    actionTokenCC = actionTokenCC + ":" + clientRequest;
                }

                // Request format: <localhost>:<action>[:<clientRequest>]
                actionTokenCC = localhost + ":" + actionTokenCC;

                for (Iterator<String> it = list_of_hosts.iterator(); it.hasNext(); ) {

                    remoteHost = it.next();
                    // clientRequest is reused to hold the same full request line for every host.
                    clientRequest = actionTokenCC;

                    // Make a socket connection to a node in cluster only if the node name is not same as localhost
                    if(!remoteHost.equalsIgnoreCase(localhost)){

                        TFACLogger.logger.debug("Making Socket connection to :" + remoteHost);
                        // Create the Client Socket
                        try {
                        // The port comes from Global.getSocketPort() and the trust store settings
                        // from Properties, the same for every host.
                        remoteSock = SocketManager.getSecureSocketConnection(remoteHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);

                        // A null socket is reported to the caller's writer regardless of
                        // writeToSocket, and the host is skipped; it neither changes status nor
                        // sets hostFailed.
                        if(remoteSock==null){
                            remoteClient.println("RemoteUtil : Connection refused!" + remoteHost);
                            continue;
                        }
                        // Autoflush makes println send the request at once, so it is not still
                        // sitting in a buffer while readLine waits for the reply.
                        remoteOut = new PrintWriter(remoteSock.getOutputStream(), true);
                        remoteOut.println(clientRequest); //send the request

                        // Create input buffer to read the response
                        remoteIn = new BufferedReader(new InputStreamReader(remoteSock.getInputStream()));

                        String in;
                        // Reads line by line until a terminating line or end of stream. End of
                        // stream leaves status untouched, so a host that closes silently keeps the
                        // previous host's status or "SUCCESS".
                        while (true) {
                            if ((in = remoteIn.readLine()) != null) {
                                // A line equal to DONE, or starting with either trimmed token,
                                // ends this host's exchange and becomes the status, overwriting
                                // the previous host's; the terminating line itself is never
                                // forwarded.
                                if (in.equals("DONE") || in.startsWith(DONE_Token.trim()) || in.startsWith(EXECUTE_Token.trim())){
                                    TFACLogger.logger.debug("RemoteUtil: Status from " + remoteHost + " : " + in);
                                    status = in;
                                    break;
                                }
                                // Non-terminating lines are relayed to the caller only when
                                // writeToSocket is set; otherwise they are read and dropped.
                                if (writeToSocket)
                                    remoteClient.println(in);
                            } else {
                                break;
                            }
                        }
                        remoteIn.close();
                        // Nulling the reader keeps the finally block from closing it a second
                        // time.
                        remoteIn = null;
                        if (!remoteSock.isClosed()) remoteSock.close();
                        } catch (IOException e) {
                            // One host's I/O error fails the status but not the other hosts.
                            TFACLogger.logger.error("RemoteUtil : Couldn't get I/O for the connection to Host : " + remoteHost);
                            hostFailed = true;
                            remoteIn = null;
                            // If this close throws, the IOException escapes to the outer handler,
                            // which ends the loop for the remaining hosts and returns "FAILED".
                            if (remoteSock != null) remoteSock.close();
                        }

                    }
                }
                // Applied after the loop, so a failed host overrides any terminating line received
                // from later hosts.
                if (hostFailed) status = "FAILED";
            } catch (UnknownHostException e) {
                TFACLogger.logger.error(e.getMessage());
                status = "FAILED";
            } catch (IOException e) {
                TFACLogger.logger.error("RemoteUtil : Couldn't get I/O for the connection to Host : " + remoteHost);
                TFACLogger.logger.error("RemoteUtil : IOException in performActionsInRemoteNodes");
                status = "FAILED";
            } finally {

                try {
                    // The reader is still non-null here only when an exception reached the outer
                    // handlers while a host's reader was open.
                    if (null != remoteIn) {
                        remoteIn.close();
                    }
                } catch (Exception e) {
                    TFACLogger.logger.error(
                            "RemoteUtil : Exception in performActionsInRemoteNodes while closing resources: " + e.getMessage());
                }
            }
        } else {
            status = "FAILED";
        }

        return status;
    }
}
