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
    // -9 marks null or empty input, and also any arity other than 2.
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
          	// A non-null second argument must be a Long.
          	trkTime = (Long)input.get(1) + "";	
    	  }
       
      Checksum checksum = new CRC32();
      checksum.update(guid.getBytes(), 0, guid.getBytes().length);
      // Result is the first 8 CRC digits, or all of them if shorter, followed by the first 10
      // tracking-time digits. CRC 3632233996 and time 1400000000123 give 363223391400000000.
      String crc32 = checksum.getValue() + "";
      if(crc32.length() < 8){
    	  // A null or shorter-than-10-digit tracking time makes substring throw, which surfaces as
    	  // RuntimeException.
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
