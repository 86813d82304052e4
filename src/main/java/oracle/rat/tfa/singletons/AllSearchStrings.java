/*
 * Loads the scanner's search strings and internal search strings from two XML files once, on the
 * first getInstance(), and hands out the same vectors afterwards. Each file is read in its own try
 * block, so an unreadable or malformed file leaves only its own list empty and the other still
 * loads.
 */
package oracle.rat.tfa.singletons;

import java.util.Vector;

import org.w3c.dom.Element;

import oracle.rat.tfa.type.InternalSearchString;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.FileTypePatternXMLReader;

/**
 * The events the alert-log scanner looks for (searchStrings.xml) and the internal search strings
 * that run scripts (searchStrings_internal.xml).
 */
public class AllSearchStrings {
    private static AllSearchStrings instance;
    private final Vector<SearchString> searchStrings = new Vector<SearchString>();
    private final Vector<InternalSearchString> internalSearchStrings = new Vector<InternalSearchString>();

    private AllSearchStrings() {
        // Loading stops at the first element that fails to build, and the strings added before it
        // are kept.
        try {
            for (Element e : FileTypePatternXMLReader.elements(Properties.getSearchStringsXml(), "search_string"))
                searchStrings.add(new SearchString(e));
            TFACLogger.scanlogger.info("Loaded " + searchStrings.size() + " search strings from " + Properties.getSearchStringsXml());
        } catch (Exception e) {
            TFACLogger.scanlogger.error("Cannot read search strings from " + Properties.getSearchStringsXml() + " : " + e);
        }
        try {
            for (Element e : FileTypePatternXMLReader.elements(Properties.getSearchStringsInternalXml(), "internal_search_string"))
                internalSearchStrings.add(new InternalSearchString(e));
        } catch (Exception e) {
            TFACLogger.scanlogger.error("Cannot read internal search strings from " + Properties.getSearchStringsInternalXml() + " : " + e);
        }
    }

    /**
     * Synchronized so the files are parsed by one thread only; later calls return the cached
     * instance, and the files are never read again.
     */
    public static synchronized AllSearchStrings getInstance() {
        if (instance == null)
            instance = new AllSearchStrings();
        return instance;
    }

    public Vector<SearchString> getSearchStrings() {
        return searchStrings;
    }

    public Vector<InternalSearchString> getInternalSearchStrings() {
        return internalSearchStrings;
    }
}
