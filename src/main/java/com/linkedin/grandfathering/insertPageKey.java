package com.linkedin.grandfathering;

import com.linkedin.helper.Constants;

import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.pig.FuncSpec;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

/*
 * insertPageKey
 * inserts page_key into page_key dimension if it is not there yet
 * and returns the page_key's SK (or -9 if none could be found or created).
 */

public class insertPageKey extends BaseUDF {
	
	private static final String SELECT_MAX = "SELECT MAX(page_key_sk) FROM DWH.DIM_PAGE_KEY";	
	/**
	 * Lookup is case-insensitive, so page keys differing only in case share one SK.
	 */
	private static final String SELECT_SQL = "SELECT page_key_sk FROM DWH.DIM_PAGE_KEY WHERE lower(PAGE_KEY)=lower(?) ";  
	/**
	 * This table has an extra QUALITY_FLAG column, so there are twelve placeholders. NOT EXISTS
	 * makes the insert affect zero rows if another writer added the key after the lookup.
	 */
	private static final String INSERT_SQL = "INSERT INTO DWH.DIM_PAGE_KEY(PAGE_KEY_SK,PAGE_KEY,DESCRIPTION,VALID_BEGIN_DT,VALID_END_DT,CURRENT_FLAG,CREATED_BY,CREATED_TS,UPDATED_BY,UPDATED_TS,QUALITY_FLAG) " +
			"SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM DWH.DIM_PAGE_KEY WHERE lower(PAGE_KEY)=lower(?))";
	private String inputPageKey = "";
	private long outPageKeySK = -9;
	
	static Date VALID_END_SQL_DATE = null;
	static final Date CURRENT_SQL_DATE;
	static final Timestamp CURRENT_TIMESTAMP;
	
	static {
		// Month is zero-based, so 11 is the last month of the year. Every new row gets this as
		// VALID_END_DT.
		Calendar calendar = new GregorianCalendar(2099, 11, 31);
		VALID_END_SQL_DATE = new Date(calendar.getTime().getTime());
		// Both values are fixed once, when the class loads, so every row one JVM inserts shares
		// the same begin date and timestamps.
		CURRENT_SQL_DATE = new Date(System.currentTimeMillis());
		CURRENT_TIMESTAMP = new Timestamp(System.currentTimeMillis());
	}
		
	@Override
	public Long exec(Tuple input_tuple) throws IOException {
		
		// Null, empty or blank keys return -9 without touching the database.
		if (input_tuple == null || input_tuple.get(0) == null || ((String) input_tuple.get(0)).trim().isEmpty())
			return (long) -9;
		else {
			// The key is trimmed, so keys that differ only by surrounding spaces share one SK.
			inputPageKey = ((String) input_tuple.get(0)).trim();
			return getPageKeySK(inputPageKey);
		}
	}
	
	public List<FuncSpec> getArgToFuncMapping() throws FrontendException {
		List<FuncSpec> funcList = new ArrayList<FuncSpec>();
		Schema s = new Schema();
		s.add(new Schema.FieldSchema(null, DataType.CHARARRAY));
		funcList.add(new FuncSpec(this.getClass().getName(), s));
		return funcList;
	}
	
	/**
	 * synchronized serializes lookup and insert within one instance. Other processes are kept out
	 * only by the NOT EXISTS guard.
	 */
	private synchronized long getPageKeySK(String page_key) {
		
		long sk = selectFromTableAndAddToProp(page_key, SELECT_SQL);
		
		if (sk == 0) { // page_key is absent in the dimension table, hence insert it
		
			long maxSK = getNextAvailableSK(SELECT_MAX);
			
			// QUALITY_FLAG is set to 0. The eleventh value repeats the key for the NOT EXISTS
			// check.
			Object [] inputs = new Object[]{page_key,page_key,CURRENT_SQL_DATE,VALID_END_SQL_DATE,Constants.IS_CURRENT,Constants.HADOOP_USER_STRING,CURRENT_TIMESTAMP,Constants.HADOOP_USER_STRING,CURRENT_TIMESTAMP,0,page_key}; 
			
			try {
				insertNewSK(inputs, maxSK, INSERT_SQL);
			}
			catch (SQLException e) {
				int errorCode = e.getErrorCode();
				if ( errorCode ==1 ) {      // duplicate key, retry
					maxSK = maxSK+1;
					sk = getPageKeySK(page_key);
				}					
			}
			// The SK is read back from the table, also when the guard inserted nothing because
			// another writer added the key first.
			if (sk == 0) {
				sk = selectFromTableAndAddToProp(page_key, SELECT_SQL);
			}
		}
		
		// if sk==0 for some reason, return -9 
		if (sk != 0) return sk;
		else {
			return (long) -9;
		}
	}
}
