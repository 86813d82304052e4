/*
 * Opens the file in append mode with autoflush on, so earlier output is kept and each println
 * reaches the file at once.
 */
package oracle.rat.tfa.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/** The stream Properties puts in place of System.out and System.err: appends to the syserrorout file. */
public class TFASysPrintStream extends PrintStream {
    public TFASysPrintStream(String file) throws FileNotFoundException {
        super(new FileOutputStream(file, true), true);
    }
}
