// Stand-in for the maker's log-archive component: no archive is configured on this machine.
package oracle.tfa.lcm.common;

public class LCMUtils {
    public static boolean isLcmConfigured() { return false; }
}
