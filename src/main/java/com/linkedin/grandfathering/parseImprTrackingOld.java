/*
 * Flattens the same pair-list text as the bag variant, but returns one three-field tuple with the
 * name, value and position of the first pair only.
 */
package com.linkedin.grandfathering;

import com.linkedin.helper.Constants;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;

public class parseImprTrackingOld extends EvalFunc<Tuple>{
  TupleFactory mTupleFactory = TupleFactory.getInstance();
  BagFactory mBagFactory = BagFactory.getInstance();
  
  String delimiter = Constants.CTRL_Z_DELIMITER;

  @Override
  public Tuple exec(Tuple input) throws IOException {
    Object values = null; 
    
    try {
      values = input.get(0);                                                        
    } catch (ExecException e) {
      e.printStackTrace();
    }           
    
    // A null first field returns null instead of a tuple.
    if (values == null) {
      return null;
    }

    if (!(values instanceof String)) {
      try {
        throw (new IOException("Expected input to be chararray, but  got " + values.getClass().getName()));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    
    // Fields 0 and 1 receive strings and field 2 receives an int.
    Tuple output = TupleFactory.getInstance().newTuple(3) ;
    
    String new_yptrackingServer = (String) input.get(0);        
    
    new_yptrackingServer = new_yptrackingServer.replaceAll("pair\\(key=", "").replaceAll("value=", "").replaceAll("\\),", ";").replaceAll("\\[", "").replaceAll("\\)]", "");

    String[] ypElements = new_yptrackingServer.split(";");

    // only the first element is taken
    for (int i = 0; i < 1 && i < ypElements.length; i++) {
      // For "[pair(key=a, value=1), pair(key=b, value=2)]" the result is ("a", "1", 1); because
      // the loop runs at most once, the position is always 1.
      String elementName = ypElements[i].split(",")[0].trim();
      String elementValue = ypElements[i].split(",")[1].trim();
      int elementPosition = i+1;

      output.set(0, elementName );
      output.set(1, elementValue );
      output.set(2, elementPosition );
    } 

    return output;
  }
}
