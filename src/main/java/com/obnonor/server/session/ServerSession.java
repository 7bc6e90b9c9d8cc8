package com.obnonor.server.session;

import com.obnonor.session.NxSession;
import com.obnonor.xml.DocumentRegistry;

/**
 * The server side of an Obnonor session. It lives as long as the HTTP 
 * session that has the same id.
 */
public interface ServerSession extends NxSession
{
	/**
	 * The registry of the session's server-side documents.
	 */
	public DocumentRegistry getDocumentRegistry();

	/**
	 * Returns false once the session has ended.
	 */
	public boolean isValid();

	/**
	 * Ends the session (and its HTTP session).
	 */
	public void invalidate();
}
