/*
 * Checks in Pig local mode that Random binds two longs and CopyOfNullToInteger two ints, and
 * directly that BigDecimalToString prints a double without exponent notation.
 */
package com.linkedin.dwh.udf.number;

import static org.junit.Assert.assertEquals;

import com.linkedin.LocalPig;

import java.util.List;

import org.apache.pig.data.Tuple;
import org.junit.Test;

public class NumberSlipsTest {

  @Test
  public void randomBindsTwoLongsInPig() throws Exception {
    String input = LocalPig.file("7\t7");
    // Both bounds are 7, so the result is fixed and can be compared.
    List<Tuple> out = LocalPig.generate(input, "a:long, b:long",
        "com.linkedin.dwh.udf.number.Random(a, b)");
    assertEquals(7L, out.get(0).get(0));
  }

  @Test
  public void copyOfNullToIntegerBindsTwoIntegersInPig() throws Exception {
    String input = LocalPig.file("\t5", "3\t5", "4\t");
    // An empty first field takes the second value; otherwise the first is kept, even when the
    // second is empty.
    List<Tuple> out = LocalPig.generate(input, "i:int, j:int",
        "com.linkedin.dwh.udf.number.CopyOfNullToInteger(i, j)");
    assertEquals(5, out.get(0).get(0));
    assertEquals(3, out.get(1).get(0));
    assertEquals(4, out.get(2).get(0));
  }

  @Test
  public void bigDecimalToStringPrintsNegativeScalePlain() throws Exception {
    assertEquals("10000000", new BigDecimalToString().exec(LocalPig.tuple(1.0E7)));
  }
}
