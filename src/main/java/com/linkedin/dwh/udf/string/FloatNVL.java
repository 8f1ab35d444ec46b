package com.linkedin.dwh.udf.string;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class FloatNVL extends EvalFunc<Float>
{

	public FloatNVL() {}

	/**
	 * Java level API
	 *
	 * @param input
	 *            expects a tuple with two fields: Expression and default if
	 *            expression is null. Expects two parameters: float expression
	 *            and float default
	 * @return output returns nvl(expression, default)
	 * @throws IOException
	 */

	@Override
	public Float exec(Tuple input) throws IOException {

		// Exactly two arguments are required: the expression and its default.
		if (input == null || input.size() != 2) {
			String msg = "NVL requires two parameters: Expression and default if it is null";
			throw new IOException(msg);
		}

		Float inValue;

		// A first argument that fails conversion counts as null, so ("x", 2.0) returns 2.0.
		try {inValue = DataType.toFloat(input.get(0));}
		catch(Exception e) { inValue = null;}

		Float defaultValue;
		// Unlike the expression, a default that cannot be converted is an error, not a fallback.
		try {defaultValue = DataType.toFloat(input.get(1));}
		catch(Exception e) {throw new IOException("Cannot convert second parameter to double");}

		// The default is returned unless the expression converted to a non-null value.
		Float returnInValue = defaultValue;
		if (inValue != null) returnInValue = inValue;

		return returnInValue;

	}

	/**
	 * Returns a schema with the float type of the output value
	 */
  @Override
	public Schema outputSchema(Schema input) {
		try {
			return new Schema(new Schema.FieldSchema(getSchemaName(this.getClass().getName().toLowerCase(), input), DataType.FLOAT));
		}
		catch (Exception e) {
			// On failure, no output schema is declared.
			System.out.println("exception in NVL outputSchema: '" + e + "'; returning null schema.\n");
			return null;
		}
	}
}
