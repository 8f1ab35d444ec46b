/*
 * A Pig filter function keeps a row when its lowercased job title matches recruiting-related
 * patterns. When the second argument equals 104, it also accepts a wider list of patterns and a
 * set of exact generic titles. exec reads a chararray title and a long code. getArgToFuncMapping
 * declares those two types so that Pig casts the arguments before exec runs.
 */
package com.linkedin.bi.qbr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pig.FilterFunc;
import org.apache.pig.FuncSpec;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.Schema;

public class RecruiterFilter extends FilterFunc
{

	@Override
	public Boolean exec(Tuple tuple) throws IOException
	{
		// An empty or null tuple rejects the row here, and a null title or code rejects it below,
		// instead of failing.
		if (tuple == null || tuple.size() == 0)
		{
			return false;
		}
		try
		{
			Object[] input = new Object[2];
			for (int i = 0; i < 2; i++)
			{
				input[i] = tuple.get(i);
				if (input[i] == null)
				{
					return false;
				}
			}

			// Lowercasing makes every pattern case-insensitive, and String.matches must match the
			// whole title, hence the .* on both sides: "Senior Recruiter" becomes "senior
			// recruiter" and matches .*recruit.*.
			String title = (String) input[0];
			title = title.toLowerCase();
			long industry_sk = (Long) input[1];
			// The narrower list needs sourcer to start the title or follow a space, so "lead
			// sourcer" qualifies but "outsourcer" does not.
			if (industry_sk != 104)
			{
				// For industries other than 104, only a restrictive set of title patterns qualifies
				if (title.matches(".*staffing.*") || title.matches(".*recruit.*") || title.matches(".*talent acquisition.*")
						|| title.matches(".*talent sourc.*") || title.matches(".*talent search.*")
						|| title.matches(".*head hunt.*") || title.matches(".*head-hunt.*")
						|| title.matches(".*headhunt.*") || title.matches(".*executive search.*")
						|| title.matches("sourcer.*") || title.matches(".* sourcer.*"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// This list holds every pattern of the other branch plus broader substrings and
				// exact titles, so "director" passes but "director of sales" does not.
				if (   title.matches(".*staffing.*")
					|| title.matches(".*recruit.*")
					|| title.matches(".*talent acquisition.*")
					|| title.matches(".*talent sourc.*")
					|| title.matches(".*talent search.*")
					|| title.matches(".*head hunt.*")
					|| title.matches(".*head-hunt.*")
					|| title.matches(".*headhunt.*")
					|| title.matches(".*executive search.*")
					|| title.matches("sourcer.*")
					|| title.matches(".* sourcer.*")
					|| title.matches(".*consultant.*")
					|| title.matches(".*account manager.*")
					|| title.matches(".*client.*")
					|| title.matches(".*resource.*")
					|| title.matches(".*search.*")
					|| title.matches(".*requisition.*")
					|| title.matches(".*werving.*")
					|| title.matches(".*selectie.*")
					|| title.matches(".*project manager.*")					
					|| title.equals("director") || title.equals("manager") || title.equals("vice president")
					|| title.equals("vp") || title.equals("managing director") || title.equals("executive director")
					|| title.equals("regional manager") || title.equals("national manager") || title.equals("regional director"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		catch (ExecException e)
		{
			// Tuple access errors reach Pig as IOException, the only checked exception exec
			// declares.
			throw new IOException(e);
		}
	}

	@Override
	public List<FuncSpec> getArgToFuncMapping() throws FrontendException
	{
		// Here we just tell Pig the argument types of this UDF.
		List<Schema.FieldSchema> lsf = new ArrayList<Schema.FieldSchema>();
		// The order must match exec: index 0 is the title and index 1 is the code.
		lsf.add(new Schema.FieldSchema(null, DataType.CHARARRAY));
		lsf.add(new Schema.FieldSchema(null, DataType.LONG));
		List<FuncSpec> retVal = new ArrayList<FuncSpec>();
		retVal.add(new FuncSpec(this.getClass().getName(), new Schema(lsf)));
		return retVal;
	}
}
