/*
 * Checks the grandfathering UDFs that need no database, partly by calling exec directly and partly
 * in Pig local-mode scripts. They cover CRC32 hashing of GUIDs, keys built from CRC digits and
 * tracking times, bag explosion, impression-tracking parsing and a custom partitioner. The part
 * helper reads one reducer's output file back sorted, so the partition checks don't depend on row
 * order.
 */
package com.linkedin.grandfathering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.linkedin.LocalPig;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.Tuple;
import org.junit.Test;

public class GrandfatheringTest {

  @Test
  public void crc32GeneratorHashesEachGuidInPig() throws Exception {
    String input = LocalPig.file("abc", "");
    List<Tuple> out = LocalPig.generate(input, "guid:chararray",
        "com.linkedin.grandfathering.crc32Generator(guid)");
    // The empty line gives 0.
    assertEquals(891568578L, out.get(0).get(0));
    assertEquals(0L, out.get(1).get(0));
  }

  @Test
  public void explodeBagNumbersTuplesUnderItsDeclaredSchema() throws Exception {
    String input = LocalPig.file("{(5),(7)}", "");
    // C names position and value, so this also checks the output schema that EXPLODE_BAG declares;
    // positions start at 0.
    List<Tuple> out = LocalPig.dump("C",
        "A = LOAD '" + input + "' AS (ids:bag{t:(id:long)});",
        "B = FOREACH A GENERATE FLATTEN(com.linkedin.grandfathering.EXPLODE_BAG(ids));",
        "C = FOREACH B GENERATE position, value;");
    // the null bag of the empty line gives null, which flattens to nulls
    assertEquals("[(0,5), (1,7), (,)]", out.toString());
  }

  @Test
  public void explodeBagRejectsWrongArgumentCountAndType() throws Exception {
    EXPLODE_BAG f = new EXPLODE_BAG();
    DataBag bag = BagFactory.getInstance().newDefaultBag();
    // Two bag arguments, and one argument that is not a bag, must each throw an IOException.
    for (Tuple in : new Tuple[] {LocalPig.tuple(bag, bag), LocalPig.tuple("x")}) {
      try {
        f.exec(in);
        fail();
      } catch (java.io.IOException e) {
        // expected
      }
    }
  }

  @Test
  public void simpleCustomPartitionerSplitsIntAndOtherKeysUnderPartitionBy() throws Exception {
    // The stores go to a fresh temporary folder, so no part files from earlier runs are read.
    String dir = Files.createTempDirectory("part").toString();
    String ints = LocalPig.file("4", "7", "-1");
    String longs = LocalPig.file("2", "2147483649");
    // With two reducers, each STORE writes part-r-00000 and part-r-00001.
    String by = " PARTITION BY com.linkedin.grandfathering.SimpleCustomPartitioner PARALLEL 2;";
    LocalPig.dump("A",
        "A = LOAD '" + ints + "' AS (k:int);",
        "B = GROUP A BY k" + by,
        "STORE (FOREACH B GENERATE group) INTO '" + dir + "/i';",
        "L = LOAD '" + longs + "' AS (k:long);",
        "M = GROUP L BY k" + by,
        "STORE (FOREACH M GENERATE group) INTO '" + dir + "/l';");
    // -1 masks to 2147483647; the long 2147483649 hashes to -2147483647, which masks to 1
    assertEquals("[4][-1, 7][2][2147483649]", part(dir, "i", 0) + part(dir, "i", 1)
        + part(dir, "l", 0) + part(dir, "l", 1));
  }

  @Test
  public void crc32TrkTimeGeneratorJoinsCrcDigitsAndTrackingTimeDigits() throws Exception {
    crc32TrkTimeGenerator f = new crc32TrkTimeGenerator();
    // The crc 891568578 keeps its first eight digits, 89156857, and the time 1400000000123 gives
    // 1400000000; joined, they make 891568571400000000.
    assertEquals(891568571400000000L, (long) f.exec(LocalPig.tuple("abc", 1400000000123L)));
    // a null guid hashes to 0, shorter than eight digits, so it is kept whole
    assertEquals(1400000000L, (long) f.exec(LocalPig.tuple(null, 1400000000123L)));
  }

  @Test
  public void sequenceGeneratorJoinsCrcDigitsAndLastSixTimeDigits() throws Exception {
    sequenceGenerator f = new sequenceGenerator();
    // The crc's first six digits, 891568, are joined with the time's last six, 123456; a null guid
    // leaves just 123456.
    assertEquals(891568123456L, (long) f.exec(LocalPig.tuple("abc", 1400000123456L)));
    assertEquals(123456L, (long) f.exec(LocalPig.tuple(null, 1400000123456L)));
  }

  @Test
  public void trackingTimeGeneratorsGiveMinusNineOnWrongArityAndOnShortOrNullTimes() throws Exception {
    assertEquals(-9L, (long) new crc32TrkTimeGenerator().exec(LocalPig.tuple("abc")));
    assertEquals(-9L, (long) new sequenceGenerator().exec(LocalPig.tuple("abc", 1L, 2L)));
    // On the first line the time 123 is too short, and on the second the empty time field is null,
    // so both UDFs give -9 on each line.
    List<Tuple> out = LocalPig.generate(LocalPig.file("abc\t123", "abc\t"), "guid:chararray, t:long",
        "com.linkedin.grandfathering.crc32TrkTimeGenerator(guid, t), com.linkedin.grandfathering.sequenceGenerator(guid, t)");
    assertEquals("[(-9,-9), (-9,-9)]", out.toString());
  }

  @Test
  public void retiredEpochConverterAndExtractHourPointToEpochToDateFormat() throws Exception {
    for (org.apache.pig.EvalFunc<?> f : new org.apache.pig.EvalFunc[] {
        new epochConverter(), new extractHour()}) {
      try {
        f.exec(LocalPig.tuple(1400000000000L));
        fail();
      } catch (RuntimeException e) {
        // Both retired UDFs throw a RuntimeException whose message names the replacement.
        assertEquals("please use EpochToDateFormat", e.getMessage());
      }
    }
  }

  @Test
  public void parseImprTrackingGivesDelimitedNameValuePositionPerPair() throws Exception {
    DataBag out = new parseImprTracking().exec(LocalPig.tuple(PAIRS));
    assertEquals("{(a\u001A1\u001A1),(b\u001A2\u001A2)}", out.toString());
  }

  @Test
  public void parseImprTrackingOldTakesTheFirstPair() throws Exception {
    // Only the first pair becomes the tuple of name, value and position.
    assertEquals("(a,1,1)", new parseImprTrackingOld().exec(LocalPig.tuple(PAIRS)).toString());
  }

  @Test
  public void parseImprTrackingParsersGiveNoPairsForANullField() throws Exception {
    List<Tuple> out = LocalPig.generate(LocalPig.file(""), "s:chararray",
        "com.linkedin.grandfathering.parseImprTracking(s), com.linkedin.grandfathering.parseImprTrackingOld(s)");
    // A null field gives an empty bag from parseImprTracking and null from parseImprTrackingOld.
    assertEquals("[({},)]", out.toString());
  }

  private static final String PAIRS = "[pair(key=a, value=1), pair(key=b, value=2)]";

  private static String part(String dir, String out, int n) throws Exception {
    // Reducer n's file is part-r-0000n, so n must be a single digit; sorting makes the comparison
    // independent of output order.
    List<String> lines = Files.readAllLines(new File(dir, out + "/part-r-0000" + n).toPath());
    java.util.Collections.sort(lines);
    return lines.toString();
  }
}
