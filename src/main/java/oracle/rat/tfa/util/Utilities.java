/*
 * Static helpers for timestamp formatting, parsing relative time strings, reading and rewriting
 * key=value property files, keeping secret keys in a TFAWallet, and running external commands
 * whose standard output is parsed into results. The commands are a perl helper script, tfactl,
 * crsctl, id and an upload script. The file and process helpers generally catch their own
 * exceptions, log through TFACLogger and return a default instead of throwing: false, null, 0, -1,
 * an empty string or an empty collection. Settings come from static fields and methods of
 * Properties. The config updaters route keys containing ".password" to the wallet, and
 * upload_to_OSS later reads such a secret back through getpropertyValue_secret.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * This class contains generic utilities
 * 
 */
public class Utilities {
  
    
  /**
   * Gets the date time in yyyy/MM/dd HH:mm:ss format
   * @return
   */
  public static synchronized String getDateTime()
  {
     // A new formatter is built on each call. The method is static synchronized, so it shares the
     // Utilities.class lock with getCollectionLogId and waits while that method sleeps.
     SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
     // When Properties.timezone is set, its ID is handed to TimeZone.getTimeZone; when it is null,
     // the JVM default zone is used.
     if(Properties.timezone != null){
         dateFormat.setTimeZone(TimeZone.getTimeZone(Properties.timezone));
     }
     return (dateFormat.format(new Date()));
  }
  
  /**
   * Construct the collection log file id
   * 
   * @return
   */
  public String getCollectionLogId()
  {
    String clId = null;
    
    // The id is formatted to second resolution, and the class lock is held through a one-second
    // sleep afterwards. A second caller in this JVM can only format once the first has slept, so
    // the clock has moved on by about a second and the two ids differ.
    synchronized(Utilities.class)
    {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
      clId = sdf.format(new Date());
      
      try {
        // An interrupt ends the sleep early and is swallowed. The exception clears the thread's
        // interrupt flag, and the spacing between ids is then shorter than a second.
        Thread.sleep(1000);
      }
      catch(InterruptedException e) {
        // Ignore the exception
      }
    }
    
    return clId;
  }
  
  /**
   * Add mins/hours etc to current time
   * @param time
   * @return
   */
  public static Date addToCurrentTime(String time)
  {
    Date newTime = null;
       
    Calendar cal = Calendar.getInstance();
    // Upper-casing lets lower-case units match. A null argument throws NullPointerException here,
    // and nothing in this method catches it.
    time = time.toUpperCase();
    
    // find with the $ anchor matches digits followed by a unit letter at the end of the string, so
    // "run 90m" still yields 90 and M. When nothing matches, the result stays null.
    Pattern pattern = Pattern.compile("(\\d+)([M|H|D|N])$");
    Matcher matcher = pattern.matcher(time);
    int newMins = 0;
    if ( matcher.find()) {
      cal.setTime(new Date());
      // Digits beyond the int range make parseInt throw NumberFormatException to the caller.
      int val = Integer.parseInt(matcher.group(1));
      // Traced: "90m" adds 90 minutes, "2h" two hours and "3d" three days. Any number with N, such
      // as "1n", adds 100 years, giving a far-future time.
      if ( matcher.group(2).equals("M")) cal.add(Calendar.MINUTE, val);
      else if (matcher.group(2).equals("H")) cal.add(Calendar.HOUR, val);
      else if (matcher.group(2).equals("D")) cal.add(Calendar.DATE, val);
      else if (matcher.group(2).equals("N")) cal.add(Calendar.YEAR, 100);
      newTime = cal.getTime();
    }
    
    return newTime;
  }
  
  /**
   * Converts time interval to minutes
   * @param timeInterval
   * @return
   */
  public static int convertTimeIntervalToMinutes(String timeInterval)
  {
    int timeIntervalInMinutes = 0;
    // Only lower-case units are checked, in the order m, h, d, and the first one found decides.
    // For example, "45m" gives 45, "2h" gives 120 and "1d" gives 1440. Null, or a string with none
    // of these letters, gives 0.
    if(timeInterval != null)
    {
      if(timeInterval.contains("m"))
      {
        String[] temp = timeInterval.split("m");
        // The text before the first unit letter must be a plain integer, or parseInt throws
        // NumberFormatException to the caller. "m5" splits to an empty first part and also throws.
        timeIntervalInMinutes = Integer.parseInt(temp[0]);
      }
      else if(timeInterval.contains("h"))
      {
        String[] temp = timeInterval.split("h");
        timeIntervalInMinutes = (Integer.parseInt(temp[0]))*60;
      }
      else if(timeInterval.contains("d"))
      {
        String[] temp = timeInterval.split("d");
        timeIntervalInMinutes = (Integer.parseInt(temp[0]))*60*24;
      }
    }
    
    return timeIntervalInMinutes;
  }
  
