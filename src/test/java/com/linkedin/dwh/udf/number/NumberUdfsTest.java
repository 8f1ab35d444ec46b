/*
 * Direct checks of RotateMemberSk, which keeps a positive key and replaces a missing one, and of
 * Round, which rounds half up to a given count of decimals.
 */
package com.linkedin.dwh.udf.number;

import static com.linkedin.LocalPig.tuple;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class NumberUdfsTest {

  @Test
  public void rotateMemberSkKeepsPositiveElseRandomNegative() throws Exception {
    RotateMemberSk udf = new RotateMemberSk();
    assertEquals(Long.valueOf(5L), udf.exec(tuple(5L)));
    assertEquals(Long.valueOf(7L), udf.exec(tuple(7)));
    // A null or zero key becomes a random value from -10001 to -1, so only the range can be
    // checked.
    for (Object missing : new Object[] {null, 0L}) {
      long sk = udf.exec(tuple(missing));
      assertTrue(sk + "", sk >= -10001 && sk <= -1);
    }
  }

  @Test
  public void roundRoundsHalfUpToDecimals() throws Exception {
    Round udf = new Round();
    // 2.675 as a double lies just below the half, yet it still rounds up to 2.68. A non-numeric or
    // null value gives null, and a null scale throws IOException.
    assertEquals(Double.valueOf(0.13), udf.exec(tuple(0.125, 2)));
    assertEquals(Double.valueOf(2.68), udf.exec(tuple(2.675, 2)));
    assertNull(udf.exec(tuple("abc", 2)));
    assertNull(udf.exec(tuple(null, 2)));
    try {
      udf.exec(tuple(1.0, null));
      fail("no error");
    } catch (IOException expected) {
    }
  }
}
