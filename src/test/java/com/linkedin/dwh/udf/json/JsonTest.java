/*
 * Runs CSDataParser in Pig local mode over one JSON line and one non-JSON line, and checks the
 * projected company id, section type and nested bag of sections with their module bags.
 */
package com.linkedin.dwh.udf.json;

import static org.junit.Assert.assertEquals;

import com.linkedin.LocalPig;

import org.junit.Test;

public class JsonTest {

  @Test
  public void csDataParserBuildsDataWithSectionsAndModules() throws Exception {
    String input = LocalPig.file("{sectionType:\"ABOUT\",companyId:5,extra:1,sections:[{sectionType:\"S\",id:1,"
        + "name:\"n\",pageVersion:3,modules:[{title:\"t\",bizModuleSize:\"2\",url:\"u\"}]}]}", "not json");
    // The unparsable line still yields a row, with all three fields empty.
    assertEquals("[(5,ABOUT,{(S,1,,,n,,0,3,{(t,,,2,u)})}), (,,)]", LocalPig.dump("C",
        "A = LOAD '" + input + "' AS (j:chararray);",
        "B = FOREACH A GENERATE FLATTEN(com.linkedin.dwh.udf.json.CSDataParser(j));",
        "C = FOREACH B GENERATE companyId, secType, sections;").toString());
  }
}
