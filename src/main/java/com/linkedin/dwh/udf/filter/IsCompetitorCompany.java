/*
 * Filters rows whose first field, converted to a long, appears in a file of IDs. getCacheFiles
 * asks Pig to ship that file to the task under the name competitors.txt. The first exec call runs
 * init, which reads the local copy or else the original path and fills the ID set. Lines that
 * start with # or are empty are skipped.
 */
package com.linkedin.dwh.udf.filter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.pig.FilterFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.DefaultTuple;
import org.apache.pig.data.Tuple;

public class IsCompetitorCompany extends FilterFunc {

  private final String competitorCompanyFile;
  /**
   * Whether the set is empty is also the test for "not loaded yet", so a file with no IDs is read
   * again on every exec call.
   */
  private final Set<Long> competitorCompanySKs = new HashSet<Long>();

  public IsCompetitorCompany(String competitorCompanyFile) {
    this.competitorCompanyFile = competitorCompanyFile;
  }

  @Override
  public List<String> getCacheFiles() {
    // The text after "#" names the link in the task's working directory, which init opens as
    // ./competitors.txt.
    return Collections.singletonList(competitorCompanyFile + "#competitors.txt");
  }

  private void init() throws IOException {
    BufferedReader bufferedReader;
    try {
      bufferedReader = new BufferedReader(new FileReader("./competitors.txt"));
    } catch (FileNotFoundException e) {
      // if we can't find the cache file just load directly
      bufferedReader = new BufferedReader(new FileReader(competitorCompanyFile));
    }
    // load values
    String line = null;
    try {
    while ((line = bufferedReader.readLine()) != null) {
      // The # and empty checks look at the untrimmed line, so an indented # line is passed to the
      // long conversion.
      if (!(line.startsWith("#") || line.isEmpty())) {
        competitorCompanySKs.add(DataType.toLong(line.trim()));
      }
    }
    } finally {
      bufferedReader.close();
    }
  }

  @Override
  public Boolean exec(Tuple input) throws IOException {
    if (input == null || input.size() == 0)
      return null;

    // load values
    if (competitorCompanySKs == null || competitorCompanySKs.isEmpty()) {
      init();
    }

    // The first field is converted the same way as the file lines, so an int 39664 matches a file
    // line "39664".
    return competitorCompanySKs.contains(DataType.toLong(input.get(0)));
  }

  public static void main(String[] args) throws IOException {
    // When run from main, no cached copy exists, so init falls back to this relative path.
    IsCompetitorCompany id = new IsCompetitorCompany("property/competitors.txt");

    Tuple tuple = new DefaultTuple();
    tuple.append(39664);

    System.out.println(id.exec(tuple));

    tuple = new DefaultTuple();
    tuple.append(45325);

    System.out.println(id.exec(tuple));

    tuple = new DefaultTuple();
    tuple.append(97176904);

    System.out.println(id.exec(tuple));

  }
}
