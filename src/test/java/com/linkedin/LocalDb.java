package com.linkedin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * Reaches the local MariaDB that bin/start-db starts, through conf-dev/db.properties.
 */
public final class LocalDb {

  private LocalDb() {
  }

  private static Connection connect() throws Exception {
    Properties db = new Properties();
    db.load(LocalDb.class.getResourceAsStream("/db.properties"));
    return DriverManager.getConnection(db.getProperty("url"), db.getProperty("username"), db.getProperty("password"));
  }

  /** Runs each statement, in order. */
  public static void execute(String... statements) throws Exception {
    Connection connection = connect();
    try {
      Statement statement = connection.createStatement();
      for (String sql : statements) {
        statement.execute(sql);
      }
    } finally {
      connection.close();
    }
  }

  /** The first column of the first row of the query, as a long. */
  public static long queryLong(String sql) throws Exception {
    Connection connection = connect();
    try {
      ResultSet rs = connection.createStatement().executeQuery(sql);
      rs.next();
      return rs.getLong(1);
    } finally {
      connection.close();
    }
  }
}
