/*
 * Splits a bag of records, taken in the bag's iteration order, into sessions by time gap, and
 * rewrites each record in place with its session's entry values and running counts. exec reads the
 * timeout in minutes from the input tuple's second field into the sessionTimeout field, which
 * isSameSession then reads, so each call must set it before any record is checked. A record opens
 * a new session when its start time is more than the timeout after the previous record's end time.
 * That resets the running counters and captures the entry page keys, IP, start time, tracking code
 * and session key from the opening record. outputSchema reports the input bag's tuple schema
 * wrapped as a bag, and main runs six sample records through exec.
 */
package com.linkedin.dwh.udf.sessionization;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

// this is a pig UDF that splits a bag of records into sessions using the given timeout in minutes
// and assigns each record its session key, entry values and running page counts
public class SessionizeAssignKeys extends EvalFunc<DataBag> {

  /**
   * Starting value of the session start and end times, so the first record's gap is its start time
   * plus 88888 ms, which for epoch-millisecond inputs far exceeds any ordinary timeout and opens a
   * session.
   */
  private final int UNKNOWN = -88888;
  /**
   * Overwritten by every exec call; 30 minutes is 1,800,000 ms.
   */
  private long sessionTimeout = TimeUnit.MINUTES.toMillis(30);

  private final BagFactory bagFactory = BagFactory.getInstance();

