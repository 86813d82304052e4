/*
 * Resolves a data-collection command id to the fully qualified class name of its handler in this
 * package.
 */
package oracle.rat.tfa.handlers;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * Maps a dbutl member (command id) to the class of the Java handler that collects its data type.
 * Cluster resource types (those of the attribute-mapping catalog) go to CrsResource.
 */
public class TFAHandlerFactory {

  public static String getHandler(String commandId, String mapping) {
    String handler;
    switch (commandId) {
      case "server_cpu": handler = "CpuHandler"; break;
      case "server_memory": handler = "MemoryHandler"; break;
      case "server_disk": handler = "DiskHandler"; break;
      case "server_network": handler = "NetworkHandler"; break;
      case "server": handler = "ServerHandler"; break;
      case "db_backup": handler = "DBBackUp"; break;
      case "db_recovery_area": handler = "DBRecoveryArea"; break;
      case "db_tablespace": handler = "DBTablespace"; break;
      case "pdb": handler = "PluggableDB"; break;
      case "cstate": handler = "Cstate"; break;
      case "tfa_health": handler = "TFATelemetryHealthData"; break;
      default:
        // An unlisted command id still gets a handler when either the id itself or its mapping is
        // a key of Global.dbUtlDataTypeQryHash. Otherwise null means no handler exists.
        if (!Global.dbUtlDataTypeQryHash.containsKey(commandId) && !Global.dbUtlDataTypeQryHash.containsKey(mapping))
          return null;
        handler = "CrsResource";
    }
    // The prefix is taken from this class's package, so "server_cpu" yields "<this
    // package>.CpuHandler". A null commandId throws NullPointerException at the switch.
    return TFAHandlerFactory.class.getPackage().getName() + "." + handler;
  }
}