  /**
   * Fetch list of oracle instances
   * 
   * @return
   */
  public static List<String> getOracleInstanceList(boolean isNtService)
  {
    // Holds the instance names collected from the helper's output, plus "CRS-SCAN" at the end when
    // cluster processes or services were seen.
    List<String> retInsts = new ArrayList<String>();
    BufferedReader br = null;
    // The first cluster line sets this flag, and later cluster lines leave it as is. It only
    // decides whether the single CRS-SCAN entry is added after the loop.
    boolean crsScanDone = false;
    
    try
    {
      String command=Properties.getPerlPath()+" "+Properties.tfaHome+File.separator+"bin"+
                        File.separator+"tfaosutils.pl getOracleInstanceList ";
      
      TFACLogger.logger.debug("Utilities : Command : " + command);
      // exec(String) splits the command on whitespace and starts perl directly, with no shell.
      // Only stdout is read, and the process is not waited for, so the loop ends when the process
      // closes its output.
      Process proc = Runtime.getRuntime().exec(command);
      
      br = new BufferedReader(new InputStreamReader(proc.getInputStream()));     
      String line = null;
      
      while((line = br.readLine()) != null)
      {
        // In service mode each name is the text after OracleService or OracleASMService,
        // lower-cased: a line ending in "OracleServiceORCL1" gives "orcl1". OracleASMService does
        // not contain OracleService, so the two branches never overlap.
        if(isNtService)
        {
          if(line.contains("OracleService"))
          {
            retInsts.add((line.substring(line.indexOf("OracleService") + ("OracleService".length()))).toLowerCase());
          }
          else if(line.contains("OracleASMService"))
          {
            retInsts.add((line.substring(line.indexOf("OracleASMService") + ("OracleASMService".length()))).toLowerCase());
          }
          else if(line.contains("OracleOHService") && crsScanDone == false)
          {
            crsScanDone = true;
          }
        }
        else
        {
          // Otherwise each name is the text after "_pmon_" with its case kept, so "ora_pmon_db1"
          // gives "db1". Lines naming ohasd.bin or ocssd.bin only set the cluster flag.
          if(line.contains("_pmon_"))
          {
            retInsts.add(line.substring(line.indexOf("_pmon_") + ("_pmon_".length())));
          }
          else if((line.contains("ohasd.bin") || line.contains("ocssd.bin")) && crsScanDone == false)
          {
            crsScanDone = true;
          }
        }
        
        TFACLogger.logger.debug("Utilities : LINE : " + line);
      }
      
    }
    catch(Exception e) {
      // Any failure stops the reading. The names found so far are still returned, and CRS-SCAN is
      // still added if the flag was already set.
      TFACLogger.logger.error("Utilities : Exception in getOracleInstanceList " + e.getMessage());
    }
    finally
    {
      try {
        if (null != br)
          br.close();
      }
      catch(IOException ioe) 
      {
         TFACLogger.logger.error("FileHelper : Exception in getOracleInstanceList while closing resources: " + ioe.getMessage());
      }
    }
    
    if(crsScanDone)
    {
      // CRS processes or services were found, so add the CRS-SCAN entry.
      retInsts.add("CRS-SCAN");
    }
      
    return retInsts;
  }
   
   /**
   * Updates the property file with given key, value pair.
   * @param key
   * @param value
   * @param file
   * @return
   */
  public static boolean updatePropertyFile(String key, String value, String file)
  {
      boolean updated = false;
      // A null file name throws NullPointerException here, before the null key/value check.
      file = file.trim();
      
      File prop = new File(file);
      File lockFile = new File(file + ".lck");
          
      TFACLogger.logger.debug("Updating " + key + "=" + value + " in " + prop.getName());
      
      // A null key or value returns false without touching the file or the lock.
      if(null == key || null == value)
      {
          TFACLogger.logger.error("Failed to set property for " + key +"=" + value);
          return updated;
      }
      
      try
      {
          // On windows, a lock file guards against concurrent updates of the file by another thread
          if(Properties.isWindows())
          {
               int cnt = 0;
               // createNewFile is atomic, so only one caller creates the lock file and the rest
               // poll once a second. After more than ten failed polls the lock file is deleted and
               // the loop tries again to create it, so a held lock is forced after about eleven
               // seconds.
               while(!lockFile.createNewFile())
               {
                   // An interrupt here throws InterruptedException into the catch below, so the
                   // update is abandoned and false is returned.
                   Thread.sleep(1000);
                   cnt++;
                   
                   if(cnt > 10)
                   {
                      TFACLogger.logger.info("Lock Wait Count > 10 for key : " + key +", value : "+value);
                      lockFile.delete();
                   }
               }
               
               TFACLogger.logger.info("Created Lock : " + lockFile.getName());
          }
          
           // On windows, tfa_setup.txt is rewritten line by line instead of through a Properties object
          if(Properties.isWindows() && file.contains("tfa_setup.txt"))
          {
              // Every line whose text before its first '=' equals the key is replaced by
              // key=value, and all other lines are kept in order. A key that is not present is not
              // appended. The file is rewritten with "\n" line endings.
              ArrayList<String> iFile = new ArrayList<String>();
              FileReader rFile = new FileReader(prop);
              BufferedReader bReaderfile = new BufferedReader(rFile);
              
              String line = "";
              while((line = bReaderfile.readLine()) != null)
              {
                  String temp = line.split("=")[0];
                  if (key.equals(temp)) 
                  {
                      iFile.add(key+"="+value);
                  }
                  else
                  {
                     iFile.add(line);
                  }
              }
              bReaderfile.close();
              rFile.close();
              
              BufferedWriter bWriterfile = new BufferedWriter(new FileWriter(prop));
              for (int i = 0; i < iFile.size(); i++) 
              {   
                 bWriterfile.write(iFile.get(i)+"\n");
              }
              bWriterfile.close();
          }
          else
          {
              // java.util.Properties reloads and stores the whole file, and an absent key is
              // added. Original comments and key order are not kept, and store writes a timestamp
              // comment line and escapes special characters.
              FileInputStream inStream = new FileInputStream(prop);
              java.util.Properties properties = new java.util.Properties();
              properties.load(inStream);
              inStream.close();
              
              properties.setProperty(key, value);
              
              FileOutputStream outStream = new FileOutputStream(prop);
              properties.store(outStream,null);
              outStream.close();
          }
          
          // This is reached only if every step above succeeded. Any exception, including a missing
          // file, leaves the result false.
          updated = true;
          
      }catch(Exception e)
      {
          TFACLogger.logger.error("Exception in updatePropertyFile for key " + key + " : "+e.getMessage());
          e.printStackTrace();
      }
      finally
      {
         // Delete lockfile
         if(lockFile.exists() && lockFile.isFile())
         {
            lockFile.delete();
         }
      }
      
      return updated;      
  }
  
