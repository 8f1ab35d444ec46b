package com.linkedin.dwh.udf.string;

import static org.junit.Assert.assertEquals;

import com.linkedin.LocalPig;

import java.util.List;

import org.apache.pig.data.Tuple;
import org.junit.Test;

public class StringSlipsTest {

  @Test
  public void encloseStringBindsTwoChararraysInPig() throws Exception {
    String input = LocalPig.file("ab");
    List<Tuple> out = LocalPig.generate(input, "s:chararray",
        "com.linkedin.dwh.udf.string.EncloseString('|', s)");
    assertEquals("|ab|", out.get(0).get(0));
  }

  @Test
  public void sanitizeCapsEndIndexAtEscapedLength() throws Exception {
    assertEquals("O''Reilly", new Sanitize().exec(LocalPig.tuple("O'Reilly", "NA", 0, 20)));
  }

  @Test
  public void tokenizeAndAggregateSplitsOnDelimiters() throws Exception {
    assertEquals(Long.valueOf(10),
        new TokenizeAndAggregate().exec(LocalPig.tuple("1,2 (3)*\"4\"", "sum")));
  }

  @Test
  public void sanitizePosixReplacesWhitespaceAndControls() throws Exception {
    assertEquals("a_b_.", new SanitizePosix().exec(LocalPig.tuple("a b\t\u0001", "NA")));
    assertEquals("NA", new SanitizePosix().exec(LocalPig.tuple("", "NA")));
  }

  @Test
  public void sanitizeBruteForceReplacesWhitespaceAndControls() throws Exception {
    assertEquals("a_b_.", new SanitizeBruteForce().exec(LocalPig.tuple("a b\t\u0001", "NA")));
    assertEquals("NA", new SanitizeBruteForce().exec(LocalPig.tuple("", "NA")));
  }
}
