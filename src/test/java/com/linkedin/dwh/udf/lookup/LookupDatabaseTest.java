/*
 * Exercises LookupSKOra, LookupSKTD and LookupOrCreateSK against tables that are rebuilt once per
 * class, each holding sk 7 'home' and sk 8 'jobs' of kind 'web'. Calls go through Pig local mode
 * via run, or straight to exec with schema, table, key column, a map of column values and an
 * options map.
 */
package com.linkedin.dwh.udf.lookup;

import static com.linkedin.LocalPig.fails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.linkedin.LocalDb;
import com.linkedin.LocalPig;

import java.io.IOException;
import java.util.List;

import org.apache.pig.data.Tuple;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against the local MariaDB that bin/start-db starts. Each UDF gets a table of its own, since
 * its connection keeps a serializable transaction open.
 */
public class LookupDatabaseTest {

  @BeforeClass
  public static void createTables() throws Exception {
    for (String table : new String[] {"t_ora", "t_td", "t_create"}) {
      // Dropping first makes every run start from the same two rows, which the max-plus-one
      // results of LookupOrCreateSK rely on.
      LocalDb.execute("DROP TABLE IF EXISTS dwh." + table,
          "CREATE TABLE dwh." + table + " (sk DECIMAL(18,0), name VARCHAR(100), kind VARCHAR(10))",
          "INSERT INTO dwh." + table + " VALUES (7, 'home', 'web'), (8, 'jobs', 'web')");
    }
  }

  /**
   * Each key becomes one input line, loaded as chararray k, and one output tuple comes back per
   * key in line order.
   */
  private static List<Tuple> run(String call, String... keys) throws Exception {
    return LocalPig.generate(LocalPig.file(keys), "k:chararray", "com.linkedin.dwh.udf.lookup." + call);
  }

  @Test
  public void lookupSKOraFindsTheSkOfAMatchingRow() throws Exception {
    // With islower set to Y, 'HOME' finds the row stored as 'home' (sk 7), while a key with no row
    // gives -9.
    List<Tuple> out = run("LookupSKOra('dwh', 't_ora', 'sk', TOMAP('name', k, 'kind', 'web'), TOMAP('islower', 'Y'))", "HOME", "nothing");
    assertEquals(7L, out.get(0).get(0));
    assertEquals(-9L, out.get(1).get(0));
  }

  @Test
  public void lookupSKOraRefusesAnUnknownColumn() throws Exception {
    try {
      new LookupSKOra().exec(LocalPig.tuple("dwh", "t_ora", "sk", ImmutableMap.of("no_such_column", "x"), null));
      fail("an unknown key column must be refused");
    } catch (IOException expected) {
    }
  }

  @Test
  public void lookupSKOraAndTDFailOnAQueryError() throws Exception {
    // the numeric key column can't take this value: the job fails rather than report no match
    fails(() -> run("LookupSKOra('dwh', 't_ora', 'sk', TOMAP('sk', k), TOMAP('islower', 'N'))", "abc"));
    fails(() -> run("LookupSKTD('dwh', 't_td', 'sk', TOMAP('sk', k), TOMAP('islower', 'N'))", "abc"));
  }

  @Test
  public void lookupSKTDAnswersARepeatedKeyFromItsCache() throws Exception {
    assertEquals(8L, run("LookupSKTD('dwh', 't_td', 'sk', TOMAP('name', k), TOMAP('islower', 'N'))", "jobs").get(0).get(0));
    LookupSKTD lookup = new LookupSKTD();
    // The first direct call reads the table and fills this instance's cache, which the next call
    // then answers from.
    assertEquals(Long.valueOf(7), lookup.exec(LocalPig.tuple("dwh", "t_td", "sk", ImmutableMap.of("name", "home"), null)));
    // the same key again is not looked up in the table named
    assertEquals(Long.valueOf(7), lookup.exec(LocalPig.tuple("dwh", "no_such_table", "sk", ImmutableMap.of("name", "home"), null)));
  }

  @Test
  public void lookupOrCreateSKInsertsAMissingKeyAsMaxPlusOne() throws Exception {
    // 'careers' is missing, so the first call inserts it with sk 9 (max 8 plus 1) and kind 'new'
    // from the second map; the repeated key reuses 9, and the count of 1 shows no second insert.
    List<Tuple> out = run("LookupOrCreateSK('dwh', 't_create', 'sk', TOMAP('name', k), TOMAP('kind', 'new'))", "home", "careers", "careers");
    assertEquals(7L, out.get(0).get(0));
    assertEquals(9L, out.get(1).get(0));
    assertEquals(9L, out.get(2).get(0));
    assertEquals(1, LocalDb.queryLong("SELECT COUNT(*) FROM dwh.t_create WHERE name = 'careers' AND kind = 'new'"));
  }

  @Test
  public void lookupOrCreateSKTakesKeyColumnsInAnyCaseAndKeysBeyondInt() throws Exception {
    LocalDb.execute("DROP TABLE IF EXISTS dwh.t_create_big",
        "CREATE TABLE dwh.t_create_big (sk DECIMAL(18,0), name VARCHAR(100), kind VARCHAR(10))",
        "INSERT INTO dwh.t_create_big VALUES (3000000000, 'home', 'web')");
    // Key columns given as 'NAME' and 'Kind' still match, and the new sk 3000000001 lies past the
    // int range.
    List<Tuple> out = run("LookupOrCreateSK('dwh', 't_create_big', 'sk', TOMAP('NAME', k), TOMAP('Kind', 'new'))", "careers", "careers");
    assertEquals(3000000001L, out.get(0).get(0));
    assertEquals(3000000001L, out.get(1).get(0));
    assertEquals(1, LocalDb.queryLong("SELECT COUNT(*) FROM dwh.t_create_big WHERE name = 'careers' AND kind = 'new'"));
  }
}
