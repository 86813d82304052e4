/*
 * Returns true when the text holds any of $, backtick, ;, <, > , & or |; null counts as holding
 * none.
 */
package oracle.rat.tfa.util;

/** Checks request arguments for the shell characters that Utilities.maskSplChars masks. */
public class Security {
    public static boolean hasInValidChars(String s) {
        if (s == null)
            return false;
        for (char c : s.toCharArray())
            if ("$`;<>&|".indexOf(c) >= 0)
                return true;
        return false;
    }
}
