package com.obnonor.server.session;

import com.obnonor.exceptions.ObnonorException;

/**
 * Thrown when an id names no live session.
 */
public class InvalidSessionException extends ObnonorException
{
	public InvalidSessionException( String msgId, String sessionId )
	{
		super( msgId, sessionId );
	}
}
