package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

public class MessageHandler implements Runnable
{
  // Write SSLConfig - used for setting server and client key stores

  private void writeSslConfig( String[] st )
  {
    String ssl_properties_path = Properties.internalDir + File.separator + "ssl.properties";
    File ssl_properties = new File( ssl_properties_path );
    String serverCert = st[2];
    String serverKeyStorePass = st[3];
    String serverTrustStorePass = st[4];
    String clientCert = st[5];
    String clientKeyStorePass = st[6];
    String clientTrustStorePass = st[7];
    try
    {
      serverKeyStorePass = EncryptionUtil.encrypt( serverKeyStorePass );
      serverTrustStorePass = EncryptionUtil.encrypt( serverTrustStorePass );
      clientKeyStorePass = EncryptionUtil.encrypt( clientKeyStorePass );
      clientTrustStorePass = EncryptionUtil.encrypt( clientTrustStorePass );
    }
    catch ( Exception ex )
    {
      TFACLogger.logger.error( "Exceptionin  writeSslConfig : " + ex.getMessage() );
    }
    if ( ssl_properties.exists() )
    {
      FileInputStream in = null;
      FileOutputStream out = null;
      try
      {
        in = new FileInputStream( ssl_properties_path );
        java.util.Properties prop = new java.util.Properties();
        prop.load( in );
        in.close();
        in = null;
        prop.setProperty( "serverCert", serverCert );
        prop.setProperty( "serverKeyStorePass", serverKeyStorePass );
        prop.setProperty( "serverTrustStorePass", serverTrustStorePass );
        prop.setProperty( "clientCert", clientCert );
        prop.setProperty( "clientKeyStorePass", clientKeyStorePass );
        prop.setProperty( "clientTrustStorePass", clientTrustStorePass );
        prop.setProperty( "userCert", "1" );
        out = new FileOutputStream( ssl_properties_path );
        prop.store( out, null );
        out.close();
        out = null;
      }
      catch (IOException e)
      {
        TFACLogger.logger.error("MessageHandler : IOException while updating sslconfig file: " + e.getMessage());
      }
      catch (Exception e)
      {
        TFACLogger.logger.error("MessageHandler : Exception while updating sslconfig file " + e.getMessage());
      }
      finally
      {
        try
        {
          if (null != out)
          {
            out.close();
          }
          if (null != in)
          {
            in.close();
          }
        }
        catch ( IOException e)
        {
          TFACLogger.logger.error("MessageHandler : Exception in updating sslconfig file, while closing resources: " + e.getMessage());
        }
      }
    }
    else
    {
      BufferedWriter out = null;
      try
      {
        ssl_properties.createNewFile();
        out = new BufferedWriter( new FileWriter( ssl_properties, false ) );
        out.write( "serverCert=" + serverCert + "\n" );
        out.write( "serverKeyStorePass=" + serverKeyStorePass + "\n" );
        out.write( "serverTrustStorePass=" + serverTrustStorePass + "\n" );
        out.write( "clientCert=" + clientCert + "\n" );
        out.write( "clientKeyStorePass=" + clientKeyStorePass + "\n" );
        out.write( "clientTrustStorePass=" + clientTrustStorePass + "\n" );
        out.write( "userCert=1" );
      }
      catch ( IOException e )
      {
        TFACLogger.logger.debug( "Error in creating " + ssl_properties );
      }
      finally
      {
        try
        {
          if ( null != out )
          {
            out.close();
          }
        }
        catch ( IOException e )
        {
          TFACLogger.logger.error("MessageHandler : Exception in creating sslconfig file, while closing resources: " + e.getMessage());
        }
      }
    }
  FileHelper.changePermission( "700", serverCert );
  FileHelper.changePermission( "700", clientCert );
  }

  // Check whether a directory is a valid repository directory

