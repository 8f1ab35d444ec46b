/*
 * Returns a surrogate key for a database row named by key-column values, as a Pig UDF: exec reads
 * the table and key maps from the tuple, and tryInsertValue first runs a SELECT on those keys,
 * then inserts a new row numbered MAX(sk)+1 if none matched. selectValue must run before
 * insertValue, because it loads the column metadata through getMetaData, which also opens the JDBC
 * connection on first use. The connection, the column-type map and the prepared INSERT are
 * instance state, filled from the first table seen and reused by later calls on the same instance.
 * Attempts that return null are retried with a pause, and the transaction is committed once at the
 * end of exec.
 */
package com.linkedin.dwh.udf.lookup;

import com.google.common.collect.ImmutableMap;
import com.linkedin.helper.UDFUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.pig.EvalFunc;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.DataType;
import org.apache.pig.data.DefaultTuple;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema;

/**
 * Pig calls exec once per input tuple and finish when the task ends; the fields below carry state
 * across those calls.
 */
public class LookupOrCreateSK extends EvalFunc<Long> {
  /**
   * Opened by getMetaData through initConnection and kept without auto-commit, so nothing written
   * is visible until exec commits.
   */
  private Connection connection = null;
  /**
   * Keys are lower-cased column names in metadata order; that order fixes both the column list and
   * the parameter positions of the INSERT.
   */
  private Map<String, Integer> dbColumnTypes = null;

  /**
   * Built once by prepareInsertSQL and reused by every later insert of this instance.
   */
  private PreparedStatement pstmtInsert = null;

  /**
   * Number of attempts exec makes before giving up.
   */
  static int defaultRetry = 5;
  private final String inputReceived = null;
  /**
   * Values here take priority over both caller maps when inserting, so a caller cannot override
   * current_flag, created_by, the timestamps or the validity dates. They are made for each insert,
   * so the timestamps and begin date are the insert's own.
   */
  private static Map<String, Object> generateAutoColumns() {
    // generate default values
    Map<String, Object> tempMap = new HashMap<String, Object>();
    tempMap.put("current_flag", "Y");
    tempMap.put("created_by", "KAFKA_HADOOP");
    // Timestamps and dates are kept as epoch-millis strings, because insertValue turns DATE and
    // TIMESTAMP values back into instants with Long.parseLong.
    tempMap.put("created_ts",
        generateCurrentTimestamp());
    tempMap.put("updated_by", "KAFKA_HADOOP");
    tempMap.put("updated_ts",
        generateCurrentTimestamp());
    tempMap.put("valid_begin_dt", generateCurrentDate());
    tempMap.put("valid_end_dt", generateEndDate());
    return Collections.unmodifiableMap(tempMap);
  }

  private static final String generateEndDate() {
    // return 2099-12-31 as epoch millis
    Date d = new Date(new GregorianCalendar(2099, 11, 31).getTime().getTime());
    return Long.toString(d.getTime());
  }

  private static final String generateCurrentTimestamp() {

    Timestamp t = new Timestamp(System.currentTimeMillis());
    return Long.toString(t.getTime());
  }

  private static final String generateCurrentDate() {
    // Keeps the full current instant in millis, time of day included, taken separately from the
    // two timestamps.
    Date d = new Date(System.currentTimeMillis());
    return Long.toString(d.getTime());
  }

  /**
   * Nothing is set up here; the connection and metadata are created lazily on the first exec.
   */
  public LookupOrCreateSK() {

    /*
     * 0) schemaName 1) table name 2) column of the skid 3) key map, each of
     * which is to be checked, and insert if not found 4) map of additional
     * column values and options
     */
  }

