/*
 * Reads the mask_string elements once, keeping file order, and sets the global masking flag from
 * whether any were read.
 */
package oracle.rat.tfa.singletons;

import java.util.Vector;

import org.w3c.dom.Element;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.type.MaskString;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.FileTypePatternXMLReader;

/** The masks of resources/mask_strings.xml, applied in file order when masking is on. */
public class MaskStrings {
    private static MaskStrings instance;
    private final Vector<MaskString> maskStrings = new Vector<MaskString>();

    private MaskStrings() {
        try {
            // An element that fails to build ends loading, and the masks read before it are kept.
            for (Element e : FileTypePatternXMLReader.elements(Properties.getMaskStringsXml(), "mask_string"))
                maskStrings.add(new MaskString(e.getAttribute("original"), e.getAttribute("replacement")));
        } catch (Exception e) {
            TFACLogger.logger.error("Cannot read mask strings from " + Properties.getMaskStringsXml() + " : " + e);
        }
        // Masking is on when mask_strings.xml holds masks.
        Global.maskingOn = !maskStrings.isEmpty();
    }

    /**
     * Global.maskingOn is set only when the first call builds the instance, so it keeps its
     * earlier value until then.
     */
    public static synchronized MaskStrings getInstance() {
        if (instance == null)
            instance = new MaskStrings();
        return instance;
    }

    public Vector<MaskString> getMaskStrings() {
        return maskStrings;
    }
}
