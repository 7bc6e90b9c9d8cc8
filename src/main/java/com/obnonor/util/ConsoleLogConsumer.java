package com.obnonor.util;

import java.util.Date;

/**
 * Writes log entries to the console: errors to System.err, the rest to System.out.
 */
public class ConsoleLogConsumer
{
	private static final String[] LEVEL_NAMES = { "", "ERROR", "WARNING", "INFO", "DEBUG" };

	public void consume( String logName, short level, String message )
	{
		String line = new Date() + " " + ( ( level > 0 && level < LEVEL_NAMES.length ) ? LEVEL_NAMES[ level ] : String.valueOf( level ) )
					  + " [" + logName + "] " + message;
		if ( level <= Log.LEVEL_ERROR )
		{
			System.err.println( line );
		}
		else
		{
			System.out.println( line );
		}
	}
}
