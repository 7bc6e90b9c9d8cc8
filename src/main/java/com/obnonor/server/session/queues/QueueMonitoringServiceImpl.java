package com.obnonor.server.session.queues;

import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.events.ServerSessionListener;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

import java.util.Hashtable;

/**
 * Logs each drop event and keeps, per session, the number of dropped entries 
 * and the last event, until the session ends.
 */
public class QueueMonitoringServiceImpl implements QueueMonitoringService, ServerSessionListener
{
	private static Log s_log = LogFactory.getLog( "QueueMonitoringService" );

	private Hashtable _sessionIdToCount = new Hashtable();
	private Hashtable _sessionIdToLastEvent = new Hashtable();

	/**
	 * Called by ProtocolQueue (through reflection) when a queue drops entries.
	 */
	public synchronized void onDrop( String sessionId, DropEvent event )
	{
		Integer count = (Integer) _sessionIdToCount.get( sessionId );
		int n = ( ( count == null ) ? 0 : count.intValue() ) + 1;
		_sessionIdToCount.put( sessionId, new Integer( n ) );
		_sessionIdToLastEvent.put( sessionId, event );
		if ( s_log.isDebug() )
		{
			s_log.debug( sessionId + ": " + event );
		}
	}

	public synchronized int getNumberDropped( String sessionId )
	{
		Integer count = (Integer) _sessionIdToCount.get( sessionId );
		return ( count == null ) ? 0 : count.intValue();
	}

	public synchronized DropEvent getLastDropEvent( String sessionId )
	{
		return (DropEvent) _sessionIdToLastEvent.get( sessionId );
	}

	public synchronized void onSessionEnd( ServerSession session )
	{
		_sessionIdToCount.remove( session.getSessionId() );
		_sessionIdToLastEvent.remove( session.getSessionId() );
	}
}
