/*
 * Splits the first field into a Pig bag of one-field tuples, using the second field as a Java
 * regular expression for the delimiter.
 */
package com.linkedin.dwh.udf.string;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;

public class TextTokenizer extends EvalFunc<DataBag> {

    private static final BagFactory   bagFactory   = BagFactory.getInstance();

    private static final TupleFactory tupleFactory = TupleFactory.getInstance();

    /**
     * @param input: two fields: the first is the input string, the second
     *               is a regex that is used as the delimiter
     */
    @Override
    public DataBag exec(Tuple input) throws IOException {
        // A null tuple or a null field gives null, while a wrong field count is an error.
        if (input == null) {
            return null;
        }
        if (input.size() != 2) {
            throw new IOException("TextTokenizer(c1): Incorrect number of inputs");
        }
        if (input.get(0) == null || input.get(1) == null) {
            return null;
        }

        String delimiter = input.get(1).toString();
        String delimitedFieldValue = input.get(0).toString();

        DataBag outputBag = bagFactory.newDefaultBag();
        // String.split drops trailing empty strings but keeps inner ones: "a,,b,," with "," gives
        // a, empty, b, and an empty input gives one empty tuple. Regex metacharacters such as "|"
        // must be escaped to split literally.
        String[] values = delimitedFieldValue.split(delimiter);

        for (String str : values) {
            outputBag.add(tupleFactory.newTuple(str));
        }
        return outputBag;

    }

    /**
     * Runs exec on an empty string with "//" as the delimiter.
     */
    public static void main(String[] arg) {
        TextTokenizer test = new TextTokenizer();

        try {
            List<String> listForTuples = new LinkedList<String>();
            listForTuples.add("");
            listForTuples.add("//");

            DataBag b = test.exec(tupleFactory.newTuple(listForTuples));
            b.equals(b);
        } catch (IOException e) {

        }
    }
}
