/*
 * Turns one event element into a matcher plus its settings. The pattern text is compiled once at
 * construction, and ismatchString reuses it for every log line tested. All attributes are parsed
 * eagerly, so a malformed score, trim minutes or regex makes the constructor throw rather than
 * fail later during a scan. The public fields eventName, entities, tags and eventType stay
 * writable for callers, while the other settings are only exposed through getters.
 */
package oracle.rat.tfa.type;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.xml.FileTypePatternXMLReader;

/**
 * One event of searchStrings.xml: a regular expression looked for in the lines of the listed file
 * types, the event name it is indexed under (ERRORCODE in it is replaced by the error number found),
 * its alert level (score: 1 critical, 2 error, 3 information), the record fields filled from its
 * capture groups (entities), tags, and what a match triggers (trim collection, notification).
 */
public class SearchString {
    public String eventName;
    /** Comma-separated field names filled from capture groups 1..n, or null. */
    public String entities;
    public String tags;
    /** The stored event entity a match becomes (entity/LogEvent subclass name), or null for Generic. */
    public String eventType;
    private final String eventId, searchString;
    private final Pattern pattern;
    private final List<String> searchFiles, extraFilesToCollect;
    private final int score;
    private final boolean generateTrim, notify, clusterwide, disableInADE;
    private final long startTrimBuffer, endTrimBuffer;

    public SearchString(Element e) {
        eventId = e.getAttribute("id");
        eventName = e.getAttribute("name");
        entities = e.hasAttribute("entities") ? e.getAttribute("entities") : null;
        tags = e.hasAttribute("tags") ? e.getAttribute("tags") : null;
        eventType = e.hasAttribute("event_type") ? e.getAttribute("event_type") : null;
        // Only the first text returned for the pattern children is used; an empty result makes
        // get(0) throw.
        searchString = FileTypePatternXMLReader.texts(e, "pattern").get(0);
        pattern = Pattern.compile(searchString);
        searchFiles = FileTypePatternXMLReader.texts(e, "file_type");
        String x = e.getAttribute("extra_components").trim();
        // Splits on commas and drops surrounding spaces, so "a , b" gives [a, b]. The emptiness
        // check is needed because splitting "" would give [""] instead of an empty list.
        // Arrays.asList returns a fixed-size list.
        extraFilesToCollect = x.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(x.split("\\s*,\\s*"));
        // score is required: a missing attribute reads as "" and parseInt throws
        // NumberFormatException.
        score = Integer.parseInt(e.getAttribute("score"));
        generateTrim = Boolean.parseBoolean(e.getAttribute("trim"));
        notify = Boolean.parseBoolean(e.getAttribute("notify"));
        clusterwide = Boolean.parseBoolean(e.getAttribute("clusterwide"));
        disableInADE = Boolean.parseBoolean(e.getAttribute("disable_in_ade"));
        // minutes in the file, milliseconds for the trim window
        startTrimBuffer = minutes(e.getAttribute("trim_before")) * 60000L;
        // Example: trim_after="5" gives 5 * 60000 = 300000 ms, and an absent attribute gives 0.
        endTrimBuffer = minutes(e.getAttribute("trim_after")) * 60000L;
    }

    private static long minutes(String s) {
        // An absent attribute reads as "" and maps to 0; any other value is trimmed before
        // parsing.
        return s.isEmpty() ? 0 : Long.parseLong(s.trim());
    }

    public boolean ismatchString(String line) {
        // find() looks for the pattern anywhere in the line, so the expression needs no leading or
        // trailing wildcards to hit text mid-line.
        return pattern.matcher(line).find();
    }

    public String getEventId() { return eventId; }
    public String getSearchString() { return searchString; }
    /** The file type names this event is looked for in. */
    public List<String> getSearchFiles() { return searchFiles; }
    public int getScore() { return score; }
    public boolean getGenerateTrim() { return generateTrim; }
    public boolean isNotify() { return notify; }
    public boolean isClusterwide() { return clusterwide; }
    /** True when the event is marked to be ignored in a development (ADE) setup and that is on. */
    public boolean isDisableInADE() { return disableInADE && Global.isIgnoreEventsInADE(); }
    public long getEventStartTrimBuffer() { return startTrimBuffer; }
    public long getEventEndTrimBuffer() { return endTrimBuffer; }
    /** Components also collected for this event. */
    public List<String> getExtraFilesToCollect() { return extraFilesToCollect; }
}
