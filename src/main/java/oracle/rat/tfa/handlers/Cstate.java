/*
 * Reads a transaction state XML file and indexes recent txn entries whose status shows neither
 * success nor start. Each txn element's attributes are copied into one flat map with data type,
 * timestamp and host added; entries older than the cutoff or with an empty status are dropped.
 * Kept records go to unique indexing and then to the Lucene cache. The handler is marked as having
 * a healthy run at the end, also when the file is missing or reading it fails, since errors are
 * only logged at info level.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Cstate extends TFAQueryLucene implements TFAHandler{
	
	public Cstate(){}
	
	public static void execute(final String dataType){
				
		// Passed to setHandlerLastHealthyRun on both exits.
		boolean isTfaCrs = true;
		List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();		
		try{
			// A relative path, "var/opt/oracle/cstate.xml", resolved against the process working
			// directory.
			final File fXmlFile = new File("var" + File.separator + "opt" + File.separator + "oracle" + File.separator + "cstate.xml");
			
			if (!fXmlFile.exists()){
				TFAHandler.setHandlerLastHealthyRun(dataType, isTfaCrs);
				return;
			}
			
			// Disallow DOCTYPE declarations to prevent XXE.
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// A parser without this feature throws here; the catch logs it and nothing is indexed.
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fXmlFile);

			doc.getDocumentElement().normalize();

			NodeList nList = doc.getElementsByTagName("txn");

			String stateId = null;
			String stateMsg = null;
			String stateObject = null;
			long stateTS = 0L;
			String stateStatus = null;
			String stateErr = null;
			String stateOutputFile = null;
			String stateErrMsg = null;
			String statePatchNum = null;
			String statePatchHomes = null;
			String stateAction = null;
			String stateOperation = null;
			String stateLogFile = null;
			String stateModule = null;

			String timestamp = dateFormat.format(new Date());
			
			// Converted to whole seconds since the epoch to compare with the ts attributes.
			long now = new Date().getTime();
			now = now/1000L;

			// E.g. now 1000000 gives cutoff 998800, and an entry needs ts strictly above it.
			long stateTSCutoff = now - 1200; // max allowed age for records i.e. 1200 secs (20 mins)
			TFACLogger.handlerlogger.debug("Timestamp - secs now since Epoch " + now);
			
			for (int temp = 0; temp < nList.getLength(); temp++) {

				Node nNode = nList.item(temp);

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element eElement = (Element) nNode;

					stateId = eElement.getAttribute("id");
					stateMsg = eElement.getAttribute("msg");
					stateObject = eElement.getAttribute("object");
					// A missing ts attribute reads as "", which Long.valueOf rejects; the catch
					// ends the loop, but records already gathered are still indexed.
					stateTS = Long.valueOf(eElement.getAttribute("ts"));
					stateStatus = eElement.getAttribute("status");
					stateErr = eElement.getAttribute("err");
					stateOutputFile = eElement.getAttribute("outputfile");
					stateErrMsg = eElement.getAttribute("errmsg");
					statePatchNum = eElement.getAttribute("patchnum");
					statePatchHomes = eElement.getAttribute("patch_homes");
					stateAction = eElement.getAttribute("action");
					stateOperation = eElement.getAttribute("operation");
					stateLogFile = eElement.getAttribute("logfile");
					stateModule = eElement.getAttribute("module");

				} 

				TFACLogger.handlerlogger.debug("Read cstate Line " +stateId +":"+stateMsg+":"+stateTS +":"+stateStatus);
				
				// The checks are case-sensitive substring tests, e.g. "Failed" is kept while
				// "Success" and "Starting" are dropped.
				if (stateTS > stateTSCutoff && stateStatus != null && stateStatus.length() > 0 && 
						!stateStatus.contains("Success") && !stateStatus.contains("Starting")){

					TFACLogger.handlerlogger.debug("Adding cstate record with ID "+stateId +"TS:"+stateTS);

					// Every attribute is stored, with absent ones as the empty strings
					// getAttribute returns.
					HashMap<String, String> record = new HashMap<String, String>();
					record.put("data_type", dataType);
					record.put("timestamp", timestamp);
					record.put("hostname", Global.myhostname);
					record.put("id", stateId);
					record.put("msg", stateMsg);
					record.put("object", stateObject);
					record.put("ts", String.valueOf(stateTS));
					record.put("status", stateStatus);
					record.put("err", stateErr);
					record.put("outputfile", stateOutputFile);
					record.put("errmsg", stateErrMsg);
					record.put("patchnum", statePatchNum);
					record.put("patch_homes", statePatchHomes);
					record.put("action", stateAction);
					record.put("operation", stateOperation);
					record.put("logfile", stateLogFile);
					record.put("module", stateModule);
					
					records.add(record);
				}

				else{
					TFACLogger.handlerlogger.debug("Not Adding cstate record with ID "+stateId +"TS:"+stateTS);
				}
			}
		}

		catch(Exception e){
			TFACLogger.handlerlogger.info("Exception : " + e.getMessage() + " when reading cstate.xml." );
		}
		// With no kept entries nothing is indexed, but the healthy run is still recorded.
		if (records.size() > 0) {
			final ArrayList<String> timestampAttribs = new ArrayList<String>();
			timestampAttribs.add("timestamp");
			// The same list and field list go to unique indexing and then to the Lucene cache.
			TFAHandler.indexUniqueData(records, timestampAttribs, false);
	
			LuceneCache.addRecords(records, timestampAttribs, true);
		} else {
			TFACLogger.handlerlogger.debug("Not Adding cstate To Global Telemetry Cache as records empty");
		}
		TFAHandler.setHandlerLastHealthyRun(dataType, isTfaCrs);
	}
	
}
