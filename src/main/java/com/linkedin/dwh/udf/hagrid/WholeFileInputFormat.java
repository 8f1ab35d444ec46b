/*
 * Hadoop input format that never splits a file, so each file reaches one WholeFileRecordReader as
 * a whole, with NullWritable keys and Text values.
 */
package com.linkedin.dwh.udf.hagrid;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class WholeFileInputFormat extends FileInputFormat<NullWritable, Text> {
    protected boolean isSplitable(JobContext context, Path file) {
        return false;
    }

    /**
     * The reader is initialized with the split here, and the task status is set to the split's
     * description.
     */
    public RecordReader<NullWritable, Text> createRecordReader(InputSplit split, TaskAttemptContext taskContext) throws IOException, InterruptedException {
        WholeFileRecordReader reader = new WholeFileRecordReader();
        reader.initialize(split, taskContext);
        taskContext.setStatus(split.toString());
        return reader;
    }
}
