/*
 * Renumbers the rows of a bag in place. Field 32 of every tuple gets a running page sequence, and
 * field 31, where it holds a positive value, gets a running page view sequence. The two starting
 * numbers come from the second and third arguments, and a page view start of -1 means start at 1.
 * outputSchema declares the input bag's schema unchanged, and main builds six 42-field rows and
 * prints the result of one call.
 */
package com.linkedin.dwh.udf.sessionization;

import java.io.IOException;
import java.util.Iterator;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class AssignPageSequence extends EvalFunc<DataBag> {

  @SuppressWarnings("unchecked")
  @Override
  public DataBag exec(Tuple input) throws IOException {

    // The three checks run before any work, so a malformed call fails before any tuple is touched.
    if (!(input.get(0) instanceof DataBag)) {
      throw new IOException("Input is not a databag");
    }

    if (input.get(1) == null) {
      throw new IOException("min page seq passed in is null");
    }

    if (input.get(2) == null) {
      throw new IOException("min page view seq passed in is null");
    }

    DataBag inputDataBag = DataType.toBag(input.get(0));
    int page_seq = DataType.toInteger(input.get(1) == null ? 1 : input.get(1));
    // E.g. (bag, 1, -1) starts both counters at 1, while (bag, 5, 3) starts the page sequence at 5
    // and the page view sequence at 3.
    int page_view_seq = (input.get(2) == null || DataType.toInteger(input.get(2)) == -1) ? 1 : DataType.toInteger(input
        .get(2));

    Iterator<Tuple> tuples = inputDataBag.iterator();

    while (tuples.hasNext()) {
      Tuple tuple = tuples.next();

      // Rows whose field 31 is zero or negative keep that value and do not advance the page view
      // counter, so only those rows are numbered as page views.
      if (DataType.toInteger(tuple.get(31)) > 0){          
        tuple.set(31, page_view_seq++);
      }
      // Every row advances the page sequence in the bag's iteration order, whatever its field 31
      // held.
      tuple.set(32, page_seq++);
    }

    // The input bag itself is returned, with its tuples changed in place.
    return inputDataBag;
  }

  @Override
  public Schema outputSchema(Schema input) {
    try {
      Schema.FieldSchema inputFieldSchema = input.getField(0);

      // Only the first field is checked; the start-value arguments are not part of the declared
      // output.
      if (inputFieldSchema.type != DataType.BAG) {
        throw new RuntimeException("Expected a BAG as input");
      }

      Schema inputBagSchema = inputFieldSchema.schema;
      // The declared output is a bag of the input bag's tuples.
      return new Schema(new Schema.FieldSchema(null, inputBagSchema, DataType.BAG));
    } catch (FrontendException e) {
      // This should never happen.
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds a sample bag of six rows and runs exec on it once with start values 1 and -1, printing
   * each resulting row.
   */
  public static void main(String[] args) throws IOException {

    int pageSequence = 1;
    int pageViewSequence = 1;
    long sessionStartTime = 1348013571000L;
    long sessionEndTime = 1348013581000L;
    int pageViews = 1;
    int guestPageViews = 0;
    int memberPageViews = 1;
    String created_ts = "";
    long enterPageKeySK = 1111;
    long actualLandPageKeySK = 1111;
    long enterTrackingCode = 2222;
    long recordPageTrackingSK = 234567;
    String enter_ip_address = "203.0.113.120";
    long recordSessionSK = 3000;

    BagFactory bagFactory = BagFactory.getInstance();
    DataBag dataBag = bagFactory.newDefaultBag();
    AssignPageSequence assignPageSequence = new AssignPageSequence();
    // Each row is a 42-field tuple, wide enough for fields 31 and 32, which exec rewrites, and for
    // field 41, the last one set; fields that are never set stay null.
    Tuple inputTuple = TupleFactory.getInstance().newTuple(42);
    recordPageTrackingSK = 1001;
    inputTuple.set(1, 1);
    inputTuple.set(6, enterPageKeySK);
    inputTuple.set(7, 1);
    inputTuple.set(8, actualLandPageKeySK);
    inputTuple.set(9, pageViews);
    inputTuple.set(10, enter_ip_address);
    inputTuple.set(11, sessionStartTime);
    inputTuple.set(12, sessionEndTime);
    inputTuple.set(13, 1);
    inputTuple.set(14, enterTrackingCode);
    inputTuple.set(16, recordSessionSK);
    inputTuple.set(17, recordPageTrackingSK);
    inputTuple.set(27, 0);
    inputTuple.set(29, guestPageViews);
    inputTuple.set(30, memberPageViews);
    // Every sample row starts with 1 in both fields 31 and 32, so each one counts as a page view.
    inputTuple.set(31, pageViewSequence);
    inputTuple.set(32, pageSequence);
    inputTuple.set(33, created_ts);
    inputTuple.set(41, System.currentTimeMillis());

    dataBag.add(inputTuple);

    inputTuple = TupleFactory.getInstance().newTuple(42);
    sessionStartTime = 1348013591000L;
    sessionEndTime = 1348015391000L;
    recordPageTrackingSK = 1002;
    inputTuple.set(1, 1);
    inputTuple.set(6, enterPageKeySK);
    inputTuple.set(7, 1);
    inputTuple.set(8, actualLandPageKeySK);
    inputTuple.set(9, pageViews);
    inputTuple.set(10, enter_ip_address);
    inputTuple.set(11, sessionStartTime);
    inputTuple.set(12, sessionEndTime);
    inputTuple.set(13, 1);
    inputTuple.set(14, enterTrackingCode);
    // From the second row on, field 16 is set to 0 instead of recordSessionSK.
    inputTuple.set(16, 0);
    inputTuple.set(17, recordPageTrackingSK);
    inputTuple.set(27, 0);
    // Only the second row sets field 29 to 1; the others use guestPageViews, which is 0.
    inputTuple.set(29, 1);
    inputTuple.set(30, memberPageViews);
    inputTuple.set(31, pageViewSequence);
    inputTuple.set(32, pageSequence);
    inputTuple.set(33, created_ts);
    inputTuple.set(41, System.currentTimeMillis());
    dataBag.add(inputTuple);

    inputTuple = TupleFactory.getInstance().newTuple(42);
    sessionStartTime = 1348016491000L;
    sessionEndTime = 1348017091000L;
    recordPageTrackingSK = 1003;
    inputTuple.set(1, 1);
    inputTuple.set(6, enterPageKeySK);
    inputTuple.set(7, 1);
    inputTuple.set(8, actualLandPageKeySK);
    inputTuple.set(9, pageViews);
    inputTuple.set(10, enter_ip_address);
    inputTuple.set(11, sessionStartTime);
    inputTuple.set(12, sessionEndTime);
    inputTuple.set(13, 1);
    inputTuple.set(14, enterTrackingCode);
    inputTuple.set(16, 0);
    inputTuple.set(17, recordPageTrackingSK);
    inputTuple.set(27, 0);
    inputTuple.set(29, guestPageViews);
    inputTuple.set(30, memberPageViews);
    inputTuple.set(31, pageViewSequence);
    inputTuple.set(32, pageSequence);
    inputTuple.set(33, created_ts);
    inputTuple.set(41, System.currentTimeMillis());
    dataBag.add(inputTuple);

    inputTuple = TupleFactory.getInstance().newTuple(42);
    sessionStartTime = 1348016591000L;
    sessionEndTime = 1348017391000L;
    recordPageTrackingSK = 1004;
    inputTuple.set(1, 1);
    inputTuple.set(6, enterPageKeySK);
    inputTuple.set(7, 1);
    inputTuple.set(8, actualLandPageKeySK);
    inputTuple.set(9, pageViews);
    inputTuple.set(10, enter_ip_address);
    inputTuple.set(11, sessionStartTime);
    inputTuple.set(12, sessionEndTime);
    inputTuple.set(13, 1);
    inputTuple.set(14, enterTrackingCode);
    inputTuple.set(16, 0);
    inputTuple.set(17, recordPageTrackingSK);
    inputTuple.set(27, 0);
    inputTuple.set(29, guestPageViews);
    inputTuple.set(30, memberPageViews);
    inputTuple.set(31, pageViewSequence);
    inputTuple.set(32, pageSequence);
    inputTuple.set(33, created_ts);
    inputTuple.set(41, System.currentTimeMillis());
    dataBag.add(inputTuple);

    inputTuple = TupleFactory.getInstance().newTuple(42);
    sessionStartTime = 1348026591000L;
    sessionEndTime = 1348027391000L;
    recordPageTrackingSK = 1005;
    inputTuple.set(1, 1);
    inputTuple.set(6, enterPageKeySK);
    inputTuple.set(7, 1);
    inputTuple.set(8, actualLandPageKeySK);
    inputTuple.set(9, pageViews);
    // Only the fifth row carries a different value in field 10.
    inputTuple.set(10, "203.0.113.110");
    inputTuple.set(11, sessionStartTime);
    inputTuple.set(12, sessionEndTime);
    inputTuple.set(13, 1);
    inputTuple.set(14, enterTrackingCode);
    inputTuple.set(16, 0);
    inputTuple.set(17, recordPageTrackingSK);
    inputTuple.set(27, 0);
    inputTuple.set(29, guestPageViews);
    inputTuple.set(30, memberPageViews);
    inputTuple.set(31, pageViewSequence);
    inputTuple.set(32, pageSequence);
    inputTuple.set(33, created_ts);
    inputTuple.set(41, System.currentTimeMillis());
    dataBag.add(inputTuple);

    inputTuple = TupleFactory.getInstance().newTuple(42);
    sessionStartTime = 1348027392000L;
    sessionEndTime = 1348027393000L;
    recordPageTrackingSK = 1006;
    inputTuple.set(1, 1);
    inputTuple.set(6, enterPageKeySK);
    inputTuple.set(7, 1);
    inputTuple.set(8, actualLandPageKeySK);
    inputTuple.set(9, pageViews);
    inputTuple.set(10, enter_ip_address);
    inputTuple.set(11, sessionStartTime);
    inputTuple.set(12, sessionEndTime);
    inputTuple.set(13, 1);
    inputTuple.set(14, enterTrackingCode);
    inputTuple.set(16, 0);
    inputTuple.set(17, recordPageTrackingSK);
    inputTuple.set(27, 0);
    inputTuple.set(29, guestPageViews);
    inputTuple.set(30, memberPageViews);
    inputTuple.set(31, pageViewSequence);
    inputTuple.set(32, pageSequence);
    inputTuple.set(33, created_ts);
    inputTuple.set(41, System.currentTimeMillis());
    dataBag.add(inputTuple);

    // bag, starting page sequence, starting page view sequence
    Tuple inputout = TupleFactory.getInstance().newTuple();
    inputout.append(dataBag);
    // The start values are page sequence 1 and page view sequence -1, which exec turns into 1.
    inputout.append(1);
    inputout.append(-1);
    // With six rows that all hold 1 in field 31, the printed rows carry 1,1 through 6,6 in fields
    // 31 and 32.
    DataBag bag = assignPageSequence.exec(inputout);

    for (Tuple tuple : bag) {
      System.out.println(tuple);
    }
  }
}
