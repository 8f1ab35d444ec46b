package com.linkedin.dwh.udf.adrtb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pig.EvalFunc;
import org.apache.pig.FuncSpec;
import org.apache.pig.data.DataType;
import org.apache.pig.data.DefaultTuple;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

/**
* Extracts the 'sk' of the vertical with the highest percentage from strings of
* vertical:percentage pairs such as 1080:0.3:396:0.45 (396 would be extracted here).
* If the string is empty or null, or malformed, the default sk is returned, which is -9
* unless given as the optional second argument.
*
*/
public class ExtractTopVertical extends EvalFunc<Long>
{
  
  /**
   * The default sk of a call that gives none.
   */
  private static final long DEFAULT_SK = -9;

  // please note that this function does not handle errors gracefully, it simply ignores pairs with
  // wrong format or value, and falls back to the default sk if no pair could be used
  @Override
  public Long exec(Tuple input) throws IOException
  {
    if(input == null || input.size() == 0 || input.size() > 2) { 
      throw new IOException("ExtractTopVertical needs one or two arguments, the first is the the 'pvertical' string given by the Ad network, and the second one is an optional default sk to be provided if there is any error or if the input is null or empty tuple");
    }
    String inValue = (String)input.get(0);
    long default_sk = DEFAULT_SK;
    if(input.size()==2) {
      default_sk = DataType.toLong(input.get(1));      
    }
    
    if (inValue == null || inValue.trim().isEmpty()) {
      return default_sk;
    }

    // Limit 0 drops trailing empty parts, so "1080:0.3:" splits into two parts and is accepted.
    String[] verticalSplit = inValue.split(":", 0);

    if (verticalSplit.length % 2 != 0)
    {
      System.out.println("The vertical string must have vertical:percentage pairs. "
                     + "Given input: " + inValue + ". Returning default vertical_sk: " + default_sk);
      return default_sk;
    }
    
    // Double.MIN_VALUE is the smallest positive double, so a percentage of 0 or below never wins.
    // If every pair is like that, the default is returned.
    double max = Double.MIN_VALUE;
    long sk = default_sk;
    
    // Odd indexes hold percentages and the index before each holds its sk. On a tie the first pair
    // is kept.
    for (int i = 1; i < verticalSplit.length; i += 2)
    {
      double perc = 0;
      try {
         perc = Double.valueOf(verticalSplit[i]);
        
      } catch (NumberFormatException e) {
        System.out.println("Bad value for sk (Unable to convert to Double): "+verticalSplit[i]+". Skipping this vertical.");    
        continue;
      }
      
      // max is raised only once the sk is parsed. So a pair with an unparsable sk is skipped:
      // "1080:0.3:x:0.5" returns 1080, and "x:0.5:396:0.45" returns 396.
      if (perc > max) {
        // update the sk as well; if it cannot be parsed the previous sk is kept
        try {
          sk = Long.valueOf(verticalSplit[i - 1]);
         } catch (NumberFormatException e) {
           System.out.println("Bad value for sk (Unable to convert to Long): "+verticalSplit[i-1]+". Skipping this vertical."); 
           continue;
         }
        max = perc;
      }
    }
    return sk;
  }

  public Schema outputSchema(Schema input) 
  {
    try {
      return new Schema(new Schema.FieldSchema(null, DataType.LONG));
    } catch (Exception e){
      System.out.println("Exception in ExtractTopvertical outputSchema: '"+e+"'. Returning null schema.");
    }
    return null;
  }

  //for testing!
  public static void main(String[] args) throws IOException {
    ExtractTopVertical extractor = new ExtractTopVertical();
    Tuple input = new DefaultTuple();
    input.append("1080:0.30068108439445496:396:0.4530520737171173");
    System.out.println(extractor.exec(input));
  }

  /**
   * Two signatures: (chararray) and (chararray, long).
   */
  public List<FuncSpec> getArgToFuncMapping() throws FrontendException{
    List<FuncSpec> funcList = new ArrayList<FuncSpec>();
    Schema schema = new Schema();
    // Can handle one argument
    schema.add(new Schema.FieldSchema(null, DataType.CHARARRAY));
	funcList.add(new FuncSpec(this.getClass().getName(), schema));
    
    // Can handle two arguments, one CHARARRAY the other is LONG
    schema = new Schema();
    schema.add(new Schema.FieldSchema(null, DataType.CHARARRAY));
    schema.add(new Schema.FieldSchema(null, DataType.LONG));
    funcList.add(new FuncSpec(this.getClass().getName(), schema));
    
    return funcList;
  }
}
