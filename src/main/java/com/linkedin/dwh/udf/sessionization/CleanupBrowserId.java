/*
 * Turns a raw browser id into a bounded string. Missing, blank, NONE and crawler values get a
 * random numeric suffix. Any other value is reduced to its last UUID-shaped or 40-word-character
 * match and then cut to at most 80 characters.
 */
package com.linkedin.dwh.udf.sessionization;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.DefaultTuple;
import org.apache.pig.data.Tuple;

/**
 * Extracts a browser id (UUID form or 40 word characters) from a raw browser id value.
 */
public class CleanupBrowserId extends EvalFunc<String>{
  
  /**
   * \w covers letters, digits and underscore, so a match may contain underscores, and the
   * 40-character form can sit inside a longer run.
   */
  private static Pattern browserPat = Pattern.compile("(\\w{8}\\-\\w{4}\\-\\w{4}\\-\\w{4}\\-\\w{12}|\\w{40})");
  
  public String exec (Tuple input) throws IOException {    
    // Exactly two arguments are required, although only the first is ever read.
    if (input == null || input.size() != 2){
      // a random suffix avoids bucketing skew when the browser id is in an invalid state.
      return new StringBuilder("randomly-generated-by-hadoop-").append(Math.round(Math.random() * 1000)).toString();
    }
    
    String browserId = DataType.toString(input.get(0)); 
    
    if (StringUtils.isBlank(browserId)){
      return new StringBuilder("randomly-generated-by-hadoop-").append(Math.round(Math.random() * 1000)).toString();
    }
    
    // NONE is matched case-insensitively after trimming, and its suffix ranges from 0 to 10000
    // rather than from 0 to 1000.
    if ("NONE".equals(browserId.trim().toUpperCase())) {
        return new StringBuilder("randomly-gen-for-br-none-").append(Math.round(Math.random() * 10000)).toString();
    }

    // The crawler test ignores case but does not trim, and the output keeps the original casing,
    // e.g. "Crawler-417".
    if (browserId.compareToIgnoreCase("crawler") == 0) {
        return new StringBuilder(browserId).append("-").append(Math.round(Math.random() * 1000)).toString();
    }
          
    Matcher m = browserPat.matcher(browserId);
    
    // With several matches the last one wins; with none, the value passes through unchanged apart
    // from the length cut.
    while(m.find()) {      
      browserId = m.group(1);
    }

    // limit varchar to 80 characters
    if (browserId.length() > 80) {
      browserId = browserId.substring(0, 80);
    }
    
    return browserId;
  }
  
  public static void main(String[] args) throws IOException {
    CleanupBrowserId cleanupBrowserId = new CleanupBrowserId();
    Tuple input = new DefaultTuple();
    input.append("NONE");
    // The second value only satisfies the two-argument check; with NONE as the id this prints a
    // randomly-gen-for-br-none- value.
    input.append(123456789);
    
    System.out.println(cleanupBrowserId.exec(input));
  }
}
