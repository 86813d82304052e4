/*
 * Builds, once, a map from event name to the AutoSRDCType read from each autosrdc element of
 * autosrdc.xml. A read error is logged, and the entries added before it are kept.
 */
package oracle.rat.tfa.singletons;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.w3c.dom.Element;

import oracle.rat.tfa.type.AutoSRDCType;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.FileTypePatternXMLReader;

/**
 * Which scanned events start an automatic SRDC collection, from resources/autosrdc.xml, keyed by
 * event name (e.g. ORA-00600).
 */
public class AutoSRDCMappings {
    private static AutoSRDCMappings instance;
    private final HashMap<String, AutoSRDCType> autoSrdcs = new HashMap<String, AutoSRDCType>();

    private AutoSRDCMappings() {
        String path = Properties.resourcesDir + File.separator + "autosrdc.xml";
        try {
            // If an event attribute repeats, the last element wins. The parameters attribute is
            // split on commas with any surrounding spaces, so "a , b" gives [a, b]; an empty
            // attribute gives a one-element list holding "".
            for (Element e : FileTypePatternXMLReader.elements(path, "autosrdc"))
                autoSrdcs.put(e.getAttribute("event"), new AutoSRDCType(e.getAttribute("srdc"), e.getAttribute("file"),
                        Arrays.asList(e.getAttribute("parameters").trim().split("\\s*,\\s*"))));
        } catch (Exception e) {
            TFACLogger.logger.error("Cannot read " + path + " : " + e);
        }
    }

    public static synchronized AutoSRDCMappings getInstance() {
        if (instance == null)
            instance = new AutoSRDCMappings();
        return instance;
    }

    public HashMap<String, AutoSRDCType> getAutoSrdcs() {
        return autoSrdcs;
    }
}
