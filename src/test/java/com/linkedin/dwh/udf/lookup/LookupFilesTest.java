package com.linkedin.dwh.udf.lookup;

import static org.junit.Assert.assertEquals;

import com.linkedin.LocalPig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.pig.backend.executionengine.ExecException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the lookups in Pig local mode from the project root, where the property/ files are their
 * fallback. DomainLookup and ISPLookup read only the working directory, so referrer.properties,
 * GeoIPISP.dat and GeoIPOrg.dat are put there for the class and removed after it.
 */
public class LookupFilesTest {

  private static final String[] CWD_FILES = {"referrer.properties", "GeoIPISP.dat", "GeoIPOrg.dat"};
  private static String city;

  @BeforeClass
  public static void writeFiles() throws IOException {
    Files.copy(Paths.get("property/referrer.properties"), Paths.get(CWD_FILES[0]));
    dat(CWD_FILES[1], 4, "203.0.113.0/24", "Example ISP\0".getBytes());
    dat(CWD_FILES[2], 5, "203.0.113.0/25", "Example Org\0".getBytes());
    ByteArrayOutputStream rec = new ByteArrayOutputStream();
    rec.write(225); // "US" in the reader's country table
    rec.write("CA\0Mountain View\u000094043\0".getBytes(StandardCharsets.ISO_8859_1));
    le(rec, (37.5 + 180) * 10000, 3);
    le(rec, (-122.25 + 180) * 10000, 3);
    le(rec, 807650, 3); // dma/metro 807, area code 650
    File dir = Files.createTempDirectory("geoip").toFile();
    city = dat(new File(dir, "GeoIPCity.dat").getPath(), 2, "203.0.113.0/24", rec.toByteArray());
  }

  @AfterClass
  public static void removeFiles() {
    for (String f : CWD_FILES) {
      new File(f).delete();
    }
  }

