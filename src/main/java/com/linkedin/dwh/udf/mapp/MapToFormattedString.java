/*
 * Serialises a map to a JSON object string with Jackson and truncates it to a maximum length. Each
 * map value must be a tuple, and every non-null field is put under the entry's key, so the last
 * non-null field wins. Null values and all-null tuples leave the key out. A null map, or a missing
 * or non-Integer length, gives an empty string.
 */
package com.linkedin.dwh.udf.mapp;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

/**
 * returns a String from a Map
 * NULL values in the map will get lost in this conversion
 * nested maps within the map are not handled
 */
public class MapToFormattedString extends EvalFunc<String>{

    @Override
    public String exec(Tuple input) throws IOException {
    if(input == null || input.size() != 2) {
        throw new RuntimeException("Error: Invalid number of arguments. Usage: com.linkedin.UDF.MapToFormattedString(Map, maxLength)");
    }

    Object obj = input.get(0);
    if (obj == null) {
        return "";
    } else if(!(obj instanceof Map)) {
        throw new RuntimeException (" Error: Invalid input type. Map is the required input type");
    }

        Object maxLenObj = input.get(1);
        if (maxLenObj == null) {
            return "";
        } else if (!maxLenObj.getClass().isAssignableFrom(Integer.class)) {
            return "";
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> keyValueMap = (Map<String, Object>) obj;
        Map<String, Object> mapCopy = new HashMap<String, Object>();

        for(Map.Entry<String, Object> entry: keyValueMap.entrySet())
        {
            if(entry.getValue() instanceof Map)
                throw new RuntimeException ("Error: Nested maps are not supported by this UDF currently");
            else if (entry.getValue() == null)
                continue;

            // Any value that is neither a map nor null is cast to Tuple, so a plain scalar value
            // makes this cast throw.
            Tuple t = (Tuple)entry.getValue();
            List<Object> allTypes = t.getAll();

            // For a value tuple (null, 5, x), the key ends up mapped to x.
            for (Object s: allTypes) {
                if (s == null)
                    continue;

                mapCopy.put(entry.getKey(), s);
            }
        }

        ObjectMapper mapper = new ObjectMapper();
        ObjectWriter writer = mapper.typedWriter(Map.class);

        // Writing from the HashMap copy means the JSON key order follows hash order rather than
        // the input map's order.
        String formattedStr = writer.writeValueAsString(mapCopy);

        int maxLength = ((Integer)maxLenObj).intValue();
        if (formattedStr.length() > maxLength) {
            return formattedStr.substring(0, maxLength);
        } else {
            return formattedStr;
        }
    }
}
