/*
 * Re-decodes a single string field as UTF-8 from its bytes in the platform default charset; other
 * argument counts or null give null.
 */
package com.linkedin.dwh.udf.string;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

public class UTF8Filter extends EvalFunc<String> {	
	public String exec(Tuple tuple) throws IOException {
		if (tuple == null || tuple.size() == 0 || tuple.size() != 1) {
			return null;
		}

		String in = (String)tuple.get(0);
		if(in == null) {
			return null;
		}

		return new String(in.getBytes(), "UTF8");
	}
}
