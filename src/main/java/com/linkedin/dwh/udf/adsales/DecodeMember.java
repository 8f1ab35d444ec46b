/*
 * A Pig eval function turns an encoded member id string into a long. The text goes through the
 * Base64Codec decode, then the CRCCodec decode, and the resulting text is parsed as a number. A
 * null input or the string "0" yields 0. Any decode or parse failure is printed and yields null,
 * so a bad id becomes a null field instead of stopping the job.
 */
package com.linkedin.dwh.udf.adsales;

import java.io.IOException;

import org.adsales.Base64Codec;
import org.adsales.CRCCodec;
import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class DecodeMember extends EvalFunc<Long>{   
	
	public DecodeMember(){
		
	}
	
	 public Schema outputSchema(Schema input) {
	        try{
	            // The field is named from the lowercased class name and the input schema, and any
	            // error gives a null schema.
	            return new Schema(new Schema.FieldSchema(getSchemaName(this.getClass().getName().toLowerCase(), input), DataType.LONG));
	        } catch (Exception e){
	        	System.out.println("exception in DecodeMember outputSchema: '"+e+"'; returning null schema.\n");
	        }
	        return null;
	    }
    
    @Override
    public Long exec(Tuple input) throws IOException {
    	Long decryptedMemberId = null;
    	// Both codecs are built on every call, so exec keeps no state between rows.
    	CRCCodec crcCodec = new CRCCodec("<crc-codec-secret>" , null);
    	Base64Codec b64Codec = new Base64Codec();
        // Only the argument count is checked here, and the value may be any type since it is
        // converted with toString below.
        if (input.size() != 1) {
            throw new IOException("Decryption : Requires 1 parameters - Encryptedmemberid:chararray");
        }        
        // The equality test compares the raw object, so only a String "0" matches, not a numeric
        // zero.
        if(input.get(0) == null || "0".equals(input.get(0))){
        	return 0L;
        }
        else{
        	try{        		
        		String encryptedMember = input.get(0).toString();
        		// The order is fixed: the Base64 decode runs first, its bytes become a String in
        		// the platform charset, and that String is then CRC-decoded.
        		String decodedString = new String(crcCodec.decode(new String(b64Codec.decode(encryptedMember))));
        		// Text that is not a valid long throws here, leaving decryptedMemberId null.
        		decryptedMemberId = Long.parseLong(decodedString);
        	}
        	catch(NumberFormatException e){
        		e.printStackTrace();
        	}
        	catch(Exception e){
        		// Both handlers only print, so every failure falls through to return null.
        		e.printStackTrace();
        	}
        }
            return decryptedMemberId;    
    }

        
 
    /**
     * Used only for a quick test.
     * @param args
     * @throws IOException
     */
    public static void main(String[] args) throws IOException {
        // Each line prints the decoded value beside an expected value for manual comparison,
        // ending with the "0" and null cases.
        DecodeMember decoder = new DecodeMember();
        Tuple tuple = TupleFactory.getInstance().newTuple(1);
        tuple.set(0, "mk58hC5iqk5GrA9fqCAS"); System.out.println(decoder.exec(tuple) + "      9214685.");
        tuple.set(0, "iAhOuCRim4Zqu3xGdzAOjS4S"); System.out.println(decoder.exec(tuple) + "    121094381.");
        tuple.set(0, "1Mu5lOimpzj31vi4BCqiRi"); System.out.println(decoder.exec(tuple) + "     46948430.");
        tuple.set(0, "1Mu5lOimpzj31vi4BCqiRi"); System.out.println(decoder.exec(tuple) + "     46948430.");
        tuple.set(0, "1CdTpdgSwUgk9gdjppu75F"); System.out.println(decoder.exec(tuple) + "     70248601.");
        tuple.set(0, "1ojARguBFzikNniz5gt5dW"); System.out.println(decoder.exec(tuple) + "     98921394.");
        tuple.set(0, "qAtoskAJc3kVhS4Td59mh6t7"); System.out.println(decoder.exec(tuple) + "    162783304.");
        tuple.set(0, "sj1Ls3tBcjhzr6RTtj1Til1f"); System.out.println(decoder.exec(tuple) + "    193740626.");
        tuple.set(0, "sj1Ls3tBcjhzr6RTtj1Til1f"); System.out.println(decoder.exec(tuple) + "    193740626.");
        tuple.set(0, "sj1Ls3tBcjhzr6RTtj1Til1f"); System.out.println(decoder.exec(tuple) + "    193740626.");
        tuple.set(0, "0"); System.out.println(decoder.exec(tuple) + "    0.");
        tuple.set(0, null); System.out.println(decoder.exec(tuple) + "    null.");
    }
}
