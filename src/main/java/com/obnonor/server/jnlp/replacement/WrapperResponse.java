package com.obnonor.server.jnlp.replacement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Captures what is written to the response (through its writer or its 
 * stream), for getContent(), instead of sending it.
 */
public class WrapperResponse extends HttpServletResponseWrapper
{
	/**
	 * Holds the captured bytes of both the output stream and the writer, so getContent() returns
	 * them in the order they were written.
	 */
	private ByteArrayOutputStream _content = new ByteArrayOutputStream();
	private PrintWriter _writer = null;
	private ServletOutputStream _stream = null;

	public WrapperResponse( HttpServletResponse response )
	{
		super( response );
	}

	public ServletOutputStream getOutputStream()
	{
		if ( _stream == null )
		{
			_stream = new ServletOutputStream()
			{
				public void write( int b )
				{
					_content.write( b );
				}
			};
		}
		return _stream;
	}

	public PrintWriter getWriter() throws UnsupportedEncodingException
	{
		if ( _writer == null )
		{
			// Encodes in UTF-8, the same charset getContent() decodes with, so non-ASCII text
			// comes back unchanged.
			_writer = new PrintWriter( new OutputStreamWriter( _content, "UTF-8" ) );
		}
		return _writer;
	}

	/**
	 * Left empty: the content type and length are not passed on to the wrapped response.
	 */
	public void setContentType( String type )
	{
	}

	public void setContentLength( int len )
	{
	}

	/**
	 * Moves only the characters the writer still holds into _content; nothing reaches the wrapped
	 * response. The stream writes straight into _content and needs no flush.
	 */
	public void flushBuffer()
	{
		if ( _writer != null )
		{
			_writer.flush();
		}
	}

	public void resetBuffer()
	{
		// what the writer still holds goes too
		flushBuffer();
		_content.reset();
	}

	/**
	 * Returns what was written, decoded as UTF-8.
	 */
	public String getContent() throws IOException
	{
		// Without this flush, text still held by the writer would be missing from the result.
		flushBuffer();
		return _content.toString( "UTF-8" );
	}
}
