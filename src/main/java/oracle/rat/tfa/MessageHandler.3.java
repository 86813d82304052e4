package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFACookieDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Relays requests from this node to the other nodes over SSL sockets and copies each reply to the
 * caller's writer. Each request is one line, "<local host>:<command>[:<argument>]".
 */
public class MessageHandler implements java.lang.Runnable
{

  /**
   * Asks one named host for its repository location and copies its reply lines to out. Failures
   * are only logged, and out gets nothing for them.
   */
  private void dumpRemoteRepositoryLocation(PrintWriter out, String hostname)
  {
    String oplineFromSocket;
    BufferedReader socketReader = null;
    SSLSocket masterTFAClientSocket = null;
    Host lh = new Host();
    String localhostname = lh.getHostname().trim();
    String truststore = null;
    String truststorePwd = null;
    truststore = Properties.trustStore;
    truststorePwd = Properties.trustStorePassword;

    try
    {
      String msgToSend = localhostname+":getRepositoryLocation:"+hostname;

      // The local node is not asked, and gets no output. This test is exact and case-sensitive,
      // unlike the case-insensitive skip used in the per-host loops.
      if (hostname.equals(localhostname) )
      {
        return;
      }
      else
      {
        //Get Client socket for Slave node for sending message
        TFACLogger.logger.debug("Making Socket connection to :"+hostname);
        // A null socket means no connection could be made and is reported on out. A failure that
        // throws instead is only logged.
        masterTFAClientSocket = SocketManager.getSecureSocketConnection(hostname.trim(), Global.getSocketPort(), truststore, truststorePwd);
        //Making sure we have the socket connection

      }

      if (masterTFAClientSocket != null)
      {
        // Auto-flush makes println push the request out at once. Without it the read below would
        // wait for a reply to a request never sent.
        PrintWriter socketWriter = new PrintWriter(masterTFAClientSocket.getOutputStream(), true);
        socketWriter.println(msgToSend);

        socketReader = new BufferedReader(new InputStreamReader(masterTFAClientSocket.getInputStream()));
        // Each reply ends with a line "DONE", which is not forwarded. If the peer closes first,
        // readLine returns null and the loop ends the same way.
        while((oplineFromSocket = socketReader.readLine()) != null)
        {
            if (oplineFromSocket.equals("DONE"))
            {
                break;
            }
            else
            {
              out.println(oplineFromSocket);
            }
        }

        // Closing the reader closes the socket's input stream, which also closes the socket. It is
        // nulled so the finally block does not close it again.
        socketReader.close();
        socketReader = null;

        //Closing client socket for specific slave node
        if (!masterTFAClientSocket.isClosed())
        {
          masterTFAClientSocket.close();
        }
      }
      else
      {
        // The host name follows the text with no space between them.
        out.println("Connection refused!"+hostname);
      }

    }
    catch (UnknownHostException e) {
      TFACLogger.logger.info("Don't know about host: "+hostname);
    }
    catch (IOException e) {
      TFACLogger.logger.info("Couldn't get I/O for the connection to Host : "+hostname);
      TFACLogger.logger.error("MessageHandler : IOException in dumpRemoteRepositoryLocation");
    }
    finally {
        try
        {
          if(null != socketReader){
            socketReader.close();
          }
        }
        catch(IOException ioe)
        {
          TFACLogger.logger.error("MessageHandler : Exception in dumpRemoteRepositoryLocation while closing resources: "+ioe.getMessage());
        }

    }

  }

