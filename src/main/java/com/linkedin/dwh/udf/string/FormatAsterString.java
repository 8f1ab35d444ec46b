/*
 * Pig eval function that wraps a string in a delimiter taken from Constants.CTRL_Z_DELIMITER. NUL
 * characters and delimiter characters inside the value are replaced with spaces, so the wrapped
 * value cannot end early. A null tuple, an empty tuple or a null value returns two delimiters with
 * nothing between them. getArgToFuncMapping accepts one chararray, and outputSchema declares a
 * chararray result.
 */
package com.linkedin.dwh.udf.string;

import com.linkedin.helper.Constants;

import java.util.ArrayList;
import java.util.List;

import org.apache.pig.EvalFunc;
import org.apache.pig.FuncSpec;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

@SuppressWarnings("unchecked")
public class FormatAsterString extends EvalFunc<String>
{
	static String ctrlZ = Constants.CTRL_Z_DELIMITER;

	@Override
	public String exec(Tuple tuple)
	{
		try
		{
			if (tuple==null  ||  tuple.size()==0  || (tuple.get(0) == null))
			{
				return ctrlZ + ctrlZ;
			}
			Object obj = tuple.get(0);
			if (!(obj instanceof String)) throw new RuntimeException("input to function not String, is of class: "
					+ obj.getClass().getName());

			String input = (String) obj;
			StringBuilder sb = new StringBuilder();
      sb.append(ctrlZ);
      // The delimiter's characters go inside a regex character class, so each one is replaced on
      // its own. For this to hold, the delimiter must have no characters that are special inside
      // brackets. With the delimiter written Z, the input "a\0bZc" becomes "Za b cZ".
      sb.append(input.replaceAll("[\0" + ctrlZ + "]", " "));
      sb.append(ctrlZ);
			return sb.toString();
		}
		catch (ExecException e)
		{
			e.printStackTrace();
			// The stack trace is printed, and the RuntimeException that follows carries no message
			// or cause.
			throw new RuntimeException();
		}
	}

	public List<FuncSpec> getArgToFuncMapping() throws FrontendException
	{
		List<FuncSpec> retVal = new ArrayList<FuncSpec>();
		retVal.add(new FuncSpec(this.getClass().getName(),new Schema(
					new Schema.FieldSchema(null, DataType.CHARARRAY))));
		return retVal;
	}


	public Schema outputSchema(Schema input)
	{
		try
		{
			return new Schema(new Schema.FieldSchema(getSchemaName(this.getClass().getName().toLowerCase(), input),
					DataType.CHARARRAY));
		}
		catch (Exception e) {
			System.out.println("exception in Anonymize outputSchema: '" + e + "'; returning null schema.\n");
			return null;
		}
	}

  public static void main(String[] args){
    // A null tuple takes the early return, so this call yields two delimiters and the result is
    // discarded.
    new FormatAsterString().exec(null);
  }
}
