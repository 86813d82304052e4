/*
 * Serves the daemon's line protocol on one accepted SSL socket: run reads lines of the form
 * origin:action[:args], and serve sends each action word to local work, to a stored Action, or to
 * a fan-out over the other nodes. When the origin is this host, fan-out helpers open one secure
 * socket per peer taken from the host entity store, resend the request with this host as origin,
 * and copy the reply lines back until DONE or end of stream; peers then answer only for
 * themselves. Files move by tag: getCommandFromTag maps a tag to a local path or command on each
 * side, and the bytes flow raw after a line handshake.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;
import oracle.rat.tfa.db.DataAccessor.CollectionDA;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.xml.FileTypePatternXMLReader;
import oracle.rat.tfa.xml.GPNPProfileXMLReader;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

import java.util.Iterator;
import oracle.rat.tfa.entity.FileEntity;
import java.io.BufferedWriter;
import java.io.FileWriter;
import oracle.rat.tfa.db.DataAccessor.TFACookieDA;
import oracle.rat.tfa.entity.TFACookie;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.db.DataAccessor.TFAWalletDA;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.TFAWallet;
import com.sleepycat.je.DatabaseException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Profile;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.receiver.SendToKafka;
import oracle.rat.tfa.receiver.TopicManager;
import oracle.rat.tfa.tfar15.FileAlterationListenerImpl15;
import oracle.rat.tfa.tfar15.FileMonitor15;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;
/**
 * One instance handles one connection, and the socket field is its only instance state, so each
 * accepted connection needs its own handler running on its own thread.
 */
public class MessageHandler implements Runnable {
    /**
     * The accepted connection. run closes it when the session ends, and serve also reads or writes
     * raw file bytes on its streams for doziptransfer, startziptransferusingtag and transferfile.
     */
    private SSLSocket socket;
    /**
     * Regex for the argument separator: a colon that is not followed by a backslash, so a colon
     * written as ':\' stays inside its field. For example, "n1:setconfig:a=b:1" splits into n1,
     * setconfig, a=b and 1.
     */
    private String TFAARGSEP = ":(?!\\\\)";

    public MessageHandler(SSLSocket socket) {
        this.socket = socket;
    }

    /**
     * Serves one request line "<originHost>:<action>[:<args>]" from a local client or a peer node.
     * Requests whose origin is this host also fan out to the other nodes; a peer's request is
     * answered locally only.
     */
    public void run() {
        // Names the worker thread so that its log lines and thread dumps can be told apart from
        // those of other daemon threads.
        Thread.currentThread().setName("MessageHandler");
        PrintWriter out = null;
        BufferedReader in = null;
        try {
            // Autoflush sends each println to the client at once; clients and peers read reply
            // lines as they arrive and stop at a terminator line such as DONE.
            out = new PrintWriter(socket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line;
            // Only the zip transfer keeps its session open for the requests that follow.
            while ((line = in.readLine()) != null) {
                // serve returns true only for doziptransfer and dozipdelete. For every other
                // action the loop ends after the first line, and the finally block closes the
                // socket.
                if (!serve(line, out)) {
                    break;
                }
            }
        } catch (IOException e) {
            // Only IOException is caught here. A runtime exception thrown by an action leaves run
            // through the finally block, which still closes the streams and the socket.
            TFACLogger.logger.error("MessageHandler : Exception while serving a request: " + e.getMessage());
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
                // The socket is closed last, after the reader and writer. A peer reading the reply
                // sees end of stream at this point, and that is how replies with no DONE line end.
                if (!socket.isClosed()) socket.close();
            } catch (IOException e) {
                TFACLogger.logger.error("MessageHandler : Exception while closing the socket: " + e.getMessage());
            }
        }
    }

