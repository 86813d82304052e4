/*
 * Runs one tfactl request in offline mode, with Global.offlineMode set, inside a short-lived JVM.
 * main joins the command-line words into one request string, checks that the caller may run TFA
 * from the given home, screens the string for invalid characters and passes it to offlineRun.
 * offlineRun splits the request into host, command and arguments and picks exactly one branch by
 * testing substrings in a fixed order. That branch either prints results to standard output,
 * stores an Action, starts a worker thread or runs an external tfactl or perl process. Every
 * request then runs an ActionHandler thread to completion, and main prints the returned status
 * word last.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexManager;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.xml.FileTypePatternXMLReader;
import oracle.tfa.common.HsJvmHeapDumper;

import org.apache.lucene.index.IndexNotFoundException;

public class OfflineMessageHandler {

    /**
     * Splitting regex for request fields: a colon counts as a separator only when no backslash
     * follows it. In "node:adddirectory:C:\dirs.txt" the colon in "C:\" therefore stays inside the
     * last field.
     */
    private static String TFAARGSEP = ":(?!\\\\)";

    /**
     * Parses one "hostname:command:arguments" request and runs the first branch whose test
     * matches. The tests are mostly input.contains on the whole request, so their order decides
     * which branch wins. The returned word ("DONE", "SUCCESS", "FAIL", "Bye", a manager's status
     * or an empty string) is printed by main after all stdout output.
     */
    private static String offlineRun(String input){

        // input format = hostname":"action name":"action arguments

        String result = "";

        // Autoflush is on, so each println reaches the calling tfactl process at once rather than
        // at exit.
        PrintWriter stdout = new PrintWriter(System.out, true);

        boolean gotAction = false;

        TFACLogger.logger.info("Received: Message " + input + " at Server");
        TFACLogger.logger.error("Received: Message " + input + " at Server");

        String hostname = null;
        String command = null;
        String arguments = null;

        // Local host name, used later to prefix indexSearch output.
        String usHostname = new Host().getHostname().trim();

        // The request is split only on colons not followed by a backslash (see TFAARGSEP), so
        // Windows-style paths survive inside a field.
        String[] tfaInputs = input.split(TFAARGSEP);

        if (tfaInputs.length > 0){
            hostname = tfaInputs[0];
        }

        if (tfaInputs.length > 1){
            // Only the command is trimmed. The command-based branches below (command.equals /
            // command.contains) rely on it being non-null, so the request needs at least two
            // fields for them.
            command = tfaInputs[1].trim();
        }

        if (tfaInputs.length > 2){
            arguments = tfaInputs[2];
        }

        if (tfaInputs.length > 3){
            // With four or more fields, arguments becomes everything after the command and its
            // colon instead of just the third field. For "h:cmd:a:b", indexOf("cmd") is 2, plus 3
            // plus 1 gives 6, so arguments is "a:b".
            arguments = input.substring(input.indexOf(tfaInputs[1])+tfaInputs[1].length()+1);
        }

        TFACLogger.logger.info("Host : " + hostname + " Name : " + command + " Args : " + arguments);

        // A liveness probe: the caller only looks for the "CheckOK" line.
        if (input.contains("checkTFAMain")){
            stdout.println("CheckOK");
            gotAction = true;
            result = "DONE";
        } else if (input.contains("checkTFAStatus")) { // checkTFAStatus commands
            String hostName_s = new Host().getHostname().trim();
            String tfaBuildID = Properties.getTFABuildID();
            // Status line with "!"-separated fields: CheckOK, host, "-", OFFLINE, version, build
            // id, COMPLETED. The literal OFFLINE tells the caller this answer came from offline
            // mode.
            stdout.println("CheckOK" + "!" + hostName_s + "!-!OFFLINE!" + Properties.tfaVersion + "!" + tfaBuildID + "!" + "COMPLETED");
            gotAction = true;
            result = "DONE";
        } else if (input.contains("Bye")){
            result = "Bye";
            gotAction = true;
        } else if(input.contains("checkversion")){
            stdout.println("TFA Version: " + Properties.tfaVersion);
            gotAction = true;
            result = "DONE";
        } else if(input.contains("runinventory")) {
            // runinventory is not run here; it is stored as an Action from "tfactl" for this host,
            // with the raw argument string.
            TFACLogger.logger.error("Storing: " + command + ":" + hostname + ":" + arguments);
            (new Action(command, hostname, "tfactl", arguments)).store();
            gotAction = true;
            result = "SUCCESS";
        } else if (input.contains("recreatefileentitiesinbdb")){
            TFACLogger.logger.error("Inside recreatefileentitiesinbdb");
            CreateFileEntitiesFromXml cf;
            // Rebuilds the file entities from the inventory XML file and stores each one again,
            // printing its details as it goes.
            cf = new CreateFileEntitiesFromXml (Properties.inventoryXMLFile);
            gotAction = true;
            result = "SUCCESS";
            for(FileEntity file : cf.getFileEntities()){
                TFACLogger.logger.error("Storing file entity : " + file.getFileName());
                file.printFileDetails();
                file.store();
            }
        }
        else if(input.contains("printlocationofrepository")) {
            stdout.println(RepositoryManager.getInstance().getDirectory());
            gotAction = true;
            result = "DONE";
        } else if(input.contains("runodscan")) {
            (new Action(command, hostname, "tfactl", arguments)).store();
            gotAction = true;
            result = "SUCCESS";
        } else if(command.equals("getcollectionlogid")) {
            Utilities util = new Utilities();
            String logid = util.getCollectionLogId();
            stdout.println("LOG_ID=" + logid);
            stdout.println("DONE");
            gotAction = true;
          } else if(input.contains("printconfig")) {
            // Arguments are "~"-separated key=value pairs such as "name=foo~x=y". Each pair must
            // contain "=", or indexing [1] throws. Only the "name" value is passed on, and it is
            // null when absent.
            String tfaargs[] = arguments.split("~");
            Map<String, String> argmap = new HashMap<String, String>();
            for(int i=0; i < tfaargs.length; i++){
              argmap.put(tfaargs[i].split("=")[0].trim(), tfaargs[i].split("=")[1].trim());
            }
            ConfigManager.printConfig(stdout,argmap.get("name"));
            gotAction = true;
            result = "DONE";
          }
          else if (input.contains("syncdb")) {
            TFACLogger.logger.error("Syncing files to Oracle DB");
            FileEntity.dumpFilestoOracle();
            TFACLogger.logger.error("Done syncing files to Oracle DB");
            gotAction = true;
            result = "SUCCESS";
          }
          else if (input.contains("checkdbexistence")) {
            // Prints a yes/no line, then DONE. gotAction and result are left untouched, so the
            // returned word is empty.
            if(checkDbExistence(arguments)) {
                stdout.println("DB EXISTS");
            } else {
                stdout.println("DB DOES NOT EXIST");
            }
            stdout.println("DONE");
          }
          else if (input.contains("searchusingtnt")) {

              Boolean update = true;

              File inventoryFile = new File(Properties.inventoryXMLFile);

                if(inventoryFile.exists()) {
                    Long lInvModified = new Long(inventoryFile.lastModified());
                    TFACLogger.logger.debug("Checking if we need to create conf file, last mod " + lInvModified);
                    // propfilets.bin holds the inventory file's lastModified value from the last
                    // time the tnt properties were generated.
                    String propFileTsPath = Properties.extDir + File.separator + "tnt" + File.separator + "conf" + File.separator + "propfilets.bin";
                    File propetiesFileTS = new File(propFileTsPath);
                    FileInputStream streamFIS = null;
                    BufferedReader in = null;
                    try {
                        if(propetiesFileTS.exists()) {
                            streamFIS = new FileInputStream(propFileTsPath);
                            in = new BufferedReader(new InputStreamReader(streamFIS));
                            String lastRunLine = in.readLine();
                            Long lastRunTs = new Long(Long.parseLong(lastRunLine));
                            TFACLogger.logger.debug("last run time " + lastRunTs);
                            // When the stored timestamp equals the inventory's current one, the
                            // properties are current and regeneration is skipped. A missing or
                            // unparsable timestamp file leaves update true.
                            if(lInvModified.equals(lastRunTs)) {
                                update = false;
                            }
                        }
                    } catch (Exception e) {
                        TFACLogger.logger.error("OfflineMessageHandler : Exception in searchusingtnt");
                    } finally{
                        try{
                            if(null != streamFIS)
                                streamFIS.close();
                            if(null != in)
                                in.close();
                        } catch (IOException exc) {
                            TFACLogger.logger.error("OfflineMessageHandler : Exception in searchusingtnt while closing resources: " + exc.getMessage());
                            exc.printStackTrace();
                        }
                    }
                    if(update) {
                        BufferedReader readerClear = null;
                        try {
                            // The new timestamp is written before createtntprop runs. A later
                            // request with the same inventory timestamp therefore skips
                            // regeneration whether or not this command succeeds.
                            BufferedWriter out = new BufferedWriter(new FileWriter(propFileTsPath));
                            out.write(lInvModified.longValue()+"");
                            out.close();

                            // The timezone is quoted because it may contain spaces.
                            // Runtime.exec(String) splits on whitespace, so no other token here
                            // may contain one.
                            String command_ = Properties.tfactl + " createtntprop " + Properties.inventoryXMLFile + " \"" + Properties.timezone + "\"";
                            TFACLogger.logger.debug("Trying to execute command : " + command_);

                            Runtime rt = Runtime.getRuntime();
                            Process pr = rt.exec(command_);
                            readerClear = new BufferedReader(new InputStreamReader(pr.getInputStream()));

                            String lineClear = null;
                            // The child's output is read to the end, which also waits until the
                            // child closes its stdout. The lines are only logged.
                            while ( (lineClear = readerClear.readLine()) != null) {
                                TFACLogger.logger.debug("TNT Configuration" + lineClear);
                            }
                            TFACLogger.logger.debug("Successfully updated TNT Configuration in TFA ");
                        } catch (Exception e) {
                            TFACLogger.logger.error("OfflineMessageHandler : Exception in searchusingtnt");
                        } finally{
                            try{
                                if(null != readerClear)
                                    readerClear.close();
                            } catch (IOException exc) {
                                TFACLogger.logger.error("OfflineMessageHandler : Exception in searchusingtnt while closing resources: " + exc.getMessage());
                            }
                        }
                    }

                    String tntDir = Properties.extDir + File.separator + "tnt" + File.separator + "bin" + File.separator + "tnt";
                    // The -1 limit keeps trailing empty fields, so "a~b~c~~~~0~" still gives 8
                    // entries. Fewer than 8 fields makes the access to index 7 throw.
                    String[] tntinput = arguments.split("~", -1);
                    ArrayList<String> command_ = new ArrayList<String>();
                    command_.add("perl");
                    command_.add(tntDir);
                    // Field 7 is a host filter. Field 6 equal to "1" adds -e, field 0 gives -p and
                    // field 3 gives -t.
                    String hosts = tntinput[7].trim();

                    if(tntinput[6].trim().equals("1")) {
                        command_.add("-e");
                    }
                    if(!tntinput[0].trim().equals("")) {
                        command_.add("-p");
                        command_.add(tntinput[0].trim());
                    }
                    if(!tntinput[3].trim().equals("")) {
                        command_.add("-t");
                        command_.add(tntinput[3].trim());
                    }

                    boolean files = false;

                    // Field 4 names a file, or a directory when field 5 is empty. A non-empty
                    // field 5 turns it into "-s file -l field5"; otherwise it becomes "-d field4".
                    if(!tntinput[4].trim().equals("")) {
                        files = true;
                        if(!tntinput[5].trim().equals("")) {
                            command_.add("-s");
                            command_.add(tntinput[4].trim());
                            command_.add("-l");
                            command_.add(tntinput[5].trim());
                        } else {
                            command_.add("-d");
                            command_.add(tntinput[4].trim());
                        }
                    }
                    // Field 2 is always a trailing positional argument. Field 1 follows only when
                    // no file or directory was given. For "a~b~c~~~~0~" the command is "perl tnt
                    // -p a c b".
                    command_.add(tntinput[2].trim());
                    if(!files) {
                        command_.add(tntinput[1].trim());
                    }

                    String hn = new Host().getHostname().trim();
                    // The search runs only when the host filter is empty or contains this host's
                    // name as a substring. Otherwise nothing is printed before DONE.
                    if(hosts.equals("") || hosts.indexOf(hn) >= 0) {
                    // Passing an array to exec keeps each field as one argument, even with spaces.
                    String[] cmdarr = command_.toArray(new String[command_.size()]);
                    try {
                        Runtime rt = Runtime.getRuntime();
                        Process pr = rt.exec(cmdarr);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(pr.getInputStream()));

                        String line = null;
                        while ( (line = reader.readLine()) != null) {
                            // The script's output is relayed line by line to the caller.
                            stdout.println(line);
                        }
                        reader.close();
                    } catch (Exception e) {
                        TFACLogger.logger.error("OfflineMessageHandler : Exception in searchusingtnt");
                    }
                    }
                } else {
                    stdout.println("ERROR: Can not run analyze command now as first inventory is not yet finished.");
                    stdout.println("Check status of inventory using tfactl print status command.");
                }
                // DONE is printed on every path through this branch, including the
                // inventory-missing and filtered-host cases, but result stays empty.
                stdout.println("DONE");
                gotAction = true;
            } else if (input.contains("startdiagcollection")) {
            (new Action(command, hostname, "tfactl", arguments)).store();
            gotAction = true;
            result = "SUCCESS";
        } else if (input.contains("addclouddirectory")) {
            // Arguments are "listFile:owner". The list file has one directory per line, and each
            // directory is added with the given owner and the fixed "exclusions" value.
            String actionArgs = arguments.trim();
              TFACLogger.logger.debug("ActionArgs for add directory: " + actionArgs);
              String[] directories = actionArgs.split(TFAARGSEP);
              String fileName = directories[0].trim();
              String fileOwner = directories[1].trim();
              String dir = null;
              String exclusions = "exclusions";

              String srcHome  = System.getenv("SRCHOME");
              boolean isADE = Properties.isTFAOnADE();
              // The SRCHOME-based handling applies only when TFA runs on ADE and SRCHOME is set
              // and non-empty.
              if (null == srcHome || 0 == srcHome.length()) isADE = false;

                 BufferedReader adirreader = null;
              try {
                    // The canonical SRCHOME is computed once and compared as a prefix against each
                    // listed directory.
                    String canonicalSrcHome = isADE ? (new File(srcHome).getCanonicalPath()) : "nullSRCHOME";
                    TFACLogger.logger.debug("srcHome : " + canonicalSrcHome + " , isADE : " + isADE);
                    adirreader = new BufferedReader(new FileReader(fileName)); int iCnt = 0;
                    while (  (dir = adirreader.readLine()) != null  ) {
                      String addclouddirectory_Status = null;
                      // Directories under SRCHOME are registered with ORACLE_SID as both database
                      // and instance and with an RDBMS alert-log component. All other directories
                      // get empty database and instance values.
                      if (isADE && dir.trim().startsWith(canonicalSrcHome)) {
                          String oracleSID = System.getenv("ORACLE_SID");
                          TFACLogger.logger.debug("ORACLE_SID : " + oracleSID);
                      List alertLogs = new ArrayList();
                      alertLogs.add("RDBMS");
                      addclouddirectory_Status = TFADirectoryManager.addDirectory(dir.trim(),oracleSID,oracleSID,alertLogs,(java.util.List)null,"",(java.util.List)null,false,fileOwner,exclusions,false);
                      } else
                      addclouddirectory_Status = TFADirectoryManager.addDirectory(dir.trim(), "", "", (java.util.List)null, (java.util.List)null,"", (java.util.List)null, false, fileOwner, exclusions,false);
                      TFACLogger.logger.debug("AddCloudDir : " + dir.trim() + " , Status : " + addclouddirectory_Status);
                      // A running count is printed after each directory, whether or not
                      // addDirectory reported success.
                      stdout.println("COUNT : "+ (++iCnt) );
                 }
               }
               catch(FileNotFoundException fnfd) { TFACLogger.logger.info("addclouddirectory: Dir file not found " + fileName); }
              catch(java.lang.NullPointerException npe) { TFACLogger.logger.info("addclouddirectory: SRCHOME is null, no directories added."); }
              catch(Exception excc){ TFACLogger.logger.info("addclouddirectory: Failed to add directory " + dir); excc.printStackTrace();}
              finally{
                try{    if (null != adirreader) adirreader.close(); }
                catch (IOException exc) { TFACLogger.logger.error("OfflineMessageHandler : Exception in addclouddirectory while closing resources: " + exc.getMessage());  }
              }
             // SUCCESS is returned even when the list file is missing or a directory failed. Those
             // cases are only logged.
             gotAction = true; result = "SUCCESS";
          } else if (command.contains("modifydirectorypermission")) {
            String actionArgs = arguments.trim();

              // Fields are "file:list:user:recursive:nodes". Only the first two are required, and
              // a recursive flag of exactly "1" turns recursion on.
              String[] args = actionArgs.split(TFAARGSEP);
              String fileName = args[0].trim();
              String commaseparatedfilest = args[1].trim();
              String newuser = null;
              boolean recursive = false;
              String nodelist = "";
            String exclusions = "";
              if(args.length > 2) {
                  newuser = args[2].trim();
                  // An empty user field is treated as no new user (null).
                  if(newuser.equals("")) {
                      newuser = null;
                  }
              }
              if((args.length > 3)&&(args[3].trim().equals("1"))) recursive = true;
              if((args.length > 4)) nodelist = args[4].trim();

              TFACLogger.logger.debug("Inside Offline MessageHandler :" +fileName + " " + commaseparatedfilest + " " + newuser + " " + recursive + "nodelist: " + nodelist);
              // The manager's status string is printed directly, and the returned result stays
              // empty.
              stdout.println(TFADirectoryManager.modifyDirectoryPermission(fileName, commaseparatedfilest, newuser, recursive));
              gotAction = true;
          } else if (input.contains("adddirectory")) {
            String actionArgs = arguments.trim();
              TFACLogger.logger.debug("actionArgs for add directory: " + actionArgs);
              // The first field is the file, and later fields are options: "-i value" for include,
              // "-d value" for the new directory and "-r list" for a comma-separated component
              // list. A repeated option keeps the last value.
              String[] directories = actionArgs.split(TFAARGSEP);
              String fileName = directories[0];
              String newDir = "";
              String include = "";
              String dirs = "";
            String exclusions = "exclusions";
              boolean recursive = false;

              for(int i=1; i<directories.length; i++) {
                  if(directories[i].trim().startsWith("-i")) {
                      include = directories[i].trim().replaceFirst("-i ", "").trim();
                  } else if(directories[i].trim().startsWith("-d")) {
                      newDir = directories[i].trim().replaceFirst("-d ", "").trim();
                  } else if(directories[i].trim().startsWith("-r")) {
                      dirs = directories[i].trim().replaceFirst("-r ", "").trim();
                  }
              }
              java.util.List alertLogs = new ArrayList();
              java.util.List ons = new ArrayList();
              if(!dirs.equals("")) {
                  String[] splitDirs = dirs.split(",");
                  if(splitDirs != null && splitDirs.length > 0) {
                      for(String s : splitDirs) {
                          if(!s.equals("")) {
                              // An entry with "%" goes whole into ons, and its part before the
                              // first "%" goes into alertLogs. For "-r RDBMS%orcl,CRS" this gives
                              // ons [RDBMS%orcl] and alertLogs [RDBMS, CRS].
                              if(s.contains("%")) {
                                  ons.add(s);
                                  String[] sSplit = s.split("%");
                                  if(sSplit != null && sSplit.length > 0) {
                                      alertLogs.add(sSplit[0]);
                                  }
                              } else {
                                  alertLogs.add(s.trim());
                              }
                          }
                      }
                  }
              }
              TFACLogger.logger.error("In Offline Message Handler : " + newDir + " " + include + " " + alertLogs);
              try {
                  // The result is the addDirectory status, added as owner "root" and never
                  // recursively. On IOException it stays empty.
                  result = TFADirectoryManager.addDirectory(fileName, newDir, include, alertLogs, ons, "", null, false , "root", exclusions,recursive);
              } catch (IOException e) {
              }
            gotAction = true;
          }
          else if (command.contains("addDiscDirs")) {
             // Rediscovery runs in a background thread that is not joined, so DONE is printed
             // before it finishes.
             new Thread(new RediscoveryThread("readonly"),"ReDisReadDirThread").start();
             stdout.println("DONE");
            gotAction = true;
          } else if (input.contains("checkdirectory")){
            TFADirectoryManager.checkDirectory(hostname, arguments);
            gotAction = true;
            result = "SUCCESS";
          }
          else if (input.contains("donecheckingdirectory")){
            TFADirectoryManager.doneChecking(hostname, arguments);
            gotAction = true;
            result = "SUCCESS";
          } else if (input.contains("donebuildingremotezip")){
            String[] sarr = input.split(TFAARGSEP);
            // Fields 2 and 3 of the raw request are rejoined with a colon to form the stored
            // Action's arguments. The request needs at least four fields, and any further fields
            // are dropped.
            String argz = sarr[2] + ":" +  sarr[3];
            (new Action(command, hostname, "tfactl", argz)).store();
            gotAction = true;
            result = "SUCCESS";
        } else if(input.contains("completeddiagcollection")) {
            TFACLogger.logger.error("Inside completeddiagcollection " + arguments);
            (new Thread(new DiagCollectionTransfer(hostname, arguments),"DiagCollectionTransferThread")).start();
            gotAction = true;
            result = "SUCCESS";
        } else if(command.equals("searchInventory")) {
            arguments = arguments.trim();
            String[] actionArgs = arguments.split("_TFAARGSEP_");
            HashMap map = new HashMap();
            for(int i=0; i < actionArgs.length; i++){
              if(actionArgs[i].contains("fpat")){
                  map.put("filelike", actionArgs[i].split("=")[1]);
              }else if(actionArgs[i].contains("dpat")){
                  map.put("dirlike", actionArgs[i].split("=")[1]);
              }else if(actionArgs[i].contains("ftype")){
                  map.put("file_type", actionArgs[i].split("=")[1]);
              }else if(actionArgs[i].contains("database")){
                  map.put("database", actionArgs[i].split("=")[1]);
              }else if(actionArgs[i].contains("instance")){
                  map.put("instance", actionArgs[i].split("=")[1]);
              }else if(actionArgs[i].contains("component")){
                  map.put("component", actionArgs[i].split("=")[1]);
              }else if(actionArgs[i].contains("itime")){
                  map.put("itime", actionArgs[i].split("=")[1]);
              }else if(actionArgs[i].contains("stime")){
                  map.put("starttime", actionArgs[i].split("=")[1]);
              }else if(actionArgs[i].contains("etime")){
                  map.put("endtime", actionArgs[i].split("=")[1]);
              }
            }
            // The collected filters are handed to the file store, which prints the matching files
            // before DONE. gotAction is not set, so the returned result stays empty.
            FileEntity.getFilesFromStore(stdout,map);
            stdout.println("DONE");
        } else if (command.equals("indexSearch")) {
            Object diagCollectThreadObj;
              TFACLogger.logger.info("Request to search Logs and bring back events");
              TFACLogger.logger.info("Starting OD Scanner in Offline MessageHandler");
              // An OD scan is started so that recent log events get indexed before the search.
              diagCollectThreadObj = new TFAScanningMainRT("OD");
              ((TFAScanningMainRT)diagCollectThreadObj).start();
              try {
                  ((TFAScanningMainRT)diagCollectThreadObj).join(60*1000);
              } catch (InterruptedException e) {
                  TFACLogger.logger.debug("Caught Interrupted Exception Waiting for OD Scan");
              }
              // Committing and closing the shared index writer makes newly indexed documents
              // visible to the searcher below.
              if(IndexGlobals.dataIndexer != null){
                  IndexGlobals.dataIndexer.commit();
                  IndexGlobals.dataIndexer.closeIndexWriter();
              }
              arguments = arguments.trim();
              String[] tfaargs = arguments.split("_TFAARGSEP_");
              // Four fixed entries come first, and tfaargs[1..] fill positions 4 onward;
              // tfaargs[0] is not passed. With 3 tokens the array length is 6 and tokens 1 and 2
              // land at 4 and 5.
              String[] tfainput = new String[(tfaargs.length+3)];
              tfainput[0] = "-tfahome";
              tfainput[1] = Properties.tfaHome;
              tfainput[2] = "-indexloc";
              tfainput[3] = Properties.outputDir + File.separator + "index";
              for(int i=1; i < tfaargs.length; i++){
                tfainput[3+i] = tfaargs[i];
              }
            TFACLogger.logger.debug("Inside MessageHandler : indexSearch : ARGS: " + arguments);
              String result_ = TFAIndexSearcher.indexSearch(tfainput);
              TFACLogger.logger.debug("Inside MessageHandler : indexSearch : RESULT: " + result_);
              // The result is prefixed with this host's name and "_TFAOPSEP_" so the caller can
              // tell which node produced it.
              stdout.println(usHostname + "_TFAOPSEP_" + result_);
              stdout.println("DONE");
              gotAction = true;
        } else if (command.equals("indexMetadata")) {
            String arguments_ = arguments.trim();
            String[] tfaargs = arguments_.split("_TFAARGSEP_");
            String result_ = null;
            try
            {
                // The first token picks the query: "showdatatypes" lists data types, and
                // "showfields" lists fields for the data type in the second token.
                if(tfaargs[0].contains("showdatatypes")) {
                    TFACLogger.logger.debug("Inside MessageHandler : indexQuery : ARGS: " + arguments_);
                    result_ = TFAIndexManager.getDataTypes(Properties.tfaHome);
                    TFACLogger.logger.debug("Inside MessageHandler : indexQuery : RESULT: " + result_);
                    stdout.println(result_);
                    stdout.println("DONE");
                }
                else if(tfaargs[0].contains("showfields")) {
                    TFACLogger.logger.debug("Inside MessageHandler : indexQuery : ARGS: " + arguments_);
                    String indexLoc = Properties.outputDir + File.separator + "index";
                    TFAIndexSearcher searcher = new TFAIndexSearcher(Properties.tfaHome, indexLoc);
                    String datatype = tfaargs[1];
                    result_ = searcher.getFieldsForDatatype(datatype);
                    TFACLogger.logger.debug("Inside MessageHandler : indexQuery : RESULT: " + result_);
                    stdout.println(result_);
                    stdout.println("DONE");
                }
            }catch(IndexNotFoundException inf)
            {
              inf.printStackTrace();
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
            }
            gotAction = true;
          }
          else if(input.contains("removedirectory")){
            result = TFADirectoryManager.removeDirectory(arguments, null,false);
            gotAction = true;
          } else if(input.contains("settracelevel")){
            // The argument must be an integer, or parseInt throws out of this method. Setting a
            // level also turns tracing on.
            Global.setTraceLevel(Integer.parseInt(arguments.trim()));
            Global.setTracingOn();
            gotAction = true;
            result = "SUCCESS";
          }
          else if(input.contains("settracingon")){
            Global.setTracingOn();
            gotAction = true;
            result = "SUCCESS";
          }
          else if(input.contains("settracingoff")){
            Global.setTracingOff();
            gotAction = true;
            result = "SUCCESS";
          } else if(input.contains("changerepository")){
            String actionArgs = arguments.trim();
              TFACLogger.logger.error("actionArgs for change repository : " + actionArgs);
              // Arguments are "directory size", separated by a space. A non-numeric size throws
              // NumberFormatException, which nothing in this method catches.
              String[] changeargs = actionArgs.split(" ");
              String repostr = changeargs[0].trim();
              long repoSize = Long.parseLong(changeargs[1].trim());
              RepositoryManager.getInstance().changeRepository(repostr, repoSize);
                TFACLogger.logger.error("Changing Repository Directory to " + repostr + " repoSize " + Long.toString(repoSize));
                stdout.println("SUCCESS");
              gotAction = true;
              result = "SUCCESS";
          }else if(input.contains("printrepository")) {
            RepositoryManager.getInstance().printRepository(stdout);
            gotAction = true;
            result = "DONE";
          }
          else if(input.contains("hostsync")){
            TFAHostManager.addHostOnly(arguments, "blah", "blah", "/blah");
            gotAction = true;
            result = "SUCCESS";
          }
          else if(input.contains("ziptracesfordates")){
            TFACLogger.logger.error("We got into ziptracesfordates");
            (new Action(command, hostname, "tfactl", arguments)).store();
            gotAction = true;
            result = "SUCCESS";
          } else if(input.contains("addhost")){
            result = TFAHostManager.addHost(arguments, "blah", "blah", "/blah");
            gotAction = true;
          }
          else if (input.contains("addcluster")) {
            // Accepted with SUCCESS without doing any work.
            gotAction = true;
            result = "SUCCESS";
          }
          else if(input.contains("printmaxsizeofrepository")) {
            stdout.println(RepositoryManager.getInstance().getMaxSizeMegabytes());
            gotAction = true;
            result = "DONE";
          }
          else if(input.contains("printactions")) {
            Action.printAll(stdout, null);
            gotAction = true;
            result = "DONE";
          }
          else if(input.contains("printcollections")) {
            result = CollectionManager.printCollections(stdout);
            gotAction = true;
          }
          else if(input.contains("showactionmonitor")) {
            Action.printAll(stdout, null);
            gotAction = true;
            result = "DONE";
          }
          else if(input.contains("printhosts")) {
            TFACLogger.logger.error("Print Hosts Requested");
            String hostNm = new Host().getHostname().trim();
            stdout.println("Host Name : " + hostNm);
            gotAction = true;
            result = "DONE";
          }
          else if(input.contains("printstartups")) {
            TFACLogger.logger.error("Print Startups Requested");
            InstanceStartup.printAll(stdout);
            gotAction = true;
            result = "DONE";
          }
          else if(input.contains("printshutdowns")) {
            TFACLogger.logger.error("Print Shutdowns Requested");
            InstanceShutdown.printAll(stdout);
            gotAction = true;
            result = "DONE";
          }
          else if(input.contains("printparameters")) {
            TFACLogger.logger.error("Print Parameters Requested");
            DatabaseParameter.printAll(stdout);
            gotAction = true;
            result = "DONE";
          }
          else if(input.contains("checkrepositoryisopen")) {
            if (RepositoryManager.getInstance().isRepositoryOpen())
            {
              stdout.println("Repository is open");
            }
            else {
              stdout.println("Repository is full and closed");
            }
            gotAction = true;
            result = "DONE";
          }
          else if(input.contains("printerrors")) {
            TFACLogger.logger.error("Print Errors Requested");
            DatabaseGeneralError.printAll(stdout);
            gotAction = true;
            result = "DONE";
          }
          else if(input.contains("printclustereviction")) {
            TFACLogger.logger.error("Print Cluster Evictions Requested");
            AlertClusterEviction.printAll(stdout);
            stdout.println("DONE");
            gotAction = true;
          }
          else if(input.contains("printclusterreconfig")) {
            TFACLogger.logger.error("Print Cluster Reconfigurations Requested");
            AlertClusterReconfiguration.printAll(stdout);
            stdout.println("DONE");
            gotAction = true;
          }
          else if(input.contains("printgenericevent")) {
            TFACLogger.logger.error("Print Generic Events Requested");
            Generic.printAll(stdout);
            stdout.println("DONE");
            gotAction = true;
          }
          else if(input.contains("printinventory") && !input.contains("printinventorymerge")) {
            TFACLogger.logger.error("Print Inventory Requested");
            TFAInventoryManager.printInventory(stdout);
            gotAction = true;
            result = "DONE";
          }
          else if(input.contains("printinventorymerge")) {
            TFACLogger.logger.error("Print Inventory For Merge Requested");
            TFAInventoryManager.printInvFilesForMerge(stdout, arguments);
            gotAction = true;
            result = "DONE";
          }
          else if(input.contains("printdirectories")) {
            try {
                // An IOException is swallowed, and DONE is still returned.
                TFADirectoryManager.dumpDirectoriesinOffline(stdout);
            } catch (IOException e) {
            }
            gotAction = true;
            result = "DONE";
          }
          else if(input.contains("printinvrunstat")) {
            InventoryRun.print(stdout);
            gotAction = true;
            result = "DONE";
          }
          else if (input.contains("validatefiletypepattern")){
            String fileType = FileTypePatternXMLReader.testFileType();
            // testFileType returns an empty string when every pattern is valid; otherwise it
            // returns the first failing file type.
            if(fileType.equals("")){
                stdout.println("Valid FileTypePatternXML");
            } else {
                stdout.println("Invalid FileTypePatternXML. Please check FileType : " + fileType);
            }
            stdout.println("DONE");
            gotAction = true;
          }
          else if (input.contains("getsubcompvalues")) {
            TFACLogger.logger.error("getsubcompvalues: " + arguments);
            // print, not println: the returned values are printed as they are, followed by the
            // DONE line.
            stdout.print(ComponentEntityManager.getSubCompValues(arguments.trim()));
            stdout.println("DONE");
            gotAction = true;
          }
          else if (input.contains("stop TFAMain")) {
          }
        else if (input.contains("parseevents")) {
            Object diagCollectThreadObj;
          String command_ = Properties.tfactl + " parseevents ";
            TFACLogger.logger.debug("Trying to execute command : " + command_);

            Runtime rt = Runtime.getRuntime();
          try {
            // Runs "tfactl parseevents" and logs its output. Reading to end of stream keeps this
            // branch waiting until the child closes its stdout.
            diagCollectThreadObj = rt.exec(command_);

              BufferedReader reader = new BufferedReader(new InputStreamReader(((Process)diagCollectThreadObj).getInputStream()));

              String line = null;
              while ( (line = reader.readLine()) != null) {
                  TFACLogger.logger.debug("Parser Output : " + line);
              }

              TFACLogger.logger.debug("Successfully updated events in TFA ");
          } catch (Exception e) {
             TFACLogger.logger.error("NonRootMessageHandler : Exception in parseevents");
          }
          stdout.println("DONE");
          gotAction = true;
        }
        else if(!gotAction) {
            TFACLogger.logger.error("Unknown Offline Action received");
            TFACLogger.logger.error(input);
            result = "FAIL";
        }

        // An ActionHandler thread is started and joined after every request, whatever branch ran,
        // so this method returns only after that thread ends. An exception here is printed, and
        // the branch's result is still returned.
        Thread t;
        try {
            t = new Thread(new ActionHandler(), "ActionHandlerThread");
            t.start();
            t.join();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        TFACLogger.logger.error("Closing and Exiting");
        return result;
    }

    /**
     * Takes the database name before the first colon and compares it with the database of every
     * directory mapping. Only its all-lowercase and all-uppercase forms are tried: "orcl" matches
     * a stored "ORCL", but not a stored "Orcl".
     */
    private static boolean checkDbExistence(String arguments) {
        String dbName = arguments.trim().split(":")[0];
        TFACLogger.logger.debug("Checking for existence of database : " + dbName);

        boolean result = false;

        Vector directories = DirectoryMappings.getInstance().getDirectories();
        Iterator it = directories.iterator();

        // The set removes duplicates across mappings that share a database.
        Set database = new HashSet();

        while(it.hasNext()){
            DirectoryMappingType dir = (DirectoryMappingType)it.next();
            database.add(dir.database);
        }
        if(database.contains(dbName.toLowerCase()) || database.contains(dbName.toUpperCase())) {
            result = true;
        }
        TFACLogger.logger.debug("Database exists : " + result);
        return result;
    }

    /**
     * Entry point of the offline tfactl path. It takes the request words and a "-tfaHome dir" pair
     * and prints the branch output followed by the status word.
     */
    public static void main(String[] cmdLineArgs){

        String action = "";
        String args = "";
        String usname = "";

        Thread.currentThread().setName("OfflineMessageHandler");

        usname = System.getProperty("user.name");
        String tfahome = "";

       // With no arguments, a built-in runinventory request and home directory are used.
       if (cmdLineArgs.length == 0) {
                    cmdLineArgs = new String [3];
                    cmdLineArgs[0] = "mynode:runinventory:";
                    cmdLineArgs[1] = "-"+"tfaHome";
                    cmdLineArgs[2] = "C:/tfa_home/";

       }


        for(int i=0;i < cmdLineArgs.length;i++) {

          // The word after "-tfaHome" is taken as the home and skipped. All other words are joined
          // with single spaces, with a trailing space, so ["n:printhosts:", "-tfaHome", "/t"]
          // gives "n:printhosts: ". A trailing "-tfaHome" with no value throws.
          if(cmdLineArgs[i].contains("-tfaHome")) {
            tfahome = cmdLineArgs[i+1];
            i++;

          } else {
            args = args + cmdLineArgs[i] + " ";
          }
        }

        try {
              // Offline mode is set before Properties is loaded.
              Global.offlineMode = true;
              Properties.getInstance(tfahome);
              HsJvmHeapDumper.installDumper();
            // The caller may run TFA when a ".<user>" key file exists in the home, the build id
            // file is readable or tfamlRun is set.
            String keyLoc = tfahome + File.separator + "." + usname;
            String buildId = Properties.internalDir + File.separator + ".buildid";
            if (new File(keyLoc).exists() || new File(buildId).canRead() || Properties.tfamlRun ) {
                  TFACLogger.logger.debug("Offline run input: " + args);
                  TFACLogger.logger.error(args);
                  // Requests containing characters rejected by Security are never parsed and print
                  // FAIL.
                  if(Security.hasInValidChars(args)){
                      TFACLogger.logger.error("Invalid characters found in argument passed");
                      args = "FAIL";
                  } else {
                      args = offlineRun(args);
                  }
                  System.out.println(args);
            } else {
                System.out.println(usname + " does not have keys to run TFA from " + tfahome);
            }
        }catch( ExceptionInInitializerError eiie ) {
            System.out.println(usname + " does not have keys to run TFA from " + tfahome);
        }
    }
  }
