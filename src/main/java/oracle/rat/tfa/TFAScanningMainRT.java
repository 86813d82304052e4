/*
 * Runs a real-time scan by supervising a growable pool of DriverClassMT tailing threads, one per
 * instance key. run loads the shared search strings and date matcher, can wait for an instance to
 * be known, and sets up the indexer. It then starts tails through addNewTailingThreads and polls
 * every 5 seconds until no tail is alive. addNewTailingThreads reads the scan-file records twice:
 * first to pick the newest rdbms file per short name, then to start tails and collect records to
 * delete. stopRTScanner and addNewTailingThreads lock this instance, and run waits on the same
 * monitor.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import oracle.rat.tfa.analysis.DriverClassMT;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

public class TFAScanningMainRT extends Thread {

	/**
	 * Set by stopRTScanner or by an interrupt of run; while true, each pass of run's loop asks
	 * every non-null slot to interrupt its scan.
	 */
	private boolean stopThreads = false;
	/** Set once run() has decided to end: tails added later would have no supervisor to stop them. */
	private boolean finished = false;
	/**
	 * Only the exact value "RT" makes isRT true; the flag is also handed to each DriverClassMT.
	 */
	private String RTFlag = "RT";
	private boolean isRT   = false;
	/**
	 * Capacity of RTThreads: 5 at the start of run, plus 5 each time every slot holds a live
	 * thread.
	 */
	private Integer numthreads;
	/**
	 * Slots are reused, so a null or dead entry is overwritten by the next new tail.
	 */
	private Thread[] RTThreads;
	private Vector<SearchString> allSearchStrings;
	private MatchDates dateMatcher;


	public TFAScanningMainRT()
	{
		HsJvmHeapDumper.installDumper(this);
		
	}
	
	public TFAScanningMainRT (String RTFlag ) {
		
		this.RTFlag = RTFlag;
		HsJvmHeapDumper.installDumper(this);
		
		TFACLogger.scanlogger.info("RT SCAN: Received RTFlag: "+this.RTFlag);
		
	}
	
	public TFAScanningMainRT (String[] args)
	{
		
		HsJvmHeapDumper.installDumper(this);
		
	}
	
	/**
	 * Copies the existing references into a bigger array whose extra slots are null; newSize must
	 * be at least origThread.length or arraycopy throws IndexOutOfBoundsException.
	 */
	private Thread[] expandThreads(Thread[] origThread, int newSize) {
		   
		Thread[] newThread = new Thread[newSize];
		System.arraycopy(origThread, 0, newThread, 0, origThread.length);
		return newThread; 

	}
	
	public void run()
	{
		
		// contentEquals is case-sensitive, so "rt" leaves isRT false, which skips the instance
		// wait and the running-instance check.
		isRT = RTFlag.contentEquals("RT") ? true : false;
		
		numthreads=5;
		// RTThreads must exist before addNewTailingThreads, which searches it for a free slot.
		RTThreads= new Thread[(numthreads).intValue()];
		
		TFACLogger.scanlogger.debug("RT SCAN: Loading All Seach Strings");
		
		allSearchStrings = AllSearchStrings.getInstance().getSearchStrings();
		// The shared searcher in IndexGlobals is loaded only when no earlier code has loaded it.
		if (IndexGlobals.ssSearcher == null) IndexGlobals.loadSearchStrings();
		
		TFACLogger.scanlogger.debug("RT SCAN: Completed Loading All Seach Strings");

		dateMatcher = MatchDates.getInstance();
		
		try 
		{
			
			TFACLogger.scanlogger.info("RT scanner start - "+Utilities.getDateTime());
			
			//Wait until at least one instance is known
			if( isRT ){
			// Polls every 3 seconds until stopRTScanner is called; the exception is swallowed, so an
			// interrupt here does not end the wait.
			while( InstanceMonitor.instances.size() == 0 && !stopThreads ) 
				try {
					TFACLogger.scanlogger.debug("RT SCAN: Waiting for instance size to be at least 1");
					synchronized( this ) { wait( 3000 ); }
				}catch( Exception ex ){}
		}
			
		
		TFACLogger.scanlogger.debug("RT SCAN: Setting Index writer");
		String indexDirPath = Properties.outputDir+File.separator+"index";
		TFAIndexer.setInstance(Properties.tfaHome, indexDirPath);
		
		TFACLogger.scanlogger.debug("RT SCAN: Completed Setting Index writer");

		/* Clear the Global Hash to start fresh */
		Global.alertLogThreadMap.clear();
			

		// Starts the first tails; other callers may add more while the loop below runs.
		addNewTailingThreads();
		
		Boolean tmpReq = true;
		Integer nCreateInst = 0;
		
		// Ends only when a pass counts no live thread and none has become alive by the end of the
		// following wait.
		while (tmpReq) {
			try {
				
				
				for (int i=0; i<RTThreads.length; i++)
				{
					// The interrupt request repeats on every pass while stopping, until the thread
					// dies.
					if (stopThreads)
					{
						if(RTThreads[i] != null)
						{
							TFACLogger.scanlogger.info("Waiting for Real Time Scanner to stop...");
							((DriverClassMT) RTThreads[i]).interruptRTScan(); 

						}
					}
					
					if (RTThreads[i] != null)
					{
						if (RTThreads[i].isAlive())
						{
							TFACLogger.scanlogger.debug("Thread "+RTThreads[i].getName()+" is Alive");
							// For example, 2 live threads among 5 slots keeps tmpReq true.
							nCreateInst++;
						}
					}
						
				}
					
					

				if(nCreateInst == 0)
				{    

					tmpReq = false;
				}
				TFACLogger.scanlogger.debug("Threads Still runnning");

				nCreateInst = 0;

				// stopRTScanner's notifyAll wakes this early, so a stop request is acted on
				// without the full 5 seconds. A tail added during the wait keeps the loop going;
				// otherwise the scanner is finished and refuses later additions.
				synchronized( this ) {
					wait( 5000 );
					if (!tmpReq) {
						// This recheck holds the monitor that addNewTailingThreads takes, so once
						// finished is set no tail can start after it.
						for (Thread t : RTThreads) tmpReq |= t != null && t.isAlive();
						finished = !tmpReq;
					}
				}

			} 	catch (InterruptedException e) {
				TFACLogger.scanlogger.info("Received Message to shutdown through Interrupt - waiting for Threads to stop");

				// The loop keeps going, so the next pass sends interruptRTScan to every non-null
				// slot.
				stopThreads = true;
			}

		}
		} 
		catch (Exception e){
			
			TFACLogger.scanlogger.error("Exception in RT scan");
			e.printStackTrace();
		}
		finally 
		{
			
			TFACLogger.scanlogger.info("RT scanner finish - "+Utilities.getDateTime());
			/* Clear the Global Hash to indicate all threads died or forced by user */
			Global.alertLogThreadMap.clear();
			Global.setRtScanRunning(false);
		}
	}

	public synchronized void stopRTScanner()
	{
		TFACLogger.scanlogger.debug("Stopping Real Time Scanner");

		stopThreads = true;

		// Holding the monitor makes notifyAll legal; it wakes run from either of its waits.
		this.notifyAll();
	}

	
	public synchronized void addNewTailingThreads()
	{
		// Once run has ended, no new tail can be started.
		if (finished) return;
		
		EntityCursor<ScanFileEntity> Scancursor = null;
		EntityCursor<FileEntity> fileentitycursor = null;
		
		int newTail = 0;
		CursorConfig cConf = new CursorConfig();
		// Read-uncommitted lets the cursor see records other writers have not committed yet.
		cConf.setReadUncommitted( true );
		
		
		PrimaryIndex<String, ScanFileEntity> pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, ScanFileEntity.class);		
		
		Scancursor = pIdx.entities(null, cConf);
	
		// fileShortNameHash maps each rdbms short name to the full path picked as its current
		// base; fileDateHash keeps the last time recorded for that short name in this pass.
		HashMap<String,Date> fileDateHash = new HashMap();
		HashMap<String,String> fileShortNameHash = new HashMap();
		for(ScanFileEntity scanFileEntity : Scancursor)
		{
			String file= scanFileEntity.getFileName();
			TFACLogger.scanlogger.debug("RT SCAN: Checking multiple alert for same instance " + file);
			
			//getFileEntity
			PrimaryIndex<String, FileEntity> fileentitypIdx = new FileEntityDA().pIdx;

			FileEntity fileEntity=fileentitypIdx.get(file);
			
			TFACLogger.scanlogger.debug("RT SCAN: Checking if scanFileEntity : File: " + file + " Is still in TFA");

			
			if(null == fileEntity) {
				TFACLogger.scanlogger.debug("RT SCAN: scanFileEntity : File: " + file + " Is no longer still in TFA");
				continue;	// This is a deleted file
			}
			
			//Checking and skipping old files of the same instance  
			if(fileEntity.getComponent() != null && !fileEntity.getComponent().equalsIgnoreCase("rdbms") )
				continue;
			TFACLogger.scanlogger.debug("RT SCAN: Processing rdbms : File: " + fileEntity.getShortName());
			if ( fileShortNameHash.containsKey(fileEntity.getShortName()) )
			{
				TFACLogger.scanlogger.debug("RT SCAN: Already in Active Logs : File: " + fileEntity.getShortName());
				Date last_ts = fileEntity.getLastTime();
				if(null == last_ts || null == fileDateHash.get(fileEntity.getShortName())) {
					TFACLogger.scanlogger.debug("RT SCAN: Null Last_ts or fileDateHash : File: " + fileEntity.getShortName());
					continue;
				}
				// Example: a.log at 10:00 is stored, then b.log with the same short name at 11:00
				// replaces it; if b.log were 09:00, a.log would stay.
				if( last_ts.after( fileDateHash.get( fileEntity.getShortName() ) ))
				{
					
					TFACLogger.scanlogger.info("Not Scanning old base file - "+fileShortNameHash.get( fileEntity.getShortName()));
					fileShortNameHash.put( fileEntity.getShortName(), file );
				}
				else
					TFACLogger.scanlogger.info("Not Scanning old base file - "+file);
			}
			else
			{
				TFACLogger.scanlogger.debug("RT SCAN: Adding to active logs : File: " + file + " Short: " + fileEntity.getShortName() );
				fileShortNameHash.put( fileEntity.getShortName(), file);
			}
			
			TFACLogger.scanlogger.debug("RT SCAN: Adding lastTime to fileDateHash : File: " + fileEntity.getShortName() + " Time: " + fileEntity.getLastTime());

			fileDateHash.put( fileEntity.getShortName(), fileEntity.getLastTime());
		}
		
		Scancursor.close();
		Scancursor = null;
		
		// The second pass needs a fresh cursor because the first one was closed.
		Scancursor = pIdx.entities(null, cConf);
		
		try {
			// Records are collected here and deleted in one batch only after the cursor is closed.
			Vector<String> ScanFilesToDelete = new Vector<String>();
		
		TFACLogger.scanlogger.debug("RT SCAN: About to Loop through Scan File Entities");

		for(ScanFileEntity scanFileEntity : Scancursor) {
			
			PrimaryIndex<String, FileEntity> fileentitypIdx = new FileEntityDA().pIdx;

			FileEntity fileEntity = fileentitypIdx.get(scanFileEntity.getFileName());
			
			if(fileEntity == null) {
				ScanFilesToDelete.add(scanFileEntity.getFileName());
				TFACLogger.scanlogger.debug("RT SCAN: Added to ScanFiles to delete File: " + scanFileEntity.getFileName());
				continue;
				
			}
			newTail = 0;
			boolean isTrimFile = fileEntity.isTrimFile;
			
			TFACLogger.scanlogger.debug("Found File in database: "+fileEntity.getFileName()+" -- Size: "+fileEntity.getFileSize()+" -- Last Modified: "+fileEntity.getLastModified().toString()+" -- Lines: "+fileEntity.getNumberOfLines()+" -- Type: "+fileEntity.getType());

			TFACLogger.scanlogger.debug("Check if we want to Tail this file");

			// Every non-crs file must be the current alert log of a running instance; a null
			// component skips these checks.
			if (fileEntity.getComponent() != null && !fileEntity.getComponent().equalsIgnoreCase("crs"))
			{
				// On Windows the instance name is lower-cased before the lookup; elsewhere it is
				// matched as stored.
				if(isRT && ((Properties.isWindows() && !InstanceMonitor.instances.contains(fileEntity.getInstance().toLowerCase())) || (!Properties.isWindows() && (!InstanceMonitor.instances.contains(fileEntity.getInstance()))))) {
					
					TFACLogger.scanlogger.info("Not tailing alert log "+fileEntity.getFileName() +" since instance "+fileEntity.getInstance()+" is not running");
					continue;
				}
				
				// For instance orcl1 this gives alert_orcl1.log; any other short name counts as
				// inactive.
				String instancesAlert = "alert_"+fileEntity.getInstance()+".log";
				
				if(!fileEntity.getShortName().equals(instancesAlert))
				{
					TFACLogger.scanlogger.info("Not tailing alert log "+fileEntity.getFileName() +" since inactive");
					ScanFilesToDelete.add(scanFileEntity.getFileName());
					continue;
				}
				else if ( fileShortNameHash.containsKey( instancesAlert )  && !fileShortNameHash.get( instancesAlert ).equals( scanFileEntity.getFileName()))
				{
					TFACLogger.scanlogger.info("Not tailing alert log "+fileEntity.getFileName() +" from old base");
					ScanFilesToDelete.add(scanFileEntity.getFileName());
					continue;
				}
			}
			
			// Paths that contain asmcmd or asmtool, and files gone from disk, have their records
			// removed.
			if (fileEntity.getFileName().contains("asmcmd") || fileEntity.getFileName().contains("asmtool") || !(new File(scanFileEntity.getFileName()).exists()))
			{
				ScanFilesToDelete.add(scanFileEntity.getFileName());
				continue;
			}
			
			
			String tailKey = fileEntity.getInstance();
			 
			// Crs files with an empty instance share the key CRS-SCAN, so only one of them is
			// tailed at a time.
			if (tailKey.equals("") && "crs".equalsIgnoreCase(fileEntity.getComponent()))
				tailKey = "CRS-SCAN";
			int ithreads = 0;
			
			// Trim files never get a tail, but their records are kept.
			if(!isTrimFile)
			{		
				// One tail per key; a later file with the same key is skipped while the key stays
				// mapped.
				if ((!Global.alertLogThreadMap.containsKey(tailKey)))
				{			
					
					TFACLogger.scanlogger.info("SCAN: File to process: "+ fileEntity.getFileName()+" : "+tailKey);
	
					// We need to first check if the threads are allocated or not
					for(int i=0; i<RTThreads.length; i++)
					{
						// The first null or dead slot is reused.
						if (RTThreads[i] == null || !RTThreads[i].isAlive())
						{
							ithreads = i;
							newTail =1;
							RTThreads[ithreads] = new DriverClassMT( fileEntity, allSearchStrings, dateMatcher, this.RTFlag );
							RTThreads[ithreads].setName("Tailing "+tailKey);
							Global.alertLogThreadMap.put(tailKey, RTThreads[ithreads]);
							RTThreads[ithreads].start();
							
							TFACLogger.scanlogger.debug("Started New Thread : "+RTThreads[ithreads].getName() +"at index thr "+ithreads);

							
							// The crash count is set to 0 only the first time a short name is
							// tailed, so it is kept when a tail restarts; rtScannerFileHash marks
							// the short name as tailed with 1.
							if (!Global.rtScannerFileCrashCountHash.containsKey(fileEntity.getShortName())){
								Global.rtScannerFileCrashCountHash.put(fileEntity.getShortName(), 0);
							}
							Global.rtScannerFileHash.put(fileEntity.getShortName(), 1);
							break;
						}
					}
					
					// Every slot held a live thread: grow by 5, and the search below lands on the
					// first new null slot, e.g. index 5 after growing from 5 to 10.
					if (newTail == 0)
					{
						//Below code is to make sure array size is expanded incrementally 
						//when all threads are in use
						numthreads += 5;
						TFACLogger.scanlogger.debug("All threads were started :: Expanding array to : "+ numthreads);
						RTThreads = expandThreads(RTThreads, this.numthreads);
												
					
						for(int i=0; i<RTThreads.length; i++)
						{					
							 if (RTThreads[i] == null || !RTThreads[i].isAlive())
							{
								ithreads = i;
								newTail = 1;
								
								RTThreads[ithreads] = new DriverClassMT( fileEntity, allSearchStrings, dateMatcher, this.RTFlag );
								RTThreads[ithreads].setName("Tailing "+tailKey);
								Global.alertLogThreadMap.put(tailKey, RTThreads[ithreads]);
								RTThreads[ithreads].start();
								
								TFACLogger.scanlogger.debug("Started New Thread : "+RTThreads[ithreads].getName());
								
								if (!Global.rtScannerFileCrashCountHash.containsKey(fileEntity.getShortName())){
									Global.rtScannerFileCrashCountHash.put(fileEntity.getShortName(), 0);
								}
								Global.rtScannerFileHash.put(fileEntity.getShortName(), 1);
								break;
							}
						}
						TFACLogger.scanlogger.debug("In TFAScanningMainRT for increasing the sizeof thread array. New Size : "+RTThreads.length
										, Integer.valueOf(1));
					
					}
					
				}
			}
		}
		
		Scancursor.close();
		// Nulled after a normal close so the finally block does not close it again.
		Scancursor = null;
		
		if(ScanFilesToDelete.size() > 0) {
			ScanFileEntity.deleteScanEntities(ScanFilesToDelete);
		}
		
		}
		catch(Exception ae) {
			ae.printStackTrace();
		}
		finally
		{
			// Only reached with an open cursor when an exception ended the loop early.
			if( null != Scancursor )
				Scancursor.close();
			if( null != fileentitycursor )
				fileentitycursor.close();
		}	
					
	}

	public static void main(String[] args) {
		// The args constructor does not read args, so RTFlag stays "RT" and the scan waits for an
		// instance.
		new Thread(new TFAScanningMainRT(args)).start();

	}
	

}
