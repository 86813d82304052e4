// Stand-in for the cluster command tools' message ids.
package oracle.cluster.resources;

public class PrCtMsgID {
    public static final String CRSCTL_FAIL = "PRCT-1011";
    public static final String CRSCTL_NODE_FAIL = "PRCT-1012";
}
