package com.linkedin.dwh.udf.sessionization;

import static com.linkedin.LocalPig.tuple;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.junit.Test;

public class SessionizationTest {

  static final long T = 1348013571000L;

  /** A 34-field page record: every field holds id, except start 11, end 12, key 16, views 31. */
  static Tuple row(int id, long start, long end, long sk, int views) throws Exception {
    Tuple t = TupleFactory.getInstance().newTuple(34);
    for (int i = 0; i < 34; i++) {
      t.set(i, id);
    }
    t.set(10, "ip" + id);
    t.set(11, start);
    t.set(12, end);
    t.set(16, sk);
    t.set(17, 1000L + id);
    t.set(31, views);
    t.set(32, 1);
    return t;
  }

  static DataBag bag(Tuple... rows) {
    DataBag bag = BagFactory.getInstance().newDefaultBag();
    for (Tuple t : rows) {
      bag.add(t);
    }
    return bag;
  }

  static List<String> fields(DataBag bag, int... idx) throws Exception {
    List<String> out = new ArrayList<String>();
    for (Tuple t : bag) {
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
    DataBag out = new AssignPageSequence().exec(tuple(bag(row(1, T, T, 9, 4), row(2, T, T, 9, 0), row(3, T, T, 9, 4)), 5, -1));
    assertEquals("[1 5, 0 6, 2 7]", fields(out, 31, 32).toString());
    try {
      new AssignPageSequence().exec(tuple(bag(), null, 1));
      fail("no error");
    } catch (java.io.IOException expected) {
    }
  }

  @Test
  public void assignSessionSKGivesFirstKeyAndRunningSequences() throws Exception {
    DataBag out = new AssignSessionSK().exec(tuple(bag(row(1, T, T, 100, 1), row(2, T + 600000, T, 0, -1),
        row(3, T + 700000, T, 0, 1)), 30));
    assertEquals("[100 1 1, 100 -1 2, 100 2 3]", fields(out, 16, 31, 32).toString());
    try {
      new AssignSessionSK().exec(tuple(bag(row(1, T, T, 100, 1), row(2, T - 1, T, 0, 1)), 30));
      fail("unsorted input accepted");
    } catch (org.apache.pig.backend.executionengine.ExecException expected) {
    }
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
  public void sessionizeFoldsRecordsIntoFirst() throws Exception {
    Tuple first = row(0, T, T, 100, 1);
    DataBag out = new Sessionize().exec(tuple(bag(first, row(5, T, T + 5, 0, 2), row(6, T, T + 9, 0, -1))));
    assertEquals(1, out.size());
    // member from the known member, 6/12 from the second record, 9 its view count, 27/31/32 from the last
    assertEquals("[5 5 " + (T + 5) + " 2 6 -1]", fields(out, 1, 6, 12, 9, 27, 31).toString());
  }

  @Test
  public void sessionizeAssignKeysSplitsOnTimeoutAndStampsEntryValues() throws Exception {
    DataBag out = new SessionizeAssignKeys().exec(tuple(bag(row(1, T, T + 10000, 3000, 1),
        row(2, T + 20000, T + 1820000, 0, 0), row(3, T + 7200000, T + 7201000, 0, 1)), 30));
    assertEquals("[3000 1 " + T + " 1 1, 3000 1 " + T + " 3 -1, 1003 3 " + (T + 7200000) + " 3 1]",
        fields(out, 16, 6, 11, 9, 31).toString());
  }
}
