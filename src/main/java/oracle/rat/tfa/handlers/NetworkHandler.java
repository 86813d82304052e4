/*
 * Builds one indexed record per network interface from the host's ifconfig output. Each output
 * line is matched against a chain of patterns that fill one working map with interface, state,
 * mtu, ip_address and mac_address. When all five are present, the record is marked virtual or not,
 * probed with a single ping, indexed, and stripped of its interface fields so the next block
 * starts afresh. discoveredResList is filled by every indexing call and handed to the purge step
 * after all lines are read. Any exception ends the run and is only logged.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

public class NetworkHandler extends TFAQueryLucene implements TFAHandler {

    public static void execute(String dataType) {
        try {
            // Outlives the loop because every indexFields call receives it and
            // purgeDeletedResources reads it once after all interfaces are done.
            HashMap<String,HashMap<String,String>>discoveredResList = new HashMap<String,HashMap<String,String>>();
            String OS = System.getProperty("os.name").toLowerCase();
            final HashMap<String, Object> cmds = new HashMap<String, Object>();
            final HashMap<String, String> retvals = new HashMap<String, String>();
            String timestamp = dateFormat.format( new Date() );
            String cmd = null;

            // ifconfig runs through sh -c so that a shell applies the 2>&1 redirection and error
            // text joins the same output; other systems get an echo command instead.
            if (OS.contains("linux") || OS.contains("aix")) {
                String shcmd = HandlersUtil.getCommandLocation("sh");
                String ifconfig = HandlersUtil.getCommandLocation("ifconfig");
                cmd = ifconfig + " -a 2>&1";
                String[] finalcmd = new String[]{shcmd, "-c", cmd};
                cmds.put("net", finalcmd);
            } else {
                cmd = HandlersUtil.getCommandLocation("echo") + " -1";
                cmds.put("net", cmd);
            }

            // The map holding the raw output under "net" becomes the record itself: hostname,
            // data_type and timestamp are added once and stay on it for every interface indexed.
            HashMap<String,String> entry = HandlersUtil.exec2Cmds(cmds, true);

            entry.put("hostname", Global.myhostname);
            entry.put("data_type", "server_network");
            entry.put("timestamp", timestamp);
            
            String netinfo = entry.get("net");
            // Splitting on a line break plus any following whitespace also swallows blank lines
            // and indentation, so each element starts at its first field.
            String[] lines = netinfo.split("\\r?\\n\\s*");

            for (String oline : lines) {
            	String line = oline.trim();

            	TFACLogger.handlerlogger.debug("NetworkHandler trimline " +
                		line);
                
                Pattern pattern0 = Pattern.compile("(^RX|^TX|^collisions|^inet6).*");
                Matcher matchr0 = pattern0.matcher(line);

        		if (matchr0.find()) {
        			continue;
        		}

                Pattern pattern1 = Pattern.compile("^inet addr\\:(.*?)\\s+.*$|^inet\\s+(.*?)\\s+.*$");
                Matcher matchr1 = pattern1.matcher(line);

                if (matchr1.find()) {
                    if (matchr1.group(1) != null)
                        entry.put("ip_address", matchr1.group(1));
                    else
                        entry.put("ip_address", matchr1.group(2));
                } else {

                    // For 'UP BROADCAST RUNNING MULTICAST  MTU:1500  Metric:1' the lazy group
                    // stops just before the whitespace preceding MTU:, giving state 'UP BROADCAST
                    // RUNNING MULTICAST' and mtu 1500.
                    Pattern pattern2 = Pattern.compile("^(.*?)\\s+MTU\\:(.*?)\\s+.*$");
                    Matcher matchr2 = pattern2.matcher(line);

                    if (matchr2.find()) {
                        entry.put("state", matchr2.group(1));
                        entry.put("mtu", matchr2.group(2));
                    } else {

                        Pattern pattern3 = Pattern.compile("^ether\\s+(.*?)\\s+.*$");
                        Matcher matchr3 = pattern3.matcher(line);

                        if (matchr3.find()) {
                            entry.put("mac_address", matchr3.group(1));
                        } else {
                            // For 'eth0:1: flags=4163<UP,BROADCAST,RUNNING>  mtu 1500' the greedy
                            // first group runs to the last colon before flags, giving interface
                            // eth0:1, state UP,BROADCAST,RUNNING and mtu 1500.
                            Pattern pattern4 = Pattern.compile("^(.*)\\:\\s+flags\\=\\d+\\<(.*)\\>\\s*mtu\\s+(.*)\\s*$");
                            Matcher matchr4 = pattern4.matcher(line);

                            if (matchr4.find()) {
                                // A new header starts a new block, so fields left from a block
                                // that was never indexed are dropped.
                                entry.remove("mac_address");
                                entry.remove("ip_address");
                                entry.put("interface", matchr4.group(1));
                                entry.put("state", matchr4.group(2));
                                entry.put("mtu", matchr4.group(3));
                                // In this format loopback has no ether line, so a zero MAC is
                                // supplied to let the lo block pass the five-field check.
                                if (matchr4.group(1).equalsIgnoreCase("lo")) {
                                    entry.put("mac_address", "00:00:00:00:00:00");
                                }
                            } else {

                                // 'eth0      Link encap:Ethernet  HWaddr AA:BB:CC:DD:EE:FF' sets
                                // interface and MAC from one line.
                                Pattern pattern5 = Pattern.compile("^(.*?)\\s+Link.*HWaddr\\s+(.*)\\s*$");
                                Matcher matchr5 = pattern5.matcher(line);

                                if (matchr5.find()) {
                                    entry.put("interface", matchr5.group(1));
                                    entry.put("mac_address", matchr5.group(2));
                                } else {

                                    // Sets only the interface, so such a block is indexed only if
                                    // a later line supplies the MAC.
                                    Pattern pattern6 = Pattern.compile("^(.*?)\\s+Link.*$");
                                    Matcher matchr6 = pattern6.matcher(line);

                                    if (matchr6.find()) {
                                        entry.put("interface", matchr6.group(1));
                                    }

                                }
                            }

                        }
                    }
                }

                // A record is emitted on whichever line completes the fifth field, whatever order
                // the fields arrived in.
                if (entry.containsKey("mac_address") && entry.containsKey("ip_address") &&
                    entry.containsKey("state") && entry.containsKey("interface") &&
                    entry.containsKey("mtu")) {
                	
                    entry.remove("net");

                    // Alias interfaces such as eth0:1 carry a colon, which is what marks them
                    // virtual.
                    if (entry.get("interface").contains(":")) {
                        entry.put("virtual_interface", "true");
                    } else {
                        entry.put("virtual_interface", "false");
                    }

                    HashMap<String, String> cmds1 = new HashMap<String, String>();

                    cmds1.put("nodestatus", HandlersUtil.getCommandLocation("ping") + " -c 1 " + entry.get("ip_address"));

                    HashMap<String, String> ping = HandlersUtil.execCmds(cmds1);
                    String pstatus = ping.get("nodestatus");
                    String[] plines = pstatus.split("\\r?\\n");

                    for (String pline : plines) {
                        // Needs a comma and space right before 0%, so '1 received, 0% packet loss'
                        // matches but '0 received, 100% packet loss' does not. alive is rewritten
                        // to false on each non-matching line and the loop breaks on the first
                        // match, so it ends true only if some line matched.
                        Pattern ppattern = Pattern.compile(".*, 0% packet loss.*");
                        Matcher pmatchr = ppattern.matcher(pline);
                        if (pmatchr.find()) {
                            entry.put("alive", "true");
                            break;
                        } else {
                            entry.put("alive", "false");
                        }
                    }

                    TFACLogger.handlerlogger.debug("NetworkHandler server_network entry : " + entry.entrySet());
                    
                    List<String> uniqueFields = new ArrayList<String>();
                    uniqueFields.add("timestamp");
                    TFADbUtlIndexer.indexFields(entry, true, uniqueFields, true, true, discoveredResList);
                    LuceneCache.indexUniqueFields(entry, uniqueFields, true);

                    // Clearing these fields, including the derived virtual_interface and alive,
                    // makes the five-field check fail until the next block fills them again.
                    entry.remove("mac_address");
                    entry.remove("ip_address");
                    entry.remove("state");
                    entry.remove("interface");
                    entry.remove("mtu");
                    entry.remove("virtual_interface");
                    entry.remove("alive");

                }
            }
            //Purge Deleted Resource 
            if (TFADbUtlIndexer.purgeDeletedResources(discoveredResList)) {
            	TFACLogger.isalogger.debug("NetworkHandler, purgeDeletedResources() succeeded.");
            } else {
            	TFACLogger.isalogger.error("NetworkHandler, purgeDeletedResources() failed. discoveredResList keys : " + discoveredResList.keySet());
            }
               
        } catch (Exception e) {
            // A message is logged at error level with the stack trace at debug level; without one
            // only a fixed line is logged, and nothing is rethrown to the caller.
            if ( e.getMessage() != null ) {
              TFACLogger.handlerlogger.error("Exception in NetworkHandler : " + e.getMessage());
              final StringWriter result = new StringWriter();
              final PrintWriter printWriter = new PrintWriter(result);
              e.printStackTrace(printWriter);
              String stackTrace = result.toString();
  	  	      TFACLogger.handlerlogger.debug("NetworkHandler stacktrace " + stackTrace);
            }
            else {
              TFACLogger.handlerlogger.error("Exception in NetworkHandler.");
            }
        }
    }
}
