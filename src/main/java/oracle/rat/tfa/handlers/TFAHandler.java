/*
 * Shared base for the data handlers: common date formats, an enum of handler type names, and
 * static helpers that index result lists and record or read when a handler last ran healthily.
 * setHandlerLastHealthyRun writes a last_tfa_health entry per handler and host, which
 * getHandlerLastHealthyRun reads back.
 */
package oracle.rat.tfa.handlers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.singletons.IMCache;

public interface TFAHandler {
  
    enum Handler {
    	DB_BACKUP("db_backup"),
    	DB_RECOVERY_AREA("db_recovery_area"),
    	PDB("pdb"),
    	DB_TABLESPACE ("db_tablespace"),
    	TFA_HEALTH ("tfa_health"),
    	CSTATE ("cstate");

    	private String name;
    	
    	Handler(String name){
    		this.name = name;
    	}
		
    	public String type() {
    		return this.name;
    	}
    	
		
    }
    
	/**
	 * Interface fields are implicitly public static final, so all handlers share these single
	 * instances; dateFormat's yyyyMMddHHmmssSSS strings sort in time order.
	 */
	DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	DateFormat customFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	DateFormat minFormat = new SimpleDateFormat("mm");
	/**
	 * Evaluated once when the interface is initialized, not per handler.
	 */
	String className = Thread.currentThread().getStackTrace()[1].getClassName();

	/**
	 * Static interface methods are not inherited, so each handler declares its own static execute.
	 */
	public static void execute(String dataType) {
	};

	public static  void indexData(List<HashMap<String, String>> results) {
		
		TFADbUtlHelper.indexRecords(results);
		

	}
	
	public static  void indexUniqueData(List<HashMap<String, String>> results, List<String> uniqueFields, boolean update) {
		
		TFADbUtlHelper.indexUniqueData(results, uniqueFields, update);
		

	}
	
	public static void setHandlerLastHealthyRun(String handler, boolean healthy) {
		// Only healthy runs leave a marker; no unique fields are passed to the cache write.
		if (healthy) {
			String timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
			String hostname = new Host().getHostname().trim();
			HashMap<String,String>fields = new HashMap<String,String>();
			fields.put("data_type", "last_tfa_health");
			fields.put("handler", handler);
			fields.put("timestamp", timestamp);
			fields.put("hostname", hostname);
			LuceneCache.indexUniqueFields(fields,null,true);
		}
	}
	
	public static String getHandlerLastHealthyRun(String handler) throws Exception {
		String ret = null;
		IMCache imCache = IMCache.getInstance();
		String hostname=new Host().getHostname().trim();
		List<HashMap<String,String>> tList = null;
		
		Calendar c = Calendar.getInstance();
		Date d = new Date();
		c.setTime(d);
		// With no marker or an empty timestamp the result is one year before now, in the
		// dateFormat layout.
		c.add( Calendar.YEAR, -1);
		String defaultTS = dateFormat.format(c.getTime());
		
		tList = TFADbUtlHelper.getIndexEntry 
			(new String[][] {{ "data_type", "last_tfa_health" },{ "handler", handler },{ "hostname", hostname },{ "timestamp", ""}}, 
				true,1,imCache,new CaseInsensitiveWhitespaceAnalyzer(),true); 
		if (tList != null && tList.size() > 0) {
			String lasttsChk = tList.get(0).get("timestamp"); 
			if (lasttsChk != null && lasttsChk.length() > 0)
				ret = lasttsChk;
			else {
				ret = defaultTS;
			}
		}
		else {
			ret = defaultTS;
		}
		
		return ret;
	}
	
}