  /**
   * Sends "printinvrunstat" to every other known host, one after another, and appends each reply
   * to out in cursor order.
   */
  private void dumpInventoryRunStatsInAllNodes(PrintWriter out)
  {
    String oplineFromSocket;
    BufferedReader socketReader = null;
    SSLSocket masterTFAClientSocket = null;
    Host lh = new Host();
    String currentHostName = null;
    String localhostname = lh.getHostname().trim();
    EntityCursor<TFAHost> cursor = null;
    String truststore = null;
    String truststorePwd = null;
    truststore = Properties.trustStore;
    truststorePwd = Properties.trustStorePassword;

    CursorConfig cursorConfig = new CursorConfig();
    // Reading uncommitted keeps the host scan from waiting on records that other writers hold. A
    // host being added or removed may be seen or missed.
    cursorConfig.setReadUncommitted(true);

    try
    {
      //Use all hosts list from Database
      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
      String msgToSend = localhostname+":printinvrunstat";

      // currentHostName is set before connecting so the catch blocks can log the host that failed.
      for( TFAHost tHost : cursor ) {
        currentHostName = tHost.getHostname();

        // The local host is skipped by a case-insensitive name match.
        if (!currentHostName.equalsIgnoreCase(localhostname) )
        {
          //Get Client socket for Slave node for sending message
          TFACLogger.logger.debug("Making Socket connection to :"+currentHostName);
          masterTFAClientSocket = SocketManager.getSecureSocketConnection(currentHostName.trim(), Global.getSocketPort(), truststore, truststorePwd);
          //Making sure we have the socket connection

          if (masterTFAClientSocket != null)
          {
            PrintWriter socketWriter = new PrintWriter(masterTFAClientSocket.getOutputStream(), true);
            socketWriter.println(msgToSend);

            socketReader = new BufferedReader(new InputStreamReader(masterTFAClientSocket.getInputStream()));
            while((oplineFromSocket = socketReader.readLine()) != null)
            {
              if (oplineFromSocket.equals("DONE"))
              {
                break;
              }
              else
              {
                out.println(oplineFromSocket);
              }
            }
            socketReader.close();
            socketReader = null;

            //Closing client socket for specific slave node
            if (!masterTFAClientSocket.isClosed())
            {
              masterTFAClientSocket.close();
            }
          }
          else
          {
            out.println("Connection refused!"+currentHostName);
          }
        }

      }

    }
    catch (UnknownHostException e) {
      TFACLogger.logger.info("Don't know about host: "+currentHostName);
    }
    catch (IOException e) {
      TFACLogger.logger.info("Couldn't get I/O for the connection to Host : "+currentHostName);
      TFACLogger.logger.error("MessageHandler : IOException in dumpInventoryRunStatsInAllNodes");
    }
    finally {
        try
        {
          cursor.close();
          if(null != socketReader){
            socketReader.close();
          }

        }
        catch(Exception ioe)
        {
          TFACLogger.logger.error("MessageHandler : Exception in dumpInventoryRunStatsInAllNodes while closing resources: "+ioe.getMessage());
        }

    }

  }

  /**
   * Sends the same setconfig request, with reqStr appended unchanged, to every other known host,
   * one after another. Each host's reply lines go to out.
   */
  private void setConfigInAllNodes(PrintWriter out, String reqStr)
  {
    String oplineFromSocket;
    BufferedReader socketReader = null;
    SSLSocket masterTFAClientSocket = null;
    Host lh = new Host();
    String currentHostName = null;
    String localhostname = lh.getHostname().trim();
    EntityCursor<TFAHost> cursor = null;
    String truststore = null;
    String truststorePwd = null;
    truststore = Properties.trustStore;
    truststorePwd = Properties.trustStorePassword;

    CursorConfig cursorConfig = new CursorConfig();
    cursorConfig.setReadUncommitted(true);

    try
    {
      //Use all hosts list from Database
      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
      String msgToSend = localhostname+":setconfig:"+reqStr;

      for( TFAHost tHost : cursor ) {
        currentHostName = tHost.getHostname();

        if (!currentHostName.equalsIgnoreCase(localhostname) )
        {
          //Get Client socket for Slave node for sending message
          TFACLogger.logger.debug("Making Socket connection to :"+currentHostName);
          masterTFAClientSocket = SocketManager.getSecureSocketConnection(currentHostName.trim(), Global.getSocketPort(), truststore, truststorePwd);
          //Making sure we have the socket connection

          if (masterTFAClientSocket != null)
          {
            PrintWriter socketWriter = new PrintWriter(masterTFAClientSocket.getOutputStream(), true);
            socketWriter.println(msgToSend);

            socketReader = new BufferedReader(new InputStreamReader(masterTFAClientSocket.getInputStream()));
            while((oplineFromSocket = socketReader.readLine()) != null)
            {
              if (oplineFromSocket.equals("DONE"))
              {
                break;
              }
              else
              {
                out.println(oplineFromSocket);
              }
            }
            socketReader.close();
            socketReader = null;

            //Closing client socket for specific slave node
            if (!masterTFAClientSocket.isClosed())
            {
              masterTFAClientSocket.close();
            }
          }
          else
          {
            out.println("Connection refused!"+currentHostName);
          }
        }

      }

    }
    catch (UnknownHostException e) {
      TFACLogger.logger.info("Don't know about host: "+currentHostName);
    }
    catch (IOException e) {
      TFACLogger.logger.info("Couldn't get I/O for the connection to Host : "+currentHostName);
      TFACLogger.logger.error("MessageHandler : IOException in setConfigInAllNodes");
    }
    finally {
        try
        {
          cursor.close();
          if(null != socketReader){
            socketReader.close();
          }

        }
        catch(Exception ioe)
        {
          TFACLogger.logger.error("MessageHandler : Exception in setConfigInAllNodes while closing resources: "+ioe.getMessage());
        }

    }

  }

