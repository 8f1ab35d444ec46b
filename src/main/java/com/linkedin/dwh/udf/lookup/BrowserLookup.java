package com.linkedin.dwh.udf.lookup;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * Pig UDF to extract browserName, browserMajorVersion and browserFullVersion from userAgent;
 * default values are "unknown" for each.
 */
public class BrowserLookup extends EvalFunc<Tuple> {

	/**
	 * The static state is shared by every instance in the JVM. init fills it on the first exec,
	 * and PAT_UA_REGEX stays null until then.
	 */
	private static String SUPPORTED_BROWSERS;
	private static final String UA_REGEX_MOZILLA = "([Mm]ozilla)[\\/\\sa-zA-Z;.0-9-(]+rv:([0-9]+)([.0-9a-zA-Z]+)\\) [Gg]ecko\\/[0-9]{8}$";
	private static String UA_REGEX = null;
	private static Pattern PAT_UA_REGEX_MOZILLA = Pattern.compile(
			UA_REGEX_MOZILLA, Pattern.CASE_INSENSITIVE);
	private static Pattern PAT_UA_REGEX = null;

	private final String brFile;
	/**
	 * LinkedHashMap keeps file order, which becomes the alternation order in UA_REGEX. At the same
	 * position, the earlier key wins.
	 */
	private static final Map<String, String> browserProperties = new LinkedHashMap<String, String>();
	private static final String UNKNOWN = "unknown";

	public BrowserLookup(String brFile) {
		this.brFile = brFile;
	}

	/**
	 * Every non-comment, non-empty line must contain "=", or keyValue[1] throws. Text after a
	 * second "=" is dropped. Keys are trimmed but values are not.
	 */
	private void init() throws IOException {
		BufferedReader br = null;
		try {
			//Try to load from the working directory (distributed cache) first
			br = new BufferedReader(new FileReader("./browsers.properties"));
		} catch (FileNotFoundException e) {
			//Fall back to the local property directory
			br = new BufferedReader(new FileReader("property/browsers.properties"));
		}
		String line = null;
		try {
		while ((line = br.readLine()) != null) {
			if (!line.startsWith("#") && !line.isEmpty()) {
				String[] keyValue = line.split("=");
				browserProperties.put(keyValue[0].trim(), keyValue[1]);
			}
		}
		} finally {
			br.close();
		}

		// Build up the regEx for the supported list of browsers
		Set<String> browserSet = browserProperties.keySet();
		StringBuilder browsers = new StringBuilder();
		for (String browser : browserSet) {
			if (browsers.length() > 0) {
				browsers.append("|");
			}
			// Keys go into the regex unescaped, so regex metacharacters in a key act as regex
			// syntax.
			browsers.append(browser);
		}
		SUPPORTED_BROWSERS = browsers.toString();
		// Group 1 is the browser key, group 2 the leading version digits, and group 3 the optional
		// rest. "MSIE 8.0" gives "MSIE", "8", ".0".
		UA_REGEX = "(" + SUPPORTED_BROWSERS + ")[\\/\\sa-zA-Z(]*([0-9]+)([\\.0-9a-zA-Z]+)?";
		PAT_UA_REGEX = Pattern.compile(UA_REGEX, Pattern.CASE_INSENSITIVE);
	}

	@Override
	public Tuple exec(Tuple tuple) throws IOException {
		Tuple output = TupleFactory.getInstance().newTuple(3);
		output.set(0, UNKNOWN);
		output.set(1, UNKNOWN);
		output.set(2, UNKNOWN);

		// Anything but exactly two fields returns all "unknown".
		if (tuple != null && tuple.size() == 2) {
			// Only the size decides reloading, so a file with no entries is re-read on every call.
			if (browserProperties == null || browserProperties.size() <= 0) {
				init();
			}

			String userAgent = tuple.get(0) == null ? ""
					: tuple.get(0).toString();
			String browserId = tuple.get(1) == null ? ""
					: tuple.get(1).toString();

			// If both browserid and useragent are empty, then return unknown.
			if (StringUtils.isBlank(browserId)
					&& StringUtils.isBlank(userAgent)) {
				return output;
			}

			// Check the match for the first regEx pattern specifically meant
			// for Mozilla browser
			Matcher m = PAT_UA_REGEX_MOZILLA.matcher(userAgent);
			if (!m.find()) {
				// If it does not match the first regEx, then try the second regEx
				// pattern for the other supported browsers
				m = PAT_UA_REGEX.matcher(userAgent);
				if (!m.find()) {
					// If no pattern matching is there, then its unknown
					return output;
				}
			}

			// Declare the references before the do..while loop
			String browserName = null;
			String browserMinorVersion = null;
			String browserMajorVersion = null;
			String browserFullVersion = null;
			// Later matches overwrite name and major version unless a mobile or Chrome match
			// breaks out first. A minor version set earlier survives a later match that lacks
			// group 3.
			do {
				// If no group is found, lets move to the next match
				int numGroups = m.groupCount();
				if (numGroups == 0) {
					// In a do-while, continue jumps to the m.find() condition.
					continue;
				}

				// The first group always contains the Browser name
				if (m.group(1) != null) {
					browserName = m.group(1).toLowerCase();
				}

				// The second group always contains the Major version
				if (m.group(2) != null) {
					browserMajorVersion = m.group(2);
				}

				// The third group needs to be checked for availability as it
				// may or may not exists
				if (numGroups > 2 && m.group(3) != null) {
					browserMinorVersion = m.group(3);
				}

				// Check for iPhone/iPad/Android string
				if ("iphone".equals(browserName)
						|| "ipod".equals(browserName)
						|| "ipad".equals(browserName)
						|| "android".equals(browserName)) {
					// Mobile names skip the properties lookup. The output becomes e.g. "mobile
					// iphone".
					browserName = new StringBuilder("Mobile ").append(
							browserName).toString();
					break;
				}

				// If we have Chrome as browserName, then this call must come
				// first
				if ("chrome".equalsIgnoreCase(browserName)) {
					// Breaking here stops later tokens in the same user agent from replacing the
					// Chrome result.
					browserName = browserProperties.get(browserName);
					break;
				}

				if (StringUtils.isNotBlank(browserName)) {
					// For any other browser, now is the time to retrieve the
					// exact mapping for normal desktop browsers
					browserName = browserProperties.get(browserName);
				}
			} while (m.find());

			// Building the output field
			if (browserMinorVersion != null) {
				// Keep only the first part of the minor version (up to the next dot)
				int dotIndex = browserMinorVersion.indexOf('.', 1);
				if (dotIndex > 0) {
					browserMinorVersion = browserMinorVersion.substring(0,
							dotIndex);
				}
				browserFullVersion = new StringBuilder(browserMajorVersion)
						.append(browserMinorVersion).toString();
				browserMinorVersion = StringUtils.isBlank(browserMinorVersion) ? ""
						: browserMinorVersion.substring(1);
			} else {
				// For Chrome and other browsers
				browserFullVersion = browserMajorVersion;
			}

			output.set(0, StringUtils.isBlank(browserName) ? UNKNOWN
					: browserName.trim().toLowerCase());
			output.set(1, StringUtils.isBlank(browserMajorVersion) ? UNKNOWN
					: browserMajorVersion.trim().toLowerCase());
			output.set(2, StringUtils.isBlank(browserFullVersion) ? UNKNOWN
					: browserFullVersion.trim().toLowerCase());
		}
		return output;
	}

