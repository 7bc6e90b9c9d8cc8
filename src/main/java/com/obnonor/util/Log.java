package com.obnonor.util;

/**
 * A named log. The levels are shorts: the lower, the more severe.
 */
public interface Log
{
	public static final short LEVEL_ERROR = 1;
	public static final short LEVEL_WARNING = 2;
	public static final short LEVEL_INFO = 3;
	public static final short LEVEL_DEBUG = 4;

	public void exception( Throwable t );
	public void exception( String message, Throwable t );
	public void error( String message );
	public void info( String message );
	public void debug( String message );
	public boolean isDebug();
	public boolean shouldLog( short level );
	public void log( short level, String message );
	public void log( short level, Throwable t );
}
