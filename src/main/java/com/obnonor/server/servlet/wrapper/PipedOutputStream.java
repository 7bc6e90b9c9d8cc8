package com.obnonor.server.servlet.wrapper;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The writing half of PipedInputStream: writes into the sink's ring buffer,
 * waiting while it is full. Once the reader has closed, written bytes are dropped.
 */
public class PipedOutputStream extends OutputStream
{
	PipedInputStream _sink = null;

	private byte[] _oneByte = new byte[ 1 ];

	public void write( int b ) throws IOException
	{
		_oneByte[ 0 ] = (byte) b;
		write( _oneByte, 0, 1 );
	}

	public void write( byte[] b, int off, int len ) throws IOException
	{
		if ( _sink == null )
		{
			throw new IOException( "outputPipeUnconnected" );
		}
		byte[] buffer = _sink._buffer;
		synchronized ( buffer )
		{
			while ( len > 0 )
			{
				if ( _sink._closed )
				{
					return;
				}
				// full: the writer is a lap ahead at the reader's position
				if ( _sink._writePosition == _sink._readPosition && _sink._writeLaps > _sink._readLaps )
				{
					try
					{
						buffer.wait();
					}
					catch ( InterruptedException e )
					{
						throw new IOException( e.getMessage() );
					}
					continue;
				}
				int end = ( _sink._writePosition < _sink._readPosition ) ? _sink._readPosition : buffer.length;
				int amount = Math.min( len, end - _sink._writePosition );
				System.arraycopy( b, off, buffer, _sink._writePosition, amount );
				_sink._writePosition += amount;
				if ( _sink._writePosition == buffer.length )
				{
					_sink._writePosition = 0;
					++_sink._writeLaps;
				}
				off += amount;
				len -= amount;
				buffer.notifyAll();
			}
		}
	}

	public void close() throws IOException
	{
		if ( _sink == null )
		{
			return;
		}
		synchronized ( _sink._buffer )
		{
			_sink._closed = true;
			_sink._buffer.notifyAll();
		}
	}
}
