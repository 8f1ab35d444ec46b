/*
 * Turns a chararray of key/value pairs into a bag with one single-field tuple per pair. Each tuple
 * holds the name, the value and the 1-based position, joined by the Ctrl-Z delimiter. String
 * replacements first reduce the text to "name, value" chunks separated by semicolons, which are
 * then split.
 */
package com.linkedin.grandfathering;

import com.linkedin.helper.Constants;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class parseImprTracking extends EvalFunc<DataBag>{
  TupleFactory mTupleFactory = TupleFactory.getInstance();
  BagFactory mBagFactory = BagFactory.getInstance();
  
  String delimiter = Constants.CTRL_Z_DELIMITER;

  @Override
  public DataBag exec(Tuple input) throws IOException {
    // A null first field returns this bag empty.
    DataBag output = mBagFactory.newDefaultBag();
    Object values = null; 
    
    try {
      values = input.get(0);                                                        
    } catch (ExecException e) {
      e.printStackTrace();
    }           
    
    if (values == null) {
      return output;
    }

    if (!(values instanceof String)) {
      try {
        throw (new IOException("Expected input to be chararray, but  got " + values.getClass().getName()));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    
    String new_yptrackingServer = (String) input.get(0);    
    
    // Example: "[pair(key=a, value=1), pair(key=b, value=2)]" becomes "a, 1; b, 2" after these
    // replacements, applied in this order.
    new_yptrackingServer = new_yptrackingServer.replaceAll("pair\\(key=", "").replaceAll("value=", "").replaceAll("\\),", ";").replaceAll("\\[", "").replaceAll("\\)]", "");

    String[] ypElements = new_yptrackingServer.split(";");

    System.out.println(new_yptrackingServer);

    for (int i = 0; i < ypElements.length; i++) {
      // Each chunk must contain a comma; any text after a second comma is dropped.
      String elementName = ypElements[i].split(",")[0].trim();
      String elementValue = ypElements[i].split(",")[1].trim();
      int elementPosition = i+1;

      // For the example this adds "a", "1", "1" joined by the delimiter, then "b", "2", "2".
      output.add(mTupleFactory.newTuple(elementName + delimiter + elementValue + delimiter + elementPosition ));
    }     

    return output;
  }
  
  public Schema outputSchema(Schema input) {

    try{
      Schema tupleSchema = new Schema();
      // Input fields 1 and 0 are added in swapped order; an input schema with fewer than two
      // fields ends in the catch and returns null.
      tupleSchema.add(input.getField(1));
      tupleSchema.add(input.getField(0));
      
      return new Schema(new Schema.FieldSchema(getSchemaName(
          this.getClass().getName().toLowerCase(), input), tupleSchema,
          DataType.TUPLE));
    } 
    catch (Exception ex) {
      return null;
    }
  }
}
