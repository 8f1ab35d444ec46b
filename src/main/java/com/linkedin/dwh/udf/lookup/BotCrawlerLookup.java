/*
 * Pig UDF that flags a browser id as a crawler, returning a one-field tuple holding "Y" when the
 * id, lowercased and trimmed, begins with "crawler", and "N" otherwise. exec checks the input and
 * hands the single field to categorizeBot. outputSchema and getArgToFuncMapping describe the same
 * one-chararray shape to Pig. main runs four sample ids through exec.
 */
package com.linkedin.dwh.udf.lookup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.pig.EvalFunc;
import org.apache.pig.FuncSpec;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

/**
 * Pig UDF to categorize browserId as a crawler or not; will tag as crawler if the browserId starts with crawler. 
 */
public class BotCrawlerLookup extends EvalFunc<Tuple>{


	/**
	 * A null input tuple is answered with "N" rather than an error, but a tuple of any size other
	 * than one throws ExecException.
	 */
	public Tuple exec(Tuple input) throws IOException {
		Tuple outputTuple = TupleFactory.getInstance().newTuple(1);
		if (input == null) {
			outputTuple.set(0, "N");
			return outputTuple;
		}
		
		if (input.size() != 1)
            throw new ExecException("Invalid number of input parameters");
		
        // Whatever string comes out here, including a blank or null one, categorizeBot turns into
        // "N" unless it starts with "crawler".
        String browserId = DataType.toString(input.get(0));
		return categorizeBot(browserId);
	}

	private Tuple categorizeBot(String browserId) throws ExecException {
		Tuple botTuple = TupleFactory.getInstance().newTuple(1);
		botTuple.set(0, "N");
		
		// Case is folded and outer spaces are removed before the prefix test, so "  CrawlerBot"
		// becomes "crawlerbot" and yields "Y".
		browserId = StringUtils.isBlank(browserId) ? "" : browserId.toLowerCase().trim();
		if (browserId.startsWith("crawler")) {
			botTuple.set(0, "Y");
		}
		return botTuple;
	}

	/**
	 * A tuple of one chararray field, matching the tuple exec returns.
	 */
	public Schema outputSchema(Schema input) {
		List<Schema.FieldSchema> fieldSchemas = new ArrayList<Schema.FieldSchema>();
		fieldSchemas.add(new Schema.FieldSchema("is_crawler", DataType.CHARARRAY));
        Schema tupleSchema = new Schema(fieldSchemas);
        return new Schema(new Schema.FieldSchema(null, tupleSchema));
	}
	
	/**
	 * Declares one chararray argument, so Pig casts the caller's field to a string before exec
	 * sees it.
	 */
	public List<FuncSpec> getArgToFuncMapping() throws FrontendException {
        List<FuncSpec> funcList = new ArrayList<FuncSpec>();
        Schema s = new Schema();
        s.add(new Schema.FieldSchema(null, DataType.CHARARRAY));
                
        funcList.add(new FuncSpec(this.getClass().getName(), s));
        
        return funcList;
    }
	
	/**
	 * Test both success and failure scenarios
	 */
	public static void main(String[] args) throws IOException {
		BotCrawlerLookup botCrawlerLookup = new BotCrawlerLookup();
		Tuple input =  TupleFactory.getInstance().newTuple(1);
		input.set(0, "4c7a0877-6cff-4cc5-92b7-6292c4cdee35");
		System.out.println(botCrawlerLookup.exec(input));
		
		input = TupleFactory.getInstance().newTuple(1);
		input.set(0, "35f81a59-db2b-4eb7-bdfe-b4fae5ab576e");
		System.out.println(botCrawlerLookup.exec(input));
		
		// A null field exercises the blank branch and prints a tuple holding N.
		input = TupleFactory.getInstance().newTuple(1);
		input.set(0, null);
		System.out.println(botCrawlerLookup.exec(input));
		
		input = TupleFactory.getInstance().newTuple(1);
		input.set(0, "crawlerabcdefgh");
		System.out.println(botCrawlerLookup.exec(input));
	}

}
