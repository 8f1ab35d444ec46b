/*
 * Pig UDF that returns the surrogate key of the row matching a map of column values. exec unpacks
 * the tuple, and selectValue checks an in-memory cache before building a parameterized SELECT from
 * the key map. getMetaData supplies lowercased column types and, on first use, opens the
 * connection from /db.properties.td with auto-commit off; finish commits and closes it. Results,
 * misses included, are cached by key-map contents for the life of the instance. Column types are
 * loaded once and then kept.
 */
package com.linkedin.dwh.udf.lookup;

import com.google.common.collect.ImmutableMap;
import com.linkedin.helper.UDFUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.pig.EvalFunc;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.DataType;
import org.apache.pig.data.DefaultTuple;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema;

//USAGE: lookupsk_td('schema_name', 'table_name', 'sk_col_name', 'mapKey#mapValue', 'mapKey#mapValue#.. higher key and value pair')
//USAGE:  lookupsk_td('ddw_db', 'dim_product', 'product_sk', 'domain_name#pivotal', 'isLocal#web')
//
public class LookupSKTD extends EvalFunc<Long> {
	/**
	 * Returned by exec when no row matches, including a miss served from the cache.
	 */
	private final static Long DEFAULT_RETURN_VALUE = -9L;

	private Connection connection = null;
	/**
	 * Lowercased column name to JDBC type, loaded on the first lookup that misses the cache and
	 * kept for every later call, whatever table it names.
	 */
	private Map<String, Integer> dbColumnTypes;
	/**
	 * Key-param names in first-seen order; a name's index here is its id in cache keys.
	 */
	private final List<String> keyParamList = new ArrayList<String>();
	/**
	 * Cache key to looked-up key; a null value records a lookup that found no row.
	 */
	private final Map<String, Long> keyParamCache = new HashMap<String, Long>();
	private final String hashSeparator = ":";

