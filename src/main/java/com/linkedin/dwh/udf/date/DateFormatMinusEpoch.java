/*
 * Parses a date-hour value with a pattern and time zone given by the caller, moves it one hour
 * later, and returns how many minutes that instant lies after an epoch-millisecond value. exec
 * takes four positional arguments: value, pattern, zone ID and epoch. getArgToFuncMapping declares
 * them as int, chararray, chararray and long. outputSchema declares a single long column.
 */
package com.linkedin.dwh.udf.date;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DateUtils;
import org.apache.pig.EvalFunc;
import org.apache.pig.FuncSpec;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class DateFormatMinusEpoch extends EvalFunc<Long> {
  SimpleDateFormat dateParser = new SimpleDateFormat("yyyyMMddHH");
  String desiredTimeZone;

  @Override
  public Long exec(Tuple input) throws IOException {
    // Any other argument count fails the row with an exception rather than returning null.
    if (input == null || input.size() != 4)
      throw new RuntimeException(
          "Error: Invalid number of arguments. Usage: com.linkedin.UDF.DateFormatMinusEpoch(dateHourTime,'yyyyMMddHH','America/Los_Angeles', epochtime)");

    try {
      // A new formatter is built on every call. DataType.toString lets the integer first argument,
      // such as 2012032813, be parsed as text.
      DateFormat formatter = new SimpleDateFormat(DataType.toString(input.get(1)));
      formatter.setTimeZone(TimeZone.getTimeZone(DataType.toString(input.get(2))));
      Date parsedDate = formatter.parse(DataType.toString(input.get(0)));
      // This turns the start of the parsed hour into its end, e.g. 2012032813 in
      // America/Los_Angeles becomes 14:00 local time before the epoch is subtracted. toMinutes
      // then truncates toward zero, and the result is negative when the epoch is later.
      parsedDate = DateUtils.addHours(parsedDate, 1);

      // in minutes
      return TimeUnit.MILLISECONDS.toMinutes(parsedDate.getTime() - DataType.toLong(input.get(3)));

    } catch (Exception e) {
      // Parse, cast and conversion failures all fail the task instead of yielding null.
      throw new RuntimeException("Caught exception processing input row ", e);
    }
  }

  @Override
  public Schema outputSchema(Schema input) {
    try {
      // The column name comes from the lowercased class name and the input schema. If that throws,
      // the method falls through to a null schema.
      return new Schema(new Schema.FieldSchema(getSchemaName(this.getClass().getName().toLowerCase(), input),
          DataType.LONG));
    } catch (Exception e) {
      System.out.println("exception in Anonymize outputSchema: '" + e + "'; returning null schema.\n");
    }
    return null;
  }

  public List<FuncSpec> getArgToFuncMapping() throws FrontendException {

    // The order of fields here must match the positions exec reads.
    List<Schema.FieldSchema> lsf = new ArrayList<Schema.FieldSchema>();

    // yyyyMMddHH
    lsf.add(new Schema.FieldSchema(null, DataType.INTEGER));

    // yyyyMMddHH format
    lsf.add(new Schema.FieldSchema(null, DataType.CHARARRAY));

    // timezone
    lsf.add(new Schema.FieldSchema(null, DataType.CHARARRAY));

    // epoch
    lsf.add(new Schema.FieldSchema(null, DataType.LONG));

    List<FuncSpec> retVal = new ArrayList<FuncSpec>();

    retVal.add(new FuncSpec(this.getClass().getName(), new Schema(lsf)));

    return retVal;
  }

  public static void main(String[] args) throws IOException, ParseException {

    DateFormatMinusEpoch dt = new DateFormatMinusEpoch();
    Tuple inputTuple = TupleFactory.getInstance().newTuple();
    inputTuple.append(2012032813);
    inputTuple.append("yyyyMMddHH");
    inputTuple.append("America/Los_Angeles");
    inputTuple.append(1332966822065l);

  }
}
