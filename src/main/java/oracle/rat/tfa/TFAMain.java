/*
 * Starts and supervises a long-running service process. It takes an exclusive lock on a file in
 * the data directory so that only one instance runs, loads properties from the home directory
 * given as the first argument, writes its PID and logs host, build, OS and Java details. It then
 * starts the worker threads that the node type, run mode and Global switches call for. After
 * startup it polls the status file every two seconds: a first line of 'stop', or an invalid
 * database environment, makes it stop the threads in a fixed order, wait on the ones that must end
 * first, close the indexer and leave the loop. Any other exception stops the threads on a
 * best-effort path instead. Both paths, and an immediate exit when the status file already says
 * 'stop' at launch, end by writing 'stopped' to the status file and releasing the lock.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AdrIncident;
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
import oracle.rat.tfa.entity.Profile;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexBackupThread;
import oracle.rat.tfa.index.TFAIndexPurgeThread;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.receiver.RClientsDiskQuotaMonitor;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.ProtectWrite;
import oracle.rat.tfa.util.BogusException;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RetryUploadThread;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TFASignalHandler;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * Holds only static state. main runs on the launching thread and stays in its polling loop until
 * shutdown, while the threads it starts are kept in locals and in Global so both shutdown paths
 * can reach them.
 */
public class TFAMain
{

  /**
   * Lock file in the data directory whose channel lock marks a running instance; unlockFile
   * deletes it after the lock is released.
   */
  private static File           lockFile = null;
  /**
   * Channel opened on the lock file. It must stay open for as long as the lock is held, because
   * closing a channel releases every lock taken through it.
   */
  private static FileChannel    channel  = null;
  /**
   * Null until tryLock succeeds and again after unlockFile, so a repeated unlockFile call does
   * nothing.
   */
  private static FileLock       lock     = null;

  public TFAMain()
  {
  }

