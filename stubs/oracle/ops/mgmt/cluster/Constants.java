// Stand-in for the cluster management library's constants.
package oracle.ops.mgmt.cluster;

public class Constants {
    public static final String LINE_SEPARATOR = System.lineSeparator();
}
