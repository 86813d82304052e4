/*
 * Parses one file_type element into a compiled path pattern and its settings. At load time it
 * checks that the database and instance group numbers exist in the pattern, so match never asks
 * for a missing group. match tests a path against the whole pattern and returns the captured
 * database and instance names.
 */
package oracle.rat.tfa.type;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * One file type of file_type_patterns.xml: a regular expression over a file's absolute path, the
 * component and category it gives the file, the capture groups holding database and instance, the
 * date pattern ids used in the file, and the inventory attributes.
 */
public class FileType {
    private final String name, component, category, inventoryAction;
    private final Pattern pattern;
    private final int dbGroup, instGroup, keepHeaderLines;
    private final boolean useDfOnly, alertLog, special;
    private final List<String> datePatterns;

    public FileType(Element e) {
        name = e.getAttribute("name");
        component = e.getAttribute("component");
        category = e.getAttribute("category");
        inventoryAction = e.getAttribute("inventory_action");
        pattern = Pattern.compile(e.getAttribute("pattern"));
        // 0 means the type captures no database; a positive number is a capture group index.
        dbGroup = num(e.getAttribute("database"));
        instGroup = num(e.getAttribute("instance"));
        keepHeaderLines = num(e.getAttribute("keep_header_lines"));
        useDfOnly = Boolean.parseBoolean(e.getAttribute("use_df_only"));
        alertLog = Boolean.parseBoolean(e.getAttribute("alert"));
        special = Boolean.parseBoolean(e.getAttribute("special"));
        String d = e.getAttribute("date_patterns").trim();
        // Comma list with optional spaces around the commas; a blank attribute gives an empty
        // list.
        datePatterns = d.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(d.split("\\s*,\\s*"));
        // Example: a pattern with two groups and database="3" throws here, so the element is
        // rejected when it is read, not later in match.
        if (Math.max(dbGroup, instGroup) > pattern.matcher("").groupCount())
            throw new IllegalArgumentException("file type " + name + " names a group its pattern lacks");
    }

    private static int num(String s) {
        // An empty attribute becomes 0; a non-numeric value throws NumberFormatException from the
        // constructor.
        return s.isEmpty() ? 0 : Integer.parseInt(s.trim());
    }

    /**
     * Matches the whole absolute path. Returns {database, instance} ("" where the type has none),
     * or null when the path is not of this type.
     */
    public String[] match(String path) {
        Matcher m = pattern.matcher(path);
        // matches, unlike find, must cover the whole path, so a pattern has to span the path from
        // start to end.
        if (!m.matches())
            return null;
        // A group that took no part in the match, such as an optional one, yields null here rather
        // than "".
        return new String[] { dbGroup > 0 ? m.group(dbGroup) : "", instGroup > 0 ? m.group(instGroup) : "" };
    }

    public String getName() { return name; }
    public String getComponent() { return component; }
    public String getCategory() { return category; }
    /** "SAMPLE" when the inventory may sample the file, else "". */
    public String getInventoryAction() { return inventoryAction; }
    public boolean isUseDfOnly() { return useDfOnly; }
    public int getKeepHeaderLines() { return keepHeaderLines; }
    public List<String> getDatePatterns() { return datePatterns; }
    /** An alert log, tailed by the real-time scanner. */
    public boolean isAlertLog() { return alertLog; }
    /** A time-stamped archive whose name carries its time (see SpecialFilePatterns). */
    public boolean isSpecial() { return special; }
    public String getPattern() { return pattern.pattern(); }
}
