package com.obnonor.server.pushconnection;

/**
 * When a push connection flushes what it wrote: once at least the threshold
 * of bytes waits unflushed (0: after every protocol written).
 */
public class FlushPolicy
{
	private int _threshold = 0;

	public FlushPolicy( int threshold )
	{
		_threshold = threshold;
	}

	public boolean shouldFlush( int unflushedBytes )
	{
		return unflushedBytes >= _threshold;
	}
}
