/*
 * Uploads a collection file by running curl through a shell with an HTTP PUT, reads the HTTP
 * status from curl's output, and records the outcome in a Berkeley DB persist store keyed by
 * collection id. A caller sets the fields through the constructor or setters and starts the
 * thread; run() builds and runs the command, turns the result into an exit code and calls store().
 * Static helpers read the same store to print records, report whether any file of a collection was
 * uploaded, retry files not yet uploaded, move records from the older entity class to the newer
 * one, and purge entries by age. Record writes from store() are serialized on the class lock;
 * migration and purging each run inside one transaction.
 */
package oracle.rat.tfa.util;

import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFACollectionUploadInfoDA;
import oracle.rat.tfa.db.DataAccessor.TFACollectionUploadInfoNewDA;
import oracle.rat.tfa.entity.CollectionUploadFile;
import oracle.rat.tfa.entity.TFACollectionUploadInfo;
import oracle.rat.tfa.entity.TFACollectionUploadInfoNew;
import oracle.rat.tfa.singletons.DbManager;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * Runs one upload per thread; collectionName holds the file path, and run() reads the fields, so
 * they must be set before start().
 */
public class UploadCollection extends Thread{
	private String collectionId;
	private String collectionName;
	private String urlType;
	private String urlAddress;
	/**
	 * Holds either the curl process exit status or the HTTP code, after the remapping in
	 * setExitCode.
	 */
	private int exitCode;
	public UploadCollection() {
		HsJvmHeapDumper.installDumper(this);
	}
	public UploadCollection(String collectionId,String collectionName, String urlType,String urlAddress) {
		this.collectionId = collectionId;
		this.collectionName = collectionName;
		this.urlType = urlType;
		this.urlAddress = urlAddress;
		HsJvmHeapDumper.installDumper(this);
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setUrlAddress(String url_address) {
		this.urlAddress = url_address;
	}

	public String getUrlAddress() {
		return urlAddress;
	}

	/**
	 * Shifts the three bands so results fall in 300-324, 400-424 or 500-524; for example 130
	 * becomes 305, 160 becomes 410 and 180 becomes 505, while any value outside 125-199 is kept
	 * unchanged.
	 */
	public void setExitCode(int code){
		int new_code = code;
		if(new_code > 124 && new_code < 150){
			//HTTP code > 124 < 150, add 175 to HTTP Exit Code to differentiate
			new_code = new_code + 175;		
		}
		else if(new_code > 149 && new_code < 175){
			//HTTP code > 149 < 175, add 250 to HTTP Exit Code to differentiate
			new_code = new_code + 250;
		}
		else if(new_code > 174 && new_code < 200){
			//HTTP code > 174 < 200, add 325 to HTTP Exit Code to differentiate
			new_code = new_code + 325;
		}
		this.exitCode = new_code;
	}

	public int getExitCode(){
		return exitCode;
	}

	/**
	 * Returns early without calling store() if the file is missing or the URL is null, so such
	 * attempts leave no record.
	 */
	public void run(){
		
		BufferedReader stdInput = null;
		BufferedReader stdError = null;
		
		String statusLine = null;
		
		setName("UploadCollection");
		File collectionFile = new File(getCollectionName());
		if(!collectionFile.exists()){
			TFACLogger.logger.error("Upload File " + collectionFile.getAbsolutePath() + " not exits. Upload Failed");
			return;
		}
		
		if(getUrlAddress() == null){
			TFACLogger.logger.error("Upload URL Address is not set. Upload Failed");
			return;
		}
		
		TFACLogger.logger.info("Started Uploading : "+collectionFile.getName());
		TFACLogger.logger.info("File : "+getCollectionName());
		TFACLogger.logger.info("URL : "+getUrlAddress());
		
		// Uses a fixed absolute path, so curl is not looked up on PATH.
		String curl_path = File.separator+"usr"+File.separator+"bin"+File.separator+"curl";
		TFACLogger.logger.debug("CURL Binary : "+curl_path);
		String opt = "";
		// Adds -k when secure upload is configured as the string "false" or when the URL matches
		// the host pattern.
		if(Global.ossSecUpload.equals("false") || this.urlAddress.matches(".*r1.oracleiaas.com.*")){
			opt = " -k ";
		}
		//File and URL are passed to the shell as $1 and $2
		String curl_cmd = curl_path+opt+" -v -X PUT -T \"$1\" -i \"$2\"" + " -w '\\nHTTP_CODE=%{http_code}\\n'" + " 2>&1" ;
		//Enable the NSS database cache for curl
		String nss_env = "NSS_SDB_USE_CACHE=\"yes\";"
		+ " export NSS_SDB_USE_CACHE; ";
		curl_cmd = nss_env + curl_cmd;
		TFACLogger.logger.debug("Curl Command : "+curl_cmd);
		
		String proxy = Global.ossProxy;
		String proxy_cmd = "";
		// The string "null" counts as no proxy; in the regex each dot matches any character, so
		// "host.COLON.8080" becomes "host:8080", and the export is put before the curl command.
		if (proxy!= null && !proxy.equals("null")){
			proxy = proxy.replaceAll(".COLON.", ":");
			proxy_cmd = "https_proxy=\""+proxy+"\";"
			+ "export https_proxy; ";
			curl_cmd = proxy_cmd + curl_cmd;
		}
		
		TFACLogger.logger.debug("Upload Command : "+curl_cmd);
		
		try {
			//Clear trust store system properties
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			// The shell receives "sh" as $0, the file path as $1 and the URL as $2, so neither
			// value is spliced into the command text.
			Process p = Runtime.getRuntime().exec(new String[]{"/bin/sh","-c",curl_cmd,"sh",getCollectionName(),this.getUrlAddress()});
			stdInput = new BufferedReader(new
					InputStreamReader(p.getInputStream()));

			String s = null;
			// Stdout is drained fully before stderr is read; if several HTTP_CODE lines appear,
			// the last one wins, and substring(10) drops the ten-character "HTTP_CODE=" prefix.
			while ((s = stdInput.readLine()) != null) {
				TFACLogger.logger.debug("Upload ["+collectionFile.getName()+"] : "+s);
				if(s.startsWith("HTTP_CODE=")){
					statusLine = s.substring(10).trim();
				}
			}
			
			// read any errors from the attempted command
			stdError = new BufferedReader(new 
					InputStreamReader(p.getErrorStream()));

			while ((s = stdError.readLine()) != null) {
				TFACLogger.logger.debug("Upload ["+collectionFile.getName()+"] : "+s);
				if(s.startsWith("HTTP_CODE=")){
					statusLine = s.substring(10).trim();
				}
			}
			//Process will have exit code => 0 : Success and other : Error code
			int code = p.waitFor();
			if(statusLine != null && statusLine.length() > 0){
			
				try{
					// An unparsable status, or 000 (no HTTP reply), is ignored and the process
					// exit status is kept.
					int httpCode = Integer.parseInt(statusLine);
					if (httpCode != 0)
						code = httpCode;
				} catch (Exception e){
					//Exit with Self Code
				}
				
			}
			// For example, curl exiting 0 with "HTTP_CODE=201" stores 201, while "HTTP_CODE=000"
			// keeps the process exit status.
			this.setExitCode(code);
			TFACLogger.logger.info("Upload Status ["+collectionFile.getName()+"] : "+this.getExitCode());
			// Reached only when the command ran and its output was read; any exception before this
			// point skips storing.
			store();

		} catch (Exception e) {
				e.printStackTrace();
		} finally {
			try{ if(stdInput != null) stdInput.close(); } catch(IOException e){}
			try{ if(stdError != null) stdError.close(); } catch(IOException e){}
		}
		
	}
	
	/**
	 * Locks on the class object so that concurrent upload threads, such as several started by
	 * retryUpload, do not interleave the read-modify-write of a record.
	 */
	public void store(){
		synchronized(UploadCollection.class){
			synchronizedstore();
		}
	}

	private void synchronizedstore(){
		Set<CollectionUploadFile> collSet;
		
		try{
			TFACollectionUploadInfoNewDA tfaCollectionUploadInfoDA = new TFACollectionUploadInfoNewDA();
			TFACollectionUploadInfoNew tcui;
			// Loads the record for this collection id, creates one holding only this file if none
			// exists, or merges into the existing set.
			tcui = tfaCollectionUploadInfoDA.pIdx.get(collectionId);
			CollectionUploadFile cuf = new CollectionUploadFile(collectionName,urlType,urlAddress,exitCode);
			if(tcui ==null){
				collSet = new HashSet<CollectionUploadFile>(); 
				collSet.add(cuf);
				tcui = new TFACollectionUploadInfoNew(collectionId,collSet);
			}else if(tcui.getCollections().size() !=0){
				// HashSet.add does not replace an element that is already equal, so any equal
				// entry is removed first to let the new exit code take its place.
				if(tcui.getCollections().contains(cuf)) {
					tcui.getCollections().remove(cuf);
				}
				tcui.getCollections().add(cuf);
			}
			tfaCollectionUploadInfoDA.pIdx.put(tcui);
		}catch(Exception e){
			Output.printTrace("Exception while storing Upload Collection Details ["
					+new File(collectionName).getName()+"] "+e.getMessage(),1);
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one line per file, with fields separated by "!": collection id, URL type, file base
	 * name, exit code, upload status and upload date.
	 */
	public static void printCollection(PrintWriter pwriter,String collId){
		TFACollectionUploadInfoNewDA tfaCollectionUploadInfoDA = null;
		TFACollectionUploadInfoNew tcui = null;
		try{
			tfaCollectionUploadInfoDA = new TFACollectionUploadInfoNewDA();
			tcui = tfaCollectionUploadInfoDA.pIdx.get(collId);
			if(tcui != null){
				for(CollectionUploadFile cuf : tcui.getCollections()){
					pwriter.println(tcui.getCollectionID()+"!"+cuf.getUrlType()+"!"
							+new File(cuf.getFileName()).getName()+"!"+cuf.getExitCode()+"!"
							+cuf.getUploadStatus()+"!"+cuf.getUploadDate().toString());
				}
			}
		}catch(Exception e){
			TFACLogger.logger.error("Exception in printCollection ["+collId+"] : "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true as soon as one file of the collection reports uploaded; a missing record or any
	 * exception gives false.
	 */
	public static boolean getCollectionUploadStatus(String collId){
		boolean status = false;
		TFACollectionUploadInfoNewDA tfaCollectionUploadInfoDA = null;
		TFACollectionUploadInfoNew tcui = null;
		try{
			tfaCollectionUploadInfoDA = new TFACollectionUploadInfoNewDA();
			tcui = tfaCollectionUploadInfoDA.pIdx.get(collId);
			if(tcui != null){
				for(CollectionUploadFile cuf : tcui.getCollections()){
					if(cuf.isUploaded()){
						status = true;
						break;
					}
				}
			}
		}catch(Exception e){
			status = false;
			TFACLogger.logger.error("Exception in getCollectionUploadStatus ["+collId+"] : "+e.getMessage());
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Walks every record with a cursor and prints lines in the same format as printCollection; the
	 * cursor is closed only when the loop finishes without an exception.
	 */
	public static void printCollections(PrintWriter pwriter){
		TFACollectionUploadInfoNewDA tfaCollectionUploadInfoDA = null;
		TFACollectionUploadInfoNew tcui = null;
		EntityCursor<TFACollectionUploadInfoNew> vc=null;
		try{
			
			tfaCollectionUploadInfoDA = new TFACollectionUploadInfoNewDA();
			vc = tfaCollectionUploadInfoDA.pIdx.entities();
			for(Iterator<TFACollectionUploadInfoNew> it = vc.iterator(); it.hasNext();){
				tcui = it.next();
				if(tcui != null){
					for(CollectionUploadFile cuf : tcui.getCollections()){
						pwriter.println(tcui.getCollectionID()+"!"+cuf.getUrlType()+"!"
								+new File(cuf.getFileName()).getName()+"!"
								+cuf.getExitCode()+"!"+cuf.getUploadStatus()+"!"
								+cuf.getUploadDate().toString());
					}
				}
			}
			vc.close();
		}catch(Exception e){
			TFACLogger.logger.error("Exception in printCollections : "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Retries every file that is not marked uploaded and still exists on disk, with a separate try
	 * around each file so one failure does not stop the rest; the cursor is closed in finally.
	 */
	public static void retryUpload(){
		TFACollectionUploadInfoNewDA tfaCollectionUploadInfoDA = null;
		UploadCollection uploadCollection = null;
		
		EntityCursor<TFACollectionUploadInfoNew> vc=null;
		try{
			
			tfaCollectionUploadInfoDA = new TFACollectionUploadInfoNewDA();
			vc = tfaCollectionUploadInfoDA.pIdx.entities();
			for(Iterator<TFACollectionUploadInfoNew> it = vc.iterator(LockMode.READ_UNCOMMITTED); it.hasNext();){
				TFACollectionUploadInfoNew tcui = it.next();
				if(tcui != null){
					for(CollectionUploadFile cuf : tcui.getCollections()){
						try{
							if(cuf != null && !cuf.isUploaded() && new File(cuf.getFileName()).exists()){
								Output.printTrace("Retrying upload - Collection ID : "+tcui.getCollectionID()+", File : "+new File(cuf.getFileName()).getName(), 3);
								uploadCollection = new UploadCollection(tcui.getCollectionID(), cuf.getFileName(), cuf.getUrlType(), cuf.getUrlAddress());
								// A PAR upload runs asynchronously on a new thread that stores its
								// own result, while any other type runs synchronously through
								// Utilities.upload_to_OSS and is stored at once; without a usable
								// OSS URL, only a trace is written.
								if (cuf.getUrlType().equals("PAR")){
									uploadCollection.start();
								} else if(Global.ossUrl != null && !Global.ossUrl.isEmpty() && !Global.ossUrl.equals("null")){
									uploadCollection.setExitCode(Utilities.upload_to_OSS(cuf.getFileName())); 
									uploadCollection.store();
								}
								else{
									Output.printTrace("OSS URL "+Global.ossUrl + " not found while retrying upload : "+new File(cuf.getFileName()).getName(),1);
								}
							}
						}catch(Exception e){
							TFACLogger.logger.error("Exception in retryUpload for "+cuf.getFileName() + " : "+e.getMessage());
							e.printStackTrace();
						}
					}
				}
			}
		}catch(Exception e){
			TFACLogger.logger.error("Exception in retryUpload : "+e.getMessage());
			e.printStackTrace();
		}finally{
			if(vc != null){
				vc.close();
			}
		}
	}
	
	/**
	 * Copies each record of the older entity into the newer store and deletes the old record
	 * within one transaction, so on an exception the abort rolls back both the copies and the
	 * deletes.
	 */
	public static void copyOldCollections(){
		
		TFACollectionUploadInfoDA tfaCollectionUploadInfoDA = null;
		TFACollectionUploadInfoNewDA tfaCollectionUploadInfoNewDA = null;
		EntityCursor<TFACollectionUploadInfo> tfaCollUpload = null;
		Transaction txn = null;
		int err=0; 
		try{
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null,null);
			tfaCollectionUploadInfoDA = new TFACollectionUploadInfoDA();
			tfaCollUpload = 
					tfaCollectionUploadInfoDA.pIdx.entities();
			tfaCollectionUploadInfoNewDA = new TFACollectionUploadInfoNewDA();
			TFACollectionUploadInfo oldCui=null;
			Set<CollectionUploadFile> collSet=null;
			for(Iterator<TFACollectionUploadInfo> it = tfaCollUpload.iterator(LockMode.READ_UNCOMMITTED); it.hasNext();){
				oldCui = it.next();
				// A record whose set is null or empty is not copied but is still deleted below.
				if(oldCui.getCollections() != null && oldCui.getCollections().size() > 0){
					collSet = new HashSet<>();
					for(CollectionUploadFile collFile : oldCui.getCollections()){
						collSet.add(collFile);
					}
					if(collSet.size() > 0){
						tfaCollectionUploadInfoNewDA.pIdx.put(txn,new TFACollectionUploadInfoNew(oldCui.getCollectionID(), collSet));
					}
				}
				tfaCollectionUploadInfoDA.pIdx.delete(txn,oldCui.getCollectionID());
			}
			// The cursor is closed and set to null before commit, so the error path does not try
			// to close it a second time.
			tfaCollUpload.close();
			tfaCollUpload = null;
			txn.commit();
		}catch(Exception e){
			TFACLogger.logger.error("Exception while moving Upload Data : "+e.getMessage());
			e.printStackTrace();
			if(tfaCollUpload != null){
				try{ tfaCollUpload.close(); }catch(Exception ce){}
			}
			if(txn != null){
				txn.abort();
			}
		}finally{
			txn=null;
		}
	}
	
	/**
	 * Removes file entries older than purgeSeconds and returns how many were removed; for example,
	 * with purgeSeconds 86400 an entry uploaded 90000 seconds ago is removed.
	 */
	public static int purgeTFAUploads(long purgeSeconds){
		
		Transaction txn = null;
		boolean removedNodes = false;
		int err=0;
		int noOfUploads =0;
		
		try{
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null,null);
			TFACollectionUploadInfoNewDA tfaCollectionUploadInfoDA = new TFACollectionUploadInfoNewDA();
			EntityCursor<TFACollectionUploadInfoNew> uplds = 
					tfaCollectionUploadInfoDA.pIdx.entities();
			TFACollectionUploadInfoNew uld=null;
			Calendar cCurr = Calendar.getInstance();
			long currMills = cCurr.getTimeInMillis();
			// An exception during the scan is only printed, so the removals made up to that point
			// are still committed below.
			try{
				for(Iterator<TFACollectionUploadInfoNew> it = uplds.iterator(LockMode.READ_UNCOMMITTED);it.hasNext();){
					uld = it.next();
					removedNodes = false;
					if(uld != null){
						if(uld.getCollections().size() > 0){
							for(Iterator<CollectionUploadFile> colIt = uld.getCollections().iterator();colIt.hasNext();){
								CollectionUploadFile cuf = colIt.next();
								// Integer division gives whole seconds, and because the comparison
								// is strict, an entry exactly purgeSeconds old is kept.
								long ageSeconds =  (currMills - cuf.getUploadDate().getTime()) / (1000);

								if(ageSeconds > purgeSeconds ){
									colIt.remove();
									TFACLogger.logger.error("Removed TFACollectionUploadInfoNew : ID - "+uld.getCollectionID()+", File - "+new File(cuf.getFileName()).getName());
									noOfUploads++;
									removedNodes = true;
								}
							}
							// A record that still has entries is written back only if something
							// was removed from it.
							if(removedNodes && uld.getCollections().size() > 0){
								tfaCollectionUploadInfoDA.pIdx.put(txn,uld);
							}
						}
						// Deletes every record left empty, including records that were already
						// empty before this scan.
						if(uld.getCollections().size() == 0){
							tfaCollectionUploadInfoDA.pIdx.delete(txn,uld.getCollectionID());
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			uplds.close();

			txn.commit();
		}catch(Exception e){
			e.printStackTrace();
			if(txn != null){
				txn.abort();
			}
		}finally{
			txn=null;
		}
		return noOfUploads;
	}
}
