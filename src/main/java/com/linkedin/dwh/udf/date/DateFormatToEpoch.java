/*
 * Parses a date string with a SimpleDateFormat pattern and a time zone ID given by the caller, and
 * returns epoch milliseconds. Null or blank arguments yield null, and an unparseable date fails
 * the row with an IOException. getArgToFuncMapping declares three chararray arguments.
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

import org.apache.pig.EvalFunc;
import org.apache.pig.FuncSpec;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class DateFormatToEpoch extends EvalFunc<Long> {

  @Override
  public Long exec(Tuple input) throws IOException {
    if (input == null || input.size() == 0)
      return null;

    // if any of values are null, return null
    for (Object o : input.getAll()) {
      // Any null argument, or any String argument that is blank after trimming, returns null
      // before a formatter is built.
      if (o == null)
        return null;

      if (o instanceof String) {
        if (((String) o).trim().isEmpty())
          return null;
      }
    }

    try{
      String dateString = (String)input.get(0);

      DateFormat formatter = new SimpleDateFormat((String)input.get(1));
      // TimeZone.getTimeZone falls back to GMT for an unknown ID, so a misspelt zone shifts the
      // result instead of failing.
      formatter.setTimeZone(TimeZone.getTimeZone((String)input.get(2)));
      Date epochDate = formatter.parse(dateString);

      return epochDate.getTime();
    }catch(ParseException e){
      e.printStackTrace();
      // The parse error is printed to stderr and an IOException with no message is thrown.
      throw new IOException();
    }

  }

  public List<FuncSpec> getArgToFuncMapping() throws FrontendException {

    List<Schema.FieldSchema> lsf = new ArrayList<Schema.FieldSchema>();
    lsf.add(new Schema.FieldSchema(null, DataType.CHARARRAY));
    lsf.add(new Schema.FieldSchema(null, DataType.CHARARRAY));
    lsf.add(new Schema.FieldSchema(null, DataType.CHARARRAY));

    List<FuncSpec> retVal = new ArrayList<FuncSpec>();

    retVal.add(new FuncSpec(this.getClass().getName(), new Schema(lsf)));

    return retVal;
  }

}
