/*
 * Pig function that flags a request as a crawler from its user agent or browser id, using patterns
 * from a shipped bot.properties file. The constructor resolves the file path, and getCacheFiles
 * asks Pig to ship the file. The first exec then runs init, which fills static state shared by
 * every instance in the JVM: a set of exact user-agent strings and one case-insensitive
 * alternation built from all other lines. categorizeBot tries the exact set first, then the
 * alternation on the user agent, then on the browser id. It returns ("Y", matched text) or ("N",
 * "unknown").
 */
package com.linkedin.dwh.udf.lookup;

import com.linkedin.helper.UDFUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.pig.EvalFunc;
import org.apache.pig.FuncSpec;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class WATBotCrawlerLookup extends EvalFunc<Tuple> {
  private static final String UNKNOWN = "unknown";
  private final String botFile;

  /**
   * Null until init has run; exec uses it as the loaded flag.
   */
  private static String UA_REGEX = null;
  private static Pattern PAT_UA_REGEX = null;
  private static HashSet<String> exact_matches = new HashSet<String>();

  public WATBotCrawlerLookup(String botFile) throws IOException
  {
    // The stored path is whatever UDFUtils.resolveLatest returns for the given path on the default
    // Hadoop file system.
    this.botFile = UDFUtils.resolveLatest(botFile, FileSystem.get(new Configuration()));
  }

  public List<String> getCacheFiles() {
    // The #bot.properties suffix names the link created in the task's working directory, which
    // init reads as ./bot.properties.
    return Collections.singletonList(botFile + "#bot.properties");
  }

  private void init() throws IOException {
    String line = null;
    BufferedReader br;
    try {
      br = new BufferedReader(new FileReader("./bot.properties"));
    } catch (FileNotFoundException e) {
      // Fallback path, relative to the current directory, used when the shipped link is absent.
      br = new BufferedReader(new FileReader("property/bot.properties"));
    }

    String[] linearray = new String[2];
    StringBuilder bots = new StringBuilder();
    boolean exact = false;

    try {
    while ((line = br.readLine()) != null) {
      // An optional second comma-separated field marks an exact match entry
      linearray = line.split(",", 2);
      if (linearray.length > 1) {
        // A line such as "Foo Bot,exact" (exact in any case) puts "Foo Bot" in the exact set. Any
        // other second field leaves the whole line, comma included, as a pattern.
        exact = linearray[1].toLowerCase().equals("exact") ? true : false;
      } else {
        exact = false;
      }
      // Lines that start with # or are empty are skipped, even when they are marked exact.
      if(!line.startsWith("#") && !line.isEmpty() && !exact) {
        if (bots.length() != 0) {
          bots.append("|");
        }
        bots.append(line);
      }
      else if (!line.startsWith("#") && !line.isEmpty() && exact) {
        exact_matches.add(linearray[0]); 
      }
    }
    } finally {
      br.close();
    }
    // With no pattern lines the regex is "()", which find matches at position 0 of any string,
    // giving ("Y", "").
    UA_REGEX = "(" + bots.toString() + ")";
    PAT_UA_REGEX = Pattern.compile(UA_REGEX, Pattern.CASE_INSENSITIVE);
  }

  @Override
  public Tuple exec(Tuple input) throws IOException {
    // Loading happens before the null check, so even a null input causes the file to be read.
    if (UA_REGEX == null) {
      init();
    }
    Tuple outputTuple = TupleFactory.getInstance().newTuple(2);
    if (input == null) {
      // The second field stays null here, unlike the "unknown" that categorizeBot sets.
      outputTuple.set(0, "N");
      return outputTuple;
    }

    if(input.size() != 2)
      throw new ExecException("Invalid number of input parameters");

    String userAgent = DataType.toString(input.get(0));
    String browserId = DataType.toString(input.get(1));
    return categorizeBot(browserId, userAgent);
  }

  private Tuple categorizeBot(String browserId, String userAgent) throws ExecException {
    Tuple botTuple = TupleFactory.getInstance().newTuple(2);
    botTuple.set(0, "N");
    botTuple.set(1, UNKNOWN);

    // The exact set is checked against the raw argument, before lowercasing and trimming, so exact
    // entries must match case and surrounding spaces.
    if (exact_matches.contains(userAgent)) {
      botTuple.set(0, "Y");
      botTuple.set(1, userAgent);
      return botTuple;
    }

    // Blank or null values become "", and the alternation is still tried against them.
    userAgent = StringUtils.isBlank(userAgent) ? "" : userAgent.toLowerCase().trim();
    browserId = StringUtils.isBlank(browserId) ? "" : browserId.toLowerCase().trim();

    Matcher m = PAT_UA_REGEX.matcher(userAgent);
    if (m.find()) {
      botTuple.set(0, "Y");
      // group() is the matched text from the lowercased input; for example, if the file holds a
      // bingbot line, the sample agent in main yields ("Y", "bingbot").
      botTuple.set(1, m.group());
      return botTuple;
    }
    m = PAT_UA_REGEX.matcher(browserId); // the regex applied against browserId is a global regex for bot and user-agent
    if (m.find()) {
      botTuple.set(0, "Y");
      botTuple.set(1, m.group());
      return botTuple;
    }
    return botTuple;
  }

  @Override
  public Schema outputSchema(Schema input) {
    List<Schema.FieldSchema> fieldSchemas = new ArrayList<>();
    fieldSchemas.add(new Schema.FieldSchema("is_crawler", DataType.CHARARRAY));
    fieldSchemas.add(new Schema.FieldSchema("crawler_type", DataType.CHARARRAY));

    // Returns one nameless tuple field holding the two chararray fields, matching the two slots
    // that exec fills.
    return new Schema(new Schema.FieldSchema(null, new Schema(fieldSchemas)));
  }

  @Override
  public List<FuncSpec> getArgToFuncMapping() throws FrontendException {
    List<FuncSpec> funcList = new ArrayList<>();
    Schema schema = new Schema();
    schema.add(new Schema.FieldSchema(null, DataType.CHARARRAY));
    schema.add(new Schema.FieldSchema(null, DataType.CHARARRAY));
    funcList.add(new FuncSpec(this.getClass().getName(), schema));
    return funcList;
  }

  /**
   * Runs sample user agents and browser ids, including null fields, through exec. Constructing the
   * function contacts the default Hadoop file system.
   */
  public static void main(String[] args) throws IOException {
    WATBotCrawlerLookup botCrawlerLookup = new WATBotCrawlerLookup("properties/bot.properties");
    Tuple input;
    input = TupleFactory.getInstance().newTuple(2);
    input.set(0, "Mozilla/5.0 (compatible; bingbot/2.0; +http://www.bing.com/bingbot.htm)");
    input.set(1, "4c7a0877-6cff-4cc5-92b7-6292c4cdee35");
    System.out.println(botCrawlerLookup.exec(input));

    input = TupleFactory.getInstance().newTuple(2);
    input.set(0, "Mozilla/5.0 (compatible; bingbot/2.0; +http://www.bing.com/bingbot.htm)");
    input.set(1, "35f81a59-db2b-4eb7-bdfe-b4fae5ab576e");
    System.out.println(botCrawlerLookup.exec(input));

    input = TupleFactory.getInstance().newTuple(2);
    input.set(0, "Mozilla/5.0 (compatible; bingbot/2.0; +http://www.bing.com/bingbot.htm)");
    input.set(1, "crawler");
    System.out.println(botCrawlerLookup.exec(input));

    input = TupleFactory.getInstance().newTuple(2);
    input.set(0, "Mozilla/5.0 ");
    input.set(1, "crawler");
    System.out.println(botCrawlerLookup.exec(input));

    input = TupleFactory.getInstance().newTuple(2);
    input.set(0, null);
    input.set(1, null);
    System.out.println(botCrawlerLookup.exec(input));

    input = TupleFactory.getInstance().newTuple(2);
    input.set(0, null);
    input.set(1, "crawlerabcdefgh");
    System.out.println(botCrawlerLookup.exec(input));

  }
}
