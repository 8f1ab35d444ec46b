/*
 * Extends the geo lookup tuple with latitude, longitude, DMA code, area code and metro code,
 * appended after the parent's four string fields through the same hooks.
 */
package com.linkedin.dwh.udf.lookup;

import com.linkedin.dwh.geoipfork.Location;

import java.io.IOException;

import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class GeoLookup2 extends GeoLookup {

  public GeoLookup2(String file) throws IOException {
    super(file);
  }

  @Override
  protected int tupleSize() {
    // 4 parent fields plus 5 here gives 9, with the new fields at indexes 4 through 8.
    return super.tupleSize() + 5;
  }

  @Override
  protected void initTuple(Tuple output) throws IOException {
    super.initTuple(output);
    // Starting at the parent's size keeps indexes aligned with setTupleWithLocation and
    // initTupleSchema; unmatched input keeps -1.0 for coordinates and -1 for the codes.
    int i = super.tupleSize();
    output.set(i++, -1.0);
    output.set(i++, -1.0);
    output.set(i++, -1);
    output.set(i++, -1);
    output.set(i++, -1);
  }

  @Override
  protected void setTupleWithLocation(Tuple output, Location location) throws IOException {
    super.setTupleWithLocation(output, location);
    int i = super.tupleSize();
    // Coordinates are cast to double to match the DOUBLE schema fields.
    output.set(i++, (double) location.latitude);
    output.set(i++, (double) location.longitude);
    output.set(i++, location.dma_code);
    output.set(i++, location.area_code);
    output.set(i++, location.metro_code);
  }

  @Override
  protected void initTupleSchema(Schema tupleSchema) {
    super.initTupleSchema(tupleSchema);
    tupleSchema.add(new Schema.FieldSchema("latitude", DataType.DOUBLE));
    tupleSchema.add(new Schema.FieldSchema("longitude", DataType.DOUBLE));
    tupleSchema.add(new Schema.FieldSchema("dma_code", DataType.INTEGER));
    tupleSchema.add(new Schema.FieldSchema("area_code", DataType.INTEGER));
    tupleSchema.add(new Schema.FieldSchema("metro_code", DataType.INTEGER));
  }
}
