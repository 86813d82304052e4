// Stand-in for the cluster management library's trace: writes to standard error.
package oracle.ops.mgmt.trace;

public class Trace {
    public static void out(String message) { System.err.println(message); }
}
