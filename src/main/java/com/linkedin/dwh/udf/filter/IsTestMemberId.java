/*
 * Filters rows whose first field, converted to a long, appears in a file of member IDs. The
 * constructor passes the path through UDFUtils.resolveLatest against the default Hadoop file
 * system, and getCacheFiles ships the result under the name testMemberIds.txt. The first exec call
 * runs init, which reads the local copy or else the resolved path and fills the ID set, skipping
 * lines that start with # or are empty. getArgToFuncMapping registers bytearray, chararray, long
 * and int signatures.
 */
package com.linkedin.dwh.udf.filter;

import com.linkedin.helper.UDFUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.pig.FilterFunc;
import org.apache.pig.FuncSpec;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class IsTestMemberId extends FilterFunc {

  private final String testMemberFile;
  /**
   * The set is filled lazily by init. Whether it is empty is also the test for "not loaded", so a
   * file with no IDs is read again on every call.
   */
  private final Set<Long> testMemberIds = new HashSet<Long>();

  public IsTestMemberId(String testMemberFile) throws IOException {
    this.testMemberFile = UDFUtils.resolveLatest(testMemberFile, FileSystem.get(new Configuration()));
  }

  @Override
  public List<String> getCacheFiles() {
    // The same link name, testMemberIds.txt, is used by IsTestMemberEmail. init opens it as
    // ./testMemberIds.txt.
    return Collections.singletonList(testMemberFile + "#testMemberIds.txt");
  }

  private void init() throws IOException {
    BufferedReader bufferedReader;
    try {
      bufferedReader = new BufferedReader(new FileReader("./testMemberIds.txt"));
    } catch (FileNotFoundException e) {
      // if we can't find the cache file just load directly
      bufferedReader = new BufferedReader(new FileReader(testMemberFile));
    }
    // load values
    String line = null;
    try {
    while ((line = bufferedReader.readLine()) != null) {
      if (!(line.startsWith("#") || line.isEmpty())) {
        // Lines are trimmed only here, after the # and empty checks, so an indented # line is
        // passed to the long conversion.
        testMemberIds.add(DataType.toLong(line.trim()));
      }
    }
    } finally {
      bufferedReader.close();
    }
  }

  @Override
  public Boolean exec(Tuple input) throws IOException {
    if (input == null || input.size() == 0)
      return null;

    // load values
    if (testMemberIds == null || testMemberIds.isEmpty()) {
      init();
    }

    // Both the field and the file lines go through DataType.toLong, so a chararray "123" and an
    // int 123 match the same entry.
    return testMemberIds.contains(DataType.toLong(input.get(0)));
  }

  public Schema outputSchema(Schema input) {
    return new Schema(new Schema.FieldSchema(null, DataType.BOOLEAN));

  }

  public List<FuncSpec> getArgToFuncMapping() throws FrontendException {

    List<FuncSpec> funcList = new ArrayList<FuncSpec>();
    // These four signatures let Pig accept the argument as bytearray, chararray, long or int
    // without a cast in the script.
    addToFunctionList(funcList, this.getClass().getName(), DataType.BYTEARRAY);
    addToFunctionList(funcList, this.getClass().getName(), DataType.CHARARRAY);
    addToFunctionList(funcList, this.getClass().getName(), DataType.LONG);
    addToFunctionList(funcList, this.getClass().getName(), DataType.INTEGER);

    return funcList;
  }

  /**
   * Builds a one-field schema of the given type and adds it as a signature for the class.
   */
  static void addToFunctionList(List<FuncSpec> funcList, String className, byte type) {
    List<Schema.FieldSchema> fields = new ArrayList<Schema.FieldSchema>();

    fields.add(new Schema.FieldSchema(null, type));
    funcList.add(new FuncSpec(className, new Schema(fields)));
  }
}
