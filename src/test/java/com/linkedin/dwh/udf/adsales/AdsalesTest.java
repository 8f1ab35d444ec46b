/*
 * Tests DecodeMember and ParseKeyValues through Pig local mode and their argument checks through
 * exec.
 */
package com.linkedin.dwh.udf.adsales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.linkedin.LocalPig;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.CRC32;

import org.junit.Test;

public class AdsalesTest {

  @Test
  public void decodeMemberDecodesCheckedIdsAndNullsBadOnes() throws Exception {
    // Builds an input that must decode: the id followed by the eight-digit hex CRC32 of a fixed
    // prefix plus the id, all Base64 encoded.
    CRC32 crc = new CRC32();
    crc.update("<crc-codec-secret>9214685".getBytes(StandardCharsets.UTF_8));
    String encoded = Base64.getEncoder().encodeToString(
        String.format("9214685%08x", crc.getValue()).getBytes(StandardCharsets.UTF_8));
    // The checked id decodes to 9214685, "0" comes back as 0, and the third string, which carries
    // no valid check, gives null.
    String input = LocalPig.file(encoded, "0", "bm90LWNoZWNrZWQ=");
    assertEquals("[(9214685), (0), ()]", LocalPig.generate(input, "m:chararray",
        "com.linkedin.dwh.udf.adsales.DecodeMember(m)").toString());
  }

  @Test
  public void parseKeyValuesFillsConfiguredColumnsByKeyPriority() throws Exception {
    // Here "!a=5" does not count as key a, so a takes 9. For c|d, c wins over d even though d=4
    // comes first, and the first c=90 wins over 91. The unconfigured key m is ignored. The second
    // row fills only b, which is 2 after adding 1.
    String input = LocalPig.file("d=4+c=90+c=91+!a=5+m=7+b=67+a=9", "b=1");
    assertEquals("[(9,68,90), (,2,)]", LocalPig.dump("C",
        "DEFINE P com.linkedin.dwh.udf.adsales.ParseKeyValues('a:string,b:long,c|d:long', ',', ':', '|');",
        "A = LOAD '" + input + "' AS (kw:chararray);",
        "B = FOREACH A GENERATE FLATTEN(P(kw, '+', '='));",
        "C = FOREACH B GENERATE a, b + 1, c;").toString());
  }

  @Test
  public void adsalesFunctionsRejectBadArguments() throws Exception {
    ParseKeyValues p = new ParseKeyValues("a:string", ",", ":", "|");
    // Each row breaks one rule: a missing third argument, a non-string input, or a non-string
    // separator in the second or third position.
    Object[][] bad = {{"a=1", "+"}, {5, "+", "="}, {"a=1", 1, "="}, {"a=1", "+", 1}};
    for (Object[] args : bad) {
      try {
        p.exec(LocalPig.tuple(args));
        fail();
      } catch (Exception e) {
        // expected
      }
    }
    try {
      // DecodeMember takes one argument, so two must raise IOException.
      new DecodeMember().exec(LocalPig.tuple("a", "b"));
      fail();
    } catch (java.io.IOException e) {
      // expected
    }
  }
}