  /**
   * Updates configuration properties file
   * @param key
   * @param value
   */
  public static void updateConfigPropertiesFile(String key, String value)
  {
      // Any key containing ".password" goes only to the wallet, and config.properties is not
      // written. A null key throws NullPointerException here. The boolean from updatePropertyFile
      // is not passed back, so callers cannot tell whether the write happened.
      if(key.indexOf(".password") >= 0)
      {
          updateConfigPropertiesFile_secret(key, value);
          TFACLogger.logger.debug("Added password to wallet");
          return;
      }
      
      try
      {
          updatePropertyFile(key, value, Properties.configPropertiesFile);
      }catch(Exception e)
      {
          TFACLogger.logger.error("Exception in updateConfigPropertiesFile for key " + key + " : "+e.getMessage());
          e.printStackTrace();
      }
  }
  
  /**
   * update AHF config properties file
   * @param key
   * @param value
   */
  public static void updateAHFConfigPropertiesFile(String key, String value)
  {
      // Password keys go to the wallet. The shared config file gets the literal string "null" for
      // the key, so it holds a placeholder instead of the secret.
      if(key.indexOf(".password") >= 0)
      {
          updateConfigPropertiesFile_secret(key, value);
          TFACLogger.logger.debug("Added password to wallet");
          updatePropertyFile(key, "null", Properties.commonConfigPropFile);    
          return; 
      }
      try
      {
          updatePropertyFile(key, value, Properties.commonConfigPropFile);
      }catch(Exception e)
      {
          TFACLogger.logger.error("Exception in updateAHFConfigPropertiesFile for key " + key + " : "+e.getMessage());
          e.printStackTrace();
      }
  }
  
  /**
   * Builds deregister.xml in Properties.tmpDir, uploads it with upload_to_OSS and prints "Upload
   * Status - n" to pw. Here n is the upload script's exit code, or -1 when no upload ran or it
   * failed early.
   */
  public static void deregisterNode(PrintWriter pw, String dmr_node)
  {
    int upload_status = -1;
    
    String dmr_filepath = Properties.tmpDir + File.separator + "deregister.xml";
    
    File dmr_file = new File(dmr_filepath);

    try {
      // If the file already exists, its current contents are uploaded unchanged. Only a newly
      // created file gets the one-line XML header.
      if (dmr_file.createNewFile()) {
        TFACLogger.logger.info("Created deregister XML file - " + dmr_filepath);
        
       
        FileWriter dmr_fw = new FileWriter(dmr_file);
        String xml_data = "<?xml version=1.0 ?>";
        dmr_fw.write(xml_data);
        dmr_fw.close();
      }
      else {
        TFACLogger.logger.info("Deregister XML file is already present - " + dmr_filepath);
      }
      upload_status = upload_to_OSS(dmr_filepath);
      // The file is removed after the upload whatever the status. If creating or writing it
      // throws, the delete is skipped and -1 is printed.
      dmr_file.delete();
    }catch (Exception e)
    {
      TFACLogger.logger.error("Failed to upload the deregister XML file: " + dmr_filepath);
      e.printStackTrace(); 
    }
    pw.println("Upload Status - " + upload_status);
  }
  
  /**
   * add password example.password=pasword
   * @param key
   * @param value
   */
  private static void updateConfigPropertiesFile_secret(String key, String value)
  {
      try
      {
          // The wallet is looked for under Properties.commonDataDir/wallet. When it does not
          // exist, the failure is logged and the value is dropped, and the caller is not told.
          String walletPath = Properties.commonDataDir + File.separator + "wallet";
          
          TFAWallet tfaWallet = new TFAWallet(walletPath);
          if(tfaWallet.isWalletExists()){
              TFACLogger.logger.debug("Utilities : add/update property: " + key);
              tfaWallet.addProperty(key, value);
          }
          else
          {
              TFACLogger.logger.error("FAIL - WALLET - Wallet does not exist");
          }
          
      }catch(Exception e)
      {
          TFACLogger.logger.error("Utilities : Exception while updating secret in config file: "+e.getMessage());
          e.printStackTrace();
      }
  }
  
