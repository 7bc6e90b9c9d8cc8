package com.obnonor.server.protocol.util;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The parser listeners of each session: the protocol of a request of the 
 * session is parsed with them.
 */
public class ParserListenerRegistry
{
	private static Hashtable s_sessionIdToListeners = new Hashtable();

	public static synchronized void addParserListener( String sessionId, Object listener )
	{
		Vector listeners = (Vector) s_sessionIdToListeners.get( sessionId );
		if ( listeners == null )
		{
			listeners = new Vector();
			s_sessionIdToListeners.put( sessionId, listeners );
		}
		listeners.addElement( listener );
	}

	public static synchronized void removeParserListenersForSession( String sessionId )
	{
		s_sessionIdToListeners.remove( sessionId );
	}

	/**
	 * Returns a copy of the session's listeners, or null when it has none.
	 */
	public static synchronized Vector getParserListenersForSession( String sessionId )
	{
		Vector listeners = (Vector) s_sessionIdToListeners.get( sessionId );
		return ( listeners == null ) ? null : (Vector) listeners.clone();
	}
}
