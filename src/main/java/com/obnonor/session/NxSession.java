package com.obnonor.session;

/**
 * A session between a client and the server.
 */
public interface NxSession
{
	public String getSessionId();

	public SessionConfig getSessionConfig();
}
