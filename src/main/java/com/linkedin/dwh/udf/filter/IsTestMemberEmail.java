/*
 * Filters rows whose first field contains a match for any of the regular expressions listed in a
 * file. The constructor passes the path through UDFUtils.resolveLatest against the default Hadoop
 * file system, and getCacheFiles ships the result under the name testMemberIds.txt. On the first
 * exec call, init joins every line that is not a comment and not empty into one alternation and
 * compiles it once, ignoring case. getArgToFuncMapping accepts a bytearray or a chararray
 * argument.
 */
package com.linkedin.dwh.udf.filter;

import com.linkedin.helper.UDFUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.pig.FilterFunc;
import org.apache.pig.FuncSpec;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class IsTestMemberEmail extends FilterFunc {

  private final String testEmailFile;
  /**
   * A null value means init has not run yet. init sets it even for an empty file, so the file is
   * read at most once after a successful load.
   */
  private String EMAIL_REGEX = null;
  private Pattern PAT_EMAIL_REGEX = null;

  public IsTestMemberEmail(String testEmailFile) throws IOException {
    // The resolved path is used both for the cache-file entry and for the direct-read fallback in
    // init.
    this.testEmailFile = UDFUtils.resolveLatest(testEmailFile, FileSystem.get(new Configuration()));
  }

  @Override
  public List<String> getCacheFiles() {
    return Collections.singletonList(testEmailFile + "#testMemberIds.txt");
  }

  private void init() throws IOException {
    BufferedReader bufferedReader;
    try {
      bufferedReader = new BufferedReader(new FileReader("./testMemberIds.txt"));
    } catch (FileNotFoundException e) {
      // if we can't find the cache file just load directly
      bufferedReader = new BufferedReader(new FileReader(testEmailFile));
    }
    // build regex
    StringBuilder regexBuilder = new StringBuilder();
    String line;
    try {
    while ((line = bufferedReader.readLine()) != null) {
      if (!(line.startsWith("#") || line.isEmpty())) {
        // Each line is inserted as a raw regular expression without quoting, so lines "a" and "b"
        // give "(a|b)" and a "." in a line matches any character.
        if (regexBuilder.length() != 0) {
          regexBuilder.append("|");
        }
        regexBuilder.append(line);
      }
    }
    } finally {
      bufferedReader.close();
    }
    // With no usable lines this becomes "(?!)", which matches no input.
    EMAIL_REGEX = regexBuilder.length() == 0 ? "(?!)" : "(" + regexBuilder.toString() + ")";
    // The assembled pattern is printed to stdout each time init runs.
    System.out.println(EMAIL_REGEX);
    // Each instance keeps the patterns of its own file. Matching ignores case.
    PAT_EMAIL_REGEX = Pattern.compile(EMAIL_REGEX, Pattern.CASE_INSENSITIVE);
  }

  @Override
  public Boolean exec(Tuple input) throws IOException {
    // Unlike the ID filter, a null first field returns null before the file is loaded.
    if (input == null || input.size() == 0 || input.get(0) == null)
      return null;

    // load values
    if (EMAIL_REGEX == null) {
      init();
    }

    String email = input.get(0).toString();

    Matcher m = PAT_EMAIL_REGEX.matcher(email);

    // find accepts a match anywhere, so a pattern "test" flags "MyTest1@x" once case is ignored.
    if (m.find())
      return true;

    return false;
  }

  public Schema outputSchema(Schema input) {
    return new Schema(new Schema.FieldSchema(null, DataType.BOOLEAN));

  }

  public List<FuncSpec> getArgToFuncMapping() throws FrontendException {

    List<FuncSpec> funcList = new ArrayList<FuncSpec>();
    // One signature is registered per accepted input type. Both signatures map to this same class.
    addToFunctionList(funcList, this.getClass().getName(), DataType.BYTEARRAY);
    addToFunctionList(funcList, this.getClass().getName(), DataType.CHARARRAY);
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
