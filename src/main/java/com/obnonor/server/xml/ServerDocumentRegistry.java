package com.obnonor.server.xml;

import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentLocation;

/**
 * The document registry of one server session; its "ui" document is shared 
 * with the client.
 */
public class ServerDocumentRegistry extends BasicDocumentRegistry
{
	public static final String UI_DOCUMENT_NAME = "ui";

	private String _sessionId = null;

	public ServerDocumentRegistry( String sessionId )
	{
		_sessionId = sessionId;
	}

	public String getSessionId()
	{
		return _sessionId;
	}

	public void setUiDocument( Document ui )
	{
		registerDocument( UI_DOCUMENT_NAME, ui, DocumentLocation.CLIENT_AND_SERVER_SHARED );
	}

	/**
	 * Removes the server's copy of a document shared with the client.
	 */
	public void removeServerSideOfSharedDocument( String name )
	{
		unregisterDocument( name );
	}
}
