/*
 * An immutable pair returned by date searches. The format is kept so that callers such as
 * RandomFileReader can try it first on later lines.
 */
package oracle.rat.tfa.util;

import java.util.Date;

import oracle.rat.tfa.type.DateFormatType;

/** A timestamp found in a log line, with the date pattern that found it. */
public class DateSearchResult {
    private final Date dateFound;
    private final DateFormatType dft;

    public DateSearchResult(Date dateFound, DateFormatType dft) {
        this.dateFound = dateFound;
        this.dft = dft;
    }

    public Date getDateFound() { return dateFound; }
    public DateFormatType getDft() { return dft; }
}
