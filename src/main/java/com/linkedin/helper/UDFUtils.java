package com.linkedin.helper;

import com.linkedin.dwh.udf.prevsnap.PrevAvroStorage;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class UDFUtils {

  /**
   * A path ending in "#LATEST" resolves to the newest child of the folder before it: the last in
   * sorted order, names starting with "_" or "." left out. Any other path comes back as it is.
   */
  public static String resolveLatest(String path, FileSystem fs) throws IOException {
    if (!path.endsWith("#LATEST")) {
      return path;
    }
    Path folder = new Path(path.substring(0, path.indexOf("#LATEST")));
    FileStatus[] statuses = fs.listStatus(folder, PrevAvroStorage.PATH_FILTER);
    Path latest = folder;
    if (statuses.length != 0) {
      Arrays.sort(statuses);
      latest = statuses[statuses.length - 1].getPath();
    }
    return Path.getPathWithoutSchemeAndAuthority(latest).toString();
  }

  /**
   * Makes text safe to load into a database: tab, newline, carriage return, form feed and
   * vertical tab become a space, other control characters are removed. Null stays null.
   */
  public static String cleanse(String in) {
    if (in == null) {
      return null;
    }
    return in.replaceAll("[\\t\\n\\r\\f\\u000b]", " ").replaceAll("\\p{Cntrl}", "");
  }

  /**
   * The database settings (drivers, url, username, password) in /db.properties on the classpath;
   * empty when it is not there, so callers keep their own values.
   */
  public static Properties dbProperties() {
    Properties properties = new Properties();
    InputStream in = UDFUtils.class.getResourceAsStream("/db.properties");
    if (in != null) {
      try {
        properties.load(in);
        in.close();
      } catch (IOException e) {
        throw new IllegalStateException("cannot read /db.properties", e);
      }
    }
    return properties;
  }

  /**
   * Commits the connection's open transaction and closes it, for a UDF's finish at the end of the
   * task; a null connection, never opened, is left alone.
   */
  public static void commitAndClose(Connection connection) {
    if (connection == null) {
      return;
    }
    try {
      connection.commit();
      connection.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }
}
