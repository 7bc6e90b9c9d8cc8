package com.obnonor.server.session.events;

import com.obnonor.server.session.ServerSession;

/**
 * Told when a server session ends.
 */
public interface ServerSessionListener
{
	public void onSessionEnd( ServerSession session );
}
