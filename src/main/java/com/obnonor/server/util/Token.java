package com.obnonor.server.util;

/**
 * One measured event of a PerformanceMeter.
 */
public class Token
{
	private String _name = null;
	private long _startTime = 0;

	public Token( String name )
	{
		_name = name;
		_startTime = System.currentTimeMillis();
	}

	public String getName()
	{
		return _name;
	}

	/**
	 * Renames the measured event.
	 */
	public void setName( String name )
	{
		_name = name;
	}

	public long getStartTime()
	{
		return _startTime;
	}
}
