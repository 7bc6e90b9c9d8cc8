package com.obnonor.server.data.services.sql;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.data.DataRequestContext;
import com.obnonor.server.data.DataRequestContextImpl;
import com.obnonor.server.data.DataResponse;
import com.obnonor.server.data.DataService;
import com.obnonor.server.data.DataServiceManagerImpl;
import com.obnonor.server.data.exceptions.DataServiceException;
import com.obnonor.xml.Element;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;

/**
 * The SQL data service. A resource definition in its namespace holds a 
 * statement, e.g. <code>&lt;statement xmlns="http://obnonor.com/data/sql" 
 * parameters="name id"&gt;UPDATE item SET name = ? WHERE id = ?&lt;/statement&gt;</code>: 
 * the request parameters named in "parameters" are bound in turn to the ?s. 
 * Each request runs on a connection of its own, made from the settings 
 * /server/sql-service/url, user and password of obnonor.xml; 
 * /server/sql-service/statement-handler may name the default StatementHandler.
 */
public class SqlServiceImpl implements DataService, SqlService
{
	private static final String NAMESPACE = "http://obnonor.com/data/sql";

	private String _url;
	private String _user;
	private String _password;
	private StatementHandler _defaultStatementHandler = new DocumentStatementHandler();

	public void init( ServletConfig config ) throws DataServiceException
	{
		_url = Configuration.getString( "/server/sql-service/url" );
		_user = Configuration.getString( "/server/sql-service/user", "" );
		_password = Configuration.getString( "/server/sql-service/password", "" );
		String handler = Configuration.getString( "/server/sql-service/statement-handler", null );
		if ( handler != null )
		{
			try
			{
				setDefaultStatementHandler( (StatementHandler) Class.forName( handler ).newInstance() );
			}
			catch ( Exception e )
			{
				throw new DataServiceException( DataServiceManagerImpl.MSG_CANNOT_CREATE_CLASS, handler, e );
			}
		}
	}

	public DataResponse processRequest( DataRequestContext context ) throws DataServiceException
	{
		Element definition = ( (DataRequestContextImpl) context ).getResourceDefinition();
		String names = definition.getAttribute( "parameters" );
		try
		{
			Connection connection = DriverManager.getConnection( _url, _user, _password );
			try
			{
				PreparedStatement stmt = connection.prepareStatement( definition.getFirstTextChild() );
				StringTokenizer toker = new StringTokenizer( ( names == null ) ? "" : names );
				for ( int i = 1; toker.hasMoreTokens(); i++ )
				{
					stmt.setObject( i, context.getParameter( toker.nextToken() ) );
				}
				return _defaultStatementHandler.handleStatement( stmt, stmt.execute() );
			}
			finally
			{
				connection.close();
			}
		}
		catch ( SQLException e )
		{
			throw new DataServiceException( SERVICE_REQUEST_EXCEPTION, getClass().getName(), e );
		}
	}

	public String getResourceNamespace()
	{
		return NAMESPACE;
	}

	public void destroy()
	{
	}

	public void setDefaultStatementHandler( StatementHandler stmtHandler )
	{
		_defaultStatementHandler = stmtHandler;
	}

	public StatementHandler getDefaultStatementHandler()
	{
		return _defaultStatementHandler;
	}
}
