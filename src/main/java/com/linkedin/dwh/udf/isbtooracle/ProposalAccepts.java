/*
 * Pig eval function that turns a bag of accepted proposal types into one integer bit mask, adding
 * 1, 2, 4 and so on up to 128 for the eight known type names. Every field of every tuple in the
 * bag is checked; null fields are skipped and any unknown name throws an IOException. A null tuple
 * or a null bag gives 0.
 */
package com.linkedin.dwh.udf.isbtooracle;

import java.io.IOException;
import java.util.Iterator;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;

/**
 * Converts proposal accept settings into different bitwise properties
 */
public class ProposalAccepts extends EvalFunc<Integer>
{
	@Override
	public Integer exec(Tuple input) throws IOException {
		int total = 0;

		if (input == null)
		{
			total = 0;
		}

		else if (input.size() != 1)
		{
			throw new IOException("ProposalAccepts requires one parameter");
		}

		else if (input.get(0) == null)
		{
			total = 0;
		}

		else {
				// The argument must be a bag; any other type fails at this cast with a
				// ClassCastException.
				DataBag inValue = (DataBag) input.get(0);
		    	Iterator<Tuple> iter = inValue.iterator();
		    	Tuple t;
		    	while(iter.hasNext()){
		    		t = iter.next();
		    		for (Object field : t){
		    			// Names are compared case-sensitively with no upper-casing, so
		    			// career_opportunities is rejected, and JOB_INQURIES must arrive spelled
		    			// exactly as written here.
		    			String str = DataType.toString(field);
		    			if (str == null) continue;

		    			// Example: a bag holding CAREER_OPPORTUNITIES and BUSINESS_DEALS gives 1 +
		    			// 32 = 33; a repeated name is added again rather than OR-ed in.
		    			if (str.equals("CAREER_OPPORTUNITIES"))
		    			{
		    				total = total + 1;
		    			}

		    			if (str.equals("CONSULTING_OFFERS"))
		    			{
		    				total = total + 2;
		    			}

		    			if (str.equals("NEW_VENTURES"))
		    			{
		    				total = total + 4;
		    			}

		    			if (str.equals("JOB_INQURIES"))
		    			{
		    				total = total + 8;
		    			}

		    			if (str.equals("EXPERTISE_REQUESTS"))
		    			{
		    				total = total + 16;
		    			}

		    			if (str.equals("BUSINESS_DEALS"))
		    			{
		    				total = total + 32;
		    			}

		    			if (str.equals("PERSONAL_REFERENCE_REQUESTS"))
		    			{
		    				total = total + 64;
		    			}

		    			if (str.equals("REQUEST_TO_RECONNECT"))
		    			{
		    				total = total + 128;
		    			}


		    			if ((!str.equals("CAREER_OPPORTUNITIES")) && (!str.equals("CONSULTING_OFFERS")) && (!str.equals("NEW_VENTURES")) && (!str.equals("JOB_INQURIES")) && (!str.equals("EXPERTISE_REQUESTS")) && (!str.equals("BUSINESS_DEALS")) && (!str.equals("PERSONAL_REFERENCE_REQUESTS")) && (!str.equals("REQUEST_TO_RECONNECT")) )
		    			{
		    				throw new IOException("Values are other than CAREER_OPPORTUNITIES/CONSULTING_OFFERS/" +
		    						"NEW_VENTURES/JOB_INQURIES/EXPERTISE_REQUESTS/BUSINESS_DEALS/PERSONAL_REFERENCE_REQUESTS/REQUEST_TO_RECONNECT/NULL," +
		    						" then an IO Exception is raised.The input value is" + str);
		    			}

		    		}
		    	}
		}
		return total;
	}
}