  /**
   * Moves the secret named oss.password from the one-shot file .oss.env in Properties.internalDir
   * into the wallet named by wallet.location in config.properties. Returns the wallet's
   * addProperty result, or false if any input is missing or a step throws.
   */
  public static boolean setADWProperties()
  {
      boolean updated = false;
      String propValue = null;
      String walletLocation = null;
      String walletPass = null;
      
      try
      {
         String adwCredsFile = Properties.internalDir + File.separator + ".oss.env";
         File f = new File(adwCredsFile);
         if(!f.exists())
         {
             TFACLogger.logger.error("File " + f.getName() + " is not exists");
             return updated;
         }
         
         String propName = "oss.password";
         propValue = getpropertyValue(propName, adwCredsFile);
         walletPass = getpropertyValue("wallet.password", adwCredsFile);
         // The credentials file is deleted right after reading, before either value is checked. It
         // is therefore used once, even when the call then fails.
         f.delete();
         
         if(propValue == null)
         {
            TFACLogger.logger.error("Environment Variable TFA_OSS_PASSWORD not set");
            return updated;
         }
         
         // Parsing wallet location from config.properties
         walletLocation = getpropertyValue("wallet.location", Properties.configPropertiesFile);
         
         // An absent entry and the literal "null", the placeholder the config updaters write, both
         // count as unset.
         if(walletLocation == null || walletLocation.equals("null"))
         {
            TFACLogger.logger.error("OSS Wallet Location not set");
            return updated;
         }
         
         // The update goes ahead only with a wallet.password from .oss.env or a .walletpass file
         // in the wallet directory. In the second case walletPass is null and is passed to
         // TFAWallet as it is.
         if(walletPass == null && !(new File(walletLocation + File.separator + ".walletpass").exists()))
         {
            TFACLogger.logger.error("Environment Variables TFA_WALLET_PASSWORD not set");
            return updated;
         }
                  
         try
         {
            TFAWallet wallet = new TFAWallet(walletLocation, walletPass);
	    if(wallet != null)
	    {
               //Adding property to wallet
	       updated = wallet.addProperty(propName, propValue);
            }

         }catch(Exception e)
         {
            TFACLogger.logger.error("Exception while creating wallet : "+ e.getMessage());
            e.printStackTrace();
         }
      }
      catch(Exception e)
      {
          TFACLogger.logger.error("Exception in setADWProperties : "+e.getMessage());
          e.printStackTrace();
      }
      
      return updated;
  }
  
  
  /**
  * Gets value for given key in setup file
  * 
  * @param String key , setup file name with full path
  * @return key value
  */
  public static String getSetupValue(String key, String setupFile)
  {
      // Returns "" when the file is missing, when no line starts with the key followed by '=', or
      // when parsing fails.
      String value = "";
      
      if (new File(setupFile).exists()) {
        
          try(BufferedReader in = new BufferedReader(new FileReader(setupFile))) {
        
            String line = "";
            while ((line = in.readLine()) != null) 
            {
                // The "=" suffix keeps a key from matching a longer key that starts with it: key
                // "a" does not match "ab=1". The first matching line wins.
                if (line.startsWith(key+"="))
                {
                    // The value is the text between the first and second '=', so "k=x=y" gives
                    // "x". A line "k=" splits to a single element, so index 1 throws; the catch
                    // logs it and "" is returned.
                    value = line.split("=")[1];
                    break;
                }
            }
          }
          catch(Exception ex)
          {
              TFACLogger.logger.error("Exception while parsing file : "+setupFile +" for key : " + key + " : " + ex.getMessage());
              ex.printStackTrace();
          }
      }
      
      return value;
  }
  
  
  /**
   * Gets the value of the given key from the property file.
   * @param key
   * @param file
   * @return
   */
  public static String getpropertyValue(String key, String file)
  {
      // Returns null when the file cannot be read or the lookup through Properties.getTFAProperty
      // throws. The stack trace is printed, but nothing is logged.
      String propValue = null;
       
      try
      {      
          java.util.Properties properties = new java.util.Properties();
          FileInputStream inStream = new FileInputStream(file);
          properties.load(inStream);
          inStream.close();
      
          propValue = Properties.getTFAProperty(properties,key);
      }catch(Exception e)
      {
          e.printStackTrace();
      }
      
      return propValue;      
  }  
  
  /**
   * getpropertyValue_secret : GIven secret key , get its value from wallet
   * @param key
   * @return
   */
  public static String getpropertyValue_secret(String key)
  {
      String propValue = null;
      
      try
      {
          // An absent wallet.location or the "null" placeholder falls back to
          // Properties.commonDataDir/wallet, the same place updateConfigPropertiesFile_secret
          // writes to. Any failure returns null.
          String walletLocation = getpropertyValue("wallet.location", Properties.configPropertiesFile);
          if(walletLocation == null || walletLocation.equals("null"))
          {
              walletLocation = Properties.commonDataDir + File.separator + "wallet";
          }
          TFACLogger.logger.debug("Wallet Location : "+walletLocation);
          
          TFAWallet wallet = new TFAWallet(walletLocation);
          propValue = wallet.getProperty(key);
          
      }catch(Exception e)
      {
          TFACLogger.logger.error("Utilities : Failed to get the value for key " + key);
          e.printStackTrace();
      }
      
      return propValue;
  }
  

