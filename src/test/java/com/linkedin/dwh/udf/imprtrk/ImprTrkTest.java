/*
 * Runs ImprTrkElementParsing's NUS, impr and pair modes through Pig local mode, then checks the
 * argument errors through exec.
 */
package com.linkedin.dwh.udf.imprtrk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.linkedin.LocalPig;

import org.junit.Test;

public class ImprTrkTest {

  @Test
  public void imprTrkElementParsingReadsNusImprAndPairModes() throws Exception {
    // NUS text gives key, value and position for each pair, with or without a space after the
    // comma. Map entries get -1. Pair mode pairs its trailing arguments. A row with no pairs and
    // an empty map each give one all-null tuple.
    String input = LocalPig.file("[pair(key=view, value=CHRON), pair(key=section,value=member)]\t[a#1]", "none\t[]");
    assertEquals("[({(view,CHRON,0),(section,member,1)},{(a,1,-1)},{(k1,v1,-1),(k2,v2,-1)}), "
        + "({(,,)},{(,,)},{(k1,v1,-1),(k2,v2,-1)})]", LocalPig.dump("B",
        "DEFINE P com.linkedin.dwh.udf.imprtrk.ImprTrkElementParsing();",
        "A = LOAD '" + input + "' AS (nus:chararray, m:map[]);",
        "B = FOREACH A GENERATE P('NUS', nus) AS n, P('impr', m) AS i, P('pair', 'k1', 'v1', 'k2', 'v2') AS p;")
        .toString());
  }

  @Test
  public void imprTrkElementParsingRejectsMissingNullUnknownAndUnpairedArguments() throws Exception {
    // The cases are a mode with no value, a null value, an unknown mode, and pair mode with an odd
    // number of arguments.
    Object[][] bad = {{"nus"}, {"nus", null}, {"x", "y"}, {"pair", "k1"}};
    for (Object[] args : bad) {
      try {
        new ImprTrkElementParsing().exec(LocalPig.tuple(args));
        fail();
      } catch (Exception e) {
        // expected
      }
    }
  }
}
