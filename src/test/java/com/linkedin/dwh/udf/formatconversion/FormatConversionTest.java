/*
 * Tests AvroToLISTTFormat in Pig, where the bag's schema supplies the names, and directly, where
 * no schema has been stored.
 */
package com.linkedin.dwh.udf.formatconversion;

import static org.junit.Assert.assertEquals;

import com.linkedin.LocalPig;

import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.BagFactory;
import org.apache.pig.impl.util.UDFContext;
import org.junit.Test;

public class FormatConversionTest {

  @Test
  public void avroToListtFormatNamesValuesFromTheSchemaSavedByOutputSchema() throws Exception {
    // The repeated (1,nfu) appears once in the output, and the empty key is dropped, leaving only
    // memberId:2.
    String input = LocalPig.file("{(1,nfu),(2,),(1,nfu)}");
    assertEquals("[({(memberId:1,key:nfu),(memberId:2,)})]", LocalPig.generate(input, "p:bag{t:(memberId:int, key:chararray)}",
        "com.linkedin.dwh.udf.formatconversion.AvroToLISTTFormat(p)").toString());
  }

  @Test(expected = ExecException.class)
  public void avroToListtFormatFailsWhenNoSchemaWasSaved() throws Exception {
    // Resetting UDFContext clears any schema an earlier Pig run stored, so exec must throw
    // ExecException.
    UDFContext.getUDFContext().reset();
    new AvroToLISTTFormat().exec(LocalPig.tuple(BagFactory.getInstance().newDefaultBag()));
  }
}
