/*
 * Checks the two JSON key-path parsers in Pig local mode, where '::' steps into a nested object or
 * into each element of an array. JsonStringParser returns a bag with one tuple per root object,
 * and JsonStringParserNew spreads the values gathered from arrays into rows of their own.
 */
package com.linkedin.dwh.udf.jsonParser;

import static org.junit.Assert.assertEquals;

import com.linkedin.LocalPig;

import org.junit.Test;

public class JsonParserTest {

  private static final String OBJECT = "{\"a\":1,\"b\":{\"c\":\"x\"},\"l\":[{\"m\":1},{\"x\":0},{\"m\":2}],\"o\":{\"p\":2}}";

  @Test
  public void jsonStringParserTakesKeyPathsFromObjectsAndArrays() throws Exception {
    String input = LocalPig.file(OBJECT, "[{\"a\":1,\"b\":{\"c\":\"x\"},\"o\":[1]},{\"a\":2,\"b\":{\"c\":\"y\"},\"o\":[]}]", "no json");
    // Here 'l::m' folds into (1,,2), with an empty slot for the element lacking m, 'o' comes back
    // as JSON text, the missing 'z' is empty, and the non-JSON line gives ().
    assertEquals("[({(1,x,{\"p\":2},,(1,,2))}), ({(1,x,[1],,),(2,y,[],,)}), ()]", LocalPig.generate(input, "j:chararray",
        "com.linkedin.dwh.udf.jsonParser.JsonStringParser(j, 'a', 'b::c', 'o', 'z', 'l::m')").toString());
  }

  @Test
  public void jsonStringParserNewSpreadsFoldedValuesIntoRows() throws Exception {
    String input = LocalPig.file(OBJECT);
    assertEquals("[({(1),(),(2),(1,x)})]", LocalPig.generate(input, "j:chararray",
        "com.linkedin.dwh.udf.jsonParser.JsonStringParserNew(j, 'a', 'b::c', 'l::m')").toString());
  }

  @Test
  public void jsonParsersTakeOneElementRootsShortListsAndNulls() throws Exception {
    String input = LocalPig.file("[{\"a\":1,\"b\":\"x\"}]", "[{\"b\":\"x\"}]",
        "[{\"a\":1,\"l\":[{\"m\":1}]},{\"a\":2,\"l\":[{\"m\":2}]},{\"a\":3,\"l\":[]}]",
        "{\"a\":null,\"l\":[{\"m\":1},null,{\"m\":2}]}", "");
    assertEquals("[({(1,)}), ({(,)}), ({(1,1),(2,2),(3,)}), ({(,(1,,2))}), ()]", LocalPig.generate(input, "j:chararray",
        "com.linkedin.dwh.udf.jsonParser.JsonStringParser(j, 'a', 'l::m')").toString());
    // In JsonStringParserNew the l::m values come first as one-field rows, with the null element
    // as (), and the row of a comes last, empty because a is null.
    assertEquals("[({(1,)}), ({(,)}), ({(1,1),(2,2),(3,)}), ({(1),(),(2),()}), ()]", LocalPig.generate(input, "j:chararray",
        "com.linkedin.dwh.udf.jsonParser.JsonStringParserNew(j, 'a', 'l::m')").toString());
  }
}