  /**
   * Sends "printlog" to every other known host and relays each reply in turn.
   */
  private void printLogInAllNodes(PrintWriter out)
  {
    String oplineFromSocket;
    BufferedReader socketReader = null;
    SSLSocket masterTFAClientSocket = null;
    Host lh = new Host();
    String currentHostName = null;
    String localhostname = lh.getHostname().trim();
    EntityCursor<TFAHost> cursor = null;
    String truststore = null;
    String truststorePwd = null;
    truststore = Properties.trustStore;
    truststorePwd = Properties.trustStorePassword;

    CursorConfig cursorConfig = new CursorConfig();
    cursorConfig.setReadUncommitted(true);

    try
    {
      //Use all hosts list from Database
      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
      String msgToSend = localhostname+":printlog";

      for( TFAHost tHost : cursor ) {
        currentHostName = tHost.getHostname();

        if (!currentHostName.equalsIgnoreCase(localhostname) )
        {
          //Get Client socket for Slave node for sending message
          TFACLogger.logger.debug("Making Socket connection to :"+currentHostName);
          masterTFAClientSocket = SocketManager.getSecureSocketConnection(currentHostName.trim(), Global.getSocketPort(), truststore, truststorePwd);
          //Making sure we have the socket connection

          if (masterTFAClientSocket != null)
          {
            PrintWriter socketWriter = new PrintWriter(masterTFAClientSocket.getOutputStream(), true);
            socketWriter.println(msgToSend);

            socketReader = new BufferedReader(new InputStreamReader(masterTFAClientSocket.getInputStream()));
            while((oplineFromSocket = socketReader.readLine()) != null)
            {
              if (oplineFromSocket.equals("DONE"))
              {
                break;
              }
              else
              {
                out.println(oplineFromSocket);
              }
            }
            socketReader.close();
            socketReader = null;

            //Closing client socket for specific slave node
            if (!masterTFAClientSocket.isClosed())
            {
              masterTFAClientSocket.close();
            }
          }
          else
          {
            out.println("Connection refused!"+currentHostName);
          }
        }

      }

    }
    catch (UnknownHostException e) {
      TFACLogger.logger.info("Don't know about host: "+currentHostName);
    }
    catch (IOException e) {
      TFACLogger.logger.info("Couldn't get I/O for the connection to Host : "+currentHostName);
      TFACLogger.logger.error("MessageHandler : IOException in printLogInAllNodes");
    }
    finally {
        try
        {
          cursor.close();
          if(null != socketReader){
            socketReader.close();
          }

        }
        catch(Exception ioe)
        {
          TFACLogger.logger.error("MessageHandler : Exception in printLogInAllNodes while closing resources: "+ioe.getMessage());
        }

    }

  }

