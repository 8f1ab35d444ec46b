package com.linkedin.grandfathering;

import java.io.IOException;
import java.util.Iterator;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.schema.Schema;
import org.apache.pig.impl.util.Utils;

/**
 * For each tuple in the bag, emits (first field, zero-based position) in the bag's iteration
 * order. An empty bag gives an empty bag, and a null bag gives null.
 */
public class EXPLODE_BAG extends
		EvalFunc<DataBag> {

	private static final BagFactory bagFactory = BagFactory.getInstance();
	private static final TupleFactory tupleFactory = TupleFactory.getInstance();

	@Override
	public DataBag exec(Tuple input) throws IOException {
		if (input == null) {
			return null;
		}

		if (input.size() != 1) {
			throw new IOException("EXPLODE_BAG(c1): Incorrect number of inputs");
		}

		if (input.get(0) == null) {
			return null;
		}

		// Make sure the value passed is a DataBag
		if (input.getType(0) != DataType.BAG) {
			throw new IOException("EXPLODE_BAG(c1): Incorrect argument type");
		}

		// Create a new (output) Bag
		DataBag val = (DataBag) input.get(0);
		DataBag outputBag = bagFactory.newDefaultBag();
		int pos = 0;
		for (Iterator<Tuple> itr = val.iterator(); itr.hasNext();) {
			Tuple it = itr.next();
			Tuple t = tupleFactory.newTuple(2);
			t.set(0, it.get(0));
			t.set(1, pos++);
			outputBag.add(t);
		}
		

		return outputBag;
	}

	@Override
    public Schema outputSchema(Schema input) {
        try {
            String fieldName = input.getField(0).alias;
            // Takes the type of the first field of the inner tuple. Alias "ids" over bag{t:(long)}
            // gives "ids:bag{t:tuple(value: long, position: int)}". Any failure yields a null
            // schema.
            String dataType = DataType.findTypeName(input.getField(0).schema.getField(0).schema.getField(0).type);
            String pigSchema = fieldName + ":bag{t:tuple(value: " + dataType + ", position: int)}";
            return Utils.getSchemaFromString(pigSchema);
        }catch(Exception e){
            System.out.println("exception in EXPLODE_BAG outputSchema: '"+e+"'; returning null schema.\n");
        }
        return null;
    }
}
