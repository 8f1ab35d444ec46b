/*
 * Formats an epoch timestamp, given in seconds or milliseconds, as text using a pattern and a time
 * zone given by the caller. exec reuses the instance's dateParser and sets its pattern and zone
 * again on every call, so these fields always hold the last row's settings. Null or blank
 * arguments yield null, and any other failure fails the row. getArgToFuncMapping declares long,
 * chararray and chararray arguments, and outputSchema declares a chararray column.
 */
package com.linkedin.dwh.udf.date;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.pig.EvalFunc;
import org.apache.pig.FuncSpec;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class EpochToDateFormat extends EvalFunc<String> {
  /**
   * The initial pattern is replaced by applyPattern before each use.
   */
  SimpleDateFormat dateParser = new SimpleDateFormat("yyyyMMdd");
  String desiredTimeZone;

  @Override
  public String exec(Tuple input) throws IOException {
    // Exactly three arguments are required; any other count throws instead of returning null.
    if (input == null || input.size() != 3)
      throw new RuntimeException(
          "Error: Invalid number of arguments. Usage: com.linkedin.UDF.extractDate(tracking_time,'yyyyMMdd','America/Los_Angeles')");

    // if any of values are null, return null
    for (Object o : input.getAll()) {
      if (o == null)
        return null;

      if (o instanceof String) {
        if (((String) o).trim().isEmpty())
          return null;
      }
    }

    try {
      // An invalid pattern makes applyPattern throw IllegalArgumentException, which the catch
      // below wraps.
      dateParser.applyPattern((String) input.get(1));
      desiredTimeZone = input.get(2).toString();
      dateParser.setTimeZone(TimeZone.getTimeZone(desiredTimeZone));
      
      // values below this threshold are taken as seconds rather than milliseconds
      if((Long)input.get(0) < 10000000000L){
        // For example, 1321577147 is below the threshold and becomes 1321577147000 ms, so it
        // formats to the same instant as the millisecond form.
        return dateParser.format((Long) input.get(0) * 1000l);
      }else{
        return dateParser.format((Long) input.get(0));
      }

    } catch (Exception e) {
      // A first argument that is not a Long also ends here, as a ClassCastException.
      throw new RuntimeException("Caught exception processing input row ", e);
    }
  }

  @Override
  public Schema outputSchema(Schema input) {
    try {
      return new Schema(new Schema.FieldSchema(getSchemaName(this.getClass().getName().toLowerCase(), input),
          DataType.CHARARRAY));
    } catch (Exception e) {
      // If naming the column throws, the method falls through to a null schema.
      System.out.println("exception in Anonymize outputSchema: '" + e + "'; returning null schema.\n");
    }
    return null;
  }

  public List<FuncSpec> getArgToFuncMapping() throws FrontendException {

    List<Schema.FieldSchema> lsf = new ArrayList<Schema.FieldSchema>();
    lsf.add(new Schema.FieldSchema(null, DataType.LONG));
    lsf.add(new Schema.FieldSchema(null, DataType.CHARARRAY));
    lsf.add(new Schema.FieldSchema(null, DataType.CHARARRAY));

    List<FuncSpec> retVal = new ArrayList<FuncSpec>();

    retVal.add(new FuncSpec(this.getClass().getName(), new Schema(lsf)));

    return retVal;
  }

  public static void main(String[] args) throws IOException {

    EpochToDateFormat dt = new EpochToDateFormat();
    Tuple inputTuple = TupleFactory.getInstance().newTuple();
    inputTuple.append(1321577147000l);
    inputTuple.append("MM/dd/yyyy HH:mm:ss");
    inputTuple.append("America/Los_Angeles");

    // Prints the sample millisecond timestamp formatted in Los Angeles time.
    System.out.println(dt.exec(inputTuple));
  }
}
