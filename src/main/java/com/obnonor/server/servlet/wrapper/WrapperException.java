package com.obnonor.server.servlet.wrapper;

import com.obnonor.exceptions.ObnonorException;

/**
 * Thrown when a wrapper is used out of order (see MultipartServletOutputStreamWrapper).
 */
public class WrapperException extends ObnonorException
{
	public WrapperException( String msgId )
	{
		super( msgId );
	}
}
