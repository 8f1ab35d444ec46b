/*
 * Checks the RecruiterFilter and WithinDate filters through Pig local mode, then calls
 * WithinDate's exec directly with test months that are not valid yyyyMM values.
 */
package com.linkedin.bi.qbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.linkedin.LocalPig;

import java.io.IOException;

import org.junit.Test;

public class QbrTest {

  @Test
  public void recruiterFilterKeepsRecruiterTitlesWithIntIndustryCastToLong() throws Exception {
    // The last line leaves ind empty, so it loads as null. Only three of the six rows pass, and
    // they include manager with industry 104 but not manager with industry 5.
    String input = LocalPig.file("Senior Recruiter\t5", "manager\t104", "manager\t5",
        "outsourcer\t5", "sourcer lead\t5", "recruiter\t");
    assertEquals("[(Senior Recruiter,5), (manager,104), (sourcer lead,5)]", LocalPig.dump("B",
        "A = LOAD '" + input + "' AS (title:chararray, ind:int);",
        "B = FILTER A BY com.linkedin.bi.qbr.RecruiterFilter(title, ind);").toString());
  }

  @Test
  public void withinDateKeepsMonthsInsideInclusiveBounds() throws Exception {
    // Both rows share the bounds 201912 to 202003. A test month equal to the upper bound is kept
    // and 202004 is dropped, so the upper bound is inclusive.
    String input = LocalPig.file("201912\t202003\t202003", "201912\t202003\t202004");
    assertEquals("[(201912,202003,202003)]", LocalPig.dump("B",
        "A = LOAD '" + input + "' AS (b:int, e:int, t:int);",
        "B = FILTER A BY com.linkedin.bi.qbr.WithinDate(b, e, t);").toString());
  }

  @Test
  public void withinDateFailsOnTestDatesThatAreNotYyyyMm() throws Exception {
    // Each value breaks the yyyyMM shape in a different way: eight digits, year 1800, month 13 and
    // month 00.
    for (long bad : new long[] {20200101L, 180001L, 202013L, 202000L}) {
      try {
        new WithinDate().exec(LocalPig.tuple(190001L, 209912L, bad));
        fail(String.valueOf(bad));
      } catch (IOException e) {
        // expected
      }
    }
  }
}
