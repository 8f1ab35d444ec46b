package com.linkedin.dwh.udf.membereducation;

import java.io.IOException;
import java.util.List;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

/**
 * The UDF parses member profile educations xml to a set of simple pig tuples.  
 *            The pig script requires attribute of type chararray and put it to the UDF input.
 *            The printout below describes the pig relation that the UDF can return.
 		Example:

		member_education_xml = LOAD '$INPUT'
			  USING com.linkedin.dwh.pig.string.StringTheUnstoredXMLLoader()
			  AS ( member_sk, activity_instance_id, timestamp, 
			  		xml);
			  		
	   	edu_xml = FOREACH member_education_xml 
			  GENERATE member_sk, activity_instance_id, timestamp, FLATTEN(com.linkedin.dwh.udf.membereducation.ParseEducation(xml));
			  
output: 	member_education = 
		    {
			    education   : {
							    locale,
							    school_name,
							    field_of_study,
							    activities,
							    notes,
							    degree
						      }
		    }
 *  
 */

public class ParseEducation extends EvalFunc<DataBag>{
	/**
	 * One parser is shared by every call in the JVM, so the XStream setup runs once, at class
	 * load.
	 */
	private static MemberEducationParser edu = new MemberEducationParser();
	/**
	 * pojo and eduList are static: they hold the last parsed record and are shared across calls
	 * and instances.
	 */
	private static MemberEducationPojo pojo;
	private static List<LE> eduList; //please find bellow the list of extracted education fields
	private static final BagFactory bagFactory = BagFactory.getInstance();
	private static final TupleFactory tupleFactory = TupleFactory.getInstance();
	
	@Override
	public DataBag exec(Tuple input) throws IOException {
		// Exactly one field, the XML chararray, is accepted. Any other shape, or a null field,
		// fails the row.
		if (input == null || input.size() != 1) 
			throw new RuntimeException("Unable to compute sequence. No inputs passed");
		
		if(input.get(0) == null)
			throw new RuntimeException("Unable to compute sequence. No inputs passed");

		// A field that is not a String throws ClassCastException here.
		pojo = edu.parse((String)input.get(0));

		DataBag outputBag = bagFactory.newDefaultBag();

		// If edu has no les element, or les has no le children, there is no list and the bag stays
		// empty.
		if (pojo.getLes() == null || pojo.getLes().getListLe() == null)
			return outputBag;
		eduList = pojo.getLes().getListLe();
		for (LE le : eduList) {
			// Six fields in the order declared by outputSchema. locv, lmt and snd are not emitted.
			Tuple tuple = tupleFactory.newTuple(6);
			tuple.set(0, le.getLoc());
			tuple.set(1, le.getSn());
			tuple.set(2, le.getFos());
			tuple.set(3, le.getAct());
			tuple.set(4, le.getNote());
			tuple.set(5, le.getDeg());
			outputBag.add(tuple);
		}

		return outputBag;
	}

	/**
	 * Declares a bag named from "xml" and the input schema, holding tuples named education with
	 * six chararray fields in the same order exec fills them.
	 */
	public Schema outputSchema(Schema input) {
		try {
			Schema tupleSchema = new Schema();
			tupleSchema.add(new Schema.FieldSchema("locale", DataType.CHARARRAY));
			tupleSchema.add(new Schema.FieldSchema("school_name", DataType.CHARARRAY));
			tupleSchema.add(new Schema.FieldSchema("field_of_study", DataType.CHARARRAY));
			tupleSchema.add(new Schema.FieldSchema("activities", DataType.CHARARRAY));
			tupleSchema.add(new Schema.FieldSchema("notes", DataType.CHARARRAY));
			tupleSchema.add(new Schema.FieldSchema("degree", DataType.CHARARRAY));

			Schema dataBagSchema = new Schema();
			dataBagSchema.add(new Schema.FieldSchema("education", tupleSchema, DataType.TUPLE));

			return new Schema(new Schema.FieldSchema(getSchemaName("xml", input), 
					dataBagSchema, DataType.BAG));
		} catch (FrontendException e) {
			// A schema error is printed and null returned, leaving Pig without a declared output
			// schema.
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Manual run on a sample with two le entries. It prints a bag of two six-field tuples.
	 */
	public static void main(String []args) throws IOException{
		ParseEducation parser = new ParseEducation();

		Tuple inputTuple = TupleFactory.getInstance().newTuple();
		String testXML2 = "<?xml version='1.0' encoding='UTF-8'?><edu xmlns=\"http://profile.example/v3\"><c eID=\"12\" ct=\"1090623419000\" vis=\"E\" lmt=\"1312555809120\" /><les sz=\"2\"><le loc=\"pt_BR\" locv=\"1\" lmt=\"1312555809120\"><sn><![CDATA[BS\u0020Computer\u0020Science\u0020-\u0020PUC\u0020-\u0020RJ]]></sn><fos><![CDATA[An\u00c3\u00a1lise\u0020de\u0020Sistemas]]></fos><act><![CDATA[]]></act><note><![CDATA[]]></note><deg><![CDATA[Tecn\u00c3\u00b3logo]]></deg></le><le loc=\"en_US\" locv=\"1\" lmt=\"1312555809120\"><sn><![CDATA[BS\u0020Computer\u0020Science\u0020-\u0020PUC\u0020-\u0020RJ]]></sn><fos><![CDATA[Computer\u0020Science]]></fos><act><![CDATA[]]></act><note><![CDATA[]]></note><deg><![CDATA[Professional]]></deg></le></les></edu>";
		inputTuple.append(testXML2);
		System.out.println(parser.exec(inputTuple));
	}
}
