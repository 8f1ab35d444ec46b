/*
 * Pulls two values out of a job configuration XML string in field 0. The first is the
 * pig.script.id and mapred.job.name values joined by a space. The second is the mapred.jar path
 * between the fixed job tracker prefix and .jar.
 */
package com.linkedin.dwh.udf.hagrid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;

public class ParseXml extends EvalFunc<Tuple> {

    @Override
    public Tuple exec(Tuple input) throws IOException {
        TupleFactory tf = TupleFactory.getInstance();
        List<String> values = new ArrayList<String>();

        if (input == null || input.size() == 0) {
            return null;
        }

        try {
            String inputString = (String) input.get(0);

            values.add(getValue("<name>pig.script.id</name><value>", "</value>", inputString) + " " +
                    getValue("<name>mapred.job.name</name><value>", "</value>", inputString));

            values.add(getValue("<name>mapred.jar</name><value>/grid/a/mapred/local/jobTracker/", ".jar</value>",
                    inputString));

            return tf.newTuple(values);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the text between name and the first end after it, or null when name is absent. A
     * missing end makes substring throw, and exec turns that into a null result.
     */
    private String getValue(String name, String end, String input) {
        int start = input.indexOf(name);

        if (start == -1) {
            return null;
        }

        return input.substring(start + name.length(), input.indexOf(end, start));
    }
}
