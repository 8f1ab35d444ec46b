/*
 * Checks ParseEducation, which reads a profile education XML document and returns a bag with one
 * tuple per localized education entry. A null document throws, and a profile without entries gives
 * an empty bag.
 */
package com.linkedin.dwh.udf.membereducation;

import static com.linkedin.LocalPig.tuple;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.linkedin.LocalPig;

import org.junit.Test;

public class MemberEducationTest {

  @Test
  public void parseEducationGivesOneTuplePerLocalizedEducation() throws Exception {
    String xml = "<?xml version='1.0' encoding='UTF-8'?><edu xmlns=\"http://p/v3\"><c eID=\"12\"><ct>1</ct></c>"
        + "<les sz=\"2\"><le loc=\"pt_BR\" locv=\"1\"><sn><![CDATA[PUC]]></sn><fos>CS</fos><act></act><deg>BS</deg></le>"
        + "<le loc=\"en_US\"><sn>MIT</sn><note>n</note></le></les></edu>";
    // Fields come in the order of the loc attribute, then sn, fos, act, note and deg text; CDATA
    // reads like plain text, and missing or empty elements give empty fields.
    assertEquals("{(pt_BR,PUC,CS,,,BS),(en_US,MIT,,,n,)}", new ParseEducation().exec(tuple(xml)).toString());
  }

  @Test
  public void parseEducationFailsOnNull() throws Exception {
    for (String bad : new String[] {null}) {
      try {
        new ParseEducation().exec(tuple(bad));
        fail("no error for " + bad);
      } catch (RuntimeException expected) {
      }
    }
  }

  @Test
  public void parseEducationGivesAnEmptyBagForAProfileWithoutEducationsInPig() throws Exception {
    String input = LocalPig.file("<edu><c eID=\"1\"/></edu>", "<edu><c eID=\"1\"/><les sz=\"0\"></les></edu>");
    assertEquals("[({}), ({})]", LocalPig.generate(input, "xml:chararray",
        "com.linkedin.dwh.udf.membereducation.ParseEducation(xml)").toString());
  }
}