  /**
   * Expects the tuple fields schema, table, sk column, key map and extra-column map, in that
   * order, and returns the found or newly inserted key.
   */
  @Override
  public Long exec(Tuple input) throws ExecException {
    String schemaName = null;
    String tableName = null;
    String skColName = null;
    Map<String, Object> keyParams = new HashMap<String, Object>();
    Map<String, Object> additionalParams = new HashMap<String, Object>();

    try {
      // A null tuple gives a null key instead of an error.
      if (input == null) {
        return null;
      }
      schemaName = DataType.toString(input.get(0));
      tableName = DataType.toString(input.get(1));
      skColName = DataType.toString(input.get(2));
      keyParams = DataType.toMap(input.get(3));
      additionalParams = DataType.toMap(input.get(4));
      String inputReceived = "tbl=" + schemaName + "." + tableName + "; " + "skcol=" + skColName + "; keyParams="
          + keyParams + "; metaParams=" + additionalParams;
      System.out.println("Input received: " + inputReceived);
      if (schemaName == null || tableName == null || skColName == null || keyParams.keySet().size() == 0) {
        System.out.println("*****Error****");
        System.out.println("schemaName, tableName, skColName, keyParams, one of the required columns are empty");
        throw new ExecException("Empty schemaName or tableName or skColName or keyParams");
      }

      // Each attempt selects and, if needed, inserts; null means an SQLException was swallowed.
      // With defaultRetry at 5, a key that never succeeds costs five attempts and five 2-second
      // pauses, 10 seconds, since the sleep follows the last failure too.
      Long retval = null;
      int retriesLeft = defaultRetry;
      while (retriesLeft > 0) {
        retriesLeft--;
        retval = tryInsertValue(schemaName, tableName, skColName, keyParams, additionalParams);
        if (retval != null) {
          break;
        }
        Thread.sleep(2000);
      }
      // The commit runs even when every attempt failed, so it also ends the open transaction
      // before the error below.
      connection.commit();
      if (retval == null) {
        System.err.println("Failure: LookupOrCreateSK retry failed after 5 attempts.....  " +
            "for table: " + tableName);
        throw new ExecException("Failure: LookupOrCreateSK retry failed after 5 attempts.....  " +
            "for table: " + tableName);
      } else {
        System.out.println("");
        return retval;
      }

    } catch (SQLException e) {
      // Only SQL errors that escape the retry loop, such as one from the commit, reach here; the
      // transaction is rolled back, and a failed rollback is reported instead of the first error.
      e.printStackTrace();
      try {
        connection.rollback();
      } catch (SQLException e1) {
        e1.printStackTrace();
        throw new ExecException("LookupOrCreate: Rollback failed with SQLException: " + e1.getMessage() + " for " +
            "user: " + connectionUserName);
      }
      throw new ExecException("LookupOrCreate failed with SQLException: " + e.getMessage() + " for user: " + connectionUserName + "" +
          ". UDF call parameters: " + inputReceived);
    } catch (IOException e) {
      // ExecException is itself an IOException, so the ExecExceptions thrown inside the try land
      // here and are wrapped once more.
      e.printStackTrace();
      throw new ExecException(e);
    } catch (InterruptedException e) {
      // Raised only by the pause between attempts.
      e.printStackTrace();
      throw new ExecException(e);
    }

  }

  /**
   * Swallows SQL exceptions and returns null, which exec treats as a failed attempt to retry; any
   * other failure, such as a missing connection or table, is rethrown.
   */
  private Long tryInsertValue(String schemaName, String tableName, String skColName, Map<String, Object> keyParams,
                              Map<String, Object> additionalParams) throws ExecException {
    Long retval = null;
    try {
      // A row that already has the keys is reused; only a miss leads to an insert. SQL errors from
      // the select query reach this method as ExecException and end the call, while those from
      // loading metadata, from getMaxSK and from the insert arrive as SQLException and cause
      // another attempt.
      retval = selectValue(schemaName, tableName, skColName, keyParams, additionalParams);
      if (retval == null) {
        retval = insertValue(schemaName, tableName, skColName, keyParams, additionalParams);

      }
    } catch (SQLException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
      throw new ExecException(e);
    }
    return retval;
  }

