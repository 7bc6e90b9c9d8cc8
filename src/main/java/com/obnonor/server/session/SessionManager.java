package com.obnonor.server.session;

import com.obnonor.server.services.Service;

import javax.servlet.http.HttpServletRequest;

/**
 * Finds and creates the server sessions.
 */
public interface SessionManager extends Service
{
	/**
	 * Returns the session the request names, or null if that session is 
	 * unknown or ended. A request that names no session gets a new one.
	 */
	public ServerSession findByRequest( HttpServletRequest request );

	/**
	 * Returns the live session with the id, or null.
	 */
	public ServerSession findById( String sessionId );
}
