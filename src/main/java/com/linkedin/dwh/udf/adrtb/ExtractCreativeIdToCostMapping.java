package com.linkedin.dwh.udf.adrtb;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DefaultTuple;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.schema.Schema;
import org.apache.pig.impl.util.Utils;

/**
 * Turns a "id:cost;id:cost" string into a bag of (creative id, cost) tuples.
 */
public class ExtractCreativeIdToCostMapping extends EvalFunc<DataBag>
{
	BagFactory bagFactory = BagFactory.getInstance(); 
	TupleFactory tupleFactory = TupleFactory.getInstance(); 
	@Override
	public DataBag exec(Tuple input) throws IOException
	{
	
		// Exactly two arguments are required, but only the first is read.
		if (input == null || input.size() != 2 )
		{
		  throw new IOException("ExtractCreativeIdToCostMapping needs argument, 'cost' string given by the Ad network");
		}
		
		String inValue = (String)input.get(0);
	    
		// Limit -1 keeps empty trailing entries; they are skipped below. A null string has none.
		String[] creativeSplit = inValue == null ? new String[0] : inValue.split(";", -1);
		long creativeId = 0;
		double costPerc = 0;
		// The DataBag returned should be a set of tuples such {(id, c), (id, c), .. (id,c)} meaning 
		// id is the offered creative_id and c is the cost of the impression that is deducible from the creative id
		DataBag outputBag = bagFactory.newDistinctBag(); 
		
		// Tuples go into a distinct bag, so the same pair given twice, such as 848406:52 twice,
		// yields one tuple.
		for(int i=0;i<creativeSplit.length;i++) {
			String[] creativeAndCost = creativeSplit[i].split(":", -1);
			if(creativeAndCost.length != 2) {
				System.out.println("Bad value: "+creativeSplit[i]+"encoutered. It should contain 2 and only 2 elements split by \":\"");
				continue;
			}
			/* extracting creative */
			try {
				 creativeId = Long.valueOf(creativeAndCost[0]);
			} catch (NumberFormatException e) {
				System.out.println("Bad value for creativeId (Unable to convert to Long): "+creativeSplit[i]+". Skipping this creative.");
				continue;
			}
			/* extracting cost percentage */
			try {
				costPerc = Double.valueOf(creativeAndCost[1]);
				
			} catch (NumberFormatException e) {
				System.out.println("Bad value for cost fraction (Unable to convert to Double): "+creativeSplit[i]+". Skipping this creative.");
				continue;
			}
			System.out.println("creativeid="+creativeId);
			System.out.println("costPerc="+costPerc);
			Tuple entry = tupleFactory.newTuple(2);
		    entry.set(0, new Long(creativeId));
		    entry.set(1, new Double(costPerc));
		    outputBag.add(entry);
		}
		
		return outputBag;
	}
	
	public Schema outputSchema(Schema input) {
        try {
            // The bag field takes the input alias. If there is no input schema, the exception path
            // returns null.
            String fieldName = input.getField(0).alias;
            return Utils.getSchemaFromString(fieldName+":bag{t:tuple(key:long, value: double)}");
              
        } catch (Exception e){
        	System.out.println("exception in EXPLORE_MAP outputSchema: '"+e+"'; returning null schema.\n");
        }
        return null;
    }
	
	
    //for testing!
	public static void main(String[] args) throws IOException {
		// The sample "848406:52;848186:29;783226:17" yields three tuples, e.g. (848406, 52.0).
		ExtractCreativeIdToCostMapping mapping = new ExtractCreativeIdToCostMapping();
		Tuple input = new DefaultTuple();				
		//cost field
		input.append("848406:52;848186:29;783226:17");
		//price field
		input.append(1.81723);
			
		System.out.println(mapping.exec(input));
	}

}
