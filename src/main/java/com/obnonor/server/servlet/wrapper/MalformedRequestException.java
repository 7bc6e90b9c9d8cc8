package com.obnonor.server.servlet.wrapper;

import com.obnonor.exceptions.ObnonorException;

/**
 * Thrown when a request is not the multipart request the server expects.
 */
public class MalformedRequestException extends ObnonorException
{
	public MalformedRequestException( String msgId )
	{
		super( msgId );
	}
}
