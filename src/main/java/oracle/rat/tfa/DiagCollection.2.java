package oracle.rat.tfa;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexUtils;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import org.apache.commons.io.IOUtils;

public class DiagCollection implements Runnable {

	private String collectionId;

	/**
	 * Holds this object's monitor through the one-second pause after starting the inventory
	 * thread, so concurrent callers on the same instance are serialized and each waits about a
	 * second.
	 */
	public synchronized void startDiagInventoryThread(Action action) {

		(new Thread(new TFAInventoryManager(action), "Inventory_" + this.collectionId)).start();
		try {
			// An interrupt during the pause is swallowed and the thread's interrupt flag is not
			// restored.
			Thread.sleep(1000L);
		} catch (InterruptedException ex) {
        }
	}

	/**
	 * Null or empty means no filter: every file in the directory is zipped.
	 */
	private List<String> pattern = null;

	/**
	 * The archive that every add*ToZip method writes into; it must be open before any of them
	 * runs.
	 */
	private ZipOutputStream out = null;

	private String myHostName = null;

	private void runRemoteDiagCollection(String collectionArgs) {
        PrimaryIndex<?, TFAHost> allTFAHosts = DbManager.getInstance().getAllEntities(TFAHost.class);
			
			// Berkeley DB JE cursors must be closed, so the finally block closes this one even
			// when a ThreadInterruptedException is rethrown.
			EntityCursor<TFAHost> hostsCursor = null;
			try {
				hostsCursor = (EntityCursor<TFAHost>)allTFAHosts.entities();
				for (TFAHost host : hostsCursor)
				{
					// The local host is always skipped. Other hosts are targeted when the
					// arguments contain "-node all" or their trimmed hostname.
					if (!host.getHostname().trim().equals(this.myHostName) && (
					collectionArgs.contains("-node all") || collectionArgs.contains(host.getHostname().trim()))) {
					// Request format is "<localhost>:startdiagcollection:<args>", sent as a single
					// line.
					String remoteRequest = this.myHostName + ":startdiagcollection:" + collectionArgs;
				
				
					TFACLogger.collectionlogger.debug("Remote request  : " + remoteRequest);
					TFACLogger.collectionlogger.debug("Making Socket connection to :" + host.getHostname());
				
					String trustStorePath = Properties.trustStore;
					String trustStorePassword = Properties.trustStorePassword;
					SSLSocket sslSocket = null;
					try {
						sslSocket = SocketManager.getSecureSocketConnection(host.getHostname().trim(), Global.getSocketPort(), trustStorePath, trustStorePassword);
				
						if (sslSocket == null) {
							TFACLogger.collectionlogger.debug("Unable to connect to " + host);
						} else {
							// This PrintWriter shadows the zip field out. Autoflush pushes the
							// line out before the socket is closed; no reply is read.
							PrintWriter out = new PrintWriter(sslSocket.getOutputStream(), true);
							out.println(remoteRequest);
							if (!sslSocket.isClosed()) {
								sslSocket.close();
							}
						} 
					} catch (IOException e) {
							TFACLogger.collectionlogger.error("DiagCollection : IOException while sending remote diagcollection request to " + host);
					} catch (com.sleepycat.je.ThreadInterruptedException e) {
							TFACLogger.collectionlogger.error("DiagCollection : ThreadInterruptedException while sending remote diagcollection request to " + host);
							// Interrupts are rethrown rather than logged so the caller stops
							// sending further requests.
							throw e;
					} catch (Exception e) {
							TFACLogger.collectionlogger.error("DiagCollection : Exception while sending remote diagcollection request to " + host + " " + e.getMessage());
					}
				
				}
			  }	
			}
			finally {
				if (null != hostsCursor)
					hostsCursor.close();
			}		
         }

