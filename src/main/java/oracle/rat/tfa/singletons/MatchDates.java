/*
 * Loads the date patterns once into an id-keyed map and finds timestamps in log lines.
 * searchForDate() chooses which patterns to try from the file entity's remembered pattern id and
 * from its file type in MatchFileTypes. searchReuseFormat() applies one pattern through
 * DateFormatType.parse().
 */
package oracle.rat.tfa.singletons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.DateSearchResult;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The date patterns of resources/date_patterns.xml, and the search for a timestamp in a log line.
 */
public class MatchDates {
    private static MatchDates instance;
    /**
     * Replaced by the map readAll() returns; on a read error this empty map stays, and every
     * search finds nothing.
     */
    private Map<String, DateFormatType> formats = new LinkedHashMap<String, DateFormatType>();

    private MatchDates() {
        try {
            formats = DateFormatType.readAll(Properties.datePatternsXml);
        } catch (Exception e) {
            TFACLogger.scanlogger.error("Cannot read date patterns from " + Properties.datePatternsXml + " : " + e);
        }
    }

    public static synchronized MatchDates getInstance() {
        if (instance == null)
            instance = new MatchDates();
        return instance;
    }

    /**
     * Finds a timestamp in line. The file's stored date pattern is used when it has one. Otherwise
     * the date patterns of its file type are tried (all patterns when the type lists none); the
     * first that matches is stored in the file entity (not persisted here).
     */
    public DateSearchResult searchForDate(String line, FileEntity fe) {
        // A remembered id that is no longer among the patterns falls through to the full search
        // below.
        if (fe != null && fe.getDatePattern() != null && formats.containsKey(fe.getDatePattern()))
            return searchReuseFormat(line, formats.get(fe.getDatePattern()));
        Collection<DateFormatType> candidates = formats.values();
        // Only the first file type with a matching name is used. Ids it lists that are unknown are
        // dropped, so a type listing only unknown ids tries nothing and returns null.
        if (fe != null && fe.getType() != null)
            for (FileType t : MatchFileTypes.getInstance().getFileTypes())
                if (t.getName().equals(fe.getType()) && !t.getDatePatterns().isEmpty()) {
                    List<DateFormatType> l = new ArrayList<DateFormatType>();
                    for (String id : t.getDatePatterns())
                        if (formats.containsKey(id))
                            l.add(formats.get(id));
                    candidates = l;
                    break;
                }
        // Candidates are tried in order and the first match wins: with A then B, where only B
        // parses the line, B's id is stored on the entity.
        for (DateFormatType dft : candidates) {
            DateSearchResult r = searchReuseFormat(line, dft);
            if (r != null) {
                if (fe != null)
                    fe.setDatePattern(dft.getId());
                return r;
            }
        }
        return null;
    }

    /** The timestamp the given pattern finds in line, or null. */
    public DateSearchResult searchReuseFormat(String line, DateFormatType dft) {
        Date d = dft.parse(line);
        return d == null ? null : new DateSearchResult(d, dft);
    }
}
