/*
 * Pig eval function that maps a single Boolean-like field to the one-letter code Y or N. A null
 * tuple or a null field passes through as null, and anything else is rejected with an IOException.
 */
package com.linkedin.dwh.udf.isbtooracle;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;

/**
 * Converts Boolean values to Y/N
 */
public class BooleanToYN extends EvalFunc<String>
{
  @Override
  public String exec(Tuple input) throws IOException {
  String inValue;
  String returnInValue = null;

  if (input == null)
  {
    returnInValue = null;
  }
  else if (input.size() != 1)
  {
    throw new IOException( "BooleanToYN requires one parameter: Boolean column to be converted to Y/N");
  }
  else if (input.get(0) == null)
  {
    returnInValue = null;
  }
  else {
      try
       {
        inValue = DataType.toString(input.get(0));
       }
      catch (Exception e)
      {
        throw new IOException( "Cannot convert input argument to string" );
      }

      // Upper-casing lets true, True and TRUE all match, so a Boolean false that DataType.toString
      // renders as text still gives N.
      inValue = inValue.toUpperCase();

      if (inValue.equals("TRUE"))
      {
        returnInValue = "Y";
      }

      if (inValue.equals("FALSE"))
      {
    	  returnInValue = "N";
      }

      if ((!inValue.equals("TRUE")) && (!inValue.equals("FALSE")) )
      {
        throw new IOException( "If the Incoming value is other than TRUE/FALSE/NULL, then an IO Exception is raised. The input value is " + inValue);
      }
  }
  return returnInValue;
}
}
