/*
 * Turns a single Pig map argument into a bag holding one two-field tuple per entry, key first and
 * value second. exec checks the argument count and type, returns null for a null map, and walks
 * the key set to build the bag. outputSchema names the bag after the input field's alias.
 */
package com.linkedin.dwh.udf.mapp;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.schema.Schema;
import org.apache.pig.impl.util.Utils;

/**
 * <li> Input: map(k,v)
 * <li> Output: bag {(k1, v1), (k2, v2),..., (kn,vn)}
 */
public class EXPLODE_MAP extends EvalFunc<DataBag> {
	private static final BagFactory bagFactory = BagFactory.getInstance();
	private static final TupleFactory tupleFactory = TupleFactory.getInstance();

	public DataBag exec(Tuple input) throws IOException {
		if (input == null) return null;

		if (input.size() != 1) {
			throw new IOException("EXPLODE_MAP(c1): Incorrect number of inputs, should be 1, is: " + input.size());
		}

		// We do not expect a NULL value
		if (input.get(0) == null || input.getType(0) == DataType.NULL) {
			return null;
		}

		if (input.getType(0) != DataType.MAP) {
			throw new IOException("EXPLODE_MAP(c1): Incorrect argument type, should be of map, is: " + DataType.findTypeName(input.getType(0)));
		}

		@SuppressWarnings("unchecked")
		Map<Object, Object> val = (Map<Object, Object>) input.get(0);

		Set<Object> keys = val.keySet();
		DataBag outputBag = bagFactory.newDefaultBag();

		// Each key is looked up again with get. Tuples follow the map's key-set iteration order,
		// so {a:1, b:2} gives the two tuples (a,1) and (b,2) in either order.
		for (Object k: keys) {
			Tuple t = tupleFactory.newTuple(2);
			t.set(0, k);
			t.set(1, val.get(k));
			outputBag.add(t);
		}

		return outputBag;
	}

	public Schema outputSchema(Schema input) {
		try {
			// The bag takes the input field's alias as its name. If reading field 0 or parsing the
			// schema text fails, the message is printed and a null schema is returned.
			String fieldName = input.getField(0).alias;
			return Utils.getSchemaFromString(fieldName +
						":bag{t:tuple(key:chararray, value: bytearray)}");
		} catch (Exception e) {
			System.out.println("exception in EXPLORE_MAP outputSchema: '"
						+ e + "'; returning null schema.\n");
			return null;
		}
	}	
}