  private boolean checkForValidity( String directory )
  {
    boolean valid = false;
    Set<String> dirSet = new HashSet<String>();
    EntityCursor<ZipEntity> zips = DbManager.getInstance().getAllEntities( ZipEntity .class ).entities();
    Iterator<ZipEntity> it = zips.iterator();

    while ( it.hasNext() )
    {
      ZipEntity z = it.next();
      String zipName = z.getFileNameFull();
      TFACLogger.logger.debug("ZipFileName : " + zipName);
      if ( zipName.contains(File.separator) )
      {
        String parentDir = zipName.substring(0, zipName.lastIndexOf(File.separator) ); // to remove zipname
        String tempDir = parentDir.substring(0, zipName.lastIndexOf(File.separator) );
        int dir_sep_pos = tempDir.lastIndexOf(File.separator);
        String baseDirectory = parentDir.substring(0,dir_sep_pos);
        dirSet.add( baseDirectory );
        TFACLogger.logger.debug("baseDirectory : " + baseDirectory);
      }
    }

    zips.close();
    if ( Properties.getInstallType().equals("GI") )
    {
      if ( Properties.getOracleBase() != null )
      {
        dirSet.add( Properties.getOracleBase() + File.separator + "tfa" + File.separator + "repository" );
      }
      else
      {
        String base = Properties.tfaHome;
        String base1 = base.substring(0, base.lastIndexOf(File.separator) );
        int pos = base1.lastIndexOf(File.separator);
        String base2 = base.substring( 0, pos );
        dirSet.add( base2 + File.separator + "repository" );
      }
    }
    else if ( Properties.getInstance().getNodeType().equals("ODA") || Properties.getInstance().getNodeType().equals("ODADom0") || Properties.getInstance().getNodeType().equals("ODAVMGuest") )
    {
      dirSet.add( Properties.tfaHome + File.separator + "repository" );
    }
    else
    {
      if ( Properties.tfaHome.contains(new Host().getHostname().trim() ) )
      {
        String base = Properties.tfaHome;
        String base1 = base.substring( 0, base.lastIndexOf(File.separator) );
        int pos = base1.lastIndexOf(File.separator);
        String base2 = base.substring( 0, pos );
        dirSet.add( base2 + File.separator + "repository" );
      }
      else
      {
        dirSet.add( Properties.tfaHome + File.separator + "repository" );
      }
    }

    TFACLogger.logger.debug("Valid directories for repository : " + dirSet);
    if ( directory.endsWith( File.separator ) )
    {
      directory = directory.substring( 0, directory.length() - 1 );
    }
    if ( dirSet.contains( directory ) )
    {
      valid = true;
    }
    TFACLogger.logger.debug("Output of validity : " + valid);
    return valid;
  }

  // Check if a directory is empty

  private boolean isDirectoryEmpty(String directory)
  {
    boolean check = false;
    File dir = new File( directory );
    if ( dir.isDirectory() && ( dir.list().length == 0 ) )
    {
      check = true;
    }
    return check;
  }

  // checkdbexistence - checks whether a database exists
  // Split the message to get database name and nodeList
  /*
   * If nodes parameter is null or nodes contains "local" or nodes contains
   * the local host name: look up the database name in the directory mappings.
   * If nodes is nonempty: do a remote call to each node in the node list
   * other than "local", passing only the db name.
   * If nodes parameter is null and the given host name is this host: forward
   * the message to all known hosts passing only the db name.
   */

