/*
 * Checks the #LATEST suffix of PrevAvroStorage. Loading a folder of dated snapshot subfolders
 * gives the one before the newest, a folder holding a single snapshot file loads as it is, and a
 * missing folder fails.
 */
package com.linkedin.dwh.udf.prevsnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.linkedin.LocalPig;

import java.io.File;
import java.nio.file.Files;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.junit.Test;

public class PrevAvroStorageTest {

  @Test
  public void latestLoadsSnapshotBeforeNewestSkippingMarkers() throws Exception {
    File root = Files.createTempDirectory("snaps").toFile();
    Schema schema = new Schema.Parser().parse(
        "{\"type\":\"record\",\"name\":\"r\",\"fields\":[{\"name\":\"day\",\"type\":\"string\"},"
        + "{\"name\":\"n\",\"type\":\"int\"}]}");
    // Three daily subfolders each get one Avro file whose record's day field names its folder, so
    // the loaded row shows which snapshot was picked.
    for (String day : new String[] {"20240101", "20240102", "20240103"}) {
      File dir = new File(root, day);
      dir.mkdir();
      DataFileWriter<GenericRecord> writer =
          new DataFileWriter<GenericRecord>(new GenericDatumWriter<GenericRecord>(schema));
      writer.create(schema, new File(dir, "part-0.avro"));
      GenericRecord record = new GenericData.Record(schema);
      record.put("day", day);
      record.put("n", 1);
      writer.append(record);
      writer.close();
    }
    // The marker file sits beside the folders; the expected 20240102 shows it is not counted as a
    // snapshot.
    new File(root, "_SUCCESS").createNewFile();
    assertEquals("[(20240102,1)]", LocalPig.dump("A", "A = LOAD '" + root.getAbsolutePath()
        + "#LATEST' USING com.linkedin.dwh.udf.prevsnap.PrevAvroStorage();").toString());
    // a folder with one snapshot file has no earlier one and loads as it is
    assertEquals("[(20240103,1)]", LocalPig.dump("A", "A = LOAD '" + root.getAbsolutePath()
        + "/20240103#LATEST' USING com.linkedin.dwh.udf.prevsnap.PrevAvroStorage();").toString());
  }

  @Test
  public void latestOfMissingFolderFails() throws Exception {
    try {
      LocalPig.dump("A", "A = LOAD '/nonexistent-snaps#LATEST' USING com.linkedin.dwh.udf.prevsnap.PrevAvroStorage();");
      fail("no error");
    } catch (Exception expected) {
      // The message must name the missing path, so an unrelated failure does not pass.
      assertTrue(expected.toString(), expected.toString().contains("path does not exist"));
    }
  }
}
