/*
 * Pig eval function that numbers the tuples of a bag 1, 2, 3 and so on, in the bag's iteration
 * order. Each non-null tuple has its long rank appended in place and is copied into a new distinct
 * bag. Null tuples are dropped and do not use up a rank.
 */
package com.linkedin.dwh.udf.statistics;

import java.io.IOException;
import java.util.Iterator;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.DefaultDataBag;
import org.apache.pig.data.DefaultTuple;
import org.apache.pig.data.Tuple;

public class DWHRank extends EvalFunc<DataBag>{
	final BagFactory mBagFactory = BagFactory.getInstance();
	
	public DWHRank(){
		
	}
	
	@Override
	/**
	1. There needs to be a bag of tuples.
	2. The inside  bag needs to have tuples that are lexicographically ordered.
	3. If no order is kept, the ranks follow the bag's iteration order.
	 */
	public DataBag exec(Tuple input) throws IOException {
		
		if(!(input.get(0) instanceof DataBag))
			throw new IOException("Input is not a databag");
		
		DataBag inputDataBag = DataType.toBag(input.get(0));

	    Iterator<Tuple> tuples = inputDataBag.iterator();
	    
	    long rank = 1;
	    
	    // Every tuple ends with a different rank, so no two added tuples are equal and the
	    // distinct bag removes none of them.
	    DataBag outputDataBag = mBagFactory.newDistinctBag();
	    
	    for(Iterator<Tuple> outerIter = tuples;outerIter.hasNext();){
	    		Tuple tuple = outerIter.next();
	    		if(tuple != null){
	    				// Post-increment: the current rank is appended first, and then the counter
	    				// moves on for the next tuple.
	    				tuple.append(rank++);
	    				outputDataBag.add(tuple);
	    		}    	
	    }
		
		return outputDataBag;
	}
	
	public static void main(String[] args) throws IOException{
		DWHRank rank = new DWHRank();
		DataBag bag = new DefaultDataBag();
		Tuple tuple = new DefaultTuple();
		tuple.append(100L);
		bag.add(tuple);
		
		tuple = new DefaultTuple();
		tuple.append(101L);
		bag.add(tuple);
		
		tuple = new DefaultTuple();
		tuple.append(102L);
		bag.add(tuple);
		
		Tuple inputTuple = new DefaultTuple();
		inputTuple.append(bag);
		// exec reads only field 0, so these two extra fields have no effect; the output ranks are
		// 1, 2 and 3.
		inputTuple.append(new Integer(0));
		inputTuple.append(new Integer(100));
		
		System.out.println(rank.exec(inputTuple));
		
	}
}