  /**
   * write to config.properties.
   * 
   * @param key
   * @param value
   */
  public static void writeToConfigPropertiesFile(String key, String value)
  {
      try {
          java.util.Properties properties = new java.util.Properties();
          properties.setProperty(key, value);
          // The stream opens in append mode, so each call adds a new block with a timestamp
          // comment and key=value instead of replacing an existing entry. On reload,
          // java.util.Properties keeps the last value for a repeated key.
          FileOutputStream outStream = new FileOutputStream(Properties.configPropertiesFile, true);
          properties.store(outStream, null);
          outStream.close();
      }
      catch(IOException ioe) 
      {
          TFACLogger.logger.error("Utilities : IOException while updating config file: " + ioe.getMessage());
      }
      catch(Exception e) 
      {
         TFACLogger.logger.error("Utilities : Exception while updating config file " + e.getMessage());
      }
  }
  

  /**
   * Checks if CRS is running with use of CRS_HOME
   * 
   * @return
   */
  public static boolean isCRSRunning()
  {
      boolean isCRSrunning = false;
      
      // Returns false when Properties.crsHome is null or when crsctl (crsctl.exe on Windows) is
      // missing from its bin directory.
      if (Properties.crsHome==null)
      {
          TFACLogger.logger.debug("isCRSRunning CRS_HOME not found");
          return isCRSrunning;
      }
      
      String crsExe = "";
      if(Properties.isWindows())
      {
          crsExe = Properties.crsHome + File.separator + "bin" + File.separator + "crsctl.exe";
      }else
      {
          crsExe = Properties.crsHome + File.separator + "bin" + File.separator + "crsctl";
      }
      
      int count = 0;
      
      if(new File(crsExe).exists())
      {
          try
          {
             String command = crsExe + " check crs" ;
             
             TFACLogger.logger.debug("isCRSRunning Command : "+command);
             
             Process proc = null;
             // The command goes through cmd.exe /c or /bin/sh -c, so the shell, not exec, splits
             // it into words.
             if(Properties.isWindows())
             {
                 String[] shell_command = {"cmd.exe", "/c", command} ;
                 proc = Runtime.getRuntime().exec(shell_command);
             }else
             {
                 String[] shell_command = {"/bin/sh", "-c", command} ;
                 proc = Runtime.getRuntime().exec(shell_command);
             }
             
             BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));     
             String line = null;
            
             while((line = br.readLine()) != null)
             {
                 TFACLogger.logger.debug("Output Line : " + line);
                 
                 // Only lower-case "online" counts, once per line however often it appears there.
                 if(line.contains("online"))
                 {
                     count++;
                 }
             }
             br.close();
          
          }catch(IOException ioe)
          {
              TFACLogger.logger.error("IOException in isCRSRunning");
              ioe.printStackTrace();
          }
          catch(Exception e)
          {
              TFACLogger.logger.error("Exception in isCRSRunning");
              e.printStackTrace();  
          }
           
          // Exactly four online lines mean running; three or five give false. If the command
          // throws midway, the count reached so far is still tested.
          if(count == 4)
          {
              isCRSrunning = true;
          }
          