  @Override
  public DataBag exec(Tuple input) throws IOException {
    // we expect a bag from the input tuple
    if (!(input.get(0) instanceof DataBag)) {
      throw new IOException("Input is not a databag");
    }

    DataBag inputDataBag = DataType.toBag(input.get(0));

    Iterator<Tuple> tuples = inputDataBag.iterator();

    // The second input field must be a non-null integer count of minutes, since it is unboxed
    // here; main passes 30, giving 1,800,000 ms.
    sessionTimeout = TimeUnit.MINUTES.toMillis(DataType.toInteger(input.get(1)));

    // A distinct bag, so identical rewritten tuples collapse into one.
    DataBag sessionizedDataBag = bagFactory.newDistinctBag();

    int pageSequence = 0;
    int pageViewSequence = 0;
    long sessionSK = 0;

    // -9 marks that no positive member key has been seen since the session began; it is reset to
    // -9 at each new session.
    int lastNonGuestMemberSK = -9;
    long sessionStartTime = UNKNOWN;
    long sessionEndTime = UNKNOWN;
    int pageViews = 0;
    int guestPageViews = 0;
    int memberPageViews = 0;

    long enterPageKeySK = 0;
    long actualLandPageKeySK = 0;
    long enterTrackingCode = 0;
    String enter_ip_address = "";

    while (tuples.hasNext()) {

      Tuple tuple = tuples.next();

      // Fields 1, 11, 12 and 17 are unboxed into primitives, so each record must carry them
      // non-null.
      int memberSK = DataType.toInteger(tuple.get(1));
      long recordStartTime = DataType.toLong(tuple.get(11));
      long recordEndTime = DataType.toLong(tuple.get(12));
      long recordPageTrackingSK = DataType.toLong(tuple.get(17));


      if (memberSK > 0 && lastNonGuestMemberSK < 0) {
        lastNonGuestMemberSK = memberSK;
      }

      //If it is a new session
      if (!isSameSession(memberSK, recordStartTime, recordEndTime, lastNonGuestMemberSK, sessionStartTime, sessionEndTime)) {

        enterPageKeySK = DataType.toLong(tuple.get(6));
        actualLandPageKeySK = DataType.toLong(tuple.get(8));
        enter_ip_address = DataType.toString(tuple.get(10));
        sessionStartTime = DataType.toLong(tuple.get(11));
        enterTrackingCode = DataType.toLong(tuple.get(14));

        //Use the record's session key if it has one,
        //otherwise the page tracking key.
        long recordSessionSK = DataType.toLong(tuple.get(16));
        // A session key of 0 means the record has none, so the page tracking key stands in; in
        // main the first session gets 3000 and the second gets 1005.
        if(recordSessionSK == 0){
            sessionSK = recordPageTrackingSK;
        }else{
            sessionSK = recordSessionSK;
        }

        // Counters restart only when a new session opens; otherwise they keep accumulating across
        // records.
        pageSequence = 0;
        pageViewSequence = 0;
        pageViews = 0;
        guestPageViews = 0;
        memberPageViews = 0;
        lastNonGuestMemberSK = -9;
      }

      // Every record in a session is stamped with the entry values captured from its opening
      // record, replacing its own.
      tuple.set(6,enterPageKeySK);

      //If there is no value, assign -9
      if( null == DataType.toLong(tuple.get(7))){
         // DataType.toLong returns null for a null field, which is replaced with -9.
         tuple.set(7,-9L);
      } else{
          //Convert
         tuple.set(7,DataType.toLong(tuple.get(7)));
      }

      tuple.set(8,actualLandPageKeySK);
      tuple.set(10,enter_ip_address);
      tuple.set(11,sessionStartTime);

      //If there is no end time, assign 0
      if(null == DataType.toLong(tuple.get(12))){
          tuple.set(12,0);
      }else {
          //Else use the value provided
          tuple.set(12,DataType.toLong(tuple.get(12)));
      }

      // The session's duration so far runs from its start to this record's end. For main's third
      // record: 1348017091000 - 1348013571000 = 3,520,000 ms, stored as 3520.
      tuple.set(13,DataType.toInteger(TimeUnit.MILLISECONDS.toSeconds(recordEndTime - sessionStartTime)));
      tuple.set(14,enterTrackingCode);
      tuple.set(16,sessionSK);

      // Field 9 holds the record's own view count on input and the session's running total on
      // output; main's counts of 1 per record become 1, 2, 3, 4 in the first session and 1, 2 in
      // the second.
      pageViews += DataType.toInteger(tuple.get(9));
      tuple.set(9,pageViews);

      // Fields 29 and 30 are likewise turned into running totals; in main the first session's
      // guest totals run 0, 1, 1, 1 because only the second record contributes 1.
      guestPageViews += DataType.toInteger(tuple.get(29));
      memberPageViews += DataType.toInteger(tuple.get(30));

      tuple.set(29,guestPageViews);
      tuple.set(30,memberPageViews);


      if (DataType.toInteger(tuple.get(31)) != null && (DataType.toInteger(tuple.get(31)) > 0)) {
          pageViewSequence += DataType.toInteger(tuple.get(31) == null ? 0 : tuple.get(31));
      }

      // A negative field 32 can drive the running sequence below zero; it is raised back to 0
      // before the next record's value is added.
      if(pageSequence < 0) { pageSequence = 0; }

      // A null field 32 counts as 0; main's values of 1 produce 1, 2, 3, 4, then 1, 2.
      pageSequence += DataType.toInteger(tuple.get(32) == null ? 0 : tuple.get(32));

      if (DataType.toInteger(tuple.get(31)) != null && DataType.toInteger(tuple.get(31)) > 0) {
        tuple.set(31, pageViewSequence);
      } else {
        tuple.set(31, -1);
      }

      tuple.set(32, pageSequence);


      // Only tuples wider than 41 fields are touched, so main's 34-field records skip this; a null
      // field 41 is copied from field 4 as an Integer.
      if ( tuple.size() > 41 && tuple.get(41) == null) {
        tuple.set(41, DataType.toInteger(tuple.get(4)));
      }

      // This end time is the reference for the next record's gap check.
      sessionEndTime = DataType.toLong(tuple.get(12));

      // The tuple added is the same object the input bag yielded, so the input records themselves
      // are modified.
      sessionizedDataBag.add(tuple);

    }

    return sessionizedDataBag;
  }

