/*
 * Tests DateFormatMinusEpoch, DateFormatToEpoch and EpochToDateFormat through Pig local mode, then
 * their failures and null results through exec.
 */
package com.linkedin.dwh.udf.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.linkedin.LocalPig;

import java.io.IOException;

import org.junit.Test;

public class DateTest {

  @Test
  public void dateFormatMinusEpochGivesMinutesToTheEndOfTheHour() throws Exception {
    // 2012032813 in Los Angeles is the hour starting at 13:00 PDT, which ends at 21:00 UTC, epoch
    // 1332968400 seconds. 1332966822065 ms falls 1578 seconds earlier, which truncates to 26
    // minutes.
    String input = LocalPig.file("2012032813\t1332966822065");
    assertEquals("[(26)]", LocalPig.generate(input, "dh, e",
        "com.linkedin.dwh.udf.date.DateFormatMinusEpoch(dh, 'yyyyMMddHH', 'America/Los_Angeles', e)")
        .toString());
  }

  @Test
  public void dateFormatToEpochParsesInTheGivenZone() throws Exception {
    // 1332892800000 is midnight UTC of that day; the blank line yields null instead of an error.
    String input = LocalPig.file("2012-03-28", " ");
    assertEquals("[(1332892800000), ()]", LocalPig.generate(input, "d:chararray",
        "com.linkedin.dwh.udf.date.DateFormatToEpoch(d, 'yyyy-MM-dd', 'UTC')")
        .toString());
  }

  @Test
  public void epochToDateFormatFormatsSecondsAndMilliseconds() throws Exception {
    // The seconds and milliseconds forms of the same instant print the same time, so both units
    // are accepted; the empty line yields null.
    String input = LocalPig.file("1321577147", "1321577147000", "");
    assertEquals("[(11/17/2011 16:45:47), (11/17/2011 16:45:47), ()]", LocalPig.generate(input, "e",
        "com.linkedin.dwh.udf.date.EpochToDateFormat(e, 'MM/dd/yyyy HH:mm:ss', 'America/Los_Angeles')")
        .toString());
  }

  @Test
  public void dateFunctionsFailOnWrongArgumentCountsAndUnparseableDates() throws Exception {
    // The loop catches only RuntimeException, so each call must fail unchecked. An IOException
    // would be wrapped by call into an AssertionError and fail the test.
    Runnable[] calls = {
      () -> call(new DateFormatMinusEpoch(), 2012032813, "yyyyMMddHH", "UTC"),
      () -> call(new EpochToDateFormat(), 1L, "yyyyMMdd"),
      () -> call(new DateFormatMinusEpoch(), 2012032813, "yyyyMMddHH", "UTC", null),
    };
    for (Runnable c : calls) {
      try {
        c.run();
        fail();
      } catch (RuntimeException e) {
        // expected
      }
    }
    try {
      // A date that does not fit the pattern raises IOException, unlike the blank line in the Pig
      // test above.
      new DateFormatToEpoch().exec(LocalPig.tuple("28/03/2012", "yyyy-MM-dd", "UTC"));
      fail();
    } catch (IOException e) {
      // expected
    }
    // A blank format string gives null, not an error.
    assertNull(new EpochToDateFormat().exec(LocalPig.tuple(1L, " ", "UTC")));
  }

  /**
   * Wraps the checked IOException so exec can run inside a Runnable lambda.
   */
  private static void call(org.apache.pig.EvalFunc<?> f, Object... args) {
    try {
      f.exec(LocalPig.tuple(args));
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }
}
