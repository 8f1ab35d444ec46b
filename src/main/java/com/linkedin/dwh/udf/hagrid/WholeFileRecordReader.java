/*
 * Reads each input split as one whole file held in memory. initialize only stores the split and
 * the task context. The first nextKeyValue opens the file through the file system named in the
 * job's configuration and reads split.getLength() bytes from its start into the reused Text value;
 * every later call returns false. getProgress reads the same flag, so it jumps from 0 to 1 once
 * that single read is done.
 */
package com.linkedin.dwh.udf.hagrid;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * Gives exactly one record per file: a null key and the file's whole text as the value.
 */
public class WholeFileRecordReader extends RecordReader<NullWritable, Text> {
    private FileSplit split;
    private TaskAttemptContext context;
    private final Text value = new Text();
    /**
     * Set only after a successful read; it makes later nextKeyValue calls return false and
     * getProgress report 1.
     */
    private boolean processed = false;

    public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
        this.split = (FileSplit) split;
        this.context = context;
    }

    public boolean nextKeyValue() throws IOException, InterruptedException {
        if (processed) {
            return false;
        }
        // The buffer is sized from the split's length cast to int, and reading starts at the
        // file's beginning, so the value is the full file only when the split covers all of it.
        byte[] contents = new byte[(int) split.getLength()];
        Path file = split.getPath();
        FileSystem fs = file.getFileSystem(context.getConfiguration());
        FSDataInputStream in = null;
        try {
            in = fs.open(file);
            IOUtils.readFully(in, contents, 0, contents.length);
            value.set(contents, 0, contents.length);
        } finally {
            // Closing in finally releases the stream even when readFully throws; processed then
            // stays false, because the exception leaves before it is set.
            IOUtils.closeStream(in);
        }
        processed = true;
        return true;
    }

    public NullWritable getCurrentKey() throws IOException, InterruptedException {
        return NullWritable.get();
    }

    public Text getCurrentValue() throws IOException, InterruptedException {
        return value;
    }

    public float getProgress() throws IOException, InterruptedException {
        return processed ? 1.0f : 0.0f;
    }

    public void close() throws IOException {
    }
}
