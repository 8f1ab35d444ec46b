package com.linkedin.dwh.udf.lookup;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema;

/**
 * This UDF takes a object and adds dimensionality. The input consists of a
 * key and the result of a left join on that key against a dim table. If the 
 * key already exists, then return it; otherwise, return a -101.
 * @param Original lookup object, looked-up dim id.
 * @return Dim id, otherwise -101
 */
public class ReadonlySKProcess extends EvalFunc<Long> {

  @Override
  public Long exec(Tuple input) throws IOException {
          // Exactly two fields are required, and anything else fails the task.
          if (input == null || input.size() == 0 || input.size() !=2) {
                throw new RuntimeException("Error: Invalid number of arguments. Usage: com.linkedin.UDF.ReadonlySKProcess( Object original_object, Long lookup'ed_sk)");
          }

          Object origValue = input.get(0);
          // The second field must be a Long or null, and any other type throws ClassCastException.
          Long lookedupValue = (Long) input.get(1);
          // A null or whitespace-only key returns -9. This is distinct from -101, which means a
          // real key had no row in the dim table.
          if ((origValue == null)||(origValue instanceof String && ((String)origValue).trim().length() == 0)) {
                return -9L;
          }

          if (lookedupValue == null) {
                // Every miss is written to stderr.
                System.err.println("new value found: " + origValue);
                return -101L;
          } else {
                return lookedupValue;
          }
  }

  public Schema outputSchema(Schema input) {
          try {

                return new Schema(new Schema.FieldSchema(getSchemaName(
                        this.getClass().getName().toLowerCase(), input),
                        DataType.LONG));
          } catch (Exception e) {
                System.out.println("exception in " + 
                        "Anonymize outputSchema: '" + e + "'; returning " + 
                        "null schema.\n");
                return null;
          }
  }

}
