/*
 * Pig UDF that hashes its first argument, a guid string, to its CRC32 value as a Long between 0
 * and 2^32-1. A null guid hashes the empty string and gives 0, while a null or empty input tuple
 * gives -9.
 */
package com.linkedin.grandfathering;

import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

/**
 * The Class crc32Generator.
 */
public class crc32Generator extends EvalFunc<Long> {

  /** The guid. */
  private String guid;
  
  /** The trk time. */
  private String trkTime;
  
  /** The tracking_time. */
  private Long tracking_time = null;
  
  /* (non-Javadoc)
   * @see org.apache.pig.EvalFunc#exec(org.apache.pig.data.Tuple)
   */
  @Override
  public Long exec(Tuple input) throws IOException {
    if (input == null || input.size() == 0)
      return -9L;
    try {
	  	if(input.get(0)==null)
    	{
    		guid = "";
    	}else{
    		guid = (String)input.get(0);	
    	}
       
      Checksum checksum = new CRC32();
      // getBytes uses the platform default charset, so a non-ASCII guid can hash differently on
      // JVMs with different defaults.
      checksum.update(guid.getBytes(), 0, guid.getBytes().length);
    
      return checksum.getValue();
    } catch (Exception e) {
        e.printStackTrace();
        // A first field that is not a String fails the cast and reaches Pig as a RuntimeException.
        throw new RuntimeException("Caught exception processing input row ", e);
      } 

  }

}