	private Date getTimestampFromFlags(String flags) {
		Date timestamp = null;
		// A single-space split means repeated spaces leave empty tokens between words.
		String[] tokens = flags.split(" ");
		String dateString = null;

		for (int i = 0; i < tokens.length; i++) {
			// The last "-for" wins. A second token is appended as the time only when it contains
			// ':'. For example, "-for Mar/05/2024 10:00" yields "Mar/05/2024 10:00". With no
			// "-for", the result is null.
			if (tokens[i].equalsIgnoreCase("-for"))
				if (flags.contains(":") && tokens[i + 2].contains(":")) {
					dateString = tokens[i + 1] + " " + tokens[i + 2];
				} else {
					dateString = tokens[i + 1];
				}
		}
		
		if (dateString != null) {
			timestamp = StringUtil.getDateFromString(dateString);
		}
		return timestamp;
	}
	private String getOutFileFromFlags(String flags) {
		String outFile = null;
		String[] tokens = flags.split(" ");
		for (int i = 0; i < tokens.length; i++) {
			// The last "-z" wins; null when the flag is absent.
			if (tokens[i].equalsIgnoreCase("-z")) {
				outFile = tokens[i + 1];
			}
		}
  return outFile;
	}
	private String getArgumentsForInventory(String componentsList, Map<String, List<String>> allComponents, Map<String, List<String>> optSubComponents, String xmlBlob) {
		String xmlString = xmlBlob;
		String[] tokens = componentsList.trim().split(" ");
		for (int i = 0; i < tokens.length; i++) {
			String tempItem = tokens[i].trim();
			String nextItem = null;
			// Components named "database" are passed on as "rdbms".
			if (tempItem.contains("database")) {
				tempItem = tempItem.replace("database", "rdbms");
			}
			// Each token is passed with the token after it, or null for the last one.
			if (i < tokens.length - 1) {
				nextItem = tokens[i + 1];
			}
			buildComponentList(tempItem, allComponents, optSubComponents, nextItem);
		}

		// An existing closing tag is stripped so new components land inside the same element, and
		// it is re-added at the end.
		if (xmlString.contains("</components>")) {
			xmlString = xmlString.replace("</components>", "");
		} else {
			xmlString = xmlString + "<components>";
		}

		for (String key : allComponents.keySet()) {
			if (allComponents.get(key) != null) {
				for (String subcomponent : (List<String>)allComponents.get(key)) {
					String subcomponent_values = subcomponent;
					// "db~i1~i2" produces two components, each with database "db" and one
					// instance. A value without '~' produces a database-only component.
					if (subcomponent.contains("~")) {
						String[] results = subcomponent.split("~");
						if (results != null && results.length > 0) {
							String db = results[0];
							for (int count = 1; count < results.length; count++) {
								String inst = results[count];
								xmlString = xmlString + "<component><name>" + key.toUpperCase() + "</name>";
								xmlString = xmlString + "<sub-components>";
								xmlString = xmlString + "<subcomponent name=\"database\">";
								xmlString = xmlString + db + "</subcomponent>";
								xmlString = xmlString + "<subcomponent name=\"instance\">";
								xmlString = xmlString + inst + "</subcomponent>";
								xmlString = xmlString + "</sub-components>";
								xmlString = xmlString + "</component>";
							}
						}
					} else {
						xmlString = xmlString + "<component><name>" + key.toUpperCase() + "</name>";
						xmlString = xmlString + "<sub-components>";
						xmlString = xmlString + "<subcomponent name=\"database\">";
						xmlString = xmlString + subcomponent_values + "</subcomponent>";
						xmlString = xmlString + "</sub-components>";
						xmlString = xmlString + "</component>";
					} 
				} 
			} else {
				xmlString = xmlString + "<component><name>" + key.toUpperCase() + "</name>";
				xmlString = xmlString + "</component>";
			}
		} 
		if (Properties.getInstance().getNodeType().equalsIgnoreCase("CELL")) {
			xmlString = xmlString + "<component><name>CELL</name>";
			xmlString = xmlString + "</component>";
			
			// Adds CELL to the caller's map as well as to the XML.
			allComponents.put("CELL", null);
		}

		if (!xmlString.contains("</components>")) {
			xmlString = xmlString + "</components>";
		}

		return xmlString;
  }

