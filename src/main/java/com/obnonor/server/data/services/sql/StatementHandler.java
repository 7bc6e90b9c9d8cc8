/*
 * Declares a converter that turns a JDBC Statement into a DataResponse, with failures reported as
 * DataServiceException.
 */
package com.obnonor.server.data.services.sql;

import com.obnonor.server.data.DataResponse;
import com.obnonor.server.data.exceptions.DataServiceException;

import java.sql.Statement;

public interface StatementHandler
{
	public DataResponse handleStatement(Statement stmt, boolean isResultSet)
	throws DataServiceException;
}
