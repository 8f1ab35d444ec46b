/*
 * Picks between an expression and a fallback in Pig: exec turns both arguments into strings and
 * returns the first unless it is null or empty. getArgToFuncMapping lets Pig route calls by
 * argument type to this class or to typed variants. Each entry is a pair of same-typed arguments
 * built by addToFunctionList, so bytearray and chararray pairs stay here while numeric pairs go to
 * classes named for their type.
 */
package com.linkedin.dwh.udf.string;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pig.EvalFunc;
import org.apache.pig.FuncSpec;
import org.apache.pig.data.DataType;
import org.apache.pig.data.DefaultTuple;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class NVL extends EvalFunc<String> {
  @Override
  public String exec(Tuple input) throws IOException {
    if (input == null || input.size() != 2) {
      String msg = "NVL requires two parameters: Expression and default if it is null";
      throw new IOException(msg);
    }

    String inValue;
    try {
      inValue = DataType.toString(input.get(0));
    } catch (Exception e) {
      throw new IOException("Cannot convert first argument to string");
    }

    String defaultValue;
    try {
      defaultValue = DataType.toString(input.get(1));
    } catch (Exception e) {
      throw new IOException("Cannot convert second argument to string");
    }

    String returnInValue = defaultValue;
    // An empty string counts as missing, so ("", "x") returns "x"; numbers become their decimal
    // text first, so (0, "x") returns "0".
    if (inValue != null && inValue.length() != 0) {
      returnInValue = inValue;
    }
    return returnInValue;
  }

  @Override
  public Schema outputSchema(Schema input) {
    try {
      return new Schema(new Schema.FieldSchema(getSchemaName(this.getClass().getName()
          .toLowerCase(), input), DataType.CHARARRAY));
    } catch (Exception e) {
      System.out.println("exception in NVL outputSchema: '" + e + "'; returning null schema.\n");
      return null;

    }
  }

  @Override
  public List<FuncSpec> getArgToFuncMapping() throws FrontendException {
    List<FuncSpec> funcList = new ArrayList<FuncSpec>();

    // The listed types decide which class Pig binds; the numeric entries point at classes named
    // for their type instead of this one.
    addToFunctionList(funcList, this.getClass().getName(), DataType.BYTEARRAY);
    addToFunctionList(funcList, this.getClass().getName(), DataType.CHARARRAY);
    addToFunctionList(funcList, LongNVL.class.getName(), DataType.LONG);
    addToFunctionList(funcList, IntNVL.class.getName(), DataType.INTEGER);
    addToFunctionList(funcList, DoubleNVL.class.getName(), DataType.DOUBLE);
    addToFunctionList(funcList, FloatNVL.class.getName(), DataType.FLOAT);

    return funcList;
  }

  /**
   * Builds a two-field schema whose unnamed fields both have the given type, and pairs it with the
   * class name.
   */
  static void addToFunctionList(List<FuncSpec> funcList, String className, byte type) {
    List<Schema.FieldSchema> fields = new ArrayList<Schema.FieldSchema>();
    fields.add(new Schema.FieldSchema(null, type));
    fields.add(new Schema.FieldSchema(null, type));
    funcList.add(new FuncSpec(className, new Schema(fields)));
  }

  /**
   * Prints three sample calls: (1, "") gives "1", (null, "") gives the empty default, and
   * (1234567899L, 1) gives "1234567899".
   */
  public static void main(String[] args) throws IOException {
    NVL nvl = new NVL();
    Tuple input = new DefaultTuple();
    input.append(1);
    input.append("");
    System.out.println(nvl.exec(input));
    input = new DefaultTuple();
    input.append(null);
    input.append("");
    System.out.println(nvl.exec(input));
    input = new DefaultTuple();
    input.append(1234567899L);
    input.append(1);
    System.out.println(nvl.exec(input));
  }
}
