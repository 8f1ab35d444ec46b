package com.linkedin.grandfathering;

import static org.junit.Assert.assertEquals;

import com.linkedin.LocalPig;

import java.util.List;

import org.apache.pig.data.Tuple;
import org.junit.Test;

public class GrandfatheringTest {

  @Test
  public void crc32GeneratorHashesEachGuidInPig() throws Exception {
    String input = LocalPig.file("abc", "");
    List<Tuple> out = LocalPig.dump("B",
        "A = LOAD '" + input + "' AS (guid:chararray);",
        "B = FOREACH A GENERATE com.linkedin.grandfathering.crc32Generator(guid);");
    assertEquals(891568578L, out.get(0).get(0));
    assertEquals(0L, out.get(1).get(0));
  }
}
