package com.obnonor.server.messaging;

import com.obnonor.exceptions.ObnonorException;

/**
 * Thrown when a message can't be sent to a session.
 */
public class MessageDispatchException extends ObnonorException
{
	public MessageDispatchException( String msgId, String arg )
	{
		super( msgId, arg );
	}
}
