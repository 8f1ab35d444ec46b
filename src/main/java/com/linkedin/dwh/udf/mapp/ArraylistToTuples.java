package com.linkedin.dwh.udf.mapp;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;

/**
 * Takes in a string which would be a concatenation of elements of Java ArrayList and returns individual
 * tuples of that ArrayList
 *
 */
public class ArraylistToTuples extends EvalFunc<DataBag> {
    @Override
    public DataBag exec(Tuple input) throws IOException {
        if(input == null || input.size() != 1 || input.get(0) == null)
            return null;

        // Expects the form of a list's toString, such as "[a, b]". The first and last characters
        // are dropped without checking what they are; shorter text reads like "[]".
        String arrayListString = ((String) input.get(0)).trim();

        // get rid of the first and last characters
        String valuesArray = arrayListString.length() < 2 ? "" : arrayListString.substring(1, arrayListString.length() - 1);
        // split on the comma (,)
        String valueList[] = valuesArray.split(",");

        // iterate over individual components and populate the tuples
        DataBag bag = BagFactory.getInstance().newDefaultBag();
        // Each piece becomes a one-field tuple. Pieces are not trimmed, so "[a, b]" yields ("a")
        // and (" b").
        for(String value: valueList) {
            Tuple tempTuple = TupleFactory.getInstance().newTuple();
            tempTuple.append(value);

            bag.add(tempTuple);
        }

        return bag;
    }
}
