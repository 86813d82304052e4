/*
 * Value holder for one directory entry. The exceptions Vector is stored and returned as given, so
 * the builder and every caller share the same instance, and a change by any of them is seen by
 * all.
 */
package oracle.rat.tfa.type;

import java.util.Vector;

/**
 * A directory of collect_all_directories.xml whose files are all collected with its component,
 * except those under the listed exception paths.
 */
public class CollectAllDirectoryByFile {
    private final String directory, component;
    private final Vector<String> exceptions;

    public CollectAllDirectoryByFile(String directory, String component, Vector<String> exceptions) {
        this.directory = directory;
        this.component = component;
        this.exceptions = exceptions;
    }

    public String getDirectory() { return directory; }
    public String getComponent() { return component; }
    public Vector<String> getExceptions() { return exceptions; }
}
