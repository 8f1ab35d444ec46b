/*
 * Checks MidpointGeo, ReadonlySKProcess, SequenceGenerator and SequenceId by direct exec calls and
 * in Pig local mode, covering normal results and the inputs each one refuses.
 */
package com.linkedin.dwh.udf.lookup;

import static com.linkedin.LocalPig.fails;
import static com.linkedin.LocalPig.bag;
import static com.linkedin.LocalPig.tuple;
import static org.junit.Assert.assertEquals;

import com.linkedin.LocalPig;

import java.util.List;

import org.apache.pig.data.Tuple;
import org.junit.Test;

public class LookupUdfsTest {

  @Test
  public void midpointGeoAveragesPointsOnTheSphere() throws Exception {
    // Points go in as a tuple of two-value bags.
    Tuple mid = new MidpointGeo().exec(tuple(tuple(bag(0.0, 0.0), bag(0.0, 90.0))));
    assertEquals(0.0, (Double) mid.get(0), 1e-9);
    assertEquals(45.0, (Double) mid.get(1), 1e-9);
  }

  @Test
  public void readonlySKProcessKeepsFoundKeyElseMarksMissOrEmpty() throws Exception {
    final ReadonlySKProcess udf = new ReadonlySKProcess();
    // A non-blank key keeps its found sk, a null sk gives -101, a blank key gives -9 even when an
    // sk is present, and a lone field fails.
    assertEquals(Long.valueOf(7L), udf.exec(tuple("a", 7L)));
    assertEquals(Long.valueOf(-101L), udf.exec(tuple("a", null)));
    assertEquals(Long.valueOf(-9L), udf.exec(tuple(" ", 7L)));
    fails(() -> udf.exec(tuple("a")));
  }

  @Test
  public void sequenceGeneratorSeedsFromPreviousAndStepsInPig() throws Exception {
    List<Tuple> out = LocalPig.dump("B",
        "A = LOAD '" + LocalPig.file("x", "y", "z") + "' AS (s:chararray);",
        "B = FOREACH A GENERATE com.linkedin.dwh.udf.lookup.SequenceGenerator(-100L);");
    assertEquals("[(101), (102), (103)]", out.toString());
  }

  @Test
  public void sequenceIdPacksHoursSinceReferenceInPig() throws Exception {
    List<Tuple> out = LocalPig.dump("B",
        "A = LOAD '" + LocalPig.file("x", "y") + "' AS (s:chararray);",
        "B = FOREACH A GENERATE com.linkedin.dwh.udf.lookup.SequenceId('2011110101') AS a,"
            + " com.linkedin.dwh.udf.lookup.SequenceId('2011110100') AS b;");
    // 2011110100 itself gives base 0, and one hour later gives 1 shifted left 44 bits
    // (17592186044416); the low bits count rows, 0 then 1.
    assertEquals("[(17592186044416,0), (17592186044417,1)]", out.toString());
  }

  @Test
  public void sequenceUdfsRejectMissingOrWrongInput() {
    // SequenceGenerator refuses a null or chararray argument, and SequenceId refuses a long or an
    // hour string shorter than ten characters.
    fails(() -> new SequenceGenerator().exec(tuple((Object) null)));
    fails(() -> new SequenceGenerator().exec(tuple("100")));
    fails(() -> new SequenceId().exec(tuple(2011110101L)));
    fails(() -> new SequenceId().exec(tuple("201111")));
  }
}
