/*
 * Checks that BagToTuple takes one field from each of the first tuples of a bag, and throws a
 * RuntimeException when its first argument is not a bag.
 */
package com.linkedin.dwh.udf.transform;

import static com.linkedin.LocalPig.tuple;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.junit.Test;

public class TransformTest {

  @Test
  public void bagToTupleTakesFieldOfFirstTuples() throws Exception {
    DataBag bag = BagFactory.getInstance().newDefaultBag();
    bag.add(tuple(1, "a"));
    bag.add(tuple(2, "b"));
    bag.add(tuple(3, "c"));
    // This takes field 1 of the first two tuples, so the third tuple is left out.
    assertEquals("(a,b)", new BagToTuple().exec(tuple(bag, 1, 2)).toString());
    try {
      new BagToTuple().exec(tuple("x", 1, 2));
      fail("no error");
    } catch (RuntimeException expected) {
    }
  }
}
