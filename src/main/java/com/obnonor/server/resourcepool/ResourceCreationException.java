package com.obnonor.server.resourcepool;

/**
 * Thrown when a pool can't create a resource.
 */
public class ResourceCreationException extends Exception
{
	public ResourceCreationException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
