package com.linkedin.dwh.udf.sessionization;

import static com.linkedin.LocalPig.tuple;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.linkedin.LocalPig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pig.data.Tuple;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the sessionization UDFs in Pig local mode on 34-field page views loaded with a declared
 * schema, grouped by browser (field 0) and ordered by start time (field 11). Browser b1 has two
 * sessions, a gap of two hours before its third row; b2 has one row.
 */
public class SessionizationTest {

  static final long T = 1348013571000L;
  private static String input;
  private static String schema;

  @BeforeClass
  public static void writeViews() throws IOException {
    // browser, start, end, session key (16), page view sequence (31)
    Object[][] rows = {{"b1", T, T + 60000, 100, 1}, {"b1", T + 600000, T + 660000, 0, -1},
        {"b1", T + 7200000, T + 7260000, 200, 1}, {"b1", T + 7500000, T + 7560000, 0, 1}, {"b2", T, T + 30000, 300, 1}};
    String[] lines = new String[rows.length];
    for (int r = 0; r < rows.length; r++) {
      String[] f = new String[34];
      Arrays.fill(f, "1");
      f[0] = (String) rows[r][0];
      f[2] = String.valueOf(r);
      f[10] = "ip" + r;
      f[11] = String.valueOf(rows[r][1]);
      f[12] = String.valueOf(rows[r][2]);
      f[16] = String.valueOf(rows[r][3]);
      f[17] = String.valueOf(1000 + r);
      f[31] = String.valueOf(rows[r][4]);
      lines[r] = String.join("\t", f);
    }
    input = LocalPig.file(lines);
    StringBuilder sb = new StringBuilder("f0:chararray");
    for (int i = 1; i < 34; i++) {
      sb.append(", f").append(i).append(i == 10 || i == 33 ? ":chararray" : ":long");
    }
    schema = sb.toString();
  }

  /** The fields of each row that the UDF call on the ordered group O returns, flattened. */
  static List<String> run(String call, String order, int... idx) throws IOException {
    List<String> out = new ArrayList<String>();
    for (Tuple t : LocalPig.dump("S", "A = LOAD '" + input + "' AS (" + schema + ");", "G = GROUP A BY f0;",
        "S = FOREACH G { O = ORDER A BY f11 " + order + "; GENERATE FLATTEN(com.linkedin.dwh.udf.sessionization."
            + call + "); };")) {
      StringBuilder sb = new StringBuilder();
      for (int i : idx) {
        sb.append(t.get(i)).append(' ');
      }
      out.add(sb.toString().trim());
    }
    return out;
  }

  @Test
  public void assignPageSequenceRenumbersViewsAndPages() throws Exception {
    assertEquals("[1 5, -1 6, 2 7, 3 8, 1 5]", run("AssignPageSequence(O, 5, -1)", "", 31, 32).toString());
  }

  @Test
  public void assignSessionSKOpensSessionAtTheRowAfterAGap() throws Exception {
    assertEquals("[100 1 1, 100 -1 2, 200 1 1, 200 2 2, 300 1 1]",
        run("AssignSessionSK(O, 30)", "", 16, 31, 32).toString());
    LocalPig.fails(() -> run("AssignSessionSK(O, 30)", "DESC", 16));
  }

  @Test
  public void cleanupBrowserIdExtractsIdOrMakesPlaceholder() throws Exception {
    CleanupBrowserId udf = new CleanupBrowserId();
    assertEquals("12345678-abcd-abcd-abcd-123456789abc",
        udf.exec(tuple("x;12345678-abcd-abcd-abcd-123456789abc;y", 1)));
    assertEquals(80, udf.exec(tuple(new String(new char[100]).replace('\0', '-'), 1)).length());
    assertTrue(udf.exec(tuple(" ", 1)).startsWith("randomly-generated-by-hadoop-"));
    assertTrue(udf.exec(tuple(" none ", 1)).startsWith("randomly-gen-for-br-none-"));
    assertTrue(udf.exec(tuple("Crawler", 1)).startsWith("Crawler-"));
    assertTrue(udf.exec(tuple("x")).startsWith("randomly-generated-by-hadoop-"));
  }

  @Test
  public void sessionizeFoldsEachGroupIntoItsFirstRecord() throws Exception {
    // the first record's start, the last record's end and view sequence
    assertEquals("[b1 " + T + " " + (T + 7560000) + " 1, b2 " + T + " " + (T + 30000) + " 1]",
        run("Sessionize(O)", "", 0, 11, 12, 9).toString());
  }

  @Test
  public void sessionizeAssignKeysGivesDurationToEachRecordsEnd() throws Exception {
    // key, session start, seconds from the session start to the record's end
    assertEquals("[100 " + T + " 60, 100 " + T + " 660, 200 " + (T + 7200000) + " 60, 200 " + (T + 7200000)
        + " 360, 300 " + T + " 30]", run("SessionizeAssignKeys(O, 30)", "", 16, 11, 13).toString());
  }
}
