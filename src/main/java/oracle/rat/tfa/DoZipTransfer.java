/*
 * Handles one action on its own thread. It transfers the zip from the requesting host, marks the
 * action complete or failed with the error, and stores it either way so the outcome is recorded.
 */
package oracle.rat.tfa;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.util.TFACLogger;

/** Runs a "donebuildingremotezip" action: pulls the zip "<path>:<length>" from the node that asked. */
public class DoZipTransfer implements Runnable {

  private final Action action;

  public DoZipTransfer(Action action) {
    this.action = action;
  }

  public void run() {
    String host = action.getKey().getActionRequestHost();
    try {
      // The request arguments pass unchanged as the path and length of the zip.
      DiagCollectionTransfer.transfer(host, action.getActionRequestArgs());
      action.setActionComplete();
    } catch (Exception e) {
      TFACLogger.collectionlogger.error("Zip transfer from " + host + " failed : " + e.getMessage());
      action.setActionFailed("Zip transfer failed : " + e.getMessage());
    }
    action.store();
  }
}
