package com.obnonor.util;

/**
 * Hands out the logs for the threads it is registered for (see LogFactory).
 */
public interface LogProvider
{
	public Log getLog( String name );
}
