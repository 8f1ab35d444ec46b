/*
 * Base for writers that add rows to a database table under generated surrogate keys, using
 * connections borrowed from the pool named by Constants.POOL_NAME. A caller gets a key from
 * getNextAvailableSK and then passes it, with the row values, to insertNewSK, which binds the key
 * as parameter 1 and the values after it. Both methods are synchronized on the instance, so their
 * calls on one writer do not interleave. setup only builds a Hadoop Configuration from two site
 * files, and the database path does not use it.
 */
package com.linkedin.grandfathering;

import com.linkedin.helper.Constants;
import com.linkedin.helper.DBConnectionManager;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.StringUtils;

public abstract class BaseDBWriter {
  Configuration conf = null;
  static Date VALID_END_SQL_DATE = null;
  static final Date CURRENT_SQL_DATE;
  static final Timestamp CURRENT_TIMESTAMP;
  
  static {
    // Calendar months are zero-based, so month 11 is December and this is the last day of its
    // year, used as an open-ended validity end.
    Calendar calendar = new GregorianCalendar(2099, 11, 31);
    VALID_END_SQL_DATE = new Date(calendar.getTime().getTime());
    // Both current values are fixed when the class loads, so every row written in one JVM gets the
    // same date and timestamp rather than the time of its own insert.
    CURRENT_SQL_DATE = new Date(System.currentTimeMillis());
    CURRENT_TIMESTAMP = new Timestamp(System.currentTimeMillis());
  }

  /**
   * conf stays null until this runs.
   */
  void setup() {
    conf = new Configuration();
    conf.addResource(new Path("/Users/exampleuser/Documents/tools/hadoop/conf/core-site.xml"));
    conf.addResource(new Path("/Users/exampleuser/Documents/tools/hadoop/conf/hdfs-site.xml"));
  }
  
  synchronized int insertNewSK(Object[] inputs, long maxSK, String insertStmtStr)
      throws SQLException {
    Connection connection = null;
    PreparedStatement prepInsertStmt = null;
    int rows = 0;
    try {
      // Waits up to one second for a pooled connection and, while none comes, sleeps a second and
      // asks again, so this call can block for as long as the pool stays empty.
      connection = DBConnectionManager.getInstance().getConnection(Constants.POOL_NAME, 1 * 1000L);
      while (connection == null) {
          Thread.sleep(1000);
          connection = DBConnectionManager.getInstance().getConnection(Constants.POOL_NAME, 1 * 1000L);
      }

      if (connection != null) {
          prepInsertStmt = connection.prepareStatement(insertStmtStr);

          prepInsertStmt.setLong(1, maxSK);

          // The key takes parameter 1, so inputs[i] binds to parameter i+2: for inputs {7L, 3,
          // "x"} the statement gets maxSK, long 7, int 3 and string "x". Any other type binds as
          // its string form, and a null element throws NullPointerException.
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
          // rows is the update count, and it stays 0 when the wait for a connection is
          // interrupted.
          rows = prepInsertStmt.executeUpdate();
      }
    } catch (SQLException e) {
        System.err.println("retrying");
        // The exception reaches the caller only after the finally block has closed the statement
        // and handed the connection back.
        throw e;
    } catch (InterruptedException e) {
        System.err.println("retrying");
    } finally {
        try {
          if (prepInsertStmt != null) {
            prepInsertStmt.close();
          }
        DBConnectionManager.getInstance().freeConnection(Constants.POOL_NAME, connection);
    } catch (SQLException e) {
        System.err.println(StringUtils.stringifyException(e));
    }
    }
    return rows;
  }
  
  /**
   * The query must return the current maximum key in column 1; the last row wins. A max of 41
   * returns 42, an empty result returns 1, and an SQLException, or no connection from the pool
   * within its second, returns 0.
   */
  synchronized long getNextAvailableSK(String query) {
    long maxSK = 0;
    Connection connection = null;
    Statement stmt = null;
    ResultSet rs = null;
    try {
      connection = DBConnectionManager.getInstance().getConnection(Constants.POOL_NAME, 1 * 1000L);
      // A null from the pool becomes an SQLException so that it takes the same return-0 path as a
      // failed query.
      if (connection == null) throw new SQLException("no free connection in pool dim");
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
        // This runs outside the inner try, so the connection goes back to the pool even when
        // closing the result set or statement fails.
        DBConnectionManager.getInstance().freeConnection(Constants.POOL_NAME, connection);
    }
    maxSK = maxSK + 1;
    return maxSK;
  }
}