  /**
   * Expects the home directory as the first argument, optionally followed by a properties file and
   * a scan file list; with no arguments a fixed Windows-style home is used.
   */
  public static void main(String as[])
  {
    BufferedReader bufferedreader = null;
    try
    {
      // Home directory, which in the default case ends with a separator; every later path comes
      // from the Properties loaded with it.
      String s = "";
      if(as.length == 0)
        s = "C:" + File.separator + "tfa_home" + File.separator;
      else
        s = as[0];
      Thread.currentThread().setName("TFAMain");
      // Must run before any other Properties field is read, because dataDir, internalDir,
      // statusFileName and the rest are filled from this home.
      Properties properties = Properties.getInstance(s);
      HsJvmHeapDumper.installDumper();
      // Lock path is <dataDir>/.tfa.lock, so it depends on the Properties just loaded.
      lockFile = new File(Properties.dataDir + File.separator +".tfa.lock");
      
      // Opening in read-write mode creates the lock file if it is absent; only the channel is
      // kept.
      channel = new RandomAccessFile(lockFile, "rw").getChannel();
      // tryLock does not wait. It returns null when another process holds the lock, and throws
      // OverlappingFileLockException if this JVM already holds an overlapping lock, which the
      // outer catch then prints.
      lock = channel.tryLock();
      
      if (lock == null)
      {
        // System.exit skips every finally block below, so the channel is closed here first; the
        // lock file is left in place for the running instance.
        channel.close();
        channel = null;        
        TFACLogger.alertlogger.fatal("Failed to Start TFA, Only one instance of TFA can run in service mode!");
        System.exit(1);
      }  
      
      // If the first getInstance call returns null, getInstance is called once more. When an
      // instance exists but its environment is invalid, its connections are closed and reopened
      // before any worker uses the store.
      if (null == DbManager.getInstance())
        DbManager.getInstance();
      else
        if (!DbManager.getInstance().isEnvironmentValid())
        {
          DbManager.getInstance().closeConnections();
          DbManager.getInstance().openConnections();
        }

      // Used for host registration, for the inventory run lookup keyed by hostname, and by later
      // code; the log lines below build fresh Host objects instead.
      Host host = new Host();
      // Every worker is declared here, outside the inner try, so both the polling loop's shutdown
      // sequence and the exception handler can test and stop whichever ones were started; any
      // still null was never started.
      ConnectionAcceptor conaccept = null;
      ClusterEventViewer clusterEventViewer = null;
      NonRootConnectionAcceptor nonRootConnAccept = null;
      PrivateConnAcceptor privateConnAccept = null;
      InstanceMonitor instanceMon = null;
      TFAScanningMainRT scanner = null;
      Thread inventoryThread = null;
      TFAInventoryManager inventoryManager = null;
      ActionHandler actionHandler = null;
      PeriodicChecker periodicChecker = null;
      RepositoryChecker rchek = null;
      AddNodesThread addNodesThread = null;
      Global.pollingThread = null;
      ODAChecker odaChecker = null;
      Thread exaVMChecker = null;
      TFAPurgeManager tfaPurgeManager = null;
      TFALogMonitorThread tfaLogMonitor = null;
      TFALuceneQueueMonitorThread tfaLuceneQueueMonitor = null;
      TFADbUtlPurgeThread dbutlPurger = null;
      TFADbUtlThread dbutlThread = null;
      TFADbUtlScoreThread dbUtlScoreThread = null;
      TFAMonitor tfamon = null;
      CellDiscoveryThread cellDiscovery = null;
      RClientsDiskQuotaMonitor rClientQuotaMon = null;
      ReceiverConnectionAcceptorSSL receiverAcceptor = null;
      TFAIndexPurgeThread indexPurgeThread = null;
      TFAMasterNodePollingThread masterNodePollingThread = null;
      TFAInventoryDirectoryMonitor inventoryDirMon = null;
      TFAPluginMonitor pluginMon = null;
      TFAIndexBackupThread tfaIndexBackupThread = null;
      
      String ProcessID = null;
      try {
        
        String jvm = ManagementFactory.getRuntimeMXBean().getName();
        TFACLogger.alertlogger.info("JVM Name : " + jvm);
        // On common JVMs the runtime bean name has the form pid@hostname, so the part before '@'
        // is taken. If this throws, ProcessID stays null and the text 'null' is written to the pid
        // file.
        ProcessID = String.valueOf(jvm.split("@")[0]);
        
      } catch (Exception e) {
        e.printStackTrace();
      }
      
      TFACLogger.alertlogger.info("PID of TFAMain : " + ProcessID);
      BufferedWriter bufferedwriter = null;
      try
      {
        // Overwrites .pidfile in the internal directory with the PID and a newline; a write
        // failure is printed and startup continues.
        bufferedwriter = new BufferedWriter(new FileWriter(Properties.internalDir + File.separator + ".pidfile"));
        bufferedwriter.write(ProcessID + "\n");
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      finally
      {
        // close sits outside the catch, so an IOException while flushing propagates to the outer
        // catch and ends main before any worker thread starts.
        if (null != bufferedwriter)
          bufferedwriter.close();
      }
        
      // Each detail is written to both the alert log and the main log.
      TFACLogger.alertlogger.info("Hostname : " + new Host().getHostname().trim());
      TFACLogger.logger.info("Hostname : " + new Host().getHostname().trim());

      TFACLogger.alertlogger.info("Host IP : " + new Host().getPublicIp().trim());
      TFACLogger.logger.info("Host IP : " + new Host().getPublicIp().trim());

      TFACLogger.alertlogger.info("TFAMain Version : " + Properties.tfaVersion);
      TFACLogger.alertlogger.info("TFA Build ID : " + Properties.getTFABuildID());
      TFACLogger.alertlogger.info("TFA Build Label : " + Properties.buildLabel);
      TFACLogger.logger.info("TFA Version : " + Properties.tfaVersion);
      TFACLogger.logger.info("TFA Build ID : " + Properties.getTFABuildID());
      TFACLogger.logger.info("TFA Build Label : " + Properties.buildLabel);

      TFACLogger.alertlogger.info("OS Name : " + Properties.platform);
      TFACLogger.alertlogger.info("OS Version : " + (System.getProperty("os.version")));
      TFACLogger.alertlogger.info("OS Architecture : " + System.getProperty("os.arch"));
      TFACLogger.logger.info("OS Name : " + Properties.platform);
      TFACLogger.logger.info("OS Version : " + (System.getProperty("os.version")));
      TFACLogger.logger.info("OS Architecture : " + System.getProperty("os.arch"));
      
      TFACLogger.alertlogger.info("Java Version : " + System.getProperty("java.version"));
      TFACLogger.alertlogger.info("Java Vendor : " + System.getProperty("java.vendor"));
      TFACLogger.alertlogger.info("Java Home : " + System.getProperty("java.home"));
      TFACLogger.logger.info("Java Version : " + System.getProperty("java.version"));
      TFACLogger.logger.info("Java Vendor : " + System.getProperty("java.vendor"));
      TFACLogger.logger.info("Java Home : " + System.getProperty("java.home"));
    
      TFACLogger.alertlogger.info("TFAMain Starting : " + Utilities.getDateTime());

      // Registers this host with the home directory before any worker thread exists.
      TFAHostManager.registerHost(host, s);

      // With two arguments, the second replaces the properties file. With three, the third also
      // sets the scan file list. One argument, or more than three, keeps the values Properties
      // loaded from the home.
      if(as.length == 2)
      {
        TFACLogger.logger.debug("In the args 2 section");
        String s4 = as[1];
        TFACLogger.logger.debug("Dir File Full: " + s4);
        properties.setTfaPropertiesFile(s4);
        TFACLogger.logger.debug("File List: " + Properties.scanFileListXml);
      }
      if(as.length == 3)
      {
        TFACLogger.logger.debug("In the args 3 section");
        String s2 = as[1];
        TFACLogger.logger.debug("Dir File Full: " + s2);
        String s3 = as[2];
        properties.setTfaPropertiesFile(s2);
        Properties.setScanFileListXml(s3);
        TFACLogger.logger.debug("File List: " + Properties.scanFileListXml);
      }
      try
      {
        // The first line of the status file is read before anything starts. An empty file gives a
        // null line, so trim throws NullPointerException and control goes to the general exception
        // handler.
        bufferedreader = new BufferedReader(new FileReader(Properties.statusFileName));
        bufferedreader.mark(1000);
        String s1 = bufferedreader.readLine();
        // BogusException only signals that a stop was already requested. Its handler returns at
        // once, but the finally still writes 'stopped' and releases the lock.
        if(s1.trim().equalsIgnoreCase("stop"))
          throw new BogusException();
        bufferedreader.close();
        bufferedreader = null;
        // Signal handlers for TERM, ALRM and INT are installed only after the stop check, so an
        // instance that exits at once never registers them.
        TFASignalHandler.install("TERM");
        TFASignalHandler.install("ALRM");
        TFASignalHandler.install("INT");        
        TFACLogger.logger.error("Starting the Connection Acceptor thread...");
        conaccept = new ConnectionAcceptor();
        conaccept.setName("ConnectionAcceptor");
        conaccept.start();
        TFACLogger.logger.error("Starting the Non Root Connection Acceptor thread...");
        nonRootConnAccept = new NonRootConnectionAcceptor();
        nonRootConnAccept.setName("NonRootConnectionAcceptor");
        nonRootConnAccept.start();
        
        // Clean up index directories if any
        String s1_temp = "";
        // For each of profile, runtime and cache, deletes outputDir/<type>index and its _t twin;
        // for 'cache' that is cacheindex and cacheindex_t.
        for(String s_index : new String[]{"profile","runtime","cache"})
        {
          s1_temp = Properties.outputDir + File.separator + s_index + "index";
          // The single & evaluates both deletes even when the first returns false; the success
          // line is logged only when both return true.
          if(Utilities.deleteDirectory(s1_temp) & Utilities.deleteDirectory(s1_temp + "_t"))
            TFACLogger.logger.info("TFAMain index type " + s_index + " cleaned successfully.");
        }

        // Set the Indexer
        s1_temp = Properties.outputDir + File.separator + "index";
        // The shared indexer is rooted at outputDir/index, which the cleanup above does not touch,
        // so that directory survives a restart.
        TFAIndexer.setInstance(Properties.tfaHome, s1_temp);
          
        TFACLogger.logger.error("Starting the TFAMonitor thread...");
        tfamon = new TFAMonitor();
        tfamon.start();

        RGlobal.tfaHome = Properties.tfaHome;
        TFACLogger.logger.info("Reading tfa_directories.txt...");
        // Hands each DIAGDEST line of the directories file to TFADirectoryManager; the RGlobal
        // home is set just before.
        readDirectoriesFile();
        TFACLogger.logger.info("Done reading tfa_directories.txt in TFAMain");
        
        String crsHome = Properties.crsHome;

        boolean blnStartClusterEventViewer = false;

        InventoryRunDA inventoryRunTb = new InventoryRunDA();
        TFACLogger.logger.info("Checking if inventory run exists for this host already : " + inventoryRunTb.pIdx.get(host.getHostname()));
        // The record is looked up by hostname on the primary index pIdx; the same lookup is also
        // made once for the log line above.
        InventoryRun previousRun = inventoryRunTb.pIdx.get(host.getHostname()); 
        // On a first start on this host, a fresh record is created and stored.
        if (previousRun == null) {
          InventoryRun invRun = new InventoryRun(host.getHostname());          
          TFACLogger.logger.info("Creating new Inventory Run Record for this host");
          TFACLogger.logger.info("status of invRun object in TFAMain " + invRun.getStatus());
          invRun.store();
        }
        else {
          TFACLogger.logger.debug("Inventory Run already exists : " + previousRun.isRunning() + " " + previousRun.getStatus());
          // A run still marked as running cannot belong to this process, which has just started,
          // so it is recorded as FAILED with reason INTERRUPTED.
          if (previousRun.isRunning()) {
            TFACLogger.logger.info("Previously started Inventory Run is still RUNNING. Updating status as FAILED.");
            previousRun.setStatusFailed("INTERRUPTED");
            previousRun.store();
            TFACLogger.logger.debug("After update, status = " + previousRun.getStatus());
          }        
        }

        // The action handler starts before the incomplete actions further down are reset to
        // REQUESTED.
        actionHandler = new ActionHandler();
        actionHandler.setName("ActionHandler");
        actionHandler.start();
        
        // A null and an empty CRS home are treated alike. blnStartClusterEventViewer then stays
        // false, so the polling loop never tries to restart the viewer either.
        if(crsHome == null || ((crsHome != null) && (crsHome.length() == 0)))
        {
          TFACLogger.logger.info("No CRSHOME set, CHA event listener will not be started");
        }
        else
        {
          String diagMsgJar = crsHome + File.separator + "jlib" + File.separator + "cha-diag-msg.jar";
          File fDiagMsgJar = new File(diagMsgJar);
          // The viewer starts only when the jar under <crsHome>/jlib is readable. The flag set
          // here is what lets the polling loop restart the viewer if it dies.
          if(fDiagMsgJar.canRead())
          {
            TFACLogger.alertlogger.info("Found cha-diag-msg.jar in Grid Home, Will start CHA event listener");
            blnStartClusterEventViewer = true;
            clusterEventViewer = new ClusterEventViewer();
            clusterEventViewer.setName("ClusterEventViewerThread");
            clusterEventViewer.start();
          }
          else
            TFACLogger.alertlogger.info("Did not find cha-diag-msg.jar in Grid Home, CHA event listener not started");
        }
              
        // The repository checker, like the periodic checker and the add-nodes thread, is also
        // registered in Global; TFAMain keeps its own reference for shutdown.
        rchek = new RepositoryChecker();
        rchek.start();
        Global.setRepositoryCheckerThread(rchek);
        
        // Cell discovery runs only when Properties reports Exadata, and both shutdown paths stop
        // it.
        if (Properties.isExadata())
        {
          // Discover all the cells
          cellDiscovery = new CellDiscoveryThread();
          cellDiscovery.start();
        }

        // Node types ODADom0 and ExadataDom0 skip the periodic checker, the add-nodes thread and
        // the optional monitors; any other node type starts them.
        if (!Properties.getInstance().getNodeType().equals("ODADom0") && !Properties.getInstance().getNodeType().equals("ExadataDom0"))
        {
          periodicChecker = new PeriodicChecker();
          periodicChecker.start();
          Global.setPeriodicCheckerThread(periodicChecker);
          
          addNodesThread = new AddNodesThread();
          addNodesThread.setName("AddNodesThread");
          addNodesThread.start();
          Global.setAddNodesThread(addNodesThread);
          // In support mode none of the three optional monitors start, whatever their switches in
          // Global say.
          if (!Properties.isSupportMode)
          {
            // Each switch starts its thread and records both the thread and a running flag in
            // Global. The RT scanner is paired with an instance monitor and is given the
            // command-line arguments.
            if(Global.isRtScanOn())
            {
              instanceMon = new InstanceMonitor();
              instanceMon.start();
              TFACLogger.logger.debug("Starting RT Scanner in TFAMain");
              scanner = new TFAScanningMainRT(as);
              scanner.start();
              Global.setRtScanThread(scanner);
              Global.setRtScanRunning(true);
            }
            if(Global.isDiskUsageMonOn())
            {
              DiskUsageMonitor diskUsageMon = new DiskUsageMonitor();
              diskUsageMon.setName("DiskUsageMonitorThread");
              diskUsageMon.start();
              Global.setDiskUsageMonitor(diskUsageMon);
              Global.setDiskUsageMonRunning(true);
            }
            if(Global.isManageLogsAutoPurgeOn())
            {
              ManageLogsAutoPurge autoPurge = new ManageLogsAutoPurge();
              autoPurge.setName("ManageLogsAutoPurgeThread");
              autoPurge.start();
              Global.setManageLogsAutoPurge(autoPurge);
              Global.setManageLogsAutoPurgeRunning(true);
            }
          }
        }

        // PrivateConnAcceptor and ODAChecker are Runnables run on new named threads. Those Thread
        // objects are not kept, and neither shutdown path stops these two workers.
        if (Properties.getInstance().getNodeType().equals("ODADom0"))
        {
          TFACLogger.logger.error("Setting ODADom0");

          privateConnAccept = new PrivateConnAcceptor();
          new Thread( privateConnAccept, "PrivateConnAcceptor" ).start();
        
        }
        if (Properties.getInstance().getNodeType().equals("ODAVMGuest"))
        {
          odaChecker = new ODAChecker();
          new Thread( odaChecker, "ODAChecker" ).start();
        }
        
        // ExadataVMChecker is held as a plain Thread, which is why both shutdown paths cast it to
        // call stopThread.
        if (Properties.getInstance().getNodeType().equals("ExadataDom0"))
        {
          exaVMChecker = new ExadataVMChecker();
          exaVMChecker.start();
        }

        // Actions left incomplete by an earlier run are set back to REQUESTED and stored, one by
        // one; an empty list skips the loop.
        List actions = Action.getIncompleteActions();
        if(actions.size() > 0)
        {
          java.util.Iterator itr = actions.iterator();
          Action act = null;
          
          while(itr.hasNext())
          {
            act = (Action)itr.next();
            act.setActionStatus("REQUESTED");
            act.store();
          }
        }

        // Global.invalidateBDB requests a rebuild. When deleting every file entity succeeds, an
        // inventory run is started in the background as a runinventory action from tfactl on
        // localhost, and the derived event records are deleted while it runs.
        if(Global.invalidateBDB)
        {
          if(FileEntity.deleteAllFileEntities())
          {
            Action thisAction = new Action("runinventory", "localhost", "tfactl","");
            inventoryManager = new TFAInventoryManager(thisAction);
            // The manager and its thread are published in Global so other code can see the running
            // inventory.
            inventoryThread = new Thread(inventoryManager, "InventoryThread");
            Global.inventoryManagerThread = inventoryManager;
            Global.inventoryThread = inventoryThread;
            TFACLogger.logger.error("Inventory Thread starting on Host : " + new Host().getHostname());
            inventoryThread.start();
            
            // These deletions run concurrently with the inventory thread just started.
            InstanceStartup.deleteAllStartups();
            InstanceShutdown.deleteAllShutdowns();
            DatabaseParameter.deleteAllDatabaseParameters();
            DatabaseGeneralError.deleteAllDatabaseErrors();
            AlertClusterEviction.deleteAllClusterEvictions();
            AlertClusterReconfiguration.deleteAllClusterReconfigurartions();
            Generic.deleteAllGenerics();
            AdrIncident.deleteAllADRIncidents();
          } 
          // Cleared even when the file-entity delete fails, so this process does not retry.
          Global.invalidateBDB = false;
        }

        // The threads from here to the DbUtl purger start unconditionally, in this order, whatever
        // the node type or run mode.
        tfaPurgeManager = new TFAPurgeManager();
        tfaPurgeManager.start();

        tfaLogMonitor = new TFALogMonitorThread();
        tfaLogMonitor.start();
        
        tfaLuceneQueueMonitor = new TFALuceneQueueMonitorThread();
        tfaLuceneQueueMonitor.start();

        indexPurgeThread = new TFAIndexPurgeThread();
        indexPurgeThread.start(); // Start the index purge thread

        masterNodePollingThread = new TFAMasterNodePollingThread("MasterNode");
        masterNodePollingThread.start();		  
        
        dbutlThread = new TFADbUtlThread();
        dbutlThread.start();
        Global.setTFADbUtlThread(dbutlThread);
        // Only creates the ProtectWrite singleton here; the returned instance is not kept.
        ProtectWrite.getInstance();
        
        pluginMon = new TFAPluginMonitor("TFAExt");
        pluginMon.start();
        
        tfaIndexBackupThread = new TFAIndexBackupThread();
        tfaIndexBackupThread.start();
        
        inventoryDirMon = new TFAInventoryDirectoryMonitor();
        inventoryDirMon.start();
        
        dbUtlScoreThread = new TFADbUtlScoreThread();
        dbUtlScoreThread.start();
        Global.setTFADbUtlScoreThread(dbUtlScoreThread);
        
        dbutlPurger = new TFADbUtlPurgeThread();
        dbutlPurger.start();
        Global.setTFADbUtlPurgeThread(dbutlPurger);
        
        String serverKeystore = Properties.dataDir + File.separator + "server.jks";
        String receiverKeystore = Properties.dataDir + File.separator + "receiver" + File.separator + "receiver.jks";
        File sKeyFile = new File(serverKeystore);
        File rKeyFile = new File(receiverKeystore);
        
        // SecureTFA runs when the server key store is missing, or in receiver mode when the
        // receiver key store is missing. For example, a collector that has server.jks never starts
        // it, even without receiver.jks.
        if (!sKeyFile.exists() || (!rKeyFile.exists() && Properties.getTFARunMode().equals("receiver")))
        {
          TFACLogger.logger.debug("Starting secureTFAThread");
          SecureTFA st = new SecureTFA();
          Global.secureTFAThread = st;
          st.start();
        }
        
        // This thread is referenced only by this local, so the normal shutdown path stops it but
        // the exception handler cannot reach it.
        RetryUploadThread rut = new RetryUploadThread();
        rut.start();

        // When ssl.properties exists in the internal directory, keys are created for the user.
        String sslPropFile = Properties.internalDir + File.separator + "ssl.properties";
        File sslFile = new File(sslPropFile);
        if (sslFile.exists())
        {
          TFAAccessManager.createKeysForUser();
        }

        // Because the ifs are nested, polling starts only in collector mode with a registered
        // receiver. The thread goes into Global.pollingThread, which was reset to null at the top
        // of main.
        if(Properties.getTFARunMode().equals("collector"))
        if(TFAReceiverManager.isReceiverRegistered())
        {
          TFAPollingThread pollingThread = new TFAPollingThread();
          Global.pollingThread = pollingThread;
          Global.pollingThread.start();
        }
        
        // In receiver mode the disk quota monitor starts first; the acceptor is then built and run
        // on its own named thread.
        if(Properties.getTFARunMode().equals("receiver"))
        {
          rClientQuotaMon = new RClientsDiskQuotaMonitor();
          rClientQuotaMon.start();   
          receiverAcceptor = new ReceiverConnectionAcceptorSSL();
          // The acceptor opens the receiver key store, which SecureTFA makes on a first start.
          if (Global.secureTFAThread != null)
            Global.secureTFAThread.join();
          new Thread(receiverAcceptor, "ReceiverConnectionAcceptorSSL").start();
        }
        // Debug-level profiles saved earlier are reapplied by running the tfactl.pl script in
        // child processes. exec does not wait, so this loop does not block on them.
        List profiles = DBGProfileAccessManager.getAllProfiles();

        long restartCheckCount = 0;
        Calendar cal = Calendar.getInstance();
        Profile curProfile = null;
        String curCommand = "";
        long diff = 0;
        String perlcmd = "";

        // If the configured perl executable does not exist, perlcmd stays empty and the command
        // starts with a space. exec splits on whitespace, so the script path then becomes the
        // program to run.
        if(new File(Properties.perlexe).exists())
        {
          perlcmd = Properties.perlexe;
        }

        for(int x=0; x < profiles.size(); x++)
        {
          curProfile = (Profile)profiles.get(x);
          TFACLogger.logger.debug(curProfile.getProfileName() + " " + curProfile.getTimeout());
          // A flag of 0 means the profile has an end time; any other value means it never expires,
          // and it is set without -timeout.
          if(curProfile.getInfiniteTimeoutFlag() == 0)
          {
            cal.setTime(new Date());
            // Remaining lifetime in whole seconds: a timeout ten minutes from now gives 600000 ms
            // / 1000 = 600 and the option '-timeout 600s'.
            diff = (curProfile.getTimeout().getTime() - cal.getTimeInMillis())/1000;
            
            if(diff > 0)
            {
              curCommand = perlcmd + " " + Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl.pl dbglevel -set " + curProfile.getProfileName() + " -timeout " + diff + "s";
            }
            else
            {
              // A profile whose time has passed (diff of 0 or less) is removed instead of being
              // set.
              DBGProfileAccessManager.removeTFAProfile(curProfile.getProfileName());
            }
          }
          else
          {
            curCommand = perlcmd + " " + Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl.pl dbglevel -set " + curProfile.getProfileName();
          }

          TFACLogger.logger.debug("FileHelper : Command : " + curCommand);

          try
          {
            TFACLogger.logger.debug("Setting the profile...");
            // The child's exit status is not checked, and an exec failure is only logged at debug
            // level, so one bad profile does not stop the others.
            java.lang.Runtime.getRuntime().exec(curCommand);
          }
          catch(Exception e)
          {
            TFACLogger.logger.debug("Perl command run failed...");
          }
        }
        // Runs until a stop is detected, checking once every two seconds.
        while(true)
        {
          // The status file is reopened on every pass, so a 'stop' written by another process is
          // seen on the next check.
          bufferedreader = new BufferedReader(new FileReader(Properties.statusFileName));
          String s5 = bufferedreader.readLine();
          bufferedreader.close();
          bufferedreader = null;
          // An invalid environment forces the same shutdown as a stop request, with an extra fatal
          // log line.
          if(s5.trim().equalsIgnoreCase("stop") || !DbManager.getInstance().isEnvironmentValid())
          {
            if(!DbManager.getInstance().isEnvironmentValid())
              TFACLogger.alertlogger.fatal("TFAMain: BDB environment is invalid, shutting down TFAMain and all TFA threads...");
            TFACLogger.alertlogger.info("Shutting down TFAMain and all TFA threads...");
            // Running actions are marked interrupted first, before the threads that process them
            // are told to stop.
            Action.setActionsInterrupted();
            scanner = Global.getRtScanThread();
            if(scanner != null)
              if (scanner.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping scanThread from TFAMain");
                scanner.stopRTScanner();
              }
            if(cellDiscovery != null)
              if (cellDiscovery.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping cellDiscoveryThread from TFAMain");
                cellDiscovery.stopThread();
              }
              if(instanceMon != null)
                if (instanceMon.isAlive())
                {
                    TFACLogger.alertlogger.info("Stopping instanceMonitor from TFAMain");
                    instanceMon.stopThread();
                }
            	    
            // The disk usage monitor and the auto purge thread were started without a surviving
            // local, so they are fetched back from Global.
            DiskUsageMonitor diskUsageMon = Global.getDiskUsageMonitor();
            if(diskUsageMon != null)
              if (diskUsageMon.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping diskUsageMonitor from TFAMain");
                diskUsageMon.stopThread();
              }
              
            ManageLogsAutoPurge autoPurge = Global.getManageLogsAutoPurge();
            if(autoPurge != null)
              if (autoPurge.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping ManageLogsAutoPurge from TFAMain");
                autoPurge.stopThread();
              }
            if(tfamon != null)
              if(tfamon.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping Monitor Thread from TFAMain");
                tfamon.stopThread();
              }
            if(actionHandler != null)
              if(actionHandler.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping ActionHandlerThread from TFAMain");
                actionHandler.stopThread();
              }
            if(clusterEventViewer != null)
              if(clusterEventViewer.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping ClusterEventViewerThread from TFAMain");
                clusterEventViewer.stopThread();
              }
            if(rut != null)
              if(rut.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping retryUploadThread from TFAMain");
                rut.stopThread();
              }
            // Polling is stopped only in collector mode, the only mode that starts it.
            if(Properties.getTFARunMode().equals("collector"))
              if(Global.pollingThread != null)
                if(Global.pollingThread.isAlive())
                {
                  TFACLogger.alertlogger.info("Stopping pollingThread Thread from TFAMain");
                  ((TFAPollingThread)Global.pollingThread).stopThread();
                }
            if(rchek != null)
              if(rchek.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping Repository Checker from TFAMain");
                rchek.stopThread();
              }
            if(periodicChecker != null)
              if(periodicChecker.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping Periodic Checker from TFAMain");
                periodicChecker.stopThread();
              }
            if(addNodesThread != null)
              if(addNodesThread.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping Add Nodes Thread from TFAMain");
                addNodesThread.stopThread();
              }
            //  OTHER THREADS
            if(exaVMChecker != null)
              if(exaVMChecker.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping Exa-VM Checker Thread from TFAMain");
                ((ExadataVMChecker)exaVMChecker).stopThread();
              }
            if(tfaPurgeManager != null)
              if(tfaPurgeManager.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping TFAPurge Manager Thread from TFAMain");
                tfaPurgeManager.stopThread();
              }
            if(tfaLogMonitor != null)
              if(tfaLogMonitor.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping TFA Log Monitor Thread from TFAMain");
                tfaLogMonitor.stopThread();
              }
            if(indexPurgeThread != null)
              if(indexPurgeThread.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping TFA Index Purge Monitor Thread from TFAMain");
                indexPurgeThread.stopThread();
              }
            if(masterNodePollingThread != null)
              if(masterNodePollingThread.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping TFA Master Node Polling Thread from TFAMain");
                masterNodePollingThread.stopThread();
              }
            if(dbutlThread != null)
              if(dbutlThread.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping TFADbUtlThread Thread from TFAMain");
                dbutlThread.stopThread();
              }
            if(tfaLuceneQueueMonitor != null)
              if(tfaLuceneQueueMonitor.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping TFALuceneQueueMonitorThread Thread from TFAMain");
                tfaLuceneQueueMonitor.stopThread();
              }
            if(pluginMon != null)
              if(pluginMon.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping TFA External Tools Plugin Monitor Thread from TFAMain");
                pluginMon.stopThread();
              }
            if(tfaIndexBackupThread != null)
              if(tfaIndexBackupThread.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping TFA Index backup Thread from TFAMain");
                tfaIndexBackupThread.stopThread();
              }
            if(inventoryDirMon != null)
              if(inventoryDirMon.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping TFA Inventory Directory Monitor Thread from TFAMain");
                inventoryDirMon.stopThread();
              }
            if(dbUtlScoreThread != null)
             if(dbUtlScoreThread.isAlive())
             {
               TFACLogger.alertlogger.info("Stopping TFADbUtlScoreThread Thread from TFAMain");
               dbUtlScoreThread.stopThread();
             }
            if(dbutlPurger != null) 
             if(dbutlPurger.isAlive())
             {
               TFACLogger.alertlogger.info("Stopping TFADbUtlPurgeThread Thread from TFAMain");
               dbutlPurger.stopThread();
             }
            // A critical events handler still waiting for more events would keep the process alive.
            if(Global.getTrimzipHandlerThread() != null)
              Global.getTrimzipHandlerThread().interrupt();
            // Close all the indexers
            if(!Global.queue_indexer_thread_hash.isEmpty())
            {
              // Indexer threads are keyed by index type; null entries and threads that are no
              // longer alive are skipped.
              for(String s_type : Global.queue_indexer_thread_hash.keySet())
                if(null != Global.queue_indexer_thread_hash.get(s_type))
                  if(Global.queue_indexer_thread_hash.get(s_type).isAlive())
                  {
                    TFACLogger.alertlogger.info("Stopping TFA Indexer Thread from TFAMain for Index Type: " + s_type);
                    Global.queue_indexer_thread_hash.get(s_type).stopThread();
                  }
            }
            if(null != rClientQuotaMon)
              if(rClientQuotaMon.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping R Clinets disk quota monitor thread from TFAMain");
                rClientQuotaMon.stopThread();
              }
            // The receiver acceptor is ended through terminate, without the liveness check used
            // for the others.
            if(null != receiverAcceptor)
              receiverAcceptor.terminate();
            SecureTFA st = Global.secureTFAThread;
            if(st != null)
              if(st.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping SecureTFA Thread from TFAMain");
                st.stopThread();
              }
            // The non-root acceptor is asked to stop here and again after the wait loop below.
            if(nonRootConnAccept != null)
              if(nonRootConnAccept.isAlive())
              {
                TFACLogger.alertlogger.info("Stopping NonRoot Connection Acceptor Thread from TFAMain");
                nonRootConnAccept.stopThread();
              }
            try
            {
              // Waits only on these six threads, resending each stop request once a second until
              // none is alive; cell discovery is also re-stopped inside, and the other threads are
              // asked once and not waited on.
              while((scanner != null && scanner.isAlive()) || 
                    (actionHandler != null && actionHandler.isAlive()) || 
                    (clusterEventViewer != null && clusterEventViewer.isAlive()) || 
                    (periodicChecker != null && periodicChecker.isAlive()) ||
                    (rchek != null && rchek.isAlive()) || 
                    (addNodesThread != null && addNodesThread.isAlive()) 
                )
              {
                if(scanner != null)
                  if(scanner.isAlive())
                  {
                    TFACLogger.alertlogger.info("Scan Thread still running");
                    scanner.stopRTScanner();
                  }
                if(actionHandler != null)
                  if(actionHandler.isAlive())
                  {
                    TFACLogger.alertlogger.info("Action Handler Thread still running");
                    actionHandler.stopThread();
                  }
                if(clusterEventViewer != null)
                  if(clusterEventViewer.isAlive())
                  {
                    TFACLogger.alertlogger.info("Event Viewer Thread still running");
                    clusterEventViewer.stopThread();
                  }
                if(periodicChecker != null)
                  if(periodicChecker.isAlive())
                  {
                    TFACLogger.alertlogger.info("Periodic Checker Thread still running");
                    periodicChecker.stopThread();
                  }
                if(rchek != null)
                  if(rchek.isAlive())
                  {
                    TFACLogger.alertlogger.info("Repository Checker Thread still running");
                    rchek.stopThread();
                  }
                if(addNodesThread != null)
                  if(addNodesThread.isAlive())
                  {
                    TFACLogger.alertlogger.info("Add Nodes Thread still running");
                    addNodesThread.stopThread();
                  }
                if(cellDiscovery != null)
                if(cellDiscovery.isAlive())
                {
                  TFACLogger.alertlogger.info("cellDiscoveryThread still running");
                  cellDiscovery.stopThread();
                }
                Thread.sleep(1000);
              }
              
              if(nonRootConnAccept != null)
                if(nonRootConnAccept.isAlive())
                {
                  TFACLogger.alertlogger.info("Stopping Non Root Connection Acceptor Thread from TFAMain");
                  nonRootConnAccept.stopThread();
                }
              
              // If the non-root acceptor is still alive after stopThread, it is interrupted every
              // 500 ms until isAlive turns false.
              while(nonRootConnAccept != null && nonRootConnAccept.isAlive())
              {
                if(nonRootConnAccept != null)              
                  if(nonRootConnAccept.isAlive())
                  {
                    TFACLogger.alertlogger.info("Interrupting Non Root Connection Acceptor Thread from TFAMain");
                    nonRootConnAccept.interrupt();   
                  }
                  Thread.sleep(500);
              }                            
              
              // The monitor thread and the main connection acceptor are stopped only after the
              // waited threads and the non-root acceptor have ended.
              if(tfamon != null)
                if(tfamon.isAlive())
                {
                  TFACLogger.alertlogger.info("Stopping Monitor Thread from TFAMain");
                  tfamon.stopThread();
                }
              
              if(conaccept != null)
                if(conaccept.isAlive())
                {
                  TFACLogger.alertlogger.info("Stopping Connection Acceptor Thread from TFAMain");
                  conaccept.stopThread();
                }
              
              // As with the non-root acceptor, the main acceptor is interrupted every 500 ms until
              // it is no longer alive.
              while(conaccept != null && conaccept.isAlive())
              {
                if(conaccept != null)                
                  if(conaccept.isAlive())
                  {
                    TFACLogger.alertlogger.info("Interrupting Connection Acceptor Thread from TFAMain");
                    conaccept.interrupt();
                  }
                Thread.sleep(500);
              }
              
              // The shared index writer is closed only after both connection acceptors have ended.
              if(IndexGlobals.dataIndexer != null)
              {
               TFACLogger.alertlogger.info("Closing Indexer from TFAMain");
               IndexGlobals.dataIndexer.closeIndexWriter();
              }
              
              // Leaves the polling loop; the finally then records 'stopped' and releases the lock.
              break;
            }
            catch (InterruptedException e)            
            {
              // An interrupt during these waits is printed and this pass is abandoned. The loop
              // then sleeps and, if the status file still reads 'stop', runs the whole sequence
              // again.
              e.printStackTrace();
            }            
          }
          Thread.sleep(2000);
          // The cluster event viewer is restarted only if it was started at launch and is now null
          // or dead.
          if(blnStartClusterEventViewer)
          {
            if(clusterEventViewer == null || !clusterEventViewer.isAlive())
            {
              TFACLogger.logger.debug("ClusterEventViewerThread Available but not running ");
              // Dead checks are counted and the restart happens once the count reaches 30. That is
              // the 31st dead check, about 62 seconds at one check every two seconds; the count
              // then goes back to 0.
              if(restartCheckCount == 30)
              {
                TFACLogger.alertlogger.info("Restarting ClusterEventViewerThread from TFAMain check Count " + restartCheckCount);
                clusterEventViewer = new ClusterEventViewer();
                clusterEventViewer.setName("ClusterEventViewerThread");
                clusterEventViewer.start();
                restartCheckCount = 0;
              }
              else
              {
                restartCheckCount++;
                TFACLogger.logger.debug("Cluster Event Thread check Count " + restartCheckCount);
              }
            }
          }
        }
      } 
      
      catch(BogusException bogusexception)
      {        
        // The stop flag was set before any worker started, so nothing needs stopping.
        TFACLogger.alertlogger.fatal("Entered code with Stop flag set - exitting immediately");
        return;
      } 
      
      catch(Exception exception)
      {    
        // Any other failure during startup or polling stops the workers on a best-effort path:
        // each live thread gets one stop or interrupt request, and nothing is waited on, unlike
        // the normal shutdown.
        exception.printStackTrace();        
        scanner = Global.getRtScanThread();
        if(scanner != null)
          if(scanner.isAlive())
          {
            TFACLogger.alertlogger.fatal("Interrupting Scan Thread due to caught Exception in Main TFAMain Block");
            scanner.stopRTScanner();
          }
        DiskUsageMonitor diskUsageMon = Global.getDiskUsageMonitor();
        if(diskUsageMon != null)
          if(diskUsageMon.isAlive())
          {
            TFACLogger.alertlogger.fatal("Stopping Disk Usage Monitor Thread due to caught Exception in Main TFAMain Block");
            diskUsageMon.stopThread();
          }
        
        ManageLogsAutoPurge autoPurge = Global.getManageLogsAutoPurge();
        if(autoPurge != null)
          if(autoPurge.isAlive())
          {
            TFACLogger.alertlogger.fatal("Stopping Manage Logs Auto Purge Thread due to caught Exception in Main TFAMain Block");
            autoPurge.stopThread();
          }      
        if(instanceMon != null)
          if(instanceMon.isAlive())
          {
            TFACLogger.alertlogger.fatal("Stopping Instance Thread due to caught Exception in Main TFAMain Block");
            instanceMon.stopThread();
          }
        if(actionHandler != null)
          if(actionHandler.isAlive())
          {
            TFACLogger.alertlogger.fatal("Stopping Action Handler Thread due to caught Exception in Main TFAMain Block");
            actionHandler.stopThread();
          }
        if(clusterEventViewer != null)
          if(clusterEventViewer.isAlive())
          {
            TFACLogger.alertlogger.fatal("Stopping Event Viewer Thread due to caught Exception in Main TFAMain Block");
            clusterEventViewer.stopThread();
          }
        if(periodicChecker != null)
          if(periodicChecker.isAlive())
          {
            TFACLogger.alertlogger.fatal("Stopping Periodic Checker Thread due to caught Exception in Main TFAMain Block");
            periodicChecker.stopThread();
          }
        if(cellDiscovery != null)
          if(cellDiscovery.isAlive())
          {
            TFACLogger.alertlogger.fatal("Stopping Cell Discovery Thread due to caught Exception in Main TFAMain Block");
            cellDiscovery.stopThread();
          }      
        if(rchek != null)
          if(rchek.isAlive())
          {
            TFACLogger.alertlogger.fatal("Stopping Repository Checker due to caught Exception in Main TFAMain Block");
            rchek.stopThread();
          }
        if(addNodesThread != null)
          if(addNodesThread.isAlive())
          {
            TFACLogger.alertlogger.fatal("Stopping Add Node Thread due to caught Exception in Main TFAMain Block");
            addNodesThread.stopThread();
          }
        if(tfaPurgeManager != null)
          if(tfaPurgeManager.isAlive())
          {
            TFACLogger.alertlogger.fatal("Stopping Purge Manager Thread due to caught Exception in Main TFAMain Block");
            tfaPurgeManager.stopThread();
          }
        if(tfaLogMonitor != null)
          if(tfaLogMonitor.isAlive())
          {
            TFACLogger.alertlogger.fatal("Stopping Log Monitor Thread due to caught Exception in Main TFAMain Block");
            tfaLogMonitor.stopThread();
          }
        if(indexPurgeThread != null)
          if(indexPurgeThread.isAlive())
          {
            TFACLogger.alertlogger.fatal("Stopping TFA Index Purge Monitor Thread due to caught Exception in Main TFAMain Block");
            indexPurgeThread.stopThread();
          }
        if(masterNodePollingThread != null)
          if(masterNodePollingThread.isAlive())
          {
            TFACLogger.alertlogger.fatal("Stopping TFA Master Node Polling Thread due to caught Exception in Main TFAMain Block");
            masterNodePollingThread.stopThread();
          }
        if(dbutlThread != null)
          if(dbutlThread.isAlive())
          {
            TFACLogger.alertlogger.fatal("Stopping TFADbUtlThread Thread due to caught Exception in Main TFAMain Block");
            dbutlThread.stopThread();
          }
        if(tfaLuceneQueueMonitor != null)
        if(tfaLuceneQueueMonitor.isAlive())
        {
          TFACLogger.alertlogger.info("Stopping TFALuceneQueueMonitorThread Thread due to caught Exception in Main TFAMain Block");
          tfaLuceneQueueMonitor.stopThread();
        }
        if(pluginMon != null)
          if(pluginMon.isAlive())
          {
            TFACLogger.alertlogger.fatal("Stopping TFA External Tools Plugin Monitor Thread due to caught Exception in Main TFAMain Block");
            pluginMon.stopThread();
          }
        if(tfaIndexBackupThread != null)
          if(tfaIndexBackupThread.isAlive())
          {
            TFACLogger.alertlogger.fatal("Stopping TFA Index Backup Thread due to caught Exception in Main TFAMain Block");
            tfaIndexBackupThread.stopThread();
          }        
        // Close all the indexers
        if(!Global.queue_indexer_thread_hash.isEmpty())
        {
          for(String s_type : Global.queue_indexer_thread_hash.keySet())
            if(null != Global.queue_indexer_thread_hash.get(s_type))
              if(Global.queue_indexer_thread_hash.get(s_type).isAlive())
              {
                TFACLogger.alertlogger.info("Stopping TFA Indexer Thread from TFAMain for Index Type: " + s_type + "due to caught Exception in Main TFAMain Block");
                Global.queue_indexer_thread_hash.get(s_type).stopThread();
              }
        }
        if(inventoryDirMon != null)
         if(inventoryDirMon.isAlive())
         {
           TFACLogger.alertlogger.fatal("Stopping TFA Inventory Directory Monitor Thread due to caught Exception in Main TFAMain Block");
           inventoryDirMon.stopThread();
         }
        
        if(dbUtlScoreThread != null)
         if(dbUtlScoreThread.isAlive())
         {
           TFACLogger.alertlogger.fatal("Stopping TFADbUtlScoreThread Thread due to caught Exception in Main TFAMain Block");
           dbUtlScoreThread.stopThread();
         }
        if(dbutlPurger != null) 
         if(dbutlPurger.isAlive())
         {
           TFACLogger.alertlogger.fatal("Stopping TFADbUtlPurgeThread Thread due to caught Exception in Main TFAMain Block");
           dbutlPurger.stopThread();
         }
        if(null != rClientQuotaMon)
          if(rClientQuotaMon.isAlive())
          {
            TFACLogger.alertlogger.fatal("Stopping R Clinets disk quota monitor thread due to caught Exception in TFAMain");
            rClientQuotaMon.stopThread();
          }
        if(null != receiverAcceptor)
          receiverAcceptor.terminate();
        
        // OTHER THREADS
        if(exaVMChecker != null)
          if(exaVMChecker.isAlive())
          {
            TFACLogger.alertlogger.fatal("Stopping Exa-VM Checker Thread due to caught Exception in Main TFAMain Block");
            ((ExadataVMChecker)exaVMChecker).stopThread();
          }
        
        SecureTFA st = Global.secureTFAThread;
        if(st != null)
          if(st.isAlive())
          {
            TFACLogger.alertlogger.fatal("Stopping SecureTFA Thread due to caught Exception in Main TFAMain Block");
            st.stopThread();
          }
        
        // Both acceptors are interrupted here rather than sent stopThread as in the normal path.
        if(nonRootConnAccept != null)
          if(nonRootConnAccept.isAlive())
          {
            TFACLogger.alertlogger.fatal("Interrupting Non Root Connection Acceptor Thread due to caught Exception in Main TFAMain Block");
            nonRootConnAccept.interrupt();             
          }
        if(tfamon != null)
          if(tfamon.isAlive())
          {
            TFACLogger.alertlogger.fatal("Stopping Monitor Thread due to caught Exception in Main TFAMain Block");
            tfamon.stopThread();
          }
        
        // Here the index writer is closed before the connection acceptor is interrupted, the
        // reverse of the normal path's order.
        if(IndexGlobals.dataIndexer != null)
        {
         TFACLogger.alertlogger.fatal("Closing Indexer from TFAMain Block");
         IndexGlobals.dataIndexer.closeIndexWriter();
        }
        
        if(conaccept != null)
          if(conaccept.isAlive())
          {
            TFACLogger.alertlogger.fatal("Interrupting ConnAccept Thread due to caught Exception in Main TFAMain Block");
            conaccept.interrupt();        
          }
        // Polling is stopped without the collector-mode check used in the normal path; a null
        // Global.pollingThread skips it.
        if(Global.pollingThread != null)
          if(Global.pollingThread.isAlive())
          {
            TFACLogger.alertlogger.fatal("Stopping Polling Thread due to caught Exception in Main TFAMain Block");
            ((TFAPollingThread)Global.pollingThread).stopThread();
          }
      } 
      finally 
      { 
        // Runs after a normal shutdown, after the immediate-stop return and after the exception
        // path alike.
        if(bufferedreader != null)
        {
          try
          {
            bufferedreader.close();
          } catch(IOException ebufferedreader)
          {
            TFACLogger.alertlogger.fatal("failed to close inputstream");
          }          
        }
        try
        {
          // Overwrites the status file with 'stopped' and a newline. The startup check matches
          // only 'stop', so the next launch is not blocked by this value.
          BufferedWriter bufferedwriter1 = new BufferedWriter(new FileWriter(Properties.statusFileName));
          bufferedwriter1.write("stopped");
          bufferedwriter1.newLine();
          bufferedwriter1.close();
        }
        catch(IOException ioexception)
        {          
          ioexception.printStackTrace();
        }
        TFACLogger.alertlogger.info("TFAMain: Completed : " + Utilities.getDateTime());
        try
        {
          // A five-second pause before the lock is released. The release sits in the inner
          // finally, so it runs even if the sleep is interrupted.
          Thread.sleep(5000);
        } 
        catch (InterruptedException e1)
        {
          e1.printStackTrace();
        }finally
        {
          unlockFile();
        }
      }
    } catch(IOException ioexception)
    {
      // Failures before the inner try land here, for example opening the lock file or closing the
      // pid file; no worker thread has started at that point and unlockFile is not called.
      ioexception.printStackTrace();
    } catch(Exception exception)
    {
      exception.printStackTrace();
    } finally
    {
      try
      {
        // After unlockFile the channel is already closed, and closing it again has no effect. On
        // the early-failure paths this close is what drops the lock, while the lock file stays on
        // disk.
        if (null != channel)
          channel.close();
        
        if (null != bufferedreader)
          bufferedreader.close();
        
      } catch(IOException e)
      {
        TFACLogger.logger.error("TFAMain : Exception while closing resources: " + e.getMessage());
      }
    }
  }

  /**
   * Reads Properties.tfaDirectoriesFile line by line and passes lines containing DIAGDEST to
   * TFADirectoryManager; all other lines are only logged. A missing or unreadable file is printed,
   * and no directory is added.
   */
  private static void readDirectoriesFile()
  { 
    BufferedReader bufferedreader = null;
    try {
      TFACLogger.alertlogger.info("Reading Directories from File: " + Properties.tfaDirectoriesFile);
      bufferedreader = new BufferedReader(new FileReader(Properties.tfaDirectoriesFile));
      String line = null;
      while ((line = bufferedreader.readLine()) != null)
      {
        TFACLogger.alertlogger.info("Considering directory " + line);
        // contains, not startsWith, so the marker may appear anywhere in the line.
        if (line.contains("DIAGDEST"))
        {
          // Skip directories that end with diag/rdbms
          if (line.endsWith("diag" + File.separator + "rdbms"))
          {
            TFACLogger.alertlogger.info("Not Adding Directory : " + line);
            continue;
          }
          // The whole line, marker included, is handed over; parsing it is left to
          // TFADirectoryManager.
          TFADirectoryManager.addFromFileLine(line);
        }
      }
    } catch (IOException ioexception) {
      ioexception.printStackTrace();
    }
    finally
    {
      try
      {
        if (null != bufferedreader)
          bufferedreader.close();
        
      } catch(IOException e)
      {
        TFACLogger.logger.error("TFAMain : Exception in readDirectoriesFile while closing resources: " + e.getMessage());
      }
    }
  }
  
    /**
     * Releases the lock, closes its channel and deletes the lock file, in that order, so the file
     * is removed only after the lock is gone. Clearing lock makes later calls do nothing; an
     * IOException from release or close is printed, leaves lock set and keeps the file.
     */
    private static void unlockFile()
  {
    try
    {
      if (lock != null)
      {
        lock.release();
        channel.close();
        lockFile.delete();
        lock = null;
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    }
  
    /**
     * Thread whose run releases the instance lock through unlockFile; as a Thread subclass it can
     * be passed to Runtime.addShutdownHook.
     */
    private static class ShutdownHook extends Thread
    {
      public void run()
      {
        unlockFile();
      }
    }
}
