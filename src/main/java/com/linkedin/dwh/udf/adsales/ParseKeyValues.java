/*
 * A Pig eval function parses a delimited key=value string into a tuple with one column per
 * configured key. The constructor reads a spec such as "a:string,b:long,c|d:long", builds the
 * column schemas, and maps every key alias to a column and a priority. exec fills each column from
 * the highest-priority alias present, and outputSchema reports the same columns as a tuple. Keys
 * missing from the spec are ignored, and configured keys that never appear stay null.
 */
package com.linkedin.dwh.udf.adsales;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.schema.Schema;
import org.apache.pig.impl.util.CastUtils;

public class ParseKeyValues extends EvalFunc<Tuple>
{
  /**
   * This holds one schema per column in spec order, and its size fixes the width of the output
   * tuple.
   */
  private List<Schema.FieldSchema> keyFieldSchemas = new ArrayList<Schema.FieldSchema>();
  
  // maps each key name to "column:priority"; keys sharing a column are preferred in declaration order
  private Hashtable<String, String> keyTable = new Hashtable<String, String>();

  public ParseKeyValues(String keyFields, String fieldDelimiter, String keyTypeDelimiter, String sameFieldDelimiter)
  {
    // The delimiters are quoted so that characters like "|" or "+" split literally instead of
    // acting as regex.
    String[] fields = keyFields.split(Pattern.quote(fieldDelimiter));
    int colNum = 0;
    for (String field : fields) {
      String[] keyType = field.split(Pattern.quote(keyTypeDelimiter));
      // An entry without a type part is skipped and takes no column, and an unknown type stays
      // bytearray and is filled with the raw string in exec.
      if (keyType.length >= 2) {
        String key = keyType[0];
        String type = keyType[1];
        byte datatype = DataType.BYTEARRAY;
        if (type.equals("long")) {
          datatype = DataType.LONG;
        } else if (type.equals("string")) {
          datatype = DataType.CHARARRAY;
        }
        String[] sameField = key.split(Pattern.quote(sameFieldDelimiter));
        // The column is named after the first alias, so "c|d:long" gives column c, with c at
        // priority 0 and d at priority 1.
        keyFieldSchemas.add(new Schema.FieldSchema(sameField[0], datatype));
        for (int i=0; i<sameField.length; i++) {
          // A key that repeats across entries keeps only its last mapping, because put overwrites.
          keyTable.put(sameField[i], colNum + ":" + i);                    
        }
        colNum++;
      }
    }
  }

  @Override
  public Tuple exec(Tuple input) throws IOException
  {
    if (input.size() != 3) {
      throw new RuntimeException("Error: Invalid number of arguments. Usage: com.linkedin.UDF.ParseKeyValues(keyword, fieldDelimiter, keyValueDelimiter)");
    }

    if (input.get(0) != null && input.getType(0) != DataType.CHARARRAY) {
      throw new IOException("ParseKeyValues: Incorrect argument type for keyword, expecting CHARARRAY");
    }

    if (!input.get(1).getClass().isAssignableFrom(String.class)) {
      throw new IOException("fieldDelimiter is not a String.");
    }

    if (!input.get(2).getClass().isAssignableFrom(String.class)) {
      throw new IOException("keyValueDelimiter is not a String.");
    }

    String keyword = (String)input.get(0);
    String fieldDelimiter = (String)input.get(1);
    String keyValueDelimiter = (String)input.get(2);
    
    Tuple outputTuple = TupleFactory.getInstance().newTuple(keyFieldSchemas.size());
    // This holds the priority of the alias that currently fills each column, and it is read only
    // once the column is set.
    Integer[] currentSetIndex = new Integer[keyFieldSchemas.size()];
    
    // A null keyword gives a tuple of nulls, not a null tuple.
    if (keyword == null) {
      return outputTuple;
    }
        
    String[] keyValues = keyword.split(Pattern.quote(fieldDelimiter));
    
    for (String keyValue : keyValues) {
      // Since split drops trailing empty parts, "b=" yields one part and is skipped, and "b=1=2"
      // keeps the value "1".
      String[] keyValueParsed = keyValue.split(Pattern.quote(keyValueDelimiter));
      if (keyValueParsed.length >= 2) {
        String key = keyValueParsed[0];
        String value = keyValueParsed[1];
        if (keyTable.containsKey(key)) {
          String colAndIndex = keyTable.get(key);
          // This decodes the "column:priority" string that the constructor stored.
          String[] colAndIndexSplit = colAndIndex.split(Pattern.quote(":"));
          Integer colNum = Integer.parseInt(colAndIndexSplit[0]);
          Integer index = Integer.parseInt(colAndIndexSplit[1]);
          // Values of long columns are cast as Pig casts text (null when not a number); others are
          // stored as strings. "d=4" is replaced by a later "c=90" because c ranks higher, and
          // "c=91" then keeps 90.
          if (outputTuple.isNull(colNum) || index < currentSetIndex[colNum]) {
            // A long column whose value does not parse stays null, so any later alias, even one of
            // lower priority, can still fill it.
            outputTuple.set(colNum, keyFieldSchemas.get(colNum).type == DataType.LONG ? CastUtils.stringToLong(value) : value);
            currentSetIndex[colNum] = index;
          }
        }
      }
    }
    return outputTuple;
  }

  @Override
  public Schema outputSchema(Schema input)
  {
    try {
      Schema tupleSchema = new Schema(keyFieldSchemas);
      return new Schema(new Schema.FieldSchema(null, tupleSchema, DataType.TUPLE));
    }
    catch (Exception e) {
      return null;
    }
  }
  
  public static void main(String[] args) throws IOException {
    // The key "!a" is not configured, so a is filled only by the later "a=9".
    String keyword = "d=4+c=90+c=91+!a=5+m=7+b=67+a=9";
    Tuple inputTuple = TupleFactory.getInstance().newTuple(3);
    inputTuple.set(0, keyword);
    inputTuple.set(1, "+");
    inputTuple.set(2, "=");
    ParseKeyValues parser = new ParseKeyValues("a:string,b:long,c|d:long", ",", ":", "|");
    Tuple outputTuple = parser.exec(inputTuple);
    
    System.out.println("keyword = " + keyword);
    System.out.println("a = " + outputTuple.get(0) + ", Should be 9");
    System.out.println("b = " + outputTuple.get(1) + ", Should be 67");
    System.out.println("c = " + outputTuple.get(2) + ", Should be 90");
  }
}
