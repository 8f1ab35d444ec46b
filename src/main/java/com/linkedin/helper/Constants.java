/*
 * Holds shared string constants: delimiters and markers used when parsing or building text
 * records, a query that returns one highest page_key_sk per case-insensitive page key, and
 * settings for an Oracle JDBC connection.
 */
package com.linkedin.helper;

public class Constants {
  public static final String DELIMITER = ",";
  public static final String COLON_DELIMITER = ":";
  public static final String EQUALS_DELIMITER = "=";
  /**
   * Control character U+001A, offered as a delimiter separate from the comma, colon and equals
   * ones.
   */
  public static final String CTRL_Z_DELIMITER = "\u001a";
  public static final String OPTIONAL_ENCLOSING = "\"";
  public static final String IS_CURRENT = "Y";
  public static final String HADOOP_USER_STRING = "hadoop";
  public static final String UNKNOWN = "unknown";
  public static final String QUESTION_MARKS = "??";
  public static final String ETL_BATCH_ID = "ETL_BATCH_ID";

  //Select sql for page_key
  public static final String SELECT_PAGE_KEY = "SELECT lower(page_key),max(page_key_sk) FROM DWH.DIM_PAGE_KEY group by lower(page_key)";

  //JDBC Oracle related
  public static final String DRIVERS = "oracle.jdbc.driver.OracleDriver";
  /**
   * Connect descriptor listing several addresses with load balancing on and SELECT failover that
   * retries 180 times with a delay of 5 between tries.
   */
  public static final String TRANSACTIONAL_URL = "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=db11.example)(PORT=1521))(ADDRESS=(PROTOCOL=TCP)(HOST=db12.example)(PORT=1521))(ADDRESS=(PROTOCOL=TCP)(HOST=db13.example)(PORT=1521))(ADDRESS=(PROTOCOL=TCP)(HOST=db14.example)(PORT=1521))(ADDRESS=(PROTOCOL=TCP)(HOST=db15.example)(PORT=1521))(LOAD_BALANCE=yes)(CONNECT_DATA=(SERVER=DEDICATED)(SERVICE_NAME=DW_ETL)(FAILOVER_MODE=(TYPE=SELECT)(METHOD=BASIC)(RETRIES=180)(DELAY=5)))) ";
  /**
   * The connection limit is kept as a String, so callers must parse it before using it as a
   * number.
   */
  public static final String TRANSACTIONAL_MAX_CONN = "6";

  public static final String TRANSACTIONAL_USERNAME = "etl_user";

  public static final String TRANSACTIONAL_PASSWORD = "PASSWORD_PLACEHOLDER";
  public static final String POOL_NAME = "dim";
}
