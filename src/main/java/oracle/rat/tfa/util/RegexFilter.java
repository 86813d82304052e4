/*
 * Compiles every pattern once, taking case sensitivity from the IOCase. Each file is then tested
 * against the patterns in order, stopping at the first match.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.AbstractFileFilter;

/** Accepts a file when any of the regexes matches its whole absolute path or its name. */
public class RegexFilter extends AbstractFileFilter {
    private final List<Pattern> patterns = new ArrayList<>();

    public RegexFilter(List<String> regexes, IOCase ioCase) {
        // Patterns are trimmed first, so spaces around entries in a configured list do not become
        // part of the regex.
        int flags = ioCase.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE;
        for (String r : regexes)
            patterns.add(Pattern.compile(r.trim(), flags));
    }

    @Override
    public boolean accept(File file) {
        for (Pattern p : patterns)
            if (p.matcher(file.getAbsolutePath()).matches() || p.matcher(file.getName()).matches())
                return true;
        return false;
    }

    @Override
    public boolean accept(File dir, String name) {
        return accept(new File(dir, name));
    }
}
