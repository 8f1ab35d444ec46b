/*
 * Pig eval function that maps one network visibility value to a single-letter code: HIDDEN becomes
 * X, CONNECTIONS C, NETWORK N and PUBLIC E. A null tuple or null field returns null, while a tuple
 * without exactly one field, or an unknown value, throws an IOException.
 */
package com.linkedin.dwh.udf.isbtooracle;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;

/**
 * Return useful visibility levels based on input values
 */

public class NetworkVisibilitySetting extends EvalFunc<String>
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
			throw new IOException( "NetworkVisibilitySetting requires one parameter");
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

			// Input is upper-cased first, so public and PUBLIC both give E; the four checks
			// exclude each other, so at most one assigns the result.
			inValue = inValue.toUpperCase();

			if (inValue.equals("HIDDEN"))
			{
				returnInValue = "X";
			}

			if (inValue.equals("CONNECTIONS"))
			{
				returnInValue = "C";
			}

			if (inValue.equals("NETWORK"))
			{
				returnInValue = "N";
			}

			if (inValue.equals("PUBLIC"))
			{
				returnInValue = "E";
			}

			if ((!inValue.equals("HIDDEN")) && (!inValue.equals("CONNECTIONS")) && (!inValue.equals("NETWORK")) && (!inValue.equals("PUBLIC")) )
			{
				throw new IOException("If the Incoming value is other than HIDDEN/CONNECTIONS/NETWORK/PUBLIC/NULL, then an IO Exception is raised." 
						+"The input value is" + inValue);
			}
		}
		return returnInValue;
	}
}
