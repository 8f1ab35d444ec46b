/*
 * Does the same as SanitizeBruteForce but writes the character sets as Java POSIX classes:
 * whitespace becomes underscores, other control characters become dots, and a null or empty result
 * falls back to the second argument. Only two arguments are read though four are allowed, and main
 * prints sample lines from a local file before and after.
 */
package com.linkedin.dwh.udf.string;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.DefaultTuple;
import org.apache.pig.data.Tuple;

public class SanitizePosix extends EvalFunc<String> {
    /**
     * Without the UNICODE_CHARACTER_CLASS flag these classes cover ASCII only: Space is [
     * \t\n\x0B\f\r] and Cntrl is [\x00-\x1F\x7F].
     */
    public static final String regexSpace = "\\p{Space}";
    public static final String regexDelete = "\\p{Cntrl}";

    @Override
    public String exec(Tuple input) throws IOException {
        if (input == null || input.size() == 0) throw new IOException("Wrong number of arguments");
        if (input.size() != 2 && input.size() != 4)
            throw new IOException("Wrong number of arguments, either 2 or 4 is required");
        String in = DataType.toString(input.get(0));
        String replacement = DataType.toString(input.get(1));
        // Order matters because the Space characters other than the plain space are also Cntrl;
        // replacing them first makes them underscores, not dots.
        if (in != null) {
            in = in.replaceAll(regexSpace, "_");
            in = in.replaceAll(regexDelete, ".");
        }
        // swap out if input came back empty
        if (in == null || in.length() == 0) {
            in = replacement;
        }
        return in;
    }
    
    
    public static void main(String[] args) throws IOException {
        SanitizePosix sanitizePosix = new SanitizePosix();
        BufferedReader br = new BufferedReader(new FileReader("/home/sampleuser/temp/utf8/non-bmp_chars.txt"));
        String input = null;

        try {
        while((input = br.readLine()) != null) {
            String split[] = input.split("");
            if (split.length < 2) continue;
            Tuple tuple = new DefaultTuple();
            tuple.append(split[1]);
            tuple.append("NULL");
            System.out.println("original: " + split[1]);
            String output = sanitizePosix.exec(tuple);
            System.out.println("sanitized: " + output +"\n");
        }
        } finally {
            br.close();
        }

    }
}
