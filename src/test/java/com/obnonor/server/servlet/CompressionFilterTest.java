package com.obnonor.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obnonor.test.ObnonorTestServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The filter over /run.obnonor as web.xml maps it; the rule for responses that 
 * are already gzipped runs over a small servlet of its own, since no filtered 
 * path of the webapp gzips by itself.
 */
public class CompressionFilterTest
{
	/**
	 * The non-ASCII character checks that the UTF-8 bytes survive the gzip round trip, not just
	 * ASCII text.
	 */
	private static final String TEXT = "<jnlp spec=\"1.0+\">caf\u00e9</jnlp>";
	private static Server s_server;
	private static int s_port;

	/** Writes TEXT through the writer, or pre-gzipped through the stream with ?gzipped. */
	public static class SampleServlet extends HttpServlet
	{
		protected void doGet( HttpServletRequest req, HttpServletResponse res ) throws IOException
		{
			res.setContentType( "text/plain; charset=UTF-8" );
			// Without ?gzipped the body goes through the writer, so the filter must compress
			// writer output.
			if ( req.getParameter( "gzipped" ) == null )
			{
				res.getWriter().print( TEXT );
				return;
			}
			// The header is set before the stream is used, so the filter can see the body is
			// already gzipped.
			res.setHeader( "Content-Encoding", "gzip" );
			GZIPOutputStream out = new GZIPOutputStream( res.getOutputStream() );
			out.write( TEXT.getBytes( "UTF-8" ) );
			// finish writes the gzip trailer without closing the servlet's stream.
			out.finish();
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		s_server = new Server();
		ServerConnector connector = new ServerConnector( s_server );
		// Loopback only. With no port set, Jetty binds a free one, which can only be read once
		// start has returned.
		connector.setHost( "127.0.0.1" );
		s_server.addConnector( connector );
		ServletContextHandler context = new ServletContextHandler();
		// The filter is applied to plain requests only, not forwards or includes.
		context.addFilter( CompressionFilter.class, "/*", EnumSet.of( DispatcherType.REQUEST ) );
		context.addServlet( SampleServlet.class, "/*" );
		s_server.setHandler( context );
		s_server.start();
		s_port = connector.getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		s_server.stop();
	}

	/**
	 * Shared with CompressedFileServletTest; the inflated bytes are decoded as UTF-8.
	 */
	public static String gunzip( byte[] data ) throws Exception
	{
		return new String( ObnonorTestServer.readFully( new GZIPInputStream( new ByteArrayInputStream( data ) ) ), "UTF-8" );
	}

	private static HttpURLConnection get( String path, boolean gzip ) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL( "http://127.0.0.1:" + s_port + path ).openConnection();
		if ( gzip )
		{
			c.setRequestProperty( "Accept-Encoding", "gzip, deflate" );
		}
		return c;
	}

	@Test
	public void gzipClientGetsAResponseThatInflatesToThePlainOne() throws Exception
	{
		// This case uses the full test server and its web.xml mapping, not the small server above.
		ObnonorTestServer.start();
		HttpURLConnection c = ObnonorTestServer.open( "GET", "/run.obnonor" );
		c.setRequestProperty( "Accept-Encoding", "gzip, deflate" );
		assertEquals( "gzip", c.getHeaderField( "Content-Encoding" ) );
		String inflated = gunzip( ObnonorTestServer.read( c ) );

		c = ObnonorTestServer.open( "GET", "/run.obnonor" );
		assertNull( c.getHeaderField( "Content-Encoding" ) );
		// The request without Accept-Encoding must give exactly what the gzipped one inflates to.
		assertEquals( new String( ObnonorTestServer.read( c ), "UTF-8" ), inflated );
	}

	@Test
	public void responseAlreadyGzippedIsNotCompressedTwice() throws Exception
	{
		// The servlet answers any path; "/launch" only passes the query. A body compressed twice
		// would not inflate to TEXT in one gunzip.
		HttpURLConnection c = get( "/launch?gzipped", true );
		assertEquals( "gzip", c.getHeaderField( "Content-Encoding" ) );
		assertEquals( TEXT, gunzip( ObnonorTestServer.read( c ) ) );
	}
}
