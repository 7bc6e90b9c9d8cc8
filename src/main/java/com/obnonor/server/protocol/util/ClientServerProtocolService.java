package com.obnonor.server.protocol.util;

import com.obnonor.server.services.Service;

/**
 * Keeps the ClientCommunicator of each session.
 */
public interface ClientServerProtocolService extends Service
{
	/**
	 * Returns the session's communicator, or null when the session is unknown or ended.
	 */
	public ClientCommunicator getClientCommunicator( String sessionId );
}
