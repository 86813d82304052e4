/*
 * Serves one collector connection over an SSL socket: a handshake first proves that both sides
 * hold the collector's registered key, then a loop reads colon-separated command lines and handles
 * each one in turn. Some actions are passed whole to a non-root handler through CommandLine on a
 * port read from a file. Others run here, streaming files or data from the same socket input
 * stream or answering searches against per-host index paths under the repository. run() owns the
 * socket and closes it, with its reader and writer, on every exit. getNonRootPort must set
 * nonRootPort before getCollectorKey runs, because the key lookup goes through that port.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.receiver.Bugfiles;
import oracle.rat.tfa.receiver.MetadataIndexer;
import oracle.rat.tfa.receiver.MetadataSearcher;
import oracle.rat.tfa.receiver.ProcessCollection;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.receiver.RequestHelperString;
import oracle.rat.tfa.receiver.SearchJsonReceiver;
import oracle.rat.tfa.receiver.TransferData;
import oracle.rat.tfa.receiver.TransferFile;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RandomString;
import oracle.rat.tfa.util.TFACLogger;

public class ReceiverMessageHandler implements Runnable {
  private SSLSocket socket         = null;
  private String    repos          = null;
  private String    ipath          = null;
  private String    mpath          = null;
  private SearchJsonReceiver sjr  = null;
  private MetadataIndexer mi      = null;
  private MetadataSearcher ms     = null;
  /**
   * Static and shared by every handler: each construction overwrites it, and the static
   * sendToNonRootMessageHandler reads it.
   */
  private static String tfaHome   = null;
  
  /**
   * Static and reassigned from the port file at the start of every run(); it is -1 when the file
   * is missing or holds no positive value.
   */
  public static int nonRootPort;

  /**
   * Index paths are built from the r.repository setting and this host's name, e.g. repository "/r"
   * and host "h1" give "/r/receiver/h1/index/dataindex" and "/r/receiver/h1/index/metadataindex".
   */
  public ReceiverMessageHandler(SSLSocket socket, SearchJsonReceiver sjr, MetadataIndexer mi, MetadataSearcher ms, String tfaHome) {
    this.socket = socket;
    this.repos      = RGlobal.kvStr.get("r.repository");
    Host host       = new Host();
    String hostname = host.getHostname().trim();
    this.ipath      = this.repos.trim() + File.separator + "receiver" + File.separator + hostname
                        + File.separator + "index" + File.separator + "dataindex";
    this.mpath      = this.repos.trim() + File.separator + "receiver" + File.separator + hostname
                        + File.separator + "index" + File.separator + "metadataindex";
    this.sjr        = null;
    this.mi         = mi;
    this.ms         = ms;
    ReceiverMessageHandler.tfaHome = tfaHome;
  }

  public void run() {
    PrintWriter out                  = null;
    BufferedReader in                = null;
    String hostname                  = null;
    boolean isHandledByNonRoot = false;
    // Stays set once any command was handled, so later unknown actions are not reported
    boolean isCommandProcessed = false;

    Thread.currentThread().setName("ReceiverMessageHandler");
    try {
      TFACLogger.logger.debug("Starting : ReceiverMessageHandler");
      String configType      = "receiver";
      Host host              = new Host();
      hostname               = host.getHostname().trim();
      out                    = new PrintWriter(this.socket.getOutputStream(), true);
      InputStream inputstream = this.socket.getInputStream();
      in                     = new BufferedReader(new InputStreamReader(inputstream));
      String inputLine       = null;
      String inputArg        = null;
      String line            = null;

      if(!(line = in.readLine()).contains("randomkey")) {
        out.println("FAILED - Key expected to start Communication");
        return;
      }

      // The opening line must be collector:randomkey:sessionkey, e.g. "node1:randomkey:abc" gives
      // collector node1 and session key abc; a session key containing ':' yields more than three
      // parts and is rejected.
      String[] collLine = line.split(":");
      if(collLine.length != 3 || (!collLine[1].equals("randomkey"))) {
        TFACLogger.logger.debug("received invalid request");
        out.println("FAILED - Invalid request ");
        return;
      }

      String collector = collLine[0];
      String sessionkey  = collLine[2];
      
      // The port has to be known before getCollectorKey, which asks the non-root handler for the
      // key over it.
      nonRootPort = getNonRootPort(tfaHome);
      
      String collkey  = getCollectorKey(collector);
      if(collkey != null) {
        TFACLogger.logger.debug("collector found");
      } else {
        out.println("FAILED - Collector not registered ");
        TFACLogger.logger.debug(" Collector " + collector + " not registered ");
        return;
      }
      // The stored key is decrypted and used to send the session key back encrypted, so the
      // collector can check that this receiver holds the same key.
      String key = EncryptionUtil.decrypt(collkey);
      out.println(EncryptionUtil.encryptStr(sessionkey, key));

      // A fresh 16-character challenge, encrypted under the key; the collector must decrypt it and
      // return it encrypted under the session key.
      RandomString strgen = new RandomString(16);
      String authstr      = strgen.nextString();
      out.println(EncryptionUtil.encryptStr(authstr, key));

      String serv_session_verify_recvd = EncryptionUtil.decryptStr(in.readLine().trim(), sessionkey);
      if(!serv_session_verify_recvd.trim().equals(authstr)) {
        TFACLogger.logger.debug("FAILED - Collector " + collector + " server session authetication failed");
        out.println("FAILED - Collector server session authetication failed");
        return;
      }

      // Finally the collector sends the key itself under the session key; only an exact match
      // after trimming lets the session continue.
      String key_verify_recvd = EncryptionUtil.decryptStr(in.readLine().trim(), sessionkey);
      if(!key_verify_recvd.trim().equals(key)) {
        TFACLogger.logger.debug("FAILED - Collector " + collector + " key did not match ");
        out.println("FAILED - Collector key did not match");
        return;
      }

      // "OK" tells the collector that the handshake passed and commands may follow.
      out.println("OK");
      while ((inputLine = in.readLine()) != null) {
        String inputFrom = null;
        String inputAction = null;
        inputArg    = null;
        String[] messages;
        // Lines are from:action:arg. With four or more parts the argument is all text after the
        // first "action:", e.g. "h1:transferfile:/a:/b:h2" gives inputArg "/a:/b:h2".
        messages    = inputLine.split(":");
        if (messages.length > 0) {
          inputFrom = messages[0].trim();
        }
        if (messages.length > 1) {
          inputAction = messages[1].trim();
        }
        if (messages.length > 2) {
          inputArg = messages[2];
        }
        if (messages.length > 3) {
          inputArg = inputLine.substring(inputLine.indexOf("" + messages[1])
                                         + messages[1].length() + 1);
        }
        
        isHandledByNonRoot = false;
        // Listed actions are forwarded as the whole raw line, and the non-root handler's reply is
        // echoed to the collector.
        isHandledByNonRoot = isHandledeByNonRoot(inputAction);
        if(isHandledByNonRoot) {          
          String str = sendToNonRootMessageHandler(inputLine, Integer.toString(nonRootPort), out);
          try {
            out.println(str);
          } catch(Exception e ) {
            TFACLogger.logger.debug("socket closed by collector node");
          }
          isCommandProcessed = true;
          continue;
        } else if (inputAction.equals("checkTFAMain")) {
          out.println("CheckOK");
          break;
        } else if(inputAction.equals("getTFARunMode")) {
          out.println("TFA_RUN_MODE:" + configType);
          out.println("DONE");
          isCommandProcessed = true;
          continue;
        } else if (inputAction.equals("Bye")) {
          out.println("Bye");
          break;
        }else if (Thread.interrupted()) {
          out.println("Closing due to Interruption");
          out.println("Bye");
          TFACLogger.logger
            .info("Received Message to shutdown through Interrupt");
          break;
        } else if (inputAction.equals("transferfile")) {
          TFACLogger.logger.debug("Inside transferfile " + inputArg);
          TFACLogger.logger
            .debug("Inside transferfile coming from " + inputFrom);
          // The argument is fileLoc:destLoc with an optional third field naming the requester,
          // which defaults to the sender.
          String[] transferfileArg = inputArg.split(":");
          String fileLoc    = transferfileArg[0];
          String destLoc    = transferfileArg[1];
          String reqfrom = inputFrom;
          if(transferfileArg.length > 2) {
            reqfrom = transferfileArg[2];
          }
          // The collector waits for this marker before streaming; the transfer thread reads the
          // same raw input stream, and join() makes sure the file bytes are consumed before the
          // loop reads the next command line.
          out.println("READY_TO_RECIVE_FILE");
          File tempFile = new File(fileLoc);
          TransferFile tf = new TransferFile(inputFrom, fileLoc, destLoc, inputstream, reqfrom);
          tf.logActivity = true;
          Thread t = new Thread(tf, "TransferFileThread");
          t.start();
          t.join();
          out.println("SUCCESS");
          isCommandProcessed = true;
        }else if (inputAction.equals("processbug")) {
          System.out.println(" processbug in ReceiverMessageHandler");
          // The argument is tilde-separated and its first element is skipped; the rest are
          // key=value pairs, e.g. "x~processbug=p1~nthreads=4" gives name p1 and 4 threads. A
          // missing or non-numeric nthreads throws and ends the session through the outer catch.
          String[] ipargs = inputArg.split("~");
          Map<String, String> map = new HashMap<String, String>();
          for(int i=1; i < ipargs.length; i++) {
            map.put(ipargs[i].split("=")[0].trim(), ipargs[i].split("=")[1].trim());
          }
          String process_name = map.get("processbug");
          int nthreads = Integer.parseInt(map.get("nthreads"));
          Bugfiles b = new Bugfiles(process_name,nthreads);
          b.sendToReceiver();          
          out.println("DONE");
          isCommandProcessed = true;
        }else if (inputLine.contains("sendsysinfo")) {
          String[] ipargs = inputArg.split("~");
          Map<String, String> map = new HashMap<String, String>();
          for(int i=1; i < ipargs.length; i++) {
            map.put(ipargs[i].split("=")[0].trim(), ipargs[i].split("=")[1].trim());
          }
          String node = map.get("node");
          String cluster_name = map.get("cluster_name").trim();          
          String filename = node + ".tfainfo"; 
          TFACLogger.logger.debug("sending " +hostname  + " " +filename );
          out.println("DONE");
          isCommandProcessed = true;          
        } else if (inputAction.equals("transferdata")) {
          // TransferData reads directly from the socket stream and is joined before the next line
          // is read; a failure is only logged, no reply is sent, and the loop keeps going.
          try {
            TFACLogger.logger.debug("staring tranfer of data");
            TransferData td = new TransferData(inputstream);
            td.start();
            td.join();
          } catch (Exception e) {
            TFACLogger.logger.info("Can not transfer data");
          }
          isCommandProcessed = true;
        } else if (inputAction.equals("jsonsearch")) {
          // Here keys and values are separated by "::", e.g. "x~query::error" gives the query
          // "error".
          String[] ipargs = inputArg.split("~");
          TFACLogger.logger.debug("jsonsearch args: " + inputArg);
          Map<String, String> map = new HashMap<String, String>();
          for(int i=1; i < ipargs.length; i++) {
            map.put(ipargs[i].split("::")[0].trim(), ipargs[i].split("::")[1].trim());
          }
          String query = map.get("query");
          // The search receiver is made on the first search of a connection and reused for later
          // ones.
          if(this.sjr == null) {
            TFACLogger.logger.debug("Setting ipath " + this.ipath);
            this.sjr   = new SearchJsonReceiver(this.ipath);
          }
          RequestHelperString rh = new RequestHelperString(this.sjr, this.mi, this.ms);
          TFACLogger.logger.debug("Fetching result for query " + query.trim());
          out.println(rh.get_result(query.trim()));
          out.println("DONE");
          isCommandProcessed = true;
        } else if (inputAction.equals("processcollection")) {
          // The collection runs on its own thread that is not joined, so DONE is sent as soon as
          // it starts, not when it finishes.
          Action a = new Action("processcollection", hostname, "Collector", inputArg);
          a.setActionStatus("RUNNING");
          ProcessCollection pc = new ProcessCollection(a);
          Thread t = new Thread(pc, "ProcessCollectionThread");
          t.start();
          out.println("DONE");
          isCommandProcessed = true;
        } else if(isCommandProcessed == false){
          TFACLogger.logger.debug("Unknown Action received");
          out.println("Unknown Action received");
          out.println("FAIL");
        }
      }
      TFACLogger.logger.debug("ReceiverMessageHandler : Closing and Exiting");
    } catch (SSLHandshakeException sslhandshakeExc) {
      TFACLogger.logger.error("ReceiverMessageHandler: Certificate not found on collector, exporting certificate and reconnecting...");
    } catch (Exception e) {
      TFACLogger.logger
        .error("ReceiverMessageHandler : IOException in running ReceiverMessageHandler thread");
      e.printStackTrace();
    } finally {
      try {
        if (null != out) {
          out.close();
        }
        if (null != in) {
          in.close();
        }
        if (null != this.socket) {
          this.socket.close();
        }
      } catch (IOException e) {
        TFACLogger.logger
          .error("ReceiverMessageHandler : Exception while closing resources: " +
                 e.getMessage());
      }
    }
  }
  
  
  /**
   * Sends "host:getcollectorkey:collector" to the non-root handler without a writer and takes the
   * text after the first colon of its reply, e.g. "key:abc" gives "abc"; it returns null when the
   * reply is null or "null".
   */
  public String getCollectorKey(String collector) {
    Host host = new Host();
    String hostname = host.getHostname().trim();
    String ret = sendToNonRootMessageHandler(hostname + ":getcollectorkey:" + collector, Integer.toString(nonRootPort));
    String keystr = null;
    // The non-root handler prints "null" for a collector it has no key for.
    if(ret != null && !ret.equals("null")) {
      String[] tok = ret.split(":");
      keystr = tok[1].trim();      
    }
    return keystr;
  }
  
  /**
   * Delegates to CommandLine.processCommandFromReceiver with the shared static tfaHome; out may be
   * null, as in the two-argument overload.
   */
  public static String sendToNonRootMessageHandler(String inputLine, String port, final PrintWriter out) {
    String toret = "";
    toret = CommandLine.processCommandFromReceiver(out, inputLine.trim(), tfaHome, port);    
    return toret;
  }
  
  public static String sendToNonRootMessageHandler(String inputLine, String port) {
    return sendToNonRootMessageHandler(inputLine, port, null);
  }

  public static String getHostName() {
    Host host       = new Host();
    return host.getHostname();
  }
  
  /**
   * Takes the first positive line of Properties.NonRootportFile as the port, e.g. lines "0" then
   * "9090" give 9090. The result is -1 when the file is missing or holds no positive value; a
   * non-numeric line throws NumberFormatException to the caller.
   */
  public static int getNonRootPort(String tfahome) {
    String filename = Properties.NonRootportFile;
    int toret = -1;
    File file = new File(filename);
    BufferedReader br = null;

    try {
      if (!file.exists()) {
        return toret;
      }
      br = new BufferedReader(new FileReader(file));
      String line; 

      // First positive value in the file is the port
      while ((line = br.readLine()) != null) {
          int port = Integer.parseInt(line);
          if(port > 0) {
            toret = port;
            break;
          }
      }
    } catch (FileNotFoundException ex) {
      ex.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (br != null)br.close();
      } catch (IOException ex) {}
    }
    return toret;
  }
  
  /**
   * Case-sensitive exact match against a fixed list; a null action matches nothing and returns
   * false.
   */
  public boolean isHandledeByNonRoot(String action) {
   String[] nonrootController = {
                            "addcollectornode",
                            "getcollectornodes",
                            "syncreceivernodes",
                            "printhosts",
                            "printhostsandport",
                            "updaternodes",
                            "removereceiver",
                            "getpollingthreadaction",
                            "printreceivers"
                          };
   boolean isHandledByNonRoot = false;
   for(String str : nonrootController) {
     if(str.equals(action)) {
       isHandledByNonRoot = true;
       break;
     } 
   }
   
   return isHandledByNonRoot;
  }
  
  
}