    /** Answers one request line; returns true when the session stays open for another line. */
    private boolean serve(String request, PrintWriter out) throws IOException {
        // Splits the whole line with the separator regex: field 0 is the origin host and field 1
        // is the action word.
        String[] parts = request.split(TFAARGSEP);
        String host = parts[0].trim();
        String action = parts.length > 1 ? parts[1].trim() : "";
        String args = parts.length > 2 ? parts[2] : null;
        if (parts.length > 3) {
            // With more than three fields the argument keeps its own colons: it is cut from the
            // raw line just after the action word and the colon that follows it. Example:
            // "n1:setconfig:a=b:1" gives args "a=b:1". indexOf finds the first place where the
            // action text occurs in the line.
            args = request.substring(request.indexOf(parts[1]) + parts[1].length() + 1);
        }
        // local is true only when the origin field names this host, ignoring case. Fan-out helpers
        // send this host's name, so on a peer the same action runs with local false and is not
        // forwarded again.
        String myHost = new Host().getHostname().trim();
        boolean local = host.equalsIgnoreCase(myHost);
        // maskParUrl hides parts of the arguments before they reach the debug log.
        TFACLogger.logger.debug("MessageHandler : Host : " + host + " Name : " + action + " Args : " + Utilities.maskParUrl(args));
        // Until the SSL switch or the user certificate property is 1, only words accepted by
        // isSecureCommand are served. Any other word gets a notice, and the session ends.
        if (Properties.sslSwitch != 1 && Properties.userCert != 1 && !isSecureCommand(action)) {
            out.println("TFA is not yet secured to run all commands");
            return false;
        }
        // The character check covers only the arguments and runs before any action. A rejected
        // line gets FAIL and ends the session.
        if (args != null && Security.hasInValidChars(args)) {
            out.println("Invalid characters found in argument passed");
            out.println("FAIL");
            return false;
        }
        // noun is the trimmed argument text, or empty when there is none, so branches can compare
        // it without null checks. A few branches pass the raw args instead, which may be null.
        String noun = args == null ? "" : args.trim();

        if (action.equals("checkTFAMain")) {
            // Liveness probe. No DONE follows, so the reader waits for the socket to close after
            // serve returns.
            out.println("CheckOK");
        } else if (action.equals("checkTFAStatus")) {
            String port = String.valueOf(Global.getPortMapping().get(myHost));
            // Fields are separated by '!': CheckOK, the host, the pid from getPidOfTFAMain (the
            // text null when the pid file is missing), the port from the port mapping, the version
            // and the build id.
            String status = "CheckOK!" + myHost + "!" + getPidOfTFAMain() + "!" + port + "!" + Properties.tfaVersion + "!" + Properties.getTFABuildID();
            // "noinv" anywhere in the arguments drops the inventory run status from the end of the
            // line. No DONE is written; the peer loop in checkTFAMainInAllNodes ends when this
            // socket closes.
            out.println(noun.contains("noinv") ? status : status + "!" + getInventoryRunStatus());
            if (local) checkTFAMainInAllNodes(out);
        } else if (action.equals("Bye")) {
            out.println("Bye");
        } else if (action.equals("checkversion")) {
            out.println("TFA Version : " + Properties.tfaVersion);
            out.println("DONE");
        } else if (action.equals("getTFARunMode")) {
            out.println("TFA_RUN_MODE:" + Properties.getTFARunMode());
            out.println("DONE");
        } else if (action.equals("printbuildversion")) {
            out.println(Properties.getTFABuildID());
            out.println("DONE");
        } else if (action.equals("printtfahome")) {
            out.println(Properties.tfaHome == null ? "" : Properties.tfaHome);
            out.println("DONE");
        } else if (action.equals("printhosts")) {
            TFAHost.printAll(out);
            out.println("DONE");
        } else if (action.equals("printprotocols")) {
            // Each protocol line carries the host after '!', so output merged from several nodes
            // can be told apart.
            out.println("Available : " + Global.availableProtocols + "!" + myHost);
            out.println("Restricted : " + Global.restrictedProtocols + "!" + myHost);
            out.println("DONE");
        } else if (action.equals("gethashkey")) {
            out.println(GPNPProfileXMLReader.getInstance().getHashKey());
            out.println("DONE");
        } else if (action.equals("getLogDirectory")) {
            // The trimmed path is followed by '!' as an end marker, the same form the inventory
            // and repository location answers use.
            out.println(Properties.logDir.trim() + "!");
            out.println("DONE");
        } else if (action.equals("getproducerstatus")) {
            // Prints this node's line, then, for a local origin, one line per other host. No DONE
            // is written, so getProducerStatus on the asking node reads each peer until that peer
            // closes.
            out.println("Producer status for " + myHost + " : " + (FileMonitor15.isRunning() ? "RUNNING" : "STOPPED"));
            if (local) getProducerStatus(out);
        } else if (action.equals("printipaddress")) {
            // This node's address line comes first; printIPAddress adds the other hosts before the
            // single DONE.
            out.println(myHost + " : " + new Host().getPublicIp());
            if (local) printIPAddress(out);
            out.println("DONE");
        } else if (action.equals("checkautopatchingenabled")) {
            // No DONE follows; checkAutoPatchingInAllNodes reads each peer until the peer closes.
            out.println(myHost + " : " + Properties.isAutoPatchingEnabled());
            if (local) checkAutoPatchingInAllNodes(out);
        } else if (action.equals("checkkeystoresupdated")) {
            // Same shape as the auto-patching reply: one line per node and no DONE.
            out.println(myHost + " : " + Properties.isKeystoresUpdated());
            if (local) checkKeyStoresUpdatedInAllNodes(out);
        } else if (action.equals("printdirectories")) {
            // Arguments are format:type:key:nodes. The -1 limit keeps empty trailing fields, so
            // "xml:all::n2" yields four fields with an empty key and the node list n2.
            String[] f = noun.split(TFAARGSEP, -1);
            String nodes = f.length > 3 ? f[3].trim() : "";
            // A node list from a local client goes through dumpDirectoriesInNodes, which also
            // dumps this host when it is listed. A peer's request, or an empty or local list,
            // dumps only here.
            if (local && !nodes.equals("") && !nodes.equals("local")) {
                dumpDirectoriesInNodes(out, nodes, f[0], f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : "");
            } else {
                TFADirectoryManager.dumpDirectories(out, f[0], f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : "");
            }
            out.println("DONE");
        } else if (action.equals("printconfig")) {
            Map<String, String> items = new HashMap<String, String>();
            // Arguments are key=value pairs joined by '~'. Tokens without '=' are dropped, and a
            // value stops at any second '='. Example: "node=all~name=tfa" gives node all and name
            // tfa; the defaults are node local and name all.
            for (String tok : noun.split("~")) {
                String[] kv = tok.split("=");
                if (kv.length > 1) items.put(kv[0].trim(), kv[1].trim());
            }
            String node = items.containsKey("node") ? items.get("node") : "local";
            String name = items.containsKey("name") ? items.get("name") : "all";
            // Any node value other than local, including all, is handled by dumpConfigInNodes. It
            // asks peers with node=local, so they print only their own settings.
            if (local && !node.equalsIgnoreCase("local")) {
                dumpConfigInNodes(out, node, name);
            } else {
                ConfigManager.printConfig(out, name);
            }
            out.println("DONE");
        } else if (action.equals("setconfig")) {
            String[] f = noun.split(TFAARGSEP);
            // Arguments are key=value[:1]. The limit of 2 keeps '=' inside the value, so "a=b=c"
            // sets a to "b=c". Without '=' nothing is written, but DONE still follows.
            String[] kv = f[0].split("=", 2);
            if (kv.length > 1) {
                Utilities.updateConfigPropertiesFile(kv[0].trim(), kv[1].trim());
                // The file is rewritten first and then reread, so the in-memory properties hold
                // the new value before the reply is sent.
                Properties.getInstance().readConfigPropertiesFile();
                out.println("Successfully set " + kv[0].trim() + "=" + kv[1].trim() + " in " + myHost);
            }
            // A java_home change is also pushed to the other hosts by updateJavaHome; its boolean
            // result is not reported to the client.
            if (kv[0].trim().equalsIgnoreCase("java_home") && kv.length > 1) updateJavaHome(kv[1].trim());
            // With the trailing flag 1 and a local origin, the whole argument text, flag included,
            // goes to every peer. Peers see a foreign origin and do not pass it on.
            if (local && f.length > 1 && f[1].trim().equals("1")) setConfigInAllNodes(out, noun);
            out.println("DONE");
        } else if (action.equals("printinventory")) {
            // An empty or local argument prints this node only. Anything else is a node list, or
            // all, for dumpInventoryInNodes.
            if (noun.equals("") || noun.equals("local")) {
                TFAInventoryManager.printInventory(out);
            } else {
                dumpInventoryInNodes(out, noun);
            }
            out.println("DONE");
        } else if (action.equals("printinventorymerge")) {
            TFAInventoryManager.printInvFilesForMerge(out, noun);
            out.println("DONE");
        } else if (action.equals("searchInventory")) {
            HashMap<String, String> map = new HashMap<String, String>();
            // Each short argument name on the left maps to the store's query key on the right; any
            // other name is ignored.
            String[][] keys = {{"fpat", "filelike"}, {"dpat", "dirlike"}, {"ftype", "file_type"}, {"database", "database"}, {"instance", "instance"},
                {"component", "component"}, {"itime", "itime"}, {"stime", "starttime"}, {"etime", "endtime"}};
            // Parts are joined by the literal text _TFAARGSEP_. A part like "fpat=*.trc" puts
            // filelike=*.trc in the map, and a repeated name keeps its last value.
            for (String a : noun.split("_TFAARGSEP_")) {
                for (String[] k : keys) {
                    if (a.startsWith(k[0] + "=")) map.put(k[1], a.substring(k[0].length() + 1));
                }
            }
            FileEntity.getFilesFromStore(out, map);
            out.println("DONE");
        } else if (action.equals("printOngoingCollections")) {
            Action.getOngoingCollections(out);
            if (local) dumpOngoingCollectionsInAllNodes(out);
            out.println("DONE");
        } else if (action.equals("printactions")) {
            // args is passed raw, so a missing argument reaches both printAll and
            // dumpActionsInAllNodes as null.
            Action.printAll(out, args);
            if (local) dumpActionsInAllNodes(out, args);
            out.println("DONE");
        } else if (action.equals("showactionmonitor")) {
            Action.printAll(out, null);
            out.println("DONE");
        } else if (action.equals("printrepository")) {
            // An empty argument prints this node and every peer; this host's name prints this node
            // only; another name asks only that host, through dumpRepositoryInAllNodes. A peer's
            // request that names a different host prints nothing but DONE.
            if (noun.equals("") || noun.equalsIgnoreCase(myHost)) RepositoryManager.getInstance().printRepository(out);
            if (local && !noun.equalsIgnoreCase(myHost)) dumpRepositoryInAllNodes(out, noun);
            out.println("DONE");
        } else if (action.equals("getInventoryLocation") || action.equals("getRepositoryLocation")) {
            boolean inv = action.equals("getInventoryLocation");
            if (noun.equals("") || noun.equalsIgnoreCase(myHost)) {
                // The path is followed by '!' as an end marker. For a remote name, that host is
                // asked with its own name as argument, so it answers from this same branch.
                out.println((inv ? Properties.inventoryDir.trim() : RepositoryManager.getInstance().getDirectory()) + "!");
            } else if (inv) {
                dumpRemoteInventoryLocation(out, noun);
            } else {
                dumpRemoteRepositoryLocation(out, noun);
            }
            out.println("DONE");
        } else if (action.equals("printlocationofrepository")) {
            out.println(RepositoryManager.getInstance().getDirectory());
            out.println("DONE");
        } else if (action.equals("printmaxsizeofrepository")) {
            out.println(RepositoryManager.getInstance().getMaxSizeMegabytes());
            out.println("DONE");
        } else if (action.equals("checkrepositoryisopen")) {
            out.println(RepositoryManager.getInstance().isRepositoryOpen() ? "Repository is open" : "Repository is full and closed");
            out.println("DONE");
        } else if (action.equals("changerepositorydir") || action.equals("changerepositorysize") || action.equals("changerepository")) {
            // changerepository is an alias and is stored under the name changerepositorydir.
            if (action.equals("changerepository")) action = "changerepositorydir";
            String[] f = noun.split(" ");
            // Only a directory change is checked: the first space-separated word must be an empty
            // directory or a known repository location from checkForValidity. isDirectoryEmpty
            // reports a path that does not exist as not empty, so such a path must match a known
            // location.
            if (action.equals("changerepositorydir") && !isDirectoryEmpty(f[0].trim()) && !checkForValidity(f[0].trim())) {
                out.println("Directory " + f[0].trim() + " is not empty and is not a repository");
                out.println("FAILED");
            } else {
                // The change is stored as an Action for later processing; SUCCESS reports only
                // that the request was stored.
                new Action(action, host, "tfactl", noun).store();
                out.println("SUCCESS");
            }
        } else if (action.equals("printinvrunstat")) {
            InventoryRun.print(out);
            if (local) dumpInventoryRunStatsInAllNodes(out);
            out.println("DONE");
        } else if (action.equals("printlog")) {
            out.println("Node: " + myHost);
            // No local log output is produced; each peer answers the same way under its own node
            // line.
            out.println("Feature Not Available: ");
            if (local) printLogInAllNodes(out);
            out.println("DONE");
        } else if (action.equals("searchusingtnt")) {
            // searchUsingTnt may return early without output, but peers are still asked and DONE
            // is still written.
            searchUsingTnt(out, noun, myHost);
            // The raw args go to doSearchInAllNodes, which reads the eighth '~' field as its host
            // list.
            if (local) doSearchInAllNodes(out, args);
            out.println("DONE");
        } else if (action.equals("checkdbexistence")) {
            out.println(checkDbExistence(noun, host) ? "DB EXISTS" : "DB DOES NOT EXIST");
            out.println("DONE");
        } else if (action.equals("zipreadyfortransferusingtag")) {
            String[] f = noun.split(TFAARGSEP);
            // The peer that announced the tag sends tag:size, and this node connects back to that
            // host to pull the bytes. No reply is written. With the default size 0 the read loop
            // does not run, and the target file is created empty.
            receiveFileFromNodeUsingTag(host, f[0], f.length > 1 ? f[1] : "0");
        } else if (action.equals("startziptransferusingtag")) {
            String path = getCommandFromTag(noun);
            if (path != null && new File(path).isFile()) {
                // The raw file bytes are written on this socket with no line framing and no
                // terminator; receiveFileFromNodeUsingTag stops at the announced size or at end of
                // stream. A tag that does not resolve to a regular file sends nothing.
                sendFile(path, socket.getOutputStream());
            }
        } else if (action.equals("copytagfile")) {
            String[] f = noun.split(TFAARGSEP);
            // Arguments are tag:host. The host must be in the node list, matched with exact case
            // by isNodePartOfTFA.
            if (f.length < 2 || !isNodePartOfTFA(f[1].trim())) {
                out.println("Remote Host '" + (f.length > 1 ? f[1].trim() : "") + "' is not part of TFA Node List.");
                out.println("FAILED");
            } else if (getCommandFromTag(f[0].trim()) == null) {
                out.println("ERROR: Invalid Copy Tag : " + f[0].trim());
                out.println("DONE");
            } else {
                // A copy works by announcement: initiateZipTransferUsingTag tells the target the
                // tag and size, and the target pulls the file. Naming this host itself copies
                // nothing.
                if (!f[1].trim().equalsIgnoreCase(myHost)) initiateZipTransferUsingTag(f[1].trim(), f[0].trim(), out);
                out.println("DONE");
            }
        } else if (action.equals("executecommandprint")) {
            // Arguments are host:tag:message, split into at most three parts so the message keeps
            // its colons.
            String[] f = noun.split(TFAARGSEP, 3);
            if (f.length < 2 || !isNodePartOfTFA(f[0].trim())) {
                out.println("Remote Host '" + f[0].trim() + "' is not part of TFA Node List.");
                out.println("FAILED");
            } else if (getCommandFromTag(f[0].trim(), f[1].trim()) == null) {
                out.println("Arguments are not valid for executecommandprint : " + noun);
                out.println("DONE");
            } else {
                // The message is cut at its first ';' before it is sent.
                sendCommandToRemoteHostPrint(f[0].trim(), f[1].trim(), out, f.length > 2 ? f[2].split(";")[0] : "");
                out.println("DONE");
            }
        } else if (action.equals("executecommand")) {
            // Arguments are host:command, with the command kept whole after the first separator.
            // No tag check is done here; the remote runCommandInHost resolves the tag.
            String[] f = noun.split(TFAARGSEP, 2);
            sendCommandToRemoteHost(f[0].trim(), f.length > 1 ? f[1] : "", out);
            out.println("DONE");
        } else if (action.equals("runcommandinhost")) {
            runCommandInHost(out, noun);
            out.println("DONE");
        } else if (action.equals("sendselfuninstalltohost")) {
            sendSelfUninstallToHosts(out);
            out.println("DONE");
        } else if (action.equals("deletehostfromnode")) {
            // Deletes the host record whose primary key equals the argument text exactly.
            DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class).delete(noun);
            Map<String, Integer> ports = Global.getPortMapping();
            // The port mapping file is rewritten only when the host actually had an entry.
            if (ports != null && ports.remove(noun) != null) Properties.writePortMappingToFile(ports);
            out.println("DONE");
        } else if (action.equals("setmaster")) {
            // The master that leaves names the node it chose in its place.
            Global.master_node = noun;
            out.println("DONE");
        } else if (action.equals("checktagexists")) {
            // Arguments are tag:nodes, and checkTagExistsInNodes expects the node list to be
            // space-separated.
            String[] f = noun.split(TFAARGSEP, 2);
            // With a local origin and a node list, only the listed other nodes are asked.
            // Otherwise this node looks for a file or directory named after the tag in its
            // repository.
            if (local && f.length > 1) {
                checkTagExistsInNodes(out, f[1], f[0]);
            } else if (new File(RepositoryManager.getInstance().getDirectory() + File.separator + f[0]).exists()) {
                out.println("Tag already exists in host " + myHost);
            }
            out.println("DONE");
        } else if (action.equals("adddirectory")) {
            String[] f = noun.split(TFAARGSEP);
            // Defaults when an option is absent: empty database, instance, component and node
            // values, policy "exclusions", and both flags false.
            String db = "", inst = "", comps = "", nodes = "", policy = "exclusions";
            boolean isPrivate = false, collectAll = false;
            // Field 0 is the directory, and each later field is one option such as "-d db1" or
            // "-private"; unknown options are ignored.
            for (int i = 1; i < f.length; i++) {
                String o = f[i].trim();
                if (o.startsWith("-i ")) inst = o.substring(3).trim();
                else if (o.startsWith("-d ")) db = o.substring(3).trim();
                else if (o.startsWith("-r ")) comps = o.substring(3).trim();
                else if (o.startsWith("-node ")) nodes = o.substring(6).trim();
                else if (o.equals("-private")) isPrivate = true;
                else if (o.equals("-noexclusions")) policy = "noexclusions";
                else if (o.equals("-collectall")) collectAll = true;
            }
            List<String> compList = new ArrayList<String>();
            List<String> subComps = new ArrayList<String>();
            // Components are comma-separated. An entry containing '%' names a sub-component: it is
            // kept whole in subComps, and compList gets the part before '%'. Example:
            // "crs,asm%alert" gives compList [crs, asm] and subComps [asm%alert]; an empty string
            // adds nothing.
            for (String c : comps.split(",")) {
                if (c.contains("%")) subComps.add(c);
                if (!c.equals("")) compList.add(c.split("%")[0].trim());
            }
            // This node adds the directory unless a node list is given that leaves out its name;
            // the list test is exact and case-sensitive.
            if (nodes.equals("") || nodes.equals("local") || nodes.equals("all") || Arrays.asList(nodes.split(",")).contains(myHost)) {
                out.println(TFADirectoryManager.addDirectory(f[0].trim(), db, inst, compList, subComps, "", out, isPrivate, "root", policy, collectAll));
            }
            // The whole argument text, options included, goes to the listed nodes, so each peer
            // parses the same -node option and adds the directory when it is named or the list is
            // all.
            if (local && !nodes.equals("") && !nodes.equals("local")) addDirectoryInNodes(noun, out, nodes);
        } else if (action.equals("modifydirectorypermission")) {
            // Arguments are dir:permission:owner:flag:nodes. An empty owner becomes null, and the
            // flag is true only when it is "1".
            String[] f = noun.split(TFAARGSEP);
            String owner = f.length > 2 && !f[2].trim().equals("") ? f[2].trim() : null;
            out.println(TFADirectoryManager.modifyDirectoryPermission(f[0].trim(), f.length > 1 ? f[1].trim() : "", owner, f.length > 3 && f[3].trim().equals("1")));
            if (local && f.length > 4 && !f[4].trim().equals("") && !f[4].trim().equals("local")) modifyDirectoryInNodes(noun, out, f[4].trim());
        } else if (action.equals("removedirectory")) {
            String[] f = noun.split(TFAARGSEP);
            String nodes = f.length > 1 ? f[1].trim() : "";
            // A peer's request, or an empty or local list, removes the directory here. A list from
            // a local client goes to removeDirectoryInNodes, whose returned status is printed.
            if (!local || nodes.equals("") || nodes.equals("local")) {
                out.println(TFADirectoryManager.removeDirectory(f[0].trim(), out, false));
            } else {
                out.println(removeDirectoryInNodes(out, f[0].trim(), nodes));
            }
        } else if (action.equals("removesubdirectories")) {
            String[] f = noun.split(TFAARGSEP);
            String nodes = f.length > 1 ? f[1].trim() : "";
            if (!local || nodes.equals("") || nodes.equals("local")) {
                // Unlike removedirectory, neither path prints a status here; only DONE follows.
                TFADirectoryManager.removeSubDirectories(f[0].trim(), out);
            } else {
                removeSubDirectoryInNodes(out, f[0].trim(), nodes);
            }
            out.println("DONE");
        } else if (action.equals("checkdirectory")) {
            // Directory checks are keyed by the origin host, so a donecheckingdirectory from the
            // same host ends the matching check.
            TFADirectoryManager.checkDirectory(host, noun);
            out.println("SUCCESS");
        } else if (action.equals("donecheckingdirectory")) {
            TFADirectoryManager.doneChecking(host, noun);
            out.println("SUCCESS");
        } else if (action.equals("getsubcompvalues")) {
            // print adds no line end of its own; the text is written exactly as getSubCompValues
            // returns it.
            out.print(ComponentEntityManager.getSubCompValues(noun));
            out.println("DONE");
        } else if (action.equals("validatefiletypepattern")) {
            // testFileType returns an empty string when the pattern file is valid, and otherwise
            // the name of the offending file type.
            String fileType = FileTypePatternXMLReader.testFileType();
            out.println(fileType.equals("") ? "Valid FileTypePatternXML" : "Invalid FileTypePatternXML. Please check FileType : " + fileType);
            out.println("DONE");
        } else if (action.equals("runinventory") || action.equals("ziptracesfordates")) {
            // Both words are stored as Actions with the raw args; SUCCESS means the request is
            // queued, not finished.
            new Action(action, host, "tfactl", args).store();
            out.println("SUCCESS");
        } else if (action.equals("runodscan")) {
            // On-demand scans are refused, with the reason and FAILED, while they are disabled or
            // while a real-time scan is running.
            if (!Global.isOdScanOn()) {
                out.println("On Demand Scan is disabled");
                out.println("FAILED");
            } else if (Global.isRtScanRunning()) {
                out.println("Real Time scan is running");
                out.println("FAILED");
            } else {
                new Action(action, host, "tfactl", args).store();
                out.println("SUCCESS");
            }
        } else if (action.equals("startdiagcollection")) {
            Action a = new Action(action, host, "tfactl", args);
            List<Map<String, String>> metadata = new ArrayList<Map<String, String>>();
            metadata.add(new HashMap<String, String>());
            // The metadata is a list holding one map. An argument containing "-tag auto_" marks
            // the collection auto; anything else marks it manual.
            metadata.get(0).put("collectionType", noun.contains("-tag auto_") ? "auto" : "manual");
            a.setMetadata(metadata);
            a.store();
            out.println("SUCCESS");
        } else if (action.equals("donebuildingremotezip")) {
            new Action(action, host, "tfactl", args).store();
            out.println("SUCCESS");
        } else if (action.equals("completeddiagcollection")) {
            // The transfer runs on its own thread so that this reply is not held up by it.
            new Thread(new DiagCollectionTransfer(host, args), "DiagCollectionTransferThread").start();
            out.println("SUCCESS");
        } else if (action.equals("remotediagmonitor")) {
            // Arguments are id:message, split once. The queue for each id is created on first use
            // and receives "id:origin:message". Example: "c1:started" from host n2 puts
            // "c1:n2:started" on queue c1.
            String[] f = noun.split(":", 2);
            Global.remoteColMessages.putIfAbsent(f[0], new LinkedBlockingQueue<String>());
            Global.remoteColMessages.get(f[0]).add(f[0] + ":" + host + ":" + (f.length > 1 ? f[1] : ""));
            out.println("DONE");
        } else if (action.equals("isCollectionRunning")) {
            boolean running = false;
            // Looks through startdiagcollection actions in REQUESTED and RUNNING state; a match is
            // a plain substring test of the argument against each action's arguments.
            for (String status : new String[] {"REQUESTED", "RUNNING"}) {
                for (Action a : Action.getAction("startdiagcollection", status, false)) {
                    running |= a.getActionRequestArgs().contains(noun);
                }
            }
            // Prints true or false, with no terminator line.
            out.println(running);
        } else if (action.equals("doziptransfer")) {
            // Arguments are kind:collection[:n], as read by getCollectionFile.
            String path = getCollectionFile(noun);
            if (path != null && new File(path).isFile()) {
                sendFile(path, socket.getOutputStream());
            }
            // Returning true keeps the session open, so the same client can ask for the next file
            // on this socket.
            return true;
        } else if (action.equals("dozipdelete")) {
            String[] f = noun.split(TFAARGSEP);
            File repo = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalFile();
            // Arguments are name[:subdir], resolved canonically under the repository; "a.zip:c1"
            // targets repository/c1/a.zip.
            File target = (f.length > 1 ? new File(new File(repo, f[1]), f[0]) : new File(repo, f[0])).getCanonicalFile();
            // Deletes only a path strictly inside the repository. The repository itself, and
            // anything that resolves outside it through .. or links, is left alone. Nothing is
            // written back.
            if (!target.equals(repo) && target.toPath().startsWith(repo.toPath())) {
                FileUtils.deleteQuietly(target);
            }
            return true;
        } else if (action.equals("isCRSRunning")) {
            out.println(Utilities.isCRSRunning() ? "SUCCESS" : "FAIL");
        } else if (action.equals("updateportmapping")) {
            String[] f = noun.split(TFAARGSEP);
            // Arguments are host:port, passed trimmed to updatePortMapping.
            Properties.updatePortMapping(f[0].trim(), f[1].trim());
            out.println("DONE");
        } else if (action.equals("hostsync")) {
            // hostsync records the host and always answers SUCCESS; addhost prints whatever
            // TFAHostManager.addHost returns.
            TFAHostManager.addHostOnly(noun, "blah", "blah", "/blah");
            out.println("SUCCESS");
        } else if (action.equals("addhost")) {
            out.println(TFAHostManager.addHost(noun, "blah", "blah", "/blah"));
        } else if (action.equals("storeaction")) {
            Map<String, String> items = new HashMap<String, String>();
            // Arguments follow createTFARAction's form
            // origin~action_name=..~run_mode=..~action_args=.., and the limit of 2 lets values
            // keep '='. The origin is the first '~' field, and the whole argument text becomes the
            // action's arguments.
            for (String tok : noun.split("~")) {
                String[] kv = tok.split("=", 2);
                if (kv.length > 1) items.put(kv[0].trim(), kv[1].trim());
            }
            new Action(items.get("action_name"), noun.split("~")[0].trim(), items.get("run_mode"), noun).store();
            out.println("SUCCESS");
        } else if (action.equals("dduruntfahandler")) {
            // Arguments are first_sep_second; a missing second part is passed as "none".
            String[] f = noun.split("_sep_", 2);
            new TFADbUtlRunnerThread(f[0], f.length > 1 ? f[1] : "none").start();
            out.println("SUCCESS");
        } else if (action.equals("indexSearch")) {
            // Parts are joined by _TFAARGSEP_. Part 0 names the target (-local or a host), and the
            // remaining parts become searcher options after four fixed ones. Example:
            // ["-local","-q","x"] gives six entries: -tfahome, the home, -indexloc, the index
            // directory, -q and x.
            String[] a = noun.split("_TFAARGSEP_");
            String[] input = new String[a.length + 3];
            input[0] = "-tfahome";
            input[1] = Properties.tfaHome;
            input[2] = "-indexloc";
            input[3] = Properties.outputDir + File.separator + "index";
            System.arraycopy(a, 1, input, 4, a.length - 1);
            // Each node's result line is prefixed with its host and _TFAOPSEP_, so merged output
            // can be split by node.
            out.println(myHost + "_TFAOPSEP_" + TFAIndexSearcher.indexSearch(input));
            if (local && !a[0].trim().equals("-local") && !a[0].trim().equals(myHost)) {
                // The target part is replaced by -local before the request goes to the other
                // nodes, so each of them answers only for itself.
                RemoteUtil.performActionsInRemoteNodes(noun.replaceFirst(Pattern.quote(a[0]), "-local"), out, "indexSearch", "DONE", "FAIL", true);
            }
            out.println("DONE");
        } else if (action.equals("transferfile")) {
            String[] f = noun.split(TFAARGSEP);
            // Arguments are path:length, as sendCollectorFile sends them; the path is resolved
            // canonically before the home check.
            File target = new File(f[0]).getCanonicalFile();
            long length = Long.parseLong(f[1].trim());
            // The senders name a file of their home (a user's collectorkey.store); nothing outside this home is written.
            if (!target.toPath().startsWith(new File(Properties.tfaHome).getCanonicalFile().toPath())) {
                out.println("FAIL");
                return false;
            }
            // The sender waits for this handshake line before it streams any bytes, so the
            // spelling must match the one in sendCollectorFile.
            out.println("READY_TO_RECIVE_FILE");
            InputStream is = socket.getInputStream();
            try (OutputStream os = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                long left = length;
                int n;
                // Reads at most the bytes still due, so nothing past the announced length is
                // consumed. An early end of stream stops the loop and leaves a shorter file.
                while (left > 0 && (n = is.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                    os.write(buf, 0, n);
                    left -= n;
                }
            }
            // sendCollectorFile waits for this SUCCESS line after it finishes streaming.
            out.println("SUCCESS");
        } else if (action.equals("stopproducer") || action.equals("diskQuotaFull")) {
            stopProducer(out);
            // Both words stop the monitor. stopproducer turns real-time sending off; diskQuotaFull
            // instead marks the quota full and leaves real-time sending as it was.
            ConfigManager.set(action.equals("stopproducer") ? "r.send.data.realtime" : "r.disk.quota.full", action.equals("stopproducer") ? "false" : "true", "BOOLEAN");
            out.println("DONE");
        } else if (action.equals("startmonitor") || action.equals("diskQuotaAvailable")) {
            // The keep-running flag and the config are set before the monitor starts;
            // diskQuotaAvailable also clears the quota-full flag.
            FileMonitor15.keeprunning = true;
            ConfigManager.set("r.send.data.realtime", "true", "BOOLEAN");
            if (action.equals("diskQuotaAvailable")) ConfigManager.set("r.disk.quota.full", "false", "BOOLEAN");
            startProducer(out);
            out.println("DONE");
        } else if (action.equals("resetoosmonitor")) {
            resetAndStartMonitor();
            out.println("DONE");
        } else if (action.equals("printevents") || action.startsWith("print") && EVENT_PRINTS.containsKey(action)) {
            printEvents(out, action, noun);
            out.println("DONE");
        } else if (action.equals("printcollections")) {
            out.println(CollectionManager.printCollections(out));
        } else if (action.equals("stopcollection")) {
            // local tells stopCollection whether the request came from this host's own client.
            out.println(CollectionManager.stopCollection(noun, out, local));
        } else if (action.equals("blackout")) {
            blackout(out, noun);
            // -c: the other nodes do the same (as the non-root handler relays it).
            if (local && noun.matches("(.*\\s)?-c(\\s.*)?")) {
                RemoteUtil.performActionsInRemoteNodes(noun.replaceAll("(^|\\s)-c(?=\\s|$)", ""), out, "blackout", "DONE", "FAIL", true);
            }
            out.println("DONE");
        } else if (action.equals("deregisterNode")) {
            Utilities.deregisterNode(out, noun);
            out.println("DONE");
        } else if (action.equals("indexElement")) {
            String[] a = noun.split("_TFAARGSEP_");
            // Four fixed options come first, followed by every argument part in order.
            String[] input = new String[a.length + 4];
            input[0] = "-tfahome";
            input[1] = Properties.tfaHome;
            input[2] = "-indexloc";
            input[3] = Properties.outputDir + File.separator + "index";
            for (int i = 0; i < a.length; i++) {
                // Each part is unmasked with unMaskSplChars, except a bare -c, which is passed as
                // -l. Example: ["-c","p"] ends as ..., -l, p.
                input[4 + i] = a[i].trim().equals("-c") ? "-l" : Utilities.unMaskSplChars(a[i]);
            }
            TFAIndexer.indexElement(input);
            out.println("DONE");
        } else if (action.equals("checktfaaccess")) {
            // Only the first separator field, the user, is checked; the reply is SUCCESS or
            // FAILED.
            out.println(TFAAccessManager.checkUserAccess(noun.split(TFAARGSEP)[0].trim()) ? "SUCCESS" : "FAILED");
        } else if (action.equals("listtfausers")) {
            TFAAccessManager.listTFAUsers(out);
            out.println("DONE");
        } else if (action.equals("printreceivers")) {
            TFAReceiver.printAll(out, "collector", false);
            out.println("DONE");
        } else if (action.equals("printreceiverport")) {
            // The collectors' receiver port is used when it is non-zero; otherwise the port from
            // TFAReceiverManager is used.
            out.println("PORT:" + (RGlobal.receiverPortForCollectors != 0 ? RGlobal.receiverPortForCollectors : TFAReceiverManager.getReceiverPort()));
            out.println("DONE");
        } else if (action.equals("updatetfametadata") || action.equals("syncclientobject") || action.equals("addcollectornode")
                || action.equals("syncreceivernodes") || action.equals("updaternodes") || action.equals("removecollector")
                || action.equals("removereceiver") || action.equals("getcollectorkey") || action.equals("getpollingthreadaction")
                || action.equals("addcollector")) {
            // Receiver-mode words are answered by this node's non-root handler, as ReceiverMessageHandler relays them.
            CommandLine.processCommandFromReceiver(out, request.trim(), Properties.tfaHome, Integer.toString(ReceiverMessageHandler.getNonRootPort(Properties.tfaHome)));
        } else if (action.equals("stop TFAMain") || request.contains("stop TFAMain")) {
            // Reached by the exact word, or by the text appearing anywhere in a line that no
            // earlier branch matched. The status file is overwritten, not appended to.
            FileUtils.writeStringToFile(new File(Properties.statusFileName), "stop", "UTF-8");
            out.println("DONE");
        } else {
            TFACLogger.logger.error("MessageHandler : Unknown action received: " + request);
            // Unknown words are logged with the full line and answered with FAIL.
            out.println("FAIL");
        }
        // Every branch that has not returned earlier ends the session after one reply.
        return false;
    }