  /**
   * Needs a non-empty dbColumnTypes, which getMetaData guarantees. For columns a, b, c this builds
   * "INSERT INTO s.t ( a, b, c) VALUES (? ,? ,?)": one placeholder per column in map order.
   */
  private void prepareInsertSQL(String schemaName, String tableName) throws SQLException {
    // INSERT INTO tbl (col1, col2, col3) VALUES (1,2,3);
    StringBuilder sb = new StringBuilder();
    sb.append("INSERT INTO ").append(schemaName).append(".").append(tableName).append(" (");
    // iterate all columns, and add them to sql
    for (String column : dbColumnTypes.keySet()) {
      sb.append(" " + column + ",");
    }
    // Drops the comma after the last column name.
    sb.deleteCharAt(sb.length() - 1);

    sb.append(") VALUES (?");

    for (int i = 0; i < dbColumnTypes.size() - 1; i++) {
      sb.append(" ,?");
    }
    sb.append(")");

    System.out.println(sb);

    // The statement is bound to this schema and table and kept in pstmtInsert for reuse.
    pstmtInsert = connection.prepareStatement(sb.toString());
  }

  /**
   * Binds every column of the table in dbColumnTypes order, the same order as the INSERT's
   * placeholders. The sk column gets the new key; each other column takes its value from the auto
   * columns first, then the key map, then the extra map, and is NULL when none has it.
   */
  private long insertValue(String schemaName, String tableName, String skColumn, Map<String, Object> keyParams,
                           Map<String, Object> metaParams) throws SQLException, ExecException {
    System.out.println("Starting insertValue");
    // An empty table, or one whose largest key is negative, gives getMaxSK 0 and so a new key of
    // 1; a largest key of 41 gives 42.
    long nextSk = getMaxSK(schemaName, tableName, skColumn) + 1;
    // JDBC parameter index, starting at 1; it must advance exactly once per column to stay aligned
    // with the placeholders.
    int i = 1;

    if (this.pstmtInsert == null) {
      prepareInsertSQL(schemaName, tableName);
    }
    StringBuilder bindVariables = new StringBuilder();
    Map<String, Object> autoGenerateColumns = generateAutoColumns();
    // Column names are matched in any case, as the select checks them; a null map adds no values.
    Map<String, Object> keyValues = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    keyValues.putAll(keyParams);
    Map<String, Object> metaValues = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    if (metaParams != null) {
      metaValues.putAll(metaParams);
    }
    for (Map.Entry<String, Integer> entry : dbColumnTypes.entrySet()) {

      // Checked first, so a value the caller gives for the sk column is ignored.
      if (entry.getKey().equalsIgnoreCase(skColumn)) {
        pstmtInsert.setLong(i++, nextSk);
        continue;
      }
      if (entry.getValue() == null) {
        System.out.println(dbColumnTypes);
        throw new ExecException("data type for column " + entry.getKey() + " is empty");
      }

      Object value = null;
      // The auto-column map is matched case-sensitively, which works because metadata keys are
      // lower-cased like its own names.
      if (autoGenerateColumns.containsKey(entry.getKey())) {

        value = autoGenerateColumns.get(entry.getKey());
      } else if (keyValues.containsKey(entry.getKey())) {

        value = keyValues.get(entry.getKey());
        // A key column must carry a non-blank value to be inserted, even though the select may
        // already have run with it.
        if (value == null) {
          throw new ExecException("KeyColumn '" + entry.getKey() + "' is null while inserting");
        } else if (value.toString().trim().isEmpty()) {
          throw new ExecException("KeyColumn '" + entry.getKey() + "' is blank while inserting, value is: \"" + value.toString() + "\"");
        }
      } else if (metaValues.containsKey(entry.getKey())) {

        value = metaValues.get(entry.getKey());
      }
      // Columns named in no map are written as explicit NULLs, so table defaults do not apply to
      // them.
      if (value == null) {
        pstmtInsert.setNull(i, entry.getValue());
        bindVariables.append("null,");
      } else {
        // Values are converted through their text: "-9" for a NUMERIC column binds as long -9, and
        // DATE or TIMESTAMP values must be epoch millis such as "1500000000000". Text that does
        // not parse throws NumberFormatException, which tryInsertValue rethrows without retrying.
        if (entry.getValue() == Types.VARCHAR || entry.getValue() == Types.CHAR) {
          pstmtInsert.setString(i, value.toString());
          bindVariables.append(value.toString() + ",");
        } else if (entry.getValue() == Types.DECIMAL) {

          // Columns with a non-zero scale were mapped to DECIMAL by getMetaData and are bound as
          // double.
          pstmtInsert.setDouble(i, Double.parseDouble(value.toString()));
          bindVariables.append(value.toString() + ",");
        } else if (entry.getValue() == Types.NUMERIC) {

          pstmtInsert.setLong(i, Long.parseLong(value.toString()));
          bindVariables.append(value.toString() + ",");
        } else if (entry.getValue() == Types.DATE) {

          pstmtInsert.setDate(i, new java.sql.Date(Long.parseLong(value.toString())));
          bindVariables.append(new java.sql.Date(Long.parseLong(value.toString())).toString() + ",");
        } else if (entry.getValue() == Types.TIMESTAMP) {

          pstmtInsert.setTimestamp(i, new java.sql.Timestamp(Long.parseLong(value.toString())));
          bindVariables.append(new java.sql.Timestamp(Long.parseLong(value.toString())).toString() + ",");
        } else if (entry.getValue() == Types.SMALLINT || entry.getValue() == Types.TINYINT) {

          pstmtInsert.setInt(i, Integer.parseInt(value.toString()));
          bindVariables.append(value.toString() + ",");
        } else {
          // INTEGER and BIGINT columns, which bindSelectParams can bind, come here when they have
          // a non-null value.
          throw new ExecException("sqlType " + entry.getValue() + " not handled!");
        }
      }
      // The sk column advanced i inside its setLong call, so only the other columns step it here.
      i++;

    }
    System.out.println("Bind variables: " + bindVariables);
    // The new row stays uncommitted until exec commits or rolls back.
    pstmtInsert.executeUpdate();
    System.out.println("Insert complete, sk is: " + nextSk);
    return nextSk;

  }

