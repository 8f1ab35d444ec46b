/*
 * A Pig filter function keeps a row when a yyyyMM month number lies within an inclusive
 * begin-to-end range. exec requires three non-null longs, checks the form of only the tested
 * value, and compares all three as plain numbers.
 */
package com.linkedin.bi.qbr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pig.FilterFunc;
import org.apache.pig.FuncSpec;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class WithinDate extends FilterFunc
{

	@Override
	public Boolean exec(Tuple tuple) throws IOException
	{
		if (tuple == null || tuple.size() == 0)
		{
			return false;
		}
		try
		{
			Object[] input = new Object[3];
			for (int i = 0; i < 3; i++)
			{
				input[i] = tuple.get(i);
				if (input[i] == null)
				{
					return false;
				}
			}
			long beginDate = (Long) input[0];
			long endDate = (Long) input[1];
			long testDate = (Long) input[2];

			// testDate must be a yyyyMM value
			if (testDate / 1000000 != 0)
			{
				// This rejects more than six digits: 20140501 / 1000000 = 20.
				throw new ExecException();
			}
			// The year part of 201405 is 201405 / 100 = 2014, which lies in the allowed 1900 to
			// 2099.
			if (testDate / 100 < 1900 || testDate / 100 > 2099)
			{
				throw new ExecException();
			}
			// The month part of 201405 is 201405 % 100 = 5, while 201413 throws.
			if (testDate % 100 < 1 || testDate % 100 > 12)
			{
				throw new ExecException();
			}
			// Begin and end are not checked, so they need the same yyyyMM form for numeric order
			// to mean month order.
			if (beginDate <= testDate && testDate <= endDate)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (ExecException e)
		{
			// A malformed month becomes an IOException rather than a false result.
			throw new IOException(e);
		}
	}

	@Override
	public List<FuncSpec> getArgToFuncMapping() throws FrontendException
	{
		// Here we just tell Pig the argument types of this UDF.
		List<Schema.FieldSchema> lsf = new ArrayList<Schema.FieldSchema>();
		lsf.add(new Schema.FieldSchema(null, DataType.LONG));
		lsf.add(new Schema.FieldSchema(null, DataType.LONG));
		lsf.add(new Schema.FieldSchema(null, DataType.LONG));
		List<FuncSpec> retVal = new ArrayList<FuncSpec>();
		retVal.add(new FuncSpec(this.getClass().getName(), new Schema(lsf)));
		return retVal;
	}
}
