package com.obnonor.server.util;

import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

/**
 * The performance meter loaded by PerformanceMeterFactory: it logs each 
 * event's time at debug level.
 */
public class PerformanceMeterImpl implements PerformanceMeter
{
	private String _eventName = null;
	private Log _log = null;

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
		if ( token != null && _log.isDebug() )
		{
			_log.debug( _eventName + ": " + token.getName() + " took " + ( System.currentTimeMillis() - token.getStartTime() ) + " ms" );
		}
	}
}
