package com.obnonor.server.util;

/**
 * Measures named events: start() begins one, stop() ends it.
 */
public interface PerformanceMeter
{
	public Token start( String name );

	public void stop( Token token );
}
