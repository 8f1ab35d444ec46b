/*
 * Loads Avro data through the piggybank AvroStorage loader with its schema check turned off, and
 * lets a location ending in #LATEST resolve to one child entry of that directory instead of the
 * directory itself. Of the overridden methods, only relativeToAbsolutePath adds behaviour;
 * getSchema and setLocation pass straight to the parent. The shared PATH_FILTER keeps names
 * starting with an underscore or a dot out of the child listing, so they never count as
 * candidates.
 */
package com.linkedin.dwh.udf.prevsnap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.pig.ResourceSchema;
import org.apache.pig.piggybank.storage.avro.AvroStorage;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PrevAvroStorage extends AvroStorage {
  private final Map<String, String> dateParams = null;
  private static DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyyMMdd");
  private static DateTimeFormatter dtfwHour = DateTimeFormat.forPattern("yyyyMMddHH");


  public PrevAvroStorage() throws Exception {
    // The single option handed to the parent is what turns off its schema check; a caller cannot
    // change it.
    super(new String[] {"no_schema_check"});
  }

  @Override
  public ResourceSchema getSchema(String location, Job job) throws IOException {
    return super.getSchema(location, job);
  }

  @Override
  public void setLocation(String location, Job job) throws IOException {
      super.setLocation(location, job);
  }

  @Override
  public String relativeToAbsolutePath(String location, Path curDir)
            throws IOException {
    // A fresh default Configuration is built here, so the lookup uses the default filesystem from
    // that configuration rather than anything taken from a job.
    final Configuration c = new Configuration();
    final FileSystem fs = FileSystem.get(c);
    // Only a location ending in #LATEST is rewritten; the marker is cut at its first occurrence,
    // so "/data/x#LATEST" is looked up as "/data/x".
    if(location.endsWith("#LATEST")) {
        Path p = new Path(location.substring(0, location.indexOf("#LATEST")));
        Path latest=p;

        // globStatus yields null or an empty array when nothing matches, and that case becomes the
        // IOException below.
        FileStatus[] gs = fs.globStatus(p);
        if(gs != null &&  gs.length != 0){
            // Lists only the direct children of the path, after PATH_FILTER has removed hidden and
            // marker entries.
            FileStatus[] statuses = fs.listStatus(p,PATH_FILTER);
            if (statuses.length > 1){
                // After sorting by path the next-to-last entry is chosen, one before the newest,
                // e.g. of a, b, c it picks b. With fewer than two children the bare directory is
                // used.
                Arrays.sort(statuses);
                latest= statuses[statuses.length-2].getPath();
            }
            // The chosen child, or the bare directory, still goes through the parent's normal
            // resolution against curDir.
            return super.relativeToAbsolutePath(latest.toString(), curDir);
        }
        else
        {
            throw new IOException("path does not exist: " + location + "\n");
        }
    }
    else {
        return super.relativeToAbsolutePath(location, curDir);
    }
  }



  public static PathFilter PATH_FILTER = new PathFilter() {
    public boolean accept(Path path) {
      // For example, "_SUCCESS" and ".tmp" are rejected, while "part-0" is accepted.
      return !path.getName().startsWith("_") && !path.getName().startsWith(".");
    }
  };

}
