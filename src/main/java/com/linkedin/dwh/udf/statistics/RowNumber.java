/*
 * Pig eval function that appends a 1-based long row number to each tuple of an already ordered
 * bag. exec copies the tuples, changed in place, into a new bag. outputSchema describes the result
 * as the input tuple's fields plus row_number. The two methods must agree: each field exec appends
 * has to show up in the schema.
 */
package com.linkedin.dwh.udf.statistics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.pig.EvalFunc;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.DefaultBagFactory;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class RowNumber extends EvalFunc<DataBag> {
  @Override
  /**
   * Assume the input bag is already ordered
   */
  public DataBag exec(Tuple input) throws IOException {
    DataBag targetBag = DefaultBagFactory.getInstance().newDefaultBag();

    // The cast sits outside the try, so a non-bag first field throws ClassCastException instead of
    // the wrapped ExecException.
    DataBag inputBag = (DataBag) input.get(0);

    Iterator<Tuple> tuples = inputBag.iterator();

    long row_num = 1;

    try {
      while (tuples.hasNext()) {
        Tuple tuple = tuples.next();
        // A null tuple gets no number and does not advance the counter, but it is still added to
        // the output bag.
        if (tuple != null) {
          tuple.append(row_num);
          row_num++;
        }
        targetBag.add(tuple);
      }
      return targetBag;
    } catch (Exception e) {
      throw new ExecException("Failed to generate RowNumber()" + "-" + e.getMessage());
    }
  }

  @Override
  public Schema outputSchema(Schema input) {
    try {
      // need to get the element schema of the input bag's tuple
      List<Schema.FieldSchema> list =
          new ArrayList<Schema.FieldSchema>(input.getField(0).schema.getField(0).schema.getFields());
      Schema.FieldSchema rowNumElement = new Schema.FieldSchema("row_number", DataType.LONG);
      list.add(rowNumElement);
      Schema inputTupleSchema = new Schema(list);
      Schema.FieldSchema rowNumTupleFS = new Schema.FieldSchema("rownumt", inputTupleSchema, DataType.TUPLE);
      Schema rowNumTupleBS = new Schema(rowNumTupleFS);
      Schema.FieldSchema rowNumBagFS = new Schema.FieldSchema("rownumb", rowNumTupleBS, DataType.BAG);
      // For an input bag of (a:chararray, b:int), the result is rownumb{rownumt:(a, b,
      // row_number:long)}.
      return new Schema(rowNumBagFS);
    } catch (Exception e) {
      // Any failure, for example an input bag without an inner tuple schema, yields a null schema.
      return null;
    }
  }
}
