package com.linkedin.dwh.udf.number;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Formatter;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;

/**
 * Formats a number as plain decimal text, never in exponent form.
 */
public class BigDecimalToString extends EvalFunc<String>
{
  /**
   * java level API
   * @param input expects a single numeric field as input.
   * @return the value formatted as a plain decimal string with its full scale
   * 
   */
  @Override
  public String exec(Tuple input) throws IOException
  {
    if (input == null || input.size() != 1 || input.get(0) == null)  {
      return null;
    }
    try
    {
    // Parses the value's toString, so a Double keeps the digits of its shortest decimal form.
    // Example: 499.9922436543972 gives scale 13.
    BigDecimal bg = new BigDecimal(input.get(0).toString());
    
    Formatter fmt = new Formatter();
    // Formatting to exactly the parsed scale keeps every digit. Example: 2.0899999999999998E-4 has
    // scale 20 and prints 0.00020899999999999998; 25.0 prints 25.0. A negative scale (1.0E7) prints
    // no decimals: 10000000.
    fmt.format("%." + Math.max(bg.scale(), 0) + "f", bg);
    return fmt.toString();
    
    } catch(NumberFormatException nfe) {
        // Text that is not a number is logged and yields null instead of failing the job.
        System.err.println("Failed to process input; error - " + nfe.getMessage());
        return null;
    } catch(Exception e) {
        throw new IOException("Caught exception processing input row ", e);
    }
  }

  public static void main(String [] args) throws IOException
  {
    BigDecimalToString bigDecimalToString = new BigDecimalToString();
        
    TupleFactory tupleFactory = TupleFactory.getInstance();
    Tuple tuple = tupleFactory.newTuple(2);
    
    tuple.set(0, new Double(499.9922436543972));
    System.out.println(bigDecimalToString.exec(tuple));
    
    tuple = tupleFactory.newTuple(2);
    tuple.set(0, null);
    System.out.println(bigDecimalToString.exec(tuple));

    tuple = tupleFactory.newTuple(2);
    tuple.set(0, new Double(25));
    System.out.println(bigDecimalToString.exec(tuple));

    tuple = tupleFactory.newTuple(2);
    tuple.set(0, new Double(0.0));
    System.out.println(bigDecimalToString.exec(tuple));

    tuple = tupleFactory.newTuple(2);
    tuple.set(0, new Double(0.00020899999999999998));
    System.out.println(bigDecimalToString.exec(tuple));

  }  

}
