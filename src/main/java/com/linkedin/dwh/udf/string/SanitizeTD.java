/*
 * Passes a single value, converted to a string, through UDFUtils.cleanse and returns whatever that
 * gives; main prints sample lines from a local file before and after.
 */
package com.linkedin.dwh.udf.string;

import com.linkedin.helper.UDFUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.DefaultTuple;
import org.apache.pig.data.Tuple;

public class SanitizeTD extends EvalFunc<String> {
    @Override
    public String exec(Tuple input) throws IOException {
      // Exactly one argument is required, unlike the two-or-four-argument Sanitize variants.
      if (input == null || input.size() != 1) {
        throw new IOException("Wrong number of arguments.  Usage: CleanseDBString(column); ");
      }
      
      // A null value is handed to cleanse as is, so null handling is up to that helper.
      String in = DataType.toString(input.get(0));
      in = UDFUtils.cleanse(in);
      return in;
    }
    
    public static void main(String[] args) throws IOException {
      SanitizeTD sanitize = new SanitizeTD();
      BufferedReader br = new BufferedReader(new FileReader("/home/sampleuser/temp/utf8/non-bmp_chars.txt"));
      String input = null;
      
      while((input = br.readLine()) != null) {
          String split[] = input.split("");
          if (split.length < 2) continue;
          Tuple tuple = new DefaultTuple();
          tuple.append(split[1]);
          System.out.println("original: " + split[1]);
          String output = sanitize.exec(tuple);
          System.out.println("sanitized: " + output +"\n");
      }
    }
}
