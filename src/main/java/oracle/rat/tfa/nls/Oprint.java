/*
 * Looks up a message pattern by id in the TFAMessages bundle for the locale fixed at construction,
 * fills it with the arguments through MessageFormat and prints one line to standard output in the
 * given encoding.
 */
package oracle.rat.tfa.nls;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Prints numbered messages from the message catalog (oracle/rat/tfa/nls/TFAMessages*.properties) to stdout. */
public class Oprint {
    /**
     * Built from language and country alone.
     */
    private final Locale locale;
    private final String encoding;

    public Oprint(String languageTag, String language, String encoding, String country) {
        this.locale = new Locale(language, country);
        this.encoding = encoding;
    }

    public void print(String msgId, String[] args) {
        String text;
        try {
            // The bundle is looked up on each call; placeholders {0}, {1} take args in order.
            text = new MessageFormat(ResourceBundle.getBundle("oracle.rat.tfa.nls.TFAMessages", locale).getString(msgId), locale)
                .format(args);
        } catch (MissingResourceException e) {
            // Fallback for an unknown id: the id, a colon and the args joined by spaces, e.g. "X:
            // a b".
            text = msgId + ": " + String.join(" ", args);
        }
        try {
            // Autoflush sends the line at once; an unsupported encoding falls back to the platform
            // charset.
            new PrintStream(System.out, true, encoding).println(text);
        } catch (UnsupportedEncodingException e) {
            System.out.println(text);
        }
    }
}
