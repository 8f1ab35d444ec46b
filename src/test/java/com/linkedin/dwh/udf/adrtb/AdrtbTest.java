/*
 * Runs the two ad functions through Pig local mode on crafted lines, then checks that each one's
 * exec rejects an argument count it does not accept.
 */
package com.linkedin.dwh.udf.adrtb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.linkedin.LocalPig;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.junit.Test;

public class AdrtbTest {

  @Test
  public void extractCreativeIdToCostMappingGivesDistinctIdCostPairs() throws Exception {
    // The first line mixes repeated pairs, non-numeric halves, an empty entry, a pair with no
    // colon and a three-part entry; the second has no cost text at all. Each id appears once in
    // the output with its own cost, so SUM gives 52, not 104, for the repeated pair.
    String input = LocalPig.file("848406:52;848186:29;848406:52;x:1;7:y;;848406;1:2:3\t1.8", "\t1.8");
    assertEquals("[(848186,29.0), (848406,52.0)]", LocalPig.dump("D",
        "A = LOAD '" + input + "' AS (cost:chararray, price:double);",
        "B = FOREACH A GENERATE FLATTEN(com.linkedin.dwh.udf.adrtb.ExtractCreativeIdToCostMapping(cost, price));",
        "C = GROUP B BY key;",
        "D = FOREACH C GENERATE group, SUM(B.value);").toString());
  }

  @Test
  public void extractTopVerticalPicksTopPercentageOrTheGivenDefault() throws Exception {
    // The rows give, in order, a valid id:share list where 0.45 beats 0.3, an empty list, a bad
    // id, an odd number of parts, and zero and negative shares. Only the first and third rows
    // yield an id (396 and 1080); the others fall back to the default.
    String input = LocalPig.file("1080:0.3:396:0.45\t5", "\t5", "1080:0.3:x:0.5\t5",
        "1080:0.3:396\t5", "1080:0:396:-1\t5");
    // the one-argument call keeps -9, whatever default the other call gave
    assertEquals("[(396,396), (5,-9), (1080,1080), (5,-9), (5,-9)]", LocalPig.generate(input, "v:chararray, d:int",
        "com.linkedin.dwh.udf.adrtb.ExtractTopVertical(v, d), com.linkedin.dwh.udf.adrtb.ExtractTopVertical(v)").toString());
  }

  @Test
  public void adrtbFunctionsRejectWrongArgumentCounts() throws Exception {
    EvalFunc<?>[] fs = {new ExtractCreativeIdToCostMapping(), new ExtractTopVertical()};
    // ExtractCreativeIdToCostMapping gets one argument and ExtractTopVertical gets three.
    Object[][] args = {{"1:2"}, {"1:2", 1L, 2L}};
    for (int i = 0; i < fs.length; i++) {
      try {
        fs[i].exec(LocalPig.tuple(args[i]));
        fail();
      } catch (IOException e) {
        // expected
      }
    }
  }
}
