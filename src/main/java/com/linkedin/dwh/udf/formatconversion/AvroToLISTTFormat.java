/*
 * Turns a bag of tuples into a bag of tuples whose fields are name:value strings, taking the names
 * from the input schema. Pig calls outputSchema while planning, and it stores the bag's tuple
 * schema in the UDF properties kept for this class. On its first call exec reads that schema back
 * and caches it along with its field count. Each input tuple becomes one output tuple of strings,
 * and all of them are collected in a distinct bag.
 */
package com.linkedin.dwh.udf.formatconversion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.pig.EvalFunc;
import org.apache.pig.PigWarning;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;
import org.apache.pig.impl.util.UDFContext;

/**
 * convert AvroDataBag from avroLoader into listt data format. Thus it can be used in following udf's
 */

// InputFormat:
// ({{iu:memberId=1,key=nfu},{iu:memberId=2,key=nfu}})
//
// OutputFormat:
// ({(iu:memberId:1,key:nfu),(iu:memberId:2,key:nfu)})

public class AvroToLISTTFormat extends EvalFunc<DataBag>
{

    BagFactory bagFactory=BagFactory.getInstance();
    static final String SCHEMA_ID = "inputSchema";
    /**
     * Cached tuple schema and its field count; both keep their initial values until the first exec
     * call loads them.
     */
    Schema dataSchema = null;
    int schemaSize = 0;

    @Override
    public DataBag exec(Tuple input) throws IOException {
        try {
           // A distinct bag, so input tuples that format to the same strings give only one output
           // tuple.
           DataBag outputBag =  bagFactory.newDistinctBag();
            DataBag inputBag=(DataBag)input.get(0);
            Iterator<Tuple> tupleIterator=inputBag.iterator();

            // Loaded once per instance; loadSchema throws if outputSchema never saved a schema for
            // this class.
            if ((dataSchema == null) && (schemaSize == 0)) {
                dataSchema = loadSchema();
                schemaSize = dataSchema.size();
            }

            while(tupleIterator.hasNext()){
                Tuple  tuple =tupleIterator.next();
                int fieldSize = tuple.size();

                String fieldName = "";
                String delim = ":";
                TupleFactory tf = TupleFactory.getInstance();
                List<Object> inputElements = new ArrayList<Object>();
                int schemaIndex = 0;
                // Walks tuple fields and schema fields in step and stops when either runs out, so
                // extra fields on either side are dropped. For a tuple (1, nfu) under fields
                // memberId and key, the output tuple is (memberId:1, key:nfu).
                for (int i = 0; i < fieldSize && schemaIndex < schemaSize; i++, schemaIndex++) {
                    Object tupleFieldVal = tuple.get(i);
                    String fieldVal = "";
                    if (tupleFieldVal != null) {
                        fieldVal = tupleFieldVal.toString();
                    }
                    if (dataSchema != null) {
                        // The field name is the part of the field schema's string form before the
                        // first colon.
                        fieldName = dataSchema.getField(schemaIndex).toString().split(delim)[0];
                    }

                    // A null or empty value adds an empty string with no name, so the output keeps
                    // one entry per walked field.
                    if (!fieldVal.isEmpty()) {
                        inputElements.add(fieldName + ":" + fieldVal);
                    } else {
                        inputElements.add("");
                    }
                }
                outputBag.add(tf.newTuple(inputElements));
            }
            return outputBag;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new ExecException(e);
        }
    }

    /**
     * Builds the output schema from the tuple schema of the input bag and saves that tuple schema for exec.
     *
     * @param input
     *            the inputschema
     * @return a bag field schema holding the input tuple schema
     */
    @Override
    public Schema outputSchema(Schema input) {
        Schema inputSchemaBag = null;
        Schema inputSchemaTuple = null;
        try {
            // Expects field 0 to be a bag whose first field is the tuple; if a field is missing,
            // Pig raises a FrontendException, which ends in a warning and a null schema.
            inputSchemaBag = input.getField(0).schema;
            inputSchemaTuple = inputSchemaBag.getField(0).schema;
        } catch (FrontendException e) {
            warn("Input schema not found!", PigWarning.UDF_WARNING_1);
            e.printStackTrace();
            return null;
        }
        if (inputSchemaTuple == null) {
            System.err.println("Given schema " + inputSchemaBag);
            throw new NullPointerException("Schema has a null tuple ");
        }

        // Must happen here, on the planning side, because exec can only read the schema back from
        // the UDF properties.
        saveSchema(inputSchemaTuple);
        Schema.FieldSchema path = new Schema.FieldSchema("path", DataType.BAG);
        path.schema = inputSchemaTuple;
        return new Schema(path);
    }

    /**
     * Stores the schema under inputSchema in the properties Pig keeps for this UDF class. Because
     * put returns the earlier value, a different schema from another call raises a warning, and
     * the later schema replaces it.
     */
    private void saveSchema(Schema inputSchema) {
        Properties prop = UDFContext.getUDFContext().getUDFProperties(
                getClass());
        Schema lastSchema = (Schema) prop.put(SCHEMA_ID, inputSchema);
        if (lastSchema != null && !inputSchema.equals(lastSchema)) {
            warn("Schema's don't match between two invocations of the AvroToMFPigStorage UDF",
                    PigWarning.UDF_WARNING_1);
        }
    }

    /**
     * Reads back what saveSchema stored, and fails with an ExecException when nothing has been
     * saved yet.
     */
    private Schema loadSchema() throws IOException {
        Properties prop = UDFContext.getUDFContext().getUDFProperties(
                getClass());
        Schema s = (Schema) prop.get(SCHEMA_ID);
        if (s == null) {
            throw new ExecException("inputSchema has not been determined yet !");
        }
        return s;
    }


    public static void main(String args[]) throws IOException {
    }
}
