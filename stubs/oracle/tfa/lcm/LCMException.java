// Stand-in for the maker's log-archive component: its failure.
package oracle.tfa.lcm;

public class LCMException extends Exception {
    public LCMException(String message) { super(message); }
}
