package com.linkedin.dwh.udf.number;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pig.EvalFunc;
import org.apache.pig.FuncSpec;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

/**
 * Returns the first argument, or the second when the first is null. Both are treated as Integers.
 */
public class CopyOfNullToInteger extends EvalFunc<Integer> {

  public CopyOfNullToInteger() {
  }

  /**
   * java level API
   * @param input A tuple that looks like (value, default_value)
   * @return the value, or the default value if the value is null
   */
  @Override
  public Integer exec(Tuple tuple) throws IOException {
    if (tuple == null || tuple.size() == 0)  {
      throw new RuntimeException();
    }
    Object obj = tuple.get(0);  
    // The second field is read only when the first is null.
    if (obj == null) {
      return (Integer)tuple.get(1);
    }

    // A non-null first field that is not an Integer throws ClassCastException.
    return (Integer)obj;
  }

  @Override
  public List<FuncSpec> getArgToFuncMapping() throws FrontendException {
    List<FuncSpec> retVal = new ArrayList<FuncSpec>();
    retVal.add(new FuncSpec(this.getClass().getName(), new Schema(Arrays.asList(new Schema.FieldSchema(null, DataType.INTEGER), new Schema.FieldSchema(null, DataType.INTEGER)))));
    return retVal;
  }
}
