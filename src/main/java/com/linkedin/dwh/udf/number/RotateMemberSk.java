package com.linkedin.dwh.udf.number;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pig.EvalFunc;
import org.apache.pig.FuncSpec;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

/*
 * in case of missing members, or members without valid member_ids, we enforce
 * a negative member_sk
 */
public class RotateMemberSk extends EvalFunc<Long> {

  /**
   * java level API
   * @param input expects a single member sk that is positive/negative number
   * @return output the member sk if positive, otherwise a negative random number
   * 
   */
  @Override
  public Long exec(Tuple tuple) throws IOException
  {
    if ( tuple == null || tuple.size() == 0 )
    {
      throw new RuntimeException("please enter a valid member_sk");
    }
        
    if (tuple.get(0) == null)  {
      // floor(r * -10000) lies in -10000..0, and subtracting 1 gives -10001..-1. The result is
      // always negative; r = 0 gives -1.
      return (long)(Math.floor(Math.random() * (-10000d)) - 1);
    } else {
        Object temp = tuple.get(0);
        long member_sk = 0;
        // An Integer is widened to long. Any other type that is not a Long throws
        // ClassCastException.
        if(temp instanceof Integer)
            member_sk = ((Integer)temp).longValue();
        else
            member_sk = (Long)temp;
            // Zero counts as missing and is replaced by a random negative value too.
            if(member_sk > 0) {
                return member_sk;
            } else {
                return (long)(Math.floor(Math.random() * (-10000d)) - 1);
            }
    }
  }

  @Override
  public List<FuncSpec> getArgToFuncMapping() throws FrontendException {
    List<FuncSpec> retVal = new ArrayList<FuncSpec>();
    retVal.add(new FuncSpec(this.getClass().getName(), new Schema(new Schema.FieldSchema(null, DataType.LONG))));  
    return retVal;
  }

}
