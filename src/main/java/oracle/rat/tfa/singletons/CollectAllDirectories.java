/*
 * Reads, once, the directory elements of the no-exclusions XML into CollectAllDirectoryByFile
 * values that hold the path, the component and the text of each exception child.
 * getExclusionDirectories() returns that list.
 */
package oracle.rat.tfa.singletons;

import java.util.Vector;

import org.w3c.dom.Element;

import oracle.rat.tfa.type.CollectAllDirectoryByFile;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.FileTypePatternXMLReader;

/** The directories of resources/collect_all_directories.xml, collected whole (without exclusions). */
public class CollectAllDirectories {
    private static CollectAllDirectories instance;
    private final Vector<CollectAllDirectoryByFile> directories = new Vector<CollectAllDirectoryByFile>();

    private CollectAllDirectories() {
        try {
            // A read error is logged, and the directories added before it are kept, possibly none.
            for (Element e : FileTypePatternXMLReader.elements(Properties.noExclusionsXML, "directory"))
                directories.add(new CollectAllDirectoryByFile(e.getAttribute("path"), e.getAttribute("component"),
                        new Vector<String>(FileTypePatternXMLReader.texts(e, "exception"))));
        } catch (Exception e) {
            TFACLogger.collectionlogger.error("Cannot read " + Properties.noExclusionsXML + " : " + e);
        }
    }

    /**
     * Synchronized lazy creation: only the first call reads the file, and it is never reloaded.
     */
    public static synchronized CollectAllDirectories getInstance() {
        if (instance == null)
            instance = new CollectAllDirectories();
        return instance;
    }

    public Vector<CollectAllDirectoryByFile> getExclusionDirectories() {
        return directories;
    }
}
