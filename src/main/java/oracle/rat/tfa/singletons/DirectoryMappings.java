/*
 * Loads the component list and the directory patterns from two XML files once, and answers
 * directory queries by reading TFADirectory records fresh on every call. getDirectories() fills in
 * a missing database and instance from the first pattern that matches. lookForDirectory() builds
 * on getDirectories() to find the deepest monitored directory covering a path.
 */
package oracle.rat.tfa.singletons;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import com.sleepycat.persist.EntityCursor;

import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.type.Component;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.FileTypePatternXMLReader;

/**
 * The valid collection components (components.xml) and the monitored directories. The directories
 * are read from the TFADirectory store on each call, so they follow every add and remove; a
 * directory stored without database or instance gets them from the first directory pattern
 * (directory_patterns.xml: regex over the path, capture group numbers for database and instance)
 * that matches its path.
 */
public class DirectoryMappings {
    private static DirectoryMappings instance;
    private final Vector<Component> components = new Vector<Component>();
    private final List<Pattern> patterns = new ArrayList<Pattern>();
    /**
     * Runs parallel to patterns: entry i is {database group, instance group} for pattern i, where
     * 0 means that value is not taken from the path.
     */
    private final List<int[]> groups = new ArrayList<int[]>();

    private DirectoryMappings() {
        try {
            for (Element e : FileTypePatternXMLReader.elements(Properties.componentsXML, "component"))
                components.add(new Component(e));
        } catch (Exception e) {
            TFACLogger.logger.error("Cannot read components from " + Properties.componentsXML + " : " + e);
        }
        try {
            for (Element e : FileTypePatternXMLReader.elements(Properties.directoryPatternsXML, "directory_pattern")) {
                patterns.add(Pattern.compile(e.getAttribute("pattern")));
                groups.add(new int[] { group(e.getAttribute("database")), group(e.getAttribute("instance")) });
            }
        } catch (Exception e) {
            TFACLogger.logger.error("Cannot read directory patterns from " + Properties.directoryPatternsXML + " : " + e);
        }
    }

    /**
     * An empty attribute gives 0, meaning no group; database="2" takes capture group 2.
     */
    private static int group(String s) {
        return s.isEmpty() ? 0 : Integer.parseInt(s.trim());
    }

    public static synchronized DirectoryMappings getInstance() {
        if (instance == null)
            instance = new DirectoryMappings();
        return instance;
    }

    public Vector<Component> getValidComponents() {
        return components;
    }

    public Vector<DirectoryMappingType> getDirectories() {
        Vector<DirectoryMappingType> dirs = new Vector<DirectoryMappingType>();
        // Opens a fresh cursor on every call, so each call scans the whole directory store; the
        // finally block closes the cursor even if matching throws.
        EntityCursor<TFADirectory> cursor = new TFADirectoryDA().pIdx.entities();
        try {
            for (TFADirectory d : cursor) {
                String db = d.database == null ? "" : d.database;
                String inst = d.instance == null ? "" : d.instance;
                // Patterns are searched only when the stored record has neither value; a record
                // with either one set keeps both as stored. matches() needs the whole path:
                // "/u01/diag/(\\w+)/(\\w+)/trace" with database 1 and instance 2 turns
                // /u01/diag/db1/inst1/trace into database db1 and instance inst1.
                for (int i = 0; i < patterns.size() && db.isEmpty() && inst.isEmpty(); i++) {
                    Matcher m = patterns.get(i).matcher(d.getDirectoryPath());
                    if (m.matches()) {
                        db = groups.get(i)[0] > 0 ? m.group(groups.get(i)[0]) : "";
                        inst = groups.get(i)[1] > 0 ? m.group(groups.get(i)[1]) : "";
                        break;
                    }
                }
                // A stored permission of null is reported as "public".
                dirs.add(new DirectoryMappingType(d.getDirectoryPath(), db, inst, d.permission == null ? "public" : d.permission));
            }
        } finally {
            cursor.close();
        }
        return dirs;
    }

    /** The innermost monitored directory holding path (or equal to it), or null. */
    public DirectoryMappingType lookForDirectory(String path) {
        DirectoryMappingType best = null;
        // A directory covers the path when it equals the path or is a prefix ending at a
        // separator, so /u01/app covers /u01/app/x but not /u01/app2. When several directories
        // cover it, the longest path wins.
        for (DirectoryMappingType d : getDirectories())
            if ((path.equals(d.directoryPath) || path.startsWith(d.directoryPath.endsWith(File.separator) ? d.directoryPath : d.directoryPath + File.separator))
                    && (best == null || d.directoryPath.length() > best.directoryPath.length()))
                best = d;
        return best;
    }
}
