/*
 * Immutable holder of the three limits of one mini-collection element. It does no checking or unit
 * conversion, so values are exactly as the reader passed them.
 */
package oracle.rat.tfa.type;

/**
 * One mini-collection definition of minicollection.xml: files over maxLogSize MB are trimmed to about
 * their last lines lines, and directories give the files changed in the last time minutes.
 */
public class MiniCollection {
    private final double maxLogSize;
    private final int lines, time;

    public MiniCollection(double maxLogSize, int lines, int time) {
        this.maxLogSize = maxLogSize;
        this.lines = lines;
        this.time = time;
    }

    public double getMaxLogSize() { return maxLogSize; }
    public int getLines() { return lines; }
    public int getTime() { return time; }
}
