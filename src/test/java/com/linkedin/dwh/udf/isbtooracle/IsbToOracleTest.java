/*
 * Checks each setting converter in this package by calling exec with hand-built tuples and bags.
 * Two cases run through Pig local mode, so null bag entries and map input are handled as loaded by
 * Pig.
 */
package com.linkedin.dwh.udf.isbtooracle;

import static com.linkedin.LocalPig.bag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.linkedin.LocalPig;

import java.io.IOException;
import java.util.Arrays;

import org.apache.pig.EvalFunc;
import org.junit.Test;

public class IsbToOracleTest {

  /**
   * Builds the argument tuple the way Pig would and returns the raw result.
   */
  private static Object call(EvalFunc<?> f, Object... args) throws IOException {
    return f.exec(LocalPig.tuple(args));
  }

  @Test
  public void booleanToYnMapsTrueAndFalseIgnoringCase() throws Exception {
    BooleanToYN f = new BooleanToYN();
    // Strings match ignoring case and a Boolean is accepted too; null maps to null.
    assertEquals(Arrays.asList("Y", "N", "Y"), Arrays.asList(call(f, "true"), call(f, "FALSE"), call(f, true)));
    assertNull(call(f, (Object) null));
  }

  @Test
  public void discloseProfileViewerMapsTheThreeDisclosures() throws Exception {
    DiscloseProfileViewer f = new DiscloseProfileViewer();
    assertEquals(Arrays.asList("A", "F", "H"),
        Arrays.asList(call(f, "disclose_anonymous"), call(f, "DISCLOSE_FULL"), call(f, "Hide")));
  }

  @Test
  public void extendedConnectionBrowseSettingsSumsFlags() throws Exception {
    ExtendedConnectionBrowseSettings f = new ExtendedConnectionBrowseSettings();
    // COMPANY_CONNECT and USAGE_REPORTING add up to 3. A null bag gives 0, not null.
    assertEquals(3, call(f, bag("COMPANY_CONNECT", "USAGE_REPORTING")));
    assertEquals(0, call(f, (Object) null));
  }

  @Test
  public void extendedConnectionBrowseSettingsSkipsNullValuesInPig() throws Exception {
    // The middle row's setting is empty and loads as null. The sum is still 3, so null values in
    // the bag are skipped.
    String input = LocalPig.file("1\tCOMPANY_CONNECT", "1\t", "1\tUSAGE_REPORTING");
    assertEquals("[(1,3)]", LocalPig.dump("B", "A = LOAD '" + input + "' AS (id:int, s:chararray);", "B = FOREACH "
        + "(GROUP A BY id) GENERATE group, com.linkedin.dwh.udf.isbtooracle.ExtendedConnectionBrowseSettings(A.s);").toString());
  }

  @Test
  public void jobSeekerSettingMapsTrueToEAndFalseToX() throws Exception {
    JobSeekerSetting f = new JobSeekerSetting();
    assertEquals(Arrays.asList("E", "X"), Arrays.asList(call(f, "TRUE"), call(f, "false")));
  }

  @Test
  public void networkVisibilitySettingMapsTheFourLevels() throws Exception {
    NetworkVisibilitySetting f = new NetworkVisibilitySetting();
    assertEquals(Arrays.asList("X", "C", "N", "E"), Arrays.asList(call(f, "hidden"),
        call(f, "CONNECTIONS"), call(f, "Network"), call(f, "PUBLIC")));
  }

  @Test
  public void profileVisibilitySettingsAddsWeightsOfPublicKeysInPig() throws Exception {
    // Only keys marked PUBLIC count: HEADLINE, PICTURE and BASIC together give 32769, PRIVATE
    // SUMMARY adds nothing, and an empty map gives 0.
    String input = LocalPig.file("[HEADLINE#PUBLIC,PICTURE#PUBLIC,SUMMARY#PRIVATE,BASIC#PUBLIC]", "");
    assertEquals("[(32769), (0)]", LocalPig.generate(input, "m:map[chararray]",
        "com.linkedin.dwh.udf.isbtooracle.ProfileVisibilitySettings(m)").toString());
  }

  @Test
  public void proposalAcceptsSumsFlags() throws Exception {
    // The three flags together sum to 164.
    assertEquals(164, call(new ProposalAccepts(), bag("NEW_VENTURES", "BUSINESS_DEALS", "REQUEST_TO_RECONNECT")));
  }

  @Test
  public void settingsRejectUnknownValuesAndWrongArgumentCounts() throws Exception {
    EvalFunc<?>[] fs = {new BooleanToYN(), new DiscloseProfileViewer(), new JobSeekerSetting(),
        new NetworkVisibilitySetting(), new ExtendedConnectionBrowseSettings(), new ProposalAccepts(),
        new ProfileVisibilitySettings()};
    for (int i = 0; i < fs.length; i++) {
      // The first four functions take a string and the rest take a bag, so the unknown value is
      // wrapped to match. The second row has the wrong argument count.
      Object[][] bad = {{i < 4 ? "bogus" : bag("bogus")}, {"a", "b"}};
      // ProfileVisibilitySettings, at index 6, starts j at 1 and is only checked for the wrong
      // count; every other function is checked for both cases.
      for (int j = i < 6 ? 0 : 1; j < 2; j++) {
        try {
          fs[i].exec(LocalPig.tuple(bad[j]));
          fail(fs[i] + " " + j);
        } catch (IOException e) {
          // expected
        }
      }
    }
  }
}
