/*
 * Pig eval function that marks the first non-null tuple of a bag with 1 and every later non-null
 * tuple with 0. The long mark is appended to each tuple in place, and the tuple is then added to a
 * new default bag. Null tuples are skipped and left out of the output. With the bag in order, this
 * flags one leading row per group. main runs exec on seven sample rows and prints the result.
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

public class RowNumFunction extends EvalFunc<DataBag> {
  final TupleFactory mTupleFactory = TupleFactory.getInstance();
  final BagFactory mBagFactory = BagFactory.getInstance();

  public RowNumFunction() {
  }

  /**
   * 1. There needs to be a bag of tuples.
   * 2. The inside  bag needs to have tuples that are lexicographically ordered.
   * 3. Only the first tuple gets row number 1; every later tuple gets 0.
   */
  @Override
  public DataBag exec(Tuple input) throws IOException {
    // A null first field also fails this test and raises the same exception.
    if (!(input.get(0) instanceof DataBag))
      throw new IOException("Input is not a databag");

    DataBag inputDataBag = DataType.toBag(input.get(0));

    Iterator<Tuple> tuples = inputDataBag.iterator();

    // This counter only ever goes from 1 to 2, so it acts as a "first row already seen" flag
    // rather than as a count.
    long rowCounter = 1;

    DataBag outputDataBag = mBagFactory.newDefaultBag();

    for (Iterator<Tuple> outerIter = tuples; outerIter.hasNext(); ) {
      Tuple tuple = outerIter.next();
      if (tuple != null) {
        long rowNum;
        if (rowCounter > 1) {
          // rows after the first are set to 0
          rowNum = 0L;
        } else {
          // Assigns 1 and then bumps the counter to 2, so every later tuple takes the branch that
          // writes 0.
          rowNum = rowCounter++;
        }
        tuple.append(rowNum);
        outputDataBag.add(tuple);
      }
    }

    return outputDataBag;
  }

  public static void main(String[] args) throws IOException{
    RowNumFunction rowNumFunction = new RowNumFunction();
    DataBag bag = new DefaultDataBag();
    Tuple tuple = new DefaultTuple();
    tuple.append(20110505);
    tuple.append(19117);
    tuple.append(-9);
    tuple.append(0);
    bag.add(tuple);

    tuple = new DefaultTuple();
    tuple.append(20110704);
    tuple.append(19117);
    tuple.append(2768);
    tuple.append(0);
    bag.add(tuple);

    tuple = new DefaultTuple();
    tuple.append(20110705);
    tuple.append(19117);
    tuple.append(2768);
    tuple.append(0);
    bag.add(tuple);

    tuple = new DefaultTuple();
    tuple.append(20110704);
    tuple.append(19117);
    tuple.append(5174);
    tuple.append(0);
    bag.add(tuple);

    tuple = new DefaultTuple();
    tuple.append(20110704);
    tuple.append(19117);
    tuple.append(6595);
    tuple.append(0);
    bag.add(tuple);

    tuple = new DefaultTuple();
    tuple.append(20110704);
    tuple.append(19117);
    tuple.append(8136);
    tuple.append(0);
    bag.add(tuple);

    tuple = new DefaultTuple();
    tuple.append(20110704);
    tuple.append(19117);
    tuple.append(15135);
    tuple.append(0);
    bag.add(tuple);

    Tuple inputTuple = new DefaultTuple();
    inputTuple.append(bag);

    // The first tuple the bag yields is the 20110505 row, so it prints with a trailing 1 and the
    // other six print with a trailing 0.
    for (Tuple t : rowNumFunction.exec(inputTuple)) {
      System.out.println(t);
    }
  }
}
