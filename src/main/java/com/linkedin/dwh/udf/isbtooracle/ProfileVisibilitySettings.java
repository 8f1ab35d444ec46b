/*
 * Pig eval function that reads one map of profile section names to visibility levels and sums a
 * power-of-two weight for each section whose level is exactly PUBLIC, giving an integer bit mask.
 * A null tuple or a null map yields 0, and a tuple without exactly one field throws an
 * IOException.
 */
package com.linkedin.dwh.udf.isbtooracle;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;

/**
 * Converts profile bag settings into different bitwise properties
 */

public class ProfileVisibilitySettings extends EvalFunc<Integer> {

	@Override
	public Integer exec(Tuple input) throws IOException {

		int total = 0;

		if (input == null)
		{
			total = 0;
		}
		else if (input.size() != 1){

			throw new IOException("ProfileVisibilitySettings requires one parameter");
		}

		else if (input.get(0) == null)
		{
			total = 0;
		}
		else {
			Map<String, Object> inputMap = DataType.toMap(input.get(0));

			Iterator<Entry<String, Object>> iter = inputMap.entrySet().iterator();

			while (iter.hasNext()) {

				Entry<String, Object> entry = iter.next();

				// Only a value equal to the String PUBLIC counts: the test is case-sensitive,
				// non-String values never match, and keys not listed below are ignored without
				// error.
				if ("PUBLIC".equals(entry.getValue())) {
					// BASIC adds nothing, so it never changes the total. Example: HEADLINE and
					// PICTURE set to PUBLIC with SUMMARY set to HIDDEN gives 1 + 32768 = 32769.
					if (entry.getKey().equals("BASIC")){
						total = total + 0;
					}
					if (entry.getKey().equals("HEADLINE")){
						total = total + 1;
					}
					if (entry.getKey().equals("CURRENT_POSITIONS_DETAILS")){
						total = total + 2;
					}
					if (entry.getKey().equals("PAST_POSITIONS_DETAILS")){
						total = total + 4;
					}
					if (entry.getKey().equals("EDUCATIONS_DETAILS")){
						total = total + 8;
					}
					if (entry.getKey().equals("GROUPS")){
						total = total + 16;
					}		
					if (entry.getKey().equals("INTERESTED_IN")){
						total = total + 32;
					}
					if (entry.getKey().equals("SUMMARY")){
						total = total + 64;
					}
					if (entry.getKey().equals("SPECIALTIES")){
						total = total + 128;
					}
					if (entry.getKey().equals("CURRENT_POSITIONS")){
						total = total + 512;
					}

					if (entry.getKey().equals("PAST_POSITIONS")){
						total = total + 1024;
					}

					if (entry.getKey().equals("EDUCATIONS")){
						total = total + 2048;
					}

					if (entry.getKey().equals("INTERESTS")){
						total = total + 4096;
					}

					if (entry.getKey().equals("WEBSITES")){
						total = total + 16384;
					}

					if (entry.getKey().equals("PICTURE")){
						total = total + 32768;	  
					}

				}
			}
		}
		return total;
	}
}
