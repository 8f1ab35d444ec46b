/*
 * Returns a pseudo-random long between two bounds taken from the input tuple, both inclusive.
 */
package com.linkedin.dwh.udf.number;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pig.EvalFunc;
import org.apache.pig.FuncSpec;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

/**
 * Function returns a random long between two bounds
 * 
 *
 */
public class Random extends EvalFunc<Long>
{

  /**
   * java level API
   * @param input expects two fields: min and max
   * @return output a random number between min and max, inclusive
   * 
   */
  @Override
  public Long exec(Tuple tuple) throws IOException
  {
    // Exactly two fields are required; any other count throws rather than returning null.
    if ( tuple == null || tuple.size() != 2 )
    {
      throw new RuntimeException("please enter a valid number of attributes");
    }
        
    long min = DataType.toLong(tuple.get(0));
    long max = DataType.toLong(tuple.get(1));
    
    // Math.random is in [0, 1), so scaling by the count of values, max - min + 1, and truncating
    // gives an offset from 0 to max - min. Example: min 1, max 3 and random 0.9 give 2.7, offset
    // 2, result 3.
    return min + (long)(Math.random() * ((max - min) + 1));
    
  }
  

  @Override
  public List<FuncSpec> getArgToFuncMapping() throws FrontendException {
    List<FuncSpec> retVal = new ArrayList<FuncSpec>();
    // Declares a single long,long signature, so Pig casts both arguments to long before exec.
    retVal.add(new FuncSpec(this.getClass().getName(), new Schema(Arrays.asList(new Schema.FieldSchema(null, DataType.LONG), new Schema.FieldSchema(null, DataType.LONG)))));  
    return retVal;
  }

  
  public static void main(String [] args) throws IOException
  {
    Random random = new Random();
        
    TupleFactory tupleFactory = TupleFactory.getInstance();
    Tuple tuple = tupleFactory.newTuple(2);
    
    tuple.set(0, -10000000000L);
    tuple.set(1, -99999999999L);

    System.out.println(random.exec(tuple));
  }  
  
}
