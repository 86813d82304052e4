/*
 * Holds one internal search entry. The compiled pattern is tested with find, so it matches
 * anywhere in a line unless anchored.
 */
package oracle.rat.tfa.type;

import java.util.regex.Pattern;

import org.w3c.dom.Element;

import oracle.rat.tfa.xml.FileTypePatternXMLReader;

/**
 * One entry of searchStrings_internal.xml: a regular expression looked for in one file type, and
 * the script (internal/scripts/.<script>) run when it is found.
 */
public class InternalSearchString {
    private final String searchFile, script, searchString;
    private final Pattern pattern;

    public InternalSearchString(Element e) {
        searchFile = e.getAttribute("file_type");
        script = e.getAttribute("script");
        // Only the first pattern text of the element is used; the raw string is kept for
        // getSearchString.
        searchString = FileTypePatternXMLReader.texts(e, "pattern").get(0);
        pattern = Pattern.compile(searchString);
    }

    public boolean ismatch(String line) {
        return pattern.matcher(line).find();
    }

    public String getSearchFile() { return searchFile; }
    public String getScript() { return script; }
    public String getSearchString() { return searchString; }
}