	/*
	 * Include BrowserLookup properties file as a distributed cache
	 */
	public List<String> getCacheFiles() {
		// The "#browsers.properties" suffix names the link in the task working directory that init
		// reads as ./browsers.properties.
		return Collections.singletonList(brFile
				+ "#browsers.properties");
	}

	/*
	 * The schema of the field
	 */
	public Schema outputSchema(Schema input) {
		try {
			Schema tupleSchema = new Schema();
			tupleSchema.add(new Schema.FieldSchema("browserName",
					DataType.CHARARRAY));
			tupleSchema.add(new Schema.FieldSchema("browserMajorVersion",
					DataType.CHARARRAY));
			tupleSchema.add(new Schema.FieldSchema("browserFullVersion",
					DataType.CHARARRAY));
			return new Schema(new Schema.FieldSchema(getSchemaName(this
					.getClass().getName().toLowerCase(), input), tupleSchema,
					DataType.TUPLE));
		} catch (Exception e) {
			System.out.println("exception in BrowserLookup outputSchema: '" + e
					+ "'; returning null schema.\n");
			return null;
		}
	}

	/**
	 * Runs the lookup on a few sample user agents and prints the results
	 */
	public static void main(String[] args) throws IOException {
		long start = System.currentTimeMillis();
		BrowserLookup udf = new BrowserLookup("property/browsers.properties");
		DefaultTuple tuple = new DefaultTuple();
		tuple.append("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; WOW64; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; MDDC; OfficeLiveConnector.1.3; OfficeLivePatch.0.0)");
		tuple.append("355196ab-86ea-45db-96fc-b30f8ea85bfd");
		System.out.println(udf.exec(tuple));
		
		// start is reset before each case, so the printed time covers only the last call.
		start = System.currentTimeMillis();
		tuple = new DefaultTuple();
		tuple.append("Mozilla/5.0 (compatible; Yahoo! Slurp; http://help.yahoo.com/help/us/ysearch/slurp)");
		tuple.append("CRAWLER");
		System.out.println(udf.exec(tuple));
		
		start = System.currentTimeMillis();
		tuple = new DefaultTuple();
		tuple.append("Mozilla/5.0 (compatible; bingbot/2.0; +http://www.bing.com/bingbot.htm)");
		tuple.append("4c7a0877-6cff-4cc5-92b7-6292c4cdee35");
		System.out.println(udf.exec(tuple));
		
		start = System.currentTimeMillis();
		tuple = new DefaultTuple();
		tuple.append("");
		tuple.append("df9fd96ef3349934681c1a69e3f12ef5a2aaa620");
		System.out.println(udf.exec(tuple));
		
		start = System.currentTimeMillis();
		tuple = new DefaultTuple();
		tuple.append("BlackBerry8520/5.0.0.592 Profile/MIDP-2.1 Configuration/CLDC-1.1 VendorID/214");
		tuple.append("35f81a59-db2b-4eb7-bdfe-b4fae5ab576e");
		System.out.println(udf.exec(tuple));
		
		start = System.currentTimeMillis();
		tuple = new DefaultTuple();
		tuple.append(null);
		tuple.append(null);
		System.out.println(udf.exec(tuple));
		
		start = System.currentTimeMillis();
		tuple = new DefaultTuple();
		tuple.append("123peoplebot/1.0");
		tuple.append("a4421797-f698-43fd-9358-6d7817de55fd");
		System.out.println(udf.exec(tuple));
		
		start = System.currentTimeMillis();
		tuple = new DefaultTuple();
		tuple.append("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.1; Trident/4.0; InfoPath.1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; MS-RTC LM 8; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
		tuple.append("5e79a922-78ac-4862-9a8f-2b095ce05acf");
		System.out.println(udf.exec(tuple));
		
		System.out.println(((System.currentTimeMillis() - start) / 1000.0));
	}

}
