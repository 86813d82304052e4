/*
 * Turns the first collection element of an SRDC file into an SrdcCollection, passing each element
 * child to add under its tag name with its trimmed text.
 */
package oracle.rat.tfa.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import oracle.rat.tfa.autosrdcs.SrdcCollection;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Reads an SRDC definition (<srdc><collection id="..."> with filter_file_type, filter_file_pattern
 * and filter_file_exclude_pattern elements) into an SrdcCollection.
 */
public class SrdcXMLReader {
    private static SrdcXMLReader instance;

    public static synchronized SrdcXMLReader getInstance() {
        if (instance == null)
            instance = new SrdcXMLReader();
        return instance;
    }

    /** The first collection of the file, or null when it cannot be read. */
    public SrdcCollection processXML(String path) {
        try {
            // A file with no collection element makes get(0) throw, which ends in the null return.
            Element c = FileTypePatternXMLReader.elements(path, "collection").get(0);
            SrdcCollection coll = new SrdcCollection(c.getAttribute("id"));
            // Only direct children are walked, and text and comment nodes between elements are
            // skipped; a child's text includes that of its own nested elements.
            for (Node n = c.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element)
                    coll.add(n.getNodeName(), n.getTextContent().trim());
            return coll;
        } catch (Exception e) {
            TFACLogger.logger.error("Cannot read SRDC definition " + path + " : " + e);
            return null;
        }
    }
}
