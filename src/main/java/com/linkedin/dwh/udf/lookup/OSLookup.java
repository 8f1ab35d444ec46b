package com.linkedin.dwh.udf.lookup;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.DefaultTuple;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.schema.Schema;

/**
 * Identifies the operating system and version of a user from their user agent string.
 *
 * This function identifies the operating system and version of a user from their
 * user agent string. If the version cannot be identified, then it will have a
 * value of unknown.
 * @param The unique user agent string.
 * @return The operating system, major version number, and full version number. Anything
 *         that cannot be identified is labelled unknown.
 */
public class OSLookup extends EvalFunc<Tuple> {

  private final String osFile;
  /**
   * Shared by all instances in the JVM and filled only once. The LinkedHashMap keeps file order,
   * so when several keys match, the earliest line in the file wins.
   */
  private static Map<String, String> osProperties = new LinkedHashMap<String, String> ();
  private static final String UNKNOWN = "unknown";

  public OSLookup(String osFile) {
    this.osFile = osFile;
  }

  /**
   * Reads the file from the working directory under the link name set in getCacheFiles, falling
   * back to the property/ path. osFile is not used here. Every non-comment, non-empty line must
   * contain "=". The key is trimmed and the value is kept untrimmed. Any text after a second "="
   * is dropped.
   */
  public void init() throws IOException {
    String line = null;
    BufferedReader br;
    try {
      br = new BufferedReader(new FileReader("./operatingSystems.properties"));
    } catch (FileNotFoundException e) {
      br = new BufferedReader(new FileReader("property/operatingSystems.properties"));
    }

    try {
    while ((line = br.readLine()) != null) {
      if (!line.startsWith("#") && !line.isEmpty()) {
        String[] keyValue = line.split("=");
        osProperties.put(keyValue[0].trim(), keyValue[1]);
      }
    }
    } finally {
      br.close();
    }
  }

  /**
   * Regexes are stored in a map which is *ordered* as they're defined in the
   * operatingSystems.properties file. This way, the first successful match of the
   * UA regex and the pattern list will result in the right OS and version.
   */
  @Override
  public Tuple exec(Tuple tuple) throws IOException {
    // Early returns leave index 2 null, with the first two fields set to "unknown".
    Tuple output = TupleFactory.getInstance().newTuple(3);
    output.set(0, UNKNOWN);
    output.set(1, UNKNOWN);

    if (tuple == null || tuple.size() != 1 ) {
      return output;
    }

    // Loads the map lazily, on the first call whose input has exactly one field.
    if (osProperties == null || osProperties.size() <= 0) {
      init();
    }

    // A null field is treated like a blank string.
    String userAgent = (tuple.get(0) == null)? "": tuple.get(0).toString();
    if (StringUtils.isBlank(userAgent)) {
      return output;
    }
    String UA_REGEX_OS = null;
    Pattern PAT_UA_REGEX_OS = null;
    String osName = UNKNOWN;
    String osMajorVersion = UNKNOWN;
    String osFullVersion = UNKNOWN;

    for (String os : osProperties.keySet()) {
      // The key is used as a regex, so metacharacters in it are live. The version needs a space and
      // the major digits, then any digits, dots or underscores. For example, "BlackBerry 9850"
      // gives major "9850" and full "9850". "Windows NT 6.1" gives "6" and "6.1".
      UA_REGEX_OS = os + " ([0-9]+)([._0-9]*)";
      PAT_UA_REGEX_OS = Pattern.compile(UA_REGEX_OS, Pattern.CASE_INSENSITIVE);
      Matcher osMatcher = PAT_UA_REGEX_OS.matcher(userAgent);

      if (osMatcher.find()) {
        // The pattern always has at least two groups, so all three branches run. Keys must not
        // contain capturing groups, or groups 1 and 2 would refer to the key's own groups.
        if (osMatcher.groupCount() > 0) {
          osName = osProperties.get(os);
        }
        if (osMatcher.groupCount() >= 1) {
          osMajorVersion = osMatcher.group(1);
        }
        if (osMatcher.groupCount() >= 2) {
          osFullVersion = new StringBuilder(osMajorVersion).append(osMatcher.group(2)).toString();
        }
        break;
      } else {
        // check regex without version
        UA_REGEX_OS = os;
        PAT_UA_REGEX_OS = Pattern.compile(UA_REGEX_OS, Pattern.CASE_INSENSITIVE);
        osMatcher = PAT_UA_REGEX_OS.matcher(userAgent);
        if (osMatcher.find()) {
          osName = osProperties.get(os);
          osMajorVersion = "";
          osFullVersion = "";
          break;
        }
      }
    }

    // Output is trimmed and lower-cased, and blank values become "unknown".
    output.set(0, StringUtils.isBlank(osName)? UNKNOWN: osName.trim().toLowerCase());
    output.set(1, StringUtils.isBlank(osMajorVersion)? UNKNOWN: osMajorVersion.trim().toLowerCase());
    output.set(2, StringUtils.isBlank(osFullVersion)? UNKNOWN: osFullVersion.trim().toLowerCase());
    return output;
  }

