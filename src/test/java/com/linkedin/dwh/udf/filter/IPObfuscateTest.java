/*
 * Checks through Pig local mode that an IPv4 address has only its first octet replaced by "**",
 * that "::1" comes back unchanged, and that an empty line yields null.
 */
package com.linkedin.dwh.udf.filter;

import static org.junit.Assert.assertEquals;

import com.linkedin.LocalPig;

import org.junit.Test;

public class IPObfuscateTest {

  @Test
  public void ipObfuscateMasksTheFirstOctetOnly() throws Exception {
    String input = LocalPig.file("11.22.33.44", "::1", "");
    assertEquals("[(**.22.33.44), (::1), ()]", LocalPig.generate(input, "ip:chararray",
        "com.linkedin.dwh.udf.filter.IPObfuscate(ip)").toString());
  }
}
