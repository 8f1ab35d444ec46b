/*
 * Checks TokenizeAndAggregate, which splits a string into tokens and returns the smallest or
 * largest one, as the second argument asks.
 */
package com.linkedin.dwh.udf.merlin;

import static com.linkedin.LocalPig.tuple;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.linkedin.LocalPig;

import org.junit.Test;

public class MerlinTest {

  @Test
  public void tokenizeAndAggregatePicksMinOrMaxTokenInPig() throws Exception {
    String input = LocalPig.file("(b, \"a\")*c\tmax", "(b, \"a\")*c\tMin", " \tmax");
    // Punctuation around the words is dropped, so the tokens compared are b, a and c; 'Min'
    // matches regardless of case, and a blank string gives an empty result.
    assertEquals("[(c), (a), ()]", LocalPig.generate(input, "s:chararray, f:chararray",
        "com.linkedin.dwh.udf.merlin.TokenizeAndAggregate(s, f)").toString());
  }

  @Test
  public void tokenizeAndAggregateChecksItsArguments() throws Exception {
    TokenizeAndAggregate udf = new TokenizeAndAggregate();
    try {
      udf.exec(tuple("a b", "avg"));
      fail("no error");
    } catch (IllegalArgumentException expected) {
    }
    try {
      // A missing second field throws IOException.
      udf.exec(tuple("a b"));
      fail("no error");
    } catch (java.io.IOException expected) {
    }
  }
}
