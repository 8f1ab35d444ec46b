package com.linkedin.grandfathering;

import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

public class sequenceGenerator extends EvalFunc<Long> {
	private String guid;
	private String trkTime;
	private Long tracking_time = null;
	
	@Override
	public Long exec(Tuple input) throws IOException {
		// Anything other than exactly two fields returns -9.
		if (input == null || input.size() == 0 || input.size() != 2) return (long)-9;
	    try {
	    	if ( input.get(0) == null) guid = ""; else guid = (String) input.get(0);
	    	// The tracking time must be a Long; a null one, or one of fewer than six digits, gives -9.
	    	if ( input.get(1) == null) trkTime = ""; else trkTime = (Long)input.get(1) + "";
	    	
	    	Checksum checksum = new CRC32();	    	
	  		// transform a string into bytes
	  		checksum.update(guid.getBytes(), 0, guid.getBytes().length);
	  		// The CRC32 value is unsigned, with at most ten decimal digits.
	  		String crc32 = checksum.getValue() + "";
	  		
	  		// take up to the first 6 digits of the checksum
	  		String part1;
	  		if (crc32.length() < 6) part1 = crc32;
	  		else part1 = crc32.substring(0,6);

	  		// followed by the last 6 digits of the tracking time
	  		if (trkTime.length() < 6) return (long)-9;
	  		String outSeq = part1 + trkTime.substring(trkTime.length()-6);
	  		
	  		// Example: checksum 1234567890 and time 1400000123456 give 123456123456. Twelve digits
	  		// at most, so it fits in a long.
	  		return Long.parseLong(outSeq);
	    } catch(Exception e){
	        e.printStackTrace();
	        throw new RuntimeException("Caught exception processing input row ", e);
	    }
	}	
}
