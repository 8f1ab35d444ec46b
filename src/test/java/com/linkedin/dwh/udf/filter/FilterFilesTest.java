/*
 * Tests three filters that each read a list from the file named in their DEFINE argument, running
 * them through Pig local mode on single-field rows.
 */
package com.linkedin.dwh.udf.filter;

import static org.junit.Assert.assertEquals;

import com.linkedin.LocalPig;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class FilterFilesTest {

  /**
   * Defines F with the given constructor call, loads the lines as one field x of the given type,
   * and keeps the rows where F(x) is true.
   */
  private static String filter(String define, String schema, String... lines) throws Exception {
    return String.valueOf(LocalPig.dump("B", "DEFINE F com.linkedin.dwh.udf.filter." + define + ";",
        "A = LOAD '" + LocalPig.file(lines) + "' AS (" + schema + ");",
        "B = FILTER A BY F(x);"));
  }

  @Test
  public void isCompetitorCompanyKeepsListedIds() throws Exception {
    // The list has a comment line, a blank line and an id padded with spaces. 1002 still matches,
    // so the lines are trimmed and comments and blanks are skipped.
    String ids = LocalPig.file("# competitors", "", "1001", " 1002 ");
    assertEquals("[(1001), (1002)]",
        filter("IsCompetitorCompany('" + ids + "')", "x:long", "1001", "5", "1002"));
  }

  @Test
  public void isTestMemberEmailFindsAnyLineAsRegex() throws Exception {
    String patterns = LocalPig.file("# test accounts", "\\+test@", "@example\\.com$");
    assertEquals("[(jane+test@mail.org), (bob@EXAMPLE.com)]", filter("IsTestMemberEmail('" + patterns + "')",
        "x:chararray", "jane+test@mail.org", "alice@mail.org", "", "bob@EXAMPLE.com", "carol@example.com.au"));
    // a second DEFINE keeps its own file, and a file with no patterns matches no email
    assertEquals("[(jane+test@mail.org,true,false), (alice@mail.org,false,false)]", String.valueOf(LocalPig.dump("B",
        "DEFINE E com.linkedin.dwh.udf.filter.IsTestMemberEmail('" + patterns + "');",
        "DEFINE N com.linkedin.dwh.udf.filter.IsTestMemberEmail('" + LocalPig.file("# none") + "');",
        "A = LOAD '" + LocalPig.file("jane+test@mail.org", "alice@mail.org") + "' AS (x:chararray);",
        "B = FOREACH A GENERATE x, E(x), N(x);")));
  }

  @Test
  public void isTestMemberIdReadsNewestFileOfLatestFolder() throws Exception {
    File dir = Files.createTempDirectory("ids").toFile();
    // Only 8 is kept: "#LATEST" picks the later name in sorted order, and _SUCCESS is left out
    // even though it sorts last, because its name starts with "_".
    Files.write(new File(dir, "2024-01-01").toPath(), Arrays.asList("7"));
    Files.write(new File(dir, "2024-01-02").toPath(), Arrays.asList("8"));
    Files.write(new File(dir, "_SUCCESS").toPath(), Arrays.asList("9"));
    assertEquals("[(8)]", filter("IsTestMemberId('" + dir + "#LATEST')", "x:int", "7", "8", "9"));
  }
}
