/*
 * Compiles one date pattern element into a regex and a case-insensitive, US-locale formatter, and
 * turns the first match in a log line into a Date. parse uses an explicit offset first, then a
 * full date-time; for a format without a year it supplies the current year. Any parse failure
 * yields null rather than an exception.
 */
package oracle.rat.tfa.type;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import oracle.rat.tfa.xml.FileTypePatternXMLReader;

/**
 * One date pattern of date_patterns.xml: a regular expression that finds a timestamp in a log line
 * (capture group 1 when it has one, else the whole match) and the java.time format that reads it.
 * A format without a year takes the current year, or the previous one if that lands in the future.
 */
public class DateFormatType {
    private final String id, expression;
    private final Pattern regex;
    private final DateTimeFormatter format;
    private final boolean hasYear;

    public DateFormatType(Element e) {
        id = e.getAttribute("id");
        expression = e.getAttribute("regex");
        regex = Pattern.compile(expression);
        String f = e.getAttribute("format");
        // Decided once here, so parse knows whether the year comes from the text or must be
        // supplied.
        hasYear = f.indexOf('y') >= 0;
        // parseCaseInsensitive lets "JAN" and "Jan" both match MMM; Locale.US fixes month and day
        // names to English.
        format = new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(f).toFormatter(Locale.US);
    }

    /** The patterns of date_patterns.xml by id, in file order. */
    public static Map<String, DateFormatType> readAll(String path) throws Exception {
        Map<String, DateFormatType> out = new LinkedHashMap<String, DateFormatType>();
        for (Element e : FileTypePatternXMLReader.elements(path, "date_pattern"))
            out.put(e.getAttribute("id"), new DateFormatType(e));
        return out;
    }

    /** The timestamp this pattern finds in line, or null. */
    public Date parse(String line) {
        Matcher m = regex.matcher(line);
        if (!m.find())
            return null;
        try {
            // With a capture group, only group 1 is parsed, so the regex can match context around
            // the stamp.
            TemporalAccessor t = format.parse(m.groupCount() > 0 ? m.group(1) : m.group());
            // When the format read an offset, the result is that exact instant and the system zone
            // plays no part.
            if (t.isSupported(ChronoField.OFFSET_SECONDS))
                return Date.from(OffsetDateTime.from(t).toInstant());
            LocalDateTime ldt;
            if (hasYear) {
                ldt = LocalDateTime.from(t);
            } else {
                // A stamp without a year that would land more than a day after now is taken as
                // last year's. Example: a stamp for a later month, read early in the year, moves
                // back one year, while a stamp less than a day ahead is kept. A format lacking
                // time fields makes LocalTime.from throw, and parse returns null.
                ldt = LocalDate.of(LocalDate.now().getYear(), t.get(ChronoField.MONTH_OF_YEAR),
                        t.get(ChronoField.DAY_OF_MONTH)).atTime(LocalTime.from(t));
                if (ldt.isAfter(LocalDateTime.now().plusDays(1)))
                    ldt = ldt.minusYears(1);
            }
            // A local date-time is read in the JVM's default zone.
            return Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant());
        } catch (RuntimeException ex) {
            return null;
        }
    }

    public String getId() { return id; }
    public String getDatePatternExpression() { return expression; }
}
