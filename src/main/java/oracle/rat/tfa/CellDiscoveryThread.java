/*
 * Discovery runs once at start and then every hour, and each pass rewrites both files whole.
 * cellips.txt holds every address of every cell, while cellnames.txt holds one name per cell.
 * Their lines therefore line up only when each cell has a single address. If a lookup throws, the
 * pass ends before either file is written.
 */
package oracle.rat.tfa;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Storage cell discovery, hourly: each cell="ip[;ip]" line of the cell network configuration is a
 * cell, named by the reverse lookup of its first address. Writes internal/cellips.txt (the
 * addresses) and internal/cellnames.txt (the names), one a line. Without that file it does nothing.
 */
public class CellDiscoveryThread extends StoppableThread
{
    static final String CELLIP_FILE = "/etc/oracle/cell/network-config/cellip.ora";

    public CellDiscoveryThread()
    {
        setName("CellDiscoveryThread");
    }

    public void run()
    {
        while (true)
        {
            try
            {
                discover();
            }
            catch (Exception e)
            {
                TFACLogger.logger.error("CellDiscoveryThread : " + e.getMessage());
            }
            // The first discovery runs before the first wait, and the stop flag is checked only
            // after the wait.
            pause(60 * 60 * 1000);
            if (stop)
                return;
        }
    }

    private void discover() throws Exception
    {
        File cellip = new File(CELLIP_FILE);
        if (!cellip.exists())
            return;
        List<String> ips = new ArrayList<String>(), names = new ArrayList<String>();
        // The group captures the quoted list. For cell="a;b" the group is "a;b", giving addresses
        // a and b and a name looked up from a.
        Pattern p = Pattern.compile("cell\\s*=\\s*\"([^\"]+)\"");
        for (String line : Files.readAllLines(cellip.toPath()))
        {
            Matcher m = p.matcher(line);
            if (!m.find())
                continue;
            String[] addrs = m.group(1).split(";");
            for (String a : addrs)
                ips.add(a.trim());
            // getCanonicalHostName returns the address text itself when the reverse lookup fails.
            // getByName throws for a name it cannot resolve.
            String name = InetAddress.getByName(addrs[0].trim()).getCanonicalHostName();
            // A dotted name is cut at its first dot, so "cel01.x.y" becomes "cel01". Text starting
            // with a digit, such as an unresolved numeric address, is kept whole.
            names.add(name.contains(".") && !Character.isDigit(name.charAt(0)) ? name.substring(0, name.indexOf('.')) : name);
        }
        Files.write(new File(Properties.internalDir, "cellips.txt").toPath(), ips);
        // The two files are written one after the other. A failure on the second leaves
        // cellips.txt new and cellnames.txt from the previous pass.
        Files.write(new File(Properties.internalDir, "cellnames.txt").toPath(), names);
        TFACLogger.logger.info("CellDiscoveryThread : cells " + names);
    }
}
