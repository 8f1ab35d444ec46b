/*
 * Pig eval function that turns one profile-viewer disclosure value into a single letter:
 * DISCLOSE_ANONYMOUS gives A, DISCLOSE_FULL gives F and HIDE gives H.
 */
package com.linkedin.dwh.udf.isbtooracle;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;

/**
 * Converts profileviewerdisclosure data into different values
 */

public class DiscloseProfileViewer extends EvalFunc<String>
{
	@Override
	public String exec(Tuple input) throws IOException {
		String inValue;
		String returnInValue = null;

		// A null tuple or a null field yields null rather than an error, so missing settings stay
		// null in the output.
		if (input == null)
		{
			returnInValue = null;
		}
		else if (input.size() != 1)
			throw new IOException( "DiscloseProfileViewer requires one parameter");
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

			inValue = inValue.toUpperCase();

			if (inValue.equals("DISCLOSE_ANONYMOUS"))
			{
				returnInValue = "A";
			}

			if (inValue.equals("DISCLOSE_FULL"))
			{
				returnInValue = "F";
			}

			if (inValue.equals("HIDE"))
			{
				returnInValue = "H";
			}

			// Matching happens after upper-casing, so any casing of the three names is accepted;
			// every other string ends here with an IOException that carries the offending value.
			if ((!inValue.equals("DISCLOSE_ANONYMOUS")) && (!inValue.equals("DISCLOSE_FULL")) && (!inValue.equals("HIDE")) )
			{
				throw new IOException( "If the Incoming value is other than DISCLOSE_ANONYMOUS/DISCLOSE_FULL/HIDE/null, then an IO Exception is raised. The input value is" + inValue);
			}
		}
		return returnInValue;
	}
}
