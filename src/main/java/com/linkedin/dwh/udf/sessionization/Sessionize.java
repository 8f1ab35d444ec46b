package com.linkedin.dwh.udf.sessionization;

import java.io.IOException;
import java.util.Iterator;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

// this is a pig UDF that collapses a bag of session records into the first record,
// carrying over the values of the later records
public class Sessionize extends EvalFunc<DataBag> {

  private final BagFactory bagFactory = BagFactory.getInstance();

  /**
   * Later records overwrite fields of the first record in bag order, so the result depends on that
   * order. The first tuple is changed in place, and the output bag holds only that one tuple.
   */
  @Override
  public DataBag exec(Tuple input) throws IOException {
    // we expect a bag from the input tuple
    if (!(input.get(0) instanceof DataBag)) {
      throw new IOException("Input is not a databag");
    }

    DataBag inputDataBag = DataType.toBag(input.get(0));

    Iterator<Tuple> tuples = inputDataBag.iterator();

    DataBag sessionizedDataBag = bagFactory.newDistinctBag();

    boolean firstRecord = true;
    boolean firstAggregatePage = true;
    Tuple firstTuple = null;

    while (tuples.hasNext()) {
        if (firstRecord) {
            firstTuple = tuples.next();
            firstRecord = false;
        } else {
            Tuple tuple = tuples.next();

            // The key is unboxed into an int, so a null member key in a later record throws here.
            int memberSK = DataType.toInteger(tuple.get(1));
            //When the first record identifies a guest member, but a later record identifies a known member assign the
            // later member's key

            if(0 == DataType.toInteger(firstTuple.get(1)) && memberSK>0){
                firstTuple.set(1, memberSK);
            }

            // Among later records whose field 31 is not -1, the first one supplies fields 6, 8 and
            // 14. The last one supplies 7, 9, 12, 13, 15, 29 and 30, and field 9 takes that
            // record's field 31.
            if (DataType.toInteger(tuple.get(31)) != -1 && firstAggregatePage) {
                firstTuple.set(6,DataType.toLong(tuple.get(6)));
                firstTuple.set(8,DataType.toInteger(tuple.get(8)));
                firstTuple.set(14,DataType.toLong(tuple.get(14)));
                firstAggregatePage = false;
            }

            if (DataType.toInteger(tuple.get(31)) != -1) {
                firstTuple.set(7,DataType.toLong(tuple.get(7)));
                firstTuple.set(9,DataType.toInteger(tuple.get(31)));
                firstTuple.set(12,DataType.toLong(tuple.get(12)));
                firstTuple.set(13,DataType.toInteger(tuple.get(13)));
                firstTuple.set(15,DataType.toLong(tuple.get(15)));
                firstTuple.set(29,DataType.toInteger(tuple.get(29)));
                firstTuple.set(30,DataType.toInteger(tuple.get(30)));
            }
            // These three fields always come from the last record, whatever its field 31 holds.
            firstTuple.set(27,DataType.toInteger(tuple.get(27)));
            firstTuple.set(31,DataType.toInteger(tuple.get(31)));
            firstTuple.set(32,DataType.toInteger(tuple.get(32)));
        }
    }

    sessionizedDataBag.add(firstTuple);

    return sessionizedDataBag;
  }

  /**
   * The reported schema is a bag of the input bag's tuples. A FrontendException is
   * rethrown unchecked.
   */
  public Schema outputSchema(Schema input) {
      try{
          Schema.FieldSchema inputFieldSchema = input.getField(0);

          if (inputFieldSchema.type != DataType.BAG) {
              throw new RuntimeException("Expected a BAG as input");
          }

          Schema inputBagSchema = inputFieldSchema.schema;

          if (inputBagSchema.getField(0).type != DataType.TUPLE) {
              throw new RuntimeException(String.format("Expected input bag to contain a TUPLE, but instead found %s",
                              DataType.findTypeName(inputBagSchema.getField(0).type)));
          }

          return new Schema(new Schema.FieldSchema(null, inputBagSchema, DataType.BAG));
      }catch (FrontendException e){
          throw new RuntimeException(e);
      }
  }

}
