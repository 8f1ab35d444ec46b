/*
 * Pig UDF that looks up a surrogate key in a database table over JDBC. exec reads the schema,
 * table, key column and two maps from the tuple. selectValue builds a parameterized SELECT with
 * one equality per key-map entry and returns the first row's key, and exec turns no match into -9.
 * Column types come from getMetaData, which opens the connection on first use from /db.properties
 * and is reloaded whenever the table changes. The connection runs with auto-commit off: an SQL
 * error in exec rolls it back, and finish commits and closes it.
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

//USAGE:  lookupsk('schema_name', 'table_name', 'sk_col_name', 'mapKey#mapValue', 'mapKey#mapValue#.. higher key and value pair')
//USAGE:  lookupsk('ddw_db', 'dim_product', 'product_sk', 'domain_name#pivotal', 'isLocal#web')
//
public class LookupSKOra extends EvalFunc<Long> {
	/**
	 * Returned by exec when the query finds no row, so a miss yields -9 rather than null.
	 */
	private final static Long DEFAULT_RETURN_VALUE = -9L;

	/**
	 * Opened lazily by initConnection the first time column types are fetched, then shared by
	 * every later exec call of this instance until finish closes it.
	 */
	private Connection connection = null;
	/**
	 * Lowercased column name to JDBC type, of the table in dbColumnTable. It is loaded on first use
	 * and again when a call names another table.
	 */
	private Map<String, Integer> dbColumnTypes = null;
	/**
	 * The "schema.table" string that dbColumnTypes was loaded for, compared on each call to decide
	 * whether to reload.
	 */
	private String dbColumnTable = null;

	/**
	 * Expects five fields: schema, table, key column, a map of column to value for the WHERE
	 * clause, and a map of options, of which only islower is read. SQL errors roll back the
	 * connection's transaction and, like the I/O errors, are rethrown wrapped in ExecException.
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

	/**
	 * Checks the key column and every key-map column against the cached types before any SQL is
	 * sent, then binds values in the order they were appended. Returns the first row's key column
	 * read as a long, or null when the result is empty.
	 */
	private Long selectValue(String schemaName, String tableName, String skColName, Map<String, Object> keyParams, Map<String, Object> metaParams)
	        throws FileNotFoundException, IOException, SQLException {

		// The WHERE clause needs at least one condition, so a null or empty key map is an
		// IOException.
		if (keyParams == null ||  keyParams.size() == 0)
            throw new IOException("keyParams is null or size is 0: " + keyParams);

		// Get the type of each column in the table
		if (dbColumnTypes == null || dbColumnTypes.size() == 0 || !(schemaName + "." + tableName).equals(dbColumnTable)) {
			// cleared first, as getMetaData hands back a loaded map
			dbColumnTypes = null;
			dbColumnTypes = getMetaData(schemaName, tableName);
			dbColumnTable = schemaName + "." + tableName;
		}
		
		// islower is compared ignoring case, so "y" also enables it; the cast expects the option's
		// value to be a String.
		boolean isLowerCase = false;
		// if it has keyParam 'islower' and value of it is 'Y', do lower case for all string columns
		if(metaParams != null && metaParams.containsKey("islower") && "Y".equalsIgnoreCase((String)metaParams.get("islower"))){
			isLowerCase = true;
		}

		// The key column is matched lowercased, because getMetaData stores every column name in
		// lower case, so a wrong name fails with this message before any query runs.
		if (skColName == null || !dbColumnTypes.containsKey(skColName.toLowerCase())) {
			throw new IOException("Column " + skColName + " is not found in " + schemaName + "." + tableName);
		}

		StringBuilder selectQuery = new StringBuilder("SELECT ");
		selectQuery.append(skColName);
		selectQuery.append(" FROM ");
		selectQuery.append(schemaName).append(".").append(tableName);
		selectQuery.append(" WHERE ");

		// values and types stay index-aligned with the ? placeholders: entry i of each binds
		// parameter i+1.
		List<String> values = new ArrayList<String>();
		List<Integer> types = new ArrayList<Integer>();
		for (Entry<String, Object> entry : keyParams.entrySet()) {
			String value = "";
			// A null map value is bound as the empty string.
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
			// With islower set, every value's text is lowercased before binding, whatever the
			// column type.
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
				// VARCHAR and CHAR (NVARCHAR2 is mapped to VARCHAR in getMetaData) are bound with
				// setString; other types pass the string to setObject with the column's JDBC type
				// for the driver to convert.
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
		return sk;
	}

	private boolean isDbColString(Integer sqlType) {
		return (sqlType == Types.VARCHAR || sqlType == Types.CHAR) ? true : false;
	}

	/**
	 * Reads url, username, password and the driver class name under "drivers" from the
	 * /db.properties classpath resource, then opens a connection with SERIALIZABLE isolation and
	 * auto-commit off, leaving the commit to finish. Any failure is rethrown as ExecException.
	 */
	private void initConnection() throws ExecException {
		String confFile = "/db.properties";
		InputStream conf = this.getClass().getResourceAsStream(confFile);
		// A missing resource is only printed here; the load below then fails and the catch
		// rethrows it.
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

		    connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		    connection.setAutoCommit(false);
		} catch (Exception e) {
		    e.printStackTrace();
			throw new ExecException(e);
		}
	}

	// Get the type of each column in the table
	private Map<String, Integer> getMetaData(String schemaName, String tableName) throws SQLException, ExecException {
		if (dbColumnTypes != null && dbColumnTypes.size() > 0) {
			return dbColumnTypes;
		}

		// The connection is opened here on first use, since loading column types is the first step
		// of a lookup that needs it.
		if (connection == null) {
			initConnection();
		}
		Map<String, Integer> retVal = new LinkedHashMap<String, Integer>();
		DatabaseMetaData meta = connection.getMetaData();
		// Schema and table are uppercased before matching the catalog, so ddw_db.dim_product is
		// looked up as DDW_DB.DIM_PRODUCT; the null column pattern returns every column.
		ResultSet rs = meta.getColumns(null, schemaName.toUpperCase(), tableName.toUpperCase(), null);
		while (rs.next()) {
			String colName = rs.getString("COLUMN_NAME").toLowerCase();
			int sqlDataType = rs.getInt("DATA_TYPE");
			String sqlDataTypeName = rs.getString("TYPE_NAME");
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
		// No columns means the schema or table did not match, so the lookup stops here rather than
		// holding an empty map.
		if (retVal.size() == 0) {
			throw new ExecException("Table " + schemaName + "." + tableName + " is not found");
		}
		return retVal;
	}

	/**
	 * test
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		// Builds a sample five-field tuple with islower set and prints the looked-up key.
		LookupSKOra lookup = new LookupSKOra();

		Tuple tuple = new DefaultTuple();
		tuple.append("ddw_stg");
		tuple.append("dim_os_agent");
		tuple.append("os_agent_sk");
		tuple.append(ImmutableMap.of("os_name", "windows", "os_major_version", "1", "os_full_version", "2"));
		tuple.append(ImmutableMap.of("islower", "Y", "description", "windows 1.2"));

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