  /**
   * The answer depends only on the record start time, the previous end time and sessionTimeout. A
   * gap exactly equal to the timeout, or a negative gap from overlapping records, keeps the
   * session; main's fourth record starts 500,000 ms before the third ends and stays in it.
   */
  private boolean isSameSession(int memberSK, long recordStartTime, long recordEndTime, long lastNonGuestMemberSK, long sessionStartTime, long sessionEndTime) {
    // if the gap between this record start time and the last session end time
    // exceeds the session timeout, then a new session begins.
    if ((recordStartTime - sessionEndTime) > sessionTimeout) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Only the first input field is checked: it must be a bag whose first inner field is a tuple,
   * and an unnamed bag of that inner schema is returned.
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
      // FrontendException is checked and outputSchema declares none, so it is wrapped unchecked.
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds six 34-field records for member 1 and runs exec with a 30-minute timeout; the returned
   * bag is discarded.
   */
  public static void main(String args[]) throws IOException {

    int memberSK = 1;
    int pageSequence = 1;
    int pageViewSequence = 0;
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
    SessionizeAssignKeys sak = new SessionizeAssignKeys();
    Tuple inputTuple = TupleFactory.getInstance().newTuple(34);
    recordPageTrackingSK = 1001;
    inputTuple.set(1,memberSK);
    inputTuple.set(6,enterPageKeySK);
    inputTuple.set(7,1);
    inputTuple.set(8,actualLandPageKeySK);
    inputTuple.set(9,pageViews);
    inputTuple.set(10,enter_ip_address);
    inputTuple.set(11,sessionStartTime);
    inputTuple.set(12,sessionEndTime);
    inputTuple.set(13,1);
    inputTuple.set(14,enterTrackingCode);
    // Only this first record carries a nonzero session key, so the first session takes 3000 rather
    // than a page tracking key.
    inputTuple.set(16,recordSessionSK);
    inputTuple.set(17,recordPageTrackingSK);
    inputTuple.set(27,0);
    inputTuple.set(29,guestPageViews);
    inputTuple.set(30,memberPageViews);

    inputTuple.set(31,pageViewSequence);
    inputTuple.set(32,pageSequence);
    inputTuple.set(33,created_ts);



    dataBag.add(inputTuple);

    inputTuple = TupleFactory.getInstance().newTuple(34);
    sessionStartTime = 1348013591000L;
    sessionEndTime = 1348015391000L;
    recordPageTrackingSK = 1002;
    inputTuple.set(1,memberSK);
    inputTuple.set(6,enterPageKeySK);
    inputTuple.set(7,1);
    inputTuple.set(8,actualLandPageKeySK);
    inputTuple.set(9,pageViews);
    inputTuple.set(10,enter_ip_address);
    inputTuple.set(11,sessionStartTime);
    inputTuple.set(12,sessionEndTime);
    inputTuple.set(13,1);
    inputTuple.set(14,enterTrackingCode);
    inputTuple.set(16,0);
    inputTuple.set(17,recordPageTrackingSK);
    inputTuple.set(27,0);
    // This record alone reports a guest view, which shows in the running guest totals.
    inputTuple.set(29,1);
    inputTuple.set(30,memberPageViews);

    inputTuple.set(31,pageViewSequence);
    inputTuple.set(32,pageSequence);
    inputTuple.set(33,created_ts);

    dataBag.add(inputTuple);

    inputTuple = TupleFactory.getInstance().newTuple(34);
    // The gap from the previous end is 1348016491000 - 1348015391000 = 1,100,000 ms, under the
    // 1,800,000 ms timeout, so this record stays in the first session.
    sessionStartTime = 1348016491000L;
    sessionEndTime = 1348017091000L;
    recordPageTrackingSK = 1003;
    inputTuple.set(1,memberSK);
    inputTuple.set(6,enterPageKeySK);
    inputTuple.set(7,1);
    inputTuple.set(8,actualLandPageKeySK);
    inputTuple.set(9,pageViews);
    inputTuple.set(10,enter_ip_address);
    inputTuple.set(11,sessionStartTime);
    inputTuple.set(12,sessionEndTime);
    inputTuple.set(13,1);
    inputTuple.set(14,enterTrackingCode);
    inputTuple.set(16,0);
    inputTuple.set(17,recordPageTrackingSK);
    inputTuple.set(27,0);
    inputTuple.set(29,guestPageViews);
    inputTuple.set(30,memberPageViews);

    inputTuple.set(31,pageViewSequence);
    inputTuple.set(32,pageSequence);
    inputTuple.set(33,created_ts);

    dataBag.add(inputTuple);

    inputTuple = TupleFactory.getInstance().newTuple(34);
    sessionStartTime = 1348016591000L;
    sessionEndTime = 1348017391000L;
    recordPageTrackingSK = 1004;
    inputTuple.set(1,memberSK);
    inputTuple.set(6,enterPageKeySK);
    inputTuple.set(7,1);
    inputTuple.set(8,actualLandPageKeySK);
    inputTuple.set(9,pageViews);
    inputTuple.set(10,enter_ip_address);
    inputTuple.set(11,sessionStartTime);
    inputTuple.set(12,sessionEndTime);
    inputTuple.set(13,1);
    inputTuple.set(14,enterTrackingCode);
    inputTuple.set(16,0);
    inputTuple.set(17,recordPageTrackingSK);
    inputTuple.set(27,0);
    inputTuple.set(29,guestPageViews);
    inputTuple.set(30,memberPageViews);

    inputTuple.set(31,pageViewSequence);
    inputTuple.set(32,pageSequence);
    inputTuple.set(33,created_ts);

    dataBag.add(inputTuple);

    inputTuple = TupleFactory.getInstance().newTuple(34);
    // The gap is 1348026591000 - 1348017391000 = 9,200,000 ms, over the timeout, so a second
    // session opens here with key 1005 from field 17.
    sessionStartTime = 1348026591000L;
    sessionEndTime = 1348027391000L;
    recordPageTrackingSK = 1005;
    inputTuple.set(1,memberSK);
    inputTuple.set(6,enterPageKeySK);
    inputTuple.set(7,1);
    inputTuple.set(8,actualLandPageKeySK);
    inputTuple.set(9,pageViews);
    inputTuple.set(10,"203.0.113.110");
    inputTuple.set(11,sessionStartTime);
    inputTuple.set(12,sessionEndTime);
    inputTuple.set(13,1);
    inputTuple.set(14,enterTrackingCode);
    inputTuple.set(16,0);
    inputTuple.set(17,recordPageTrackingSK);
    inputTuple.set(27,0);
    inputTuple.set(29,guestPageViews);
    inputTuple.set(30,memberPageViews);

    inputTuple.set(31,pageViewSequence);
    inputTuple.set(32,pageSequence);
    inputTuple.set(33,created_ts);

    dataBag.add(inputTuple);

    inputTuple = TupleFactory.getInstance().newTuple(34);
    // Starts 1,000 ms after the previous record ends, so it joins the second session.
    sessionStartTime = 1348027392000L;
    sessionEndTime = 1348027393000L;
    recordPageTrackingSK = 1006;
    inputTuple.set(1,memberSK);
    inputTuple.set(6,enterPageKeySK);
    inputTuple.set(7,1);
    inputTuple.set(8,actualLandPageKeySK);
    inputTuple.set(9,pageViews);
    inputTuple.set(10,enter_ip_address);
    inputTuple.set(11,sessionStartTime);
    inputTuple.set(12,sessionEndTime);
    inputTuple.set(13,1);
    inputTuple.set(14,enterTrackingCode);
    inputTuple.set(16,0);
    inputTuple.set(17,recordPageTrackingSK);
    inputTuple.set(27,0);
    inputTuple.set(29,guestPageViews);
    inputTuple.set(30,memberPageViews);

    inputTuple.set(31,pageViewSequence);
    inputTuple.set(32,pageSequence);
    inputTuple.set(33,created_ts);

    dataBag.add(inputTuple);



    // exec expects the bag at index 0 and the timeout in minutes at index 1.
    Tuple inputout = TupleFactory.getInstance().newTuple();
    inputout.append(dataBag);
    inputout.append(30);

    sak.exec(inputout);
  }

}
