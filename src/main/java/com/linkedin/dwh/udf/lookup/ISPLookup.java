/*
 * Pig UDF that maps an IP address to a lowercase (isp, org) tuple using two database files. The
 * constructor resolves both paths and getCacheFiles ships the files under fixed symlink names.
 * exec opens each LookupService from those symlinks into static fields shared across instances.
 * exec therefore depends on both files being present in the working directory.
 */
package com.linkedin.dwh.udf.lookup;

import com.linkedin.dwh.geoipfork.LookupService;
import com.linkedin.helper.UDFUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.DefaultTuple;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class ISPLookup extends EvalFunc<Tuple> {

  /**
   * Created on the first non-blank input and kept for the life of the JVM.
   */
  private static LookupService ISP_LOOKUP_SERVICE = null;
  private static LookupService ORG_LOOKUP_SERVICE = null;
  private static final String UNKNOWN = "unknown";
  private final String ispFile;
  private final String orgFile;

  /**
   * Both paths are resolved against the default Hadoop file system only to build the cache list;
   * exec never opens them directly.
   */
  public ISPLookup(String ispFile, String orgFile) throws IOException {
    FileSystem fs = FileSystem.get(new Configuration());
    this.ispFile = UDFUtils.resolveLatest(ispFile, fs);
    this.orgFile = UDFUtils.resolveLatest(orgFile, fs);
  }

  @Override
  public Tuple exec(Tuple tuple) throws IOException {
    // These defaults are returned for null input, a tuple of another size, and a null or blank
    // address.
    Tuple output = TupleFactory.getInstance().newTuple(2);
    output.set(0, UNKNOWN);
    output.set(1, UNKNOWN);

    if (tuple != null && tuple.size() == 1) {
      String ipAddress = (tuple.get(0) == null ? "" : tuple.get(0).toString());
      if (StringUtils.isBlank(ipAddress))
        return output;

      // Lookup files are read from the distributed-cache symlinks set up in getCacheFiles().
      if (ISP_LOOKUP_SERVICE == null) {
        // No readability check or fallback path is tried before opening the symlink.
        ISP_LOOKUP_SERVICE = new LookupService("./GeoIPISP.dat", 0);
      }

      if (ORG_LOOKUP_SERVICE == null) {
        ORG_LOOKUP_SERVICE = new LookupService("./GeoIPOrg.dat", 0);
      }

      String isp = ISP_LOOKUP_SERVICE.getOrg(ipAddress);
      String org = ORG_LOOKUP_SERVICE.getOrg(ipAddress);

      // Null results become unknown, but a non-null blank result trims to an empty string rather
      // than unknown.
      output.set(0, isp == null ? UNKNOWN : isp.trim().toLowerCase());
      output.set(1, org == null ? UNKNOWN : org.trim().toLowerCase());

      return output;
    }
    return output;
  }

  @Override
  public Schema outputSchema(Schema input) {
    try {
      Schema tupleSchema = new Schema();
      tupleSchema.add(new Schema.FieldSchema("isp", DataType.CHARARRAY));
      tupleSchema.add(new Schema.FieldSchema("org", DataType.CHARARRAY));
      // A single tuple-typed field named from the lowercased class name; any exception yields a
      // null schema.
      return new Schema(new Schema.FieldSchema(getSchemaName(this.getClass().getName().toLowerCase(), input), tupleSchema,
          DataType.TUPLE));
    } catch (Exception e) {
      System.out.println("exception in GeoLookup outputSchema: '" + e + "'; returning null schema.\n");
      return null;
    }
  }

  @Override
  public List<String> getCacheFiles() {
    List<String> distFiles = new ArrayList<String>(2);
    // The names after # are the symlinks exec opens, so they must match the paths there.
    distFiles.add(ispFile + "#GeoIPISP.dat");
    distFiles.add(orgFile + "#GeoIPOrg.dat");
    return Collections.unmodifiableList(distFiles);
  }

  public static void main(String[] args) throws IOException {
    // Prints each result and the seconds elapsed since start; the second timing is cumulative and
    // includes the first call, which opens both services.
    long start = System.currentTimeMillis();
    ISPLookup udf = new ISPLookup("property/GeoIPISP.dat", "property/GeoIPOrg.dat");
    DefaultTuple tuple = new DefaultTuple();
    tuple.append("203.0.113.20");
    System.out.println(udf.exec(tuple));
    System.out.println((System.currentTimeMillis() - start) / 1000.0);
    tuple = new DefaultTuple();
    tuple.append("203.0.113.30");
    System.out.println(udf.exec(tuple));
    System.out.println((System.currentTimeMillis() - start) / 1000.0);

  }

}
