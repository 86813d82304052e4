/*
 * Loads the file type definitions once, on first getInstance, into one shared list that callers
 * scan in file order. The first FileType whose match accepts a path decides that file's type. If
 * the read fails, the error is logged and the list stays empty, so every path then goes unmatched
 * instead of getInstance throwing.
 */
package oracle.rat.tfa.singletons;

import java.util.Vector;

import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.FileTypePatternXMLReader;

/**
 * The file types of resources/file_type_patterns.xml, in file order: the first type whose pattern
 * matches a path (FileType.match) is that file's type.
 */
public class MatchFileTypes {
    private static MatchFileTypes instance;
    private final Vector<FileType> fileTypes = new Vector<FileType>();

    private MatchFileTypes() {
        try {
            fileTypes.addAll(FileTypePatternXMLReader.readFileTypes(Properties.fileTypesXml));
        } catch (Exception e) {
            TFACLogger.inventorylogger.error("Cannot read file types from " + Properties.fileTypesXml + " : " + e);
        }
    }

    public static synchronized MatchFileTypes getInstance() {
        if (instance == null)
            instance = new MatchFileTypes();
        return instance;
    }

    public Vector<FileType> getFileTypes() {
        return fileTypes;
    }
}