  /**
   * Starts at Long.MIN_VALUE so that an absent row, like any negative maximum, is clamped to 0 on
   * return; MAX of -9 therefore yields 0.
   */
  private long getMaxSK(String schemaName, String tableName, String skColumn) throws SQLException {
    PreparedStatement pstmtSelect;
    ResultSet rs;
    long retVal = Long.MIN_VALUE;
    rs = null;
    pstmtSelect = null;
    try {
      pstmtSelect = connection.prepareStatement(new StringBuilder("SELECT MAX").append("(").append
          (skColumn)
          .append(")")
          .append(" FROM ").append(schemaName).append(".").append(tableName).toString());
      rs = pstmtSelect.executeQuery();
      if (rs.next()) {
        // Reads MAX as a long; a NULL result reads as 0.
        retVal = rs.getLong(1);
      }
      rs.close();
    } catch (SQLException e) {
      e.printStackTrace();
      throw e;
    } finally {
      if (rs != null)
        rs.close();
      if (pstmtSelect != null)
        pstmtSelect.close();
    }

    return retVal < 0 ? 0 : retVal;
  }

  private void xLockTable(String schemaName, String tableName) throws SQLException, FileNotFoundException, IOException {
  }

  /**
   * Returns the sk of the first row matching every key value, or null when no row matches.
   */
  private Long selectValue(String schemaName, String tableName, String skColName, Map<String, Object> keyParams,
                           Map<String, Object> metaParams)
      throws FileNotFoundException,
      IOException,
      SQLException {
    if (keyParams == null || keyParams.size() == 0) {
      throw new IOException("keyParams is null or size is 0: " + keyParams.toString());
    }

    // Loads and caches the column types, opening the connection if needed, before anything that
    // reads dbColumnTypes or connection.
    if (dbColumnTypes == null || dbColumnTypes.size() == 0) {
      dbColumnTypes = getMetaData(schemaName, tableName);
    }

    System.out.println("Starting select check");

    String selectQuery = prepareSelectSQL(schemaName, tableName, skColName, keyParams,
        metaParams);
    System.out.println("select query: " + selectQuery);

    PreparedStatement selectStatement = null;
    ResultSet resultSet = null;
    Long sk = null;

    try {
      selectStatement = connection.prepareStatement(selectQuery);
      bindSelectParams(selectStatement, keyParams, metaParams);
      resultSet = selectStatement.executeQuery();
      // Only the first row is read; if several rows share the keys, whichever the database returns
      // first wins.
      if (resultSet.next()) {
        // A NULL sk in the matched row reads as 0 rather than as no match.
        sk = resultSet.getLong(1);
      }
    } catch (SQLException e) {
      // Rewrapped as ExecException, so tryInsertValue rethrows this failure instead of retrying
      // it.
      e.printStackTrace();
      throw new ExecException("LookupOrCreate failed with SQLException: " + e.getMessage() + " for user: " + connectionUserName + "" +
          ". UDF call parameters: " + inputReceived);
    } finally {
      if (selectStatement != null)
        selectStatement.close();
      if (resultSet != null)
        resultSet.close();

    }

    if (sk == null) {
      System.out.println("Select check complete, no value found");

    } else {
      System.out.println("Select check complete, value found, sk is: " + sk);
    }

    return sk;
  }

