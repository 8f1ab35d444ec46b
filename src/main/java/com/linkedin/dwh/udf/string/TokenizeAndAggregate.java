/*
 * Pulls whole-number tokens out of a string and reduces them with sum, avg, min or max, named by
 * the second argument in any letter case. Tokens are separated by space, double quote, comma,
 * parentheses or asterisk; tokens that don't parse as long are printed and skipped.
 * getArgToFuncMapping registers this class for pairs of long, int or chararray arguments.
 */
package com.linkedin.dwh.udf.string;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.pig.EvalFunc;
import org.apache.pig.FuncSpec;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class TokenizeAndAggregate extends EvalFunc<Long> {  
  
  @Override
  public Long exec(Tuple input) throws IOException {

    if (input == null || input.size() != 2) {
      throw new IOException("Need 2 inputs to the function");
    }

    //get the expression
    String inValue;
    try {
      inValue = DataType.toString(input.get(0));
    } catch (Exception e) {
      throw new IOException("Cannot convert first argument to string");
    }
    
    //get the aggregate function name
    String aggFunction;
    try {
      aggFunction = DataType.toString(input.get(1));
    } catch (Exception e) {
      throw new IOException("Cannot convert second argument to string");
    }

    //check for the agg function
    AggFunctionEnum aggEnum;
    try {
      // valueOf is case-sensitive, so the name is uppercased first; "Avg" works, while "mean"
      // fails with the message listing the allowed names.
      aggEnum  = AggFunctionEnum.valueOf(aggFunction.toUpperCase());
    } catch (IllegalArgumentException iae) {
      throw new IllegalArgumentException("Only sum,min,max,avg functions allowed");
    }

    // With the delimiters space, double quote, comma, parentheses and asterisk, "(3, 7, x, 5)"
    // yields 3, 7, x and 5; with "max" the result is 7.
    StringTokenizer tok = new StringTokenizer(inValue," \",()*",false);
    long output = 0;
    String val = new String();
    long count = 0;
    // Tracks whether any number has been parsed, so the first value for MIN or MAX is compared
    // with itself instead of the starting 0; otherwise MIN over all-positive values would return
    // 0.
    boolean seenValue = false;
    while (tok.hasMoreTokens()) {
      val = tok.nextToken();
      if (StringUtils.isNotBlank(val)) {
        try {
          long valLong = Long.parseLong(val);
          switch (aggEnum) {
          case MAX:
            output = Math.max(valLong, seenValue ? output : valLong );
            break;
          case MIN:
            output = Math.min(valLong, seenValue ? output : valLong );
            break;
          case SUM:
            output += valLong;
            break;
          case AVG:
            output += valLong;
            count++;
            break;
          }//end of switch
          seenValue = true;
        } catch (NumberFormatException e) {
          //Values that are not numeric are logged to the console and skipped
          System.out.println("Unable to parse the value: " + val + " as numeric");
        }
      }
    }

    if (aggEnum.equals(AggFunctionEnum.AVG)) {
      // Integer division truncates: "1 2" averages to 1. With no numbers count stays 0 and the
      // divisor becomes 1, giving 0, and every aggregate over no numbers returns 0.
      output = output / ((count == 0) ? 1 : count)   ;   
    }     
    return output;
  }
  
  @Override
  public Schema outputSchema(Schema input) {
    try {
      return new Schema(new Schema.FieldSchema(getSchemaName(this.getClass().getName()
          .toLowerCase(), input), DataType.LONG));
    } 
    catch (Exception e) {
      System.out.println("exception in TokenizeAndAggregate outputSchema: '" + e +
      "'; returning null schema.\n");
      return null;
      
    }
  }
  
  @Override
  public List<FuncSpec> getArgToFuncMapping() throws FrontendException {
    List<FuncSpec> funcList = new ArrayList<FuncSpec>();
    addToFunctionList(funcList, this.getClass().getName(), DataType.LONG);
    addToFunctionList(funcList, this.getClass().getName(), DataType.INTEGER);
    addToFunctionList(funcList, this.getClass().getName(), DataType.CHARARRAY);
    return funcList;
  }
  
  /**
   * Both fields get the same type, so each entry describes a same-typed pair.
   */
  static void addToFunctionList(List<FuncSpec> funcList, String className, byte type) {
    List<Schema.FieldSchema> fields = new ArrayList<Schema.FieldSchema>();
    fields.add(new Schema.FieldSchema(null, type));
    fields.add(new Schema.FieldSchema(null, type));
    funcList.add(new FuncSpec(className, new Schema(fields)));
  }
  
  
  private static enum AggFunctionEnum {
    SUM,
    AVG,
    MIN,
    MAX
    

  };
  
}
