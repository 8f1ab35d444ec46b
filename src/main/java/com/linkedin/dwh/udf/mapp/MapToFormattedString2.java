package com.linkedin.dwh.udf.mapp;

import java.io.IOException;
import java.util.Map;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

/**
 * A more generic way of constructing a String from a Map (than that in MapToFormattedString)
 * In MapToformattedString, the serialization format was fixed. Here the key-value and entry
 * delimiters are given as arguments. Non-String value in the map will be converted
 * to String using toString() method.
 */
public class MapToFormattedString2 extends EvalFunc<String>{
	@Override
	public String exec(Tuple input) throws IOException {
		/**
		 * arguments:
		 *   1. input map <br>
		 *   2. max length <br>
		 *   3. map key-value delimiters <br>
		 *   4. entry delimiter
		 */
		if(input == null || input.size() != 4)
			throw new RuntimeException("Error: Invalid number of arguments. Usage: com.linkedin.UDF.MapToFormattedString(Map, maxLength, mapDelimiter, char entryDelimiter)");

		// All four arguments must be non-null. A null anywhere throws before any type check.
		for (int i=0; i<4; i++) {
			Object obj = input.get(i);
			if (obj == null) {
				throw new RuntimeException (" Error: NULL for input parameter-" + (i+1));
			}
		}

		if(!(input.get(0) instanceof Map)) {
			throw new RuntimeException (" Error: Invalid data type for input-1. Map expected; Got " + input.get(0).getClass().toString());
		}

		if (!(input.get(1) instanceof Integer)) {
			throw new RuntimeException (" Error: Invalid data type for input-2; Integer expected; Got " + input.get(1).getClass().toString());
		}

		if (!(input.get(2) instanceof String)) {
			throw new RuntimeException (" Error: Invalid data type for input-3; String expected; Got " + input.get(2).getClass().toString());
		}

		if (!(input.get(3) instanceof String)) {
			throw new RuntimeException (" Error: Invalid data type for input-4; String expected; Got " + input.get(3).getClass().toString());
		}		

		@SuppressWarnings("unchecked")
		Map<String, Object> keyValueMap = (Map<String, Object>) input.get(0);
		Integer maxLength = (Integer) input.get(1);		
		String mapDelimiter = (String) input.get(2);		
		String entryDelimiter = (String) input.get(3);
		StringBuffer buf = new StringBuffer();
		for(Map.Entry<String, Object> entry: keyValueMap.entrySet())
		{
			// Null values are skipped entirely, and no delimiter is written for them.
			if(entry.getValue() instanceof Map)
				throw new RuntimeException ("Error: Nested maps are not supported by this UDF currently");
			else if (entry.getValue() == null)
				continue;
			
			// The entry delimiter is appended before the length check. Output stopped by the limit
			// therefore ends with a trailing delimiter, when it fits within maxLength.
			if (buf.length() > 0) {
				if (buf.length() + entryDelimiter.length() > maxLength) {
					break;
				}
				buf.append(entryDelimiter);
			}
				
			// The check counts the key-value delimiter too. For example, with buf "a=1," (4), key
			// "b", value "22" and maxLength 7, 4+1+1+2 > 7 stops here. Entries follow map
			// iteration order.
			if (buf.length() + entry.getKey().length() + mapDelimiter.length() + entry.getValue().toString().length() > maxLength) {
				break;
			}
				
			buf.append(entry.getKey())
				.append(mapDelimiter)
				.append(entry.getValue());			
		}
		return buf.toString();
	}
}
