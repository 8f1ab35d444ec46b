package com.linkedin.dwh.udf.number;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;

public class Round extends EvalFunc<Double>
{
  /**
   * java level API
   * @param input expects the value to round and the number of decimals
   * @return output the value rounded half up to the given number of decimals
   * 
   */
  @Override
  public Double exec(Tuple input) throws IOException
  {
    // A null value, or fewer than two fields, returns null. A null decimals field instead ends in
    // an IOException below.
    if (input == null || input.size() < 2 || input.get(0) == null)  {
        return null;
    }
    
    try
    {
    // Built from the double's shortest text, so the value is rounded as written: 2.675 rounds to
    // 2.68 at two decimals.
    BigDecimal bd = BigDecimal.valueOf(DataType.toDouble(input.get(0)).doubleValue());
    // Negative decimals round to tens, hundreds and so on. Example: 1250 with -2 gives 1300.0.
    int decimals = DataType.toInteger(input.get(1));
     
    return bd.setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    
    } catch(Exception e) {
        // Non-numeric text is logged and yields null instead of failing the job. DataType wraps
        // its NumberFormatException in an ExecException.
        if (e.getCause() instanceof NumberFormatException) {
          System.err.println("Failed to process input; error - " + e.getCause().getMessage());
          return null;
        }
        throw new IOException("Caught exception processing input row ", e);
    }
  }

  public static void main(String [] args) throws IOException
  {
    Round round = new Round();
        
    TupleFactory tupleFactory = TupleFactory.getInstance();
    Tuple tuple = tupleFactory.newTuple(2);
    
    // 499.9922436543972 at 8 decimals prints 499.99224365, because the next digit is 4 and rounds
    // down.
    tuple.set(0, new Double(499.9922436543972));
    tuple.set(1, new Integer(8));
    System.out.println(round.exec(tuple));
    
    tuple = tupleFactory.newTuple(2);
    tuple.set(0, null);
    tuple.set(1, new Integer(8));
    System.out.println(round.exec(tuple));

    tuple = tupleFactory.newTuple(2);
    tuple.set(0, new Double(40));
    tuple.set(1, new Integer(8));
    System.out.println(round.exec(tuple));
  }  
  
}
