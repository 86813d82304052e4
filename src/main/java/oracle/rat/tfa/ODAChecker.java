/*
 * Runs until the daemon stops. Each round it opens a TLS connection with the configured trust
 * store, sends a check request and treats the exact reply CheckOK as up. Any other reply, a null
 * socket or an error counts as down.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * On a guest VM: every 10 minutes checks that the hypervisor host's daemon answers on its private
 * port (host:port in internal/privatehost.txt, as that host's privateport.txt gives it) and logs
 * each change. Without that file there is no such host to check. It ends when the daemon stops.
 */
public class ODAChecker implements Runnable
{
    public void run()
    {
        File conf = new File(Properties.internalDir, "privatehost.txt");
        if (!conf.exists())
        {
            TFACLogger.logger.info("ODAChecker : no private-network host configured, nothing to check");
            return;
        }
        Boolean last = null;
        try
        {
            while (!ConnectionAcceptor.daemonStopping())
            {
                // Re-read each round, so an edited host:port applies on the next check; hp[0] is
                // the host and hp[1] the port.
                String[] hp = Files.readAllLines(conf.toPath()).get(0).trim().split(":");
                boolean up = false;
                // A bad port or a failed connect throws here and is caught below as down, logged
                // only at debug.
                try (SSLSocket s = SocketManager.getSecureSocketConnection(hp[0], Integer.parseInt(hp[1]), Properties.trustStore, Properties.trustStorePassword))
                {
                    if (s != null)
                    {
                        new PrintWriter(s.getOutputStream(), true).println(Global.myhostname + ":checkTFAMain");
                        up = "CheckOK".equals(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                    }
                }
                catch (Exception e)
                {
                    TFACLogger.logger.debug("ODAChecker : " + e.getMessage());
                }
                // last is null before the first round, so the first result is always logged;
                // afterwards only a change is.
                if (last == null || last != up)
                    TFACLogger.logger.info("ODAChecker : host " + hp[0] + " is " + (up ? "reachable" : "not reachable"));
                last = up;
                // 120 sleeps of 5 s make the 10-minute wait while still checking for daemon
                // shutdown every 5 s.
                for (int i = 0; i < 120 && !ConnectionAcceptor.daemonStopping(); i++)
                    Thread.sleep(5000);
            }
        }
        catch (Exception e)
        {
            TFACLogger.logger.error("ODAChecker : " + e.getMessage());
        }
    }
}
