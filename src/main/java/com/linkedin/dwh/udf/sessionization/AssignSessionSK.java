package com.linkedin.dwh.udf.sessionization;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.pig.EvalFunc;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

/**
 * Assigns a session key to rows sorted by start time in field 11. Arguments: bag, timeout in
 * minutes.
 */
public class AssignSessionSK extends EvalFunc<DataBag> {
  private long sessionTimeout = TimeUnit.MINUTES.toMillis(30);

  private final BagFactory bagFactory = BagFactory.getInstance();

  @Override
  public DataBag exec(Tuple input) throws IOException {    
    
    if (!(input.get(0) instanceof DataBag)) {
      throw new IOException("Input is not a databag");
    }
    // The timeout argument replaces the default on every call, e.g. 30 becomes 1,800,000 ms.
    sessionTimeout = TimeUnit.MINUTES.toMillis(DataType.toInteger(input.get(1)));

    DataBag sessionizedDataBag = bagFactory.newDefaultBag();

    int pageSequence = 0;
    int pageViewSequence = 0;
    long sessionSK = 0;
    long sessionEndTime = 0L;
    for (Tuple tuple : DataType.toBag(input.get(0))) {
      long recordStartTime = DataType.toLong(tuple.get(11));
      long recordEndTime = DataType.toLong(tuple.get(12));
      
      // sessionEndTime of 0 marks the first row, which opens the first session.
      if (sessionEndTime != 0L && !isSameSession(recordStartTime, recordEndTime, sessionEndTime)) {
        // start new session and update session identifier: all counters reset, so this row opens
        // the new session and supplies the new key.
        sessionSK = 0;
        pageViewSequence = 0;
        pageSequence = 0;
      }
      // take the session key from the first record of a session
      if (sessionSK == 0) {
        // The first row of a session provides the key in field 16 that every following row in that
        // session receives.
        sessionSK = DataType.toLong(tuple.get(16));
      }
      // Field 32 values are summed, so rows that each hold 1 get 1, 2, 3.
      pageSequence = pageSequence + DataType.toInteger(tuple.get(32));
      tuple.set(16, sessionSK);

      // a page view sequence of -1 is kept as is; otherwise it is accumulated
      if(DataType.toInteger(tuple.get(31)) == -1) {
          tuple.set(31, -1);
      }
      else {
          pageViewSequence = pageViewSequence+DataType.toInteger(tuple.get(31));
          tuple.set(31, pageViewSequence);
      }
      tuple.set(32, pageSequence);
      // The gap is measured from the previous row's start, not its end.
      sessionEndTime = recordStartTime;
      sessionizedDataBag.add(tuple);
    }

    return sessionizedDataBag;
  }

  /**
   * Check if the record is still in the same session.
   * 
   * @param recordStartTime
   * @param recordEndTime
   * @param sessionEndTime
   * @return
   * @throws ExecException
   */
  @SuppressWarnings("deprecation")
  private boolean isSameSession(long recordStartTime, long recordEndTime, long sessionEndTime) throws ExecException {

    // Unsorted input fails the whole bag instead of producing overlapping sessions.
    if (recordStartTime < sessionEndTime) {
      throw new ExecException(String.format("Input data set is not sorted (%s < %s)", recordStartTime, sessionEndTime));
    }
    
    // a gap longer than the timeout means we have a different session.
    if (recordStartTime - sessionEndTime > sessionTimeout) {
      return false;
    }

    return true;
  }

  @Override
  public Schema outputSchema(Schema input) {
    try {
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
    } catch (FrontendException e) {
      // This should never happen.
      throw new RuntimeException(e);
    }
  }
}
