package com.obnonor.server.servlet.wrapper;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * One part of a multipart request: reads at most the part's content length 
 * from the request's stream, then ends.
 */
public class BoundedServletInputStream extends ServletInputStream
{
	private ServletInputStream _source = null;
	private int _remaining = 0;

	public BoundedServletInputStream( ServletInputStream source, int contentLength )
	{
		_source = source;
		_remaining = contentLength;
	}

	public int read() throws IOException
	{
		if ( _remaining <= 0 )
		{
			return -1;
		}
		int b = _source.read();
		_remaining = ( b == -1 ) ? 0 : _remaining - 1;
		return b;
	}

	public int read( byte[] b, int off, int len ) throws IOException
	{
		if ( _remaining <= 0 )
		{
			return -1;
		}
		int read = _source.read( b, off, Math.min( len, _remaining ) );
		_remaining = ( read == -1 ) ? 0 : _remaining - read;
		return read;
	}

	public int available() throws IOException
	{
		return Math.min( _source.available(), _remaining );
	}
}
