/*
 * Pig eval function that returns the Base64 text of a byte array. A null tuple, an empty tuple or
 * a null first field gives null. Any other first field is cast to DataByteArray, so another type
 * throws ClassCastException.
 */
package com.linkedin.dwh.udf.string;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.apache.pig.EvalFunc;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.DataByteArray;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;

public class Base64Encode extends EvalFunc<String> {
  @Override
  public String exec(Tuple tuple) throws IOException {
    if (tuple == null || tuple.size() == 0)
      return null;

    String encoded = null;
    try {
      Object obj = tuple.get(0);
      if (obj != null) {
        // The encoder's output is plain ASCII, so turning it into a String keeps its characters as
        // they are.
        encoded = new String(Base64.encodeBase64(((DataByteArray) obj).get()));
      }
      return encoded;
    } catch (ExecException e) {
      throw new IOException(e);
    }
  }

  public static void main(String[] args) throws IOException{
    Base64Encode base64Encode = new Base64Encode();
    Tuple tuple = TupleFactory.getInstance().newTuple();
    // Encodes the bytes of a DataByteArray built from a string literal and prints the Base64 text.
    tuple.append(new DataByteArray("\u2020\u00c3\u00a2\u00c3\u2030\u00c3\u00aeZ\u0015d\u00c2\u203a\u00c3\u00b1\u00c3\u0192\u00c3\u00bf\u00c3\u0161$c"));
    System.out.println(base64Encode.exec(tuple));
  }
}
