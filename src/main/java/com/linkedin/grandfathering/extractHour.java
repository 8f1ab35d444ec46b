package com.linkedin.grandfathering;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

/**
 * Retired UDF: every call fails and points to EpochToDateFormat instead.
 */
public class extractHour extends EvalFunc<Integer> {
	
	
  /** The date parser. */
  SimpleDateFormat dateParser;

  /** The desired time zone. */
  String desiredTimeZone;

  /**
   * Fails on the first row, so any script still calling it stops immediately.
   */
  @Override
  public Integer exec(Tuple input) throws IOException {
	throw new RuntimeException("please use EpochToDateFormat");
  }

}
