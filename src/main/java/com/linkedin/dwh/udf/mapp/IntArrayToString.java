/*
 * Collects the integers from the first field of each tuple in a bag, sorts them ascending, and
 * joins them with a comma after every number. The result is then cut to a given maximum length. A
 * null input tuple gives an empty string. A wrong argument count, a non-bag first argument, or a
 * length or element that is not an Integer raises an error.
 */
package com.linkedin.dwh.udf.mapp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;

/**
 * Returns a sorted, comma separated String from an array of Integer,
 * truncated to the given maximum length
 *
 * Example:
 *   Input: [2,4,6] <br>
 *   Output: 2,4,6,
 */
public class IntArrayToString extends EvalFunc<String> {
    @Override
    public String exec(Tuple input) throws IOException {

        if(input == null) {
            return "";
        } else if(input.size() != 2)
            throw new RuntimeException("Error: Invalid number of arguments. Usage: com.linkedin.UDF.IntArrayToString(object, 1024)");

        if (input.getType(0) != DataType.BAG) {
            throw new IOException("IntArrayToString: Incorrect argument type for obj, expecting DataBag");
        }

        DataBag bag = (DataBag) input.get(0);
        Object maxLenObj = input.get(1);

        if (maxLenObj == null) {
            throw new IOException("IntArrayToString: maxStringLength argument is null, expecting Integer");
        } else if (!maxLenObj.getClass().isAssignableFrom(Integer.class)) {
            throw new IOException("IntArrayToString: Incorrect argument type for maxStringLength, expecting Integer");
        }

        Iterator<Tuple> bagIter =  bag.iterator();
        List<Integer> bagList = new ArrayList<Integer>();
        while(bagIter.hasNext()) {
            Tuple tuple = bagIter.next();
            // Only the first field of each tuple is read, and it must be an Integer; a null one is
            // skipped.
            if (tuple.get(0) == null) {
                continue;
            }
            if (!tuple.get(0).getClass().isAssignableFrom(Integer.class)) {
                throw new IOException("IntArrayToString: functionId is not an Integer!");
            }
            bagList.add((Integer)tuple.get(0));
        }

        Collections.sort(bagList);

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bagList.size(); i++) {
            builder.append(bagList.get(i).toString());
            builder.append(",");
        }

        // Truncation counts characters. [2,4,6] builds "2,4,6," (6 chars), and maxLength 4 gives
        // "2,4,". The trailing comma stays when nothing is cut, and an empty bag gives "". A
        // negative maxLength makes substring throw.
        int maxLength = ((Integer)maxLenObj).intValue();
        if (builder.length() > maxLength) {
            return builder.substring(0, maxLength);
        } else {
            return builder.toString();
        }
    }
}
