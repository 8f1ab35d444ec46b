/*
 * Pig UDF that maps an IP address string to a lowercase tuple of country code, region, city and
 * postal code, read from a geo database file. The constructor resolves the file path and
 * getCacheFiles ships it to tasks under a fixed symlink name. On its first non-null input, exec
 * opens a LookupService into a static field that every instance in the JVM then shares. tupleSize,
 * initTuple, setTupleWithLocation and initTupleSchema are the hooks subclasses extend, and all
 * four must agree on field count and order.
 */
package com.linkedin.dwh.udf.lookup;

import com.linkedin.dwh.geoipfork.Location;
import com.linkedin.dwh.geoipfork.LookupService;
import com.linkedin.helper.UDFUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.log4j.Logger;
import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class GeoLookup extends EvalFunc<Tuple> {

  protected static final String UNKNOWN = "unknown";
  private static final Logger LOGGER = Logger.getLogger(GeoLookup.class);
  /**
   * Opened once per JVM by the first exec call with usable input; later instances reuse it even
   * when their resolved file differs.
   */
  private static LookupService GEO_LOOKUP_SERVICE;
  private final String localGeoIPCityFile;

  /**
   * Resolves the given path against the default Hadoop file system through UDFUtils.resolveLatest;
   * the result feeds both the first open attempt in exec and getCacheFiles.
   */
  public GeoLookup(String file) throws IOException {
    localGeoIPCityFile = UDFUtils.resolveLatest(file, FileSystem.get(new Configuration()));
  }

  public Tuple exec(Tuple tuple) throws IOException {

    // Every return path hands back this tuple, so null input, a tuple of another size or a null
    // location all yield the defaults from initTuple.
    Tuple output = TupleFactory.getInstance().newTuple(tupleSize());
    initTuple(output);

    if (tuple != null && tuple.size() == 1 && tuple.get(0) != null) {
      if (null == GEO_LOOKUP_SERVICE) {
        // Try the resolved file first, then the distributed-cache symlink.
        String[] fileNames = {localGeoIPCityFile, "./GeoIPCity.dat"};
        for (String fileName : fileNames) {
          File file = new File(fileName);
          if (file.canRead()) {
            // The first readable candidate wins, so the resolved path is preferred over the cache
            // symlink.
            GEO_LOOKUP_SERVICE = new LookupService(file, 0);
            break;
          }
        }
        if (null == GEO_LOOKUP_SERVICE) {
          // Reached only when neither candidate is readable, failing the call instead of returning
          // defaults.
          throw new IllegalStateException(
              "Unable to initialize LookupService with " + Arrays.toString(fileNames));
        }
      }

      Location location = null;
      try {
        // Any lookup failure prints the offending input to stderr and is rethrown as IOException,
        // so a malformed address stops the call rather than yielding defaults.
        location = GEO_LOOKUP_SERVICE.getLocation(tuple.get(0).toString());
      } catch (Exception e) {
        e.printStackTrace();
        System.err.println("input to GEO_LOOKUP_SERVICE: " + tuple.get(0).toString());
        throw new IOException();
      }

      // A null location leaves the defaults in place.
      if (location != null) {
        setTupleWithLocation(output, location);
      }

      return output;
    }
    return output;
  }

  public List<String> getCacheFiles() {
    // The #GeoIPCity.dat suffix names the symlink created in each task's working directory, which
    // is the ./GeoIPCity.dat candidate tried in exec.
    return Collections.singletonList(localGeoIPCityFile + "#GeoIPCity.dat");
  }

  /**
   * Field count of the output tuple; subclasses append their fields starting at this value.
   */
  protected int tupleSize() {
    return 4;
  }

  protected void initTuple(Tuple output) throws IOException {
    int i = 0;
    output.set(i++, UNKNOWN);
    output.set(i++, UNKNOWN);
    output.set(i++, UNKNOWN);
    output.set(i++, "");
  }

  protected void setTupleWithLocation(Tuple output, Location location) throws IOException {
    int i = 0;
    // Each string is trimmed and lowercased, and blank values fall back to the defaults: a
    // countryCode of " US " becomes "us", while a blank city stays "unknown" and a blank postal
    // code stays "".
    output.set(i++, StringUtils.isBlank(location.countryCode) ? UNKNOWN : location.countryCode.trim().toLowerCase());
    output.set(i++, StringUtils.isBlank(location.region) ? UNKNOWN : location.region.trim().toLowerCase());
    output.set(i++, StringUtils.isBlank(location.city) ? UNKNOWN : location.city.trim().toLowerCase());
    output.set(i++, StringUtils.isBlank(location.postalCode) ? "" : location.postalCode.trim().toLowerCase());
  }

  /**
   * Field order here must match initTuple and setTupleWithLocation.
   */
  protected void initTupleSchema(Schema tupleSchema) {
    tupleSchema.add(new Schema.FieldSchema("countryCode", DataType.CHARARRAY));
    tupleSchema.add(new Schema.FieldSchema("region", DataType.CHARARRAY));
    tupleSchema.add(new Schema.FieldSchema("city", DataType.CHARARRAY));
    tupleSchema.add(new Schema.FieldSchema("postalCode", DataType.CHARARRAY));
  }

  @Override
  public Schema outputSchema(Schema input) {
    try {
      Schema tupleSchema = new Schema();
      initTupleSchema(tupleSchema);
      // Wraps the fields in one tuple-typed field named from the lowercased class name and the
      // input schema; any exception yields a null schema.
      return new Schema(new Schema.FieldSchema(getSchemaName(this.getClass().getName().toLowerCase(), input), tupleSchema, DataType.TUPLE));

    } catch (Exception e) {
      System.out.println("exception in " + this.getClass().getName() + " outputSchema: '" + e + "'; returning null schema.\n");
      return null;
    }
  }

  /**
   * Runs one lookup against a relative path and prints the result tuple.
   */
  public static void main(String[] args) throws IOException {
    TupleFactory tf = TupleFactory.getInstance();
    Tuple t = tf.newTuple();
    t.append("203.0.113.10");
    GeoLookup geo = new GeoLookup("property/GeoIPCity.dat");

    System.out.println(geo.exec(t));
  }
}