  private String prepareSelectSQL(String schemaName, String tableName, String skColName,
                                  Map<String, Object> keyParams,
                                  Map<String, Object> metaParams) {
    // prepare select query, for eg:
    // select lms_page_id from dwh_work.dim_page where page_name = ? and current_flag = ?

    if (!dbColumnTypes.containsKey(skColName.toLowerCase())) {
      // Names are checked against the lower-cased metadata keys, so any letter case passes; column
      // and table names are written into the SQL text, while values are bound as parameters.
      throw new IllegalArgumentException("Unknown column '" + skColName + "' for table " + schemaName + "." + tableName);
    }
    StringBuilder selectQuery = new StringBuilder("SELECT ")
        .append(skColName)
        .append(" FROM ")
        .append(schemaName).append(".")
        .append(tableName)
        .append(" WHERE ");
    // Iterates keyParams in the same order bindSelectParams does, which keeps the placeholders and
    // the bound values aligned.
    for (Map.Entry<String, Object> entry : keyParams.entrySet()) {
      // "where col1 = ?"

      if (!dbColumnTypes.containsKey(entry.getKey().toLowerCase())) {
        throw new IllegalArgumentException("Unknown key column '" + entry.getKey() + "' for table " + schemaName + "." + tableName);
      }
      selectQuery
          .append(entry.getKey())
          .append("=?")
          .append(" AND ");
    }
    // For keys a and b the text ends "WHERE a=? AND b=? AND "; replacing up to length-1 removes
    // the last " AND " except its final space, leaving "WHERE a=? AND b=? ".
    selectQuery = selectQuery
        .replace(selectQuery.lastIndexOf(" AND "), selectQuery.length() - 1, "");
    return selectQuery.toString();
  }

