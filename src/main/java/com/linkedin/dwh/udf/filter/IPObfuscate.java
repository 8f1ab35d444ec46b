/*
 * Masks the leading numeric group of an address string with "**".
 */
package com.linkedin.dwh.udf.filter;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.DefaultTuple;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema;

/**
 * Takes an IP address and obfuscates the first part of the IP address.
 * ie: 11.22.33.44 goes to **.22.33.44
 */
public class IPObfuscate extends EvalFunc<String> {

  @Override
  public String exec(Tuple input) throws IOException {
    // An empty tuple or a null first field yields null.
    if (input == null || input.size() == 0)
      return null;

    if (input == null || input.get(0) == null)
      return null;

    // Only the leading run of digits and the first dot are replaced. Text that has no dot after
    // its leading digits comes back unchanged. Because "*" also allows zero digits, ".1.2" becomes
    // "**.1.2".
    return DataType.toString(input.get(0)).replaceFirst("^[0-9]*\\.", "**.");

  }

  /**
   * Returns a chararray schema.
   */
  @Override
  public Schema outputSchema(Schema input) {
    return new Schema(new Schema.FieldSchema(null, DataType.CHARARRAY));
  }

  public static void main(String[] args) throws IOException {

    IPObfuscate ipObfuscate = new IPObfuscate();
    Tuple input = new DefaultTuple();
    input.append("123.123.112.123");

    System.out.println(ipObfuscate.exec(input));
    input = new DefaultTuple();
    input.append(null);

    // The second call shows that a null field prints null.
    System.out.println(ipObfuscate.exec(input));

  }

}
