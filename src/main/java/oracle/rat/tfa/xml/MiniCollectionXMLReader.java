/*
 * Loads the mini-collection catalog once, when the singleton is first requested, into a map keyed
 * by the type attribute.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import oracle.rat.tfa.type.MiniCollection;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/** The mini-collection definitions of resources/minicollection.xml, keyed by type (CRS, RDBMS, OS ...). */
public class MiniCollectionXMLReader {
    private static MiniCollectionXMLReader instance;
    private final Map<String, MiniCollection> miniCollections = new HashMap<String, MiniCollection>();

    private MiniCollectionXMLReader() {
        String path = Properties.resourcesDir + File.separator + "minicollection.xml";
        try {
            // max_log_size is read as a decimal, lines and time as integers; a missing or
            // malformed attribute throws and ends the load, keeping the types already read. A
            // repeated type replaces the earlier entry.
            for (Element e : FileTypePatternXMLReader.elements(path, "mini_collection"))
                miniCollections.put(e.getAttribute("type"), new MiniCollection(Double.parseDouble(e.getAttribute("max_log_size")),
                        Integer.parseInt(e.getAttribute("lines")), Integer.parseInt(e.getAttribute("time"))));
        } catch (Exception e) {
            TFACLogger.isalogger.error("Cannot read " + path + " : " + e);
        }
    }

    public static synchronized MiniCollectionXMLReader getInstance() {
        if (instance == null)
            instance = new MiniCollectionXMLReader();
        return instance;
    }

    /**
     * Returns the internal map itself, so a change one caller makes is seen by every other caller.
     */
    public Map<String, MiniCollection> getMiniCollections() {
        return miniCollections;
    }
}
