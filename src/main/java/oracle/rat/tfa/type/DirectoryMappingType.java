/*
 * Mutable record of one monitored directory with public fields. The constructor stores its
 * arguments unchecked, so keeping to the "" and "private" or "public" conventions is up to the
 * caller.
 */
package oracle.rat.tfa.type;

/**
 * A monitored directory as the collection and mini-collection code sees it. database and instance
 * are "" when the directory has none; permission is "private" or "public".
 */
public class DirectoryMappingType {
    public String directoryPath;
    public String database;
    public String instance;
    public String permission;

    public DirectoryMappingType(String directoryPath, String database, String instance, String permission) {
        this.directoryPath = directoryPath;
        this.database = database;
        this.instance = instance;
        this.permission = permission;
    }
}
