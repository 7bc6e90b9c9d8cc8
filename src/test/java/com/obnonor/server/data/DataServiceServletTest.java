package com.obnonor.server.data;

import static org.junit.Assert.assertEquals;

import com.obnonor.server.data.exceptions.DataProcessingException;
import com.obnonor.server.data.services.sql.SimpleDocumentStatementHandler;
import com.obnonor.server.data.services.sql.SqlService;
import com.obnonor.server.data.services.sql.StatementHandler;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.test.ObnonorTestServer;

import java.net.URLEncoder;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataServiceServletTest
{
	private static final String META = "<resultSetMetaData>"
		+ "<columnDescription name=\"ID\" label=\"ID\" catalogName=\"OBNONOR\" schemaName=\"PUBLIC\" tableName=\"ITEM\"/>"
		+ "<columnDescription name=\"NAME\" label=\"NAME\" catalogName=\"OBNONOR\" schemaName=\"PUBLIC\" tableName=\"ITEM\"/>"
		+ "<columnDescription name=\"NOTE\" label=\"NOTE\" catalogName=\"OBNONOR\" schemaName=\"PUBLIC\" tableName=\"ITEM\"/>"
		+ "</resultSetMetaData>";
	/**
	 * ITEM_2 has no opening sqlResult tag, so callers can prepend it with or without the processed
	 * attribute.
	 */
	private static final String ITEM_2 = META + "<resultSet><row><column>2</column><column>ink</column><column wasNull=\"true\"/></row></resultSet></sqlResult>";

	private static Vector s_calls = new Vector();

	/**
	 * Acts only on requests with the parameter "test": records its calls; 
	 * "order" makes it ask for item 2 and mark the result, "stop" ends the 
	 * request, "fail" fails it.
	 */
	public static class TestProcessor implements DataRequestPreProcessor, DataRequestPostProcessor
	{
		public boolean preProcessDataRequest( DataRequestContext context ) throws DataProcessingException
		{
			Object test = context.getParameter( "test" );
			if ( test != null )
			{
				s_calls.addElement( "pre" );
				// The id is overridden to 2 for every "test" request, so a request for id=1
				// answers with item 2.
				context.setParameter( "id", "2" );
			}
			if ( "fail".equals( test ) )
			{
				throw new DataProcessingException( "refused" );
			}
			// Returning false ends the request with an empty response, and the post-processor is
			// not called.
			return !"stop".equals( test );
		}

		public boolean postProcessDataRequest( DataRequestContext context )
		{
			if ( context.getParameter( "test" ) != null )
			{
				s_calls.addElement( "post" );
				( (DocumentResponse) context.getDataResponse() ).getDocument().getRootElement().setAttribute( "processed", "true" );
			}
			return true;
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		ObnonorTestServer.start();
		DataServiceManagerImpl manager = (DataServiceManagerImpl) ServiceManager.getServiceByInterface( DataServiceManager.class );
		manager.addPreProcessor( new TestProcessor() );
		// Separate instances are registered as pre- and post-processor. Both share s_calls and act
		// only on "test" requests.
		manager.addPostProcessor( new TestProcessor() );
	}

	private static String get( String query ) throws Exception
	{
		return new String( ObnonorTestServer.read( ObnonorTestServer.open( "GET", "/DataService?" + query ) ), "UTF-8" );
	}

	@Test
	public void queryAnswersRowsWithMetaData() throws Exception
	{
		assertEquals( "<sqlResult>" + ITEM_2, get( "resource=item&id=2" ) );
	}

	@Test
	public void updateAnswersRowsAffected() throws Exception
	{
		// Renaming row 1 changes one row.
		assertEquals( "<sqlResult><executionInfo rowsAffected=\"1\"/></sqlResult>", get( "resource=rename&id=1&name=pencil" ) );
	}

	@Test
	public void simpleHandlerNamesColumns() throws Exception
	{
		SqlService sql = (SqlService) ( (DataServiceManager) ServiceManager.getServiceByInterface( DataServiceManager.class ) ).getDataService( "http://obnonor.com/data/sql" );
		StatementHandler old = sql.getDefaultStatementHandler();
		// The previous handler is put back in finally, so other tests see the default column
		// format.
		sql.setDefaultStatementHandler( new SimpleDocumentStatementHandler() );
		try
		{
			assertEquals( "<sqlResult>" + META + "<resultSet><row><ID>2</ID><NAME>ink</NAME><NOTE wasNull=\"true\"/></row></resultSet></sqlResult>",
				get( "resource=item&id=2" ) );
		}
		finally
		{
			sql.setDefaultStatementHandler( old );
		}
	}

	@Test
	public void errorsAnswerDataServiceError() throws Exception
	{
		assertEquals( "<dataServiceError type=\"request\"><![CDATA[resourceNotFound]]></dataServiceError>", get( "resource=nothing" ) );
		// A statement embedded in the request is refused rather than run.
		assertEquals( "<dataServiceError type=\"request\"><![CDATA[invalidEmbeddedServiceRequestNotAllowed]]></dataServiceError>",
			get( "definition=" + URLEncoder.encode( "<statement xmlns=\"http://obnonor.com/data/sql\">DELETE FROM item</statement>", "UTF-8" ) ) );
		// Without a name parameter the update sets the NAME column to NULL. The database's own
		// message is compared verbatim.
		assertEquals( "<dataServiceError type=\"request\"><![CDATA[exceptionProcessingDataRequestByService Cause: "
			+ "NULL not allowed for column \"NAME\"; SQL statement:\nUPDATE item SET name = ? WHERE id = ? [23502-224]]]></dataServiceError>",
			get( "resource=rename&id=1" ) );
	}

	@Test
	public void processorsRunAroundTheServiceAndCanEndOrFailTheRequest() throws Exception
	{
		s_calls.removeAllElements();
		assertEquals( "<sqlResult processed=\"true\">" + ITEM_2, get( "resource=item&id=1&test=order" ) );
		assertEquals( "[pre, post]", s_calls.toString() );

		s_calls.removeAllElements();
		assertEquals( "", get( "resource=item&id=1&test=stop" ) );
		assertEquals( "[pre]", s_calls.toString() );

		// The DataProcessingException thrown by the pre-processor is answered as processingError.
		assertEquals( "<dataServiceError type=\"request\"><![CDATA[processingError]]></dataServiceError>", get( "resource=item&test=fail" ) );
	}
}
