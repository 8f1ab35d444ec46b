/*
 * Pig UDF that gathers one field from each of the first N tuples of a bag into one flat tuple; its
 * arguments are the bag, the field index and N.
 */
package com.linkedin.dwh.udf.transform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;

public class BagToTuple extends EvalFunc<Tuple> {

  @Override
  public Tuple exec(Tuple input) throws IOException {
    try {
      if (!(input.get(0) instanceof DataBag))
        throw new IOException("Input is not a databag");
      // Argument 1 is the zero-based field index read from every tuple, and argument 2 caps how
      // many tuples are read.
      int fieldNum = (Integer) input.get(1);
      int fieldCount = (Integer) input.get(2);
      List<Object> mTuple = new ArrayList<>();
      DataBag inputBag = DataType.toBag(input.get(0));
      Iterator<Tuple> tuples = inputBag.iterator();
      // Stops at whichever runs out first: with fieldCount 3 and a bag of five tuples, the first
      // three in iteration order contribute; with a two-tuple bag, only two values come back.
      for (int count = 0; tuples.hasNext() && count < fieldCount; count++) {
        Tuple tuple = tuples.next();
        mTuple.add(tuple.get(fieldNum));
      }
      return TupleFactory.getInstance().newTuple(mTuple);
    } catch (Exception e){
        // Every failure, including the non-bag IOException above and a failed cast of either index
        // argument, reaches Pig as a RuntimeException.
        throw new RuntimeException("Error while creating a tuple",e);
    }
  }
}