	private Date getDateFromString(String timeString) {
		String tmpString = null;
		// Runs of whitespace collapse to one space first, so "2024-03-05   10:15" still splits
		// into a date part and a time part.
		timeString = timeString.trim().replaceAll("\\s+", " ");
		// tokens end up ordered as month, day, year, then optional hour, minute, second
		String[] tokens = null;
		if (timeString.contains(".")) {
			tokens = timeString.split("\\.");
		} else if (timeString.contains("-") && timeString.contains(":")){
		String[] bothtokens = timeString.split(" ");
		if (bothtokens.length > 1) {
			String[] datetokens = bothtokens[0].trim().split("-");
			String[] timetokens = bothtokens[1].trim().split(":");
			tokens = new String[datetokens.length + timetokens.length];
			// Year-first dates are reordered. For example, "2024-03-05 10:15:30" becomes [03, 05,
			// 2024, 10, 15, 30], which is March 5 2024 10:15:30.
			tokens[0] = datetokens[1].trim();
			tokens[1] = datetokens[2].trim();
			tokens[2] = datetokens[0].trim();
			for (int i = 0; i < timetokens.length; i++) {
				tokens[datetokens.length + i] = timetokens[i].trim();
			}
		} 
		} else if (timeString.contains("-")) {
			tokens = timeString.split("-");
			tmpString = timeString;
			tokens = new String[tokens.length];
			tokens[0] = tmpString.split("-")[1].trim();
			tokens[1] = tmpString.split("-")[2].trim();
			tokens[2] = tmpString.split("-")[0].trim();
		} else if (timeString.contains("/") && timeString.contains(" ")){
				String[] bothtokens = timeString.split(" ");
		if (bothtokens.length > 1) {
			String[] datetokens = bothtokens[0].trim().split("/");
			String[] timetokens = bothtokens[1].trim().split(":");
			tokens = new String[datetokens.length + timetokens.length];
			for (int i = 0; i < datetokens.length; i++) {
				tokens[i] = datetokens[i].trim();
			}
			for (int i = 0; i < timetokens.length; i++) {
				tokens[datetokens.length + i] = timetokens[i].trim();
			}
		} 
		} else if (timeString.contains("/")){
			tokens = timeString.split("/");
		} else {
			// A string with no '.', '-' or '/' is rejected with EmptyStackException, the same
			// exception used for missing day or year; callers must treat it as a parse failure.
			throw new EmptyStackException();
		}

		int month = 0;
		int year = 0;
		int date = 0;
		int hour = 0;
		int minute = 0;
		int second = 0;


		Calendar cal = Calendar.getInstance();
		if (tokens.length > 0) {

				String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

				String[] lowercmonths = { "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" };

				List<String> mFullform = Arrays.asList(months);
				List<String> mShortform = Arrays.asList(lowercmonths);
			// Month names match case-insensitively and give 0..11; numeric months are 1-based and
			// get one subtracted.
			if (mShortform.contains(tokens[0].toLowerCase())) {
				month = mShortform.indexOf(tokens[0].toLowerCase());
			} else {
				month = (new Integer(tokens[0])).intValue() - 1;
			}

			TFACLogger.collectionlogger.debug("Setting Month to " + mFullform.get(month));
			if (tokens.length > 1) {
				date = (new Integer(tokens[1])).intValue();
				TFACLogger.collectionlogger.debug("Setting Day to " + tokens[1]);
				if (tokens.length > 2) {
					year = (new Integer(tokens[2])).intValue();
					
					// Two-digit years below 30 are treated as 20xx, so "24" becomes 2024. A year
					// of 30 or more is left as given.
					if (year < 30) {
						year += 2000;
					}
					TFACLogger.collectionlogger.debug("Setting Year to " + year);
					if (tokens.length > 3 && tokens[3] != null) {
						TFACLogger.collectionlogger.debug("Setting Hour to " + tokens[3]);
						hour = (new Integer(tokens[3])).intValue();
					}
					if (tokens.length > 4 && tokens[4] != null) {
						TFACLogger.collectionlogger.debug("Setting Minute to " + tokens[4]);
						minute = (new Integer(tokens[4])).intValue();
					}
					if (tokens.length > 5 && tokens[5] != null) {
						TFACLogger.collectionlogger.debug("Setting Second to " + tokens[5]);
						second = (new Integer(tokens[5])).intValue();
					}


					// Calendar field numbers: 2 is MONTH, 5 is DAY_OF_MONTH, 1 is YEAR, 11 is
					// HOUR_OF_DAY, 12 is MINUTE and 13 is SECOND. Milliseconds keep the current
					// time's value.
					cal.set(2, month);
					cal.set(5, date);
					cal.set(1, year);
					cal.set(11, hour);
					cal.set(12, minute);
					cal.set(13, second);
				} else {
					TFACLogger.collectionlogger.info("NO YEAR FOUND***");
					throw new EmptyStackException();
				} 
			} else {
				TFACLogger.collectionlogger.info("NO DAY FOUND***");
				throw new EmptyStackException();
			} 
		} else {
			TFACLogger.collectionlogger.info("NO MONTH FOUND***");
			throw new EmptyStackException();
		} 
		return cal.getTime();
	}

