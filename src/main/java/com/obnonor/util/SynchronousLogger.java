package com.obnonor.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

/**
 * A log that hands each entry to its consumers on the caller's thread.<br><br>
 * 
 * Entries up to the level of the system property "obnonor.log.level" 
 * (default: info) are logged.
 */
public class SynchronousLogger implements Log
{
	private static final short s_level = Short.parseShort( System.getProperty( "obnonor.log.level", String.valueOf( LEVEL_INFO ) ) );

	private String _name = null;
	private Vector _consumers = new Vector();

	public SynchronousLogger( String name )
	{
		_name = name;
	}

	public void addLogConsumer( ConsoleLogConsumer consumer )
	{
		_consumers.addElement( consumer );
	}

	public void exception( Throwable t )
	{
		log( LEVEL_ERROR, t );
	}

	public void exception( String message, Throwable t )
	{
		log( LEVEL_ERROR, message + "\n" + getStackTrace( t ) );
	}

	public void error( String message )
	{
		log( LEVEL_ERROR, message );
	}

	public void info( String message )
	{
		log( LEVEL_INFO, message );
	}

	public void debug( String message )
	{
		log( LEVEL_DEBUG, message );
	}

	public boolean isDebug()
	{
		return shouldLog( LEVEL_DEBUG );
	}

	public boolean shouldLog( short level )
	{
		return level <= s_level;
	}

	public void log( short level, Throwable t )
	{
		log( level, getStackTrace( t ) );
	}

	public void log( short level, String message )
	{
		if ( !shouldLog( level ) )
		{
			return;
		}
		for ( int i = 0; i < _consumers.size(); i++ )
		{
			( (ConsoleLogConsumer) _consumers.elementAt( i ) ).consume( _name, level, message );
		}
	}

	private static String getStackTrace( Throwable t )
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace( new PrintWriter( sw ) );
		return sw.toString();
	}
}
