/*
 * Runs one database-utility profile member on its own thread, using the mode, language, mapping
 * and indexunique values that the constructor copies from that member's entry in
 * Global.dbUtlProfMembersHash. run() takes one of three paths. Manual members either call a
 * handler's static generateJson() or run an external command with a 30-second timeout. Non-manual
 * java members invoke a static execute(String) on a class named by TFAHandlerFactory. All other
 * members run the command with a 60-second timeout, then index and delete the JSON file named in
 * its output. The lastRun date is only stored and returned for callers.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.handlers.TFAHandlerFactory;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

public class TFADbUtlRunnerThread extends Thread {
	private String profMemberCommandId = "";
    private String profMemberCmdMode = "";
    private String profMemberCmdLanguage = "";
    private String profMemberCmdMapping = "";
    private String profMemberCmdIndexUnique = "";
	
	private String tfactlCommand = "";
	private boolean stopThread = false;
	private Date lastRun = null;
	
	public TFADbUtlRunnerThread (String profMemberCommandId, String tfactlCommand) {
		this.profMemberCommandId = profMemberCommandId;
		// The id must already have an entry in dbUtlProfMembersHash; the four lookups read its
		// "mode", "language", "mapping" and "indexunique" keys.
		this.profMemberCmdMode = Global.dbUtlProfMembersHash.get (profMemberCommandId).get("mode");
		this.profMemberCmdLanguage = Global.dbUtlProfMembersHash.get (profMemberCommandId).get("language");
		this.profMemberCmdMapping = Global.dbUtlProfMembersHash.get (profMemberCommandId).get("mapping");
		this.profMemberCmdIndexUnique = Global.dbUtlProfMembersHash.get (profMemberCommandId).get("indexunique");
		this.tfactlCommand = tfactlCommand;

        HsJvmHeapDumper.installDumper(this);
	}
	
	public void run() {
		String retVal = "";
		String callableRetVal = "none";
		File jsonFile = null;
		int jsonFileOk = 0;
		
		Thread.currentThread().setName("TFADbUtlRunnerThread"); // The mantra is: having meaningful names for your threads can save a lot of time during debugging, logging and so on. 
		
		// Returns early only when all four of these fields are null at once.
		if (profMemberCommandId == null && profMemberCmdMode == null && tfactlCommand == null && profMemberCmdLanguage == null ) {
			return;
		}
		
		TFACLogger.isalogger.debug("TFADbUtlRunnerThread about to execute the command: " + tfactlCommand );
		TFACLogger.isalogger.debug("TFADbUtlRunnerThread profMemberCommandId=" + profMemberCommandId+", profMemberCmdMode="+profMemberCmdMode+", profMemberCmdLanguage="+profMemberCmdLanguage+" profMemberCmdMapping="+profMemberCmdMapping);
		
		// Mode and language are compared ignoring case, so "Manual" or "JAVA" also match.
		if (profMemberCmdMode.equalsIgnoreCase("manual")) {
			if (profMemberCmdLanguage.equalsIgnoreCase("java")) {
				// Telemetry skips its first three calls.
				if (Global.tfaDbUtlTelemetryFirstCall < 3 && profMemberCommandId.equalsIgnoreCase("telemetry")) {
					Global.tfaDbUtlTelemetryFirstCall++;
					return;
				}
				
				if (profMemberCommandId.equalsIgnoreCase("telemetry") && ! Global.isTelemetryOn()) {
					TFACLogger.isalogger.debug("Not running telemetry as is set OFF");
					return;
				}
				
				try
				{
				    // The handler class name is built from the id by upper-casing its first letter
				    // and lower-casing the rest. For example, "telemetry" gives
				    // oracle.rat.tfa.handlers.TelemetryHandler, and "dbStats" gives
				    // DbstatsHandler.
				    Class<?> c =  Class.forName("oracle.rat.tfa.handlers." + profMemberCommandId.substring(0,1).toUpperCase()+profMemberCommandId.substring(1).toLowerCase()+"Handler");
				    try 
				    {
				    	// invoke(null) calls a static, no-argument generateJson that must return a
				    	// String. On any caught failure, retVal stays "".
				    	retVal = (String)c.getDeclaredMethod ("generateJson").invoke(null);
				    	
				    } catch (NoSuchMethodException | SecurityException | IllegalArgumentException | java.lang.reflect.InvocationTargetException  e) {
				    	e.printStackTrace();
				    }
				} catch (ClassNotFoundException | IllegalAccessException  e) {	
					e.printStackTrace();
				}
			} else {
				// Non-java manual members run the external command and keep its output, waiting at
				// most 30 seconds.
				retVal = ExecUtil.execCommand (tfactlCommand, 30, TimeUnit.SECONDS);
			}

			TFACLogger.isalogger.debug("TFADbUtlRunnerThread retVal=" + retVal);
			
			if (profMemberCommandId.equalsIgnoreCase("telemetry")) {
                // Takes the path that follows "JsonFile to generate " in the output. If that path
                // is missing or is a directory, the name becomes the literal "null", which blocks
                // the upload below.
                String jsonFileName = TFADbUtlHelper.getFirstGroup("JsonFile to generate (.*)", retVal);
                File tmp = new File(jsonFileName);
                if(tmp == null || !tmp.exists() || tmp.isDirectory()) {
                	jsonFileName = "null";
                }
                
				// Uploads only in the ATP environment, and only when ossUrl is non-empty and is
				// not the string "null".
				if (Properties.envType != null && Properties.envType.equals("ATP") && Global.ossUrl != null ) {
					if (!Global.ossUrl.isEmpty() && !Global.ossUrl.equals("null") && jsonFileName != null && !jsonFileName.equalsIgnoreCase("null")) {
						Utilities.upload_to_OSS(jsonFileName);
					}
				}            	
			}
		} else if (profMemberCmdLanguage.equalsIgnoreCase("java")) {
			/* See if there is a class for the handler executing dbUtl corresponding to that profile member.
			 * If exists, execute the execute method in that handler. */
			String handlerName = "";
			
			// The factory picks a class name from the id and the mapping. A null result means no
			// handler exists, so nothing runs.
			handlerName = TFAHandlerFactory.getHandler(profMemberCommandId,profMemberCmdMapping);
			if (handlerName != null) {
				try
				{
				    Class<?> c =  Class.forName(handlerName);
				    try 
				    {
				    	// The handler's execute must be static and take a single String; it
				    	// receives the profile member id.
				    	c.getDeclaredMethod ("execute",String.class).invoke(null,profMemberCommandId);
					} catch (NoSuchMethodException | SecurityException | IllegalArgumentException|java.lang.reflect.InvocationTargetException  e) {
						TFACLogger.isalogger.info("TFADbUtlRunnerThread " + e.getMessage() + " exception during execution of execute() method in handler "+profMemberCommandId);
				    } catch (java.lang.NullPointerException e) {
				    	TFACLogger.isalogger.info("TFADbUtlRunnerThread NullPointerException, handler " + profMemberCommandId + " does not implements the execute() method.");
				    }
				} catch (ClassNotFoundException|IllegalAccessException e) {	
					TFACLogger.isalogger.info("TFADbUtlRunnerThread " + e.getMessage() + " exception during execution of execute() method in handler "+profMemberCommandId);
				}
			}			
		} else {
			try {
				// Members that are neither manual nor java run the external command, allowing up
				// to 60 seconds.
				callableRetVal = ExecUtil.execCommand(tfactlCommand, 60, TimeUnit.SECONDS);
				TFACLogger.isalogger.debug("TFADbUtlRunnerThread callable retVal( " + profMemberCommandId + ") : " + callableRetVal);

				
				String jsonFileName = TFADbUtlHelper.getFirstGroup("JsonFile to generate (.*)", callableRetVal);
				// A result of "none" is treated as meaning no file was produced.
				if(jsonFileName.equalsIgnoreCase("none")) {
					jsonFileOk = 0;
				} else {
					try {
						jsonFile = new File(jsonFileName);
						// jsonFileOk becomes 1 only for a file that exists and can be read; in
						// every other case it stays 0.
						if (jsonFile.exists() && jsonFile.canRead()) {
							jsonFileOk = 1;
						}
					} catch (Exception e) {
						jsonFileOk = 0;
					}
				}

				if (jsonFileOk != 0) {
					// When indexunique is "true", the file is indexed with "timestamp" listed as
					// the unique field.
					if (profMemberCmdIndexUnique.equalsIgnoreCase("true")) {
						List <String> indexUniqueFields = new ArrayList <String> ();
						indexUniqueFields.add("timestamp");
						if (TFADbUtlIndexer.indexJSON (jsonFileName, true,indexUniqueFields, true)) {
							TFACLogger.isalogger.debug("TFADbUtlRunnerThread JsonFile uniquely indexed.");
						} else {
							TFACLogger.isalogger.debug("TFADbUtlRunnerThread JsonFile not uniquely indexed.");
						}
					} else {
						if (TFADbUtlIndexer.indexJSON(jsonFileName)) {
							TFACLogger.isalogger.debug("TFADbUtlRunnerThread JsonFile indexed.");
						} else {
							TFACLogger.isalogger.debug("TFADbUtlRunnerThread JsonFile not indexed.");
						}
					}
				} else {
					TFACLogger.isalogger.debug("TFADbUtlRunnerThread JsonFile " + jsonFileName + " is not a valid JSON file. Not indexed.");
				}

				// The file is deleted whenever it was found readable, whether or not indexing
				// succeeded; any deletion error is ignored.
				if (jsonFileOk != 0) {
					try {
						Files.deleteIfExists(jsonFile.toPath());
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {			
				// An exception whose message is null is dropped without being logged.
				if(e.getMessage() != null){
					TFACLogger.isalogger.error("Exception in TFADbUtlRunnerThread : " +e.getMessage());
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					String exceptionAsString = sw.toString();
					TFACLogger.isalogger.debug("TFADbUtlRunnerThread stacktrace " +exceptionAsString);					
				}		
			}
		}
	}

	public void stopThread () {
		stopThread = true;
	}

	/**
	 * Only stores the date; run() neither reads nor updates it.
	 */
	public void setLastRun(Date lastRunMaintenance) {
		this.lastRun = lastRunMaintenance;
	}
	
	public Date getLastRun() {
		return this.lastRun;
	}	
	
	/**
	 * Starts a runner with a null id and a null command.
	 */
	public static void main(String[] args) {
		new TFADbUtlRunnerThread (null,null).start();
	}
}
