/*
 * Pig eval function that adds running-total columns to an ordered bag of tuples. exec walks the
 * bag once, adding each Integer or Long at the chosen column to a long total and appending that
 * running total to the tuple. It then walks the bag again, appending the final total to each
 * tuple. Tuples are changed in place and the same bag object is returned, so the caller's bag is
 * modified.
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
import org.apache.pig.data.TupleFactory;

public class CumulativeSum extends EvalFunc<DataBag>{
	TupleFactory mTupleFactory = TupleFactory.getInstance();
	BagFactory mBagFactory = BagFactory.getInstance();
	
	public CumulativeSum(){
		
	}
	
	@Override
	/**
	Appends the running sum of an Integer or Long column to each tuple, then appends the total to every tuple.
	1. The first input is a bag of tuples, ordered the way the sum should run.
	2. The second input is the 0-based column position of the value to sum.
	 */
	public DataBag exec(Tuple input) throws IOException {
		
		if(!(input.get(0) instanceof DataBag))
			throw new IOException("Input is not a databag");
		
		DataBag inputDataBag = DataType.toBag(input.get(0));

		int columnPosition = DataType.toInteger(input.get(1));
		
	    Iterator<Tuple> tuples = inputDataBag.iterator();
	    
	    // A long accumulator, so summed Integer values can pass the int range without wrapping.
	    long cumulative = 0;
	    
	    for(Iterator<Tuple> outerIter = tuples;outerIter.hasNext();){
	    		Tuple tuple = outerIter.next();
	    		if(tuple != null){
	    			// A null or non-numeric field fails both instanceof tests, so that tuple gets
	    			// only the final total and ends up one field shorter than its neighbours.
	    			if(tuple.get(columnPosition) instanceof Integer){
	    				
	    					if(DataType.toLong(tuple.get(columnPosition)) != null)
	    						cumulative += DataType.toLong(tuple.get(columnPosition));
	    					tuple.append(DataType.toLong(cumulative));
	    			}
		    			else
		    				if(tuple.get(columnPosition) instanceof Long){
		    					if(DataType.toLong(tuple.get(columnPosition)) != null)
		    						cumulative += DataType.toLong(tuple.get(columnPosition));
		    					tuple.append(DataType.toLong(cumulative));
		    			    }
		    		}
	    	}
		
	    // This loop must run after the first one finishes, because only then is the grand total
	    // known.
	    for(Tuple t : inputDataBag){
	    	 t.append(DataType.toLong(cumulative));
	    }

		return inputDataBag;
	}
	
	public static void main(String[] args) throws IOException{
		CumulativeSum cumulativeSum = new CumulativeSum();
		DataBag bag = new DefaultDataBag();
		Tuple tuple = new DefaultTuple();
		tuple.append(3260);
		tuple.append(20110726);
		tuple.append(null);
		tuple.append(26); 
		bag.add(tuple);
		tuple = new DefaultTuple();
		tuple.append(3260);
		tuple.append(20110727);
		tuple.append(11720509);
		tuple.append(9); 
		bag.add(tuple);
		
		tuple = new DefaultTuple();
		tuple.append(3260);
		tuple.append(20110727);
		tuple.append(23962453);
		tuple.append(4); 
		bag.add(tuple);
		

		
		Tuple inputTuple = TupleFactory.getInstance().newTuple(2);
		inputTuple.set(0, bag);
		// Column 3 holds 26, 9 and 4, so the tuples gain running sums 26, 35 and 39, and then each
		// gains the total 39.
		inputTuple.set(1, 3);
		for(Tuple t : cumulativeSum.exec(inputTuple))
		System.out.println(t);
		
	}
}
