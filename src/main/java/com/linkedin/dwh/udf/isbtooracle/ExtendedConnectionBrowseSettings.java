/*
 * Pig eval function that folds a bag of extended connection browse settings into one integer bit
 * mask, where COMPANY_CONNECT adds 1 and USAGE_REPORTING adds 2. A null tuple or a null bag gives
 * 0.
 */
package com.linkedin.dwh.udf.isbtooracle;

import java.io.IOException;
import java.util.Iterator;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;

/**
 * Converts extended connection data into different bit wised values
 */

public class ExtendedConnectionBrowseSettings extends EvalFunc<Integer>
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
			throw new IOException("ExtendedConnectionBrowseSettings requires one parameter");
		}

		else if (input.get(0) == null)
		{
			total = 0;
		}

		else {
				// The argument must be a bag; any other type fails at this cast with a
				// ClassCastException rather than an IOException.
				DataBag inValue = (DataBag) input.get(0);
		    	Iterator<Tuple> iter = inValue.iterator();
		    	Tuple t;
		    	while(iter.hasNext()){
		    		t = iter.next();
		    		// Every field of every tuple is checked, and fields whose string form is null
		    		// are skipped. Comparison is case-sensitive, and a repeated value is added
		    		// again, so two COMPANY_CONNECT fields give 2.
		    		for (Object field : t){
		    			String str = DataType.toString(field);
		    			if (str == null) continue;

		    			if (str.equals("COMPANY_CONNECT"))
		    			{
		    				total = total + 1;
		    			}

		    			if (str.equals("USAGE_REPORTING"))
		    			{
		    				total = total + 2;
		    			}

		    			if ((!str.equals("COMPANY_CONNECT")) && (!str.equals("USAGE_REPORTING")))
		    			{
		    				throw new IOException("If the Incoming value is other than COMPANY_CONNECT/USAGE_REPORTING/NULL, then an IO Exception is raised."+ 
		    						"The input value is" + str);
		    			}
		    		}
		    	}
		}
		return total;
	}
}
