/*
 * Takes a bag of rows and, in the bag's iteration order, appends to each row an end date one day
 * before the next row's start date, appending null to the last row, in the manner of closing
 * type-2 history records. The bag is walked with a one-row lookahead so that each row is emitted
 * only once its successor is known. outputSchema declares a bag of the input tuple's fields plus
 * one extra chararray field.
 */
package com.linkedin.dwh.udf.rightnow;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.pig.EvalFunc;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.DefaultBagFactory;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class RNType2EffEndDt extends EvalFunc<DataBag> {

  @Override
  public DataBag exec(Tuple input) throws IOException {
    DataBag targetBag = DefaultBagFactory.getInstance().newDefaultBag();
    // Only the first argument is read; the input tuples themselves are extended by append and then
    // placed in the new bag.
    DataBag inputBag = (DataBag) input.get(0);

    Iterator<Tuple> i = inputBag.iterator();

    String effStartDt = null;
    String effEndDt = null;
    Tuple currentTuple = null;
    Tuple nextTuple = null;

    try {
      while (i.hasNext()) {
        // This fires only for the very first row; after that, currentTuple always holds the
        // previous iteration's lookahead.
        if (currentTuple == null) {
          currentTuple = i.next();
        }

        if (i.hasNext()) {
          nextTuple = i.next();
        } else {
          nextTuple = null;
        }
        //We have a next tuple, so we have enough information to access our current once.
        if (nextTuple != null) {
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
          /*nextTuple is used to access next record's effStartDt */
          effStartDt = (String) nextTuple.get(1);
          Calendar c = Calendar.getInstance();
          try {
          c.setTime(sdf.parse(effStartDt));
          } catch(ParseException e) {
              throw e;
          }
          // Calendar handles the rollover, so a next start on the first of a month gives the last
          // day of the previous month.
          c.add(Calendar.DATE, -1);
          effEndDt = sdf.format(c.getTime());
          /*Always use current record to add eff_end_dt column*/
          currentTuple.append(effEndDt);
          targetBag.add(currentTuple);

          /*Move CurrentTuple to the next record to prepare for next iteration*/ 
          currentTuple = nextTuple;
        }
      }
      /* This is the last record. We will set effEndDt=null*/
      if (currentTuple == null) {
        return targetBag;
      }
      // Appending null keeps the last row the same width as the others.
      currentTuple.append(null);
      targetBag.add(currentTuple);

      return targetBag;
    } catch (Exception e) {
      String msg = "Failed to generate RNType2EffEndDt()";
      // Any failure, such as an unparsable start date, aborts the whole bag with an ExecException,
      // and no partial result is returned.
      throw new ExecException(msg +"-"+e.getMessage());

    }

  }

  @Override
  public Schema outputSchema(Schema input) {
    try
    {
      List<Schema.FieldSchema> list =
          new ArrayList<Schema.FieldSchema>(input.getField(0).schema.getField(0).schema.getFields());
      Schema.FieldSchema leadValueElement = new Schema.FieldSchema("lead_value", DataType.CHARARRAY);
      list.add(leadValueElement);
      Schema inputTupleSchema = new Schema(list);
      Schema.FieldSchema leadTupleFS = new Schema.FieldSchema("leadt", inputTupleSchema,
          DataType.TUPLE);
      Schema leadTupleBS = new Schema(leadTupleFS);
      Schema.FieldSchema leadBagFS = new Schema.FieldSchema("leadb", leadTupleBS,DataType.BAG);      
      return new Schema(leadBagFS);
    }
    catch(Exception e)
    {
      // An input schema without this bag-of-tuple nesting gives null, so no output schema is
      // declared.
      return null;
    }
  }
}
