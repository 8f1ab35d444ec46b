/*
 * Pig eval function that wraps the second string argument in the first, so ("'", "abc") gives
 * "'abc'". exec returns the empty string for a null or empty tuple, or when either argument is
 * null. getArgToFuncMapping declares the two-chararray signature that Pig uses to pick this class.
 */
package com.linkedin.dwh.udf.string;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pig.EvalFunc;
import org.apache.pig.FuncSpec;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

	@SuppressWarnings("unchecked")
	public class EncloseString extends EvalFunc<String> { 

		@Override
		public String exec(Tuple tuple) throws IOException {
			try {
				if(tuple == null || tuple.size() == 0)
					return "";

				String[] input = new String[2];

				for(int i=0;i<2;i++)
				{
					// Each cast expects a chararray; any other type throws ClassCastException,
					// which the ExecException handler does not catch.
					input[i] = (String)tuple.get(i);

					if(input[i] == null){
						return "";
					}

				}

				return input[0] + input[1] + input[0]; //put the first string at the beginning and end of the second

			} catch (ExecException e) {
				throw new IOException(e);
			}

		}

		public List<FuncSpec> getArgToFuncMapping() throws FrontendException {
			List<FuncSpec> retVal = new ArrayList<FuncSpec>();
			// Maps two chararray arguments, the enclosing string and the enclosed one, to this class.
			retVal.add(new FuncSpec(this.getClass().getName(), new Schema(Arrays.asList(new Schema.FieldSchema(null,DataType.CHARARRAY), new Schema.FieldSchema(null,DataType.CHARARRAY)))));
			return retVal;
		}

	}
