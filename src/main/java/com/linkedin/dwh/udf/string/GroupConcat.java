/*
 * Pig eval function that gathers the integer values from every field of every tuple in a bag. It
 * returns them as a sorted, comma-terminated list of distinct values. The TreeSet sorts the values
 * in ascending order and removes duplicates. The marker -9 is dropped whenever any other value is
 * present. More than three distinct values collapse to "-9", and an empty bag gives "".
 */
package com.linkedin.dwh.udf.string;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;

public class GroupConcat extends EvalFunc<String> {
    @Override
    public String exec(Tuple input) throws IOException {
        if(!(input.get(0) instanceof DataBag))
            throw new IOException("Input is not a databag");

        DataBag inputDataBag = DataType.toBag(input.get(0));

        Set<Integer> orderedSet = new TreeSet<Integer>();
        StringBuilder delimitedString = new StringBuilder();
        for(Tuple tuple : inputDataBag){
            for(Object obj : tuple.getAll()) {
                // Every non-null field of every tuple is read as an int, and -1 is stored as -9.
                Integer value = DataType.toInteger(obj);
                if (value == null)
                    continue;
                orderedSet.add(value == -1 ? -9 : value);
            }
        }

        // The -9 marker is kept only when it is the sole value, which gives the string "-9,".
        if(orderedSet.size() > 1 && orderedSet.contains(-9))
            orderedSet.remove(-9);

        // The check comes after the marker is removed, so a set such as {-9, 2, 4, 5} becomes {2,
        // 4, 5} and is still listed.
        if(orderedSet.size() > 3)
            return "-9";

        for(Integer integer : orderedSet)
            delimitedString.append(Integer.toString(integer)).append(",");

        return delimitedString.toString();
    }

    public static void main(String[] args) throws IOException {
        GroupConcat groupConcat = new GroupConcat();
        Tuple input = TupleFactory.getInstance().newTuple();
        DataBag dataBag = BagFactory.getInstance().newDefaultBag();
        input.append("2");
        input.append("5");
        input.append("4");
        // The fields parse to {-9, 2, 4, 5}; -9 is removed, and the output is "2,4,5,".
        input.append("-9");
        dataBag.add(input);

        Tuple inputout = TupleFactory.getInstance().newTuple();
        inputout.append(dataBag);
        System.out.println(groupConcat.exec(inputout));
    }
}
