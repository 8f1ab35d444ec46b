/*
 * Pig UDF that reads a JSON string from the first input field and turns it into a nested tuple:
 * (sectionType, companyId, bag of section tuples), where each section carries a bag of module
 * tuples. The text is mapped by the shared Jackson mapper into Data, Section and Module objects,
 * and exec copies their getters into tuples. exec uses the same field order that outputSchema
 * declares. Any failure makes exec return the output tuple as filled so far instead of raising an
 * error.
 */
package com.linkedin.dwh.udf.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.pig.EvalFunc;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.schema.Schema;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.type.TypeReference;

/**
 * Company page Parser
 */
public class CSDataParser extends EvalFunc<Tuple>
{
  private static final Logger LOG = LogManager.getLogger(CSDataParser.class);

  /**
   * One mapper is shared by every call, so its features are set once in the static block below
   * before any parse.
   */
  private static final ObjectMapper mapper = new ObjectMapper();
  static
  {
    mapper.configure(JsonGenerator.Feature.QUOTE_FIELD_NAMES, false);
    // Accepts input such as {companyId:5} where field names have no quotes.
    mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
    // JSON properties with no matching bean field are skipped instead of failing the parse.
    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
  }

  /**
   * Builds the schema from the inside out: module tuple, modules bag, section tuple, sections bag,
   * then the data tuple. Its field positions must match the indices used by set in exec.
   */
  public Schema outputSchema(Schema input)
  {
    try 
    {
      Schema.FieldSchema title = new Schema.FieldSchema("title", DataType.CHARARRAY);
      Schema.FieldSchema bizModuleType = new Schema.FieldSchema("bizModuleType", DataType.CHARARRAY);
      Schema.FieldSchema bizModuleName = new Schema.FieldSchema("bizModuleName", DataType.CHARARRAY);
      Schema.FieldSchema bizModuleSize = new Schema.FieldSchema("bizModuleSize", DataType.CHARARRAY);
      Schema.FieldSchema url = new Schema.FieldSchema("url", DataType.CHARARRAY); 
      
      
      Schema moduleSchemaContainer = new Schema();
      moduleSchemaContainer.add(title);
      moduleSchemaContainer.add(bizModuleType);
      moduleSchemaContainer.add(bizModuleName);
      moduleSchemaContainer.add(bizModuleSize);
      moduleSchemaContainer.add(url); 
      
      // The bag's schema is a single tuple field that holds the module fields.
      Schema moduleSchema = new Schema(new Schema.FieldSchema("module", moduleSchemaContainer, DataType.TUPLE));

      Schema.FieldSchema modules = new Schema.FieldSchema("modules", moduleSchema, DataType.BAG);
      
      
      Schema.FieldSchema sectionType = new Schema.FieldSchema("sectionType", DataType.CHARARRAY);
      // Declared LONG, so exec boxes the section id, idOfPreviousVersion and pageVersion as Long.
      Schema.FieldSchema id = new Schema.FieldSchema("id", DataType.LONG);
      Schema.FieldSchema lastEditedDate = new Schema.FieldSchema("lastEditedDate", DataType.CHARARRAY);
      Schema.FieldSchema lastEditorId = new Schema.FieldSchema("lastEditorId", DataType.CHARARRAY);
      Schema.FieldSchema name = new Schema.FieldSchema("name", DataType.CHARARRAY);
      Schema.FieldSchema target = new Schema.FieldSchema("target", DataType.CHARARRAY);
      Schema.FieldSchema idOfPreviousVersion = new Schema.FieldSchema("idOfPreviousVersion", DataType.LONG);
      Schema.FieldSchema pageVersion = new Schema.FieldSchema("pageVersion", DataType.LONG); 
      
      Schema sectionSchemaContainer = new Schema();
      sectionSchemaContainer.add(sectionType);
      sectionSchemaContainer.add(id);
      sectionSchemaContainer.add(lastEditedDate);
      sectionSchemaContainer.add(lastEditorId);
      sectionSchemaContainer.add(name);
      sectionSchemaContainer.add(target);
      sectionSchemaContainer.add(idOfPreviousVersion);
      sectionSchemaContainer.add(pageVersion);
      sectionSchemaContainer.add(modules);
      
      
      Schema sectionSchema = new Schema(new Schema.FieldSchema("section", sectionSchemaContainer, DataType.TUPLE));
      
      Schema.FieldSchema secType = new Schema.FieldSchema("secType", DataType.CHARARRAY);
      Schema.FieldSchema companyId = new Schema.FieldSchema("companyId", DataType.LONG);
      Schema.FieldSchema sections = new Schema.FieldSchema("sections", sectionSchema, DataType.BAG);
            
      Schema dataSchemaContainer = new Schema();
      dataSchemaContainer.add(secType);
      dataSchemaContainer.add(companyId);
      dataSchemaContainer.add(sections);
      
      return new Schema(new Schema.FieldSchema("data", dataSchemaContainer, DataType.TUPLE));
    } 
    catch(Exception e) 
    {
      // Schema construction declares checked exceptions, which are rethrown unchecked here.
      throw new RuntimeException(e);
    }
  }
  
