/*
 * Pig UDF that turns a referrer URL into a normalized domain name and, for known search sites, the
 * decoded search keywords. The first exec loads ./referrer.properties into a static map shared by
 * every instance, and getCacheFiles ships domainFile under that same name. Each map key is a regex
 * tried against the URL's authority. Each value is "name" or "name:param": the name replaces the
 * domain, and the param names the query parameter whose decoded value becomes the keywords. Any
 * input that is rejected or cannot be parsed gives ("unknown", "").
 */
package com.linkedin.dwh.udf.lookup;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
 * Pig UDF to extract domainName and keywords out of the referrerUrl; default
 * values are "unknown" for domainName and empty string for keywords.
 */
public class DomainLookup extends EvalFunc<Tuple>
{
        private final String domainFile;
        /**
         * Static and filled only while empty, so the first file loaded in a JVM serves all later
         * instances, whatever domainFile they were given.
         */
        private static Map<String, String> referrerProperties = new HashMap<String, String>();
        private static final String UNKNOWN = "unknown";

        public DomainLookup(String domainFile) {
                this.domainFile = domainFile;
        }

        /**
         * Skips empty lines and lines starting with "#". Every other line must contain "=": the
         * key is trimmed and only the text between the first and second "=" is kept as the value.
         */
        public void init() throws IOException {
                BufferedReader br = null;
                //Always load from file cache location.
        		br = new BufferedReader(new FileReader("./referrer.properties"));
                String line = null;
                try {
                while ((line = br.readLine()) != null) {
                        if (!line.startsWith("#") && !line.isEmpty()) {
                                String[] keyValue = line.split("=");
                                referrerProperties.put(keyValue[0].trim(), keyValue[1]);
                        }
                }
                } finally {
                        // Closing in finally releases the file even when a malformed line throws.
                        br.close();
                }
             }

             @Override
             public Tuple exec(Tuple tuple) throws IOException {
                     Tuple output = TupleFactory.getInstance().newTuple(2);
                     output.set(0, UNKNOWN);
                     output.set(1, "");

                     // Only single-field tuples are processed; anything else keeps the defaults.
                     if (tuple == null || tuple.size() != 1) {
                     return output;
                     }

                     String referrerURL = tuple.get(0) == null ? "" : tuple.get(0).toString();

                     if (referrerURL == null || referrerURL.isEmpty() || !referrerURL.contains(".") || referrerURL.matches("^[0-9.]*$")
                       || referrerURL.toLowerCase().contains("localhost")) {
                             return output;
                       }

                     referrerURL = referrerURL.trim();
                     String domain = "";
                     String keywords = "";

                     // The map is loaded lazily on the first call that gets past the filters
                     // above.
                     if (referrerProperties == null || referrerProperties.size() <= 0) {
                       init();
                       }

                       try {
                       URL url = new URL(referrerURL);

                       if (url.getAuthority() != null && url.getAuthority().length() > 0) {
                         domain = url.getAuthority();

                         if (domain != null) {
                               for (Map.Entry<String, String> entry : referrerProperties.entrySet()) {
                               // The pattern is compiled on every call and matched with find, so a
                               // key matches any part of the authority. The loop does not stop at
                               // a match: domain is overwritten, and later keys are tested against
                               // that new name.
                               Pattern p = Pattern.compile(entry.getKey());
                               Matcher m = p.matcher(domain);

                               if (m.find()) {
                                 // A value such as "google:q" sets domain to "google" and keywords
                                 // to the decoded value of the q parameter.
                                 String[] splits = entry.getValue().split(":");

                                 if (splits.length > 0) {
                                   domain = splits[0];
                                   if (splits.length > 1) {
                                    Pattern pattern
                                         = Pattern.compile("[&|\\?]" + splits[1] + "=(.*?)($|&)");
                                    Matcher matcher = pattern.matcher(referrerURL);

                                    if (matcher.find() && matcher.groupCount() >= 1) {
                                        try {
                                        // Decoding turns "+" into a space and "%xx" escapes into
                                        // characters, giving "wild flavors co., Kentucky". A bad
                                        // escape throws IllegalArgumentException, and the keywords
                                        // fall back to "".
                                        keywords = URLDecoder.decode(matcher.group(1), "UTF8");
                                        } catch (IllegalArgumentException e) {
                                          keywords
                                                = "";
                                        } catch (UnsupportedEncodingException e) {
                                                  keywords = "";
                                                  }
                                          }
                                        }
                                      }
                                 }
                               }
                             }
                           }
                           } catch (MalformedURLException e) {
                           // On a parse failure keywords are still "", so the output becomes
                           // ("unknown", "").
                           domain = "";
                        }

             // Commas become dots in the domain, but are deleted from the keywords, so the sample
             // yields "wild flavors co. kentucky".
             output.set(0, StringUtils.isBlank(domain) ? UNKNOWN : domain.trim().toLowerCase().replaceAll(",", "."));
             output.set(1, StringUtils.isBlank(keywords) ? "" : keywords.trim().toLowerCase().replaceAll(",", ""));

             return output;
             }

