/*
 * Pig eval function that maps one Boolean-like field to the letter E for true or X for false,
 * returning null when the tuple or its field is null.
 */
package com.linkedin.dwh.udf.isbtooracle;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;

/**
 * Converts Boolean values to E/X (used in Oracle)
 */

public class JobSeekerSetting extends EvalFunc<String>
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
			throw new IOException( "JobSeekerSetting requires one parameter");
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

			// Upper-casing means true, TRUE or True all map to E; any text besides the two Boolean
			// words raises an IOException below.
			inValue = inValue.toUpperCase();

			if (inValue.equals("TRUE"))
			{
				returnInValue = "E";
			}

			if (inValue.equals("FALSE"))
			{
				returnInValue = "X";
			}

			if ((!inValue.equals("TRUE")) && (!inValue.equals("FALSE")) )
			{
				throw new IOException( "If the Incoming value is other than TRUE/FALSE/NULL, then an IO Exception is raised. The input value is " + inValue);
			}
		}
		return returnInValue;
	}
}
