/*
 * Binds the listener, publishes the bound port, then accepts until stopThread clears the flag or
 * the thread is interrupted. stopThread also closes the socket, which unblocks a pending accept.
 */
package oracle.rat.tfa;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The non-root port listener for local users: a loopback socket on the first free usable port
 * other than the root one (an ephemeral port when none is free), written to NonRootport.txt;
 * each connection logs in and is served by a NonRootMessageHandler on its own thread.
 */
public class NonRootConnectionAcceptor extends Thread
{
    private volatile boolean listening = true;
    private volatile ServerSocket serverSocket = null;

    public void run()
    {
        try
        {
            // Stays -1 if the port lookup fails; Math.max turns that, or any non-positive port,
            // into 0 so the system picks an ephemeral port.
            int port = -1;
            try
            {
                port = Properties.getInstance().getPrivatePort();
            }
            catch (Exception e)
            {
                TFACLogger.logger.error("NonRootConnectionAcceptor : no usable port list : " + e.getMessage());
            }
            // The backlog is 50 and the socket is bound to loopback only, so only local processes
            // can connect.
            serverSocket = new ServerSocket(Math.max(port, 0), 50, InetAddress.getLoopbackAddress());
            // accept returns every 5 s, so a cleared flag or an interrupt is noticed within that
            // time.
            serverSocket.setSoTimeout(5000);
            // Written after binding, so the file holds the real port even when 0 was requested.
            Properties.getInstance().writeNonRootPortToFile(serverSocket.getLocalPort());
            TFACLogger.logger.info("NonRootConnectionAcceptor : listening on port " + serverSocket.getLocalPort());
            while (listening && !isInterrupted())
            {
                try
                {
                    Socket socket = serverSocket.accept();
                    // Each connection gets its own handler thread; the acceptor keeps no reference
                    // to the socket.
                    new Thread(new NonRootMessageHandler(socket), "NonRootMessageHandler").start();
                }
                catch (SocketTimeoutException e)
                {
                    // re-check the flags
                }
                catch (IOException e)
                {
                    // After stopThread closes the socket, accept fails with listening already
                    // false, so that expected error isn't logged.
                    if (listening)
                        TFACLogger.logger.error("NonRootConnectionAcceptor : accept failed : " + e.getMessage());
                }
            }
        }
        catch (IOException e)
        {
            TFACLogger.logger.error("NonRootConnectionAcceptor : could not listen : " + e.getMessage());
        }
        finally
        {
            // Runs on every exit path, so both a failed bind and the end of the loop close the
            // socket.
            stopThread();
        }
    }

    public void stopThread()
    {
        // Cleared before closing, so the loop already sees the flag when the closed socket makes
        // accept fail.
        listening = false;
        try
        {
            if (serverSocket != null && !serverSocket.isClosed())
                serverSocket.close();
        }
        catch (IOException e)
        {
            TFACLogger.logger.error("NonRootConnectionAcceptor : close : " + e.getMessage());
        }
    }
}
