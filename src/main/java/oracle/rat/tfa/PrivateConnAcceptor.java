/*
 * Opens the private listener, records where it listens for the guests, and hands the socket to a
 * ConnectionAcceptor whose serve call runs the listener. Any failure is logged and the runnable
 * ends.
 */
package oracle.rat.tfa;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.net.ssl.SSLServerSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * On a hypervisor host: the root protocol also served on a private port (the first free usable
 * port other than the root one), for the guests of the private network; the port is written to
 * internal/privateport.txt as host:port. It ends when the daemon stops. Without virsh this is no
 * hypervisor host and it does nothing.
 */
public class PrivateConnAcceptor implements Runnable
{
    public void run()
    {
        if (ExadataVMChecker.findOnPath("virsh") == null)
        {
            TFACLogger.logger.info("PrivateConnAcceptor : no hypervisor tools on this host, private port not opened");
            return;
        }
        try
        {
            int port = Properties.getInstance().getPrivatePort();
            // A non-positive port means none was free, so nothing is opened or written.
            if (port <= 0)
                throw new Exception("no free usable port");
            try (SSLServerSocket ss = ConnectionAcceptor.createServerSocket(port))
            {
                // Written only after the socket exists, so the file never names a port that isn't
                // listening yet.
                Files.write(new File(Properties.internalDir, "privateport.txt").toPath(), Collections.singletonList(Global.myhostname + ":" + port));
                TFACLogger.logger.info("PrivateConnAcceptor : listening on port " + port);
                // When serve returns, try-with-resources closes the socket.
                new ConnectionAcceptor().serve(ss, true);
            }
        }
        catch (Exception e)
        {
            TFACLogger.logger.error("PrivateConnAcceptor : " + e.getMessage());
        }
    }
}