	/**
	 * Expects five fields: schema, table, key column, a map of column to value for the WHERE
	 * clause, and a map of options, of which only islower is read. SQL errors roll back the open
	 * transaction and, like the I/O errors, are rethrown wrapped in ExecException.
	 */
	@Override
	public Long exec(Tuple input) throws ExecException {
		try {
			if (input == null) {
				return null;
			}
			final String schemaName = DataType.toString(input.get(0));
			final String tableName = DataType.toString(input.get(1));
			final String skColName = DataType.toString(input.get(2));

			@SuppressWarnings("unchecked")
			Map<String, Object> keyParams = DataType.toMap(input.get(3));
            Map<String, Object> additionalParams = DataType.toMap(input.get(4));

			// A null here means no row matched; a query error inside selectValue is rethrown.
			Long sk = selectValue(schemaName, tableName, skColName, keyParams, additionalParams);
			if (sk != null) {
				return sk;
			} else {
				return DEFAULT_RETURN_VALUE;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			try{
				connection.rollback(); 
			}catch (SQLException e1){
				e1.printStackTrace();
			}
			throw new ExecException(e);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new ExecException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ExecException(e);
		}
	}

	private Long selectValue(String schemaName, String tableName, String skColName, Map<String, Object> keyParams, Map<String, Object> metaParams)
	        throws FileNotFoundException, IOException, SQLException {

		if (keyParams == null ||  keyParams.size() == 0)
            throw new IOException("keyParams is null or size is 0: " + keyParams);

		
		// The cache is checked before column types or the connection are touched, so a hit needs
		// no database work; the key is built from the key map alone.
		String cacheKey = getCacheKey(keyParams);
		// If found in cache, return value
		if(keyParamCache.containsKey(cacheKey)) return keyParamCache.get(cacheKey);
		
		// Get the type of each column in the table
		if (dbColumnTypes == null || dbColumnTypes.size() == 0) {
			// Loaded only when no types are held yet, then reused on every later call.
			dbColumnTypes = getMetaData(schemaName, tableName);
		}
		
		boolean isLowerCase = false;
		// if it has keyParam 'islower' and value of it is 'Y', do lower case for all string columns
		if(metaParams != null && metaParams.containsKey("islower") && "Y".equalsIgnoreCase((String)metaParams.get("islower"))){
			isLowerCase = true;
		}

		// The key column is matched lowercased, because getMetaData stores every column name in
		// lower case, so a wrong name fails here before any query runs.
		if (skColName == null || !dbColumnTypes.containsKey(skColName.toLowerCase())) {
			throw new IOException("Column " + skColName + " is not found in " + schemaName + "." + tableName);
		}

		StringBuilder selectQuery = new StringBuilder("SELECT ");
		selectQuery.append(skColName);
		selectQuery.append(" FROM ");
		selectQuery.append(schemaName).append(".").append(tableName);
		selectQuery.append(" WHERE ");

		// values and types stay index-aligned with the ? placeholders: entry i of each binds
		// parameter i+1; a null map value is bound as the empty string.
		List<String> values = new ArrayList<String>();
		List<Integer> types = new ArrayList<Integer>();
		for (Entry<String, Object> entry : keyParams.entrySet()) {
			String value = "";
			if (entry.getValue() == null) {
				value = "";
			} else {
				value = entry.getValue().toString();
			}

			Integer colType = dbColumnTypes.get((entry.getKey().toLowerCase()));
			if (colType == null) {
				throw new IOException("Column " + entry.getKey() + " is not found in " + schemaName + "." + tableName);
			}
			// Column names go into the SQL text as given; only their values are bound as
			// parameters.
			selectQuery.append(entry.getKey()).append("=?").append(" AND ");
			values.add(isLowerCase ? value.toLowerCase() : value);
			types.add(colType);
		}
		// remove the last AND
		selectQuery =  selectQuery.replace(selectQuery.lastIndexOf(" AND "), selectQuery.length()-1 , ""); 

		PreparedStatement selectStatement = null;
		ResultSet resultSet = null;
		Long sk = null;
		try {
			selectStatement = connection.prepareStatement(selectQuery.toString());
			for (int i = 0; i < values.size(); i++) {
				// VARCHAR and CHAR, including NVARCHAR2 mapped to VARCHAR, are bound with
				// setString; other types go to setObject with the column's JDBC type for the
				// driver to convert.
				if (isDbColString(types.get(i))) {
					selectStatement.setString(i + 1, values.get(i));
				} else {
					selectStatement.setObject(i + 1, values.get(i), types.get(i));
				}
			}
			resultSet = selectStatement.executeQuery();
			// Only the first matching row is read; further matches are ignored.
			if (resultSet.next()) {
				sk = resultSet.getLong(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}finally{
			if (selectStatement != null) {
				selectStatement.close();
			}
			if (resultSet != null) {
				resultSet.close();
			}
		}
		
		// Place result in cache for future use
		keyParamCache.put(cacheKey, sk);
		return sk;
	}
	
	// Builds the cache key from each key param's id and value.
	// The separator keeps the same characters in different columns apart:
	//  0:700:1:1: and 0:7:1:001: give different keys
	private String getCacheKey(Map<String, Object> keyParams) {
		// For campaign_id=4828 and launch_id=4059, first seen in that order, the ids are 0 and 1
		// and the key is "0:4828:1:4059:"; a null value leaves an empty field, as in "0::".
		StringBuilder sb = new StringBuilder();
		for (Entry<String, Object> entry : keyParams.entrySet()) {
			String keyParam = entry.getKey();
			String keyParamVal = entry.getValue() == null ? "" : entry.getValue().toString();
			
			int paramId = getParamId(keyParam);
			sb.append(paramId+hashSeparator);
			sb.append(keyParamVal+hashSeparator);
		}
		return sb.toString();
	}
	
	/**
	 * Gives each key-param name a stable id, its index in keyParamList, appending the name on
	 * first sight, so ids grow 0, 1, 2 across calls of this instance.
	 */
	private int getParamId(String keyParam) {
		if(keyParamList.contains(keyParam)) {
			return keyParamList.indexOf(keyParam);
		} 
		keyParamList.add(keyParam);
		return (keyParamList.size()-1);
	}

	private boolean isDbColString(Integer sqlType) {
		return (sqlType == Types.VARCHAR || sqlType == Types.CHAR) ? true : false;
	}

	// Initialize connection to target db
	private void initConnection() throws ExecException {
		// Settings come from the /db.properties.td classpath resource: url, username, password,
		// and the driver class under "drivers".
		String confFile = "/db.properties.td";
		InputStream conf = this.getClass().getResourceAsStream(confFile);
		// A missing resource is only printed here; the load below then fails and the catch
		// rethrows it as ExecException.
		if (conf == null) {
			System.out.println(confFile + " not found");
		}

		final Properties properties = new Properties();
		try {
			properties.load(conf);
			conf.close();
			Class.forName(properties.getProperty("drivers",properties.getProperty("drivers")));
		    connection = DriverManager.getConnection(
		            properties.getProperty("url"),
		            properties.getProperty("username"),
		            properties.getProperty("password"));
		    // SERIALIZABLE with auto-commit off: the transaction stays open until finish commits
		    // it or an SQL error in exec rolls it back.
		    connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		    connection.setAutoCommit(false);
		} catch (Exception e) {
		    e.printStackTrace();
			throw new ExecException(e);
		}
	}

	// Get the column types for each column in the dest target table 
	private Map<String, Integer> getMetaData(String schemaName, String tableName) throws SQLException, ExecException {
		if (dbColumnTypes != null && dbColumnTypes.size() > 0) {
			return dbColumnTypes;
		}

		if (connection == null) {
			initConnection();
		}
		Map<String, Integer> retVal = new LinkedHashMap<String, Integer>();
		DatabaseMetaData meta = connection.getMetaData();
		// Schema and table are uppercased before matching the catalog; the null column pattern
		// returns every column.
		ResultSet rs = meta.getColumns(null, schemaName.toUpperCase(), tableName.toUpperCase(), null);
		while (rs.next()) {
			String colName = rs.getString("COLUMN_NAME");
			// A row without a column name stops the load with an ExecException before toLowerCase
			// is reached.
			if (colName == null) {
				throw new ExecException("Table " + schemaName + "." + tableName + " : got back null for column name while doing getMetaData");
			}
			colName = colName.toLowerCase();
			int sqlDataType = rs.getInt("DATA_TYPE");
			String sqlDataTypeName = rs.getString("TYPE_NAME");
			// Types.OTHER is only reported; the column is still stored with that type.
			if (sqlDataType == java.sql.Types.OTHER) {
				System.out.println("DataType is Other, username/pwd used to connect to TD might be wrong");
			}

			// NUMERIC and DECIMAL are split by scale: DECIMAL_DIGITS 0 is stored as NUMERIC, any
			// other scale as DECIMAL, and that type is later passed to setObject.
			if (sqlDataType == java.sql.Types.NUMERIC || sqlDataType == java.sql.Types.DECIMAL) {
				int scale = rs.getInt("DECIMAL_DIGITS");
				if (scale == 0) {
					retVal.put(colName, Types.NUMERIC);
				} else {
					retVal.put(colName, Types.DECIMAL);
				}
			} else {
				// NVARCHAR2 becomes VARCHAR so its values are bound with setString, and
				// TIMESTAMP(0) becomes TIMESTAMP.
				if (sqlDataTypeName.equalsIgnoreCase("NVARCHAR2")) {
					retVal.put(colName, java.sql.Types.VARCHAR);
				} else if (sqlDataTypeName.equalsIgnoreCase("TIMESTAMP(0)")) {
					retVal.put(colName, java.sql.Types.TIMESTAMP);
				} else {
					retVal.put(colName, sqlDataType);
				}
			}
		}
		rs.close();
		// No columns means the schema or table did not match, so the lookup stops here.
		if (retVal.size() == 0) {
			throw new ExecException("Table " + schemaName + "." + tableName + " is not found");
		}
		return retVal;
	}

	/**
	 * sample test
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		// Sample run; the options map holds only an empty key, so islower stays off.
		LookupSKTD lookup = new LookupSKTD();

		Tuple tuple = new DefaultTuple();
		tuple.append("dwh_stgt");
		tuple.append("dim_resp_campaign_launch");
		tuple.append("campaign_launch_sk");
		tuple.append(ImmutableMap.of("campaign_id", "4828", "launch_id", "4059"));
		tuple.append(ImmutableMap.of("", ""));

		System.out.println(lookup.exec(tuple));
	}

	/**
	 * Pig calls this at the end of the task: the lookup transaction is committed and the
	 * connection closed.
	 */
	@Override
	public void finish() {
		UDFUtils.commitAndClose(connection);
	}

	@Override
	public Schema outputSchema(Schema input) {
		try {
			// The output is one long field, named from the lowercased class name and the input
			// schema; any failure prints a message and yields a null schema.
			return new Schema(new Schema.FieldSchema(getSchemaName(this.getClass().getName().toLowerCase(), input), DataType.LONG));
		}catch (Exception e) {
			System.out.println("exception in Anonymize outputSchema: '"+e+"'; returning null schema.\n");
			return null;
		}
	}
}
