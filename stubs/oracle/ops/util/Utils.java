// Stand-in for the cluster management library's utilities (imported by SrvmHelper; no member is called).
package oracle.ops.util;

public class Utils {
}
