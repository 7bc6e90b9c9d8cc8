/*
 * Compresses HTTP responses with gzip for clients whose Accept-Encoding mentions gzip. doFilter
 * wraps the response, passes the wrapper down the chain, and then calls finish so that the gzip
 * trailer is written. The wrapper creates its compressing stream, and adds the Content-Encoding
 * header, only when downstream code first asks for an output stream or writer. If downstream code
 * sets Content-Encoding to gzip itself, later stream or writer requests go straight to the real
 * response so the content is not compressed twice. Content length is ignored because it changes
 * after compression.
 */
package com.obnonor.server.servlet;

import com.obnonor.server.util.EncodingConstants;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * <p>Servlet Filter implementation class Compression.</p>
 * <p>This filter compresses the http response using the gzip algorithm if 
 * the user agent supports gzip decoding.</p>
 */
public class CompressionFilter
	implements Filter
	,  EncodingConstants
{
	private static final String MSG_COMPRESSING 			  = "compressing";
	private static final String WRITER_ALREADY_EXISTS 		  = "writerAlreadyExists";
	private static final String STREAM_ALREADY_EXISTS 		  = "streamAlreadyExists";
	private static final String ACCEPT_ENCODING_HEADER 		  = "accept-encoding";
	private static final String ENCODING_HEADER 		  	  = "Content-Encoding";
	private static final String GZIP_HEADER_VALUE 		  	  = "gzip";
	private static final String ALREADY_CLOSED			      = "alreadyClosed";
	/**
	 * Unlike the other keys, which are looked up in ResourceDictionary at each use, this message
	 * is resolved once when the class loads. The two already-exists keys are used directly as
	 * exception text.
	 */
	private static final String MSG_COMPRESSION_ALREADY_APPLIED = ResourceDictionary.getMessage("compressionAlreadyApplied", CompressionFilter.class);
	
    private static Log s_log = LogFactory.getLog ( "CompressionFilter" );

    /**
     * @see javax.servlet.Filter#init(FilterConfig)
     */
   public void init ( FilterConfig filterConfig ) {}

    /**
     * @see javax.servlet.Filter#destroy()
     */
	public void destroy () {}

    /**
     * @see javax.servlet.Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
     */
   public void doFilter (
         ServletRequest req
      ,  ServletResponse res
      ,  FilterChain chain
   )
   throws IOException, ServletException 
   {
     	// Make sure we are working in the HTTP context
		if ( req instanceof HttpServletRequest )
		{
         	HttpServletRequest request = (HttpServletRequest) req;
         	HttpServletResponse response = (HttpServletResponse) res;

         	//	 Make sure the browser understands gzip encoding
         	String ae = request.getHeader ( ACCEPT_ENCODING_HEADER );
         	// This is a case-sensitive substring match, so "deflate, gzip" and "x-gzip" both
         	// qualify but "GZIP" does not.
         	if ( ae != null && ae.indexOf ( GZIP_HEADER_VALUE ) != -1 )
            {
			   	if ( s_log.isDebug() )
				{
					s_log.debug( ResourceDictionary.getMessage( MSG_COMPRESSING, CompressionFilter.class ) );
				}
            
				// The header is added and the stream is created later, on the first
				// getOutputStream or getWriter call, so a response with no body gets neither.
				CompressedResponseWrapper compressedResponse = new CompressedResponseWrapper ( response );

				// Pass the response down the chain
            	chain.doFilter ( req, compressedResponse );

				// Ensure that the gzip stream gets closed
            	compressedResponse.finish();

            	// Returning here keeps the request from being passed down the chain a second time
            	// by the call below.
            	return;
            } //if accept gzip encodings
         } // if HTTP

        // Non-HTTP requests and clients that do not take gzip get the original response,
        // unwrapped.
        chain.doFilter ( req, res );
    }


    /**
     * Every operation except write(byte[]) creates the gzip stream first and then checks the
     * closed flag. Because of this, even a close with no prior writes produces a complete empty
     * gzip body.
     */
    private static final class CompressedServletOutputStream
        extends ServletOutputStream
    {
        private GZIPOutputStream _zipStream = null;
        private OutputStream _realStream;
      	private boolean _closed = false;
		
        public CompressedServletOutputStream ( HttpServletResponse response )
			throws IOException
		{ 
			// Get the real stream.  This should not throw an exception
       	 	_realStream = response.getOutputStream(); 
        }

		public boolean isClosed () { return _closed; }
        
		private void checkStreamInit () throws IOException
		{
			if ( _zipStream == null )
			{
				// GZIPOutputStream writes its gzip header to the real stream as soon as it is
				// constructed, so compressed output begins at the first write, flush or close.
				_zipStream = new GZIPOutputStream ( _realStream );
			}
		}

      	public void close () throws IOException 
      	{ 
			checkStreamInit ();
       		// A second close throws instead of doing nothing, which is why finish checks isClosed
       		// before closing.
       		if ( _closed )
	  		{
			    throw new IOException ( ResourceDictionary.getMessage( ALREADY_CLOSED, CompressionFilter.class, "close" ) );
      		}

	  		_closed = true;
      		// Closing the gzip stream writes the trailer and also closes the real response stream.
      		_zipStream.close(); 
      	}

		public void flush() throws IOException 
		{ 
			checkStreamInit ();
			if ( _closed )
	  		{
			    throw new IOException ( ResourceDictionary.getMessage( ALREADY_CLOSED, CompressionFilter.class, "flush" ) );
      	    }

      		_zipStream.flush(); 
		}

     	public void write ( int b ) throws IOException 
		{ 
			checkStreamInit ();
      		if ( _closed)
		  	{
			    throw new IOException ( ResourceDictionary.getMessage( ALREADY_CLOSED, CompressionFilter.class, "write to" ) );
      		}
			_zipStream.write ( b ); 
		};

      	public void write ( byte[] bytes ) throws IOException 
		{ 
			if ( _closed )
	  		{
			    throw new IOException ( ResourceDictionary.getMessage( ALREADY_CLOSED, CompressionFilter.class, "write to" ) );
      		}
			
      		write ( bytes, 0, bytes.length ); 
    	}

      	public void write ( byte[] bytes, int offset, int length ) throws IOException 
		{ 
			checkStreamInit ();
			if ( _closed )
	  		{
			    throw new IOException ( ResourceDictionary.getMessage( ALREADY_CLOSED, CompressionFilter.class, "write to" ) );
      		}
			
      		_zipStream.write ( bytes, offset, length ); 
		}

	}

    // This is our wrapper... it sets the stream & content encoding headers
    private static final class CompressedResponseWrapper
        extends HttpServletResponseWrapper
    {
      	private HttpServletResponse _realResponse 			= null;
      	private CompressedServletOutputStream _stream 		= null;
      	private PrintWriter _writer 						= null;
		private boolean _isResponseAlreadyCompressed		= false;

      	public CompressedResponseWrapper ( HttpServletResponse response )
		{
        	super ( response );
		  	_realResponse = response;
      	}

    	/**
    	 * The already-compressed check comes first, so once downstream code declares its own gzip
    	 * encoding, every later call returns the real stream. Repeated calls otherwise return the
    	 * same compressing stream.
    	 */
    	public synchronized ServletOutputStream getOutputStream () 
	 		throws IOException
     	{
			// If the response is already compressed, send uncompressed
			if ( _isResponseAlreadyCompressed )
			{
				return _realResponse.getOutputStream();
			}
		
			if ( _writer != null )
			{
         		throw new IllegalStateException ( WRITER_ALREADY_EXISTS );
			}

		  	if ( _stream == null )
		  	{
			  // Calling super.addHeader bypasses this class's override, so the filter's own header
			  // does not set _isResponseAlreadyCompressed.
			  super.addHeader( ENCODING_HEADER, GZIP_HEADER_VALUE );
       		  _stream = new CompressedServletOutputStream ( _realResponse );    
          	}

      		return _stream;
    	}
    
      	public synchronized PrintWriter getWriter () 
	 		throws IOException
      	{
			// If the response is already compressed, send uncompressed
			if ( _isResponseAlreadyCompressed )
			{
				return _realResponse.getWriter();
			}

			if ( _writer != null )
			{
		  		return _writer;
			}
			
			// The writer also sets _stream. The _writer check above therefore has to come first,
			// so that repeated getWriter calls return the existing writer instead of throwing.
			if ( _stream != null )
			{
		  		throw new IllegalStateException ( STREAM_ALREADY_EXISTS );
			}

			if ( _writer == null )
			{
		  		super.addHeader( ENCODING_HEADER, GZIP_HEADER_VALUE );
       	  		_stream = new CompressedServletOutputStream ( _realResponse );
		  		// Characters are always encoded as UTF-8, whatever character encoding the response
		  		// declares.
		  		_writer = new PrintWriter ( new OutputStreamWriter ( _stream, "UTF-8" ) );
			}

			return _writer;
		}
      
      	public void flushBuffer () 
			throws IOException
      	{ 
			// the writer's characters first; no stream yet: the real response's buffer
			if ( _writer != null )
			{
				// The writer is flushed first so its buffered characters reach the gzip stream
				// before that stream is flushed.
				_writer.flush();
			}
			if ( _stream == null )
			{
				super.flushBuffer();
				return;
			}
			_stream.flush(); 
		}

		// Disable setting of content length, since it can change due to compression
		public void setContentLength ( int length ) {}

		public void setHeader ( String name, String value ) 
		{
			// Both name and value are compared case-insensitively, and the value must be exactly
			// gzip. For example, "content-encoding: GZIP" sets the flag, but "x-gzip" does not.
			if ( ENCODING_HEADER.equalsIgnoreCase ( name ) && GZIP_HEADER_VALUE.equalsIgnoreCase( value ) )
			{
				// User has signalled that response is already gzipped
				if ( s_log.isDebug () )
				{
					s_log.debug ( MSG_COMPRESSION_ALREADY_APPLIED );
				}
				// The flag is never cleared, and it only changes getOutputStream and getWriter
				// calls made after this point. A compressing stream that was already handed out
				// keeps compressing.
				_isResponseAlreadyCompressed = true;
			}

			if ( s_log.isDebug () )
			{
				s_log.debug ( ResourceDictionary.getMessage( "settingResponseHeader", CompressionFilter.class, new String[]{ "Setting", name, value } ) );
			}
			
			super.setHeader ( name, value );
		}

		public void addHeader ( String name, String value ) 
		{
			if ( ENCODING_HEADER.equalsIgnoreCase ( name ) && GZIP_HEADER_VALUE.equalsIgnoreCase( value ) )
			{
				// User has signalled that response is already gzipped
				if ( s_log.isDebug () )
				{
					s_log.debug ( MSG_COMPRESSION_ALREADY_APPLIED );
				}
				
				_isResponseAlreadyCompressed = true;
			}

			if ( s_log.isDebug () )
			{
				s_log.debug ( ResourceDictionary.getMessage( "settingResponseHeader", CompressionFilter.class, new String[]{ "Adding", name, value } ) );
			}
			
			super.addHeader ( name, value );
		}

		/**
		 * @throws IOException if an exception has been thrown from an underlying stream.
		 */
		public void finish () throws IOException
		{
			// If nothing was ever obtained, or output went straight to the real response, _stream
			// is null and there is nothing to finish.
			if ( _stream == null || _stream.isClosed() )
			{
				return;
			}

		  	if ( _writer != null )
		  	{
             	// Closing the writer flushes its encoded characters into _stream and then closes
             	// it, so the gzip trailer is written either way.
             	_writer.close();
          	}
		  	else if ( _stream != null )
		  	{
             	_stream.close();
          	}
		}
   	} // end class CompressedResponseWrapper
	
} // end class CompressionFilter