  private void bindSelectParams(PreparedStatement statement, Map<String, Object> keyParams,
                                Map<String, Object> metaParams) throws SQLException {
    // When the extra map has islower set to Y in any case, key values are lower-cased for the
    // select only; insertValue still stores them as given.
    boolean isLowerCase = metaParams != null && metaParams.containsKey("islower")
        && "Y".equalsIgnoreCase((String) metaParams.get("islower"));
    int i = 1;
    for (Map.Entry<String, Object> entry : keyParams.entrySet()) {
      // The lower-cased name matches the metadata keys whatever case the caller used.
      Integer sqlType = dbColumnTypes.get(entry.getKey().toLowerCase());
      if (entry.getValue() == null) {
        // NULL matches no row, and the insert then refuses the null key.
        statement.setNull(i++, sqlType);
        continue;
      }
      String value = entry.getValue().toString();
      if (isLowerCase) {
        value = value.toLowerCase();
      }
      if (isDbColString(sqlType)) {
        statement.setString(i++, value);
      } else if (sqlType == Types.NUMERIC || sqlType == Types.DECIMAL || sqlType == Types.INTEGER
          || sqlType == Types.BIGINT || sqlType == Types.SMALLINT || sqlType == Types.TINYINT) {
        // All integer and decimal types are bound as BigDecimal from trimmed text, so " -9" binds
        // as -9, while non-numeric text throws NumberFormatException.
        statement.setBigDecimal(i++, new BigDecimal(value.trim()));
      } else {
        // Other types, such as DATE or TIMESTAMP, are passed as their text for the driver to
        // convert.
        statement.setObject(i++, value);
      }
    }
  }

  /**
   * Checks to see if the sqlType is either 12 (JDBC.VARCHAR) or 1
   * (JDBC.CHAR). If this is true then the column is treated as a string
   * otherwise it is not.
   *
   * @param sqlType the jdbc sql type to be checked.
   * @return true if this is a String kind and false otherwise.
   */
  private boolean isDbColString(Integer sqlType) {
    if (sqlType == Types.VARCHAR || sqlType == Types.CHAR) {
      return true;
    }
    return false;
  }

  /**
   * Initializes a database connection based on a properties file which
   * contains a name/value mapping for the "drivers", "url", "password" and
   * "username". The connection is serializable and not in auto-commit mode.
   *
   * @throws ExecException
   */
  private void initConnection() throws ExecException {
    System.out.println("Trying init connection");
    Properties properties = new Properties();
    try {

      // A db.properties.td resource on the classpath is used first; otherwise the file is read
      // from a path relative to the working directory.
      if (this.getClass().getResource("/db.properties.td") != null) {
        properties.load(this.getClass().getResourceAsStream("/db.properties.td"));
      } else {
        String dbProperties = null;
        dbProperties = "conf-dev/db.properties.td";

        properties.load(new FileInputStream(dbProperties));
      }
    } catch (IOException e1) {
      e1.printStackTrace();
      System.err.println("Cannot find password file");
      throw new RuntimeException("Cannot find password file");
    }

    try {
      // Loads the driver class named by the drivers property so that DriverManager can find it.
      Class.forName(properties.getProperty("drivers", properties.getProperty("drivers")));
    } catch (ClassNotFoundException e1) {
      e1.printStackTrace();
      System.err.println("looking for driver: " + properties.getProperty("drivers"));
      throw new RuntimeException("ClassNotFoundException");
    }
    try {
      connection = DriverManager
          .getConnection(
              properties.getProperty("url"),
              properties.getProperty("username"),
              properties.getProperty("password"));
      connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
      connection.setAutoCommit(false);
    } catch (SQLException e) {
      e.printStackTrace();
      StringBuilder errorMessage = new StringBuilder()
          .append("Error while setting up connection.\n")
          .append("url: " + properties.getProperty("url") + "\n")
          .append("username: " + properties.getProperty("username") + "\n");
      System.err.println(errorMessage);
      throw new ExecException("Error while setting up connection");
    }
    // init username for logging purpose
    try {
      // Used only in error messages.
      connectionUserName = connection.getMetaData().getUserName();
    } catch (SQLException e) {
      throw new ExecException("LookupOrCreate failed with SQLException. Caught SQLException while trying to " +
          "fetch username: " + e.getMessage());
    }
    System.out.println("Conncection Successful");
  }

  /**
   * Stays "unknown" until a connection has been opened.
   */
  private String connectionUserName = "unknown";

