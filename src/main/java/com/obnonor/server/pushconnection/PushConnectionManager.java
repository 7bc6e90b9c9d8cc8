package com.obnonor.server.pushconnection;

import com.obnonor.server.services.Service;
import com.obnonor.server.session.InvalidSessionException;

/**
 * Keeps the open push connection of each session.
 */
public interface PushConnectionManager extends Service
{
	/**
	 * Returns the session's open push connection, or null when it has none.
	 * 
	 * @throws InvalidSessionException when the id names no live session.
	 */
	public PushConnection findById( String sessionId ) throws InvalidSessionException;
}
