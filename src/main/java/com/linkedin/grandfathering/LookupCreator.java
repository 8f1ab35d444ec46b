/*
 * Exports two-column lookup tables from the database into local text files, one file per query.
 * createLKP runs a query, keeps column 1 as an integer key and column 2 as a string value in a
 * map, then writes each pair as key, delimiter, value and a newline. main runs it for three
 * dimension tables into a directory given as its only argument.
 */
package com.linkedin.grandfathering;

import com.linkedin.helper.Constants;
import com.linkedin.helper.UDFUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class LookupCreator{
	private final String delimiter = Constants.CTRL_Z_DELIMITER;

	public void createLKP(String sql,String fileName) throws ClassNotFoundException, SQLException, IOException {
		Connection prodConnection = null;
		PrintWriter out = null;
		try{
			// drivers, url, username and password come from /db.properties when it is there.
			Properties db = UDFUtils.dbProperties();
			Class.forName(db.getProperty("drivers", Constants.DRIVERS));
			prodConnection = DriverManager.getConnection(
					db.getProperty("url", "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=dbhost1.example)(PORT=1521))(ADDRESS=(PROTOCOL=TCP)(HOST=dbhost2.example)(PORT=1521))(ADDRESS=(PROTOCOL=TCP)(HOST=dbhost3.example)(PORT=1521))(ADDRESS=(PROTOCOL=TCP)(HOST=dbhost4.example)(PORT=1521))(ADDRESS=(PROTOCOL=TCP)(HOST=dbhost5.example)(PORT=1521))(LOAD_BALANCE=yes)(CONNECT_DATA=(SERVER=DEDICATED)(SERVICE_NAME=DW_ADHOC)(FAILOVER_MODE=(TYPE=SELECT)(METHOD=BASIC)(RETRIES=180)(DELAY=5))))")
					, db.getProperty("username", "dwh_etl"), db.getProperty("password", "<password>"));
			Statement stmt = prodConnection.createStatement();
			// Fetches 5000 rows per round trip, which cuts the number of trips on large tables.
			stmt.setFetchSize(5000);
			// Keyed by column 1, so when two rows share a key the later one wins; the file gets
			// one line per distinct key, in HashMap order rather than query order.
			Map<Integer,String> hmap = new HashMap<Integer,String>();
	
			ResultSet rs = stmt.executeQuery(sql);
			while(rs.next()){	
				// getInt turns a SQL NULL in column 1 into key 0.
				hmap.put(rs.getInt(1),rs.getString(2));
	
			}
	
			
			File file = new File(fileName);
			// FileWriter replaces any existing file of that name and writes in the platform
			// default charset.
			FileWriter txt = new FileWriter(file);
			out = new PrintWriter(txt);
			for (Map.Entry<Integer, String> e : hmap.entrySet()) {
				out.write(e.getKey().toString() + delimiter +e.getValue().toString()+"\n");
			}
			rs.close();
			stmt.close();
		}catch (ClassNotFoundException e){
			e.printStackTrace();
			throw e;
		}
		catch (SQLException e) {e.printStackTrace(); throw e;}
		catch (IOException e) {e.printStackTrace(); throw e;}
		finally {
			// On a failure too, the file and the connection (with its statement and rows) are closed.
			if (out != null) out.close();
			if (prodConnection != null) prodConnection.close();
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Exactly one argument, the output directory, is accepted; otherwise it prints usage and
		// returns without touching the database.
		if(args.length!=1){
			System.out.println("Need output path for files !!!");
			return;
		}
		String outpath = args[0];
		
		
		String pageKeysql = "select page_key_sk,page_key from dwh.dim_page_key";
		String imprTypesql = "select impression_type_sk,impression_type from dwh.dim_impr_impression_type";
		String elementNamesql = "select element_sk,element_name from dwh.dim_impr_element";
		
		LookupCreator lkp = new LookupCreator();
		
		// createLKP opens its own connection for each table, and an exception from one table stops
		// main before the remaining files are written.
		lkp.createLKP(pageKeysql, outpath+"//dim_page_key");
		lkp.createLKP(imprTypesql, outpath+"//dim_impr_type");
		lkp.createLKP(elementNamesql, outpath+"//dim_impr_element");
	}

}
