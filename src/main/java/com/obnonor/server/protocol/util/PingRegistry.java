package com.obnonor.server.protocol.util;

import java.util.Hashtable;

/**
 * The pings sent to a client that wait for its reply, with the time each was sent.
 */
public class PingRegistry
{
	private Hashtable _pingIdToTime = new Hashtable();

	public void addPingId( String pingId )
	{
		_pingIdToTime.put( pingId, new Long( System.currentTimeMillis() ) );
	}

	/**
	 * Called on the client's reply.
	 */
	public void removePingId( String pingId )
	{
		_pingIdToTime.remove( pingId );
	}
}