  private boolean checkDbExistence( String message, String hostname )
  {
    String[] parts = message.trim().split( ":" );
    String db_name = parts[0];
    String[] node_list = null;
    String local_hostname = new Host().getHostname().trim();
    if ( ( parts.length > 1 ) && ( ( parts[1] != null ) && !parts[1].equals("") ) )
    {
      node_list = parts[1].split( "," );
      for ( String st : node_list )
      {
        TFACLogger.logger.debug("checkDbExistence : " + st );
      }
    }
    TFACLogger.logger.debug("Checking for existence of database : " + db_name + " in nodes : " + node_list );
    boolean exists = false;
    List<String> check = null;
    if ( ( node_list != null ) && ( node_list.length > 0 ) )
    {
      check = Arrays.asList( node_list );
    }
    if ( ( node_list == null ) || ( ( check != null ) && ( check.contains( "local" ) || check.contains( local_hostname ) ) ) )
    {
      Vector<DirectoryMappingType> dirList = DirectoryMappings.getInstance().getDirectories();
      Set<String> dbSet = new HashSet<String>();
      for ( DirectoryMappingType dir : dirList )
      {
        dbSet.add( dir.database );
      }
      if ( dbSet.contains( db_name.toLowerCase() ) || dbSet.contains( db_name.toUpperCase() ) )
      {
        exists = true;
      }
    }
    TFACLogger.logger.debug("Database exists : " + exists );
    if ( exists )
    {
      return exists;
    }
    String STATUS = "";
    if ( node_list != null )
    {
      // there is a nonempty node_list: forward the message to each node
      // in the list that is not local and ask them
      for ( String st : node_list )
      {
        if ( !st.equals("local") )
        {
          // do remote call
          STATUS = RemoteUtil.performActionsInNode( db_name, null, "checkdbexistence", "DB EXISTS", "DB DOES NOT EXIST", false , st );
          TFACLogger.logger.debug("Database exists STATUS: " + STATUS );
          if ( STATUS.equals("DB EXISTS") )
          {
            exists = true;
            return exists;
          }
        }
      }
    }
    else if ( hostname.equalsIgnoreCase( local_hostname ) )
    {
      // Forward the message to all known hosts.
      // If a node responds with "DB EXISTS", stop forwarding and set exists := true.
      EntityCursor<TFAHost> cursor = null;
      CursorConfig cc = new CursorConfig();
      cc.setReadUncommitted( true );
      try
      {
        cursor = DbManager.getInstance().getEntityStore().getPrimaryIndex( String.class, TFAHost.class ).entities( null, cc ) ;
        Iterator<TFAHost> it = cursor.iterator();
        while ( it.hasNext() )
        {
          TFAHost host = it.next();
          STATUS = RemoteUtil.performActionsInNode( db_name, null, "checkdbexistence", "DB EXISTS", "DB DOES NOT EXIST", false , host.getHostname() );
          TFACLogger.logger.debug("Database exists STATUS: " + STATUS );
          if ( STATUS.equals("DB EXISTS") )
          {
            exists = true;
            break;
          }
        }
      }
      catch ( Exception e )
      {
        TFACLogger.logger.info("MessageHandler : Exception in checkDbExistence");
      }
      finally
      {
        try
        {
          cursor.close();
        }
        catch ( Exception e )
        {
          TFACLogger.logger.error("MessageHandler : Exception while closing the cursor in checkDbExistence");
        }
      }
    }
    return exists;
  }

  // Open Socket and send a zipreadyfortransferusingtag:<tag>:<length> message
  // to the given host, telling it that the file for this tag is ready for transfer.
  private void initiateZipTransferUsingTag(String hostname, String tag, PrintWriter broadcast_pw )
  {
    SSLSocket s = null;
    String local_hostname = new Host().getHostname().trim();

    // Get length of filename and pass it on to remote node
    String st2 = getCommandFromTag( tag );

    if ( st2 == null ) return;
    File filetoSend = new File( st2 );
    long fileLength = filetoSend.length();

    String st1 = local_hostname + ":" + "zipreadyfortransferusingtag" + ":" + tag + ":" + fileLength;
    String truststore = Properties.trustStore;
    String truststorepassword = Properties.trustStorePassword;

    try
    {
      TFACLogger.logger.debug("Making secure socket connection to " + hostname);
      TFACLogger.logger.debug("Sending message that file is ready for transfer " + tag);
      s = SocketManager.getSecureSocketConnection( hostname.trim(), Global.getSocketPort(), truststore, truststorepassword );
      if ( s == null )
      {
        broadcast_pw.println( "Connection refused!" + hostname );
        return;
      }
      PrintWriter pw = new PrintWriter( s.getOutputStream(), true );
      pw.println(st1);
    }
    catch ( Exception e )
    {
      TFACLogger.logger.error("MessageHandler : Exception in sending message that file is ready for transfer");
    }
  }

