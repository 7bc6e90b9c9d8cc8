package com.obnonor.server.pushconnection;

/**
 * What a push connection has written.
 */
public class ConnectionStatistics
{
	private int _protocolsWritten = 0;
	private long _bytesWritten = 0;
	private int _flushes = 0;

	public synchronized void onWrite( int bytes )
	{
		_protocolsWritten++;
		_bytesWritten += bytes;
	}

	public synchronized void onFlush()
	{
		_flushes++;
	}

	public synchronized int getProtocolsWritten()
	{
		return _protocolsWritten;
	}

	public synchronized long getBytesWritten()
	{
		return _bytesWritten;
	}

	public synchronized int getFlushes()
	{
		return _flushes;
	}
}
