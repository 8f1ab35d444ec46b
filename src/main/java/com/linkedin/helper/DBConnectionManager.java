package com.linkedin.helper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps one pool of JDBC connections per pool name, shared by the whole JVM. The pool "dim"
 * (Constants.POOL_NAME) holds at most Constants.TRANSACTIONAL_MAX_CONN connections, made with the
 * drivers, url, username and password of /db.properties on the classpath, or else of Constants.
 */
public class DBConnectionManager {
  private static DBConnectionManager instance = null;

  private final Map<String, Pool> pools = new HashMap<String, Pool>();

  private DBConnectionManager() {
    Properties db = UDFUtils.dbProperties();
    try {
      Class.forName(db.getProperty("drivers", Constants.DRIVERS));
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    pools.put(Constants.POOL_NAME, new Pool(db.getProperty("url", Constants.TRANSACTIONAL_URL),
        db.getProperty("username", Constants.TRANSACTIONAL_USERNAME),
        db.getProperty("password", Constants.TRANSACTIONAL_PASSWORD), Integer.parseInt(Constants.TRANSACTIONAL_MAX_CONN)));
  }

  public static synchronized DBConnectionManager getInstance() {
    if (instance == null) {
      instance = new DBConnectionManager();
    }
    return instance;
  }

  /**
   * Waits up to timeoutMillis for a free connection; null when none frees up in time or the
   * connect fails.
   */
  public Connection getConnection(String poolName, long timeoutMillis) {
    Pool pool = pools.get(poolName);
    return pool == null ? null : pool.getConnection(timeoutMillis);
  }

  public void freeConnection(String poolName, Connection connection) {
    Pool pool = pools.get(poolName);
    if (pool != null && connection != null) {
      pool.freeConnection(connection);
    }
  }

  private static class Pool {
    private final String url;
    private final String user;
    private final String password;
    private final int maxConn;
    private final LinkedList<Connection> free = new LinkedList<Connection>();
    private int checkedOut = 0;

    Pool(String url, String user, String password, int maxConn) {
      this.url = url;
      this.user = user;
      this.password = password;
      this.maxConn = maxConn;
    }

    synchronized Connection getConnection(long timeoutMillis) {
      long deadline = System.currentTimeMillis() + timeoutMillis;
      while (free.isEmpty() && checkedOut >= maxConn) {
        long wait = deadline - System.currentTimeMillis();
        if (wait <= 0) {
          return null;
        }
        try {
          wait(wait);
        } catch (InterruptedException e) {
          return null;
        }
      }
      try {
        Connection connection = free.isEmpty() ? DriverManager.getConnection(url, user, password) : free.removeFirst();
        checkedOut++;
        return connection;
      } catch (SQLException e) {
        e.printStackTrace();
        return null;
      }
    }

    synchronized void freeConnection(Connection connection) {
      free.addLast(connection);
      checkedOut--;
      notifyAll();
    }
  }
}
