package com.linkedin.dwh.udf.mapp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema;

/**
 * Maps a filter name plus a flag, "CURR" or "PAST", to "Y" or "N". Unknown names give "N".
 */
public class SearchCurrentPastMapping extends EvalFunc<String> {
	private static final String CURRENT = "CURR";
	private static final String PAST = "PAST";	
	private Map<String, Object> mappings = null;
	
	private static final String PAST_ONLY="PAST_ONLY";
	private static final String CURRENT_ONLY="CURRENT_ONLY";
	private static final String CURRENT_OR_PAST="CURRENT_OR_PAST";
	private static final String PAST_NOT_CURRENT="PAST_NOT_CURRENT";	

	public SearchCurrentPastMapping() {
		mappings = new HashMap<String, Object>();
		HashMap<String, String> map = new HashMap<String, String>();		
		map.put(PAST, "Y");
		map.put(CURRENT, "N");
		mappings.put(PAST_ONLY, map);
		
		map = new HashMap<String, String>();		
		map.put(PAST, "N");
		map.put(CURRENT, "Y");
		mappings.put(CURRENT_ONLY, map);
		
		map = new HashMap<String, String>();		
		map.put(PAST, "Y");
		map.put(CURRENT, "Y");
		mappings.put(CURRENT_OR_PAST, map);
		
		// PAST_NOT_CURRENT gets the same Y/N pair as PAST_ONLY.
		map = new HashMap<String, String>();		
		map.put(PAST, "Y");
		map.put(CURRENT, "N");
		mappings.put(PAST_NOT_CURRENT, map);		
	}

	/**
	 * A null tuple gives "N". The type check below rejects an argument that is neither null nor a
	 * chararray.
	 */
	@Override
	public String exec(Tuple input) throws IOException {

		//To check for empty or null data
		if (input == null){
			return "N";
		}

		//The input tuple must be size of two (the input value and the flag).
		if (input.size() != 2) {
			throw new IOException("SearchCurrentPastMapping has got incorrect numbr of arguments");
		}

		//Check for Types
		if ((input.getType(0) != DataType.CHARARRAY && input.get(0) != null) || (input.getType(1) != DataType.CHARARRAY && input.get(1) != null))
		{throw new IOException("SearchCurrentPastMapping has got incorrect types of arguments"); }

		String returnValue = "N";
		String inputValue = (String)input.get(0); //Get the input
		String flag = (String)input.get(1); //Get the flag

		//Check for null/empty
		if (inputValue == null || inputValue.isEmpty()){
			// A null or empty value returns "N" before the flag is examined, so an invalid flag is
			// not reported then.
			return "N";
		}

		//Check if the flag is valid
		if (!CURRENT.equals(flag) && !PAST.equals(flag)) {
			// The flag must be exactly "CURR" or "PAST", and the comparison is case-sensitive; a null
			// flag is wrong too.
			throw new IOException("SearchCurrentPastMapping wrong flag arguments");			
		}

		// Any other input value falls through to the default "N".
		if (inputValue.equals(PAST_ONLY) || inputValue.equals(CURRENT_ONLY) ||
				inputValue.equals(CURRENT_OR_PAST) || inputValue.equals(PAST_NOT_CURRENT)) {
			Map<String, String> reqMap = (Map<String, String>)mappings.get(inputValue);
			returnValue = reqMap.get(flag);
		}
		return returnValue;
	}

	public Schema outputSchema(Schema input) {
		try {
			// The output field name comes from the lowercased class name and the input schema. Any
			// exception yields a null schema.
			return new Schema(new Schema.FieldSchema(getSchemaName(this.getClass().getName().toLowerCase(), input), DataType.CHARARRAY));
		}catch (Exception e){
			System.out.println("exception in SearchCurrentPastMapping outputSchema: '"
						+ e + "'; returning null schema.\n");
			return null;
		}
	}

}
