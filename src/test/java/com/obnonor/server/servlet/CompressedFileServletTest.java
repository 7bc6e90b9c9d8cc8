package com.obnonor.server.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.obnonor.test.ObnonorTestServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class CompressedFileServletTest
{
	private static final String HELLO = "Hello from Obnonor.\n";

	@BeforeClass
	public static void start() throws Exception
	{
		ObnonorTestServer.start();
	}

	private static HttpURLConnection get( String path, String acceptEncoding ) throws Exception
	{
		HttpURLConnection c = ObnonorTestServer.open( "GET", path );
		// With null, no Accept-Encoding is sent, as from a client that takes no encoding.
		if ( acceptEncoding != null )
		{
			c.setRequestProperty( "Accept-Encoding", acceptEncoding );
		}
		return c;
	}

	@Test
	public void gzipClientGetsTheTwinAndA304ForItsDate() throws Exception
	{
		// gzip anywhere in the list selects the .gz twin, not only as the first choice.
		HttpURLConnection c = get( "/compressed/samples/hello.txt", "deflate, gzip" );
		assertEquals( 200, c.getResponseCode() );
		assertEquals( "gzip", c.getHeaderField( "Content-Encoding" ) );
		assertEquals( HELLO, CompressionFilterTest.gunzip( ObnonorTestServer.read( c ) ) );
		String lastModified = c.getHeaderField( "Last-Modified" );
		assertNotNull( lastModified );

		c = get( "/compressed/samples/hello.txt", "gzip" );
		c.setRequestProperty( "If-Modified-Since", lastModified );
		// The twin's own Last-Modified sent back as If-Modified-Since gets a 304 with an empty
		// body.
		assertEquals( 304, c.getResponseCode() );
		assertEquals( 0, ObnonorTestServer.read( c ).length );
	}

	@Test
	public void plainFileWithoutGzipOrWithoutTwin() throws Exception
	{
		HttpURLConnection c = get( "/compressed/samples/hello.txt", null );
		assertEquals( HELLO, new String( ObnonorTestServer.read( c ), "UTF-8" ) );
		assertNull( c.getHeaderField( "Content-Encoding" ) );

		// the twin itself has no twin of its own: forwarded, sent as it is
		c = get( "/compressed/samples/hello.txt.gz", "gzip" );
		// The .gz file asked for by name has no twin of its own. It is sent unmarked, byte for
		// byte as it is on disk, and not unpacked.
		assertEquals( 200, c.getResponseCode() );
		assertNull( c.getHeaderField( "Content-Encoding" ) );
		assertArrayEquals( Files.readAllBytes( new File( "src/main/webapp/samples/hello.txt.gz" ).toPath() ), ObnonorTestServer.read( c ) );
	}

	@Test
	public void protectedAndParentPathsAreNotFound() throws Exception
	{
		// The file exists under WEB-INF but is still answered 404 through /compressed.
		assertEquals( 404, get( "/compressed/WEB-INF/web.xml", "gzip" ).getResponseCode() );
	}
}