    /** The event-print words and the entity each one lists. */
    private static final Map<String, String> EVENT_PRINTS = new HashMap<String, String>();
    static {
        // serve tests only the keys. printEvents chooses by the action word itself, so a new word
        // needs both a key here and a branch there.
        EVENT_PRINTS.put("printstartups", "InstanceStartup");
        EVENT_PRINTS.put("printshutdowns", "InstanceShutdown");
        EVENT_PRINTS.put("printparameters", "DatabaseParameter");
        EVENT_PRINTS.put("printerrors", "DatabaseGeneralError");
        EVENT_PRINTS.put("printclustereviction", "AlertClusterEviction");
        EVENT_PRINTS.put("printclusterreconfig", "AlertClusterReconfiguration");
        EVENT_PRINTS.put("printgenericevent", "Generic");
        EVENT_PRINTS.put("printadrincidents", "AdrIncident");
    }

    /**
     * A specific word prints every record of one entity type; printevents prints each type's
     * recent events within a time window.
     */
    private void printEvents(PrintWriter out, String action, String noun) {
        if (action.equals("printstartups")) InstanceStartup.printAll(out);
        else if (action.equals("printshutdowns")) InstanceShutdown.printAll(out);
        else if (action.equals("printparameters")) DatabaseParameter.printAll(out);
        else if (action.equals("printerrors")) DatabaseGeneralError.printAll(out);
        else if (action.equals("printclustereviction")) AlertClusterEviction.printAll(out);
        else if (action.equals("printclusterreconfig")) AlertClusterReconfiguration.printAll(out);
        else if (action.equals("printgenericevent")) Generic.printAll(out);
        else if (action.equals("printadrincidents")) AdrIncident.printAll(out);
        else {
            // printevents [-since <N>h|<N>d]: the events of the last day by default.
            long secs = 86400L;
            String[] a = noun.split(" ");
            for (int i = 0; i + 1 < a.length; i++) {
                if (a[i].equalsIgnoreCase("-since")) {
                    String t = a[i + 1];
                    // The number and unit come from the value after -since: "6h" gives 21600
                    // seconds and "2d" gives 172800. Any last letter other than d counts as hours.
                    // A later -since overrides an earlier one, and a non-numeric value throws
                    // NumberFormatException.
                    secs = Long.parseLong(t.substring(0, t.length() - 1)) * (t.endsWith("d") ? 86400L : 3600L);
                }
            }
            InstanceStartup.printEvents(out, secs);
            InstanceShutdown.printEvents(out, secs);
            DatabaseGeneralError.printEvents(out, secs);
            AlertClusterEviction.printEvents(out, secs);
            AlertClusterReconfiguration.printEvents(out, secs);
            Generic.printEvents(out, secs);
            AdrIncident.printEvents(out, secs);
            // Parameters are printed without a time window.
            DatabaseParameter.printEvents(out);
        }
    }

    /** Runs the log analyser on this node, as OfflineMessageHandler does, when its host list selects this node. */
    private void searchUsingTnt(PrintWriter out, String noun, String myHost) throws IOException {
        // Analysis needs the inventory XML. Before the first inventory finishes, the client gets a
        // two-line notice and nothing else.
        File inventory = new File(Properties.inventoryXMLFile);
        if (!inventory.exists()) {
            out.println("ERROR: Can not run analyze command now as first inventory is not yet finished.");
            out.println("Check status of inventory using tfactl print status command.");
            return;
        }
        File stamp = new File(Properties.extDir + File.separator + "tnt" + File.separator + "conf" + File.separator + "propfilets.bin");
        String mtime = Long.toString(inventory.lastModified());
        // The stamp file holds the inventory XML's modification time. When the stamp is missing or
        // differs, it is rewritten and the property file is regenerated by tfactl createtntprop,
        // whose output goes only to the debug log.
        if (!stamp.exists() || !FileUtils.readFileToString(stamp, "UTF-8").trim().equals(mtime)) {
            FileUtils.writeStringToFile(stamp, mtime, "UTF-8");
            runAndRelay(null, new String[] {Properties.tfactl, "createtntprop", Properties.inventoryXMLFile, Properties.timezone});
        }
        String[] f = noun.split("~", -1);
        // Arguments are '~'-separated with at least eight fields (-1 keeps empty ones). Field 7
        // lists the target hosts; it must be empty or contain this host's name as a substring, or
        // nothing runs here.
        if (f.length < 8 || !(f[7].trim().equals("") || f[7].contains(myHost))) {
            return;
        }
        // Positions map to options: field 6 equal to 1 adds -e, field 0 gives -p, field 3 gives
        // -t, and field 4 gives -d alone, or -s with field 5 as -l. Field 2 follows, then field 1
        // only when field 4 is empty. Example: ["","2h","alert","","","","0",""] runs the script
        // with alert and 2h.
        List<String> cmd = new ArrayList<String>(Arrays.asList(Properties.perlexe, Properties.extDir + File.separator + "tnt" + File.separator + "bin" + File.separator + "tnt"));
        if (f[6].trim().equals("1")) cmd.add("-e");
        if (!f[0].trim().equals("")) cmd.addAll(Arrays.asList("-p", f[0].trim()));
        if (!f[3].trim().equals("")) cmd.addAll(Arrays.asList("-t", f[3].trim()));
        if (!f[4].trim().equals("")) {
            cmd.addAll(f[5].trim().equals("") ? Arrays.asList("-d", f[4].trim()) : Arrays.asList("-s", f[4].trim(), "-l", f[5].trim()));
        }
        cmd.add(f[2].trim());
        if (f[4].trim().equals("")) cmd.add(f[1].trim());
        runAndRelay(out, cmd.toArray(new String[0]));
    }

    /** runcommandinhost: "<tag or command>[:<args>]", or "su <user> -c <tag>:<args>" to run it as that user. */
    private void runCommandInHost(PrintWriter out, String noun) throws IOException {
        // Arguments are tag[:args], split once so the args keep their colons.
        String[] f = noun.split(TFAARGSEP, 2);
        String tag = f[0].trim();
        String user = null;
        if (tag.startsWith("su ") && tag.contains(" -c ")) {
            // A prefix "su u1 -c " selects the user u1 and leaves the rest as the tag.
            user = tag.substring(3, tag.indexOf(" -c ")).trim();
            tag = tag.substring(tag.indexOf(" -c ") + 4).trim();
        }
        // Only tags known to getCommandFromTag run; the tag is resolved to a shell command or a
        // path on this node.
        String cmd = getCommandFromTag(tag);
        if (cmd == null) {
            out.println("Invalid command : " + tag);
            return;
        }
        // Extra arguments are appended up to their first ';'.
        if (f.length > 1) cmd = cmd + " " + f[1].split(";")[0];
        // With no user, or root, the command runs through /bin/sh -c; any other user runs it
        // through su user -c.
        runAndRelay(out, user == null || user.equals("root") ? new String[] {"/bin/sh", "-c", cmd} : new String[] {"su", user, "-c", cmd});
    }

