/*
 * Picks the map key whose value, read as a number, is largest, and falls back to a caller-given
 * default string when the map is null or empty. exec parses each non-null value as a double and
 * keeps the first key holding the highest value. getArgToFuncMapping declares a map-then-chararray
 * signature, and outputSchema declares a chararray result.
 */
package com.linkedin.dwh.udf.mapp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pig.EvalFunc;
import org.apache.pig.FuncSpec;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

/**
 * Returns the key in the Map which has maximum value
 * The return type is always String
 *
 */
public class GetKeyWithMaxValue extends EvalFunc<String> {
    @Override
    public String exec(Tuple input) throws IOException {
        if(input == null || input.size() != 2)
            throw new RuntimeException("Error: Invalid number of arguments. Usage: GetKeyWithMaxValue(Map, default)");

        Object inputMap = input.get(0);
        // The default is cast straight to String, so the second argument has to be a chararray or
        // null. A null default comes back as null for a null or empty map.
        String defaultRet = (String)input.get(1);

        if(inputMap == null)
            return defaultRet;

        if(!(inputMap instanceof Map))
            throw new RuntimeException (" Error: Invalid input type. Map is the required input type");

        Map<String, Object> keyValueMap = (Map<String, Object>) inputMap;
        if(keyValueMap.size() == 0)
            return defaultRet;

        // Starting at negative infinity lets any parsed value win the first comparison, even a
        // negative one. retKey stays "" when no value beats it, for example when every value is
        // null.
        double maxVal = Double.NEGATIVE_INFINITY;
        String retKey = "";
        for(Map.Entry<String, Object> entry: keyValueMap.entrySet())
        {
            // A null value has no size to compare, so its key is passed over.
            if (entry.getValue() == null)
                continue;
            double val = 0;
            try {
                // Values of any type are read as text and parsed as doubles, so "2.5" and "1e3"
                // are accepted as well as integers.
                val = Double.valueOf(DataType.toString(entry.getValue()));
            } catch (NumberFormatException e) {
                throw new RuntimeException("Error: int or long value is expected in the map values in GetKeyWithMaxValue. Received value: " + entry.getValue());
            }

            // The comparison is strict, so a tie keeps the earlier key. With a=3 and b=3,
            // whichever entry the map iterates first is returned.
            if (val > maxVal) {
                maxVal = val;
                retKey = entry.getKey();
            }
        }

        return retKey;
    }

    public Schema outputSchema(Schema input) {
        try {
            return new Schema(new Schema.FieldSchema(null, DataType.CHARARRAY));
        }catch (Exception e){
            System.out.println("exception in GetKeyWithMaxValue outputSchema: '"
                    + e + "'; returning null schema.\n");
            return null;
        }
    }

    @Override
    public List<FuncSpec> getArgToFuncMapping() throws FrontendException {
        // Only one signature is offered: a map followed by a chararray.
        List<FuncSpec> funcList = new ArrayList<FuncSpec>();
        Schema argSchema = new Schema();
        argSchema.add(new Schema.FieldSchema(null, DataType.MAP));
        argSchema.add(new Schema.FieldSchema(null, DataType.CHARARRAY));
        funcList.add(new FuncSpec(this.getClass().getName(), argSchema));
        return funcList;
    }
}
