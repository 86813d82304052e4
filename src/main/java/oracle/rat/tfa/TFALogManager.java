/*
 * Changes log limits in the configuration properties file and relays an action to every other
 * cluster host. Each update method reads the whole properties file, changes one key and writes the
 * file back, and returns true only when both the read and the write succeed.
 * performActionsInRemoteNodes walks the stored host records and skips the local host. For each
 * other host it opens a secure socket, sends one request line and reads replies until a status
 * line arrives. A connection error on one host is remembered so the loop keeps going, and the last
 * such error is rethrown after the loop only to be logged.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Iterator;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.nls.Oprint;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

public class TFALogManager
{
    /**
     * Stores the size under maxLogSize in whole megabytes using integer division, so 52428800
     * bytes becomes "50" and anything below 1048576 bytes becomes "0". Any failure is logged and
     * the method returns false.
     */
    public static boolean updateTFALogSize(long log_size){
        boolean returnValue = false;
        try {
            FileInputStream propFile = new FileInputStream(Properties.configPropertiesFile);
            java.util.Properties tfaConfig = new java.util.Properties();
            tfaConfig.load(propFile);
            propFile.close();
            tfaConfig.setProperty("maxLogSize", ""+log_size/(1024*1024));
            FileOutputStream propFileOut = new FileOutputStream(Properties.configPropertiesFile);
            // store rewrites the whole file from the loaded map with a fresh timestamp header, so
            // the other keys survive but comment lines and key order from the original file do
            // not.
            tfaConfig.store(propFileOut, null);
            propFileOut.close();
            returnValue = true;
        }
        catch(IOException e1) {
            TFACLogger.logger.error("MessageHandler : IOException while updating config file: " + e1.getMessage());
        }    
        catch(Exception ex) {
            TFACLogger.logger.error("MessageHandler : Exception while updating config file " + ex.getMessage());
        }
        return returnValue;
    }    
    
    
    /**
     * Uses the same read-modify-write steps as updateTFALogSize, but stores the count unchanged
     * under maxLogCount, so 5 is written as "5".
     */
    public static boolean updateTFALogCount(int log_count){
        boolean returnValue = false;
        try {
            FileInputStream propFile = new FileInputStream(Properties.configPropertiesFile);
            java.util.Properties tfaConfig = new java.util.Properties();
            tfaConfig.load(propFile);
            propFile.close();
            tfaConfig.setProperty("maxLogCount", ""+log_count);
            FileOutputStream propFileOut = new FileOutputStream(Properties.configPropertiesFile);
            tfaConfig.store(propFileOut, null);
            propFileOut.close();
            returnValue = true;
        }
        catch(IOException e1) {
            TFACLogger.logger.error("MessageHandler : IOException while updating config file: " + e1.getMessage());
        }    
        catch(Exception ex) {
            TFACLogger.logger.error("MessageHandler : Exception while updating config file " + ex.getMessage());
        }
        return returnValue;
    }    
 
 	/**
 	 * Sends "<local host>:<trimmed file_scope>:<action_name>" to each remote host, then waits on
 	 * that host for a line equal to DONE or starting with the trimmed substr1 or substr2. Replies
 	 * are only logged at debug level, and nothing is returned to the caller.
 	 */
 	public static void performActionsInRemoteNodes( String action_name, PrintWriter output_writer, String file_scope, String substr1, String substr2)
    {
        String      line1          = null;
        String      host           = null;
        String      local_host     = (new Host()).getHostname().trim();
        EntityCursor<TFAHost> tfahosts = null;
        String       trustStore         = Properties.trustStore;     
        String       trustStorePassword = Properties.trustStorePassword;
        BufferedReader        reader        = null;
        IOException  host_error         = null;
        String       error_host         = null;
        Oprint       nlsutil          = new Oprint("en-US", "en", "UTF-8", "US");
       
        CursorConfig cursorConfig = new CursorConfig();
        // Read-uncommitted lets the cursor scan the host records without waiting on locks held by
        // other writers, at the cost of possibly seeing uncommitted changes.
        cursorConfig.setReadUncommitted(true);
        
       
        try
        {           
            // Passing null as the transaction gives a non-transactional cursor. The cursor must be
            // closed, which the finally block does.
            tfahosts = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class).entities(null, cursorConfig);
            // For example, local host node1, scope " all " and action purge give
            // "node1:all:purge".
            String recv_message = local_host+ ":" + file_scope.trim() + ":"+action_name;              
            Iterator<TFAHost> tfahosts_iterator = tfahosts.iterator();

            while (tfahosts_iterator.hasNext()) 
            {
                TFAHost temp = tfahosts_iterator.next();
                host = temp.getHostname();
                 
                // The comparison ignores case, so the local host is skipped even when its stored
                // name uses different letter case.
                if ( !host.equalsIgnoreCase(local_host) )
                {
                    TFACLogger.logger.debug("Making Socket connection to :" + host);
                    SSLSocket   priConnectionSocket  = null;
                    try {
                        // A connect IOException is recorded instead of thrown so the remaining
                        // hosts are still contacted. A later failure overwrites an earlier one, so
                        // only the last is reported.
                        priConnectionSocket  = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
                    } catch (IOException e) {
                        host_error = e;
                        error_host = host;
                    }
                    // A null socket, whether from the caught exception or returned by the socket
                    // manager, prints localized message TFA11681 with the host name, and the loop
                    // moves on to the next host.
                    if ( priConnectionSocket == null)
                    {
                        String e_arg[] = {host};
                        nlsutil.print("TFA11681",e_arg);
                    }
                    else
                    {
                        try
                        {
                        // Autoflush is on, so println sends the request immediately.
                        PrintWriter socktout = new PrintWriter(priConnectionSocket.getOutputStream(), true);
                        socktout.println(recv_message);
                        reader   = new BufferedReader(new InputStreamReader(priConnectionSocket.getInputStream()));
                        // Reading stops at the first matching status line or when the remote side
                        // closes the stream. If a trimmed pattern is empty, startsWith matches any
                        // line, so the first reply ends the read.
                        while (( line1 = reader.readLine()) != null)
                        {
                            if ( line1.equals("DONE") || line1.startsWith(substr1.trim()) || line1.startsWith(substr2.trim()))
                            {
                                TFACLogger.logger.debug("TFALogManager: Status from " + host  + " : " + line1);
                                break;
                            }
                        }                        
                                                
                        reader.close();
                        // Set to null so the finally block does not close again a reader from a
                        // finished connection.
                        reader = null;
                        
                        if ( !priConnectionSocket.isClosed() )
                            priConnectionSocket.close();
                        }
                        catch (IOException e)
                        {
                            // An I/O failure during the exchange is recorded like a connect
                            // failure and the socket is closed, so the loop continues with the
                            // next host.
                            TFACLogger.logger.info("TFALogManager : Couldn't get I/O for the connection to Host : " + host);
                            host_error = e;
                            error_host = host;
                            reader = null;
                            try {
                                priConnectionSocket.close();
                            } catch (IOException ce) {
                                TFACLogger.logger.error("TFALogManager : Exception in performActionsInRemoteNodes while closing resources: " + ce.getMessage());
                            }
                        }
                    }
                }
            }
            // Rethrowing the last recorded error sends it to the catch blocks below, with host set
            // to the failing host for the log message.
            if ( null != host_error )
            {
                host = error_host;
                throw host_error;
            }
        }

        catch (UnknownHostException e) {
            // UnknownHostException is a subclass of IOException, so this clause must stay before
            // the general one to be reached.
            TFACLogger.logger.info("TFALogManager : Don't know about host: " + host);
        }

        catch (IOException e) {
            TFACLogger.logger.info("TFALogManager : Couldn't get I/O for the connection to Host : " + host);
            TFACLogger.logger.error("TFALogManager : IOException in performActionsInRemoteNodes");
        }
        finally
        {
        	try {
        		// Closing the cursor releases its database resources. reader is normally already
        		// null here unless an exception skipped the per-host cleanup.
        		tfahosts.close();
        		if ( null != reader ) {
                	reader.close();
                }
        	} catch (Exception e) {
        		TFACLogger.logger.error("TFALogManager : Exception in performActionsInRemoteNodes while closing resources: " + e.getMessage());	
        	}
        }
    }   
          
}
