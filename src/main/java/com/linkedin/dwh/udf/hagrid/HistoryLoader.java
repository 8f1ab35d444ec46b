/*
 * Loads job history files into Pig, one tuple per file. The input format hands each file over
 * unsplit as a single text value. getNext splits that value into lines and pulls quoted job fields
 * and bracketed counter values out of them with plain string searches. prepareToRead must supply
 * the reader before getNext is called, and setLocation points the job at the input paths. A file
 * with no successful finish line gives an empty tuple instead of being skipped.
 */
package com.linkedin.dwh.udf.hagrid;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.pig.LoadFunc;
import org.apache.pig.PigException;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.backend.hadoop.executionengine.mapReduceLayer.PigSplit;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;

public class HistoryLoader extends LoadFunc {

    private RecordReader reader;
    private TupleFactory tupleFactory = TupleFactory.getInstance();
    /**
     * Rebuilt on every getNext call, so nothing carries over from one file to the next.
     */
    private ArrayList<Object> values;

    public InputFormat getInputFormat() throws IOException {
        return new WholeFileInputFormat();
    }

    public Tuple getNext() throws IOException {
        try {
            values = new ArrayList<Object>();
            // False once the reader has no more files; returning null tells Pig the input is
            // finished.
            boolean notDone = reader.nextKeyValue();
            if (!notDone) {
                return null;
            }

            Text value = (Text) reader.getCurrentValue();
            boolean successful = false;

            if (value != null) {
                String record = value.toString();
                String[] lines = record.split("\n");

                for (String text : lines) {
                    // Launch lines add the job id and the launch time. Values are appended in line
                    // order, so these two come before the finish fields only when the launch line
                    // comes first in the file.
                    if (text.contains("LAUNCH_TIME=\"")) {
                        values.add(jobParameters("Job JOBID=\"", text));
                        values.add(jobParameters("LAUNCH_TIME=\"", text));
                    }

                    // Only a finish line with SUCCESS status adds fields: five quoted job values,
                    // then fourteen counters. A missing counter reads as 0 and a missing job value
                    // as an empty string.
                    if (text.contains("FINISH_TIME=\"") && text.contains("JOB_STATUS=\"SUCCESS\"")) {
                        values.add(jobParameters("FINISH_TIME=\"", text));
                        values.add(jobParameters("FINISHED_MAPS=\"", text));
                        values.add(jobParameters("FINISHED_REDUCES=\"", text));
                        values.add(jobParameters("FAILED_MAPS=\"", text));
                        values.add(jobParameters("FAILED_REDUCES=\"", text));
                        values.add(counterParameters("(COMBINE_INPUT_RECORDS)(Combine input records)(", text));
                        values.add(counterParameters("(COMBINE_OUTPUT_RECORDS)(Combine output records)(", text));
                        values.add(counterParameters("(FILE_BYTES_READ)(FILE_BYTES_READ)(", text));
                        values.add(counterParameters("(FILE_BYTES_WRITTEN)(FILE_BYTES_WRITTEN)(", text));
                        values.add(counterParameters("(HDFS_BYTES_READ)(HDFS_BYTES_READ)(", text));
                        values.add(counterParameters("(HDFS_BYTES_WRITTEN)(HDFS_BYTES_WRITTEN)(", text));
                        values.add(counterParameters("(MAP_INPUT_RECORDS)(Map input records)(", text));
                        values.add(counterParameters("(MAP_OUTPUT_BYTES)(Map output bytes)(", text));
                        values.add(counterParameters("(MAP_OUTPUT_RECORDS)(Map output records)(", text));
                        values.add(counterParameters("(REDUCE_INPUT_RECORDS)(Reduce input records)(", text));
                        values.add(counterParameters("(REDUCE_INPUT_GROUPS)(Reduce input groups)(", text));
                        values.add(counterParameters("(REDUCE_OUTPUT_RECORDS)(Reduce output records)(", text));
                        values.add(counterParameters("(REDUCE_SHUFFLE_BYTES)(Reduce shuffle bytes)(", text));
                        values.add(counterParameters("(SPILLED_RECORDS)(Spilled Records)(", text));

                        successful = true; // any successful job line marks the whole history successful
                    }
                }
            }

            Tuple t;
            // Without a success line, any collected launch values are discarded and an empty tuple
            // is returned.
            if (successful) {
                t = tupleFactory.newTuple(values);
            } else {
                t = tupleFactory.newTuple(new ArrayList<Object>());
            }
            return t;
        } catch (InterruptedException e) {
            int errCode = 6018;
            String errMsg = "Error while reading input";
            throw new ExecException(errMsg, errCode,
                    PigException.REMOTE_ENVIRONMENT, e);
        }
    }

    public void prepareToRead(RecordReader inReader, PigSplit split) throws IOException {
        reader = inReader;
    }

    public void setLocation(String location, Job job) throws IOException {
        FileInputFormat.setInputPaths(job, location);
    }

    /**
     * Returns the text after param up to the next closing parenthesis, or 0 when param or that
     * parenthesis is absent. For (MAP_INPUT_RECORDS)(Map input records)(42) it returns 42.
     */
    private String counterParameters(String param, String line) throws IOException, InterruptedException {
        int i;
        if ((i = line.indexOf(param)) != -1 && line.indexOf(")", i + param.length()) != -1) {
            return line.substring(i + param.length(), line.indexOf(")", i + param.length()));
        }
        return "0";
    }

    /**
     * Returns the text after param up to the next double quote, or an empty string when either one
     * is absent. For FINISH_TIME="123" it returns 123.
     */
    private String jobParameters(String param, String line) throws IOException, InterruptedException {
        int i;
        if ((i = line.indexOf(param)) != -1 && line.indexOf("\"", i + param.length()) != -1) {
            return line.substring(i + param.length(), line.indexOf("\"", i + param.length()));
        }
        return "";
    }
}
