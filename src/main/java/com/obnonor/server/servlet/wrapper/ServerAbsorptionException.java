package com.obnonor.server.servlet.wrapper;

import com.obnonor.util.ResourceDictionary;

import java.io.IOException;

/**
 * Thrown when the server-side absorption of a response can't be set up.
 */
public class ServerAbsorptionException extends IOException
{
	public ServerAbsorptionException( String msgId, String arg, Throwable cause )
	{
		super( ResourceDictionary.getMessage( msgId, ServerAbsorptionException.class, arg ), cause );
	}
}