             /*
              * Include DomainLookup properties file as a distributed cache
              */
             public List<String> getCacheFiles() {
                     // The "#referrer.properties" suffix is the link name in the task's working
                     // directory, which is the path init reads.
                     return Collections.singletonList(domainFile + "#referrer.properties");
             }

             /*
              * The schema of the field
              */
             public Schema outputSchema(Schema input) {
              try {
              Schema tupleSchema = new Schema();
              tupleSchema.add(new Schema.FieldSchema("domainName", DataType.CHARARRAY));
              tupleSchema.add(new Schema.FieldSchema("keyword", DataType.CHARARRAY));

              // If building the schema throws, a message is printed and Pig receives a null
              // schema.
              return new Schema(new Schema.FieldSchema(getSchemaName(this.getClass().getName().toLowerCase(), input),
                  tupleSchema, DataType.TUPLE));
              } catch (Exception e) {
                 System.out.println("exception in DomainLookup outputSchema: '" + e + "'; returning null schema.\n");
                      return null;
                    }
             }

             /**
              * Runs the lookup on sample referrer URLs (Google, Bing, Yahoo, Ask,
              * Baidu and others) and prints the results
              */
             public static void main(String[] args) throws IOException {
                     long start = System.currentTimeMillis();
                     List<String> list = new ArrayList<String>();
                     list.add("http://google.com/");
                     list.add("http://cid-0a1b2c3d4e5f6789.profile.example/services/add.aspx?appid=YOUR_APP_ID&productid=shareanything\tpt-br,pt;q=0.8,en-us;q=0.5,en;q=0.3");
                     list.add("http://www.yellowmap.de/YMap/DetailInfo/Info.aspx?SessionGuid=678327af-c4a9-4813-9b17-7727a78f5083&ItemClass=MemoField&ItemID=PROFILES&Action=UpdateIt");
                     list.add("http://www.linkedin.com/profile?viewProfile=&key=12345678&authToken=gBuf&authType=name&snapshotID=19907794&goback=%2Enmp_*1_*1&trk=NUS_PROF-updtr_link");
                     list.add("http://www.google.com/search?client=safari&rls=en&q=wild+flavors+co.,+Kentucky");
                     list.add("http://www.linkedin.com/companyDir?results=&sik=1272048044592&pplSearchOrigin=GLHD&keywords=alex+sample");
                     list.add("http://www.google.com/search?q=testing+referrer+url&hl=en&client=firefox-a&rls=org.mozilla:en-US:official&start=20&sa=N");
                     list.add("http://www.bing.com/search?q=linkedin&go=&form=QBLH&qs=n&sk=&sc=8-8");
                     list.add("http://www.bing.com/search?q=linkedin+website&go=&form=QBRE&qs=AS&sk=AS1&pq=linkedin%2B&sp=2&sc=8-9");
                     list.add("http://search.yahoo.com/search;_ylt=ApABDdR1VfCbCJB6mcnRtzGbvZx4?fr=yfp-t-892-s&toggle=1&cop=mss&ei=UTF8&p=linkedin%20network%20linkedin%20facebook");
                     list.add("http://www.ask.com/web?q=linkedin+for+dummies&search=&qsrc=178&o=0&l=dir");
                     list.add("http://www.baidu.com/s?wd=linked+in+for+professionals");
                     // A percent-encoded URL with no literal protocol, used to exercise the
                     // malformed-URL branch.
                     list.add("http%3A%2F%2Fwww.bitrebels.com%2Fdesign%2Ffamous-photographs-from-history-recreated-in-lego%2F");

                     DomainLookup lookupService = new DomainLookup("property/referrer.properties");
                     DefaultTuple tuple = null;

                     for (String url : list) {
                              tuple = new DefaultTuple();
                              tuple.append(url);
                              System.out.println(lookupService.exec(tuple));
                             }

                      // Prints the elapsed seconds for all samples, including the first call's
                      // file load.
                      System.out.println(((System.currentTimeMillis() - start) / 1000.0));
             }

}