  /**
   * Sends the search command to every other host chosen by the host list in cmdFromQueue. An empty
   * list selects all of them.
   */
  private void doSearchInAllNodes(PrintWriter out, String cmdFromQueue)
  {
    String oplineFromSocket;
    BufferedReader socketReader = null;
    SSLSocket masterTFAClientSocket = null;
    Host lh = new Host();
    String currentHostName = null;
    String localhostname = lh.getHostname().trim();
    EntityCursor<TFAHost> cursor = null;
    String truststore = null;
    String truststorePwd = null;
    truststore = Properties.trustStore;
    truststorePwd = Properties.trustStorePassword;

    CursorConfig cursorConfig = new CursorConfig();
    cursorConfig.setReadUncommitted(true);

    // The try wraps the whole host loop, so an I/O or unknown-host failure on one node ends the
    // walk and later nodes get no request.
    try
    {
      //Use all hosts list from Database
      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
      String msgToSend = localhostname+":searchusingtnt:"+cmdFromQueue;
      // The argument is left off when the command is null.
      if( cmdFromQueue == null) msgToSend = localhostname+":searchusingtnt";
      String hlist = null;
      // the eighth "~"-separated field lists the target hosts; empty means all hosts
      String localPart8[]= cmdFromQueue.split("~",-1);
      hlist = localPart8[7].trim();
      boolean send = false;
      for( TFAHost tHost : cursor ) {
        currentHostName = tHost.getHostname();
        send = false;
        // Membership is a case-sensitive substring test on the raw list, so a list "node12" also
        // selects a host named "node1".
        if(!hlist.equals("") && hlist.indexOf(currentHostName) < 0 ) { send = false; }
        else { send = true; }

        if (!currentHostName.equalsIgnoreCase(localhostname) && send)
        {
          //Get Client socket for Slave node for sending message
          TFACLogger.logger.debug("Making Socket connection to :"+currentHostName);
          masterTFAClientSocket = SocketManager.getSecureSocketConnection(currentHostName.trim(), Global.getSocketPort(), truststore, truststorePwd);
          //Making sure we have the socket connection

          if (masterTFAClientSocket != null)
          {
            PrintWriter socketWriter = new PrintWriter(masterTFAClientSocket.getOutputStream(), true);
            socketWriter.println(msgToSend);

            socketReader = new BufferedReader(new InputStreamReader(masterTFAClientSocket.getInputStream()));
            while((oplineFromSocket = socketReader.readLine()) != null)
            {
              if (oplineFromSocket.equals("DONE"))
              {
                break;
              }
              else
              {
                out.println(oplineFromSocket);
              }
            }
            socketReader.close();
            socketReader = null;

            //Closing client socket for specific slave node
            if (!masterTFAClientSocket.isClosed())
            {
              masterTFAClientSocket.close();
            }
          }
          else
          {
            // Unlike the other relays, an unreachable host is reported as an analysis error set
            // off by blank lines.
            out.println("\n\nERROR : Skipping analysis on the host "+currentHostName+" as TFA is down !\n\n");
          }
        }

      }

    }
    catch (UnknownHostException e) {
      TFACLogger.logger.info("Don't know about host: "+currentHostName);
    }
    catch (IOException e) {
      TFACLogger.logger.info("Couldn't get I/O for the connection to Host : "+currentHostName);
      TFACLogger.logger.error("MessageHandler : IOException in doSearchInAllNodes");
    }
    finally {
        try
        {
          cursor.close();
          if(null != socketReader){
            socketReader.close();
          }

        }
        catch(Exception ioe)
        {
          TFACLogger.logger.error("MessageHandler : Exception in doSearchInAllNodes while closing resources: "+ioe.getMessage());
        }

    }

  }

  /**
   * Replaces the whole cookie file with the current cookie. FileWriter truncates any existing
   * content, and no newline is added.
   */
  private void updateCookieFile()
  {
    BufferedWriter cookieWriter = null;

    try
    {
      // If opening fails, the error is logged and the file keeps its previous content.
      cookieWriter = new BufferedWriter(new FileWriter(Properties.cookiesFile));
      cookieWriter.write(Properties.getTFACookie());
    }
    catch (IOException e)
    {
      TFACLogger.logger.error("MessageHandler : IOException while updating cookie file");
    }
    finally
    {
      try
      {
        if(null != cookieWriter){
          cookieWriter.close();
        }
      }
      catch(IOException ioe)
      {
        TFACLogger.logger.error("MessageHandler : Exception in updateCookieFile while closing resources: "+ioe.getMessage());
      }
    }
  }

  /**
   * Stores the current cookie in the database in an entity built from the local host name. Unlike
   * the file update, any exception here reaches the caller.
   */
  private void updateCookieInBdb()
  {
    Host lh = new Host();
    String localhostname = lh.getHostname().trim();
    TFACookie tcc = new TFACookie(localhostname);
    tcc.setCookie(Properties.getTFACookie());
    TFACookieDA tcookie = new TFACookieDA();
    tcookie.pIdx.put(tcc);
  }

  /**
   * Overwrites ".buildid" in the internal directory with buildVersion exactly as given, with no
   * trailing newline.
   */
  private void updateBuildFile(String buildVersion)
  {
    BufferedWriter bFile = null;

    try
    {
      bFile = new BufferedWriter(new FileWriter(Properties.internalDir + File.separator + ".buildid"));
      bFile.write(buildVersion);
    }
    catch (IOException e)
    {
      TFACLogger.logger.error("MessageHandler : IOException while updating build file");
    }
    finally
    {
      try
      {
        if(null != bFile){
          bFile.close();
        }
      }
      catch(IOException ioe)
      {
        TFACLogger.logger.error("MessageHandler : Exception in updateBuildFile while closing resources: "+ioe.getMessage());
      }
    }
  }

}
