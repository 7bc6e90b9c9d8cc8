package com.obnonor.server.protocol.util;

import java.util.Vector;

/**
 * The threads that work for the protocol in the background (the parsers of 
 * the absorbed responses).
 */
public class ThreadRegistry
{
	private static ThreadRegistry s_instance = new ThreadRegistry();

	private Vector _threads = new Vector();

	public static ThreadRegistry getInstance()
	{
		return s_instance;
	}

	public void registerThread( Thread t )
	{
		_threads.addElement( t );
	}

	public void unregisterThread( Thread t )
	{
		_threads.removeElement( t );
	}
}