          TFACLogger.logger.debug("isCRSRunning Count : "+count +", Status : " + isCRSrunning);
      }else
      {
          TFACLogger.logger.error("isCRSRunning "+crsExe+" not found");
      }
      
      return isCRSrunning;  
 }
  
  /**
   * Runs tfactl managelogs -show usage -saveusage
   * 
   */
  public static void triggerDiskSnapshot()
  {
      String line = null;
      String output="";
      try
      {
          // This is integer division of the monitoring interval from Global: an interval of 10
          // gives a timeout of 3, and 2 gives 0.
          int timeInterval = Global.getDiskUsageMonInterval()/3; //get 1/3 of Interval time
          String command = null;
          
          if(Properties.isWindows()){
              command = Properties.tfaHome+File.separator+"bin"+File.separator+"tfactl.bat";
          }
          else{
              command = Properties.tfaHome+File.separator+"bin"+File.separator+"tfactl";
          }
          
          command = command+" managelogs -show usage -saveusage -node local -timeout "+timeInterval ;
          TFACLogger.logger.debug("Utilities : Command : " + command);
          Process proc = Runtime.getRuntime().exec(command);
          
          BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));     
          
          // Only the first output line is read and logged before the stream is closed. The process
          // is not waited for, so the method can return while tfactl is still running.
          if((line = br.readLine()) != null)
          {
              TFACLogger.logger.debug("Utilities : LINE : " + line);
          }
          br.close();
           
      }
      catch(Exception e) {
          TFACLogger.logger.error("Utilities : Exception in triggerDiskSnapshot " + e.getMessage());
      }
      
      return;
  }
  
  /**
   * checking user exists or not
   * 
   * @return
   */
 
  public static boolean isUserExists(String username)
  {
      String command = "";
      String line = "";
      String output = "";
      boolean userFound = false;
      
      BufferedReader br = null;
      try
      {
        if(Properties.isWindows())
        {
          // On Windows the perl helper lists the users, and its first output line is taken as a
          // whitespace-separated list of names.
          command=Properties.getPerlPath()+" "+Properties.tfaHome+File.separator+"bin"+
            File.separator+"tfaosutils.pl listusers "+Properties.tfaHome;

          TFACLogger.logger.debug("Utilities : Command : " + command);
          Process proc = Runtime.getRuntime().exec(new String[]{"cmd.exe", "/c",command} );

          br = new BufferedReader(new InputStreamReader(proc.getInputStream()));     
          line = null;
          
          if((line = br.readLine()) != null){
            TFACLogger.logger.debug("Utilities : LINE : " + line);
            // The leading ':' makes the line land at index 1 after the split, and text after any
            // further ':' in the line is dropped. With no output the split yields a single
            // element, so index 1 throws and the catch leaves false.
            output +=":"+line;
          }
          
          String[] getList = output.split(":");
          TFACLogger.logger.debug("MESSAGE : LISTOFUSERS : " + (getList[1]));
          String[] parseList = getList[1].split("\\s");
          for (int i = 0; i < parseList.length; i++){
            // Names match ignoring case, so "Admin" matches "admin".
            if(parseList[i].compareToIgnoreCase(username) == 0){
              userFound = true;
            }
          }
        }
        else
        {
          // Quote the user name so the shell takes it literally
          String quotedUser = "'" + String.valueOf(username).replace("'", "'\\''") + "'";
          // Each embedded quote becomes '\'' (close, escaped quote, reopen), so a'b becomes
          // 'a'\''b', and a null name becomes the text null. id's own output is discarded, and
          // echo prints only its exit status.
          command = "id "+quotedUser+" > /dev/null 2>&1; echo $?";

          TFACLogger.logger.debug("Utilities : Command : " + command);
          Process proc = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", command} );

          br = new BufferedReader(new InputStreamReader(proc.getInputStream()));     
          line = null;

          if((line = br.readLine()) != null)
          {
              TFACLogger.logger.debug("Utilities : LINE : " + line);
          }

          // "0" means id found the user, and any other status gives false. With no output, line is
          // null and the resulting NullPointerException is caught, leaving false.
          if(line.equals("0"))
          {
            userFound = true;
          }
          else
          {
            userFound = false;
          }
        }         
      }
      catch(Exception e) {
        TFACLogger.logger.error("Utilities : Exception in isUserExists " + e.getMessage());
      }
      finally
      {
        try {
          if (null != br) {
            br.close();
          }
        } 
        catch(IOException ioe) {
          TFACLogger.logger.error("Utilities : Exception in isUserExists while closing resources: " + ioe.getMessage());
        }
      }
      
      return userFound;
  }
  
  /**
   * Runs tfactl managelogs -purge -older age
   * 
   */
  public static void triggerAutoPurge(String age)
  {
      String line = null;
      try
      {
          String command = null;
          
          if(Properties.isWindows()){
              command = Properties.tfaHome+File.separator+"bin"+File.separator+"tfactl.bat";
          }
          else{
              command = Properties.tfaHome+File.separator+"bin"+File.separator+"tfactl";
          }
          
          // The age goes in as one argument through commandWithArgs. The string built on the next
          // line is only used for the log.
          String[] commandArgs = commandWithArgs(command+" managelogs -purge -older", age, "-node", "local");
          command = command+" managelogs -purge -older "+age+" -node local" ;
          
          TFACLogger.logger.debug("Utilities : Command : " + command);
          Process proc = Runtime.getRuntime().exec(commandArgs);
          
          BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));     
          
          // Output is drained until tfactl closes it, and the exit code is not read.
          while((line = br.readLine()) != null)
          {
              TFACLogger.logger.debug("Utilities : LINE : " + line);
          }
          br.close();
           
      }
      catch(Exception e) {
          TFACLogger.logger.error("Utilities : Exception in triggerAutoPurge " + e.getMessage());
      }
      
      return;
  }
  
  /**
   * Returns the size reported on the first output line of the perl helper. It returns 0 when the
   * file cannot be read (a missing file included), when there is no output, when the line is not a
   * whole number, or when anything throws.
   */
  public static long getUnCompressedSize(String fileName)
  { 
      BufferedReader br = null;
      Process proc = null;
      long uncompressed_size = 0;
    
      try
      {
          File file = new File(fileName);
          if(!file.canRead())
          {
            TFACLogger.logger.error("No read permissions for file - "+fileName);
            return uncompressed_size;
          }
          
          String commandPrefix =Properties.getPerlPath()+" "+Properties.tfaHome+File.separator+"bin"+
            File.separator+"tfaosutils.pl getUncompressedSize";
          String command = commandPrefix+" "+fileName;
	  
	  TFACLogger.logger.debug("Utilities: Command - "+command);
          // The file name is passed as a single argument, so spaces in it survive. The output is
          // parsed as a long.
          proc = Runtime.getRuntime().exec(commandWithArgs(commandPrefix, fileName));          
      
          br = new BufferedReader(new InputStreamReader(proc.getInputStream()));     
      
          String line = "";
      
          if((line = br.readLine()) != null)
          {
              TFACLogger.logger.debug("Utilities: getUncompressedSize output - "+line);
	      uncompressed_size = Long.parseLong(line.trim());
          }
	  
      }catch(Exception e)
      {
          TFACLogger.logger.debug("Failed to get uncompressed size - "+fileName);
      }
          
      return uncompressed_size;
  }

  /**
   * The request text with the pre-authenticated upload URL after "-par" (any case) masked, for
   * logging; null gives "null".
   */
  public static String maskParUrl(String args) {
    // For "upload -PAR abc/def f" the result is "upload -par **** f". The flag is rewritten in
    // lower case, and only the first token without whitespace after it is hidden.
    return String.valueOf(args).replaceAll("(?i)-par\\s+\\S+", "-par ****");
  }

  /**
   * When Security.hasInValidChars returns true, each of the seven characters below is replaced by
   * a dotted word, so "a;b|c" gives "a.SEMICOLON.b.PIPE.c". Otherwise, or for null, the input is
   * returned as it is.
   */
  public static String maskSplChars(String s) {
    if (null == s) {
      return s;
    }

    if (!Security.hasInValidChars(s)) {
      return s;
    } else {
      s=s.replace("$",".DOLLAR.");
      s=s.replace("`",".BACKQUOTE.");
      s=s.replace(";",".SEMICOLON.");
      s=s.replace("<",".LESSTHAN.");
      s=s.replace(">",".GREATERTHAN.");
      s=s.replace("&",".AND.");
      s=s.replace("|",".PIPE.");

      return s;
    }
  }

  /**
   * Reverses maskSplChars without any check, so text that already held a marker such as ".AND."
   * also turns into its character, and unmask(mask(s)) then differs from s.
   */
  public static String unMaskSplChars(String s) {
    if (null == s) {
      return s;
    }
			
    s=s.replace(".DOLLAR.","$");
    s=s.replace(".BACKQUOTE.","`");
    s=s.replace(".SEMICOLON.",";");
    s=s.replace(".LESSTHAN.","<");
    s=s.replace(".GREATERTHAN.",">");
    s=s.replace(".AND.","&");
    s=s.replace(".PIPE.","|");
				
    return s;
  }
  
  /**
   * Uploads without a timestamp. A path matching the telemetry zip pattern needs the two-argument
   * form with a non-null time, because formatting a null Date throws and the call then returns -1.
   */
  public static int upload_to_OSS(String upload_file_path){
    return upload_to_OSS(upload_file_path, null);
  }
  
  /**
   * Returns the upload script's exit code, or -1 when no secret is stored, the script cannot be
   * started, or something throws before it exits.
   */
  public static int upload_to_OSS(String upload_file_path, Date time) {
    int upload_status = -1;
    try
    {
      String oss_passwd = Utilities.getpropertyValue_secret("oss.password");
      // A null or empty oss.password from the wallet skips the upload entirely.
      if (oss_passwd != null && !oss_passwd.equals("")) {
        String oss_cred_file_path = Properties.internalDir + File.separator + ".osspassword";
        FileWriter oss_fw = null;
        BufferedWriter oss_bw = null;
        try {
          // The secret is written to a file in Properties.internalDir, with mode 700 set before
          // and after writing, and only its path is passed to the script. The finally below
          // deletes the file once the script has exited or failed. A write failure is only
          // printed, and the script still runs.
          new File(oss_cred_file_path).createNewFile();
          FileHelper.changePermission("700", oss_cred_file_path);
          oss_fw = new FileWriter(oss_cred_file_path);
          oss_bw = new BufferedWriter(oss_fw);
          oss_bw.write(oss_passwd);
          oss_bw.close();
          oss_fw.close();
        } catch (Exception e) {
          e.printStackTrace();
        }

        FileHelper.changePermission("700", oss_cred_file_path);
        
        String upload_to_OSS_script = Properties.perlexe + " " + Properties.tfaHome + File.separator + "bin" +
              		File.separator + "scripts" + File.separator + "tfa_upload_2_oss.pl";
        List<String> upload_args = new ArrayList<String>();
        upload_args.add(upload_file_path);
        upload_args.add(oss_cred_file_path);
        // This string only feeds the log line; the process gets the argument array built from
        // upload_args.
        String upload_to_OSS_script_command = upload_to_OSS_script + " " + upload_file_path + " " + oss_cred_file_path;
        
        // For telemetry zips, two renderings of time are appended. One has day and month names,
        // zone and year; the other is year_month_day'T'hour_minute_second. Both use
        // Properties.timezone when it is set.
        if(upload_file_path.matches(".*telemetry_.*\\.zip")){
          String timezone = Properties.timezone;
          SimpleDateFormat message_format = new SimpleDateFormat("EEE_MMM_dd_HH_mm_ss_z_yyyy");
          SimpleDateFormat log_format = new SimpleDateFormat("yyyy_MM_dd'T'HH_mm_ss");
          
          if(timezone != null){
            message_format.setTimeZone(TimeZone.getTimeZone(timezone));
            log_format.setTimeZone(TimeZone.getTimeZone(timezone));
          }
          upload_args.add(message_format.format(time));
          upload_args.add(log_format.format(time));
          upload_to_OSS_script_command = upload_to_OSS_script_command + " " + message_format.format(time) + " " + log_format.format(time); 
        }
        try
        {
          TFACLogger.logger.info("Started : Upload to OSS " + upload_to_OSS_script_command);
          Process oss_proc = Runtime.getRuntime().exec(commandWithArgs(upload_to_OSS_script, upload_args.toArray(new String[0])));
          try(BufferedReader procOut = new BufferedReader(new InputStreamReader(oss_proc.getInputStream()))){
            String line = null;
            // Output is drained before waitFor so the child cannot block on a full stdout pipe.
            // Each line goes to isalogger.
            while ((line = procOut.readLine()) != null) {
              TFACLogger.isalogger.debug("upload_to_oss.pl: " + line);
            }
          }catch (Exception e) {
            TFACLogger.isalogger.error("Exception while printing output from upload_to_oss.pl");
            e.printStackTrace();
          }
          upload_status = oss_proc.waitFor();
          TFACLogger.logger.info("DONE Upload to OSS : " + upload_status);
        } catch (Exception e) {
          TFACLogger.logger.error("FAILED to Upload to OSS ");
          e.printStackTrace();
        }
        finally
        {
          new File(oss_cred_file_path).delete();
        }
      } else {
        TFACLogger.logger.info("Not Uploading to OSS as config not found");
      }
    } catch (Exception e) {
      TFACLogger.logger.error("Exception in upload_to_OSS : " + e.getMessage());
      e.printStackTrace();
    } 
    return upload_status;
  }
  
  /*
   * used for reading property file(s)
   */
  public static HashMap<String,String> readPropertyFile(String fileName)
  {
      HashMap<String,String> pmap = new HashMap<String,String>();
      
      // The FileReader opens before the existence check, so a missing file throws into the catch.
      // The catch prints the error through Output, and an empty map is returned.
      try(BufferedReader br = new BufferedReader(new FileReader(fileName)))
      {
          if(new File(fileName).exists())
          {
              String line = null;
                      
              while((line = br.readLine()) != null)
              {
                  // The split is on the first '=' only, and both sides are trimmed, so " a = b=c "
                  // gives key "a" and value "b=c". Lines without '=' are skipped. There is no
                  // comment handling, so "#k=v" is stored under "#k". A repeated key keeps its
                  // last value.
                  String[] pair = line.split("=",2);
                  
                  if (pair.length >= 2) 
                  {
                      pmap.put(pair[0].trim(), pair[1].trim());
                  }
                  else
                  {
                      TFACLogger.logger.debug("value not found for line: " + line);
                  }
              }
          }
          else
          {
              TFACLogger.logger.error("Propery File not found ");
          }
      }
      catch(Exception ex)
      {
          Output.print("Exception while reading property File : "+ex.getMessage());
          ex.printStackTrace();
      }
      
      return pmap;
  }
  
  /*
   * Helper method to convert a Key-Value pair to map. 
   * Like {{'a', 'b'}, {'c', 'd'}, {'e', 'f'}} to a map
   */
  public static HashMap<String, String> toMap(String[][] pairs)
  {    
    HashMap<String, String> map = new HashMap<String, String>();
    
    // Each row supplies a key at index 0 and a value at index 1, and extra entries are ignored. A
    // shorter row throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
    for(int i =0; i<pairs.length; i++)
    {
      map.put(pairs[i][0], pairs[i][1]);
    }
    
    return map;
  }

  /**
   * Delete a Directory and all of its entries.
   * 
   * @param directory
   */
  public static boolean deleteDirectory(String directory) {
    // false means the path did not exist or walking it threw IOException. true only means the walk
    // finished, because the result of each File.delete is not checked.
    boolean deleted = true;
    Path directoryPath = null;
    try
    {
      directoryPath = Paths.get(directory);
      if(Files.notExists(directoryPath)){
        return false;
      } else {
        // Sorting the paths in reverse order puts every child before its parent: /d/a/f, then
        // /d/a, then /d. Each directory is therefore empty when its turn comes. A plain file path
        // yields just that file.
        Files.walk(directoryPath)
          .sorted(Comparator.reverseOrder())
          .map(Path::toFile)
          .forEach(File::delete); 
      }
    }
    catch (IOException e)
    {
        deleted = false;
    }
    return deleted;
  }
  
  /**
   * Returns the seconds elapsed since start
   *
   * @param start time in milliseconds.
   */
  public static double elapsedTime(long start) {
    // This is the wall-clock difference in seconds with a fraction: a start 1500 ms ago gives 1.5.
    return (System.currentTimeMillis() - start)/(1000.0);
  }

  /**
   * Splits the command prefix on whitespace and appends each argument as a single token.
   */
  private static String[] commandWithArgs(String commandPrefix, String... args) {
    // The prefix is split on whitespace, so a path inside it that contains spaces becomes several
    // tokens, while each arg stays one token whatever it holds. ("perl x.pl getUncompressedSize",
    // "/a b.gz") gives perl, x.pl, getUncompressedSize and "/a b.gz". The array goes to
    // exec(String[]), which starts the program with no shell.
    List<String> cmd = new ArrayList<String>();
    StringTokenizer st = new StringTokenizer(commandPrefix);
    while (st.hasMoreTokens()) {
      cmd.add(st.nextToken());
    }
    for (String arg : args) {
      cmd.add(arg);
    }
    return cmd.toArray(new String[0]);
  }
  
}
