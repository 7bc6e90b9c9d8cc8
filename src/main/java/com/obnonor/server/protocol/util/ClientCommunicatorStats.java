package com.obnonor.server.protocol.util;

/**
 * Counts of a ClientCommunicator's reliable messaging.
 */
public class ClientCommunicatorStats
{
	private int _largestAckIdSentToClient = 0;
	private int _reliableMessagesResent = 0;

	public synchronized void updateLargestAckIdSentToClient( int seqno )
	{
		if ( seqno > _largestAckIdSentToClient )
		{
			_largestAckIdSentToClient = seqno;
		}
	}

	public synchronized void incReliableMessagesResent()
	{
		_reliableMessagesResent++;
	}

	public synchronized int getLargestAckIdSentToClient()
	{
		return _largestAckIdSentToClient;
	}

	public synchronized int getReliableMessagesResent()
	{
		return _reliableMessagesResent;
	}
}
