/*
 * Cleans a text value for output: the first argument goes through UDFUtils.cleanse, an optional
 * substring of its SQL-escaped form, surrogate replacement and a UTF-8 round trip, and the second
 * argument is returned when nothing is left. The replacement helpers are private and run only from
 * exec.
 */
package com.linkedin.dwh.udf.string;

import com.linkedin.helper.UDFUtils;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;

public class Sanitize extends EvalFunc<String> {

  private final static char NON_BMP_REPLACEMENT_CHAR = '?';

  @Override
  public String exec(Tuple input) throws IOException {
    if (input == null || input.size() == 0) throw new IOException("Wrong number of arguments");
    if (input.size() != 2 && input.size() != 4)
      throw new IOException("Wrong number of arguments, either 2 or 4 is required");
    String in = DataType.toString(input.get(0));
    String replacement = DataType.toString(input.get(1));
    // cleanse is only called on non-null text; a null first argument skips straight to the
    // replacement.
    if (in != null) {
      in = UDFUtils.cleanse(in);
    }
    if (input.size() == 4 && in != null) {
      Integer startIndex = DataType.toInteger(input.get(2));
      Integer endIndex = DataType.toInteger(input.get(3));
      // With four arguments the range is taken on the SQL-escaped text, where each single quote is
      // doubled, so "it's" becomes "it''s" of length 5 and an end index of 10 is clamped to 5.
      Integer len = StringEscapeUtils.escapeSql(in).length();
      endIndex = len > endIndex ? endIndex : len;
      in = StringEscapeUtils.escapeSql(in).substring(startIndex, endIndex);
    }

    in = replaceNonBmpChars(in, NON_BMP_REPLACEMENT_CHAR);

    if (in != null) {
      in = new String(in.getBytes("UTF-8"), "UTF-8");
    }

    // swap out if input came back empty
    if (in == null || in.length() == 0) {
      in = replacement;
    }
    return in;
  }

  /**
   * return a new string, replacing all surrogate chars with replacementChar
   * 
   * @param in
   * @param replacementChar
   */
  private String replaceNonBmpChars(String in, char replacementChar) {
    // Each surrogate half is replaced on its own, so one non-BMP character such as an emoji
    // becomes "??"; null passes through.
    if (in == null) {
      return null;
    }
    char[] originalChars = in.toCharArray();
    char[] newChars = new char[originalChars.length];

    for (int i = 0; i < originalChars.length; i++) {
      char c = originalChars[i];
      if (isSurrogateChar(c)) {
        newChars[i] = replacementChar;
      } else {
        newChars[i] = c;
      }
    }
    return new String(newChars);
  }

  /**
   * return true if either high or low surrogate char
   * 
   * @param c
   */
  private boolean isSurrogateChar(char c) {
    return (Character.isHighSurrogate(c) || Character.isLowSurrogate(c));
  }
}
