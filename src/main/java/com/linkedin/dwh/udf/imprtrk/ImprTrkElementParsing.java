/*
 * Pig function that turns one record of key/value data into a bag of (key, value, position)
 * tuples. Field 0 picks the parser: nus scans a string for pair(key=..., value=...) entries, impr
 * copies a map's entries, and pair reads the remaining fields two at a time. Only nus records real
 * positions; the other two use -1. An empty result becomes a single all-null tuple, so the bag is
 * never empty.
 */
package com.linkedin.dwh.udf.imprtrk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pig.EvalFunc;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class ImprTrkElementParsing extends EvalFunc<DataBag>
{

	private static final String NUSTYPE = "nus"; 
	private static final String IMPRTYPE = "impr";
	private static final String PAIRWISE = "pair";

	/**
	 * The lazy groups stop the key at the first comma and the value at the first closing
	 * parenthesis, so a value that contains ) is cut short.
	 */
	Pattern p = Pattern.compile("pair\\(key=(.*?),\\s*value=(.*?)\\)");
	
	@Override
	public DataBag exec(Tuple input) throws IOException
	{
		// Both a type and a payload are required, and an unknown type throws.
		if (input.size() < 2)
		{
			throw new IOException("cannot run");
		}
		String type = (String)input.get(0);
		Object payload = input.get(1);
		if (type == null || payload == null)
		{
			throw new IOException("Objects cannot be null");
		}
		List<Tuple> tupleList = null;
		if(type.equalsIgnoreCase(NUSTYPE))
		{
			tupleList = parseNUSContent((String)input.get(1));
		}
		else if(type.equalsIgnoreCase(IMPRTYPE))
		{
			// Map entries are copied as they are, not converted to strings, in the map's own
			// iteration order.
			tupleList = parseIMPRContent((Map)input.get(1));
		}	
		else if(type.equalsIgnoreCase(PAIRWISE))
		{
			tupleList = parsePairwiseContent(input);
		}
		else
		{
			throw new RuntimeException("type is not valid: " + type);
		}
		// Keeps one placeholder row so that records with no pairs still produce output.
		if(tupleList.size() == 0)
		{
		   Tuple newGroup = TupleFactory.getInstance().newTuple(3);
		   newGroup.set(0, null);
           newGroup.set(1, null);
           newGroup.set(2, null);
           tupleList.add(newGroup);			
		}
		return BagFactory.getInstance().newDefaultBag(tupleList);
	}

	private List<Tuple> parsePairwiseContent(Tuple input) throws IOException {
		List<Tuple> tupleList = new ArrayList<Tuple>();
		// Field 0 is the type, so the pairs need an odd total size. For (pair, a, 1, b, 2) the
		// result is (a, 1, -1) and (b, 2, -1).
		if (input.size() %2 != 1)
		{
			throw new RuntimeException("Count of input to pairwise is not even: " + input.size() + " " + input.toString());
		}
		for(int i = 1; i < input.size(); i = i+2)
		{
			Tuple newGroup = TupleFactory.getInstance().newTuple(3);
		    // Keys and values are converted to strings to match the chararray fields in the output
		    // schema.
		    newGroup.set(0, DataType.toString(input.get(i)));
		    newGroup.set(1, DataType.toString(input.get(i+1)));
		    newGroup.set(2, -1);
		    tupleList.add(newGroup);
		}
		return tupleList;
	}

	private List<Tuple> parseIMPRContent(Map<Object, Object> content) throws ExecException {
		List<Tuple> tupleList = new ArrayList<Tuple>();
		for(Map.Entry<Object, Object> e : content.entrySet())
		{
			Tuple t = TupleFactory.getInstance().newTuple(3);
			t.set(0, e.getKey());
			t.set(1, e.getValue());
			t.set(2, -1);
			tupleList.add(t);
		}
		return tupleList;
	}

	private List<Tuple> parseNUSContent(String content) throws ExecException {
		List<Tuple> tupleList = new ArrayList<Tuple>();
		Matcher m = p.matcher(content);
		boolean result = m.find();
		int pos = 0;
		// Positions count the matches from 0 in the order they appear; pair(key=k, value=v) on its
		// own gives (k, v, 0).
		while(result)
		{
		   Tuple t = TupleFactory.getInstance().newTuple(3);
		   t.set(0, m.group(1));
		   t.set(1, m.group(2));
		   t.set(2, pos++);
		   result = m.find();
		   tupleList.add(t);
		}
		return tupleList;
	}

	/**
	 * Declares a bag named after this class that holds tuples of key, value and position.
	 */
	@Override
    public Schema outputSchema(Schema input) 
    {
        try
        {
            Schema tupleSchema = new Schema();
            tupleSchema.add(new Schema.FieldSchema(new String("key"), null, DataType.CHARARRAY));
            tupleSchema.add(new Schema.FieldSchema(new String("value"), null, DataType.CHARARRAY));
            tupleSchema.add(new Schema.FieldSchema(new String("position"), null, DataType.INTEGER));
            Schema bagSchema = new Schema();
            bagSchema.add(new Schema.FieldSchema(null, tupleSchema, DataType.TUPLE));
            return new Schema(new Schema.FieldSchema(getClass().getSimpleName(), bagSchema, DataType.BAG));
        }
        catch(Exception e)
        {
            System.out.println("exception in DelimitedColumnEntryToRowsConverter outputSchema: '" + e + "'; returning null schema.\n");
            return null;
        }
    }
	
	/**
	 * Prints the key and value of each pair the pattern finds in a sample list string.
	 */
	public static void main(String[] args) {
		
		Pattern p = Pattern.compile("pair\\(key=(.*?),\\s*value=(.*?)\\)");
		String s = "[pair(key=view_type, value=CHRON_SPLIT), pair(key=section, value=member), pair(key=mid, value=30435819), pair(key=update_id, value=13299df9-1a6b-40aa-856a-994827ede6f1), pair(key=poster_id, value=30435819)]";
		Matcher m = p.matcher(s);
		
		boolean result = m.find();
		while(result) {
		   System.out.println(m.group(1));
		   System.out.println(m.group(2));
		   result = m.find();
		}
		
		
	}

}
