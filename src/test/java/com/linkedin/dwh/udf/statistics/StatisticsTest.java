/*
 * Checks the bag-numbering and running-sum statistics UDFs by calling exec on hand-built bags,
 * with one run of RowNumber inside a Pig local-mode script. It also checks that each of four UDFs
 * throws when its first argument is not a bag.
 */
package com.linkedin.dwh.udf.statistics;

import static com.linkedin.LocalPig.bag;
import static com.linkedin.LocalPig.tuple;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.linkedin.LocalPig;

import org.apache.pig.EvalFunc;
import org.junit.Test;

public class StatisticsTest {

  @Test
  public void cumulativeSumAppendsRunningSumAndTotal() throws Exception {
    // The running sums are 26, 35 and 39, and the total is 39 = 26+9+4, with Integer and Long
    // values mixed; the null row gets no running sum, only the total.
    assertEquals("{(26,26,39),(,39),(9,35,39),(4,39,39)}",
        new CumulativeSum().exec(tuple(bag(26, null, 9L, 4), 0)).toString());
  }

  @Test
  public void dwhRankNumbersEveryTupleEvenRepeats() throws Exception {
    assertEquals("{(a,1),(a,2),(b,3)}", new DWHRank().exec(tuple(bag("a", "a", "b"))).toString());
  }

  @Test
  public void rowNumFunctionFlagsOnlyTheFirstTuple() throws Exception {
    assertEquals("{(a,1),(b,0),(c,0)}", new RowNumFunction().exec(tuple(bag("a", "b", "c"))).toString());
  }

  @Test
  public void rowNumberNumbersOrderedGroupAndNamesFieldInPig() throws Exception {
    String input = LocalPig.file("b", "a");
    // Projecting row_number by name checks the schema that RowNumber declares.
    assertEquals("[(a,1), (b,2)]", LocalPig.dump("C",
        "A = LOAD '" + input + "' AS (x:chararray);",
        "B = FOREACH (GROUP A ALL) { s = ORDER A BY x; GENERATE FLATTEN(com.linkedin.dwh.udf.statistics.RowNumber(s)); };",
        "C = FOREACH B GENERATE x, row_number;").toString());
  }

  @Test
  public void statisticsUdfsRejectInputThatIsNoBag() throws Exception {
    for (EvalFunc<?> udf : new EvalFunc<?>[] {new CumulativeSum(), new DWHRank(), new RowNumFunction(), new RowNumber()}) {
      try {
        udf.exec(tuple("x", 0));
        fail("no error from " + udf);
      } catch (Exception expected) {
      }
    }
  }
}
