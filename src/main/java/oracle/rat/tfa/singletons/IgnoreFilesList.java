/*
 * Compiles each pattern once at load and keeps its source text beside it. ignoreThisFile() tests a
 * path against the compiled list, and getPatterns() returns the texts.
 */
package oracle.rat.tfa.singletons;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Regular expressions over absolute paths of files the inventory skips, one per line of
 * resources/ignorefiles.txt (blank lines and lines starting with # are left out). A pattern must
 * match the whole path; case is ignored.
 */
public class IgnoreFilesList {
    private static IgnoreFilesList instance;
    private final List<String> patterns = new ArrayList<String>();
    private final List<Pattern> compiled = new ArrayList<Pattern>();

    private IgnoreFilesList() {
        try {
            for (String l : Files.readAllLines(new File(Properties.ignorePatternsFile).toPath()))
                if (!l.trim().isEmpty() && !l.trim().startsWith("#")) {
                    // Compiled before the text is added, so a bad regex throws and ends loading
                    // with the earlier patterns kept and both lists the same length.
                    compiled.add(Pattern.compile(l.trim(), Pattern.CASE_INSENSITIVE));
                    patterns.add(l.trim());
                }
        } catch (Exception e) {
            TFACLogger.inventorylogger.error("Cannot read " + Properties.ignorePatternsFile + " : " + e);
        }
    }

    public static synchronized IgnoreFilesList getInstance() {
        if (instance == null)
            instance = new IgnoreFilesList();
        return instance;
    }

    public List<String> getPatterns() {
        return patterns;
    }

    public boolean ignoreThisFile(String absPath) {
        // matches() needs the whole path: ".*\.trc" ignores /u01/x.trc, while "\.trc" alone
        // matches no absolute path.
        for (Pattern p : compiled)
            if (p.matcher(absPath).matches())
                return true;
        return false;
    }
}
