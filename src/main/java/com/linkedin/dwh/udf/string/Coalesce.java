package com.linkedin.dwh.udf.string;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema;

@SuppressWarnings("unchecked")
public class Coalesce extends EvalFunc<String> {
	public Coalesce() {
	}

	/**
	 * Java level API
	 * 
	 * @param input
	 *            expects a tuple of any number of fields; returns the first
	 *            non null field as a string, or null if there is none
	 * @throws IOException
	 */

	@Override
	public String exec(Tuple input) throws IOException {

		try {
			// An empty tuple yields null.
			if (input.size() == 0)
				return null;

			// The loop stops at the first non-null field. If all fields are null, the result is
			// null.
			String output = null;

			/*
			 * Get output from first non null entry
			 */

			for (int i = 0; (output == null) && (i < input.size()); i++) {
				// The value is returned as text, so (null, 5, "x") gives "5".
				if (input.get(i) != null)
					output = input.get(i).toString();
			}

			return output;

		} catch (Exception e) {
			// Any failure, including a failing toString, is rethrown with the input tuple in the
			// message.
			String msg = "Problem while calculating Coalesce" + input;
			throw new ExecException(msg + "-" + e.getMessage());
		}

	}

	public Schema outputSchema(Schema input) {
		return new Schema(new Schema.FieldSchema(getSchemaName(this.getClass().getName().toLowerCase(), input),
				DataType.CHARARRAY));
	}
}
