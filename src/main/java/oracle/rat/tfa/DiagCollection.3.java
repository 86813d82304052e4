package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.CollectAllDirectoryByFile;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.DiagcollectLog;
import oracle.rat.tfa.util.FileList;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;
import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.archive.RestoreFilesManager;
import oracle.tfa.lcm.common.LCMUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

/**
 * Runs a diagnostic collection and writes files into the shared zip stream held in out. The
 * helpers below all write to that one stream, so each must close its entry before the next begins.
 */
public class DiagCollection implements Runnable {

    /**
     * Set to true by CollectFilesThread once collectExtraFiles returns or throws IOException, so
     * it marks the end of the attempt, not its success.
     */
    private boolean extraFilesCollected = false;
    private String tracefac = "COLLECT";
    private ZipOutputStream out = null;
    /**
     * Counts extra zip parts beyond the first. deleteIncompleteZip derives their names from it:
     * for "host.zip" with a count of 2 it deletes "host_1.zip" and "host_2.zip".
     */
    private int additionalZipCounter = 0;
	DiagcollectLog diaglogs = null;

    /**
     * Zips every file under the directory of cad that passes the XML document filter, ignoring the
     * exception list only for sub-directories. A failure on one file is logged and the loop moves
     * on to the next.
     */
    private void addNoExclusionsDirectoryToZip(CollectAllDirectoryByFile cad, String requestUser, File dest, String fName, String dir, Document xmlDoc) {
        FileInputStream fis = null;
        List<FileEntity> cadFileList = new ArrayList<FileEntity>();

        File directory = new File(cad.getDirectory());
        if(!directory.exists()) return;
        //first find all files in the directory, except excluded ones

        if(requestUser.equalsIgnoreCase("root") )
            cadFileList = listAllFiles(directory, cad.getExceptions());
        else
            cadFileList = checkReadAccess(directory, dest, requestUser,cad.getExceptions());

        FileEntity currentEntity;
        Iterator it = cadFileList.iterator();

        while(it.hasNext()) {
            currentEntity = null;
            try {
                currentEntity = (FileEntity) it.next();
                if (FileList.checkInDocumentFilter(xmlDoc,currentEntity)) {
                    // Called before each entry is opened, so any switch to a new zip part happens
                    // between entries, never inside one.
                    splitZip();
                    String newFName = null;
                    newFName = getFileName(currentEntity.getFileName(), fName);

                    if (newFName != "DONOTCOLLECT") {

                        if (Global.maskingOn) {

                            // With masking on, the zip gets the masked copy written under dir, not
                            // the original file.
                            String output = maskStringsInFile(currentEntity.getFileName(),dir);
                            fis = new FileInputStream(output);
                        } else
                            fis = new FileInputStream(currentEntity.getFileName());


                            ZipEntry ze = new ZipEntry(newFName);
                            // The entry keeps the source file's modification time, not the time it
                            // was zipped.
                            ze.setTime(currentEntity.getLastModified().getTime());
                            out.putNextEntry(ze);
                            IOUtils.copy(fis, out);

                            out.closeEntry();
                        }
                }

            } catch(FileNotFoundException fnfe) {
                TFACLogger.collectionlogger.error("FileNotFoundException: "+fnfe.getMessage() + " Failed to zip file: " + currentEntity.getFileName());
            } catch (ZipException ze) {
                TFACLogger.collectionlogger.error("ZipException: "+ ze.getMessage() + " Failed to zip file: " + currentEntity.getFileName());
            } catch (IOException ioe) {
                TFACLogger.collectionlogger.error("IOException: "+ ioe.getMessage() + " Failed to zip file: " +currentEntity.getFileName());
            } finally {
                if(fis != null) try {
                    fis.close();
                } catch (IOException ioe1) {/*do nothing*/}
            }
        }
    }

