/*
 * Normalizes text with Lucene: the first field is tokenized by StandardTokenizer, lowercased and
 * folded to ASCII, and the terms are joined with a space after each, so "Café Déjà" gives "cafe
 * deja ".
 */
package com.linkedin.dwh.udf.string;

import java.io.IOException;
import java.io.StringReader;

import org.apache.lucene.analysis.ASCIIFoldingFilter;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.util.Version;
import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

public class StringFilters extends EvalFunc<String> {
	/**
	 * Shared across calls and cleared at the start of each, so one instance must not run exec
	 * concurrently.
	 */
	private final StringBuilder	builder = new StringBuilder();
	
	public String exec(Tuple tuple) throws IOException {
		// A null or empty tuple or a null first field gives null; text with no tokens gives an
		// empty string.
		if (tuple == null || tuple.size() == 0 || tuple.get(0) == null) {
			return null;
		}
		
		  final TokenStream tokenStream =
				new StandardTokenizer(Version.LUCENE_30, new StringReader(tuple.get(0).toString()));
		
		  TokenStream result=new LowerCaseFilter(tokenStream);
		  result=new ASCIIFoldingFilter(result);
		  final TermAttribute termAtt = result.addAttribute(TermAttribute.class);
          
		  result.reset();
		  builder.setLength(0);
		  while (result.incrementToken()) {
		        builder.append(termAtt.term()).append(" ");
		  }
		  result.end();
		  result.close();
		
		return builder.toString();
	}

}
