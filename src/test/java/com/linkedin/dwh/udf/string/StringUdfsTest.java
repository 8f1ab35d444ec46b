package com.linkedin.dwh.udf.string;

import static com.linkedin.LocalPig.fails;
import static com.linkedin.LocalPig.tuple;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.linkedin.LocalPig;

import java.util.Arrays;
import java.util.List;

import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataByteArray;
import org.apache.pig.data.Tuple;
import org.junit.Test;

public class StringUdfsTest {

  @Test
  public void anonymizeHashesValueWithSecret() throws Exception {
    final Anonymize udf = new Anonymize();
    assertEquals("80f413835895b8211312ac81adfc1586", udf.exec(tuple(42, "s")));
    assertNull(udf.exec(tuple(null, "s")));
    fails(() -> udf.exec(tuple(42)));
    fails(() -> udf.exec(tuple(42, 7)));
  }

  @Test
  public void base64EncodeEncodesBytes() throws Exception {
    assertEquals("YWJj", new Base64Encode().exec(tuple(new DataByteArray("abc"))));
  }

  @Test
  public void coalesceGivesFirstNonNullAsText() throws Exception {
    assertEquals("5", new Coalesce().exec(tuple(null, 5, "x")));
    assertNull(new Coalesce().exec(tuple(null, null)));
  }

  @Test
  public void nvlBindsTypedFormsInPig() throws Exception {
    String input = LocalPig.file("\t\t\t\t", "1\t2\t3.5\t4.5\tv");
    List<Tuple> out = LocalPig.dump("B",
        "A = LOAD '" + input + "' AS (l:long, i:int, f:float, d:double, s:chararray);",
        "B = FOREACH A GENERATE com.linkedin.dwh.udf.string.NVL(l, 7L), com.linkedin.dwh.udf.string.NVL(i, 8),"
            + " com.linkedin.dwh.udf.string.NVL(f, 1.5f), com.linkedin.dwh.udf.string.NVL(d, 2.5),"
            + " com.linkedin.dwh.udf.string.NVL(s, 'x');");
    assertEquals(Arrays.asList(7L, 8, 1.5f, 2.5, "x"), out.get(0).getAll());
    assertEquals(Arrays.asList(1L, 2, 3.5f, 4.5, "v"), out.get(1).getAll());
  }

  @Test
  public void nvlFormsFallBackOnBadValueButRejectBadDefault() throws Exception {
    assertEquals("d", new NVL().exec(tuple("", "d")));
    assertEquals(Integer.valueOf(3), new IntNVL().exec(tuple("abc", 3)));
    assertEquals(Long.valueOf(3L), new LongNVL().exec(tuple("abc", 3L)));
    assertEquals(Float.valueOf(3f), new FloatNVL().exec(tuple("abc", 3f)));
    assertEquals(Double.valueOf(3.0), new DoubleNVL().exec(tuple("abc", 3.0)));
    fails(() -> new NVL().exec(tuple("a")));
    fails(() -> new IntNVL().exec(tuple(1, "abc")));
    fails(() -> new LongNVL().exec(tuple(1, "abc")));
    fails(() -> new FloatNVL().exec(tuple(1, "abc")));
    fails(() -> new DoubleNVL().exec(tuple(1, "abc")));
  }

  @Test
  public void formatAsterStringEnclosesInCtrlZ() throws Exception {
    final FormatAsterString udf = new FormatAsterString();
    assertEquals("\u001Aa b c\u001A", udf.exec(tuple("a\u001Ab\0c")));
    assertEquals("\u001A\u001A", udf.exec(tuple((Object) null)));
    fails(() -> udf.exec(tuple(5)));
  }

  @Test
  public void groupConcatListsDistinctSortedValues() throws Exception {
    GroupConcat udf = new GroupConcat();
    DataBag bag = BagFactory.getInstance().newDefaultBag();
    bag.add(tuple("5", "2"));
    bag.add(tuple("-1", "4", "2"));
    assertEquals("2,4,5,", udf.exec(tuple(bag)));
    bag.add(tuple(7));
    assertEquals("-9", udf.exec(tuple(bag)));
    DataBag minus = BagFactory.getInstance().newDefaultBag();
    minus.add(tuple(-1));
    assertEquals("-9,", udf.exec(tuple(minus)));
    assertEquals("[(2,5,)]", LocalPig.generate(LocalPig.file("{(5),(),(2)}"), "b:bag{t:(i:int)}",
        "com.linkedin.dwh.udf.string.GroupConcat(b)").toString());
  }

  @Test
  public void sanitizeTDBlanksWhitespaceAndDropsControls() throws Exception {
    assertEquals("a b c", new SanitizeTD().exec(tuple("a\tb\n\u0001c")));
    fails(() -> new SanitizeTD().exec(tuple("a", "b")));
  }

  @Test
  public void stringFiltersLowercasesAndFoldsTokens() throws Exception {
    assertEquals("hello cafe ", new StringFilters().exec(tuple("Hello, CAFÉ!")));
  }

  @Test
  public void stringLuceneTokenizerDropsStopWords() throws Exception {
    assertEquals("cafe open ", new StringLuceneTokenizer().exec(tuple("The Café is open")));
  }

  @Test
  public void textTokenizerSplitsOnRegex() throws Exception {
    assertEquals("{(a),(b),(),(c)}", new TextTokenizer().exec(tuple("a1b22c", "\\d")).toString());
    fails(() -> new TextTokenizer().exec(tuple("a")));
    assertEquals("[(), ()]", LocalPig.generate(LocalPig.file("\t,", "a,b\t"), "s:chararray, d:chararray",
        "com.linkedin.dwh.udf.string.TextTokenizer(s, d)").toString());
  }

  @Test
  public void utf8FilterKeepsText() throws Exception {
    assertEquals("héllo", new UTF8Filter().exec(tuple("héllo")));
    assertNull(new UTF8Filter().exec(tuple("a", "b")));
  }
}
