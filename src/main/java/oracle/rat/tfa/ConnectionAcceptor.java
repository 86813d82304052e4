/*
 * Listens on the root port. run parses the port, publishes it through Global.setSocketPort, and
 * then retries createServerSocket every 5 s until the key store exists and the socket opens. It
 * then runs serve, which hands each accepted connection to a MessageHandler on a new thread.
 * stopThread clears listening and closes the socket; run's finally also calls it, so the socket is
 * closed whenever run ends. The untilDaemonStops form of serve also ends once the run status file
 * says stop.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The root port listener: a TLS server socket on the port Properties chose, with the server key
 * store Properties names; each connection is served by a MessageHandler on its own thread.
 */
public class ConnectionAcceptor extends Thread
{
    /**
     * Volatile, so that a stopThread call from another thread is seen by the loops in run and
     * serve.
     */
    private volatile boolean listening = true;
    /**
     * Volatile because run assigns it while stopThread reads it from another thread.
     */
    private volatile SSLServerSocket serverSocket = null;

    public void run()
    {
        int port = -1;
        try
        {
            port = Integer.parseInt(Properties.getSocketPort().trim());
        }
        catch (Exception e)
        {
            TFACLogger.logger.error("ConnectionAcceptor : no usable port : " + Properties.getSocketPort());
        }
        // A parse failure leaves -1, and a zero or negative port ends the thread without
        // listening.
        if (port <= 0)
            return;
        // The port is published before listening, so code that connects to peers through
        // Global.getSocketPort uses the same port.
        Global.setSocketPort(port);
        try
        {
            // On a first start the key store (and its password) come when SecureTFA has made them.
            for (int attempt = 0; serverSocket == null; attempt++)
            {
                if (!listening || isInterrupted())
                    return;
                try
                {
                    if (new File(Properties.keyStore).exists())
                        serverSocket = createServerSocket(port);
                    else if (attempt % 12 == 0)
                        TFACLogger.logger.info("ConnectionAcceptor : waiting for key store " + Properties.keyStore);
                }
                catch (Exception e)
                {
                    // At 5 s per attempt, attempt % 12 allows one log line per minute while
                    // waiting or failing, and attempt 0 logs at once.
                    if (attempt % 12 == 0)
                        TFACLogger.logger.error("ConnectionAcceptor : could not listen on port " + port + " : " + e.getMessage());
                }
                if (serverSocket == null)
                    Thread.sleep(5000);
            }
            TFACLogger.logger.info("ConnectionAcceptor : listening on port " + port);
            // With false, only stopThread or an interrupt ends serving.
            serve(serverSocket, false);
        }
        catch (InterruptedException e)
        {
            TFACLogger.logger.info("ConnectionAcceptor is interrupted");
        }
        finally
        {
            stopThread();
        }
    }

    /**
     * Accepts until stopped or interrupted (or, with untilDaemonStops, until the run status says
     * stop); accept() times out every 5 s to check.
     */
    void serve(SSLServerSocket ss, boolean untilDaemonStops)
    {
        // The flags are checked between accepts. Since accept waits at most 5 s, a stop request is
        // noticed within about 5 s.
        while (listening && !Thread.currentThread().isInterrupted() && !(untilDaemonStops && daemonStopping()))
        {
            try
            {
                SSLSocket socket = (SSLSocket) ss.accept();
                // The TLS handshake starts on the first read or write, which happens in the
                // handler's thread. A slow peer therefore does not hold up the accept loop.
                new Thread(new MessageHandler(socket), "MessageHandler").start();
            }
            catch (SocketTimeoutException e)
            {
                // re-check the flags
            }
            catch (IOException e)
            {
                // Closing the socket in stopThread makes accept throw. listening is already false
                // by then, so no error is logged.
                if (listening)
                    TFACLogger.logger.error("ConnectionAcceptor : accept failed : " + e.getMessage());
            }
        }
    }

    /**
     * A TLS server socket with Properties' server key store, without the restricted protocols and
     * with the configured cipher suite (the default one when it is not supported).
     */
    static SSLServerSocket createServerSocket(int port) throws Exception
    {
        // The same password opens the store and its keys.
        char[] pass = Properties.serverKeyStorePassword.toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(Properties.keyStore))
        {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        // The server store also holds the certificates the server trusts (the client key's).
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // A port already in use throws here, and run retries on its 5 s cycle.
        SSLServerSocket ss = (SSLServerSocket) sc.getServerSocketFactory().createServerSocket(port);
        ss.setSoTimeout(5000);
        // Once secured (ssl.properties), peers must present the client key; before, only if they have one.
        if (Properties.sslSwitch == 1 || Properties.userCert == 1)
            ss.setNeedClientAuth(true);
        else
            ss.setWantClientAuth(true);
        List<String> protocols = new ArrayList<String>();
        for (String p : ss.getEnabledProtocols())
        {
            // If TLSv1, TLSv1.1 and TLSv1.2 are enabled and the first two are restricted, only
            // TLSv1.2 remains. Global.availableProtocols records the list.
            if (!Global.restrictedProtocols.contains(p))
                protocols.add(p);
        }
        ss.setEnabledProtocols(protocols.toArray(new String[0]));
        Global.availableProtocols = protocols;
        boolean supported = Arrays.asList(ss.getSupportedCipherSuites()).contains(Properties.cipherSuite);
        // Exactly one cipher suite is enabled, so a peer must support that suite.
        ss.setEnabledCipherSuites(new String[] { supported ? Properties.cipherSuite : Properties.defaultCipherSuite });
        return ss;
    }

    /** True when the first line of the run status file asks the daemon to stop. */
    static boolean daemonStopping()
    {
        try (BufferedReader r = new BufferedReader(new FileReader(Properties.statusFileName)))
        {
            String line = r.readLine();
            // "Stop", "STOP" and "stopping" all count as stop, while "start" does not. An empty
            // first line, a missing file or a read error also mean stop.
            return line == null || line.trim().toLowerCase().startsWith("stop");
        }
        catch (IOException e)
        {
            return true;
        }
    }

    public void stopThread()
    {
        // The flag is cleared before the close, so serve sees that the failed accept was a
        // shutdown.
        listening = false;
        try
        {
            if (serverSocket != null && !serverSocket.isClosed())
                serverSocket.close();
        }
        catch (IOException e)
        {
            TFACLogger.logger.error("ConnectionAcceptor : close : " + e.getMessage());
        }
    }
}