     /**
     * Recursively traverses the directory and returns all readable,
     * non-empty files in it. Sub-directories in the exception list
     * are skipped.
     */
    private List<FileEntity> listAllFiles(File dir, Vector<String> exceptions){
        List<FileEntity> files = new ArrayList<FileEntity>();
        try {

            if (!dir.exists()) return files;
            if (dir.isDirectory() ){
                File[] listChildren = null;
                listChildren = dir.listFiles();

                if (listChildren != null && listChildren.length > 0) {
                    for (File child : listChildren) {
                        if (child != null) {
                            try {
                                //if the file is empty, or not readable, don't collect it
                                if ((child.length() == 0 && !child.isDirectory()) || !child.canRead()) continue;
                                if (child.isDirectory()) {

                                    // An exception matches only when its string equals the child's
                                    // absolute path exactly. A skipped directory drops its whole
                                    // subtree.
                                    if (exceptions != null && exceptions.contains(child.getAbsolutePath()))
                                        TFACLogger.collectionlogger.debug("Ignoring Exception in CollectAll Dir: " + child);
                                    else
                                        files.addAll(listAllFiles(child, exceptions));

                                } else
                                    files.add(new FileEntity(child));
                            } catch (NullPointerException e) {
                                TFACLogger.collectionlogger.error("NullPointerException in listAllFiles for file/directory " + child);
                            }
                            catch (SecurityException e) {
                                TFACLogger.collectionlogger.error("SecurityException in listAllFiles for file/directory " + child);
                            }
                        }
                    }
                }
            }
            else
            {
                // A plain file passed in at the top is returned as one entry without the empty or
                // readable checks.
                files.add(new FileEntity(dir));
            }
        } catch (SecurityException e) {
            TFACLogger.collectionlogger.error("Caught Exception in listAllFiles for directory " + dir + " " + e.getMessage());
        }
        return files;
    }

    /**
     * Same walk as above, but each collected path is also written to the check-list file. Here the
     * zero-length test is not limited to files, so a directory whose length() reports 0 is skipped
     * with its contents.
     */
    private List<FileEntity> listAllFiles(File dir, File checkListFileOutput, BufferedWriter bw, Vector<String> exceptions) {
        List<FileEntity> files = new ArrayList<FileEntity>();
        try {

            if (!dir.exists()) return files;

            if (dir.isDirectory()) {
                File[] listChildren = null;
                listChildren = dir.listFiles();

                if (listChildren != null && listChildren.length > 0) {
                    for (File child : listChildren) {
                        if (child != null) {
                            try {
                                //if the file is empty, or not readable, don't collect it
                                if (child.length() == 0 || !child.canRead()) continue;
                                if (child.isDirectory()) {
                                    if (exceptions == null || !exceptions.contains(child.getAbsolutePath()))
                                        files.addAll(listAllFiles(child, checkListFileOutput, bw, exceptions));
                                    else
                                        continue;
                                } else {

                                    // A path under a mapped directory is written to the list only
                                    // if that mapping is "private". Paths under other mapped
                                    // directories are still collected but never sent for the
                                    // access check. Unmapped paths are always written.
                                    DirectoryMappingType dmt = DirectoryMappings.getInstance().lookForDirectory(child.getAbsolutePath());
                                    if (dmt != null) {
                                        if (dmt.permission.equals("private")) {
                                            if (checkListFileOutput != null && checkListFileOutput.exists() && bw != null)
                                                bw.write(child.getAbsolutePath() + "\n");
                                        }
                                    } else if (checkListFileOutput != null && checkListFileOutput.exists() && bw != null)
                                        bw.write(child.getAbsolutePath() + "\n");
                                    // Added whether or not its path was written to the list. Only
                                    // listed paths can later be removed by checkReadAccess.
                                    files.add(new FileEntity(child));
                                }
                            } catch (FileNotFoundException e) {
                                TFACLogger.collectionlogger.error("FileNotFoundException in listAllFiles for file/directory " + child);
                            } catch (IOException e) {
                                TFACLogger.collectionlogger.error("IOException in listAllFiles for file/directory " + child);
                            } catch (NullPointerException e) {
                                TFACLogger.collectionlogger.error("NullPointerException in listAllFiles for file/directory " + child);
                            } catch (SecurityException e) {
                                TFACLogger.collectionlogger.error("SecurityException in listAllFiles for file/directory " + child);
                            }
                        }
                    }
                }
            } else {
                try {
                    if (checkListFileOutput != null && checkListFileOutput.exists() && bw != null)
                        bw.write(dir.getAbsolutePath() + "\n");
                    files.add(new FileEntity(dir));
                } catch (FileNotFoundException e) {
                    TFACLogger.collectionlogger.error("FileNotFoundException in listAllFiles for file " + dir);
                } catch (IOException e) {
                    TFACLogger.collectionlogger.error("IOException in listAllFiles for file " + dir);
                }
            }
        } catch (SecurityException e) {
            TFACLogger.collectionlogger.error("Caught Exception in listAllFiles for directory " + dir + " " + e.getMessage());
        }
        return files;
    }

