package com.linkedin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.junit.Assert;

/**
 * Runs Pig Latin in Pig local mode, the way the library's users run it, and builds the tuples
 * that Pig hands to exec.
 */
public final class LocalPig {

  private LocalPig() {
  }

  /** Runs the statements in Pig local mode and returns the tuples of the alias. */
  public static List<Tuple> dump(String alias, String... statements) throws IOException {
    PigServer pig = new PigServer(ExecType.LOCAL);
    try {
      for (String statement : statements) {
        pig.registerQuery(statement);
      }
      List<Tuple> result = new ArrayList<Tuple>();
      Iterator<Tuple> it = pig.openIterator(alias);
      while (it.hasNext()) {
        result.add(it.next());
      }
      return result;
    } finally {
      pig.shutdown();
    }
  }

  /** Loads the input file with the schema and runs FOREACH ... GENERATE of the expressions. */
  public static List<Tuple> generate(String input, String schema, String expressions) throws IOException {
    return dump("B", "A = LOAD '" + input + "' AS (" + schema + ");", "B = FOREACH A GENERATE " + expressions + ";");
  }

  /** Writes the lines to a new temporary file and returns its path. */
  public static String file(String... lines) throws IOException {
    File file = File.createTempFile("pig-input", ".txt");
    file.deleteOnExit();
    Files.write(file.toPath(), Arrays.asList(lines));
    return file.getAbsolutePath();
  }

  /** A tuple of the fields, as Pig builds it for exec. */
  public static Tuple tuple(Object... fields) {
    return TupleFactory.getInstance().newTuple(Arrays.asList(fields));
  }

  /** A bag of one-field tuples, one for each value. */
  public static DataBag bag(Object... values) {
    DataBag bag = BagFactory.getInstance().newDefaultBag();
    for (Object value : values) {
      bag.add(tuple(value));
    }
    return bag;
  }

  /** Fails the test unless the call throws. */
  public static void fails(Callable<?> call) {
    try {
      call.call();
      Assert.fail("no error");
    } catch (Exception expected) {
    }
  }
}
