package com.obnonor.xinclude;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Reads content that is to replace an xinclude element: the content may be a 
 * fragment of several elements and text, so it is read wrapped in a page root 
 * element (see ApplicationNamespaceHelper.isPageRootTag).
 */
public class XIncludeReader extends Reader
{
	private Reader[] _readers = null;
	private int _current = 0;

	public XIncludeReader( Reader in )
	{
		_readers = new Reader[] { new StringReader( "<nxml>" ), in, new StringReader( "</nxml>" ) };
	}

	public int read( char[] cbuf, int off, int len ) throws IOException
	{
		while ( _current < _readers.length )
		{
			int read = _readers[ _current ].read( cbuf, off, len );
			if ( read != -1 )
			{
				return read;
			}
			_current++;
		}
		return -1;
	}

	public void close() throws IOException
	{
		_readers[ 1 ].close();
	}
}
