/*
 * Pig eval function that hashes a value salted with a second string. exec joins the text of field
 * 0 with field 1 and takes the MD5 of the UTF-8 bytes. It returns the digest as lowercase hex,
 * which is always 32 characters. outputSchema declares a single chararray result.
 */
package com.linkedin.dwh.udf.string;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema;

/**
 * Anonymize appends the salt value to text values and computes the one-way hash.
 *
 */
public class Anonymize extends EvalFunc<String>
{
	/**
	 * The digest is created on the first exec call and then reused on later calls to this
	 * instance.
	 */
	private MessageDigest messageDigest = null;

	public Schema outputSchema(Schema input) {
		try {
			return new Schema(new Schema.FieldSchema(getSchemaName(this.getClass().getName().toLowerCase(), input),
					DataType.CHARARRAY));
		}
		catch (Exception e) {
			System.out.println("exception in Anonymize outputSchema: '" + e + "'; returning null schema.\n");
			return null;
		}
	}

	@Override
	public String exec(Tuple input) throws IOException
	{
		String anonResult = null;

		if (input.size() != 2) {
			String msg = "Anonymize : Requires 2 parameters - memberid:tuple, secret:chararray";
			throw new IOException(msg);
		}

		// A null value gives a null result, not the hash of the secret alone.
		if (input.get(0) == null) return null;

		try {

			String anonCol = input.get(0).toString();
			// A null second field passes the cast, and the concatenation then adds the text
			// "null".
			String secret = (String) input.get(1);
			String anonText = anonCol + secret;

			//
			// Initialize MessageDigest once on first use and reset it before each use
			//
			if (messageDigest == null)
				messageDigest = MessageDigest.getInstance("MD5");

			// The reset clears any leftover state, so each result depends only on this call's
			// text.
			messageDigest.reset();

			messageDigest.update(anonText.getBytes(Charset.forName("UTF8")));

			anonResult = new String(Hex.encodeHex(messageDigest.digest()));

		}
		catch (ClassCastException e1) {
			throw new IOException("Anonymize : 2nd parameter is not String", e1);
		}
		catch (NoSuchAlgorithmException e2) {
			throw new IOException("Anonymize : Unable to anonimize", e2);
		}

		return anonResult;
	}
}
