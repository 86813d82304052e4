/*
 * A checked exception with an optional message and no other state.
 */
package oracle.rat.tfa.util;

/** Thrown to leave a run early (stop flag set at start, analysis cut short). */
public class BogusException extends Exception {
    public BogusException() {
    }

    public BogusException(String message) {
        super(message);
    }
}
