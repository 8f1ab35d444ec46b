/*
 * Splits a string into tokens and returns the lexically smallest or largest token, picked by a
 * second argument of min or max in any case. Blank input gives null, and any other function name
 * throws IllegalArgumentException.
 */
package com.linkedin.dwh.udf.merlin;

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

public class TokenizeAndAggregate extends EvalFunc<String>
{
  private enum AggFunctionEnum {MIN, MAX}

  @Override
  public String exec(Tuple input) throws IOException {
    String inValue;
    if (input == null || input.size() != 2)
      throw new IOException ("Need 2 inputs to the function");

    try{
      inValue = DataType.toString(input.get(0));
    }catch(Exception e){
      throw new IOException("Cannot convert first argument to string");
    }

    // Whitespace-only input also returns null, but input made only of delimiters, such as "()",
    // returns an empty string instead.
    if(StringUtils.isBlank(inValue)){
      return null;
    }

    String aggFunction;
    AggFunctionEnum aggEnum;
    try {
      aggFunction = DataType.toString(input.get(1));
    }catch(Exception e){
      throw new IOException("Cannot convert second argument to string");
    }

    try{
      aggEnum = AggFunctionEnum.valueOf(aggFunction.toUpperCase());
    }catch(IllegalArgumentException iae){
      throw new IllegalArgumentException("Only min,max functions allowed on a string");
    }

    // Splits on space, double quote, comma, parentheses and asterisk, and drops them: "(b, a, c)"
    // yields b, a and c.
    StringTokenizer tok = new StringTokenizer(inValue," \",()*",false);
    String output = new String();
    String val = new String();

    while(tok.hasMoreTokens()){
      val = StringUtils.trim(tok.nextToken());

      // Seeds output with the first token; comparing that token with itself below leaves it
      // unchanged.
      if(StringUtils.isBlank(output)){
        output = val;
      }

      if(StringUtils.isNotBlank(val)) {
        switch (aggEnum) {
          case MAX:
            // String.compareTo orders by character code, not numeric value: for tokens 9 and 10,
            // MAX returns 9 because '9' sorts after '1'.
            output = (output.compareTo(val) <= 0) ? val : output;
            break;
          case MIN:
            output = (output.compareTo(val) <= 0) ? output : val;
            break;
        }
      }
    }

    return output;
  }

  public Schema outputSchema(Schema input) {
    try {
      // The output field is named from the lowercased class name.
      return new Schema( new Schema.FieldSchema ( getSchemaName(this.getClass().getName().toLowerCase(), input), DataType.CHARARRAY ) );
    } catch (Exception e){
      System.out.println("exception in TokenizeAndAggregate outputSchema: '" + e + "'; returning null schema.\n");
    }

    return null;
  }

  @Override
  public List<FuncSpec> getArgToFuncMapping() throws FrontendException
  {
    List<FuncSpec> funcList = new ArrayList<FuncSpec>();
    // Declares a single signature of two chararrays, so Pig casts both arguments to chararray.
    addToFunctionList(funcList, this.getClass().getName(),  DataType.CHARARRAY);
    return funcList;
  }

  static void addToFunctionList(List<FuncSpec> funcList, String className, byte type)
  {
    List<Schema.FieldSchema> fields = new ArrayList<Schema.FieldSchema>() ;
    fields.add(new Schema.FieldSchema(null, type));
    fields.add(new Schema.FieldSchema(null, type));
    funcList.add(new FuncSpec(className, new Schema(fields)));
  }
}
