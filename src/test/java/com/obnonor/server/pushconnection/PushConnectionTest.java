package com.obnonor.server.pushconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.InvalidSessionException;
import com.obnonor.test.ObnonorTestServer;
import com.obnonor.test.ProtocolClient;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class PushConnectionTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ObnonorTestServer.start();
	}

	/**
	 * Reads the stream until the text was read; returns all that was read.
	 */
	private static String readUntil( InputStream in, String text ) throws Exception
	{
		// The stream is read a byte at a time and each byte is taken as one char. That only works
		// for the ASCII markers searched here. If the stream ends before the text, the test fails
		// and shows what was read so far.
		StringBuffer read = new StringBuffer();
		while ( read.indexOf( text ) == -1 )
		{
			int b = in.read();
			if ( b == -1 )
			{
				fail( "ended before " + text + ": " + read );
			}
			read.append( (char) b );
		}
		return read.toString();
	}

	private static InputStream openPushConnection( ProtocolClient client ) throws Exception
	{
		// The push connection is opened by a command of its own on a separate request. Its echo on
		// that request's stream shows the connection has been set up, so the caller reads up to it
		// before using the stream.
		InputStream in = client.connect( "<protocol><csp:command-list " + ProtocolClient.CSP + "><csp:open-push-connection/></csp:command-list></protocol>", "" ).getInputStream();
		readUntil( in, "<csp:open-push-connection/>" );
		return in;
	}

	@Test
	public void pushConnectionCarriesNewProtocolsUntilClosed() throws Exception
	{
		ProtocolClient client = new ProtocolClient();
		String id = client.start();
		PushConnectionManager manager = ServiceManager.getPushConnectionManager();
		// A live session with no push connection gives null. An unknown id throws
		// InvalidSessionException instead, as the end of this test checks.
		assertNull( manager.findById( id ) );
		InputStream push = openPushConnection( client );
		assertTrue( manager.findById( id ).isOpen() );

		client.communicator().publishMessage( "news", "pushed" );
		readUntil( push, "<![CDATA[pushed]]>" );
		// Two protocols have been written on the push stream by now: the one answering the open
		// command and the one carrying the published message.
		assertEquals( 2, manager.findById( id ).getConnectionStatistics().getProtocolsWritten() );

		// the session's other requests get the empty protocol
		assertEquals( "<protocol sessionId=\"" + id + "\" />", client.send( "" ).get( 1 ) );

		client.send( "<csp:close-push-connection/>" );
		String end = new String( ObnonorTestServer.readFully( push ), "UTF-8" );
		// The trailing "--" is the closing multipart boundary, so the server finished the stream
		// rather than dropping it.
		assertTrue( end, end.indexOf( "<csp:close-push-connection/>" ) != -1 && end.endsWith( "--" ) );
		assertNull( manager.findById( id ) );
		try
		{
			manager.findById( "no-such-session" );
			fail();
		}
		catch ( InvalidSessionException expected )
		{
		}
	}

	@Test
	public void pushConnectionEndsWithItsSession() throws Exception
	{
		ProtocolClient client = new ProtocolClient();
		String id = client.start();
		InputStream push = openPushConnection( client );
		client.send( "<csp:invalidate-session/>" );
		String end = new String( ObnonorTestServer.readFully( push ), "UTF-8" );
		// Invalidating the session ends its push connection with a session-timeout. After that the
		// id names no session, so the lookup throws instead of returning null.
		assertTrue( end, end.indexOf( "<csp:session-timeout />" ) != -1 && end.endsWith( "--" ) );
		try
		{
			ServiceManager.getPushConnectionManager().findById( id );
			fail();
		}
		catch ( InvalidSessionException expected )
		{
		}
	}
}
