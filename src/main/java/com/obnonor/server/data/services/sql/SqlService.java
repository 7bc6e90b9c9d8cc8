/*
 * Service that holds a default StatementHandler, read and replaced through its accessors.
 */
package com.obnonor.server.data.services.sql;

import com.obnonor.server.services.Service;

public interface SqlService extends Service
{
	public void setDefaultStatementHandler(StatementHandler stmtHandler);
	
	public StatementHandler getDefaultStatementHandler();
}
