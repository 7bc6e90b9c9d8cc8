package com.obnonor.server.util;

import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

/**
 * The performance meter loaded by PerformanceMeterFactory: it counts the events 
 * of its meter and their total time, and logs each event's time at debug level.
 */
public class PerformanceMeterImpl implements PerformanceMeter
{
	private String _eventName = null;
	private Log _log = null;
	private long _count = 0;
	private long _totalTime = 0;

	public PerformanceMeterImpl( String eventName )
	{
		_eventName = eventName;
		_log = LogFactory.getLog( "PerformanceMeter." + eventName );
	}

	public Token start( String name )
	{
		return new Token( name );
	}

	public void stop( Token token )
	{
		if ( token == null )
		{
			return;
		}
		long time = System.currentTimeMillis() - token.getStartTime();
		synchronized ( this )
		{
			_count++;
			_totalTime += time;
		}
		if ( _log.isDebug() )
		{
			_log.debug( _eventName + ": " + token.getName() + " took " + time + " ms" );
		}
	}

	public synchronized long getCount()
	{
		return _count;
	}

	public synchronized long getTotalTime()
	{
		return _totalTime;
	}
}