  // Method that receives file using socket
  private void receiveFileFromNodeUsingTag( String hostname, String randomtag, String fileSize )
  {
    FileOutputStream fos = null;
    BufferedOutputStream bos = null;

    try
    {
      String local_hostname = new Host().getHostname().trim();

      String st2 = getCommandFromTag( randomtag );
      if ( st2 == null ) return;

      String st1 = local_hostname + ":" + "startziptransferusingtag" + ":" + randomtag;
      String truststore = Properties.trustStore;
      String truststorepassword = Properties.trustStorePassword;
      InputStream  is = null;
      int bytesRead = 0;
      int total = 0;
      SSLSocket s = SocketManager.getSecureSocketConnection( hostname.trim(), Global.getSocketPort(), truststore, truststorepassword );

      if ( s != null )
      {
        is = s.getInputStream();
        TFACLogger.logger.debug("Requesting " + hostname + " to start file transfer from " + st2 );
        PrintWriter pw = new PrintWriter( s.getOutputStream(), true );
        pw.println( st1 );
        TFACLogger.logger.debug("Reading from socket input stream of " + hostname + " to " + st2 );
        byte [] buffer = new byte[8192];
        fos = new FileOutputStream( st2 );
        bos = new BufferedOutputStream( fos );
        while ( (( bytesRead = is.read( buffer ) ) != -1) && ( Long.valueOf( fileSize ) > total ) )
        {
          bos.write( buffer, 0, bytesRead );
          // Flush each chunk to the file
          bos.flush();
          total += bytesRead;
          if (total == Long.valueOf(fileSize)) break;
        }
        TFACLogger.logger.debug("Total number of bytes written = " + total );
        // Restrict permissions of key stores and configuration files
        if ( randomtag.equals( "server.jks" ) || randomtag.equals( "client.jks" ) || randomtag.equals( "ssl.properties" ) ||
             randomtag.equals( "receiver.jks" ) || randomtag.equals( "r.ssl.properties" ) || randomtag.startsWith( "repofile-TAG-" ) ||
             randomtag.startsWith( "cellinvxml-" ) || randomtag.startsWith( "cellinv-" ) || randomtag.startsWith("walletfile-") ||
             randomtag.startsWith( "cellnames" ) || randomtag.startsWith( "cellips" ) ||
             randomtag.equals( "smtp.properties" ) || randomtag.equals( "ewallet.p12" ) ||
             randomtag.equals(".walletpass") )
        {
          FileHelper.changePermission("700", st2);
        }
      }
      else
      {
        TFACLogger.logger.debug("Unable to connect to " + hostname );
      }
    }
    catch ( Exception e )
    {
      TFACLogger.logger.error( "MessageHandler : Exception in receiving file from remote node" );
      e.printStackTrace();
    }
    finally
    {
      try
      {

        if ( null != bos )
        {
          bos.close();
          bos = null;
        }

        if ( null != fos )
        {
          fos.close();
          fos = null;
        }
      }
      catch ( IOException e )
      {
        TFACLogger.logger.error("MessageHandler : Exception in receiveFileFromNodeUsingTag while closing resources: " + e.getMessage());
      }
    }
  }

  // Sends a command to the given remote host and prints its response
  // lines until DONE is received
  private void sendCommandToRemoteHostPrint( String hostname, String command, PrintWriter broadcast_pw, String message )
  {
    TFACLogger.logger.debug("Sending command " + command + " to remote host : " + hostname );
    SSLSocket s = null;
    String local_hostname = new Host().getHostname().trim();
    String st1 = local_hostname + ":" + "runcommandinhost" + ":" + command + ":" + message;
    String truststore = Properties.trustStore;
    String trustStorePassword = Properties.trustStorePassword;
    String line;
    BufferedReader recv = null;
    try
    {
      TFACLogger.logger.debug("Making secure socket connection to " + hostname);
      TFACLogger.logger.debug("Sending message to execute command : "+ command);
      s = SocketManager.getSecureSocketConnection( hostname.trim(), Global.getSocketPort(), truststore, trustStorePassword );
      if ( s == null )
      {
        broadcast_pw.println( "Connection refused!" + hostname );
        return;
      }
      PrintWriter pw = new PrintWriter( s.getOutputStream(), true );
      pw.println( st1 );
      recv = new BufferedReader( new InputStreamReader( s.getInputStream() ) );
      while ( (line = recv.readLine()) != null )
      {
        if ( line.equals("DONE") ) break;
        broadcast_pw.println( line );
      }
      recv.close();
      recv = null;
      if ( !s.isClosed() )
      {
        s.close();
        s = null;
      }
    }
    catch ( Exception e1 )
    {
    }
    finally
    {
      try
      {
        if ( null != recv )
        {
          recv.close();
        }
      }
      catch ( IOException e )
      {
        TFACLogger.logger.error("MessageHandler : Exception in sendCommandToRemoteHostPrint while closing resources: " + e.getMessage());
      }
    }
  }
}
