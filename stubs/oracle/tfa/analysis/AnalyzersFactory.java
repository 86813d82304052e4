// Stand-in for the maker's collection analyser: hands out the analyser of a name.
package oracle.tfa.analysis;

public class AnalyzersFactory {
    private static final AnalyzersFactory INSTANCE = new AnalyzersFactory();

    public static AnalyzersFactory instance() { return INSTANCE; }

    public Analyzer getAnalyzer(Analyzer.ANALYZER_NAME name) { return new Analyzer(); }
}
