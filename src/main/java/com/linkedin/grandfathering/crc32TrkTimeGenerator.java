/*
 * Pig UDF that builds a numeric key from a guid and a tracking time: the first eight decimal
 * digits of the guid's CRC32 followed by the first ten digits of the time.
 */
package com.linkedin.grandfathering;

import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

public class crc32TrkTimeGenerator extends EvalFunc<Long> {

  private String guid;
  private String trkTime;
  private Long tracking_time = null;

  @Override
  public Long exec(Tuple input) throws IOException {
    // -9 marks null or empty input, any arity other than 2, and a null tracking time or one of
    // fewer than ten digits.
    if (input == null || input.size() == 0)
      return -9L;
    if (input != null && input.size()==2) {
      try {
    	  if(input.get(0)==null)
    	{
    		guid = "";
    	}else{
    		guid = (String)input.get(0);	
    	}
    	  
    	  if(input.get(1)==null)
          {
      		trkTime = "";
    	  }else{
          	// The second field must be a Long; any other type fails the cast and is rethrown as a
          	// RuntimeException.
          	trkTime = (Long)input.get(1) + "";	
    	  }
       
      Checksum checksum = new CRC32();
      checksum.update(guid.getBytes(), 0, guid.getBytes().length);
      String crc32 = checksum.getValue() + "";
      if (trkTime.length() < 10) return -9L;
      // A CRC shorter than eight digits is used whole, so CRC 1234567 with time 1400000000123
      // gives 12345671400000000. A CRC of nine or ten digits is cut to eight, so the result has at
      // most 18 digits and fits in a long.
      if(crc32.length() < 8){
    	  return  Long.parseLong(crc32 + trkTime.substring(0,10));
      }else{
    	  return Long.parseLong( crc32.substring(0,8) + trkTime.substring(0,10)); 
      }
    
      
      } catch (Exception e) {
        e.printStackTrace();
        throw new RuntimeException("Caught exception processing input row ", e);
      } 
    }
    return -9L;
  }

}
