// Stand-in for the maker's collection analyser: it finds no resolutions and writes no result files.
package oracle.tfa.analysis;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

public class Analyzer implements AutoCloseable {
    public enum ANALYZER_NAME { DT_ANALYZER }

    public void execute(String[] args, boolean verbose) throws Exception {
    }

    public boolean foundResolutions() { return false; }

    public Map<String, Path> getResults() { return Collections.emptyMap(); }

    public void close() {
    }
}
