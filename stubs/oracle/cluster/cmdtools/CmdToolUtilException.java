// Stand-in for the cluster command tools' failure: a message id and its arguments.
package oracle.cluster.cmdtools;

import java.util.Arrays;

public class CmdToolUtilException extends Exception {
    public CmdToolUtilException(String msgId, Object[] args) {
        super(msgId + ": " + Arrays.toString(args));
    }
}
