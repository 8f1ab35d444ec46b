/*
 * Pig UDF that finds the geographic midpoint of a set of points. Each latitude/longitude pair in
 * degrees becomes a 3D unit vector, the vectors are averaged, and the average is converted back to
 * a latitude and longitude in degrees. exec holds all the arithmetic, while outputSchema and
 * initTupleSchema declare the two double fields of the result tuple.
 */
package com.linkedin.dwh.udf.lookup;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class MidpointGeo extends EvalFunc<Tuple> {
    @Override
    public Tuple exec(Tuple t) throws IOException {
        double  x, y, z, avgx = 0, avgy = 0, avgz = 0,  latx, longx, longn, latn, hyp, midpointLon, midpointLat;
        int count = 0;
        Tuple output = TupleFactory.getInstance().newTuple(2); // Create Tuple
        // The input's first field is a tuple of two bags, latitudes then longitudes, each bag's
        // tuples holding the value in degrees at field 0.
        Tuple coords = DataType.toTuple(t.get(0)); // getsInputTuple
        DataBag latitude = DataType.toBag(coords.get(0)); // Latitude Column
        DataBag longitude = DataType.toBag(coords.get(1)); // Longitude Column
        Tuple radlong = TupleFactory.getInstance().newTuple(); // Empty Tuple for Longitude
        Tuple radlat = TupleFactory.getInstance().newTuple(); // Empty Tuple for Latitude
        // Converts latitude DataBag coordinates to radian and adds to Tuple
        for (Tuple latcoord : latitude) {
            latn = Math.toRadians(DataType.toDouble(latcoord.get(0)));
            radlat.append(latn);
        }
        // Converts longitude DataBag coordinates to radian and adds to Tuple
        for (Tuple longcoord : longitude) {
            longn = Math.toRadians(DataType.toDouble(longcoord.get(0)));
            radlong.append(longn);
        }
        // Equation for midpoint location: averages the points as 3D unit vectors, then converts back to lat/lon
        for (int i = 0; i < radlong.size(); i++) {
            latx = DataType.toDouble(radlat.get(i));
            longx = DataType.toDouble(radlong.get(i));
            x = Math.cos(latx) * Math.cos(longx);
            y = Math.cos(latx) * Math.sin(longx);
            z = Math.sin(latx);
            avgx += x;
            avgy += y;
            avgz += z;
            count += 1;
        }
        // With no longitudes, count stays 0 and 0.0/0 makes every average NaN, so both outputs are
        // NaN.
        avgx /= count;
        avgy /= count;
        avgz /= count;
        // hyp is the average's length in the equatorial plane: about 0.707 for the example, giving
        // latitude atan2(0, 0.707) = 0 and longitude atan2(0.5, 0.5) = 45 degrees.
        hyp = Math.sqrt(avgx * avgx + avgy * avgy);
        midpointLon = Math.toDegrees(Math.atan2(avgy, avgx));
        midpointLat = Math.toDegrees(Math.atan2(avgz, hyp));
        // Sets midpoint values to output
        output.set(0, midpointLat);
        output.set(1, midpointLon);

        return output;
    }

    protected void initTupleSchema(Schema tupleSchema) {
        tupleSchema.add(new Schema.FieldSchema("latitude", DataType.DOUBLE));
        tupleSchema.add(new Schema.FieldSchema("longitude", DataType.DOUBLE));
    }

    @Override
    public Schema outputSchema(Schema input){
        try {
                Schema tupleSchema = new Schema();
                initTupleSchema(tupleSchema);
                // The result is one tuple field named from the lowercased class name and input;
                // any failure prints a message and yields a null schema.
                return new Schema(new Schema.FieldSchema(getSchemaName(this.getClass().getName().toLowerCase(), input), tupleSchema, DataType.TUPLE));
        }catch (Exception e){
                System.out.println ("exception in " + this.getClass().getName() + " outputSchema: '"+e+"'; returning null schema.\n");
                return null;
            }
    }
}
