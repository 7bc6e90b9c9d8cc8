package com.obnonor.server.session.queues;

import com.obnonor.server.services.Service;

/**
 * Receives the drop events of the sessions' protocol queues.
 */
public interface QueueMonitoringService extends Service
{
	/**
	 * Returns how many entries the queues of the session have dropped.
	 */
	public int getNumberDropped( String sessionId );

	/**
	 * Returns the last drop event of the session, or null.
	 */
	public DropEvent getLastDropEvent( String sessionId );
}
