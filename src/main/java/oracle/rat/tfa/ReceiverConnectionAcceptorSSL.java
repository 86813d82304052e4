/*
 * Accepts TLS connections for the receiver and hands each one to a ReceiverMessageHandler thread.
 * run takes the home directory from Properties and calls createSocket. createSocket picks the
 * port, records it in rport.txt and in global settings, and builds an SSLServerSocket from the
 * receiver keystore with filtered protocols and a single cipher suite. run then loops on accept
 * with a five-second timeout so it can notice terminate or an interrupt. The constructor builds
 * the metadata indexer and searcher, all handlers share them, and they are released when run ends.
 * Port, server socket, home directory, indexer and searcher are static, so every instance shares
 * them.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.receiver.MetadataIndexer;
import oracle.rat.tfa.receiver.MetadataSearcher;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.receiver.SearchJsonReceiver;
import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

public class ReceiverConnectionAcceptorSSL implements Runnable
{
    /**
     * Cleared by terminate or by an interrupt seen in the accept loop. It is read once per accept
     * attempt, so the loop ends within about five seconds.
     */
    private boolean listening = true;

    /**
     * Static and assigned only when a source parses. It therefore keeps any value from an earlier
     * call and stays 0 until a port is found; 0 or below makes createSocket throw.
     */
    private static int port;
    private static SearchJsonReceiver searchJsonReceiver = null;
    private static MetadataIndexer metadataIndexer = null;
    private static MetadataSearcher metadataSearcher = null;
    private static SSLServerSocket serverSocket = null;
    /**
     * createSocket builds its file paths from this, so run sets it before calling createSocket.
     */
    private static String tfaHome = null;

    public ReceiverConnectionAcceptorSSL()
    {
        String repository = RGlobal.kvStr.get("r.repository");
        String hostName = new Host().getHostname().trim();
        // The index path is r.repository/receiver/host/index/metadataindex, and r.repository must
        // be present in RGlobal.kvStr since trim is called on it. A second instance replaces the
        // static indexer and searcher of the first.
        String path = repository.trim() + File.separator + "receiver" + File.separator + hostName + File.separator + "index" + File.separator + "metadataindex";
        metadataIndexer = new MetadataIndexer(path);
        metadataSearcher = new MetadataSearcher(path);
    }

    /**
     * Port source order: r.port when set and not 0, then the first line of rport.txt, then the
     * first line of usableports_receiver.txt.
     */
    public static SSLServerSocket createSocket() throws IOException
    {

        if (RGlobal.kvInt.get("r.port") != null && RGlobal.kvInt.get("r.port") != 0)
        {
            port = RGlobal.kvInt.get("r.port");
        }
        else
        {

            String path = tfaHome + File.separator
                          + "receiver" + File.separator  + "internal"
                          + File.separator + "rport.txt";
            File file = new File(path);

            //Read the receiver port from rport.txt, or from usableports_receiver.txt if rport.txt does not exist
            BufferedReader bufferedReader = null;
            try
            {
                // A missing rport.txt leads to usableports_receiver.txt. If that is missing too,
                // FileReader throws an IOException that is only printed, and port keeps its
                // previous value.
                if (file.exists())
                {
                    bufferedReader = new BufferedReader(new FileReader(file));
                    String rPort = bufferedReader.readLine();
                    try
                    {
                        // Only the first line is read. An empty file makes readLine return null
                        // and parseInt throw NumberFormatException, which is printed and leaves
                        // port unchanged.
                        port = Integer.parseInt(rPort);
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    String path1 = tfaHome + File.separator
                            + "receiver" + File.separator + "internal" + File.separator
                            + "usableports_receiver.txt";
                    File fileName = new File(path1);

                    bufferedReader = new BufferedReader(new FileReader(fileName));
                    String rPort = bufferedReader.readLine();
                    try
                    {
                        port = Integer.parseInt(rPort);
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (bufferedReader != null)
                        bufferedReader.close();
                }
                catch (IOException e)
                {
                    //ignore
                }
            }
        }

        // Reached when every port source has failed. The IOException is caught and logged by run,
        // so no socket is opened.
        if ( port <= 0 )
        {
            TFACLogger.logger.error("Could not find a free port to run TFA");
            throw new IOException("No free port found.");
        }

        //Write this port info to rport.txt
        String path = tfaHome + File.separator
                + "receiver" + File.separator  + "internal"
                + File.separator + "rport.txt";
        File file = new File(path);

        try
        {
            // A newly created file is narrowed to owner-only access. setReadable(false, false)
            // clears read for everyone, then setReadable(true) restores it for the owner only, and
            // the same is done for write.
            if (!file.exists())
            {
                file.createNewFile();
                file.setReadable(false, false);
                file.setReadable(true);
                file.setWritable(false, false);
                file.setWritable(true);
            }

            // FileWriter truncates the file, so it afterwards holds only the chosen port; for
            // example, 5000 read from usableports_receiver.txt becomes the sole content of
            // rport.txt. A write failure is printed and setup continues.
            FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(Integer.toString(port));
            bufferedWriter.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // The chosen port is published to the receiver globals for collectors, to Global's socket
        // port and to the r.port setting through ConfigManager.
        RGlobal.receiverPortForCollectors = port;
        Global.setSocketPort(port);
        ConfigManager.set("r.port", Integer.toString(port), "INTEGER");
        TFACLogger.logger.info("updated r.port: " + RGlobal.kvInt.get("r.port"));

        TFACLogger.logger.info("Receiver Connection Acceptor waiting...");
        System.out.println("Receiver Connection Acceptor waiting...");

        SSLServerSocket serverSocket = null;
        try
        {
            String ksName = Properties.receiverKeyStore;
            TFACLogger.logger.debug("ksName: " + ksName);
            char ksPass[] = Properties.receiverKeyStorePassword .toCharArray();
            // These are JVM-wide system properties, so they apply to any later SSL use in the
            // process that reads the default keystore properties, not only to this socket.
            System.setProperty("javax.net.ssl.keyStore",ksName);
            System.setProperty("javax.net.ssl.keyStorePassword",Properties.receiverKeyStorePassword);

            TFACLogger.logger.debug("Receiver Connection Acceptor Thread started");
            TFACLogger.logger.debug("Setting port in ReceiverConnectionAcceptorSSL: " + port);

            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(new FileInputStream(ksName), ksPass);

            String osName = Properties.platform;
            TFACLogger.logger.debug("OS Name : " + osName);

            // SocketManager supplies a KeyManagerFactory for the current platform. Null means the
            // platform is unsupported, and the exception thrown then ends the process through the
            // generic catch below.
            KeyManagerFactory kmf = SocketManager.getSystemSpecificKeyManager();
            if(kmf == null)
            {
                TFACLogger.logger.error("Platform " + osName + " is not supported.");
                TFACLogger.logger.info("ReceiverConnectionAcceptorSSL: Platform " + osName + " is not supported.");
                throw new Exception("Platform " + osName + " is not supported.");
            }
            kmf.init(ks, ksPass);

            SSLContext sc = SSLContext.getInstance("TLS");
            TrustManager[] trustManagers = null;

            // The key managers come from the receiver keystore. Passing null trust managers and a
            // null random source makes SSLContext use its defaults for both.
            sc.init(kmf.getKeyManagers(), trustManagers, null);

            SSLServerSocketFactory ssf = sc.getServerSocketFactory();
            serverSocket = (SSLServerSocket) ssf.createServerSocket(port);
            // The five-second accept timeout lets the loop in run wake regularly to check
            // listening and the interrupt flag. Each timeout shows up as a SocketTimeoutException.
            serverSocket.setSoTimeout(5 * 1000);
            serverSocket.setNeedClientAuth(false);

            // Protocols listed in Global.restrictedProtocols are removed from the socket's
            // defaults, and the rest are applied and copied to Global.availableProtocols. For
            // example, defaults TLSv1 and TLSv1.2 with TLSv1 restricted leave only TLSv1.2.
            String[] enabledProtocolArray = serverSocket.getEnabledProtocols();
            Set<String> enabledProtocolSet = new HashSet<String>();
            for(String proto : enabledProtocolArray)
            {
                if(!Global.restrictedProtocols.contains(proto))
                    enabledProtocolSet.add(proto);
            }
            TFACLogger.logger.error("EnabledProtocol: " + enabledProtocolSet);
            serverSocket.setEnabledProtocols( enabledProtocolSet.toArray(new String[0]));
            Global.availableProtocols = new ArrayList<String>(enabledProtocolSet);
            TFACLogger.logger.debug("ReceiverConnAcceptor InetAddress: " + serverSocket.getInetAddress());
            TFACLogger.logger.debug("ReceiverConnAcceptor LocalPort: " + serverSocket.getLocalPort());
            TFACLogger.logger.debug( "supported cipher suites :");
            boolean selectedCipherSuiteFound = false;
            // The supported suites are scanned only to learn whether Properties.cipherSuite is
            // among them. Exactly one suite is enabled afterwards: the configured one if
            // supported, otherwise Properties.defaultCipherSuite.
            for(String cs : serverSocket.getSupportedCipherSuites())
            {
                TFACLogger.logger.debug(cs);
                if(cs.equals(Properties.cipherSuite))
                {
                    TFACLogger.logger.error( Properties.cipherSuite + " is supported Cipher Suite");
                    selectedCipherSuiteFound = true;
                }
            }
            Properties.setKeystoresUpdated(true);
            String[] enabledCipherSuite = new String[1];
            if(selectedCipherSuiteFound)
            {
                enabledCipherSuite[0] = Properties.cipherSuite;
            }
            else
            {
                enabledCipherSuite[0] = Properties.defaultCipherSuite;
            }
            
            serverSocket.setEnabledCipherSuites(enabledCipherSuite);

            for(String cs : serverSocket.getEnabledCipherSuites())
            {
                TFACLogger.logger.error( "Cipher Suite Enabled : " + cs);
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            TFACLogger.logger.info("Could not listen on port: " + port);
            System.exit(-1);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.exit(-1);
        }

        TFACLogger.logger.debug("serverSocket: " + serverSocket.toString());
        return serverSocket;
    }

    public void run()
    {
        SSLSocket clientSocket = null;
        try
        {
            tfaHome = Properties.tfaHome;
            
            serverSocket = createSocket();
            TFACLogger.logger.info("SSLSocket listening on port: " + serverSocket.getLocalPort());

            while (listening)
            {
                try
                {
                    clientSocket = (SSLSocket) serverSocket.accept();
                    if ( clientSocket != null )
                    {
                        // Each connection gets its own new thread. All handlers receive the same
                        // static indexer and searcher, so they may use them at the same time.
                        new Thread( new ReceiverMessageHandler(clientSocket, searchJsonReceiver, metadataIndexer, metadataSearcher, tfaHome)).start();


                    }
                }
                catch(SocketTimeoutException ex)
                {

                }
                catch (Exception e)
                {
                    TFACLogger.logger.info("ReceiverConnectionAcceptorSSL: Exception - 1");
                    e.printStackTrace();
                }
                // isInterrupted does not clear the flag. It is checked after every accept attempt,
                // so an interrupt is noticed within one timeout.
                if ( Thread.currentThread().isInterrupted() )
                {
                    TFACLogger.logger.info("ReceiverConnectionAcceptorSSL is Interrupted");
                    listening = false;
                }
            }

            TFACLogger.logger.info("Received Message to shutdown through Interrupt");
            // Skipped when terminate has already closed the socket.
            if(!serverSocket.isClosed())
            {
                try
                {
                    serverSocket.close();
                }
                catch (IOException e)
                {
                    TFACLogger.logger.info("ReceiverConnectionAcceptorSSL: Exception - 2");
                }
            }
        }
        catch (IOException e)
        {
            TFACLogger.logger.info("ReceiverConnectionAcceptorSSL: IOException");
            e.printStackTrace();
        }
        catch (Exception e)
        {
            TFACLogger.logger.info("ReceiverConnectionAcceptorSSL: Exception - 3");
            e.printStackTrace();
        }
        finally
        {
            // Runs on every exit path, including a failure in createSocket, so the indexer from
            // the constructor is always closed and the searcher reference dropped.
            metadataIndexer.close();
            metadataSearcher = null;
            TFACLogger.logger.debug("ReceiverConnectionAcceptorSSL: not listening");
        }
    }

    /**
     * Meant to be called from another thread, after run has created serverSocket. Clearing
     * listening and closing the socket makes a blocked accept fail at once instead of waiting out
     * its timeout.
     */
    public void terminate()
    {
        TFACLogger.logger.debug("ReceiverConnectionAcceptorSSL:stopping server");
        this.listening = false;
        if(!serverSocket.isClosed())
        {
            try
            {
                TFACLogger.logger.info("ReceiverConnectionAcceptorSSL:close");
                serverSocket.close();
            }
            catch (IOException e)
            {
                TFACLogger.logger.info("ReceiverConnectionAcceptorSSL: Exception - 4");
            }
        }
        TFACLogger.logger.info("ReceiverConnectionAcceptorSSL:socket closed");
    }
}
