/*
 * Every request opens its own TLS connection to the root port through send, and send closes it
 * again. broadcast runs send once per target and logs the targets that could not be reached.
 * getDataFromNode is send with waiting on, cut down to the first line. Set setSendToNode, ack and
 * sendSelf before calling broadcast.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Sends one request line to the root port of every other host in the TFAHost store, or of one
 * named host. With ack the reply is read up to its end word; with sendSelf this host gets it too.
 */
public class BroadcastMessage
{
    private final String request;
    /**
     * Null means every host in the TFAHost store.
     */
    private String sendToNode = null;
    public boolean ack = false;
    public boolean sendSelf = false;

    public BroadcastMessage(String request)
    {
        this.request = request;
    }

    public void setSendToNode(String node)
    {
        this.sendToNode = node;
    }

    public void broadcast()
    {
        // A named node replaces the store lookup entirely.
        List<String> nodes = sendToNode != null ? Collections.singletonList(sendToNode) : TFAHost.getHostsInTFA();
        for (String node : nodes)
        {
            // The own-host test trims and ignores case. If the named node is this host and
            // sendSelf is false, nothing is sent at all.
            if (node.trim().equalsIgnoreCase(Global.myhostname) && !sendSelf)
                continue;
            // Without ack, send returns an empty list on success, so only failed connections are
            // logged here.
            if (send(node, request, ack) == null)
                TFACLogger.logger.error("BroadcastMessage : could not send " + request + " to " + node);
        }
    }

    /** The first reply line of the node to the request, or null when it cannot be reached. */
    public static String getDataFromNode(String node, String request)
    {
        List<String> reply = send(node, request, true);
        // An empty reply also gives null, for example when DONE comes at once. Callers cannot tell
        // that case apart from an unreachable node.
        return reply == null || reply.isEmpty() ? null : reply.get(0);
    }

    /**
     * Sends the request over TLS to the node's root port. With wait it returns the reply lines
     * before DONE, ending also after a SUCCESS or FAIL status line or the end of the stream.
     * Null when the node cannot be reached.
     */
    static List<String> send(String node, String request, boolean wait)
    {
        List<String> reply = new ArrayList<String>();
        SSLSocket socket = null;
        try
        {
            socket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
            if (socket == null)
                return null;
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.println(request);
            if (wait)
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String line;
                // DONE itself is never added. A status line is added and then ends the read: "a",
                // "b", "SUCCESS x" gives three lines.
                while ((line = in.readLine()) != null && !line.equals("DONE"))
                {
                    reply.add(line);
                    if (line.startsWith("SUCCESS") || line.startsWith("FAIL"))
                        break;
                }
            }
        }
        catch (Exception e)
        {
            TFACLogger.logger.debug("BroadcastMessage : " + node + " : " + e);
            // If lines were read before the failure, they are returned instead of null.
            if (reply.isEmpty())
                return null;
        }
        finally
        {
            try
            {
                // The finally block also runs on the early null return, when socket is still null.
                if (socket != null)
                    socket.close();
            }
            catch (Exception e)
            {
                TFACLogger.logger.debug("BroadcastMessage : close : " + e.getMessage());
            }
        }
        return reply;
    }
}
