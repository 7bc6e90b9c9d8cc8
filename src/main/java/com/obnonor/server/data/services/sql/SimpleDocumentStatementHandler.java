/*
 * Builds the same sqlResult XML document as the generic handler from an executed JDBC statement,
 * with a column description block and rows for a query or an executionInfo count for an update.
 * Here each value's element is named after its column instead of a shared column tag, so readers
 * can pick fields by name. The isResultSet flag from the caller picks the branch, and
 * SQLExceptions are rethrown as DataServiceException naming SqlService.
 */
package com.obnonor.server.data.services.sql;

import com.obnonor.server.data.DataResponse;
import com.obnonor.server.data.DocumentResponse;
import com.obnonor.server.data.exceptions.DataServiceException;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class SimpleDocumentStatementHandler
	implements StatementHandler
{
	public DataResponse handleStatement(Statement stmt, boolean isResultSet)
	throws DataServiceException
	{
		try
		{
			Document resultDoc = ParserFactory.getParser().createEmptyDocument();
			
			Element resultRoot = resultDoc.createElement("sqlResult");
			resultDoc.setRootElement(resultRoot);
			
			if( isResultSet )
			{
				// put the metadata in
				Element metaDataElement = resultDoc.createElement("resultSetMetaData");
				ResultSet rs = stmt.getResultSet();
				ResultSetMetaData rsmd = rs.getMetaData();
				// Columns are numbered from 1 in JDBC, hence the inclusive bound on the column
				// count.
				for(int i = 1; i <= rsmd.getColumnCount(); i++)
				{
					Element columnMeta = resultDoc.createElement("columnDescription");
					columnMeta.setAttribute("name", rsmd.getColumnName(i));
					columnMeta.setAttribute("label", rsmd.getColumnLabel(i));
					columnMeta.setAttribute("catalogName", rsmd.getCatalogName(i));
					columnMeta.setAttribute("schemaName", rsmd.getSchemaName(i));
					columnMeta.setAttribute("tableName", rsmd.getTableName(i));
					metaDataElement.appendChild(columnMeta);
				}
				resultRoot.appendChild(metaDataElement);
				
				// now take care of the actual data
				Element resultSetElement = resultDoc.createElement("resultSet");
				// With zero rows the resultSet element is still appended, just empty.
				while(rs.next())
				{
					Element rowElement = resultDoc.createElement("row");
					for(int i = 1; i <= rsmd.getColumnCount(); i++)
					{
						// A column named ID holding 5 becomes an ID element with text 5; if two
						// columns share a name, their elements are same-named siblings told apart
						// only by position.
						Element columnElement = resultDoc.createElement(rsmd.getColumnName(i));
						String value = rs.getString(i);
						// NULL yields no text plus wasNull="true", keeping it apart from an empty
						// string.
						if(value != null)
						{
							columnElement.setFirstTextChild(value);
						}
						else
						{
							columnElement.setAttribute("wasNull", "true");
						}
						rowElement.appendChild(columnElement);
					}
					resultSetElement.appendChild(rowElement);
				}
				resultRoot.appendChild(resultSetElement);
			}
			else
			{
				// put in the number of rows updated
				Element resultInfo = resultDoc.createElement("executionInfo");
				// JDBC returns -1 from getUpdateCount when no update count exists, and it is
				// recorded unchanged.
				resultInfo.setAttribute("rowsAffected", Integer.toString(stmt.getUpdateCount()));
				resultRoot.appendChild(resultInfo);
			}
			return new DocumentResponse(resultDoc);
		}
		catch(SQLException sqlE)
		{
			throw new DataServiceException( "exceptionProcessingDataRequestByService", SqlService.class.getName(), sqlE);
		}
	}
}
