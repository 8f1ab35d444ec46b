/*
 * Checks the grandfathering code that talks to the local database: three Pig UDFs that find or
 * insert a surrogate key for a name, the lookup export that writes three files, and BaseDBWriter's
 * next-key query, insert and pool handling. Each key is made unique with System.nanoTime, so every
 * run inserts a fresh row.
 */
package com.linkedin.grandfathering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.linkedin.LocalDb;
import com.linkedin.LocalPig;
import com.linkedin.helper.Constants;
import com.linkedin.helper.DBConnectionManager;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.pig.data.Tuple;
import org.junit.Test;

/**
 * Runs against the local MariaDB that bin/start-db starts with the schema of src/main/sql/dwh.sql.
 */
public class GrandfatheringDatabaseTest {

  /** Looks the key up in one case, then in another and once empty, through the UDF in Pig. */
  private static List<Tuple> lookupOrInsert(String udf, String key) throws Exception {
    // Loads the key, its upper-case form and an empty line, which assertOneSk reads at indexes 0,
    // 1 and 2.
    return LocalPig.generate(LocalPig.file(key, key.toUpperCase(), ""), "k:chararray", "com.linkedin.grandfathering." + udf + "(k)");
  }

  private static void assertOneSk(List<Tuple> out) throws Exception {
    // The first call inserts and returns a positive key, the upper-case call must find that same
    // key, and the empty line gives -9.
    assertTrue((Long) out.get(0).get(0) > 0);
    assertEquals(out.get(0).get(0), out.get(1).get(0));
    assertEquals(-9L, out.get(2).get(0));
  }

  @Test
  public void insertPageKeyInsertsOnceAndFindsTheKeyInAnyCase() throws Exception {
    String key = "Страница_" + System.nanoTime();
    List<Tuple> out = lookupOrInsert("insertPageKey", key);
    assertOneSk(out);
    // Exactly one row under lower() shows that the upper-case call did not insert a second one;
    // the Cyrillic text checks case folding beyond ASCII.
    assertEquals(1, LocalDb.queryLong("SELECT COUNT(*) FROM dwh.dim_page_key WHERE lower(page_key) = lower('" + key + "')"));
    // This holds only while nothing else inserts page keys at the same time.
    assertEquals(out.get(0).get(0), LocalDb.queryLong("SELECT MAX(page_key_sk) FROM dwh.dim_page_key"));
  }

  @Test
  public void insertImprTypeInsertsOnceAndFindsTheTypeInAnyCase() throws Exception {
    String key = "Type_" + System.nanoTime();
    assertOneSk(lookupOrInsert("insertImprType", key));
    assertEquals(1, LocalDb.queryLong("SELECT COUNT(*) FROM dwh.dim_impr_impression_type WHERE lower(impression_type) = lower('" + key + "')"));
  }

  @Test
  public void insertElementNameInsertsOnceAndFindsTheNameInAnyCase() throws Exception {
    String key = "Element_" + System.nanoTime();
    assertOneSk(lookupOrInsert("insertElementName", key));
    assertEquals(1, LocalDb.queryLong("SELECT COUNT(*) FROM dwh.dim_impr_element WHERE lower(element_name) = lower('" + key + "')"));
  }

  @Test
  public void lookupCreatorWritesTheThreeLookupFiles() throws Exception {
    LocalDb.execute("REPLACE INTO dwh.dim_impr_element(element_sk, element_name) VALUES (999999, 'creator_check')");
    File folder = Files.createTempDirectory("lookups").toFile();
    LookupCreator.main(new String[] {folder.getPath()});
    assertTrue(new File(folder, "dim_page_key").isFile());
    assertTrue(new File(folder, "dim_impr_type").isFile());
    assertTrue(Files.readAllLines(new File(folder, "dim_impr_element").toPath()).contains("999999\u001acreator_check"));
    // a folder that can't be written fails the program
    LocalPig.fails(() -> { LookupCreator.main(new String[] {new File(folder, "missing").getPath()}); return null; });
  }

  @Test
  public void baseDBWriterInsertsAndCountsThroughThePool() throws Exception {
    LocalDb.execute("CREATE TABLE IF NOT EXISTS dwh.t_writer (sk DECIMAL(18,0), name VARCHAR(100))");
    BaseDBWriter writer = new BaseDBWriter() { };
    long next = writer.getNextAvailableSK("SELECT MAX(sk) FROM dwh.t_writer");
    // The row uses next as its key, so afterwards the next available key is next + 1; next is
    // read, not fixed, because the table persists across runs.
    assertEquals(1, writer.insertNewSK(new Object[] {"row " + next}, next, "INSERT INTO dwh.t_writer(sk, name) VALUES (?, ?)"));
    assertEquals(next + 1, writer.getNextAvailableSK("SELECT MAX(sk) FROM dwh.t_writer"));
    // a query that fails gives 0
    assertEquals(0, writer.getNextAvailableSK("SELECT MAX(sk) FROM dwh.no_such_table"));
    // and so does a pool with every connection taken
    List<Connection> taken = new ArrayList<Connection>();
    // Holding every connection the pool allows leaves none for getNextAvailableSK; the finally
    // block frees them so later tests can connect.
    for (int i = 0; i < Integer.parseInt(Constants.TRANSACTIONAL_MAX_CONN); i++) {
      taken.add(DBConnectionManager.getInstance().getConnection("dim", 1000L));
    }
    try {
      assertEquals(0, writer.getNextAvailableSK("SELECT MAX(sk) FROM dwh.t_writer"));
    } finally {
      for (Connection c : taken) {
        DBConnectionManager.getInstance().freeConnection("dim", c);
      }
    }
  }
}
