/*
 * Copies, once, the pattern strings of the file types flagged special from MatchFileTypes, in
 * their file order. The list is built on first getInstance and never rebuilt, so it holds whatever
 * types were loaded then, and it is empty when they failed to load.
 */
package oracle.rat.tfa.singletons;

import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.type.FileType;

/**
 * Path patterns of the "special" file types (time-stamped metric archives whose name carries their
 * time), taken from the file types marked special="true".
 */
public class SpecialFilePatterns {
    private static SpecialFilePatterns instance;
    private final List<String> namePatterns = new ArrayList<String>();

    private SpecialFilePatterns() {
        for (FileType t : MatchFileTypes.getInstance().getFileTypes())
            if (t.isSpecial())
                namePatterns.add(t.getPattern());
    }

    public static synchronized SpecialFilePatterns getInstance() {
        if (instance == null)
            instance = new SpecialFilePatterns();
        return instance;
    }

    public List<String> getNamePatterns() {
        return namePatterns;
    }
}
