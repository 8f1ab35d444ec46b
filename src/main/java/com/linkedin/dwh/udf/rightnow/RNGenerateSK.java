/*
 * Builds a string surrogate key from a creation timestamp, a lookup name and a row number by
 * joining the timestamp's epoch seconds and the other two values, with the digit 9 between each
 * pair.
 */
package com.linkedin.dwh.udf.rightnow;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.pig.EvalFunc;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class RNGenerateSK extends EvalFunc<String> {
  /**
   * CreatedTime, Lookupname, RowNum
   */
  public String exec(Tuple input) throws IOException {
      // Fewer than three fields gives null with a warning rather than an exception; any extra
      // fields are ignored.
      if (input == null || input.size() < 3) {
          log.warn("invalid number of arguments to GenerateSK");
          return null;
      }

      String timestamp = null;
      String naturalKey = null;
      String rowNum = null;
      long epochInSeconds = 0;

      try {
          // Each argument must already be a chararray; any other type fails the cast and is
          // reported through the ExecException below.
          timestamp = (String) input.get(0);
          naturalKey = (String) input.get(1);
          rowNum = (String) input.get(2);
    		
          if (timestamp != null && !timestamp.equals("")) {
              // The timestamp is parsed in the JVM's default time zone, so the same text can give
              // different seconds on hosts configured differently.
              SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
              Date date = sdf.parse(timestamp);
              epochInSeconds = date.getTime() / 1000;
          } else {
              // Date underdefined; create placeholder key for unknown value.
              Date d = new Date();
              epochInSeconds = d.getTime() / 1000;
          }

          if (naturalKey == null || naturalKey.equals(""))
              naturalKey = "0";

          if (rowNum == null || rowNum.equals(""))
              rowNum = "0";

          // E.g. epoch 1348013571, name "ABC" and row "7" give "13480135719ABC97".
          return epochInSeconds + "9" + naturalKey + "9" + rowNum;
      } catch (Exception e) {
          String msg = "Failed to generate surrogate key: RNGenerateSK(" + timestamp + "," + naturalKey + "," + rowNum
              + "); error - " + e.getMessage();
          throw new ExecException(msg);
      }

  }

  public Schema outputSchema(Schema input) {
      // The result is one chararray field named after the lowercased class name.
      return new Schema(new Schema.FieldSchema(getSchemaName(this.getClass().getName().toLowerCase(), input),
          DataType.CHARARRAY));
  }
}
