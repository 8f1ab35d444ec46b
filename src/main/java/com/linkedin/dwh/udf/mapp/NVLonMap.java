package com.linkedin.dwh.udf.mapp;

import java.io.IOException;
import java.util.Map;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;

public class NVLonMap extends EvalFunc<String>{
    @Override
    public String exec(Tuple input) throws IOException {
        if (input == null) {
            return null;
        }
        if (input.size() != 2) {
            throw new IOException("NVLonMap has got incorrect numbr of arguments");
        }
        //If the first element is not a map ignore and return null
        if (input.getType(0) != DataType.MAP) {
            return null;
        }
        //Check for Types
        if ((input.getType(1) != DataType.CHARARRAY)){
            throw new IOException("Wrong argument type");
        }
        Map<String, Object> inputmap = DataType.toMap(input.get(0));
        if(inputmap == null || inputmap.isEmpty()) {
            return null;
        }
        String key = DataType.toString(input.get(1));
        if(inputmap.containsKey(key)) {
            // The value is converted to a String. A missing key, a null map or an empty map all
            // give null.
            return DataType.toString(inputmap.get(key));
        }
        return null;
    }
}