    /**
     * Writes candidate paths to <dest>/checkFileListAccessCollectdir<millis>.lst, runs the
     * read-access script for requestUser, then removes every path named in the matching .out file.
     * For millis 1700000000000 both files share the base
     * "checkFileListAccessCollectdir1700000000000". On IOException the list built so far is
     * returned unchecked.
     */
    private List<FileEntity> checkReadAccess(File directory, File desBaseDir, String requestUser,final Vector<String> exceptions) {
        List<FileEntity> files = new ArrayList<FileEntity>();
        BufferedWriter outWriter = null;
        BufferedReader reader = null;
        Calendar calendar = Calendar.getInstance();
        String baseName = desBaseDir.getAbsolutePath() + File.separator + "checkFileListAccess" + "Collectdir" + calendar.getTimeInMillis();

        try {
            File checkListFileOutput2= new File(baseName+".lst");
            if (!checkListFileOutput2.exists()) {
                checkListFileOutput2.createNewFile();
            }
            outWriter = new BufferedWriter(new FileWriter(checkListFileOutput2, true));
            files = listAllFiles(directory, checkListFileOutput2, outWriter, exceptions);

            // Closed before the script runs so every buffered path is in the file when it is read.
            if (outWriter != null) outWriter.close();

            FileList.executeReadAccessScript(checkListFileOutput2, requestUser);
            //Check if the user can read the files or not
            //Reading is done from OUT file and then files are removed accordingly from files list
            File checkOutput = new File(baseName+".out");
            if (checkOutput != null && checkOutput.exists()) {
                reader = new BufferedReader(new FileReader(checkOutput));
                String line;
                while ((line = reader.readLine()) != null) {
                    TFACLogger.collectionlogger.debug("Entry to be removed: " + line);
                    // Each line is trimmed and taken as a path. Removal only happens when
                    // FileEntity equality matches this new entity with the one in the list.
                    FileEntity temp = new FileEntity(new File(line.trim()));
                    if (temp != null) {
                        Boolean result = files.remove(temp);
                        TFACLogger.collectionlogger.debug("FileEntity removed: " + temp.getFileName() + " " + result);
                    }
                }// end while
                reader.close();
            }
            // Both work files are removed once the list has been filtered.
            checkListFileOutput2.delete();
            checkOutput.delete();

        } catch (FileNotFoundException fnfe) {
            TFACLogger.collectionlogger.error("FileNotFoundException in chechReadAccess: " + fnfe.getMessage());

        } catch (IOException ioe) {
            TFACLogger.collectionlogger.error("IOException in checkReadAccess: " + ioe.getMessage());
        } finally {
            try {
                if( null != reader)
                    reader.close();
                if(outWriter!=null)
                    outWriter.close();

            }catch (IOException e) {
                e.printStackTrace();
            }
        }

        return files;
    }