  public List<String> getCacheFiles() {
    // The text after "#" is the local link name that init opens as ./operatingSystems.properties.
    return Collections.singletonList(osFile + "#operatingSystems.properties");
  }

  public Schema outputSchema(Schema input) {
    try {
      Schema tupleSchema = new Schema();
      tupleSchema.add(new Schema.FieldSchema("osName", DataType.CHARARRAY));
      tupleSchema.add(new Schema.FieldSchema("osMajorVersion", DataType.CHARARRAY));
      tupleSchema.add(new Schema.FieldSchema("osFullVersion", DataType.CHARARRAY));

      return new Schema(new Schema.FieldSchema(getSchemaName(this.getClass().getName().toLowerCase(), input),  tupleSchema, DataType.TUPLE));
    }catch (Exception e){
      System.out.println("exception in OSLookup outputSchema: '" + e + "'; returning null schema.\n");
      return null;
    }
  }

  public static void main(String[] args) throws IOException {
    long start = System.currentTimeMillis();

    OSLookup udf = new OSLookup("property/operatingSystems.properties");

    DefaultTuple tuple = new DefaultTuple();
    start = System.currentTimeMillis();
    tuple.append("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; WOW64; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; MDDC; OfficeLiveConnector.1.3; OfficeLivePatch.0.0)");
    System.out.println(udf.exec(tuple));

    start = System.currentTimeMillis();
    tuple = new DefaultTuple();
    tuple.append("Mozilla/5.0 (compatible; Yahoo! Slurp; http://help.yahoo.com/help/us/ysearch/slurp)");
    System.out.println(udf.exec(tuple));

    start = System.currentTimeMillis();
    tuple = new DefaultTuple();
    tuple.append("Mozilla/5.0 (compatible; bingbot/2.0; +http://www.bing.com/bingbot.htm)");
    System.out.println(udf.exec(tuple));

    start = System.currentTimeMillis();
    tuple = new DefaultTuple();
    tuple.append("Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)");
    System.out.println(udf.exec(tuple));

    start = System.currentTimeMillis();
    tuple = new DefaultTuple();
    tuple.append("");
    System.out.println(udf.exec(tuple));

    start = System.currentTimeMillis();
    tuple = new DefaultTuple();
    tuple.append("Mozilla/5.0 (BlackBerry; U; BlackBerry 9850; en-US) AppleWebKit/534.11+ (KHTML, like Gecko) Version/7.0.0.115 Mobile Safari/534.11+");
    System.out.println(udf.exec(tuple));

    start = System.currentTimeMillis();
    tuple = new DefaultTuple();
    tuple.append("SamsungI8910/SymbianOS/9.1 Series60/3.0");
    System.out.println(udf.exec(tuple));

    start = System.currentTimeMillis();
    tuple = new DefaultTuple();
    tuple.append("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.1; Trident/4.0; InfoPath.1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; MS-RTC LM 8; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
    System.out.println(udf.exec(tuple));
    System.out.println((double)(System.currentTimeMillis()-start)/1000);

  }

}
