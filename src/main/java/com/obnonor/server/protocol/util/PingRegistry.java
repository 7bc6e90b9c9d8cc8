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
	 * Called on the client's reply; returns false for an unknown ping id.
	 */
	public boolean removePingId( String pingId )
	{
		return _pingIdToTime.remove( pingId ) != null;
	}

	public boolean isPingPending( String pingId )
	{
		return _pingIdToTime.containsKey( pingId );
	}
}
