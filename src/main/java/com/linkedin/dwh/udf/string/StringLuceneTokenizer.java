/*
 * Turns text into a space-separated list of search terms: StringFilters first lowercases and
 * ASCII-folds it, then the result is tokenized again, passed through StandardFilter and stripped
 * of English stop words. For "The Café" the filter stage gives "the cafe " and the output is "cafe
 * ".
 */
package com.linkedin.dwh.udf.string;

import java.io.IOException;
import java.io.StringReader;

import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.util.Version;
import org.apache.pig.EvalFunc;
import org.apache.pig.data.DefaultTuple;
import org.apache.pig.data.Tuple;

public class StringLuceneTokenizer extends EvalFunc<String> {
	/**
	 * Both helpers are instance state reused on every call, so one instance handles one call at a
	 * time.
	 */
	private final StringFilters filters = new StringFilters();
	private final StringBuilder stringBuilder = new StringBuilder();
	
	@Override
	public String exec(Tuple tuple) throws IOException {
		if (tuple == null || tuple.size() == 0 || tuple.get(0) == null) {
			return null;
		}
		
		// Fold non-ASCII characters to ASCII and lowercase the input string
		final String filterString = filters.exec(tuple);
		
		// We already lowered the input string, so we don't need to use LowerCaseFilter anymore
		final TokenStream tokenStream = 
				new StandardTokenizer(Version.LUCENE_30, new StringReader(filterString));
		final TokenStream standardTokenFilter = new StandardFilter(tokenStream);
		final StopFilter stopFilter = 
				new StopFilter(true, standardTokenFilter, StopAnalyzer.ENGLISH_STOP_WORDS_SET);
		
		final TermAttribute termAtt = stopFilter.addAttribute(TermAttribute.class);
		stopFilter.reset();
		
		stringBuilder.setLength(0);
		while (stopFilter.incrementToken()) {
			stringBuilder.append(termAtt.term()).append(" ");
		}
		stopFilter.end();
		stopFilter.close();
		
		return stringBuilder.toString();
	}
	
	/**
	 * Calls exec with a null field, which returns null.
	 */
	public static void main(String[] args) throws IOException {
		StringLuceneTokenizer tokenizer = new StringLuceneTokenizer();
		Tuple tuple = new DefaultTuple();
		tuple.append(null);
		System.out.println(tokenizer.exec(tuple));
	}

}