	private void addAdrIncidentFilesToZip(Map<String, List<String>> optSubComponents, Date cutoffFrom, Date cutoffTo, String srcFileName, String destFileName) {
		try {
			List<String> optionalArgs = optSubComponents.get("rdbms");

			List<String> filesInRange = new ArrayList<>();
			// Index timestamps look like "20240305101530123", ending in milliseconds.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");


			String jsonInput = "{\"data_type\":\"event\", \"name\":\"Incident\"}";
			String[] jsonArg = new String[8];
			jsonArg[0] = "-tfahome";
			jsonArg[1] = Properties.tfaHome;
			jsonArg[2] = "-indexloc";
			jsonArg[3] = Properties.outputDir + File.separator + "index";
			jsonArg[4] = "-json";
			jsonArg[5] = jsonInput;
			jsonArg[6] = "-fields";
			jsonArg[7] = "all";
			TFACLogger.collectionlogger.debug("Inside addAdrIncidentFilesToZip : indexSearch : ARGS: " + String.join(" ", (CharSequence[]) jsonArg));

			String result = null;
			try {
			result = TFAIndexSearcher.indexSearch(jsonArg);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			TFACLogger.collectionlogger.debug("Inside addAdrIncidentFilesToZip : indexSearch : RESULT: " + result);
			List<?> resmap = null;

					if (result != null)
			resmap = TFAIndexUtils.parseJSONToHash(result);

			if (resmap != null) {
				try {
				for (int x = 0; x < resmap.size(); x++) {
			
					// The path is the second ':' field. When that field reads "incident details",
					// the path is the third field instead.
					String[] tempToken = ((String)((HashMap)resmap.get(x)).get("content")).split(":");
					String file = ((String)tempToken[1]).trim();
					if (((String)tempToken[1]).trim().toLowerCase().contains("incident details")) {
						file = ((String)tempToken[2]).trim();
					}

					Date tmpDate = dateFormatter.parse((String)((HashMap)resmap.get(x)).get("timestamp"));
					String component = (String)((HashMap)resmap.get(x)).get("component");
					String database = (String)((HashMap)resmap.get(x)).get("database");

					TFACLogger.collectionlogger.debug("Comparing ADR incident time : " + tmpDate + " with : " + cutoffFrom + " and " + cutoffTo);

					// Both ends of the range are exclusive; an incident stamped exactly at a
					// cutoff is skipped.
					if (tmpDate.after(cutoffFrom) && tmpDate.before(cutoffTo)) {
						TFACLogger.collectionlogger.debug("Collecting incident with component : " + component);
						TFACLogger.collectionlogger.debug("Comparing incident database : " + database + " with " + optionalArgs);
						// No rdbms options means incidents from every database are taken.
						// Otherwise the database name must appear in the options in all-lower or
						// all-upper case.
						if (optionalArgs == null) {
							filesInRange.add(file);
							
						} else if (optionalArgs.contains(database.toLowerCase()) || optionalArgs.contains(database.toUpperCase())) {
							filesInRange.add(file);
							
						} 
					} 
				} 
				} catch (com.sleepycat.je.ThreadInterruptedException e) {
					TFACLogger.collectionlogger.error("DiagCollection: ThreadInterruptedException while collecting ADRIncidents");
					throw e;
				} catch (DatabaseException e) {
					TFACLogger.collectionlogger.error("DiagCollection: DatabaseException while collecting ADRIncidents");
				} catch (Exception e) {
					TFACLogger.collectionlogger.error("DiagCollection: Exception while collecting ADRIncidents");
				}
			} 

			TFACLogger.collectionlogger.debug("List of incident files satisfying our time range : " + filesInRange);

			FileInputStream inputStream = null;
			for (String filename : filesInRange) {
				TFACLogger.collectionlogger.debug("Incident Filename: " + filename);
				inputStream = null;
				String fileName = getFileName(filename, srcFileName);
				TFACLogger.collectionlogger.debug("Pruned FileName: " + fileName);
				// "DONOTCOLLECT" from getFileName marks a file to skip.
				if (!fileName.equals("DONOTCOLLECT")) try {
					// Called before each entry so the archive can be split ahead of the next
					// write.
					splitZip();
					if (Global.maskingOn) {
						String maskedFile = maskStringsInFile(filename, destFileName);
						inputStream = new FileInputStream(maskedFile);
					} else {
						inputStream = new FileInputStream(filename);
					} 
					ZipEntry anEntry = new ZipEntry(fileName);
 				// The entry time comes from the original file, even when a masked copy supplies
 				// the bytes.
 				anEntry.setTime((new File(filename)).lastModified());
 				this.out.putNextEntry(anEntry);
 				IOUtils.copy(inputStream, this.out);
 				this.out.closeEntry();
   } catch (ZipException ex) {
 				TFACLogger.collectionlogger.error("ZipException: Failed to zip file: " + filename);
   } catch (IOException ex) {
 				TFACLogger.collectionlogger.error("IOException: Failed to zip file: " + filename);
 				ex.printStackTrace();
   } catch (com.sleepycat.je.ThreadInterruptedException e) {
				TFACLogger.collectionlogger.error("ThreadInterruptedException: Failed to zip file: " + filename);
				throw e;
   } catch (Exception e) {
				TFACLogger.collectionlogger.error("Exception: " + e.getMessage() + " Failed to zip file: " + filename);
   } finally {
 				try {
 					if (null != inputStream) inputStream.close(); 
    } catch (IOException e) {
 					e.printStackTrace();
 				} 
  } 
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} 
	} 

	private void addZipInfoFileToZip(String tfaBase) throws Exception {
		FileInputStream inStream = null;
		try {
			// Reads "<tfaBase>.txt". The entry is named without the directory, and a missing file
			// is only logged.
			File infoFile = new File(tfaBase + ".txt");
			inStream = new FileInputStream(infoFile);
			this.out.putNextEntry(new ZipEntry(infoFile.getName()));
			IOUtils.copy(inStream, this.out);
			this.out.closeEntry();
		} catch (FileNotFoundException e) {
			TFACLogger.collectionlogger.error("DiagCollection : FileNotFoundException in addInfoFileToZip");
		} catch (IOException ioe) {
			TFACLogger.collectionlogger.error("DiagCollection : IOException in addInfoFileToZip");
		} catch (com.sleepycat.je.ThreadInterruptedException e) {
			TFACLogger.collectionlogger.error("DiagCollection : ThreadInterruptedException in addInfoFileToZip");
			throw e;
		} finally {
			try {
				if (null != inStream)
					inStream.close(); 
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
	private  void addAllFilesInDirectoryToZip(File zipFileInfo, String zipPath, File infoDir, String diagcollectBase, String tfaBase) {
			// A missing directory adds nothing.
			if (!zipFileInfo.exists())
				return; 
			FileInputStream inputStream = null;
			
			List<FileEntity> filesToZip = new ArrayList<>();
			if (zipPath.equalsIgnoreCase("root")) {
				filesToZip = listAllFiles(zipFileInfo, null);
			} else {
				filesToZip = checkReadAccess(zipFileInfo, infoDir, zipPath, null);
			} 
			inputStream = null;
 
			for (FileEntity file : filesToZip) {
				inputStream = null;
	
				String fileName = getFileName(file.getFileName(), diagcollectBase);

				if (!"DONOTCOLLECT".equals(fileName))
				 try {
					 boolean matchFound = false;

                if (this.pattern != null && this.pattern.size() > 0) 
							 matchFound = isFileMatchingPattern(file);
			
					// With a pattern set, only matching files are added.
					if (this.pattern == null || this.pattern.size() <= 0 || matchFound) {
						splitZip();
						
						if (Global.maskingOn) {
							String maskedFile = maskStringsInFile(file.getFileName(), tfaBase);
							inputStream = new FileInputStream(maskedFile);
						} else {
							inputStream = new FileInputStream(file.getFileName());
						} 
						ZipEntry anEntry = new ZipEntry(fileName);
						// The entry keeps the file's recorded modification time.
						anEntry.setTime(file.getLastModified().getTime());
						this.out.putNextEntry(anEntry);
						IOUtils.copy(inputStream, this.out);
						this.out.closeEntry();
					} 
				} catch (FileNotFoundException e) {
					TFACLogger.collectionlogger.error("FileNotFoundException: " + e.getMessage() + " Failed to zip file: " + file.getFileName());
				} catch (ZipException ex) {
					TFACLogger.collectionlogger.error("ZipException: " + ex.getMessage() + " Failed to zip file: " + file.getFileName());
				} catch (IOException ex) {
					TFACLogger.collectionlogger.error("IOException: " + ex.getMessage() + " Failed to zip file: " + file.getFileName());
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
						}
					} 
				} 
			} 
	}

}
