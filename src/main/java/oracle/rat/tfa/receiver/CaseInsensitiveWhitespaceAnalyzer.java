/*
 * Lucene analyser that splits text on whitespace only, so punctuation stays inside tokens, and
 * lower-cases every token; TFAIndexSearcher uses it to break a criterion into words.
 */
package oracle.rat.tfa.receiver;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;

/** Analyzer that splits on whitespace and lower-cases each token. */
public class CaseInsensitiveWhitespaceAnalyzer extends Analyzer {

	@Override
	protected TokenStreamComponents createComponents(String fieldName) {
		Tokenizer tokenizer = new WhitespaceTokenizer();
		return new TokenStreamComponents(tokenizer, new LowerCaseFilter(tokenizer));
	}

	@Override
	protected TokenStream normalize(String fieldName, TokenStream in) {
		return new LowerCaseFilter(in);
	}
}