    /** Runs a program and copies its output lines to out (or to the log when out is null). */
    private void runAndRelay(PrintWriter out, String[] cmd) {
        try {
            // Standard error is merged into standard output so one reader sees both. The output is
            // drained before waitFor, so a full pipe cannot stall the child process.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String l; (l = r.readLine()) != null; ) {
                    if (out != null) out.println(l); else TFACLogger.logger.debug(l);
                }
            }
            p.waitFor();
        } catch (Exception e) {
            // Failures are only logged; the client sees no error line.
            TFACLogger.logger.error("MessageHandler : Failed to run " + Arrays.toString(cmd) + ": " + e.getMessage());
        }
    }

    private void sendFile(String path, OutputStream os) throws IOException {
        // The whole file is copied raw. The flush is needed because the stream belongs to the
        // socket and stays open until run closes it.
        try (InputStream is = new FileInputStream(path)) {
            IOUtils.copy(is, os);
        }
        os.flush();
    }

    /** The file of a finished collection that doziptransfer asks for: zip, extrazip:<n>, ziptxt or log. */
    private String getCollectionFile(String noun) throws IOException {
        String[] f = noun.split(TFAARGSEP);
        String repo = RepositoryManager.getInstance().getDirectory();
        // Fewer than two fields yields null, and the caller then sends nothing.
        if (f.length < 2) return null;
        // Field 1 is looked up as a collection id first.
        Collection c = new CollectionDA().pIdx.get(f[1].trim());
        if (c == null) {
            // The older form names the file and its collection folder.
            File file = new File(repo + File.separator + f[1] + File.separator + f[0]).getCanonicalFile();
            return file.toPath().startsWith(new File(repo).getCanonicalFile().toPath()) ? file.getPath() : null;
        }
        String zip = c.getCollectionDir() + File.separator + c.getZipFileName();
        // kind selects the file: zip, ziptxt (the zip name plus .txt), log, or extrazip with an
        // index n.
        if (f[0].equals("zip")) return zip;
        if (f[0].equals("ziptxt")) return zip + ".txt";
        if (f[0].equals("log")) return c.getCollectionDir() + File.separator + c.getLogFileName();
        // extrazip n names the part numbered n+1: with zip c.zip and n 0 the result is c_1.zip.
        // replace acts on every .zip in the path.
        if (f[0].equals("extrazip") && f.length > 2) return zip.replace(".zip", "_" + (Integer.parseInt(f[2].trim()) + 1) + ".zip");
        return null;
    }

    /** blackout print|add|remove [-targettype T] [-target X] [-event E] [-timeout 24h|NONE] [-reason R] [-container C] [-docollection] */
    private void blackout(PrintWriter out, String noun) {
        // Collapses whitespace, then splits on " -", so the first piece is the verb and each later
        // piece is an option name with an optional value. Example: "add -targettype HOST -timeout
        // 2h" gives verb add and options targettype=HOST and timeout=2h; a bare flag maps to an
        // empty string.
        String[] a = noun.replaceAll("\\s+", " ").split(" -");
        String what = a[0].trim();
        Map<String, String> o = new HashMap<String, String>();
        for (int i = 1; i < a.length; i++) {
            int sp = a[i].indexOf(' ');
            o.put(sp < 0 ? a[i].trim() : a[i].substring(0, sp), sp < 0 ? "" : a[i].substring(sp + 1).trim());
        }
        String type = o.get("targettype");
        // Target and event both default to ALL.
        String target = o.containsKey("target") ? o.get("target") : "ALL";
        String event = o.containsKey("event") ? o.get("event") : "ALL";
        // For a PDB type with a container, the target becomes target_CDBNAME_container.
        if (o.containsKey("container") && "PDB".equalsIgnoreCase(type)) target = target + "_CDBNAME_" + o.get("container");
        // Type ALL forces both target and event to ALL.
        if ("ALL".equals(type)) target = event = "ALL";
        if (what.equals("print")) {
            Blackout.print(out);
        } else if (!what.equals("add") && !what.equals("remove")) {
            out.println("Please Enter valid Blackout Action : print | add | remove");
        } else if (type == null || !Blackout.blackoutTypes.contains(type.toUpperCase())) {
            out.println("Please Enter valid Blackout Type : " + Blackout.blackoutTypes);
        } else if (what.equals("add")) {
            // The default timeout is 24h; NONE is passed on to addToCurrentTime as the value 1N.
            String time = o.containsKey("timeout") ? o.get("timeout") : "24h";
            Date timeout = Utilities.addToCurrentTime(time.equalsIgnoreCase("NONE") ? "1N" : time);
            String reason = o.containsKey("reason") ? o.get("reason") : "NA";
            out.println(Blackout.add(type, target, event, new Date(), timeout, reason, o.containsKey("docollection"))
                ? "Event \"" + event.toUpperCase() + "\" is blacked out untill " + timeout + " on targettype : " + type + ", target : " + target
                : "Failed to add Blackout details in TFA");
        } else {
            out.println(Blackout.delete(type, target, event)
                ? "Removed Blackouts for " + event.toUpperCase() + " events for targettype : " + type + ", target : " + target
                : "Failed to remove Blackout details in TFA");
        }
    }

	/**
	 * For each other host, sends getproducerstatus with this host as origin and copies every reply
	 * line until the peer closes, because the peer writes no DONE. An unreachable host gets
	 * CheckFAIL!host!-, any other failure gets FailedToGetStatus!host, and the loop moves on to
	 * the next host.
	 */
	private void getProducerStatus(PrintWriter out){
		String nodeName = null;
		Host host = new Host();
		String currenthostName = host.getHostname().trim();
		EntityCursor<TFAHost> nodeList = null;
    	String trustStore    = Properties.trustStore;
    	String trustStorePwd = Properties.trustStorePassword;
    	SSLSocket echoSocket;
    	BufferedReader in = null;
    	CursorConfig config = new CursorConfig();
    	// Read-uncommitted lets the host scan run without read locks, at the cost of possibly
    	// seeing uncommitted host records.
    	config.setReadUncommitted(true);
    	try {
    		nodeList = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, config);
    		String command;
    		// The trailing colon gives the peer an empty argument, so the peer prints only its own
    		// line.
    		command = currenthostName +":"+"getproducerstatus:";
    		for (TFAHost hostObj : nodeList) {//Loop thru available host list

    			try{
    				nodeName    = hostObj.getHostname();
    				if(!nodeName.equalsIgnoreCase(currenthostName)) {
    					TFACLogger.logger.debug("Making Socket connection to :"+nodeName );
    					echoSocket = SocketManager.getSecureSocketConnection(nodeName.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
    					if(echoSocket==null) {
    						out.println("CheckFAIL" + "!"+ nodeName  + "!" + "-");
    						continue;
    					}
    					PrintWriter tmpOut = new PrintWriter(echoSocket.getOutputStream(), true);
    					tmpOut.println(command);
    					in = new BufferedReader( new InputStreamReader( echoSocket.getInputStream()) );
    					String line;

    					while((line = in.readLine()) != null) {//Loop through the response received from remote host
    						out.println(line);
    					}
    					in.close();
        				in = null;
                        if (!echoSocket.isClosed()) {
                            echoSocket.close();
                        }
    				}
    			}catch(Exception e){
					out.println("FailedToGetStatus" + "!"+ nodeName );
    				TFACLogger.logger.info("getProducerStatus: Exception in connecting to host: " + nodeName);
    			}
    		}
    	} catch (Exception e) {
    		TFACLogger.logger.error("MessageHandler : "+"Exception in getProducerStatus: " + e.getMessage() );
    	} finally{
			try {
				nodeList.close();
				if(null!=in){
                    in.close();
				}
			} catch (Exception e) {
	    		TFACLogger.logger.error("MessageHandler : "+"Exception in getProducerStatus while closing resources: " + e.getMessage() );
			}
    	}
	}


	/**
	 * Sends checkTFAStatus to each other host and relays its status line. The peer gets an empty
	 * argument, so its line includes the inventory status. Every per-host failure prints
	 * CheckFAIL!host!-, and the loop continues with the next host.
	 */
	private void checkTFAMainInAllNodes(PrintWriter out){
		String nodeName = null;
		Host host = new Host();
		String currenthostName = host.getHostname().trim();
		EntityCursor<TFAHost> nodeList = null;
    	String trustStore    = Properties.trustStore;
    	String trustStorePwd = Properties.trustStorePassword;
    	SSLSocket echoSocket;
    	BufferedReader in = null;
    	CursorConfig config = new CursorConfig();
    	config.setReadUncommitted(true);
    	try{
    		nodeList = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, config);
    		String command;
    		command = currenthostName +":"+"checkTFAStatus:";
    		for (TFAHost hostObj : nodeList) {//Loop thru available host list

    			try{
    				nodeName    = hostObj.getHostname();
    				if(!nodeName.equalsIgnoreCase(currenthostName)){
    					TFACLogger.logger.debug("Making Socket connection to :"+nodeName );
						echoSocket = SocketManager.getSecureSocketConnection(nodeName.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
						if(echoSocket==null) {
							out.println("CheckFAIL" + "!"+ nodeName  + "!" + "-");
							continue;
						}
	 					PrintWriter tmpOut = new PrintWriter(echoSocket.getOutputStream(), true);
						tmpOut.println(command);
						in = new BufferedReader( new InputStreamReader( echoSocket.getInputStream()) );
						String line;

					   // Peers write no DONE for this word, so the loop normally ends at end of
					   // stream when the peer closes.
					   while(((line = in.readLine()) != null) && !line.equals("DONE") ){//Loop through the response received from remote host
							out.println(line);
						}
					   in.close();
					   in = null;
					   if (!echoSocket.isClosed()) {
						   echoSocket.close();
					   }
    				}
    			}catch (UnknownHostException e) {
    				out.println("CheckFAIL" + "!"+ nodeName  + "!" + "-");
    				TFACLogger.logger.info("checkTFAMainInAllNodes: Don't know about host: "+ nodeName);
    			} catch (IOException e) {
    				out.println("CheckFAIL" + "!"+ nodeName  + "!" + "-");
    				TFACLogger.logger.info("checkTFAMainInAllNodes: Couldn't get I/O for the connection to Host : " + nodeName);
    			}catch(Exception e){
    				out.println("CheckFAIL" + "!"+ nodeName  + "!" + "-");
    				TFACLogger.logger.info("checkTFAMainInAllNodes: Exception in connecting to host: " + nodeName);
    			}
    		}
    	}catch(Exception e){
    		TFACLogger.logger.error("MessageHandler : "+"Exception in checkTFAMainInAllNodes: " + e.getMessage() );
    	} finally{
			try {
				nodeList.close();
				if(null!=in){
			       in.close();
				}
			} catch (Exception e) {
	    		TFACLogger.logger.error("MessageHandler : "+"Exception in checkTFAMainInAllNodes while closing resources: " + e.getMessage() );
			}
    	}
	}

	/**
	 * Returns the last line of the pid file, or null when the file is missing or unreadable; the
	 * errors print stack traces and are not rethrown.
	 */
	private String getPidOfTFAMain(){
		String pid = null;
		String pidFile = Properties.internalDir+File.separator+".pidfile";
		BufferedReader br = null;
		try {

			String sCurrentLine;

			br = new BufferedReader(new FileReader(pidFile));

			while ((sCurrentLine = br.readLine()) != null) {
				TFACLogger.logger.debug("Inside getPidOfTFAMain: " + sCurrentLine);
				pid = sCurrentLine;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != br) {
                    br.close();
				}
			} catch (IOException e) {
				TFACLogger.logger.error("MessageHandler : "+"Exception in getPidOfTFAMain while closing resources: " + e.getMessage() );
			}
		}

		return pid;
	}
	/**
	 * Builds the target list (every host from the store, or a comma-separated list, trimmed). It
	 * dumps locally for this host and asks each other host with a three-field argument, so that
	 * host sees no node list and dumps only its own directories. An I/O error on one host ends the
	 * whole loop, because the catch sits outside it.
	 */
	private void dumpDirectoriesInNodes(PrintWriter out, String nodes, String formatType, String directoryType, String keyName ){
		String nodeName = null;
		Host host = new Host();
		String currenthostName = host.getHostname().trim();
		EntityCursor<TFAHost> nodeList = null;
    	String trustStore = Properties.trustStore;
    	String trustStorePwd = Properties.trustStorePassword;
    	SSLSocket echoSocket;
    	BufferedReader in = null;
    	CursorConfig config = new CursorConfig();
    	config.setReadUncommitted(true);
    	List<String> hosts = new ArrayList<String>();
    	try{

    		if(!nodes.equals("") && !nodes.equals("local")){
    			if(nodes.equals("all")){
    				nodeList = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, config);
    				for (TFAHost hostObj : nodeList) {
    					nodeName   = hostObj.getHostname().trim();
    					hosts.add(nodeName);
    				}
    			}else{
    				String tmp[] = nodes.split(",");
    				for(String trimmedHosts : tmp){
    					hosts.add(trimmedHosts.trim());
    				}
    			}
    		}
    		String command;
    		// Only three fields follow the action, so the receiving node's node list is empty and
    		// it answers locally.
    		command = currenthostName +":"+"printdirectories:" + formatType + ":" + directoryType + ":" + keyName;
    		for(String currHost: hosts){

    			nodeName = currHost;
    			if(!nodeName.equalsIgnoreCase(currenthostName)){
    				TFACLogger.logger.debug("Making Socket connection to :"+nodeName );
					echoSocket = SocketManager.getSecureSocketConnection(nodeName.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
					if(echoSocket==null) {
						out.println("Connection refused!"+ nodeName  );
						continue;
					}
	 				PrintWriter tmpOut = new PrintWriter(echoSocket.getOutputStream(), true);
					tmpOut.println(command);
					in = new BufferedReader( new InputStreamReader( echoSocket.getInputStream()) );
					String line;

				    while(((line = in.readLine()) != null) && !line.equals("DONE") ){//Loop through the response received from remote host
						out.println(line);
					}
				    in.close();
				    in = null;
				    if (!echoSocket.isClosed()) {
                        echoSocket.close();
				    }
    			}else{
    				TFADirectoryManager.dumpDirectories(out, formatType, directoryType, keyName);
    			}
    		}
    	}catch (UnknownHostException e) {
    		TFACLogger.logger.info("Don't know about host: "+ nodeName);
    	} catch (IOException e) {
    		TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + nodeName);
    		TFACLogger.logger.error("MessageHandler : IOException in dumpDirectoriesInNodes");
    	} finally{
			try {
				if(nodeList!=null)
					nodeList.close();
				if(null!=in){
					in.close();
				}
			} catch (Exception e) {
	    		TFACLogger.logger.error("MessageHandler : "+"Exception in dumpDirectoriesInNodes while closing resources: " + e.getMessage() );
			}
    	}
	}

	/**
	 * Same list rules as dumpDirectoriesInNodes, except that local and all are compared ignoring
	 * case. Peers are asked with node=local, so they answer only for themselves.
	 */
	private void dumpConfigInNodes(PrintWriter out, String nodes, String formatType){
		String nodeName = null;
		Host host = new Host();
		String currenthostName = host.getHostname().trim();
		EntityCursor<TFAHost> nodeList = null;

    	String trustStore    = Properties.trustStore;
    	String trustStorePwd = Properties.trustStorePassword;
    	SSLSocket echoSocket;
    	BufferedReader in = null;
    	CursorConfig config = new CursorConfig();
    	config.setReadUncommitted(true);
    	List<String> hosts = new ArrayList<String>();
    	try{
    		if(!nodes.equals("") && !nodes.equalsIgnoreCase("local")){
    			if(nodes.equalsIgnoreCase("all")){
    				nodeList = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, config);
    				for (TFAHost hostObj : nodeList) {
    					nodeName   = hostObj.getHostname().trim();
    					hosts.add(nodeName);
    				}
    			}else{
    				String tmp[] = nodes.split(",");
    				for(String trimmedHosts : tmp){
    					hosts.add(trimmedHosts.trim());
    				}
    			}
    		}
    		String command;
    		command = currenthostName +":"+"printconfig:node=local" + "~" + "name=" + formatType;
    		for(String currHost: hosts){

    			nodeName = currHost;
    			if(!nodeName.equalsIgnoreCase(currenthostName)){
    				TFACLogger.logger.debug("Making Socket connection to :"+nodeName );
					echoSocket = SocketManager.getSecureSocketConnection(nodeName.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
					if(echoSocket==null) {
						out.println("Connection refused!"+ nodeName  );
						continue;
					}
	 				PrintWriter tmpOut = new PrintWriter(echoSocket.getOutputStream(), true);
					tmpOut.println(command);
					in = new BufferedReader( new InputStreamReader( echoSocket.getInputStream()) );
					String line;

				    while(((line = in.readLine()) != null) && !line.equals("DONE") ){//Loop through the response received from remote host
						out.println(line);
					}
				    in.close();
				    in = null;
				    if (!echoSocket.isClosed()) {
                        echoSocket.close();
				    }
    			}else{
    				ConfigManager.printConfig(out, formatType);
    			}
    		}
    	}catch (UnknownHostException e) {
    		TFACLogger.logger.info("Don't know about host: "+ nodeName);
    	} catch (IOException e) {
    		TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + nodeName);
    		TFACLogger.logger.error("MessageHandler : IOException in dumpDirectoriesInNodes");
    	} finally{
			try {
				if(nodeList!=null){
                    nodeList.close();
				}
				if(null!=in){
                    in.close();
				}
			} catch (Exception e) {
	    		TFACLogger.logger.error("MessageHandler : "+"Exception in dumpDirectoriesInNodes while closing resources: " + e.getMessage() );
			}
    	}
	}

	/**
	 * Asks every other host in the store for its address line. A refused connection is only
	 * logged, so the client gets no line for that host, and an I/O error ends the loop.
	 */
	private void printIPAddress(PrintWriter out) {
		String nodeName = null;
		Host host = new Host();
		String currenthostName = host.getHostname().trim();
		EntityCursor<TFAHost> nodeList = null;
    	String trustStore = Properties.trustStore;
    	String trustStorePwd = Properties.trustStorePassword;
    	SSLSocket echoSocket;
    	BufferedReader in = null;
    	CursorConfig config = new CursorConfig();
    	config.setReadUncommitted(true);
    	List<String> hosts = new ArrayList<String>();
    	try{
    		nodeList = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, config);
			for (TFAHost hostObj : nodeList) {
				nodeName   = hostObj.getHostname().trim();
				hosts.add(nodeName);
			}
    		String command;
    		// No argument is sent and the origin is foreign to the peer, so the peer answers only
    		// for itself.
    		command = currenthostName +":"+"printipaddress";
    		for(String currHost: hosts){

    			nodeName = currHost;
    			if(!nodeName.equalsIgnoreCase(currenthostName)){
    				TFACLogger.logger.debug("Making Socket connection to :"+nodeName );
					echoSocket = SocketManager.getSecureSocketConnection(nodeName.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
					if(echoSocket==null) {
						TFACLogger.logger.debug("printIPAddress:Connection refused to "+ nodeName  );
						continue;
					}
	 				PrintWriter tmpOut = new PrintWriter(echoSocket.getOutputStream(), true);
					tmpOut.println(command);
					in = new BufferedReader( new InputStreamReader( echoSocket.getInputStream()) );
					String line;

				    while(((line = in.readLine()) != null) && !line.equals("DONE") ){//Loop through the response received from remote host
						out.println(line);
					}
				    in.close();
				    if (!echoSocket.isClosed()) {
                        echoSocket.close();
					}
    			}
    		}
    	}catch (UnknownHostException e) {
    		TFACLogger.logger.info("Don't know about host: "+ nodeName);
    	} catch (IOException e) {
    		TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + nodeName);
    		TFACLogger.logger.error("MessageHandler : IOException in printIPAddress");
    	} finally{
			try {
				if(nodeList!=null){
                    nodeList.close();
				}
				if(null!=in){
                    in.close();
				}
			} catch (Exception e) {
	    		TFACLogger.logger.error("MessageHandler : "+"Exception in printIPAddress while closing resources: " + e.getMessage() );
			}
    	}
	}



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
        cc.setReadUncommitted(true);

        List<String> allNodes = new ArrayList<String>();

        try {
            // Empty or local adds no hosts, so the remote walk below does nothing.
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
                String[] nodes = nodeList.split(",");

                for (String node : nodes) {
                    allNodes.add(node.trim());
                }
            }

            // No argument is sent, so each peer takes the empty-argument path and prints only its
            // own inventory.
            String message = localNode + ":" + "printinventory";
            for (Iterator<String> node_iter = allNodes.iterator(); node_iter.hasNext();) {
                host = node_iter.next();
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
                } else {
                    TFAInventoryManager.printInventory(out);
                }
            }
        } catch (UnknownHostException e) {
            TFACLogger.logger.info("Don't know about host: " + host);
        } catch (IOException e) {
            TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + host);
            TFACLogger.logger.error("MessageHandler : IOException in dumpDirectoriesInAllNodes");
        } finally {
            try {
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
        // For all, cell inventories are printed after the hosts. Each name in cellnames.txt, one
        // per line, selects inventory_<name>.xml in the inventory directory; a missing file is
        // skipped, and each entry is printed with its cell name.
        if (nodeList.equals("all")) {
            BufferedReader in = null;
            List<String> cellnames = new ArrayList<String>();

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
     * Asks every other host for its ongoing collections and relays lines up to DONE; a refused
     * host gets a Connection refused line.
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
            // A null uid sends the request without a third field, so the peer's args is null as
            // well.
            String message = localNode + ":" + "printactions:" + uid;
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
     * The request carries no target, so the receiving host prints its own repository. With a
     * target, the host read from the store is replaced by the target.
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
                // A non-empty target_host stops the walk after the first non-local entry; the local
                // entry sends nothing and does not stop it. A refused connection's continue skips
                // this break, so the next non-local entry tries target_host again.
                if (!target_host.equals("") && !nd.getHostname().equalsIgnoreCase(localNode)) {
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
     * The target host is asked with its own name as argument, so it takes the this-host path in
     * serve and answers with its path and '!'. The local check here uses exact case.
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

            if (!host.equals(localNode)) {
                TFACLogger.logger.debug("Making Socket connection to :" + host);
                socket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), trustStore,
                        trustStorePassword);
                if (socket == null) {
                    out.println("Connection refused!" + host);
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

  /**
   * A name equal to this host, with exact case, returns without output; any other name is asked
   * with its own name, the same way dumpRemoteInventoryLocation does.
   */
  private void dumpRemoteRepositoryLocation(PrintWriter out, String hostname)
  {
    String oplineFromSocket;
    BufferedReader socketReader = null;
    SSLSocket masterTFAClientSocket = null;
    Host lh = new Host();
    String localhostname = lh.getHostname().trim();
    String truststore = null;
    String truststorePwd = null;
    truststore = Properties.trustStore;
    truststorePwd = Properties.trustStorePassword;

    try
    {
      String msgToSend = localhostname+":getRepositoryLocation:"+hostname;

      if (hostname.equals(localhostname) )
      {
        return;
      }
      else
      {
        //Get Client socket for Slave node for sending message
        TFACLogger.logger.debug("Making Socket connection to :"+hostname);
        masterTFAClientSocket = SocketManager.getSecureSocketConnection(hostname.trim(), Global.getSocketPort(), truststore, truststorePwd);
        //Making sure we have the socket connection

      }

      if (masterTFAClientSocket != null)
      {
        PrintWriter socketWriter = new PrintWriter(masterTFAClientSocket.getOutputStream(), true);
        socketWriter.println(msgToSend);

        socketReader = new BufferedReader(new InputStreamReader(masterTFAClientSocket.getInputStream()));
        while((oplineFromSocket = socketReader.readLine()) != null)
        {
            if (oplineFromSocket.equals("DONE"))
            {
                break;
            }
            else
            {
              out.println(oplineFromSocket);
            }
        }

        socketReader.close();
        socketReader = null;

        //Closing client socket for specific slave node
        if (!masterTFAClientSocket.isClosed())
        {
          masterTFAClientSocket.close();
        }
      }
      else
      {
        out.println("Connection refused!"+hostname);
      }

    }
    catch (UnknownHostException e) {
      TFACLogger.logger.info("Don't know about host: "+hostname);
    }
    catch (IOException e) {
      TFACLogger.logger.info("Couldn't get I/O for the connection to Host : "+hostname);
      TFACLogger.logger.error("MessageHandler : IOException in dumpRemoteRepositoryLocation");
    }
    finally {
        try
        {
          if(null != socketReader){
            socketReader.close();
          }
        }
        catch(IOException ioe)
        {
          TFACLogger.logger.error("MessageHandler : Exception in dumpRemoteRepositoryLocation while closing resources: "+ioe.getMessage());
        }

    }

  }

  /**
   * Asks every other host for its inventory run statistics and relays lines up to DONE; an I/O
   * error ends the loop.
   */
  private void dumpInventoryRunStatsInAllNodes(PrintWriter out)
  {
    String oplineFromSocket;
    BufferedReader socketReader = null;
    SSLSocket masterTFAClientSocket = null;
    Host lh = new Host();
    String currentHostName = null;
    String localhostname = lh.getHostname().trim();
    EntityCursor<TFAHost> cursor = null;
    String truststore = null;
    String truststorePwd = null;
    truststore = Properties.trustStore;
    truststorePwd = Properties.trustStorePassword;

    CursorConfig cursorConfig = new CursorConfig();
    cursorConfig.setReadUncommitted(true);

    try
    {
      //Use all hosts list from Database
      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
      String msgToSend = localhostname+":printinvrunstat";

      for( TFAHost tHost : cursor ) {
        currentHostName = tHost.getHostname();

        if (!currentHostName.equalsIgnoreCase(localhostname) )
        {
          //Get Client socket for Slave node for sending message
          TFACLogger.logger.debug("Making Socket connection to :"+currentHostName);
          masterTFAClientSocket = SocketManager.getSecureSocketConnection(currentHostName.trim(), Global.getSocketPort(), truststore, truststorePwd);
          //Making sure we have the socket connection

          if (masterTFAClientSocket != null)
          {
            PrintWriter socketWriter = new PrintWriter(masterTFAClientSocket.getOutputStream(), true);
            socketWriter.println(msgToSend);

            socketReader = new BufferedReader(new InputStreamReader(masterTFAClientSocket.getInputStream()));
            while((oplineFromSocket = socketReader.readLine()) != null)
            {
              if (oplineFromSocket.equals("DONE"))
              {
                break;
              }
              else
              {
                out.println(oplineFromSocket);
              }
            }
            socketReader.close();
            socketReader = null;

            //Closing client socket for specific slave node
            if (!masterTFAClientSocket.isClosed())
            {
              masterTFAClientSocket.close();
            }
          }
          else
          {
            out.println("Connection refused!"+currentHostName);
          }
        }

      }

    }
    catch (UnknownHostException e) {
      TFACLogger.logger.info("Don't know about host: "+currentHostName);
    }
    catch (IOException e) {
      TFACLogger.logger.info("Couldn't get I/O for the connection to Host : "+currentHostName);
      TFACLogger.logger.error("MessageHandler : IOException in dumpInventoryRunStatsInAllNodes");
    }
    finally {
        try
        {
          cursor.close();
          if(null != socketReader){
            socketReader.close();
          }

        }
        catch(Exception ioe)
        {
          TFACLogger.logger.error("MessageHandler : Exception in dumpInventoryRunStatsInAllNodes while closing resources: "+ioe.getMessage());
        }

    }

  }

  /**
   * reqStr still carries the ':1' flag, but peers see a foreign origin, so they apply the setting
   * without forwarding it.
   */
  private void setConfigInAllNodes(PrintWriter out, String reqStr)
  {
    String oplineFromSocket;
    BufferedReader socketReader = null;
    SSLSocket masterTFAClientSocket = null;
    Host lh = new Host();
    String currentHostName = null;
    String localhostname = lh.getHostname().trim();
    EntityCursor<TFAHost> cursor = null;
    String truststore = null;
    String truststorePwd = null;
    truststore = Properties.trustStore;
    truststorePwd = Properties.trustStorePassword;

    CursorConfig cursorConfig = new CursorConfig();
    cursorConfig.setReadUncommitted(true);

    try
    {
      //Use all hosts list from Database
      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
      String msgToSend = localhostname+":setconfig:"+reqStr;

      for( TFAHost tHost : cursor ) {
        currentHostName = tHost.getHostname();

        if (!currentHostName.equalsIgnoreCase(localhostname) )
        {
          //Get Client socket for Slave node for sending message
          TFACLogger.logger.debug("Making Socket connection to :"+currentHostName);
          masterTFAClientSocket = SocketManager.getSecureSocketConnection(currentHostName.trim(), Global.getSocketPort(), truststore, truststorePwd);
          //Making sure we have the socket connection

          if (masterTFAClientSocket != null)
          {
            PrintWriter socketWriter = new PrintWriter(masterTFAClientSocket.getOutputStream(), true);
            socketWriter.println(msgToSend);

            socketReader = new BufferedReader(new InputStreamReader(masterTFAClientSocket.getInputStream()));
            while((oplineFromSocket = socketReader.readLine()) != null)
            {
              if (oplineFromSocket.equals("DONE"))
              {
                break;
              }
              else
              {
                out.println(oplineFromSocket);
              }
            }
            socketReader.close();
            socketReader = null;

            //Closing client socket for specific slave node
            if (!masterTFAClientSocket.isClosed())
            {
              masterTFAClientSocket.close();
            }
          }
          else
          {
            out.println("Connection refused!"+currentHostName);
          }
        }

      }

    }
    catch (UnknownHostException e) {
      TFACLogger.logger.info("Don't know about host: "+currentHostName);
    }
    catch (IOException e) {
      TFACLogger.logger.info("Couldn't get I/O for the connection to Host : "+currentHostName);
      TFACLogger.logger.error("MessageHandler : IOException in setConfigInAllNodes");
    }
    finally {
        try
        {
          cursor.close();
          if(null != socketReader){
            socketReader.close();
          }

        }
        catch(Exception ioe)
        {
          TFACLogger.logger.error("MessageHandler : Exception in setConfigInAllNodes while closing resources: "+ioe.getMessage());
        }

    }

  }

  /**
   * Each peer answers with its node line and the feature notice, then DONE, which ends the copy.
   */
  private void printLogInAllNodes(PrintWriter out)
  {
    String oplineFromSocket;
    BufferedReader socketReader = null;
    SSLSocket masterTFAClientSocket = null;
    Host lh = new Host();
    String currentHostName = null;
    String localhostname = lh.getHostname().trim();
    EntityCursor<TFAHost> cursor = null;
    String truststore = null;
    String truststorePwd = null;
    truststore = Properties.trustStore;
    truststorePwd = Properties.trustStorePassword;

    CursorConfig cursorConfig = new CursorConfig();
    cursorConfig.setReadUncommitted(true);

    try
    {
      //Use all hosts list from Database
      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
      String msgToSend = localhostname+":printlog";

      for( TFAHost tHost : cursor ) {
        currentHostName = tHost.getHostname();

        if (!currentHostName.equalsIgnoreCase(localhostname) )
        {
          //Get Client socket for Slave node for sending message
          TFACLogger.logger.debug("Making Socket connection to :"+currentHostName);
          masterTFAClientSocket = SocketManager.getSecureSocketConnection(currentHostName.trim(), Global.getSocketPort(), truststore, truststorePwd);
          //Making sure we have the socket connection

          if (masterTFAClientSocket != null)
          {
            PrintWriter socketWriter = new PrintWriter(masterTFAClientSocket.getOutputStream(), true);
            socketWriter.println(msgToSend);

            socketReader = new BufferedReader(new InputStreamReader(masterTFAClientSocket.getInputStream()));
            while((oplineFromSocket = socketReader.readLine()) != null)
            {
              if (oplineFromSocket.equals("DONE"))
              {
                break;
              }
              else
              {
                out.println(oplineFromSocket);
              }
            }
            socketReader.close();
            socketReader = null;

            //Closing client socket for specific slave node
            if (!masterTFAClientSocket.isClosed())
            {
              masterTFAClientSocket.close();
            }
          }
          else
          {
            out.println("Connection refused!"+currentHostName);
          }
        }

      }

    }
    catch (UnknownHostException e) {
      TFACLogger.logger.info("Don't know about host: "+currentHostName);
    }
    catch (IOException e) {
      TFACLogger.logger.info("Couldn't get I/O for the connection to Host : "+currentHostName);
      TFACLogger.logger.error("MessageHandler : IOException in printLogInAllNodes");
    }
    finally {
        try
        {
          cursor.close();
          if(null != socketReader){
            socketReader.close();
          }

        }
        catch(Exception ioe)
        {
          TFACLogger.logger.error("MessageHandler : Exception in printLogInAllNodes while closing resources: "+ioe.getMessage());
        }

    }

  }

  private void doSearchInAllNodes(PrintWriter out, String cmdFromQueue)
  {
    String oplineFromSocket;
    BufferedReader socketReader = null;
    SSLSocket masterTFAClientSocket = null;
    Host lh = new Host();
    String currentHostName = null;
    String localhostname = lh.getHostname().trim();
    EntityCursor<TFAHost> cursor = null;
    String truststore = null;
    String truststorePwd = null;
    truststore = Properties.trustStore;
    truststorePwd = Properties.trustStorePassword;

    CursorConfig cursorConfig = new CursorConfig();
    cursorConfig.setReadUncommitted(true);

    try
    {
      //Use all hosts list from Database
      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
      String msgToSend = localhostname+":searchusingtnt:"+cmdFromQueue;
      if( cmdFromQueue == null) msgToSend = localhostname+":searchusingtnt";
      String hlist = null;
      // the eighth "~"-separated field lists the target hosts; empty means all hosts
      String localPart8[]= cmdFromQueue.split("~",-1);
      hlist = localPart8[7].trim();
      boolean send = false;
      for( TFAHost tHost : cursor ) {
        currentHostName = tHost.getHostname();
        send = false;
        // A host is skipped only when the list is non-empty and does not contain its name as a
        // substring.
        if(!hlist.equals("") && hlist.indexOf(currentHostName) < 0 ) { send = false; }
        else { send = true; }

        if (!currentHostName.equalsIgnoreCase(localhostname) && send)
        {
          //Get Client socket for Slave node for sending message
          TFACLogger.logger.debug("Making Socket connection to :"+currentHostName);
          masterTFAClientSocket = SocketManager.getSecureSocketConnection(currentHostName.trim(), Global.getSocketPort(), truststore, truststorePwd);
          //Making sure we have the socket connection

          if (masterTFAClientSocket != null)
          {
            PrintWriter socketWriter = new PrintWriter(masterTFAClientSocket.getOutputStream(), true);
            socketWriter.println(msgToSend);

            socketReader = new BufferedReader(new InputStreamReader(masterTFAClientSocket.getInputStream()));
            while((oplineFromSocket = socketReader.readLine()) != null)
            {
              if (oplineFromSocket.equals("DONE"))
              {
                break;
              }
              else
              {
                out.println(oplineFromSocket);
              }
            }
            socketReader.close();
            socketReader = null;

            //Closing client socket for specific slave node
            if (!masterTFAClientSocket.isClosed())
            {
              masterTFAClientSocket.close();
            }
          }
          else
          {
            // An unreachable host gets a visible error block in the analysis output instead of a
            // single line.
            out.println("\n\nERROR : Skipping analysis on the host "+currentHostName+" as TFA is down !\n\n");
          }
        }

      }

    }
    catch (UnknownHostException e) {
      TFACLogger.logger.info("Don't know about host: "+currentHostName);
    }
    catch (IOException e) {
      TFACLogger.logger.info("Couldn't get I/O for the connection to Host : "+currentHostName);
      TFACLogger.logger.error("MessageHandler : IOException in doSearchInAllNodes");
    }
    finally {
        try
        {
          cursor.close();
          if(null != socketReader){
            socketReader.close();
          }

        }
        catch(Exception ioe)
        {
          TFACLogger.logger.error("MessageHandler : Exception in doSearchInAllNodes while closing resources: "+ioe.getMessage());
        }

    }

  }

  /**
   * Overwrites the cookie file with the current cookie; failures are only logged.
   */
  private void updateCookieFile()
  {
    BufferedWriter cookieWriter = null;

    try
    {
      cookieWriter = new BufferedWriter(new FileWriter(Properties.cookiesFile));
      cookieWriter.write(Properties.getTFACookie());
    }
    catch (IOException e)
    {
      TFACLogger.logger.error("MessageHandler : IOException while updating cookie file");
    }
    finally
    {
      try
      {
        if(null != cookieWriter){
          cookieWriter.close();
        }
      }
      catch(IOException ioe)
      {
        TFACLogger.logger.error("MessageHandler : Exception in updateCookieFile while closing resources: "+ioe.getMessage());
      }
    }
  }

  /**
   * Stores the current cookie under this host's name, replacing any earlier record with that key.
   */
  private void updateCookieInBdb()
  {
    Host lh = new Host();
    String localhostname = lh.getHostname().trim();
    TFACookie tcc = new TFACookie(localhostname);
    tcc.setCookie(Properties.getTFACookie());
    TFACookieDA tcookie = new TFACookieDA();
    tcookie.pIdx.put(tcc);
  }

  /**
   * Overwrites .buildid in the internal directory with the given text.
   */
  private void updateBuildFile(String buildVersion)
  {
    BufferedWriter bFile = null;

    try
    {
      bFile = new BufferedWriter(new FileWriter(Properties.internalDir + File.separator + ".buildid"));
      bFile.write(buildVersion);
    }
    catch (IOException e)
    {
      TFACLogger.logger.error("MessageHandler : IOException while updating build file");
    }
    finally
    {
      try
      {
        if(null != bFile){
          bFile.close();
        }
      }
      catch(IOException ioe)
      {
        TFACLogger.logger.error("MessageHandler : Exception in updateBuildFile while closing resources: "+ioe.getMessage());
      }
    }
  }
  // Write SSLConfig - used for setting server and client key stores

  private void writeSslConfig( String[] st )
  {
    // Elements 2 to 7 of st are the server certificate, the server key store and trust store
    // passwords, the client certificate, and the client key store and trust store passwords; the
    // four passwords are encrypted before they are stored.
    String ssl_properties_path = Properties.internalDir + File.separator + "ssl.properties";
    File ssl_properties = new File( ssl_properties_path );
    String serverCert = st[2];
    String serverKeyStorePass = st[3];
    String serverTrustStorePass = st[4];
    String clientCert = st[5];
    String clientKeyStorePass = st[6];
    String clientTrustStorePass = st[7];
    try
    {
      serverKeyStorePass = EncryptionUtil.encrypt( serverKeyStorePass );
      serverTrustStorePass = EncryptionUtil.encrypt( serverTrustStorePass );
      clientKeyStorePass = EncryptionUtil.encrypt( clientKeyStorePass );
      clientTrustStorePass = EncryptionUtil.encrypt( clientTrustStorePass );
    }
    catch ( Exception ex )
    {
      TFACLogger.logger.error( "Exceptionin  writeSslConfig : " + ex.getMessage() );
    }
    // An existing file keeps its other keys: it is loaded, the six values and userCert=1 are set,
    // and it is stored again. A missing file is created with just these seven entries.
    if ( ssl_properties.exists() )
    {
      FileInputStream in = null;
      FileOutputStream out = null;
      try
      {
        in = new FileInputStream( ssl_properties_path );
        java.util.Properties prop = new java.util.Properties();
        prop.load( in );
        in.close();
        in = null;
        prop.setProperty( "serverCert", serverCert );
        prop.setProperty( "serverKeyStorePass", serverKeyStorePass );
        prop.setProperty( "serverTrustStorePass", serverTrustStorePass );
        prop.setProperty( "clientCert", clientCert );
        prop.setProperty( "clientKeyStorePass", clientKeyStorePass );
        prop.setProperty( "clientTrustStorePass", clientTrustStorePass );
        prop.setProperty( "userCert", "1" );
        out = new FileOutputStream( ssl_properties_path );
        prop.store( out, null );
        out.close();
        out = null;
      }
      catch (IOException e)
      {
        TFACLogger.logger.error("MessageHandler : IOException while updating sslconfig file: " + e.getMessage());
      }
      catch (Exception e)
      {
        TFACLogger.logger.error("MessageHandler : Exception while updating sslconfig file " + e.getMessage());
      }
      finally
      {
        try
        {
          if (null != out)
          {
            out.close();
          }
          if (null != in)
          {
            in.close();
          }
        }
        catch ( IOException e)
        {
          TFACLogger.logger.error("MessageHandler : Exception in updating sslconfig file, while closing resources: " + e.getMessage());
        }
      }
    }
    else
    {
      BufferedWriter out = null;
      try
      {
        ssl_properties.createNewFile();
        out = new BufferedWriter( new FileWriter( ssl_properties, false ) );
        out.write( "serverCert=" + serverCert + "\n" );
        out.write( "serverKeyStorePass=" + serverKeyStorePass + "\n" );
        out.write( "serverTrustStorePass=" + serverTrustStorePass + "\n" );
        out.write( "clientCert=" + clientCert + "\n" );
        out.write( "clientKeyStorePass=" + clientKeyStorePass + "\n" );
        out.write( "clientTrustStorePass=" + clientTrustStorePass + "\n" );
        out.write( "userCert=1" );
      }
      catch ( IOException e )
      {
        TFACLogger.logger.debug( "Error in creating " + ssl_properties );
      }
      finally
      {
        try
        {
          if ( null != out )
          {
            out.close();
          }
        }
        catch ( IOException e )
        {
          TFACLogger.logger.error("MessageHandler : Exception in creating sslconfig file, while closing resources: " + e.getMessage());
        }
      }
    }
  // Both certificate files get mode 700 after the config is written.
  FileHelper.changePermission( "700", serverCert );
  FileHelper.changePermission( "700", clientCert );
  }

  // Check whether a directory is a valid repository directory

  private boolean checkForValidity( String directory )
  {
    // Builds the set of acceptable repository roots, then compares the directory, minus one
    // trailing separator, against that set as an exact string.
    boolean valid = false;
    Set<String> dirSet = new HashSet<String>();
    EntityCursor<ZipEntity> zips = DbManager.getInstance().getAllEntities( ZipEntity .class ).entities();
    Iterator<ZipEntity> it = zips.iterator();

    while ( it.hasNext() )
    {
      ZipEntity z = it.next();
      String zipName = z.getFileNameFull();
      TFACLogger.logger.debug("ZipFileName : " + zipName);
      if ( zipName.contains(File.separator) )
      {
        // Each stored zip contributes the directory two levels above the file: "/r/c1/a.zip" gives
        // parent "/r/c1" and base "/r".
        String parentDir = zipName.substring(0, zipName.lastIndexOf(File.separator) ); // to remove zipname
        String tempDir = parentDir.substring(0, zipName.lastIndexOf(File.separator) );
        int dir_sep_pos = tempDir.lastIndexOf(File.separator);
        String baseDirectory = parentDir.substring(0,dir_sep_pos);
        dirSet.add( baseDirectory );
        TFACLogger.logger.debug("baseDirectory : " + baseDirectory);
      }
    }

    zips.close();
    if ( Properties.getInstallType().equals("GI") )
    {
      if ( Properties.getOracleBase() != null )
      {
        dirSet.add( Properties.getOracleBase() + File.separator + "tfa" + File.separator + "repository" );
      }
      else
      {
        // Goes two levels above the home: "/u01/tfa/n1/tfa_home" gives "/u01/tfa", so the
        // candidate is "/u01/tfa/repository".
        String base = Properties.tfaHome;
        String base1 = base.substring(0, base.lastIndexOf(File.separator) );
        int pos = base1.lastIndexOf(File.separator);
        String base2 = base.substring( 0, pos );
        dirSet.add( base2 + File.separator + "repository" );
      }
    }
    else if ( Properties.getInstance().getNodeType().equals("ODA") || Properties.getInstance().getNodeType().equals("ODADom0") || Properties.getInstance().getNodeType().equals("ODAVMGuest") )
    {
      dirSet.add( Properties.tfaHome + File.separator + "repository" );
    }
    else
    {
      // A home path that contains this host's name also goes two levels up; any other home uses
      // its own repository subdirectory.
      if ( Properties.tfaHome.contains(new Host().getHostname().trim() ) )
      {
        String base = Properties.tfaHome;
        String base1 = base.substring( 0, base.lastIndexOf(File.separator) );
        int pos = base1.lastIndexOf(File.separator);
        String base2 = base.substring( 0, pos );
        dirSet.add( base2 + File.separator + "repository" );
      }
      else
      {
        dirSet.add( Properties.tfaHome + File.separator + "repository" );
      }
    }

    TFACLogger.logger.debug("Valid directories for repository : " + dirSet);
    if ( directory.endsWith( File.separator ) )
    {
      directory = directory.substring( 0, directory.length() - 1 );
    }
    if ( dirSet.contains( directory ) )
    {
      valid = true;
    }
    TFACLogger.logger.debug("Output of validity : " + valid);
    return valid;
  }

  // Check if a directory is empty

  private boolean isDirectoryEmpty(String directory)
  {
    // True only for an existing directory with no entries; a missing path or a plain file gives
    // false.
    boolean check = false;
    File dir = new File( directory );
    if ( dir.isDirectory() && ( dir.list().length == 0 ) )
    {
      check = true;
    }
    return check;
  }

  // checkdbexistence - checks whether a database exists
  // Split the message to get database name and nodeList
  /*
   * If nodes parameter is null or nodes contains "local" or nodes contains
   * the local host name: look up the database name in the directory mappings.
   * If nodes is nonempty: do a remote call to each node in the node list
   * other than "local", passing only the db name.
   * If nodes parameter is null and the given host name is this host: forward
   * the message to all known hosts passing only the db name.
   */

  private boolean checkDbExistence( String message, String hostname )
  {
    // The message form is db[:n1,n2]; an empty second field leaves the node list null.
    String[] parts = message.trim().split( ":" );
    String db_name = parts[0];
    String[] node_list = null;
    String local_hostname = new Host().getHostname().trim();
    if ( ( parts.length > 1 ) && ( ( parts[1] != null ) && !parts[1].equals("") ) )
    {
      node_list = parts[1].split( "," );
      for ( String st : node_list )
      {
        TFACLogger.logger.debug("checkDbExistence : " + st );
      }
    }
    TFACLogger.logger.debug("Checking for existence of database : " + db_name + " in nodes : " + node_list );
    boolean exists = false;
    List<String> check = null;
    if ( ( node_list != null ) && ( node_list.length > 0 ) )
    {
      check = Arrays.asList( node_list );
    }
    // Checked locally when there is no list, or when the list names local or this host exactly.
    if ( ( node_list == null ) || ( ( check != null ) && ( check.contains( "local" ) || check.contains( local_hostname ) ) ) )
    {
      Vector<DirectoryMappingType> dirList = DirectoryMappings.getInstance().getDirectories();
      Set<String> dbSet = new HashSet<String>();
      for ( DirectoryMappingType dir : dirList )
      {
        dbSet.add( dir.database );
      }
      // A name matches a mapped database only in all-lower or all-upper case: "Orcl" finds "orcl"
      // or "ORCL", but not a mapping stored as "Orcl".
      if ( dbSet.contains( db_name.toLowerCase() ) || dbSet.contains( db_name.toUpperCase() ) )
      {
        exists = true;
      }
    }
    TFACLogger.logger.debug("Database exists : " + exists );
    if ( exists )
    {
      return exists;
    }
    String STATUS = "";
    if ( node_list != null )
    {
      // there is a nonempty node_list: forward the message to each node
      // in the list that is not local and ask them
      for ( String st : node_list )
      {
        if ( !st.equals("local") )
        {
          // do remote call
          STATUS = RemoteUtil.performActionsInNode( db_name, null, "checkdbexistence", "DB EXISTS", "DB DOES NOT EXIST", false , st );
          TFACLogger.logger.debug("Database exists STATUS: " + STATUS );
          if ( STATUS.equals("DB EXISTS") )
          {
            exists = true;
            return exists;
          }
        }
      }
    }
    else if ( hostname.equalsIgnoreCase( local_hostname ) )
    {
      // Forward the message to all known hosts.
      // If a node responds with "DB EXISTS", stop forwarding and set exists := true.
      EntityCursor<TFAHost> cursor = null;
      CursorConfig cc = new CursorConfig();
      cc.setReadUncommitted( true );
      try
      {
        // This walk does not skip the local host, which was already checked above.
        cursor = DbManager.getInstance().getEntityStore().getPrimaryIndex( String.class, TFAHost.class ).entities( null, cc ) ;
        Iterator<TFAHost> it = cursor.iterator();
        while ( it.hasNext() )
        {
          TFAHost host = it.next();
          STATUS = RemoteUtil.performActionsInNode( db_name, null, "checkdbexistence", "DB EXISTS", "DB DOES NOT EXIST", false , host.getHostname() );
          TFACLogger.logger.debug("Database exists STATUS: " + STATUS );
          if ( STATUS.equals("DB EXISTS") )
          {
            exists = true;
            break;
          }
        }
      }
      catch ( Exception e )
      {
        TFACLogger.logger.info("MessageHandler : Exception in checkDbExistence");
      }
      finally
      {
        try
        {
          cursor.close();
        }
        catch ( Exception e )
        {
          TFACLogger.logger.error("MessageHandler : Exception while closing the cursor in checkDbExistence");
        }
      }
    }
    return exists;
  }

  // Open Socket and send a zipreadyfortransferusingtag:<tag>:<length> message
  // to the given host, telling it that the file for this tag is ready for transfer.
  private void initiateZipTransferUsingTag(String hostname, String tag, PrintWriter broadcast_pw )
  {
    // Resolves the tag locally to get the file size, then tells the target host the tag and size;
    // the target pulls the bytes by connecting back with startziptransferusingtag. A tag that does
    // not resolve sends nothing.
    SSLSocket s = null;
    String local_hostname = new Host().getHostname().trim();

    // Get length of filename and pass it on to remote node
    String st2 = getCommandFromTag( tag );

    if ( st2 == null ) return;
    File filetoSend = new File( st2 );
    long fileLength = filetoSend.length();

    // Example: tag t with a 20000-byte file from n1 sends
    // "n1:zipreadyfortransferusingtag:t:20000".
    String st1 = local_hostname + ":" + "zipreadyfortransferusingtag" + ":" + tag + ":" + fileLength;
    String truststore = Properties.trustStore;
    String truststorepassword = Properties.trustStorePassword;

    try
    {
      TFACLogger.logger.debug("Making secure socket connection to " + hostname);
      TFACLogger.logger.debug("Sending message that file is ready for transfer " + tag);
      s = SocketManager.getSecureSocketConnection( hostname.trim(), Global.getSocketPort(), truststore, truststorepassword );
      if ( s == null )
      {
        broadcast_pw.println( "Connection refused!" + hostname );
        return;
      }
      PrintWriter pw = new PrintWriter( s.getOutputStream(), true );
      // Only the announcement is written; no reply is read on this socket.
      pw.println(st1);
    }
    catch ( Exception e )
    {
      TFACLogger.logger.error("MessageHandler : Exception in sending message that file is ready for transfer");
    }
  }

  // Method that receives file using socket
  private void receiveFileFromNodeUsingTag( String hostname, String randomtag, String fileSize )
  {
    // Resolves the tag to this node's own path, connects to the announcing host, asks for the
    // bytes and writes them to that path.
    FileOutputStream fos = null;
    BufferedOutputStream bos = null;

    try
    {
      String local_hostname = new Host().getHostname().trim();

      String st2 = getCommandFromTag( randomtag );
      if ( st2 == null ) return;

      String st1 = local_hostname + ":" + "startziptransferusingtag" + ":" + randomtag;
      String truststore = Properties.trustStore;
      String truststorepassword = Properties.trustStorePassword;
      InputStream  is = null;
      int bytesRead = 0;
      int total = 0;
      SSLSocket s = SocketManager.getSecureSocketConnection( hostname.trim(), Global.getSocketPort(), truststore, truststorepassword );

      if ( s != null )
      {
        is = s.getInputStream();
        TFACLogger.logger.debug("Requesting " + hostname + " to start file transfer from " + st2 );
        PrintWriter pw = new PrintWriter( s.getOutputStream(), true );
        pw.println( st1 );
        TFACLogger.logger.debug("Reading from socket input stream of " + hostname + " to " + st2 );
        byte [] buffer = new byte[8192];
        fos = new FileOutputStream( st2 );
        bos = new BufferedOutputStream( fos );
        // Stops at end of stream or once the announced size is reached; for 20000 bytes with full
        // reads, the chunks are 8192, 8192 and 3616. A non-numeric size throws, and the catch
        // below logs it.
        while ( (( bytesRead = is.read( buffer ) ) != -1) && ( Long.valueOf( fileSize ) > total ) )
        {
          bos.write( buffer, 0, bytesRead );
          // Flush each chunk to the file
          bos.flush();
          total += bytesRead;
          if (total == Long.valueOf(fileSize)) break;
        }
        TFACLogger.logger.debug("Total number of bytes written = " + total );
        // Restrict permissions of key stores and configuration files
        if ( randomtag.equals( "server.jks" ) || randomtag.equals( "client.jks" ) || randomtag.equals( "ssl.properties" ) ||
             randomtag.equals( "receiver.jks" ) || randomtag.equals( "r.ssl.properties" ) || randomtag.startsWith( "repofile-TAG-" ) ||
             randomtag.startsWith( "cellinvxml-" ) || randomtag.startsWith( "cellinv-" ) || randomtag.startsWith("walletfile-") ||
             randomtag.startsWith( "cellnames" ) || randomtag.startsWith( "cellips" ) ||
             randomtag.equals( "smtp.properties" ) || randomtag.equals( "ewallet.p12" ) ||
             randomtag.equals(".walletpass") )
        {
          FileHelper.changePermission("700", st2);
        }
      }
      else
      {
        TFACLogger.logger.debug("Unable to connect to " + hostname );
      }
    }
    catch ( Exception e )
    {
      TFACLogger.logger.error( "MessageHandler : Exception in receiving file from remote node" );
      e.printStackTrace();
    }
    finally
    {
      try
      {

        if ( null != bos )
        {
          bos.close();
          bos = null;
        }

        if ( null != fos )
        {
          fos.close();
          fos = null;
        }
      }
      catch ( IOException e )
      {
        TFACLogger.logger.error("MessageHandler : Exception in receiveFileFromNodeUsingTag while closing resources: " + e.getMessage());
      }
    }
  }

  // Sends a command to the given remote host and prints its response
  // lines until DONE is received
  private void sendCommandToRemoteHostPrint( String hostname, String command, PrintWriter broadcast_pw, String message )
  {
    // Sends runcommandinhost with the tag and the message, so the peer splits them into the tag
    // and appended args, and relays its output until DONE. Any exception after connecting is
    // dropped without a log line.
    TFACLogger.logger.debug("Sending command " + command + " to remote host : " + hostname );
    SSLSocket s = null;
    String local_hostname = new Host().getHostname().trim();
    String st1 = local_hostname + ":" + "runcommandinhost" + ":" + command + ":" + message;
    String truststore = Properties.trustStore;
    String trustStorePassword = Properties.trustStorePassword;
    String line;
    BufferedReader recv = null;
    try
    {
      TFACLogger.logger.debug("Making secure socket connection to " + hostname);
      TFACLogger.logger.debug("Sending message to execute command : "+ command);
      s = SocketManager.getSecureSocketConnection( hostname.trim(), Global.getSocketPort(), truststore, trustStorePassword );
      if ( s == null )
      {
        broadcast_pw.println( "Connection refused!" + hostname );
        return;
      }
      PrintWriter pw = new PrintWriter( s.getOutputStream(), true );
      pw.println( st1 );
      recv = new BufferedReader( new InputStreamReader( s.getInputStream() ) );
      while ( (line = recv.readLine()) != null )
      {
        if ( line.equals("DONE") ) break;
        broadcast_pw.println( line );
      }
      recv.close();
      recv = null;
      if ( !s.isClosed() )
      {
        s.close();
        s = null;
      }
    }
    catch ( Exception e1 )
    {
    }
    finally
    {
      try
      {
        if ( null != recv )
        {
          recv.close();
        }
      }
      catch ( IOException e )
      {
        TFACLogger.logger.error("MessageHandler : Exception in sendCommandToRemoteHostPrint while closing resources: " + e.getMessage());
      }
    }
  }

  /**
   * This method sends a command to remote host
   *
   * @param hostname
   * @param command
   * @param output
   */
  private void sendCommandToRemoteHost (String hostname, String command, PrintWriter output)
  {
    // Same as sendCommandToRemoteHostPrint, but the command text is sent as given and relayed
    // until DONE; exceptions are dropped.
    TFACLogger.logger.debug("Sending command " + command + " to remote host : " + hostname);
    Host slh = new Host();
    String this_host = slh.getHostname().trim();
    String msg = this_host + ":runcommandinhost:" + command;
    String trustStore = Properties.trustStore;
    String trustStorePassword = Properties.trustStorePassword;
    
    String temp_str = null;
    BufferedReader nodein = null;
    try {
      TFACLogger.logger.debug("Making secure socket connection to " + hostname);
      TFACLogger.logger.debug("Sending message to execute command : " + command);
      SSLSocket socket = SocketManager.getSecureSocketConnection(hostname.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
      if (socket == null) {
        output.println("Connection refused!" + hostname);
        return;
      }
      PrintWriter soutput = new PrintWriter(socket.getOutputStream(), true);
      soutput.println(msg);
                    
      nodein = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      while ((temp_str = nodein.readLine()) != null && (!temp_str.equals("DONE"))) {
        output.println(temp_str);
      } 
      nodein.close();
      nodein = null;
      if (!socket.isClosed()) {
        socket.close();
      } 
    } catch (Exception e) {
      // failures are silently ignored
    } finally {
      try {
        if (null != nodein) {
          nodein.close();
        }
      }
      catch (IOException e) {
        TFACLogger.logger.error("MessageHandler : Exception in sendCommandToRemoteHost while closing resources: " + e.getMessage());
      } 
    } 
  }
  
  /**
   * Removes this node from the other nodes' view. In receiver mode it first stores updatereceivers
   * actions and waits for them. If this node is the master, it calls setMasterNode and broadcasts
   * setmaster with Global.master_node. Then each other host is asked to delete this host.
   */
  private void sendSelfUninstallToHosts(PrintWriter output) {
    String nodename = null;
    Host local_host = new Host();
    String local_hostname = local_host.getHostname().trim();
    EntityCursor<TFAHost> hosts = null;
    String trustStore = Properties.trustStore;
    String trustStorePassword = Properties.trustStorePassword;

    String temp_str = null;
    BufferedReader nodein = null;

    CursorConfig cursorConfig = new CursorConfig();
    cursorConfig.setReadUncommitted(true);
    
    try {
      if (Properties.getTFARunMode().equals("receiver")) {
        createTFARAction("updatereceivers");
        waitUntilActionComplete();
      } 
      if (Global.master_node != null && Global.master_node.equals(local_hostname)) {
        TFAHostManager.setMasterNode(true);
        String msg = local_hostname + ":" + "setmaster" + ":" + Global.master_node;
        BroadcastMessage broadcastMessage = new BroadcastMessage(msg);
        broadcastMessage.broadcast();
      } 
    
      hosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
      String msg = local_hostname + ":" + "deletehostfromnode" + ":" + local_hostname;
      for (TFAHost t : hosts) {
        nodename = t.getHostname();
        if (!nodename.equalsIgnoreCase(local_hostname)) {
          TFACLogger.logger.debug("Making Socket connection to :" + nodename);
          SSLSocket socket = SocketManager.getSecureSocketConnection(nodename.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
          if (socket == null) {
            TFACLogger.logger.error("Connection refused by:" + nodename);
            output.println("Connection Refused by " + nodename);
            continue;
          } 
          PrintWriter soutput = new PrintWriter(socket.getOutputStream(), true);
          soutput.println(msg);
          
          nodein = new BufferedReader(new InputStreamReader(socket.getInputStream()));
          while ((temp_str = nodein.readLine()) != null && (!temp_str.equals("DONE"))) {
            output.println(temp_str);
          } 
          nodein.close();
          nodein = null;
          if (!socket.isClosed()) {
            socket.close();
          } 
        } 
      } 
    } catch (UnknownHostException e) {
      TFACLogger.logger.info("Don\'t know about host: " + nodename);
    } catch (IOException e) {
      TFACLogger.logger.info("Couldn\'t get I/O for the connection to Host : " + nodename);
      TFACLogger.logger.error("MessageHandler : IOException in sendSelfUninstallToHosts");
    } finally {
      try {
        hosts.close();
        if (null != nodein) {
          nodein.close();
        } 
      }
      catch (Exception e) {
        TFACLogger.logger.error("MessageHandler : Exception in sendSelfUninstallToHosts while closing resources: " + e.getMessage());
      } 
    } 
  }
  
  /**
   * Sends checkautopatchingenabled with an empty argument and copies lines until the peer closes;
   * a peer with a foreign origin answers with its own line only.
   */
  private void checkAutoPatchingInAllNodes(PrintWriter output) {
    String nodename = null;
    Host local_host = new Host();
    String local_hostname = local_host.getHostname().trim();
    EntityCursor<TFAHost> hosts = null;
    String trustStore = Properties.trustStore;
    String trustStorePassword = Properties.trustStorePassword;
    String temp_str = null;
    BufferedReader nodein = null;

    CursorConfig cursorConfig = new CursorConfig();
    cursorConfig.setReadUncommitted(true);
    
    try {
      hosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
      String msg = local_hostname + ":" + "checkautopatchingenabled" + ":" + "";
      for (TFAHost t : hosts) {
        nodename = t.getHostname().trim();
        if (!nodename.equalsIgnoreCase(local_hostname)) {
          TFACLogger.logger.debug("Making Socket connection to :" + nodename);
          SSLSocket socket = SocketManager.getSecureSocketConnection(nodename.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
          if (socket == null) {
            output.println("Connection Refused by " + nodename);
            continue;
          } 
          PrintWriter soutput = new PrintWriter(socket.getOutputStream(), true);
          soutput.println(msg);
          
          nodein = new BufferedReader(new InputStreamReader(socket.getInputStream()));
          while ((temp_str = nodein.readLine()) != null) {
            output.println(temp_str);
          } 
          nodein.close();
          nodein = null;
          if (!socket.isClosed()) {
            socket.close();
          } 
        } 
      } 
    } catch (UnknownHostException e) {
      TFACLogger.logger.info("Don\'t know about host: " + nodename);
    } catch (IOException e) {
      TFACLogger.logger.info("Couldn\'t get I/O for the connection to Host : " + nodename);
      TFACLogger.logger.error("MessageHandler : IOException in checkAutoPatchingInAllNodes");
    } finally {
      try {
        hosts.close();
        if (null != nodein) {
          nodein.close();
        } 
      }
      catch (Exception e) {
        TFACLogger.logger.error("MessageHandler : Exception in checkAutoPatchingInAllNodes while closing resources: " + e.getMessage());
      } 
    } 
  }
  
  /**
   * Same walk as checkAutoPatchingInAllNodes, for the key store flag.
   */
  private void checkKeyStoresUpdatedInAllNodes(PrintWriter output) {
    String nodename = null;
    Host local_host = new Host();
    String local_hostname = local_host.getHostname().trim();
    EntityCursor<TFAHost> hosts = null;
    String trustStore = Properties.trustStore;
    String trustStorePassword = Properties.trustStorePassword;
    String temp_str = null;
    BufferedReader nodein = null;

    CursorConfig cursorConfig = new CursorConfig();
    cursorConfig.setReadUncommitted(true);
    
    try {
      hosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
      String msg = local_hostname + ":" + "checkkeystoresupdated" + ":" + "";
      for (TFAHost t : hosts) {
        nodename = t.getHostname();
        if (!nodename.equalsIgnoreCase(local_hostname)) {
          TFACLogger.logger.debug("Making Socket connection to :" + nodename);
          SSLSocket socket = SocketManager.getSecureSocketConnection(nodename.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
          if (socket == null) {
            output.println("Connection Refused by " + nodename);
            continue;
          } 
          PrintWriter soutput = new PrintWriter(socket.getOutputStream(), true);
          soutput.println(msg);
          
          nodein = new BufferedReader(new InputStreamReader(socket.getInputStream()));
          while ((temp_str = nodein.readLine()) != null) {
            output.println(temp_str);
          } 
          nodein.close();
          nodein = null;
          if (!socket.isClosed()) {
            socket.close();
          } 
        } 
      } 
    } catch (UnknownHostException e) {
      TFACLogger.logger.info("Don\'t know about host: " + nodename);
    } catch (IOException e) {
      TFACLogger.logger.info("Couldn\'t get I/O for the connection to Host : " + nodename);
      TFACLogger.logger.error("MessageHandler : IOException in checkKeyStoresUpdatedInAllNodes");
    } finally {
      try {
        hosts.close();
        if (null != nodein) {
          nodein.close();
        } 
      }
      catch (Exception e) {
        TFACLogger.logger.error("MessageHandler : Exception in checkKeyStoresUpdatedInAllNodes while closing resources: " + e.getMessage());
      } 
    } 
  }
  /**
   * Asks each space-separated node other than this host. Unreachable nodes are skipped silently,
   * and the walk stops after the first node whose reply contains "Tag already exists".
   */
  private void checkTagExistsInNodes(PrintWriter output, String allTagNodeList, String tag) {
    int tagExists = 0;
    String nodename = null;
    Host local_host = new Host();
    String local_hostname = local_host.getHostname().trim();
    String trustStore = Properties.trustStore;
    String trustStorePassword = Properties.trustStorePassword;
    String temp_str = null;
    BufferedReader nodein = null;

    CursorConfig cursorConfig = new CursorConfig();
    cursorConfig.setReadUncommitted(true);
    
    try {
      String[] allNodes = allTagNodeList.split(" ");
      String msg = local_hostname + ":" + "checktagexists" + ":" + tag;
      for (String node : allNodes) {
        nodename = node;
        if (!nodename.equalsIgnoreCase(local_hostname)) {
          TFACLogger.logger.debug("Making Socket connection to :" + nodename);
          SSLSocket socket = SocketManager.getSecureSocketConnection(nodename.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
          if (socket == null) {
            continue;
          } 
          PrintWriter soutput = new PrintWriter(socket.getOutputStream(), true);
          soutput.println(msg);
          
          nodein = new BufferedReader(new InputStreamReader(socket.getInputStream()));
          while ((temp_str = nodein.readLine()) != null) {
            if (temp_str.contains("Tag already exists")) {
              tagExists = 1;
            }
            output.println(temp_str);
          } 
          if (tagExists == 1) {
            break;
          }
          nodein.close();
          nodein = null;
          if (!socket.isClosed()) {
            socket.close();
          } 
        } 
      } 
    } catch (UnknownHostException e) {
      TFACLogger.logger.error("Unknown host: " + nodename);
    } catch (IOException e) {
      TFACLogger.logger.error("MessageHandler : IOException in checkTagExistsInNodes");
    } finally {
      try {
        if (null != nodein) {
          nodein.close();
        } 
      }
      catch (Exception e) {
        TFACLogger.logger.error("MessageHandler : Exception in checkTagExistsInNodes while closing resources: " + e.getMessage());
      } 
    } 
  }
  /**
   * Stores the current wallet password under this host's name, replacing any earlier record.
   */
  private void updateWalletPasswordInBdb() {
    Host slh = new Host();
    String this_host = slh.getHostname().trim(); 
    TFAWallet tfaWallet = new TFAWallet(this_host);
    String walletPass = Properties.getInstance().getWalletPass();
    tfaWallet.setWalletPass(walletPass);
    TFAWalletDA tfaWalletDA = new TFAWalletDA();
    tfaWalletDA.pIdx.put(tfaWallet);
  }
  
  private String getInventoryRunStatus() {
    String inventoryRunStatus = InventoryRun.getInventoryStatus();
    TFACLogger.logger.debug("status of Inventory Run : "  + inventoryRunStatus);
    return inventoryRunStatus;
  }
  /**
   * show_output is true only for an explicit list that does not contain this host's name as a
   * substring. When this host also added the directory, peers' replies are hidden and only the
   * local result shows. Replies are read until DONE or a SUCCESS or FAILED line.
   */
  private void addDirectoryInNodes(String directory, PrintWriter output, String allNodes) {
    String nodename = null;
    Host local_host = new Host();
    String local_hostname = local_host.getHostname().trim();
    EntityCursor<TFAHost> hosts = null;
    String trustStore = Properties.trustStore;
    String trustStorePassword = Properties.trustStorePassword;
    String temp_str = null;
    BufferedReader nodein = null;
    boolean show_output = false;

    CursorConfig cursorConfig = new CursorConfig();
    cursorConfig.setReadUncommitted(true);

    List<String> allNodesList = new ArrayList<>();
    
    try {
      if (allNodes.equals("all")) {
        hosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
        for (TFAHost h : hosts) {
          nodename = h.getHostname().trim();
          allNodesList.add(nodename);
        } 
      } else {
        String[] allNodeNames = allNodes.split(",");
        	
        for (String ns : allNodeNames) {
          allNodesList.add(ns.trim());
        }
        
        if (!allNodes.contains(local_hostname)) {
          show_output = true;
        }
      } 
      
      String msg = local_hostname + ":" + "adddirectory" + ":" + directory;
      for (String node : allNodesList) {
        nodename = node;
        if (!nodename.equalsIgnoreCase(local_hostname)) {
          TFACLogger.logger.debug("Making Socket connection to :" + nodename);
          SSLSocket socket = SocketManager.getSecureSocketConnection(nodename.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
          if (socket == null) {
            if (show_output) {
              output.println("Connection refused!" + nodename);
            }
            continue;
          } 
          PrintWriter soutput = new PrintWriter(socket.getOutputStream(), true);
          soutput.println(msg);
          
          nodein = new BufferedReader(new InputStreamReader(socket.getInputStream()));
          while ((temp_str = nodein.readLine()) != null) {
            if (temp_str.equals("DONE") || temp_str.startsWith("SUCCESS") || temp_str.startsWith("FAILED")) {
              TFACLogger.logger.debug("fromServer : " + temp_str);
              if (show_output) {
                output.println(temp_str);
              }
              break;
            } else {
              if (show_output) {
                output.println(temp_str);
              }
            } 
          } 
          nodein.close();
          nodein = null;
          if (!socket.isClosed()) {
            socket.close();
          } 
        } 
      } 
    } catch (UnknownHostException e) {
      TFACLogger.logger.info("Don\'t know about host: " + nodename);
    } catch (IOException e) {
      TFACLogger.logger.info("Couldn\'t get I/O for the connection to Host : " + nodename);
      TFACLogger.logger.error("MessageHandler : IOException in addDirectoryInNodes");
    } finally {
      try {
        // the cursor is only opened when all nodes are targeted
        if (hosts != null) {
          hosts.close();
        }
        if (null != nodein) {
          nodein.close();
        } 
      }
      catch (Exception e) {
        TFACLogger.logger.error("MessageHandler : Exception in addDirectoryInNodes while closing resources: " + e.getMessage());
      } 
    } 
  }


  /*
   * Sends the directory permission change to the other nodes
   */
  private void modifyDirectoryInNodes(String permissionList, PrintWriter clientOut, String fromUser) {
      SSLSocket fsocket = null;
      String fromHost = null;
      String thisHost = new Host().getHostname().trim();;
      EntityCursor<TFAHost> hosts = null;
      String trustStore         = Properties.trustStore;
      String trustStorePassword = Properties.trustStorePassword;
      String fromServer         = null;
      BufferedReader in = null;
      boolean sendToClient      = false;

      CursorConfig cc = new CursorConfig();
      cc.setReadUncommitted(true);

      List<String> dlist = new ArrayList<String>();
      try {
          if (fromUser.equals("all")) {
              hosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);
              for (TFAHost host:hosts) {
                  fromHost = host.getHostname().trim();
                  dlist.add(fromHost);
              }
          } else {
              String[] ahostlist = fromUser.split(",");
              for (String nhost: ahostlist) {
                  dlist.add(nhost.trim());
              }
              if (!fromUser.contains(thisHost)) {
                  sendToClient = true;
              }
          }

          String sendString = thisHost + ":modifydirectorypermission:" + permissionList;
          for (String rhost:dlist) {
              fromHost = rhost;
              if (!fromHost.equalsIgnoreCase(thisHost)) {
                  TFACLogger.logger.debug("Making Socket connection to :" + fromHost);
                  // Check if we can connect
                  fsocket = SocketManager.getSecureSocketConnection(fromHost.trim(), Global.getSocketPort(), trustStore , trustStorePassword);
                  if (fsocket == null) {
                      if (sendToClient) 
                          clientOut.println("Connection refused!" + fromHost);
                      continue;
                  }
                  PrintWriter remoteOut = new PrintWriter(fsocket.getOutputStream(), true);
                  remoteOut.println(sendString);
                  in = new BufferedReader(new InputStreamReader(fsocket.getInputStream()));
                  while ((fromServer = in.readLine()) != null) {
                      if (fromServer.equals("DONE") || fromServer.startsWith("SUCCESS") || fromServer.startsWith("FAILED")) {
                          TFACLogger.logger.debug("fromServer : " + fromServer);
                          if (sendToClient) clientOut.println(fromServer);
                          break;
                      } else {
                          if (sendToClient) clientOut.println(fromServer);
                      }
                  }

                  in.close();
                  in = null;
                  if (!fsocket.isClosed())
                      fsocket.close();
              }
          }
      } catch (UnknownHostException e) {
          TFACLogger.logger.info("Don't know about host: " + fromHost);
      } catch (IOException e) {
          TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + fromHost);
          TFACLogger.logger.error("MessageHandler : IOException in modifyDirectoryInNodes");
      } finally {
          try {
              if (hosts != null)
                  hosts.close();
              if (null != in) {
                  in.close();
              }
          } catch (Exception e) {
              TFACLogger.logger.error("MessageHandler : Exception in modifyDirectoryInNodes while closing resources: "+e.getMessage());
          }
      }
  }

  /**
   * Echoes every peer line, terminator included. For this host it removes the directory locally
   * and returns that status; otherwise the status stays DONE.
   */
  private String removeDirectoryInNodes(PrintWriter clientOut, String userStr, String thisUser) {
      SSLSocket fsocket = null;
      String fromHost = null;
      String thisHost = new Host().getHostname().trim();;
      EntityCursor<TFAHost> hosts = null;
      String trustStore         = Properties.trustStore;
      String trustStorePassword = Properties.trustStorePassword;
      String fromServer         = null;
      BufferedReader in = null;
      String finalStatus = "DONE";

      TFACLogger.logger.debug("removeDirectoryInNodes :" + thisUser);
      CursorConfig cc = new CursorConfig();
      cc.setReadUncommitted(true);

      List<String> dlist = new ArrayList<String>();
      try {
          if (thisUser.equals("all")) {
              hosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);
              for (TFAHost host:hosts) {
                  fromHost = host.getHostname().trim();
                  dlist.add(fromHost);
              }
          } else {
              String[] ahostlist = thisUser.split(",");
              for (String nhost: ahostlist) {
                  dlist.add(nhost.trim());
              }
          }

          String sendString = thisHost + ":removedirectory:" + userStr;
          for (String rhost:dlist) {
              fromHost = rhost;
              if (!fromHost.equalsIgnoreCase(thisHost)) {
                  TFACLogger.logger.debug("Making Socket connection to :" + fromHost);
                  // Check if we can connect
                  fsocket = SocketManager.getSecureSocketConnection(fromHost.trim(), Global.getSocketPort(), trustStore , trustStorePassword);
                  if (fsocket == null) {
                      clientOut.println("Connection refused!" + fromHost);
                      continue;
                  }
                  PrintWriter remoteOut = new PrintWriter(fsocket.getOutputStream(), true);
                  remoteOut.println(sendString);
                  in = new BufferedReader(new InputStreamReader(fsocket.getInputStream()));
                  while ((fromServer = in.readLine()) != null) {
                      clientOut.println(fromServer);
                      if (fromServer.equals("DONE") || fromServer.startsWith("SUCCESS") || fromServer.startsWith("FAILED"))
                          break;
                  }

                  in.close();
                  in = null;
                  if (!fsocket.isClosed())
                      fsocket.close();
              } else {
                  // Remove the directory on the local node
                  finalStatus = TFADirectoryManager.removeDirectory(userStr, clientOut, false);
              }
          }
      } catch (UnknownHostException e) {
          TFACLogger.logger.info("Don't know about host: " + fromHost);
      } catch (IOException e) {
          TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + fromHost);
          TFACLogger.logger.error("MessageHandler : IOException in dumpDirectoriesInNodes");
      } finally {
          try {
             if (hosts != null)
                 hosts.close();
             if (null != in) {
                 in.close();
             }
          } catch (Exception e) {
             TFACLogger.logger.error("MessageHandler : Exception in dumpDirectoriesInNodes while closing resources: "+e.getMessage());
          }
      }
      return finalStatus;
  }

  /**
   * Replaces every occurrence of this host's name in the local home: "/u01/tfa/n1/tfa_home" for n2
   * gives "/u01/tfa/n2/tfa_home". For node type ODAVMGuest, the stored remote home is used
   * instead.
   */
  private String getRemoteTFAHome(String currentHost) {
      String thisHost = new Host().getHostname().trim();
      String tempString = Properties.tfaHome.trim();
      String remoteTFAHome = tempString.replace(thisHost, currentHost);
      if (Properties.getInstance().getNodeType().equals("ODAVMGuest") ) {
          remoteTFAHome = Properties.getInstance().getRemoteTFAHome(currentHost);
      }
      return remoteTFAHome;
  }

  /**
   * Maps a tag to a shell command or a file path on this node, returning null for unknown or
   * rejected tags. runCommandInHost runs the result through a shell, while the transfer methods
   * open it as a file. Checks run in order, so the first matching prefix wins.
   */
  private String getCommandFromTag(String tagValue) {
      String retCmd       = null;
      String tfaHome      = Properties.tfaHome.trim();
      String tfactlString = Properties.tfactl;

      // A tag that already starts with the local tfactl path passes through, cut at its first ';'.
      if (tagValue.startsWith(tfactlString)) {
          retCmd = tagValue.split(";")[0];
      } else if (tagValue.equals("removewallet")) {
          retCmd = "rm -rf " + Properties.internalDir + File.separator + "tfawallet";
      } else if (tagValue.equals("removecellnames")) {
          retCmd = "rm -f " + Properties.internalDir + File.separator + "cellnames.txt";
      } else if (tagValue.equals("removecellips")) {
          retCmd = "rm -f " + Properties.internalDir + File.separator + "cellips.txt";
      } else if (tagValue.startsWith("cellinv-")) {
          // Only the text between the first and second '-' is used, and it must pass
          // isCellFileSuffix: "cellinv-c1" gives the internal file .c1.inv.
          String fileSuffix = tagValue.split("-")[1];
          if (isCellFileSuffix(fileSuffix))
              retCmd = Properties.internalDir + File.separator + "."+fileSuffix+".inv";
      } else if (tagValue.startsWith("cellinvxml-")) {
          String fileSuffix = tagValue.split("-")[1];
          if (isCellFileSuffix(fileSuffix))
              retCmd = Properties.inventoryDir + File.separator + "inventory_"+fileSuffix+".xml";
      } else if (tagValue.startsWith("rmcellinv-")) {
          String fileSuffix = tagValue.split("-")[1];
          if (isCellFileSuffix(fileSuffix))
              retCmd = "rm -f " + Properties.internalDir + File.separator + "."+fileSuffix+".inv";
      } else if (tagValue.equals("maketfawallet")) {
          retCmd = "mkdir -p " + Properties.internalDir + File.separator + "tfawallet";
      } else if (tagValue.startsWith("cellnames")) {
          retCmd = Properties.internalDir + File.separator + "cellnames.txt";
      } else if (tagValue.startsWith("cellips")) {
          retCmd = Properties.internalDir + File.separator + "cellips.txt";
      } else if (tagValue.startsWith("walletfile-")) {
          String fileSuffix = tagValue.split("-")[1];
          // Wallet files live under the canonical internal/tfawallet directory; a suffix
          // containing .. or a path that isSymbolicLink flags yields null.
          if (fileSuffix != null && !fileSuffix.contains("..")) {
              try {
                  retCmd = new File(Properties.internalDir).getCanonicalPath() + File.separator + "tfawallet" +
                           File.separator + fileSuffix;
                  if (isSymbolicLink(new File(retCmd)))
                      retCmd = null;
              } catch (IOException ex) {
                  retCmd = null;
              }
          }
      } else if (tagValue.startsWith("repofile-")) {
          // "repofile-TAG-c1-FILE-a.zip" resolves to repository/c1/a.zip: the text after -TAG-,
          // with each -FILE- turned into a separator.
          String fileSuffix = tagValue.split("-TAG-")[1].replace("-FILE-", File.separator);
          if (fileSuffix != null && !fileSuffix.contains("..")) {
              try {
                  retCmd = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator +
                           fileSuffix;
                  if (isSymbolicLink(new File(retCmd)))
                      retCmd = null;
              } catch (IOException ex) {
                  retCmd = null;
              }
          }
      } else if (tagValue.startsWith("ipsfile-")) {
          // The text after -USER-, with -FILE- turned into separators, is placed under
          // repository/suptools/ips.
          String fileSuffix = tagValue.split("-USER-")[1].replace("-FILE-", File.separator);
          if (fileSuffix != null && !fileSuffix.contains("..")) {
              try {
                  retCmd = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator +
                           "suptools"+ File.separator +"ips"+File.separator + fileSuffix;
                  if (isSymbolicLink(new File(retCmd)))
                      retCmd = null;
              } catch (IOException ex) {
                  retCmd = null;
              }
          }
      } else if (tagValue.startsWith("srdcfile-")) {
          // "srdcfile-USER-u1-TAG-t1" resolves to repository/suptools/srdc/user_u1/tfa_t1.xml;
          // without -USER- the user is root.
          String srdcTag = tagValue.split("-TAG-")[1];
          String srdcUser = "";
          if (tagValue.split("-TAG-")[0].contains("-USER-"))
              srdcUser = tagValue.split("-TAG-")[0].replace("srdcfile-USER-", "");
          else
              srdcUser = "root";
          TFACLogger.logger.info("getCommandFromTag srdc tag: "+srdcTag);
          TFACLogger.logger.info("getCommandFromTag srdcuser: "+srdcUser);
          if (srdcTag != null && !srdcTag.contains("..")) {
              try {
                  String fileName = "tfa_"+ srdcTag + ".xml";
                  retCmd = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator +
                           "suptools"+ File.separator +"srdc"+File.separator + "user_"+ srdcUser + File.separator + fileName;
                  TFACLogger.logger.info("getCommandFromTag srdc command: "+retCmd);
                  if (isSymbolicLink(new File(retCmd)))
                      retCmd = null;
              } catch (IOException ex) {
                  retCmd = null;
              }
          }
      } else if (tagValue.startsWith("summaryfile-")) {
          String summaryTime = "";
          String summaryUser = "";

          String myhostname = new Host().getHostname().trim();
          String summaryPath = "suptools" + File.separator + myhostname + File.separator + "summary";

          // Markers are stripped from the end inward: -TIME- takes everything after it, then
          // -USER-, then -FILE-, so they must appear in the order FILE, USER, TIME.
          // "summaryfile-FILE-f1-USER-u1-TIME-t1" gives
          // suptools/<host>/summary/u1/t1/summaryfile-f1.
          if (tagValue.contains("-TIME-")) {
              summaryTime = tagValue.split("-TIME-")[1];
              tagValue = tagValue.replace("-TIME-" + summaryTime, "");
          }

          if (tagValue.contains("-USER-")) {
              summaryUser = tagValue.split("-USER-")[1];
              tagValue = tagValue.replace("-USER-" + summaryUser, "");
          } else
              summaryUser = "root";

          // Without -FILE- the path stays the summary directory itself.
          if (tagValue.contains("-FILE-")) {
              String fileSuffix = tagValue.split("-FILE-")[1];
              String summaryString = tagValue.replace("-FILE-" + fileSuffix, "");
              summaryPath = summaryPath + File.separator + summaryUser + File.separator + summaryTime + File.separator + "summaryfile-"+ fileSuffix;
          }
          TFACLogger.logger.info("getCommandFromTag summaryUser: "+summaryUser);
          TFACLogger.logger.info("getCommandFromTag summaryTime: "+summaryTime);
          TFACLogger.logger.info("getCommandFromTag myhostname : "+myhostname);
          if (summaryPath != null && !summaryPath.contains("..")) {
              try {
                  retCmd = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator +
                           summaryPath;
                  TFACLogger.logger.info("getCommandFromTag summary command: "+retCmd);
                  if (isSymbolicLink(new File(retCmd)))
                      retCmd = null;
              } catch (IOException ex) {
                  retCmd = null;
              }
          }
      } else if (tagValue.equals("server.jks")){
          // Fixed names map to fixed key store, config and wallet paths;
          // receiveFileFromNodeUsingTag gives the same names mode 700.
          retCmd = Properties.dataDir + File.separator + "server.jks";
      } else if (tagValue.equals("client.jks")){
          retCmd = Properties.dataDir + File.separator + "client.jks";
      } else if (tagValue.equals("ssl.properties")) {
          retCmd = Properties.internalDir + File.separator + "ssl.properties";
      } else if (tagValue.equals("smtp.properties")) {
          retCmd = Properties.internalDir + File.separator + "smtp.properties";
      } else if (tagValue.equals("receiver.jks")){
          retCmd = Properties.receiverKeyStore;
      } else if (tagValue.equals("r.ssl.properties")) {
          retCmd = tfaHome + File.separator + "receiver" + File.separator + "internal"
                  + File.separator + "r.ssl.properties";
      } else if (tagValue.equals("ewallet.p12")) {
          retCmd = Properties.commonDataDir + File.separator + "wallet" + File.separator + "ewallet.p12";
      } else if (tagValue.equals(".walletpass")) {
          retCmd = Properties.commonDataDir + File.separator + "wallet" + File.separator + ".walletpass";
      } else if (tagValue.equals("tfactloratop")) {
          // Tool tags map to tfactl commands. Because of the contains tests, any tag holding
          // tfactlruntool or tfactlips matches.
          retCmd = tfactlString + " analyze -comp oratop ";
      } else if (tagValue.equals("tfactlruntool")) {
          retCmd = tfactlString + " run ";
      } else if (tagValue.contains("tfactlruntool")) {
          retCmd = tfactlString + " run ";
      } else if (tagValue.contains("tfactlips")) {
          retCmd = tfactlString + " local ips ";
      }

      TFACLogger.logger.debug("Command in getCommandFromTag :" + retCmd);
      return retCmd;
  }

  /**
   * Remote form: paths come from the remote host's home and the tfactl under it, and file tags are
   * not recognised; executecommandprint uses it only to accept or reject a tag.
   */
  private String getCommandFromTag(String hostName, String tagValue) {
      String retCmd = null;
      if (tagValue == null)
          return retCmd;

      String remoteTFAHome = getRemoteTFAHome(hostName);
      String tfactlString  = remoteTFAHome + File.separator + "bin" + File.separator + "tfactl";

      if (tagValue.startsWith(tfactlString)) {
          retCmd = tagValue.split(";")[0];
      } else if (tagValue.equals("removewallet")) {
          retCmd = "rm -rf " + remoteTFAHome + File.separator + "internal" + File.separator + "tfawallet";
      } else if (tagValue.equals("removecellnames")) {
          retCmd = "rm -f " + remoteTFAHome + File.separator + "internal" + File.separator + "cellnames.txt";
      } else if (tagValue.equals("removecellips")) {
          retCmd = "rm -f " + remoteTFAHome + File.separator + "internal" + File.separator + "cellips.txt";
      } else if (tagValue.startsWith("rmcellinv-")) {
          String fileSuffix = tagValue.split("-")[1];
          if (isCellFileSuffix(fileSuffix))
              retCmd = "rm -f " + remoteTFAHome + File.separator + "internal" + File.separator + "."+fileSuffix+".inv";
      } else if (tagValue.equals("maketfawallet")) {
          retCmd = "mkdir -p " + remoteTFAHome + File.separator + "internal" + File.separator + "tfawallet";
      } else if (tagValue.equals("tfactloratop")) {
          retCmd = tfactlString + " analyze -comp oratop ";
      } else if (tagValue.equals("tfactlruntool")) {
          retCmd = tfactlString + " run ";
      } else if (tagValue.contains("tfactlruntool")) {
          retCmd = tfactlString + " run ";
      } else if (tagValue.contains("tfactlips")) {
          retCmd = tfactlString + " local ips ";
      }

      TFACLogger.logger.debug("Command in getCommandFromTag :" + retCmd);
      return retCmd;
  }

  /**
   * Allows only letters, digits, '.', '_' and ':', and rejects empty text or ..; "cell_01" passes
   * and "a/b" fails.
   */
  private static boolean isCellFileSuffix(String fileSuffix) {
      if (fileSuffix == null || fileSuffix.isEmpty() || fileSuffix.contains(".."))
          return false;
      for (char c : fileSuffix.toCharArray()) {
          if (!Character.isLetterOrDigit(c) && c != '.' && c != '_' && c != ':')
              return false;
      }
      return true;
  }

  /**
   * Membership test, with exact case, against the store's host list.
   */
  public boolean isNodePartOfTFA(String hostName) {
      return TFAHost.getHostsInTFA().contains(hostName);
  }

  private void removeKeysForUser(String userName) {
      String rootPath = Properties.internalDir + File.separator + ".root";
      String mykey = rootPath + File.separator + userName + "_mykey.rsa";
      String mypubkey = rootPath + File.separator + userName + "_mykey.rsa.pub";
  }

  /**
   * Removes the sub-directories of a directory on the hosts
   *
   * @param out
   *          PrintWriter to write the status of this operation.
   * @param dir
   *          directory whose sub-directories are removed.
   * @param hostList
   *          comma separated list of hosts, or "all" for every TFA host.
   * 
   * @return Status of the removed sub-directories
   */
  private String removeSubDirectoryInNodes(PrintWriter out, String dir, String hostList) {

    // Peers' reply lines are read and discarded up to a terminator. Only this host's status is
    // returned, and serve does not print it.
    TFACLogger.logger.debug("removeSubDirectoryInNodes :" + hostList);

    String hostname = null;
    String returnString = "DONE";
    BufferedReader inputStreamReader = null;

    //Fromlocal node
    String selfUninstallHost =  (new Host()).getHostname();
    selfUninstallHost = selfUninstallHost.trim();

    EntityCursor<TFAHost> eCurH = null;

    CursorConfig customCurConfig = new CursorConfig();
    customCurConfig.setReadUncommitted(true);

    String trustStore = Properties.trustStore;
    String trustStorePassword = Properties.trustStorePassword;
    List<String> hostsList = new ArrayList<String> ();
    
    try
    {
     if(hostList.equals("all")) {
      eCurH = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, customCurConfig);
      Iterator<TFAHost> eI = eCurH.iterator();
      while (eI.hasNext()) {
        TFAHost tfaHost = eI.next();
        hostname = tfaHost.getHostname().trim();
        hostsList.add(hostname);
      } // while
    } else {
      String[] im = hostList.split(",");
      for (String h: im) {
        hostsList.add(h.trim());
      }
    }
    String msg = selfUninstallHost + ":removesubdirectories:" + dir;
    Iterator<String> it = hostsList.iterator();
    while (it.hasNext()) {
      hostname = it.next();

      if (!hostname.equalsIgnoreCase(selfUninstallHost)) {
        TFACLogger.logger.debug("Making Socket connection to :" + hostname);

        SSLSocket socket = SocketManager.getSecureSocketConnection(hostname.trim(), Global.getSocketPort(), trustStore, trustStorePassword);

        if (socket == null) {
          out.println("Connection refused!" + hostname);
          // Continue to second host.
          continue;
        }

        PrintWriter toSocket = new PrintWriter(socket.getOutputStream(), true);

        //Send message to host to remove the sub-directories locally
        toSocket.println(msg);

        //Wait for the reply of the remote host
        inputStreamReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

        String inLine = null;

        while (((inLine = inputStreamReader.readLine()) != null) && (!inLine.equals("DONE")) && (!inLine.startsWith("SUCCESS")) && (!inLine.startsWith("FAILED")))
        {
        }
        inputStreamReader.close();
        inputStreamReader = null;

        if (!socket.isClosed()) {
          socket.close();
        }

      }
      else
      {
        returnString = TFADirectoryManager.removeSubDirectories(dir, out);
      }
    } // while hosts
    } catch (UnknownHostException e) {
        TFACLogger.logger.info("Don't know about host: " + hostname);
      } catch (IOException e) {
        TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + hostname);
        TFACLogger.logger.error("MessageHandler : IOException in dumpDirectoriesInNodes");
      } finally {
        try
        {
         if (eCurH != null)
          eCurH.close();

          if (null != inputStreamReader)
            inputStreamReader.close();

          
          } catch (Exception e) {
            TFACLogger.logger.error("MessageHandler : Exception in dumpDirectoriesInNodes while closing resources: " + e.getMessage());
          }

        }

        return returnString;
      }
      
      /**
       * Finds the first line starting with key and returns the text after its first '=', up to any
       * second '=', or null if there is none. "port=9" for key "port" gives "9"; a line "ports=1"
       * also matches, because the test is a prefix.
       */
      private String getKey(String key, String fileName) {
        BufferedReader br = null;
        String line = null;
        String curKey = null;

        try {
          br = new BufferedReader(new FileReader(fileName));

          while ((line = br.readLine()) != null) {

            if (line.startsWith(key)) {
              curKey = (line.split("="))[1];
              return curKey;
            }
          }
        } catch (FileNotFoundException fne) {
          TFACLogger.logger.debug("MessageHandler : File " + fileName + " not found");
          fne.printStackTrace();
        } catch (IOException ioe) {
          TFACLogger.logger.debug("MessageHandler : IOException in getKey call");
          ioe.printStackTrace();
        } finally {

          try
          {
            if (null != br)
              br.close();
          } catch (IOException i) {
            TFACLogger.logger.error("MessageHandler : Exception in getKey while closing resources: " + i.getMessage());
          }

        }

        return null;
      }
      
      /**
       * Compares the absolute and canonical forms. They differ for any link on the path and also
       * for . or .. segments, so "/a/./b" is reported true, and an error also counts as a link.
       */
      private boolean isSymbolicLink(File file) {
        boolean ans = false;
        try {
          File ofile = file.getAbsoluteFile();
          File cfile = file.getCanonicalFile();

          ans = !ofile.equals(cfile);
        } catch (Exception e) {
          TFACLogger.logger.info("Exception in isSymbolicLink() : " + e.getMessage());
          ans = true;
        }
        return ans;
      }
      
      /*
   * Update JAVA_HOME
   */
      private boolean updateJavaHome(String jHome) {
        boolean status = true;
      //Check if java_home is valid
        File test = new File(jHome + File.separator + "bin" + File.separator + "java");
        if (!test.exists())
          return false;
        List<String> hosts = TFAHost.getHostsInTFA();
        
      //Local host
        String localHost = (new Host()).getHostname();
        localHost = localHost.trim();
        String mainHome = Properties.tfaHome;
        String tfactlPath = mainHome + File.separator + "bin" + File.separator + "tfactl";
        for (String host: hosts) {
          try {
            if (!host.equalsIgnoreCase(localHost)) {
              String newTfaHome = mainHome.replace(localHost, host);
              String jHomeRun = newTfaHome + File.separator + "bin" + File.separator + "tfactl set java_home=" + jHome + " -local";
              String[] command = new String[4];
              command[0] = tfactlPath;
              command[1] = "executecommand";
              command[2] = host;
              command[3] = jHomeRun;
              TFACLogger.logger.info("Updating JAVA_HOME on : " + host);
              Runtime.getRuntime().exec(command);
            }
          } catch (IOException ioe) {
        	TFACLogger.logger.info("Failed to Update Java Home on : " + host + " " + ioe.getMessage());
            ioe.printStackTrace();
            status = false;
          } catch (Exception e) {
        	TFACLogger.logger.info("Failed to Update Java Home on : " + host + " " + e.getMessage());
            e.printStackTrace();
            status = false;
          }
        }
        return status;
      }
      /**
       * Logs the id and timeout for each key of Global.profileProperties, looking up the Profile
       * in the table passed in.
       */
      public static void printHash(Hashtable prof) {
        String kh;
        Enumeration profileEnum = Global.profileProperties.keys();
        TFACLogger.logger.debug("ID:\tTIMEOUT");
        while (profileEnum.hasMoreElements()) {
          kh = (String) profileEnum.nextElement();
          Profile pk = (Profile) prof.get(kh);
          TFACLogger.logger.debug(kh + "\t" + pk.getTimeout());
        }
        TFACLogger.logger.debug("\n");
      }
      /**
       * Returns the keys of Global.profileProperties, each preceded by a space, in enumeration
       * order: keys a and b give " a b".
       */
      public static String getActiveProfiles(Hashtable prof) {
        String kh;
        String resp = "";
        Enumeration profileEnum = Global.profileProperties.keys();
        while (profileEnum.hasMoreElements()) {
          kh = (String) profileEnum.nextElement();
          resp = resp.concat(" " + kh);
        }
        return resp;
      }

      /*
       * stopProducer
       */
      private void stopProducer(PrintWriter out) {
        try {
          int totalProcesses = RGlobal.activeThreads.size();
          TFACLogger.logger.info("No of activeThreads before stop=" + totalProcesses);
          if (totalProcesses > 0) {
            FileMonitor15.monitor.stop();
          }

        } catch (Exception e) {
          e.printStackTrace(System.out);
        }
        return;
      }

      /*
       * startProducer
       */
      private void startProducer(PrintWriter out) {
        try {
          int totalProcesses = RGlobal.activeThreads.size();
          TFACLogger.logger.info("In startProducer=" + totalProcesses);
          FileMonitor15.monitor.start();

        } catch (Exception e) {
          e.printStackTrace(System.out);
        }
        return;
      }

      /*
       * dumpFileList
       */
      private void dumpFileList() {
        String file = Properties.internalDir + File.separator + "producer_files.prop";
        File outfile = new File(file);
        Iterator<FileAlterationObserver> it = FileMonitor15.monitor.getObservers().iterator();
        while (it.hasNext()) {
          FileAlterationObserver observer = it.next();
          String dirPath = observer.getDirectory().getAbsolutePath();
          TFACLogger.logger.info("MessageHandler:dumpFileList dumping dir " + dirPath);
          Iterator<FileAlterationListener> it1 = observer.getListeners().iterator();
          while (it1.hasNext()) {
            FileAlterationListenerImpl15 fl = (FileAlterationListenerImpl15) it1.next();
            TFACLogger.logger.info("MessageHandler:dump_file for " + dirPath);
            fl.dumpFileList(outfile, dirPath);
          }
        }
      }
      
      // tfactl run command
      private void tfactlruncommand(String cmd, PrintWriter out) {
        BufferedReader stdInput = null;
        out.println("Starting producer");
        cmd = Properties.tfactl + " " + cmd;
        try {
          Process p = Runtime.getRuntime().exec(cmd);
          String procOutput = null;
          stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
          while ((procOutput = stdInput.readLine()) != null) {
            out.println(procOutput);
            TFACLogger.logger.debug("Command Output : " + procOutput);
          }
          TFACLogger.logger.debug("Successfully ran command " + cmd);
        } catch (Exception e) {
          TFACLogger.logger.error("MessageHandler : Exception in tfactlruncommand");
        } finally {
          try {
            if (null != stdInput)
              stdInput.close();
          } catch (IOException e) {
            TFACLogger.logger.error("MessageHandler : Exception in tfactlruncommand while closing resources: " + e.getMessage());
          }
        }
      }

      // Send collector file to each remote node
      private String sendCollectorFile(PrintWriter out, String actionName) {

        String hostname = null;

        //Fromlocal node
        String selfUninstallHost =  (new Host()).getHostname();
        selfUninstallHost = selfUninstallHost.trim();
        EntityCursor<TFAHost> eCurH = null;
        String trustStore = Properties.trustStore;
        String trustStorePassword = Properties.trustStorePassword;
        BufferedReader inputStreamReader = null;
        PrintWriter toSocket = null;
        String msg = "";
        String retString = "SUCCESS";

        CursorConfig customCurConfig = new CursorConfig();
        customCurConfig.setReadUncommitted(true);
        try
        {

          eCurH = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class).entities(null, customCurConfig);
          Iterator<TFAHost> eI = eCurH.iterator();

          while (eI.hasNext()) {
            TFAHost tfaHost = eI.next();
            hostname = tfaHost.getHostname();
            if (!hostname.equalsIgnoreCase(selfUninstallHost)) {
              TFACLogger.logger.debug("Making Socket connection to :" + hostname);

              SSLSocket socket = SocketManager.getSecureSocketConnection(hostname.trim(), Global.getSocketPort(), trustStore, trustStorePassword);

              if (socket == null) {
                out.println("MessageHandler : Connection refused! " + hostname);
                // Continue to second host.
                continue;
              }
              TFACLogger.logger.debug("Sending " + actionName + " to " + hostname);
              OutputStream oos = socket.getOutputStream();
              toSocket = new PrintWriter(oos, true);
              inputStreamReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

              String inLine = null;
              int total = 0;

              String sourceDir = actionName;

              File file = new File(sourceDir);
              // Message form host:transferfile:path:length:host; the receiver reads only the path
              // and the length.
              msg = selfUninstallHost + ":transferfile:" + sourceDir + ":" + file.length() + ":" + selfUninstallHost;
              TFACLogger.logger.debug("Remote request - " + msg);

              toSocket.println(msg);
              oos.flush();

              while (((inLine = inputStreamReader.readLine()) != null) && (!inLine.equals("READY_TO_RECIVE_FILE")))
              {
              }

              //Read the file and send to socket
              File fileR = new File(sourceDir);

              int i = 0;
              byte[] data = new byte[8192];

              FileInputStream readData = new FileInputStream(fileR);

              while ((i = readData.read(data)) != -1) {
                oos.write(data, 0, i);
                oos.flush();
                total += i;
              }
              readData.close();
              TFACLogger.logger.debug("Total Written to Socket : " + total);

              while ((inLine = inputStreamReader.readLine()) != null)
              {
                TFACLogger.logger.debug("Msg from remote node - " + inLine);
                if (inLine.equals("SUCCESS"))
                  break;
              }

              inputStreamReader.close();
              inputStreamReader = null;

              if (!socket.isClosed()) {
                socket.close();
              }
            } // if
          } // while

        } catch (UnknownHostException e) {
          TFACLogger.logger.info("MessageHandler : Don't know about host: " + hostname);
        } catch (IOException e) {
          TFACLogger.logger.info("MessageHandler : Couldn't get I/O for the connection to Host : " + hostname);
          TFACLogger.logger.error("MessageHandler : IOException in performActionsInRemoteNodes");
        } finally {
          try
          {
            eCurH.close();

            if (null != inputStreamReader)
              inputStreamReader.close();

          } catch (Exception e) {
            TFACLogger.logger.error("MessageHandler : Exception in performActionsInRemoteNodes while closing resources: " + e.getMessage());
          }

        }

        return retString;
      }

      /**
       * Returns the last line of the file, trimmed.
       */
      public String getSingleLineFileContent(String inFile) {
        BufferedReader br = null;
        String wholeFileContent = null;
        String line = null;
        try {
          br = new BufferedReader(new FileReader(inFile));
          line = null;
          while ((line = br.readLine()) != null) {
            wholeFileContent = line;
          }
        } catch (IOException e) {
          System.out.println("Error getSingleLineFileContent");
          e.printStackTrace();
        } finally {
          try {
            if (br != null) {
              br.close();
            }
          } catch (IOException e) {
            System.out.println("Error in getSingleLineFileContent closing buf Reader");
            e.printStackTrace();
          }
        }
        return wholeFileContent.trim();
      }
      
      /*
       * reset thread and start monitor
       */
      
      private void resetAndStartMonitor() {
        // Starts a new monitor thread for the main receiver, the collectors' port and this host's
        // collector key, then starts the shared monitor.
        String mainReceiver = TopicManager.get_mainreceiver();
        int receiverPort = RGlobal.receiverPortForCollectors;
        boolean discardMonitor = false;
        String localhost = (new Host()).getHostname().trim();
        String collectorKey = RGlobal.collectorKeys.get(localhost);
        FileMonitor15 fileObserver = new FileMonitor15(mainReceiver, receiverPort, collectorKey, discardMonitor);
        Thread fileObserverThread = new Thread(fileObserver);
        fileObserverThread.start();
        try {
          TFACLogger.logger.debug("In resetAndStartMonitor:start");
          FileMonitor15.monitor.start();
        } catch (Exception e) {
          e.printStackTrace(System.out);
        }
        TFACLogger.logger.debug("In resetAndStartMonitor:end");
      }
      
      /*
       * check for list of commands which needs protocol check
       */ 
      private boolean isSecureCommand(String msg) {
        
        // These are the words served before SSL or user certificates are set; addtfauser counts
        // only when the environment type is ATP.
        boolean isSecure = false;
        
          if(msg.equals("checkTFAMain")){
            isSecure = true;
          }else if(msg.equals("zipreadyfortransferusingtag")){
            isSecure = true;
          }else if(msg.equals("startziptransferusingtag")){
            isSecure = true;
          }else if(msg.equals("checkTFAStatus")){
            isSecure = true;
          }else if(msg.equals("setconfig")){
            isSecure = true;
          }else if(msg.equals("runinventory")){
            isSecure = true;
          }else if(msg.equals("ActionDone")){
            isSecure = true;
          }else if(msg.equals("printlocationofrepository")){
            isSecure = true;
          }else if(msg.equals("defaultusers")){
            isSecure = true;
          }else if(msg.equals("printmaxsizeofrepository")){
            isSecure = true;
          }else if(msg.equals("listtfausers")){
            isSecure = true;
          }else if(msg.equals("getRepositoryLocation")){
            isSecure = true;
          }else if(msg.equals("getTFARunMode")){
            isSecure = true;
          }else if(msg.equals("printhosts")){
            isSecure = true;
          }else if(msg.equals("printtfahome")){
            isSecure = true;
          }else if(msg.equals("getInventoryLocation")){
            isSecure = true;
          }else if(msg.equals("hostsync")){
            isSecure = true;
          }else if(msg.equals("gethashkey")){
            isSecure = true;
          }else if(msg.equals("runcommandinhost")){
            isSecure = true;
          }else if(msg.equals("executecommand")){
            isSecure = true;
          }else if(msg.equals("printbuildversion")){
            isSecure = true;
          }
          else if(msg.equals("stopSecureTFAThread")){
            isSecure = true;
          }else if(msg.equals("restartNode")){
            isSecure = true;
          }else if(msg.equals("createuserkey")){
            isSecure = true;
          }else if(msg.equals("restrictprotocol")){
            isSecure = true;
          }else if(msg.equals("syncpatch")){
            isSecure = true;
          }else if(msg.equals("sendselfuninstalltohost")){
            isSecure = true;
          }else if(msg.equals("printreceivers")){
            isSecure = true;
          }else if(msg.equals("printconfig")){
		    isSecure = true;
		  }else if(msg.equals("printrepository")){
		    isSecure = true;
		  }else if(msg.equals("changerepositorydir")){
		    isSecure = true;
          }else if(msg.equals("changerepositorysize")){
		    isSecure = true;
          }else if(msg.equals("blackout")){
            isSecure = true;
          }else if((msg.equals("addtfauser")) && (Properties.envType != null && Properties.envType.equals("ATP"))){
            isSecure = true;
          }
        
        return isSecure;
      }
      private void createTFARAction(String action_name){

        // For each receiver group, stores a tfar_<group>_<action> Action locally and broadcasts
        // storeaction so peers store the same. Example: group g1, action updatereceivers and host
        // n1 give the name tfar_g1_updatereceivers and the string
        // n1~action_name=tfar_g1_updatereceivers~run_mode=Receiver~action_args=tfar_g1_updatereceivers_n1.
        // If the groups cannot be read, nothing is stored.
        List<String> arg_set = new ArrayList<String>();
        //Get local node
        String hostname =  (new Host()).getHostname();
        hostname = hostname.trim();
        try{
          //Group wise actions
          arg_set = TFAReceiver.getGroups();
        } catch(DatabaseException dbe){
          TFACLogger.logger.error(dbe.toString());
        }
          
        Iterator<String> arg_it = arg_set.iterator();

        while (arg_it.hasNext()) {
          String curArg = arg_it.next();
          
            String actionArgument = "tfar_" + curArg.trim() + "_" + action_name.trim();

            String action_string = hostname + "~action_name=" + actionArgument + "~run_mode=Receiver~action_args=" + actionArgument + "_" + hostname;

            Action action = new Action(actionArgument, hostname, "Receiver", action_string);
            action.store();
            TFACLogger.logger.info("storing action " + actionArgument);
            String action_mesg = hostname + ":storeaction:" + action_string;
            BroadcastMessage bc = new BroadcastMessage(action_mesg);
            bc.broadcast();
        }
        
      }
      

      private void sendMapToKafka(Map<String, String> map)
      {
        // The map keys NODENAME, FILENAME, MSG, FILETYPE, FIRSTTIME, LASTTIME, LASTMODIFIED and
        // FILESIZE fill the matching send arguments; the numeric arguments are fixed.
        SendToKafka.send(map.get("NODENAME"), map.get("FILENAME"), map.get("MSG"), 0l, 0l, 1l, 1l, null
            , map.get("FILETYPE"), map.get("FIRSTTIME"), map.get("LASTTIME"), map.get("LASTMODIFIED")
            , map.get("FILESIZE"));
      }
      
      private void waitUntilActionComplete() {
        // Polls up to 25 times, two seconds apart (about 50 seconds in all), while requested tfar_
        // actions remain, and returns at the first empty poll. After an interrupt the flag is
        // restored, so later sleeps throw at once and the remaining polls run without delay.
        int count = 0;
        
        while(count < 25) {
          List requestedActions = Action.getAction("tfar_", "REQUESTED", true);
          if(requestedActions.size() > 0) {
            try {
              count++;
              //sleep for 2 seconds
              Thread.sleep(2000);
            } catch(InterruptedException ie) {
              Thread.currentThread().interrupt();
            }
          } else {
            break;
          }
       }
        TFACLogger.logger.info("waitUntilActionComplete: done");
      }
}
