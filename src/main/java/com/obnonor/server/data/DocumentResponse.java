/*
 * Wraps an XML Document as a DataResponse that writes it to the servlet response as UTF-8 XML.
 */
package com.obnonor.server.data;

import com.obnonor.xml.Document;

import java.io.IOException;

public class DocumentResponse
	implements DataResponse
{
	private Document _resultDoc;

	public DocumentResponse(Document resultDoc)
	{
		_resultDoc = resultDoc;
	}

	public void writeResult(DataRequestContext context)
	throws IOException
	{
		// A null document writes nothing, leaving the response untouched.
		if( _resultDoc != null )
		{
			// The content type is set before getWriter is called, so that the UTF-8 charset
			// applies to the writer.
			context.getServletResponse().setContentType("text/xml;charset=utf-8");
			context.getServletResponse().getWriter().write(_resultDoc.toXmlWithoutAutoAssignedIds(false));
		}
	}

	public Document getDocument()
	{
		return _resultDoc;
	}

	public void setDocument(Document doc)
	{
		_resultDoc = doc;
	}

}