  /**
   * Writes a legacy GeoIP .dat file: a binary trie over the IPv4 prefixes (node i at byte 2*rl*i,
   * two little-endian pointers; a pointer >= the node count is a leaf, the node count itself "no
   * record", node count + k the record k bytes past the trie), the records, then the structure
   * info 0xFFFFFF, edition (2 City rev1, 4 ISP, 5 Org), node count in 3 bytes.
   */
  static String dat(String path, int edition, String prefix, byte[] record) throws IOException {
    int rl = edition == 2 ? 3 : 4;
    List<int[]> nodes = new ArrayList<int[]>();
    nodes.add(new int[2]);
    String[] net = prefix.split("/");
    long ip = 0;
    for (String part : net[0].split("\\.")) {
      ip = ip << 8 | Integer.parseInt(part);
    }
    int n = 0;
    for (int depth = 31; depth > 32 - Integer.parseInt(net[1]); depth--) {
      int bit = (int) (ip >>> depth) & 1;
      nodes.get(n)[bit] = nodes.size();
      nodes.add(new int[2]);
      n = nodes.size() - 1;
    }
    nodes.get(n)[(int) (ip >>> (32 - Integer.parseInt(net[1]))) & 1] = -1;
    int count = nodes.size();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int[] node : nodes) {
      for (int child : node) {
        le(out, child > 0 ? child : count - child, rl);
      }
    }
    out.write(0); // the record sits 1 byte past the trie
    out.write(record);
    out.write(new byte[] {-1, -1, -1, (byte) edition});
    le(out, count, 3);
    Files.write(Paths.get(path), out.toByteArray());
    return path;
  }

  private static void le(ByteArrayOutputStream out, double value, int bytes) {
    for (int j = 0; j < bytes; j++) {
      out.write((int) Math.round(value) >>> (8 * j));
    }
  }

  private static String run(String define, String schema, String... lines) throws IOException {
    return String.valueOf(LocalPig.dump("B", "DEFINE L com.linkedin.dwh.udf.lookup." + define + ";",
        "A = LOAD '" + LocalPig.file(lines) + "' AS (" + schema + ");",
        "B = FOREACH A GENERATE FLATTEN(L(*));"));
  }

  @Test
  public void botCrawlerLookupFiltersOnItsDeclaredField() throws Exception {
    List<?> out = LocalPig.dump("C", "A = LOAD '" + LocalPig.file("Crawler12", "4c7a0877") + "' AS (id:chararray);",
        "B = FOREACH A GENERATE id, com.linkedin.dwh.udf.lookup.BotCrawlerLookup(id) AS t;",
        "C = FILTER B BY t.is_crawler == 'Y';");
    assertEquals("[(Crawler12,(Y))]", String.valueOf(out));
  }

  @Test
  public void browserLookupReadsShippedTokens() throws Exception {
    assertEquals("[(internet explorer,8,8.0), (chrome,120,120.0), (unknown,unknown,unknown)]",
        run("BrowserLookup('property/browsers.properties')", "ua:chararray, bid:chararray",
            "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0)\tb1",
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.109 Safari/537.36\tb2",
            "Wget/1.21\tb3"));
  }

  @Test
  public void domainLookupReadsReferrerFileInWorkingDirectory() throws Exception {
    assertEquals("[(google,wild flavors co. kentucky), (www.example.org,)]",
        run("DomainLookup('property/referrer.properties')", "url:chararray",
            "http://www.google.com/search?client=safari&q=wild+flavors+co.,+Kentucky&hl=en",
            "http://www.example.org/page?q=x"));
  }

  @Test
  public void osLookupTriesShippedPatternsInOrder() throws Exception {
    assertEquals("[(windows,10,10.0), (ios,17,17_1), (android,10,10), (linux,unknown,unknown), (unknown,unknown,unknown)]",
        run("OSLookup('property/operatingSystems.properties')", "ua:chararray",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Chrome/120.0",
            "Mozilla/5.0 (iPhone; CPU iPhone OS 17_1 like Mac OS X) Mobile/15E148",
            "Mozilla/5.0 (Linux; Android 10; K) Chrome/120.0",
            "Mozilla/5.0 (X11; Linux x86_64; rv:120.0) Gecko/20100101 Firefox/120.0",
            "Wget/1.21"));
  }

  @Test
  public void watBotCrawlerLookupMatchesRegexAndExactLines() throws Exception {
    assertEquals("[(Y,bingbot), (Y,curl/7.64.1), (Y,crawler), (N,unknown)]",
        run("WATBotCrawlerLookup('property/bot.properties')", "ua:chararray, bid:chararray",
            "Mozilla/5.0 (compatible; bingbot/2.0; +http://www.bing.com/bingbot.htm)\tb1",
            "curl/7.64.1\tb2",
            "Mozilla/5.0 (Windows NT 10.0) Firefox/120.0\tCRAWLER-7",
            "Mozilla/5.0 (Windows NT 10.0) Firefox/120.0\tb4"));
  }

  @Test
  public void geoLookupMapsAddressesInTheCityFile() throws Exception {
    assertEquals("[(us,ca,mountain view,94043), (unknown,unknown,unknown,), (unknown,unknown,unknown,)]",
        run("GeoLookup('" + city + "')", "ip:chararray", "203.0.113.7", "198.51.100.1", ""));
  }

  @Test
  public void geoLookup2AddsCoordinatesAndCodes() throws Exception {
    assertEquals("[(us,ca,mountain view,94043,37.5,-122.25,807,650,807), (unknown,unknown,unknown,,-1.0,-1.0,-1,-1,-1)]",
        run("GeoLookup2('" + city + "')", "ip:chararray", "203.0.113.7", "198.51.100.1"));
  }

  @Test
  public void ispLookupReadsIspAndOrgFiles() throws Exception {
    assertEquals("[(example isp,example org), (example isp,unknown), (unknown,unknown), (unknown,unknown)]",
        run("ISPLookup('GeoIPISP.dat', 'GeoIPOrg.dat')", "ip:chararray",
            "203.0.113.7", "203.0.113.200", "198.51.100.1", ""));
  }

  @Test
  public void crawlerLookupsRejectWrongFieldCounts() throws Exception {
    int thrown = 0;
    try {
      new BotCrawlerLookup().exec(LocalPig.tuple("a", "b"));
    } catch (ExecException e) {
      thrown++;
    }
    try {
      new WATBotCrawlerLookup("property/bot.properties").exec(LocalPig.tuple("a"));
    } catch (ExecException e) {
      thrown++;
    }
    assertEquals(2, thrown);
  }
}
