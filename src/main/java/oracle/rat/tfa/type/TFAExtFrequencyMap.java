/*
 * Pairs a fixed interval with a next-due time that can change.
 */
package oracle.rat.tfa.type;

import java.util.Date;

/** One run frequency of an external tool: the interval in seconds and the next time it is due. */
public class TFAExtFrequencyMap {
    private final long frequencyInterval;
    private Date timestamp;

    public TFAExtFrequencyMap(long frequencyInterval, Date timestamp) {
        this.frequencyInterval = frequencyInterval;
        this.timestamp = timestamp;
    }

    public long getFrequencyInterval() { return frequencyInterval; }
    public Date getTimestamp() { return timestamp; }
    /**
     * Package-private, so only classes in this package, such as TFAExt's rescheduling, can move
     * the due time.
     */
    void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
}
