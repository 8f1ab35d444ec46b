package com.linkedin.dwh.udf.mapp;

import java.io.IOException;
import java.util.Map;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema;

/**
 * Builds a map from the input tuple. The first element in the tuple is the existing map.
 * The other elements of the tuple are key-value-pairs
 * Example: AddToMap(map,"a","b") means map.put("a","b")
 * Example: AddToMap(map,"z",null,"c",5) means map.put("z",null); map.put("c",5)
 * tuple size must be odd
 */
public class AddToMap extends EvalFunc<Map<Object, Object>> {
	/**
	 * function exec()
	 * @param input
	 * @return the map in the first element with the given key-value pairs added
	 */
	public Map<Object, Object> exec(Tuple input) throws IOException {
		if (input == null) return null;

		// An odd size leaves the map in slot 0 and a value for every key. For example, size 5 is
		// the map plus two key-value pairs.
		if (input.size() % 2 != 1) {
			throw new IOException("EXPLODE_MAP(c1, ...): Incorrect number of inputs, should be odd number for key value pair, is: " + input.size());
		}

		// We do not expect a NULL value
		if (input.get(0) == null || input.getType(0) == DataType.NULL) {
			return null;
		}		
		
		if (input.getType(0) != DataType.MAP) {
			throw new IOException("EXPLODE_MAP(c1): Incorrect argument type, first element should be of map, is: " + DataType.findTypeName(input.getType(0)));
		}
		
		@SuppressWarnings("unchecked")
		Map<Object, Object> val = (Map<Object, Object>) input.get(0);

		// Index i is a key and i+1 is its value. The odd-size check above keeps i+1 within range.
		for (int i=1; i<input.size(); i+=2) {
			Object key = input.get(i);
			Object value = input.get(i + 1);			
				// Null keys are skipped and their values are dropped. A null value under a
				// non-null key is still stored.
				if (key != null) {
					if (!(key instanceof String)) {
						throw new IOException("Key for Pig map is not string, is of type " + key.getClass().getName());
					}
					// The map taken from the input tuple is changed in place and returned itself.
					val.put(key, value);
				}
		}
		
		return val;
	}

	public Schema outputSchema(Schema input) {
		return new Schema(new Schema.FieldSchema(null, DataType.MAP));
	}
}