  @Override
  public Tuple exec(Tuple input) throws IOException
  {
    TupleFactory mTupleFactory = TupleFactory.getInstance();
    BagFactory mBagFactory = BagFactory.getInstance();
    // Created before the try so the catch can return it; its three fields start as null.
    Tuple dataOut = mTupleFactory.newTuple(3);
    
    try
    {
      try
      {
        if (input == null || input.size() < 1)
        {
          // This IOException is caught by the outer Throwable handler, so the caller gets the
          // unfilled tuple and no error.
          throw new IOException("Not enough arguments to " + 
              this.getClass().getName() + 
              ": got " + input.size() + 
              ", expected at least 1");
        }
        String jsonLiteral = (String) input.get(0);
        // Malformed JSON makes readValue throw, and the outer handler then returns (null, null,
        // null).
        Data data = parseData(jsonLiteral);
        LOG.warn("The sectionType is: " + data.getSectionType());
        LOG.warn("The companyId is: " + data.getCompanyId());
        List<Section> sections = data.getSections();
        List<Tuple> secTuples = new ArrayList<Tuple>();
        // A null section or module list makes this loop throw before any top-level field is set,
        // so the result stays all null.
        for (Section s : sections)
        {
          LOG.warn("The section name is: " + s.getName());
          List<Module> modules = s.getModules();
          List<Tuple> modTuples = new ArrayList<Tuple>();
          for (Module m : modules)
          {
            LOG.warn("The module title is: " + m.getTitle());
            Tuple modTuple = mTupleFactory.newTuple(5);
            modTuple.set(0, m.getTitle());
            modTuple.set(1, m.getBizModuleType());
            modTuple.set(2, m.getBizModuleName());
            modTuple.set(3, m.getBizModuleSize());
            modTuple.set(4, m.getUrl());
            modTuples.add(modTuple);
          }
          // Each section gets its own bag, built from the module tuples collected for that section
          // only.
          DataBag modBag = mBagFactory.newDefaultBag(modTuples);
          Tuple secTuple = mTupleFactory.newTuple(9);
          secTuple.set(0, s.getSectionType());
          // Positions 0 to 8 follow the order of sectionSchemaContainer, and modules come last at
          // 8.
          secTuple.set(1, new Long(s.getId()));
          secTuple.set(2, s.getLastEditedDate());
          secTuple.set(3, s.getLastEditorId());
          secTuple.set(4, s.getName());
          secTuple.set(5, s.getTarget());
          secTuple.set(6, new Long(s.getIdOfPreviousVersion()));
          secTuple.set(7, new Long(s.getPageVersion()));
          secTuple.set(8, modBag);
          secTuples.add(secTuple);
        }
        DataBag secBag = mBagFactory.newDefaultBag(secTuples);
        // The top-level fields are filled only after every section has been built, so a failure
        // inside the loops leaves the result entirely null and not half filled.
        dataOut.set(0, data.getSectionType());
        dataOut.set(1, new Long(data.getCompanyId()));
        dataOut.set(2, secBag);
        
        return dataOut;
      }
      catch (ExecException e)
      {
        LOG.warn("Error in " + this.getClass() + " with input " + input, e);
        // Also swallowed by the outer catch, so the caller gets the tuple filled so far, not the
        // exception.
        throw new IOException(e);
      }
    }
    // any failure returns the output tuple as filled so far
    catch (Throwable tr)
    {
      return dataOut;
    }
  }

  /**
   * The anonymous TypeReference subclass tells Jackson the target type is Data; exceptions from
   * readValue reach exec.
   */
  public Data parseData(String line) throws Exception
  {
    return mapper.readValue(line, new TypeReference<Data>()
    {
    });
  }
}
