/*
 * A singleton with no state that parses the inventory file again on every getFileNames call and
 * collects the filename texts of every file element.
 */
package oracle.rat.tfa.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/** Reads the file names of the inventory XML (Properties.inventoryXMLFile, <file><filename> records). */
public class InventoryXMLReader {
    private static InventoryXMLReader instance;

    public static synchronized InventoryXMLReader getInstance() {
        if (instance == null)
            instance = new InventoryXMLReader();
        return instance;
    }

    /** The paths in the inventory as it is on disk now; empty when it cannot be read. */
    public List<String> getFileNames() {
        List<String> names = new ArrayList<String>();
        try {
            // A file element with several filename elements contributes each of them in document
            // order; a parse failure happens before any name is added, so the result is then
            // empty.
            for (Element f : FileTypePatternXMLReader.elements(Properties.inventoryXMLFile, "file"))
                names.addAll(FileTypePatternXMLReader.texts(f, "filename"));
        } catch (Exception e) {
            TFACLogger.collectionlogger.error("Cannot read inventory " + Properties.inventoryXMLFile + " : " + e);
        }
        return names;
    }
}