    /**
     * Adds the file under its base name only, with no splitZip call and no timestamp set.
     */
    private void addTFADummyFileToZip(String tfaDummyFileName) {
        FileInputStream fis= null;

        try {
            File tfaDummyFile =  new File(tfaDummyFileName);
            fis = new FileInputStream(tfaDummyFile);

            ZipEntry ze = new ZipEntry(tfaDummyFile.getName());
            out.putNextEntry(ze);
            IOUtils.copy(fis, out);

            out.closeEntry();
        } catch (FileNotFoundException ex) {
            TFACLogger.collectionlogger.error("ZipForDates : FileNotFoundException in adding TFA file to zip");
        } catch (IOException ex) {
            TFACLogger.collectionlogger.error("ZipForDates : IOException in adding TFA file to zip");
        } finally {
        	try {
				if( null != fis)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }

    /**
     * Zips only the regular files directly inside destDir. The "extras" sub-directory created here
     * receives masked copies and is itself skipped by the isDirectory check. destDir must exist as
     * a directory for listFiles to return an array.
     */
    private void addExtraFilesToZip(String destDir, String fName) {
        FileInputStream fis =  null;
        String extraFileDir=destDir+File.separator+"extras";
        File fext = new File(extraFileDir);
        fext.mkdir();
        File fs = new File(destDir);
        for(File f : fs.listFiles())
        {
            try {
        	fis = null;
                if(f.exists() && ! f.isDirectory())
                {
                    TFACLogger.collectionlogger.debug("Adding "+ f + " to zip file");
                    splitZip();
                    String newFName = null;
                    newFName = getFileName(f.getName(), fName);

                    // getFileName returns the marker "DONOTCOLLECT" for files that must not be
                    // zipped.
                    if (newFName != "DONOTCOLLECT") {
                        ZipEntry ze = new ZipEntry(newFName);
                        ze.setTime(f.lastModified());
                        out.putNextEntry(ze);
                        if(Global.maskingOn)
                        {
                            String output = maskStringsInFile(f.getAbsolutePath(),extraFileDir);
                            fis = new FileInputStream(output);
                        }
                        else
                            fis = new FileInputStream(f.getAbsolutePath());

                        if(fis!=null) {
                            IOUtils.copy(fis, out);
                            fis.close();
                        }
                        out.closeEntry();
                    }
                }
            } catch (FileNotFoundException ex) {
                TFACLogger.collectionlogger.debug("FileNotFoundException in adding extra files to zip " + f.getName());
            } catch (IOException ex) {
                TFACLogger.collectionlogger.debug("IOException in adding extra files to zip " + f.getName());
            } finally {
            	try {
    				if( null != fis)
    					fis.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
            }

        }
    }

        /**
         * Restores archived files for the date range and zips them under "ArchiveStore". Nothing
         * is done in offline mode or when LCM is not configured. An LCMException ends the whole
         * restore, while an IOException skips only the one file.
         */
        private void addArchivedFilesToZip( final Date fromDate,final Date toDate, String parentDirName) {
        if (Global.offlineMode) {
        	  return;
        }
        if (LCMUtils.isLcmConfigured() == false) {
        	  return;
        }
        try {
            RestoreFilesManager rfm = new RestoreFilesManager();
                // Both dates are converted to local date-times in the JVM's default zone before
                // being passed to restore.
                for(Path file : rfm.restore(LocalDateTime.ofInstant(fromDate.toInstant(), ZoneId.systemDefault()), LocalDateTime.ofInstant(toDate.toInstant(), ZoneId.systemDefault()))) {
                    TFACLogger.collectionlogger.debug("Adding " + file + " to zip file");
                    splitZip();
                    // A restored file "x.log" becomes an entry path built from
                    // "ArchiveStore/x.log" using the platform separator.
                    String newFName = getFileName(Paths.get("ArchiveStore", file.getFileName().toString()).toString(), parentDirName);
                    if (newFName != "DONOTCOLLECT") {
                        ZipEntry ze = new ZipEntry(newFName);
                        ze.setTime(file.toFile().lastModified());
                        try (FileInputStream fis = new FileInputStream(file.toFile());) {
                            out.putNextEntry(ze);
                            IOUtils.copy(fis, out);
                        } catch (IOException e) {
                            TFACLogger.collectionlogger.error("IOException in adding archived file, " + file + " to zip");
                            e.printStackTrace();
                        }
                    }
                }
        } catch (LCMException ex) {
            TFACLogger.collectionlogger.error("LCMException " + ex.getMessage() + " occurred while restoring archived files");
        }
    }

    private void deleteAllFilesFromBucketDirectory(File bucketDirectory) {
        try {
            FileUtils.deleteDirectory(bucketDirectory);
        } catch (IOException ie) {
            TFACLogger.collectionlogger.error("Exception in deleteAllFilesFromBucketDirectory");
        }
    }



    private class CollectFilesThread extends Thread {

        private String hostName;
        private String tempDir;
        private Date startDate;
        private Date endDate;
        private Map<String, List<String>> actions;
        private Date chmosStartDate;
        private Date chmosEndDate;
        private String xmlFilterFile;
        private String requestUser;

        private CollectFilesThread(String hostName, String tempDir, Date startDate, Date endDate, String requestUser,
                                   Map<String, List<String>> actions, Date chmosStartDate, Date chmosEndDate, String xmlFilterFile) {
            this.hostName = hostName;
            this.tempDir = tempDir;
            this.startDate = startDate;
            this.endDate = endDate;
            this.actions = actions;
            this.chmosStartDate = chmosStartDate;
            this.chmosEndDate = chmosEndDate;
            this.xmlFilterFile = xmlFilterFile;
            this.requestUser = requestUser;

            // Installs the heap dumper on this collection thread when it is constructed.
            HsJvmHeapDumper.installDumper(this);
        }

        public void run() {
            TFACLogger.collectionlogger.debug("Started new thread for collecting extra files...");
            String TZ = Properties.timezone;
    		TFACLogger.collectionlogger.debug("Session TZ : " + TZ);
            String startTime, endTime, startTimeForCellMetrics = null, endTimeForCellMetrics = null;
            // sdf feeds the general and CHMOS times. sdfCell adds a literal 'T' and a numeric zone
            // offset such as +0000 for storage metrics.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		SimpleDateFormat sdfCell =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            // With no session time zone set, both formats use the JVM default zone.
            if (TZ != null) {
    			TimeZone timezone = TimeZone.getTimeZone(TZ);
    			sdf.setTimeZone(timezone);
    			sdfCell.setTimeZone(timezone);
    		}
    		startTime = sdf.format(startDate);
            endTime = sdf.format(endDate);
            // Cell-metric times are computed only when "storagemetrics" is requested. Otherwise
            // null is passed for both.
            if(actions.containsKey("storagemetrics")) {
                startTimeForCellMetrics = sdfCell.format(startDate);
                endTimeForCellMetrics = sdfCell.format(endDate);
            }
            TFACLogger.collectionlogger.debug("startTimeForCellMetrics : "+ startTimeForCellMetrics +" endTimeForCellMetrics : " + endTimeForCellMetrics );
            String chmosStartTime = null, chmosEndTime = null;
            //for collecting CHMOS data based on the specified start and end time
            if (chmosStartDate != null && chmosEndDate != null) {
                chmosStartTime = sdf.format(chmosStartDate);
                chmosEndTime = sdf.format(chmosEndDate);
                TFACLogger.collectionlogger.debug("For collecting CHMOS data, startTime : " + chmosStartTime + " endTime : " + chmosEndTime);
            } else {
                TFACLogger.collectionlogger.debug("For collecting CHMOS data, startTime : " + startTime + " endTime : " + endTime, tracefac);
            }

            try {
                collectExtraFiles(hostName, tempDir, startTime, endTime, requestUser, actions, chmosStartTime, chmosEndTime, startTimeForCellMetrics, endTimeForCellMetrics, xmlFilterFile);
            } catch (IOException ioe) {
                extraFilesCollected = true;
                TFACLogger.collectionlogger.error("IOException in collect extra files");
            }
            TFACLogger.collectionlogger.debug("Completed collection of Additional Diagnostic Information...");
            diaglogs.writeLog("Completed collection of additional diagnostic information...", true);
            extraFilesCollected = true;
    	}


    }

    /**
     * Removes the temp list, the main zip, every numbered part recorded by additionalZipCounter,
     * and the "<zip>.txt" companion file. Failed deletes are not logged. String.replace strips
     * every ".zip" in the path, not just the suffix.
     */
    public void deleteIncompleteZip(File checkListFileOutput,String localNode) {
        deleteTempFiles(checkListFileOutput);
        TFACLogger.collectionlogger.debug("Deleting " + localNode);
        File ff =  new File(localNode);
        boolean result = ff.delete();
        if(result)
            TFACLogger.collectionlogger.debug(localNode+ " deleted successfully.");
        if (additionalZipCounter > 0) {
            String localNodeNewName = localNode.replace(".zip","");
            for (int i = 0; i<additionalZipCounter; i++) {
                String newZipName = localNodeNewName + "_" + (i+1) + ".zip";

                File ff1 =  new File(newZipName);
                boolean result1 = ff1.delete();
                if(result1)
                    TFACLogger.collectionlogger.debug(localNode+ " deleted successfully.");
            }
        }
        TFACLogger.collectionlogger.debug("Deleting "+localNode+".txt");
        File ff2 =  new File(localNode+".txt");
        boolean result2 = ff2.delete();
        if(result2)
            TFACLogger.collectionlogger.debug(localNode+".txt deleted successfully");
    }

    /**
     * Appends the ACFS log to fileName line by line, dropping lines that start with "Trace file"
     * or "Oracle Database". Every line is written with "\n", whatever the platform.
     */
    public void appendAcfsLog(String fileName , String acfsFileName)
    {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try
        {
            reader = new BufferedReader(new FileReader(acfsFileName));
            // Opened in append mode, so content already in fileName is kept.
            writer = new BufferedWriter(new FileWriter(fileName,true));
            String currentline = null;
            while((currentline = reader.readLine()) != null)
            {
                if(currentline.startsWith("Trace file"))
                    continue;
                if(currentline.startsWith("Oracle Database"))
                    continue;
                writer.write(currentline);
                writer.write("\n");
            }
        }catch(FileNotFoundException ex)
        {
            TFACLogger.collectionlogger.error("FileNotFoundException encountered in ACFS log file consolidation");
        }catch(IOException ie)
        {
            TFACLogger.collectionlogger.error("IOException encountered in  ACFS log file consolidation");
        }
        finally
        {
        	try {
				if( null != reader)
					reader.close();
				if( null != writer)
					writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }

}
