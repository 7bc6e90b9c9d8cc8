package com.obnonor.server.servlet.wrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

/**
 * The multipart stream of a response: the body of the current part is 
 * buffered; flush() writes the part's headers (once) and the buffered body, 
 * through the absorption stream when one is set up; reallyClose() ends the 
 * multipart with its ending boundary. close() only flushes, so that the 
 * application can't end the response.
 */
class BufferedMultipartServletOutputStreamWrapper extends MultipartServletOutputStreamWrapper
{
	private static final int BUFFER_SIZE = 8192;

	private ServletOutputStream _out = null;
	private ByteArrayOutputStream _buffer = new ByteArrayOutputStream( BUFFER_SIZE );
	private boolean _closed = false;

	BufferedMultipartServletOutputStreamWrapper( ServletOutputStream out, String boundary )
	{
		super( boundary );
		_out = out;
	}

	public void write( int b ) throws IOException
	{
		_buffer.write( b );
		// A single write is buffered whole before the size check, so a 20000-byte write goes out
		// in one flush.
		if ( _buffer.size() >= BUFFER_SIZE )
		{
			flush();
		}
	}

	public void write( byte[] b, int off, int len ) throws IOException
	{
		_buffer.write( b, off, len );
		if ( _buffer.size() >= BUFFER_SIZE )
		{
			flush();
		}
	}

	public synchronized void flush() throws IOException
	{
		// Once reallyClose() has run, flush() sends nothing more.
		if ( _closed )
		{
			return;
		}
		// The headers must precede the body of the part.
		writeHeadersIfNeeded();
		if ( _buffer.size() > 0 )
		{
			// When an absorption stream is set up, it gets the body instead of _out, but _out is
			// still flushed below.
			OutputStream target = ( getAbsorptionOutputStream() != null ) ? getAbsorptionOutputStream() : _out;
			_buffer.writeTo( target );
			_buffer.reset();
			target.flush();
		}
		_out.flush();
	}

	public void close() throws IOException
	{
		flush();
	}

	public synchronized void reallyClose() throws IOException
	{
		if ( _closed )
		{
			return;
		}
		// The remaining body is flushed before the ending boundary so the boundary comes last.
		// _closed is set only afterwards, because flush() does nothing once it is true.
		flush();
		writeEndingBoundary();
		_closed = true;
	}

	protected ServletOutputStream getActualStream()
	{
		return _out;
	}

	protected int getLengthOfDataInBuffer()
	{
		return _buffer.size();
	}

	int getBufferSize()
	{
		return BUFFER_SIZE;
	}

	/**
	 * Drops the unflushed body and the part's headers; resetBuffer() keeps the headers. Anything
	 * already flushed stays sent.
	 */
	void reset()
	{
		_buffer.reset();
		clearHeaders();
	}

	void resetBuffer()
	{
		_buffer.reset();
	}
}