  /**
   * Returns the cached map when present; otherwise it reads every column of the table from JDBC
   * metadata and normalises the types to the set insertValue and bindSelectParams handle.
   */
  private Map<String, Integer> getMetaData(String schemaName, String tableName) throws SQLException, ExecException {
    if (dbColumnTypes != null && dbColumnTypes.size() > 0) {
      return dbColumnTypes;
    }

    if (connection == null) {
      initConnection();
    }

    Map<String, Integer> retVal = new LinkedHashMap<String, Integer>();
    System.out.println("getting Metadata for table: " + schemaName + "." + tableName);
    DatabaseMetaData meta = connection.getMetaData();
    // The catalog is searched with upper-cased schema and table names, and a null column pattern
    // asks for every column.
    ResultSet rs = meta.getColumns(null, schemaName.toUpperCase(), tableName.toUpperCase(), null);

    while (rs.next()) {

      // Lower-casing here gives the key form that every other lookup in this class relies on.
      String colName = rs.getString("COLUMN_NAME").toLowerCase();
      if (colName == null) {
        throw new ExecException("Table " + schemaName + "." + tableName + " : got back null for column name while doing getMetaData");
      } else {
        int sqlDataType = rs.getInt("DATA_TYPE");
        String sqlDataTypeName = rs.getString("TYPE_NAME");

        if (sqlDataType == Types.OTHER) {
          System.out.println("DataType is Other, username/pwd used to connect to TD might be wrong");
        }

        // Scale decides the binding: scale 0 becomes NUMERIC and is bound as long, while a scale
        // of 2, say, becomes DECIMAL and is bound as double.
        if (sqlDataType == Types.NUMERIC || sqlDataType == Types.DECIMAL) {
          int scale = rs.getInt("DECIMAL_DIGITS");
          if (scale == 0) {
            retVal.put(colName, Types.NUMERIC);
          } else {
            retVal.put(colName, Types.DECIMAL);
          }
        } else {
          // These type names are folded into the standard VARCHAR and TIMESTAMP codes, which the
          // binders handle.
          if (sqlDataTypeName.equalsIgnoreCase("NVARCHAR2")) {
            retVal.put(colName, Types.VARCHAR);
          } else if (sqlDataTypeName.equalsIgnoreCase("TIMESTAMP(0)")) {
            retVal.put(colName, Types.TIMESTAMP);
          } else {
            retVal.put(colName, sqlDataType);
          }
        }
      }
    }
    rs.close();
    // No columns means the table could not be found under those names.
    if (retVal.size() == 0) {
      throw new ExecException("Table " + schemaName + "." + tableName + " is not found");
    }
    return retVal;
  }

  /**
   * Runs one lookup from the command line, reading connection settings the same way exec does.
   */
  public static void main(String[] args) throws Exception {
    LookupOrCreateSK lookup = new LookupOrCreateSK();
    Tuple tuple = new DefaultTuple();
    tuple.append("ddw_stg");
    tuple.append("dim_page_key");
    tuple.append("page_key_sk");
    // The doubled quote stays in the value as written; it is bound as a parameter, not placed in
    // the SQL text.
    tuple.append(ImmutableMap.of("page_key", "whs''chec", "platform_sk", "-9"));
    // current_flag given here is ignored on insert, since the auto columns take priority.
    tuple.append(ImmutableMap.of("quality_flag", "0", "page_key_group_sk", "-9", "product_page_key_group_sk", "-9", "is_aggregate", "0", "current_flag", "Y"));
    System.out.println(lookup.exec(tuple));

  }

  /**
   * Pig calls this at the end of the task: the connection is closed.
   */
  @Override
  public void finish() {
    UDFUtils.commitAndClose(connection);
  }

  /**
   * Declares one LONG field, named by getSchemaName from the lower-cased class name; any error
   * leads to a null schema.
   */
  public Schema outputSchema(Schema input) {

    try {
      return new Schema(new Schema.FieldSchema(getSchemaName((this.getClass().getName()
          .toLowerCase()), input), DataType.LONG));

    } catch (Exception e) {
      System.out.println("exception in Anonymize outputSchema: '" + e + "'; returning null schema.\n");
      return null;
    }

    // return schema of the UDF output

  }
}
