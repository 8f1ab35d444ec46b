/*
 * Writes job history files into a temporary folder and loads them with HistoryLoader, then checks
 * that ParseXml pulls names and the job id from job configuration text.
 */
package com.linkedin.dwh.udf.hagrid;

import static org.junit.Assert.assertEquals;

import com.linkedin.LocalPig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class HagridTest {

  @Test
  public void historyLoaderGivesOneTuplePerHistoryFile() throws Exception {
    Path dir = Files.createTempDirectory("history");
    String launch = "Job JOBID=\"job_1\" LAUNCH_TIME=\"100\" .";
    // The good file has a launch line and a finish line with task counts and one counter. The
    // failed file ends with a FAILED status.
    Files.write(dir.resolve("ok"), Arrays.asList(launch, "Job JOBID=\"job_1\" FINISH_TIME=\"200\" "
        + "JOB_STATUS=\"SUCCESS\" FINISHED_MAPS=\"3\" FINISHED_REDUCES=\"1\" FAILED_MAPS=\"0\" "
        + "FAILED_REDUCES=\"2\" COUNTERS=\"{(MAP_INPUT_RECORDS)(Map input records)(42)}\" ."));
    Files.write(dir.resolve("failed"), Arrays.asList(launch,
        "Job JOBID=\"job_1\" FINISH_TIME=\"200\" JOB_STATUS=\"FAILED\" ."));
    List<String> out = new java.util.ArrayList<String>();
    for (Object t : LocalPig.dump("A", "A = LOAD '" + dir + "' USING com.linkedin.dwh.udf.hagrid.HistoryLoader();")) {
      out.add(t.toString());
    }
    Collections.sort(out);
    // Results are sorted as strings so file order does not matter. The failed file gives an empty
    // tuple. The other gives the job id, the two times, finished and failed maps and reduces
    // (3,1,0,2), then counter columns with 42 in one slot and 0 in the rest.
    assertEquals("[(), (job_1,100,200,3,1,0,2,0,0,0,0,0,0,42,0,0,0,0,0,0,0)]", out.toString());
  }

  @Test
  public void parseXmlTakesScriptJobNameAndJarFromJobConf() throws Exception {
    String conf = "<property><name>pig.script.id</name><value>s1</value></property>"
        + "<property><name>mapred.job.name</name><value>daily</value></property>"
        + "<property><name>mapred.jar</name><value>/grid/a/mapred/local/jobTracker/job_7.jar</value></property>";
    // The script id and job name are joined by a space, and the id is the jar's file name without
    // ".jar". With none of these properties the text reads "null null" and the id is empty.
    assertEquals("(s1 daily,job_7)", new ParseXml().exec(LocalPig.tuple(conf)).toString());
    assertEquals("(null null,)", new ParseXml().exec(LocalPig.tuple("<conf/>")).toString());
  }
}
