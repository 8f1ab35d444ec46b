/*
 * Checks the map and bag helpers of this package by direct exec calls, adding Pig local-mode runs
 * where binding a typed or untyped map or bag matters. map builds insertion-ordered maps, so
 * formatted output keeps a fixed entry order.
 */
package com.linkedin.dwh.udf.mapp;

import static com.linkedin.LocalPig.fails;
import static com.linkedin.LocalPig.bag;
import static com.linkedin.LocalPig.tuple;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.linkedin.LocalPig;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class MappTest {

  /**
   * Arguments alternate key and value; a trailing key with no value throws
   * ArrayIndexOutOfBoundsException.
   */
  static Map<String, Object> map(Object... kv) {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    for (int i = 0; i < kv.length; i += 2) {
      map.put((String) kv[i], kv[i + 1]);
    }
    return map;
  }

  @Test
  public void addToMapPutsPairsAndSkipsNullKeys() throws Exception {
    final AddToMap udf = new AddToMap();
    // The pairs after the map are added in order, and a pair with a null key is dropped while a
    // null value is kept. A null map gives null, and an odd pair count, a non-map first field or a
    // non-string key fail.
    assertEquals(map("k", "v", "a", "1", "b", null),
        udf.exec(tuple(new HashMap<Object, Object>(map("k", "v")), "a", "1", null, "x", "b", null)));
    assertNull(udf.exec(tuple(null, "a", "1")));
    fails(() -> udf.exec(tuple(map(), "a")));
    fails(() -> udf.exec(tuple("no map", "a", "1")));
    fails(() -> udf.exec(tuple(map(), 5, "1")));
  }

  @Test
  public void arraylistToTuplesSplitsListText() throws Exception {
    // Brackets go and the text splits on commas, keeping the space before b; in Pig, plain 'x'
    // gives a bag with one empty tuple.
    assertEquals("{(a),( b)}", new ArraylistToTuples().exec(tuple("[a, b]")).toString());
    assertEquals("[({()})]", LocalPig.generate(LocalPig.file("x"), "s:chararray",
        "com.linkedin.dwh.udf.mapp.ArraylistToTuples(s)").toString());
  }

  @Test
  public void explodeMapGivesKeyValueRowsInPig() throws Exception {
    String input = LocalPig.file("[a#1]");
    assertEquals("[(a,1)]", LocalPig.generate(input, "m:map[]",
        "FLATTEN(com.linkedin.dwh.udf.mapp.EXPLODE_MAP(m))").toString());
    fails(() -> new EXPLODE_MAP().exec(tuple("x")));
  }

  @Test
  public void getKeyWithMaxValueBindsMapAndDefaultInPig() throws Exception {
    String input = LocalPig.file("[a#2,b#10,c#9]", "[]");
    // Values compare as numbers, not text: 10 beats 9 and 2, where text order would pick 9. An
    // empty map gives the default.
    assertEquals("[(b), (none)]", LocalPig.generate(input, "m:map[chararray]",
        "com.linkedin.dwh.udf.mapp.GetKeyWithMaxValue(m, 'none')").toString());
    fails(() -> new GetKeyWithMaxValue().exec(tuple(map("a", "x"), "d")));
    assertEquals("[(b)]", LocalPig.generate(LocalPig.file("[a#2,b#10]"), "m:map[]",
        "com.linkedin.dwh.udf.mapp.GetKeyWithMaxValue(m, 'none')").toString());
  }

  @Test
  public void intArrayToStringSortsAndTruncates() throws Exception {
    final IntArrayToString udf = new IntArrayToString();
    // Elements are sorted ascending and joined with commas; the limit must be an int and the
    // elements ints. In Pig the null element lands last as an empty slot, giving '1,2,'.
    assertEquals("2,4,6", udf.exec(tuple(bag(6, 2, 4), 5)));
    fails(() -> udf.exec(tuple(bag(1), 5L)));
    fails(() -> udf.exec(tuple(bag("1"), 5)));
    assertEquals("[(1,2,)]", LocalPig.generate(LocalPig.file("{(2),(),(1)}"), "b:bag{t:(i:int)}",
        "com.linkedin.dwh.udf.mapp.IntArrayToString(b, 10)").toString());
  }

  @Test
  public void mapToFormattedStringWritesLastNonNullFieldAsJson() throws Exception {
    // Only the last non-null field of each value tuple is written as JSON; a limit of 4 cuts the
    // text to {"a", and in Pig the entry with no value is left out.
    assertEquals("{\"a\":\"x\"}", new MapToFormattedString().exec(tuple(map("a", tuple("w", "x", null)), 100)));
    assertEquals("{\"a\"", new MapToFormattedString().exec(tuple(map("a", tuple("x")), 4)));
    assertEquals("[({\"a\":\"x\"})]", LocalPig.generate(LocalPig.file("[a#(x),b#]"), "m:map[(x:chararray)]",
        "com.linkedin.dwh.udf.mapp.MapToFormattedString(m, 100)").toString());
  }

  @Test
  public void mapToFormattedString2JoinsEntriesWithinLength() throws Exception {
    final MapToFormattedString2 udf = new MapToFormattedString2();
    // A null value is skipped. With limit 6, 'a=1,' fits in 4 characters but adding 'c=22' would
    // reach 8. With limit 3, 'a=>1' does not fit at all, while 'a=1' fits but its '|' does not. A
    // null or long limit fails.
    assertEquals("a=1,c=22", udf.exec(tuple(map("a", 1, "b", null, "c", "22"), 100, "=", ",")));
    assertEquals("a=1,", udf.exec(tuple(map("a", 1, "c", "22"), 6, "=", ",")));
    fails(() -> udf.exec(tuple(map(), null, "=", ",")));
    fails(() -> udf.exec(tuple(map(), 5L, "=", ",")));
    assertEquals("[(,a=1)]", LocalPig.generate(LocalPig.file("[a#1,c#22]"), "m:map[chararray]",
        "com.linkedin.dwh.udf.mapp.MapToFormattedString2(m, 3, '=>', '|'), com.linkedin.dwh.udf.mapp.MapToFormattedString2(m, 3, '=', '|')").toString());
  }

  @Test
  public void mapToStringTruncCutsText() throws Exception {
    assertEquals("abc", new MapToStringTrunc().exec(tuple("abcdef", 3)));
  }

  @Test
  public void mapTwoArraysToOnePairsByPosition() throws Exception {
    final MapTwoArraysToOne udf = new MapTwoArraysToOne();
    // Elements pair by position; bags of different sizes, or a non-bag second field, fail.
    assertEquals("{(1,a),(2,b)}", udf.exec(tuple(bag(1, 2), bag("a", "b"))).toString());
    fails(() -> udf.exec(tuple(bag(1, 2), bag("a"))));
    fails(() -> udf.exec(tuple(bag(1), "a")));
  }

  @Test
  public void nvlOnMapReadsKeyOrNull() throws Exception {
    final NVLonMap udf = new NVLonMap();
    // A missing key or a non-map first field gives null, but a non-string key fails.
    assertEquals("x", udf.exec(tuple(map("a", "x"), "a")));
    assertNull(udf.exec(tuple(map("a", "x"), "b")));
    assertNull(udf.exec(tuple("not a map", "a")));
    fails(() -> udf.exec(tuple(map("a", "x"), 1)));
    assertEquals("[(1)]", LocalPig.generate(LocalPig.file("[a#1]"), "m:map[]", "com.linkedin.dwh.udf.mapp.NVLonMap(m, 'a')").toString());
  }

  @Test
  public void searchCurrentPastMappingMapsFilterAndFlag() throws Exception {
    final SearchCurrentPastMapping udf = new SearchCurrentPastMapping();
    assertEquals("Y", udf.exec(tuple("CURRENT_OR_PAST", "CURR")));
    assertEquals("N", udf.exec(tuple("", "bogus")));
    assertEquals("N", udf.exec(tuple("OTHER", "CURR")));
    fails(() -> udf.exec(tuple("PAST_ONLY", "curr")));
  }
}
