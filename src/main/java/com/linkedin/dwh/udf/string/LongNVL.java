/*
 * Returns the first argument as a Long, or the second argument when the first is null or can't be
 * converted to a Long; the declared long output schema types the result for Pig.
 */
package com.linkedin.dwh.udf.string;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class LongNVL extends EvalFunc<Long> {
  @Override
  public Long exec(Tuple input) throws IOException {
    if (input == null || input.size() != 2) {
      String msg = "NVL requires two parameters: Expression and default if it is null";
      throw new IOException(msg);
    }

    // Any conversion failure on the first argument is caught and treated like null, so either way
    // the default is returned.
    Long inValue;
    try {
      inValue = DataType.toLong(input.get(0));
    } catch (Exception e) {
      inValue = null;
    }

    Long defaultValue;
    // Unlike the first argument, a failed conversion here is fatal.
    try {
      defaultValue = DataType.toLong(input.get(1));
    } catch (Exception e) {
      throw new IOException("Cannot convert second parameter to long:" + input.get(1));
    }

    Long returnInValue = defaultValue;
    if (inValue != null) {
      returnInValue = inValue;
    }
    return returnInValue;
  }
  @Override
  public Schema outputSchema(Schema input) {
    try {
      return new Schema(new Schema.FieldSchema(getSchemaName(this.getClass().getName()
          .toLowerCase(), input), DataType.LONG));
    } catch (Exception e) {
      System.out.println("exception in NVL outputSchema: '" + e + "'; returning null schema.\n");
      return null;

    }
  }
}
