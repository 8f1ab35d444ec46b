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
 * insertElementName
 * inserts element(name) into ELEMENT dimension if it is not there yet
 * and returns the element's SK (or -9 if none could be found or created).
 */

public class insertElementName extends BaseUDF {
	
	/**
	 * Lookup is case-insensitive, so "Poster_ID" and "poster_id" resolve to the same SK.
	 */
	private static final String SELECT_MAX = "SELECT MAX(ELEMENT_SK) FROM DWH.DIM_IMPR_ELEMENT";	
	private static final String SELECT_SQL = "SELECT ELEMENT_SK FROM DWH.DIM_IMPR_ELEMENT WHERE lower(ELEMENT_NAME)=lower(?) ";  
	/**
	 * The NOT EXISTS guard makes the insert affect zero rows if another writer added the same name
	 * after the lookup. The last placeholder repeats the name for that check.
	 */
	private static final String INSERT_SQL = "INSERT INTO DWH.DIM_IMPR_ELEMENT(ELEMENT_SK,ELEMENT_NAME,DESCRIPTION,VALID_BEGIN_DT,VALID_END_DT,CURRENT_FLAG,CREATED_BY,CREATED_TS,UPDATED_BY,UPDATED_TS) " +
			"SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ? FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM DWH.DIM_IMPR_ELEMENT WHERE lower(ELEMENT_NAME)=lower(?))";
	private String inputElementName = "";
	private long outElementSK = -9;
	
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
		
		// Null, empty or blank names return -9 without touching the database.
		if (input_tuple == null || input_tuple.get(0) == null || ((String) input_tuple.get(0)).trim().isEmpty())
			return (long) -9;
		else {
			// The name is trimmed, so names that differ only by surrounding spaces share one SK.
			inputElementName = ((String) input_tuple.get(0)).trim();
			return getElementSK(inputElementName);
		}
	}
	
	/**
	 * Declares a single chararray argument so Pig binds calls to this class.
	 */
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
	private synchronized long getElementSK(String element_name) {
		
		long sk = selectFromTableAndAddToProp(element_name, SELECT_SQL);
		
		if (sk == 0) { // element(name) is absent in the dimension table, hence insert it
		
			long maxSK = getNextAvailableSK(SELECT_MAX);
			
			// Values follow the column order after the SK. The tenth repeats the name for the NOT
			// EXISTS check.
			Object [] inputs = new Object[]{element_name,element_name,CURRENT_SQL_DATE,VALID_END_SQL_DATE,Constants.IS_CURRENT,Constants.HADOOP_USER_STRING,CURRENT_TIMESTAMP,Constants.HADOOP_USER_STRING,CURRENT_TIMESTAMP,element_name}; 
			
			try {
				insertNewSK(inputs, maxSK, INSERT_SQL);
			}
			catch (SQLException e) {
				int errorCode = e.getErrorCode();
				if ( errorCode ==1 ) {      // duplicate key, retry
					maxSK = maxSK+1;
					sk = getElementSK(element_name);
				}					
			}
			// The SK is read back from the table instead of using maxSK, also when the guard inserted
			// nothing because another writer added the name first.
			if (sk == 0) {
				sk = selectFromTableAndAddToProp(element_name, SELECT_SQL);
			}
		}
		
		// if sk==0 for some reason, return -9 
		if (sk != 0) return sk;
		else {
			return (long) -9;
		}
	}

	public static void main(String[] args) {
		insertElementName ins = new insertElementName();
		long sk = ins.getElementSK("poster_id") ;
		System.out.println(sk);
	}
}
