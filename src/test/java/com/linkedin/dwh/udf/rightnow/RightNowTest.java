/*
 * Checks RNGenerateSK, which builds a key string from a timestamp and two ids, and
 * RNType2EffEndDt, which ends each row of a sorted bag the day before the next row's start.
 */
package com.linkedin.dwh.udf.rightnow;

import static com.linkedin.LocalPig.tuple;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.linkedin.LocalPig;

import java.util.TimeZone;

import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.junit.Test;

public class RightNowTest {

  @Test
  public void rnGenerateSKJoinsEpochKeyAndRowWithNines() throws Exception {
    TimeZone zone = TimeZone.getDefault();
    // UTC makes '19700101001640' read as 1000 seconds past the epoch, and the finally block
    // restores the zone for other tests.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    try {
      RNGenerateSK udf = new RNGenerateSK();
      // 1000, 42 and 7 joined by 9s give 100094297. Empty or null ids become 0, giving 10009090;
      // two fields give null, and a non-string id throws.
      assertEquals("100094297", udf.exec(tuple("19700101001640", "42", "7")));
      assertEquals("10009090", udf.exec(tuple("19700101001640", "", null)));
      assertNull(udf.exec(tuple("19700101001640", "42")));
      try {
        udf.exec(tuple("1970", 42, "7"));
        fail("no error");
      } catch (org.apache.pig.backend.executionengine.ExecException expected) {
      }
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void rnType2EffEndDtEndsEachRowTheDayBeforeTheNext() throws Exception {
    DataBag bag = BagFactory.getInstance().newDefaultBag();
    bag.add(tuple("k", "2024-01-01"));
    bag.add(tuple("k", "2024-03-01"));
    bag.add(tuple("k", "2024-03-05"));
    // 2024 is a leap year, so the row before 2024-03-01 ends 2024-02-29; the last row gets no end
    // date.
    assertEquals("{(k,2024-01-01,2024-02-29),(k,2024-03-01,2024-03-04),(k,2024-03-05,)}",
        new RNType2EffEndDt().exec(tuple(bag)).toString());
  }

  @Test
  public void rnType2EffEndDtFailsOnAStartDateOfAnotherFormatInPig() throws Exception {
    String input = LocalPig.file("j\t2024-01-01", "j\t2024/03/01");
    // A start date written as 2024/03/01 makes the whole job fail.
    LocalPig.fails(() -> LocalPig.dump("B", "A = LOAD '" + input + "' AS (k:chararray, d:chararray);",
        "B = FOREACH (GROUP A BY k) { s = ORDER A BY d; GENERATE FLATTEN(com.linkedin.dwh.udf.rightnow.RNType2EffEndDt(s)); };"));
  }
}
