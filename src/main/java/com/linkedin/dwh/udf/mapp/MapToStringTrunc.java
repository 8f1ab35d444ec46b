/*
 * Converts any non-null object to its toString text and cuts it to a given maximum length. It
 * returns an empty string when the object or length is missing or the length is not an Integer.
 */
package com.linkedin.dwh.udf.mapp;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

public class MapToStringTrunc extends EvalFunc<String>{
	@Override
	public String exec(Tuple input) throws IOException {
    	if(input == null || input.size() != 2)
        	throw new RuntimeException("Error: Invalid number of arguments. Usage: com.linkedin.UDF.ToStringConcat(object, 1024)");

    	Object obj = input.get(0);
    	if (obj == null) {
      		return "";
    	}

        Object maxLenObj = input.get(1);
        if (maxLenObj == null) {
            return "";
        } else if (!maxLenObj.getClass().isAssignableFrom(Integer.class)) {
            return "";
        }

        // For example, text "abcdef" with maxLength 3 gives "abc", and a negative maxLength makes
        // substring throw.
        String s = obj.toString();
        int maxLength = ((Integer)maxLenObj).intValue();
        if ( s.length() > maxLength) {
            return obj.toString().substring(0, maxLength);
        } else {
            return obj.toString();
        }
    }
}
