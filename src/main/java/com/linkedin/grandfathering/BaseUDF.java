/*
 * Base for Pig UDFs returning Long that read and create surrogate keys over one JDBC connection
 * per instance, opened from /db.properties with built-in defaults. getNextAvailableSK reads the
 * current maximum key and adds one, insertNewSK writes a row under a given key with the values
 * bound after it, and selectFromTableAndAddToProp fetches the key stored for a single string. All
 * three share the connection field; the two synchronized methods never run at once on one
 * instance, while the select method is not synchronized.
 */
package com.linkedin.grandfathering;

import com.linkedin.helper.Constants;
import com.linkedin.helper.ExitCodesEnum;
import com.linkedin.helper.UDFUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

import org.apache.hadoop.util.StringUtils;
import org.apache.pig.EvalFunc;

/**
 * Each instance opens its own connection when it is created and keeps it for every call.
 * insertNewSK connects again, once a second, while that connection is null.
 */
public abstract class BaseUDF extends EvalFunc<Long> {
  static Date VALID_END_SQL_DATE = null;
  static final Date CURRENT_SQL_DATE;
  static final Timestamp CURRENT_TIMESTAMP;
  protected Connection connection = getConnection();
  
  
  static {
    // Calendar months are zero-based, so month 11 is December and this is the last day of its
    // year, used as an open-ended validity end.
    Calendar calendar = new GregorianCalendar(2099, 11, 31);
    VALID_END_SQL_DATE = new Date(calendar.getTime().getTime());
    // Both current values are fixed when the class loads, so every call in one JVM sees the same
    // date and timestamp.
    CURRENT_SQL_DATE = new Date(System.currentTimeMillis());
    CURRENT_TIMESTAMP = new Timestamp(System.currentTimeMillis());
  }
  
  /**
   * Takes column 1 of the last row as the maximum and returns it plus one: 41 gives 42, no rows
   * give 1, and an SQLException returns 0. Only the statement and result set are closed; the
   * shared connection stays open for later calls.
   */
  public synchronized long getNextAvailableSK(String query) {
    long maxSK = 0;
    Statement stmt = null;
    ResultSet rs = null;
    try {
    	stmt = connection.createStatement();
      rs = stmt
          .executeQuery(query);
      while (rs.next()) {
          maxSK = rs.getLong(1);
      }

    } catch (SQLException e) {
      System.err.println(StringUtils.stringifyException(e));
      return 0;
    } finally {
        try {
          if (rs != null) rs.close();
          if (stmt != null) stmt.close();
        } catch (SQLException e) {
          System.err.println(StringUtils.stringifyException(e));
        }
    }
    maxSK = maxSK + 1;
    return maxSK;
  }
  
  /**
   * Binds pageKey as the only parameter of sql and returns column 1 of the last matching row, or 0
   * when nothing matches. Any failure prints the error and ends the whole JVM with the
   * SQL_EXCEPTION exit code instead of returning.
   */
  protected long selectFromTableAndAddToProp(String pageKey, String sql) {
    long sk = 0;
    PreparedStatement prepSelectStmt = null;

    try {
        prepSelectStmt = connection.prepareStatement(sql);
        prepSelectStmt.setString(1, pageKey);
        ResultSet rs = prepSelectStmt.executeQuery();

        while (rs.next()) {
            sk = rs.getLong(1);
        }

        rs.close();
    } catch (Exception e) {
        e.printStackTrace();
        System.err.println(StringUtils.stringifyException(e));
        // System.exit normally does not return, so the finally block below is not reached on this
        // path.
        System.exit(ExitCodesEnum.SQL_EXCEPTION.getExitCode());
    } finally {
        try {
          if (prepSelectStmt != null) prepSelectStmt.close();
        } catch (SQLException e) {
          System.err.println(StringUtils.stringifyException(e));
        }
    }
	
	return sk;
  }
  /**
   * Binds maxSK as parameter 1 and inputs[i] as parameter i+2, choosing the setter by runtime
   * class: for {7L, 3, "x"} it sets maxSK, long 7, int 3 and string "x". A null element throws
   * NullPointerException. Returns the update count; an SQLException is rethrown after the
   * statement is closed, and the shared connection stays open.
   */
  public synchronized int insertNewSK(Object[] inputs, long maxSK, String insertStmtStr)
      throws SQLException {
    PreparedStatement prepInsertStmt = null;
    int rows = 0;
    try {
      // Retries getConnection once a second and stores the result in the shared field, so later
      // calls on this instance reuse it.
      while (connection == null) {
          Thread.sleep(1000);
          connection = getConnection();
      }

      if (connection != null) {
          prepInsertStmt = connection.prepareStatement(insertStmtStr);

          prepInsertStmt.setLong(1, maxSK);

          for (int count = 0; count < inputs.length; count++) {
              if (inputs[count] instanceof Long)
                  prepInsertStmt.setLong(count + 2, Long.parseLong(inputs[count].toString()));
              else if (inputs[count] instanceof Integer)
                  prepInsertStmt.setInt(count + 2, Integer.parseInt(inputs[count].toString()));
              else if (inputs[count] instanceof Timestamp)
                  prepInsertStmt.setTimestamp(count + 2, (Timestamp) inputs[count]);
              else if (inputs[count] instanceof Date)
                  prepInsertStmt.setDate(count + 2, (Date)inputs[count]);
              else
                  prepInsertStmt.setString(count + 2, inputs[count].toString());
          }
          rows = prepInsertStmt.executeUpdate();
      }
    } catch (SQLException e) {
        e.printStackTrace();
        System.err.println("retrying");
        throw e;
    } catch (InterruptedException e) {
        // When the sleep is interrupted, nothing is inserted and 0 is returned.
        System.err.println("retrying");
    } finally {
        try {
          if (prepInsertStmt != null) {
            prepInsertStmt.close();
          }
        }catch (SQLException e) {
        System.err.println(StringUtils.stringifyException(e));
    }
    }
    return rows;
  }

	/**
	 * Takes drivers, url, username and password from /db.properties on the classpath when it is
	 * there. Prints the stack trace and returns null on failure; callers see a null connection.
	 */
	private static Connection getConnection() {
		Connection prodcon = null;
		try {
			Properties db = UDFUtils.dbProperties();
			// Loads the driver class by name before DriverManager is asked for a connection.
			Class.forName(db.getProperty("drivers", Constants.DRIVERS));
			prodcon = DriverManager
					.getConnection(db.getProperty("url", "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=dbhost1.example)(PORT=1521))(ADDRESS=(PROTOCOL=TCP)(HOST=dbhost2.example)(PORT=1521))(ADDRESS=(PROTOCOL=TCP)(HOST=dbhost3.example)(PORT=1521))(ADDRESS=(PROTOCOL=TCP)(HOST=dbhost4.example)(PORT=1521))(ADDRESS=(PROTOCOL=TCP)(HOST=dbhost5.example)(PORT=1521))(LOAD_BALANCE=yes)(CONNECT_DATA=(SERVER=DEDICATED)(SERVICE_NAME=DW_ETL)(FAILOVER_MODE=(TYPE=SELECT)(METHOD=BASIC)(RETRIES=180)(DELAY=5))))"),
							db.getProperty("username", "dwh_etl"), db.getProperty("password", "<password>"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return prodcon;
	}
	
	/**
	 * Closes o only when it is a Connection; any other object, including null, is ignored, and a
	 * failed close is printed.
	 */
	protected void close(Object o) {
		try {
			if ( o instanceof Connection )
				((Connection) o).close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
