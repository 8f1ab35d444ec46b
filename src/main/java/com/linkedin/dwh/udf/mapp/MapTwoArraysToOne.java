package com.linkedin.dwh.udf.mapp;

import java.io.IOException;
import java.util.Iterator;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.DefaultDataBag;
import org.apache.pig.data.DefaultTuple;
import org.apache.pig.data.Tuple;

/**
 * Takes two array bags (each of them with one element tuples) and returns one array (with two element tuples)
 * Example: <br>
 *   DataBag 1: ((1), (2), (3))
 *   DataBag 2: ((a), (b), (c))
 *   Output: ((1,a), (2,b), (3,c))
 */
public class MapTwoArraysToOne extends EvalFunc<DataBag> {
	@Override
	public DataBag exec(Tuple input) throws IOException {
		// A null tuple returns an empty bag, not null.
		DataBag outputBag = new DefaultDataBag();
		if(input == null) {
			return outputBag;
		} else if(input.size() != 2) {
			throw new RuntimeException("Error: Invalid number of arguments. Usage: com.linkedin.UDF.MapTwoArraysToOne(array1, array2)");
		} else if (input.getType(0) != DataType.BAG) {
			throw new IOException("MapTwoArraysToOne: Incorrect argument type for array1, expecting DataBag");
		} else if (input.getType(1) != DataType.BAG) {
			throw new IOException("MapTwoArraysToOne: Incorrect argument type for array2, expecting DataBag");
		}

		// populate the array bags
		DataBag bag1 =  (DataBag) input.get(0);
		DataBag bag2 = (DataBag) input.get(1);
		// Sizes are compared up front, so pairing never runs out on one side.
		if (bag1.size() != bag2.size()) {
			throw new IOException("MapTwoArraysToOne: Incompatible lengths for array1 and array2, expecting the same length");
		}

		// Tuples are paired by iteration position. For example, the third tuple of bag1 joins the
		// third of bag2.
		Iterator<Tuple> bag1Iter =  bag1.iterator();
		Iterator<Tuple> bag2Iter = bag2.iterator();
		while(bag1Iter.hasNext() && bag2Iter.hasNext()) {
			// get the current tuple for both the data bags and merge them
			Tuple bag1Tup = bag1Iter.next();
			Tuple bag2Tup = bag2Iter.next();
			// Each tuple must hold exactly one field. Any other size throws, and no bag is
			// returned even if earlier pairs were merged.
			if (bag1Tup.size() != 1 || bag2Tup.size() != 1) {
				throw new IOException("MapTwoArraysToOne: Tuples in DataBag are supposed to be of size 1");
			}
			
			Tuple combinedTup = new DefaultTuple();
			combinedTup.append(bag1Tup.get(0));
			combinedTup.append(bag2Tup.get(0));
			
			// add the combined tuple to the output bag
			outputBag.add(combinedTup);
		}		

		return outputBag;
	}	
}
