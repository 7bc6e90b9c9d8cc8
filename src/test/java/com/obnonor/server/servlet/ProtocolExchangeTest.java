package com.obnonor.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnonor.server.protocol.util.ParserListenerRegistry;
import com.obnonor.server.protocol.util.RequestResponseRegistry;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.queues.QueueMonitoringService;
import com.obnonor.server.session.queues.UserMessageDropEvent;
import com.obnonor.xml.Element;
import com.obnonor.xml.Parser;
import com.obnonor.xml.ParserListener;
import com.obnonor.test.ObnonorTestServer;
import com.obnonor.test.ProtocolClient;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProtocolExchangeTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ObnonorTestServer.start();
	}

	@After
	public void restore()
	{
		// Several tests override the configuration; each test must start from the same one.
		ObnonorTestServer.restoreConfiguration();
	}

	private static String protocolOf( List parts )
	{
		// Part 0 of a reply is the application's, part 1 the protocol.
		return (String) parts.get( 1 );
	}

	@Test
	public void firstRequestCreatesSessionAndPingsAreAnswered() throws Exception
	{
		ProtocolClient client = new ProtocolClient();
		// A post with no session id creates the session, and the reply carries the new id.
		List parts = client.post( "<protocol/>", "application data" );
		assertEquals( 200, client._status );
		assertEquals( 2, parts.size() );
		String protocol = protocolOf( parts );
		assertTrue( protocol, protocol.startsWith( "<protocol sessionId=\"" ) );
		assertTrue( protocol, protocol.indexOf( "<csp:session-configuration nag=\"false\"><session-config>" ) != -1 );

		assertTrue( protocolOf( client.send( "<csp:ping id=\"p1\"/>" ) ).indexOf( "<csp:ping-reply id=\"p1\"/>" ) != -1 );

		// A second client holding only the id reaches the same session.
		ProtocolClient byHeader = new ProtocolClient().useSessionIdHeader( ProtocolClient.sessionId( protocol ) );
		assertTrue( protocolOf( byHeader.send( "<csp:ping id=\"p2\"/>" ) ).indexOf( "<csp:ping-reply id=\"p2\"/>" ) != -1 );
	}

	@Test
	public void unknownSessionTimesOutAndInvalidationGetsEmptyProtocol() throws Exception
	{
		ProtocolClient unknown = new ProtocolClient().useSessionIdHeader( "no-such-session" );
		// An unknown id is answered with a session-timeout inside a normal reply, not an error
		// status.
		assertTrue( protocolOf( unknown.send( "" ) ).indexOf( "<csp:session-timeout />" ) != -1 );

		ProtocolClient client = new ProtocolClient();
		String id = ProtocolClient.sessionId( protocolOf( client.send( "" ) ) );
		String empty = protocolOf( client.send( "<csp:invalidate-session/>" ) );
		// Invalidation is answered with the empty protocol, still carrying the id. After that the
		// id times out like an unknown one.
		assertTrue( empty, empty.startsWith( "<protocol sessionId=\"" + id ) && empty.endsWith( "\" />" ) );
		ProtocolClient again = new ProtocolClient().useSessionIdHeader( id );
		assertTrue( protocolOf( again.send( "" ) ).indexOf( "<csp:session-timeout />" ) != -1 );
	}

	@Test
	public void requestsThatAreNotMultipartFail() throws Exception
	{
		// A body that is not multipart fails with 500.
		HttpURLConnection c = ObnonorTestServer.open( "POST", "/Nexel/Protocol" );
		c.setDoOutput( true );
		c.setRequestProperty( "Content-Type", "text/xml" );
		OutputStream out = c.getOutputStream();
		out.write( "<protocol/>".getBytes() );
		out.close();
		assertEquals( 500, c.getResponseCode() );

		c = ObnonorTestServer.open( "POST", "/Nexel/Protocol" );
		c.setDoOutput( true );
		c.setRequestProperty( "Content-Type", "multipart/mixed; boundary=B" );
		out = c.getOutputStream();
		// Multipart with only the closing boundary, and so no parts, also fails.
		out.write( "--B--\r\n".getBytes() );
		out.close();
		assertEquals( 500, c.getResponseCode() );
	}

	@Test
	public void reliableMessagesAreNumberedKeptUntilAckedAndResentOnNak() throws Exception
	{
		ObnonorTestServer.overrideConfiguration( "<server><session><reliable-messaging-enabled>true</reliable-messaging-enabled></session></server>" );
		ProtocolClient client = new ProtocolClient();
		client.start();
		client.communicator().publishMessage( "news", "hello" );
		String reply = protocolOf( client.send( "" ) );
		// Server messages are numbered from 1 once reliable messaging is on.
		assertTrue( reply, reply.indexOf( "<rmsg:reliable-message-wrapper seqno=\"1\"" ) != -1 );
		assertTrue( reply, reply.indexOf( "<csp:message topic=\"news\" encoding=\"UTF8\"><![CDATA[hello]]>" ) != -1 );

		// a numbered client command is acked and carried out, and a gap before it is naked
		reply = protocolOf( client.send( "<rmsg:reliable-message-wrapper seqno=\"2\"><csp:command-list><csp:ping id=\"r\"/></csp:command-list></rmsg:reliable-message-wrapper>" ) );
		assertTrue( reply, reply.indexOf( "<rmsg:message-ack seqno=\"2\"" ) != -1 );
		// The client started at 2, so the missing 1 comes back as the interval 1..1.
		assertTrue( reply, reply.indexOf( "<rmsg:seqno-interval start=\"1\" end=\"1\" />" ) != -1 );
		assertTrue( reply, reply.indexOf( "<csp:ping-reply id=\"r\"/>" ) != -1 );
		// the same numbered command again is acked but not carried out twice
		reply = protocolOf( client.send( "<rmsg:reliable-message-wrapper seqno=\"2\"><csp:command-list><csp:ping id=\"r\"/></csp:command-list></rmsg:reliable-message-wrapper>" ) );
		// A repeated seqno is acked again, but its commands are skipped, so no second ping-reply
		// appears.
		assertTrue( reply, reply.indexOf( "<rmsg:message-ack seqno=\"2\"" ) != -1 && reply.indexOf( "ping-reply" ) == -1 );

		// message 1 is resent on a nak; once acked it is gone and a nak gets nak-failure
		reply = protocolOf( client.send( "<rmsg:message-nak seqno=\"1\"/>" ) );
		assertTrue( reply, reply.indexOf( "<![CDATA[hello]]>" ) != -1 );
		client.send( "<rmsg:message-ack seqno=\"1\"/>" );
		reply = protocolOf( client.send( "<rmsg:message-nak><rmsg:seqno-interval start=\"1\" end=\"1\"/></rmsg:message-nak>" ) );
		// Once acked, message 1 is no longer kept, so a nak for it can only fail.
		assertTrue( reply, reply.indexOf( "<rmsg:nak-failure seqno=\"1\"" ) != -1 );
	}

	@Test
	public void applicationPartIsTheRequestBodyWithItsOwnHeaders() throws Exception
	{
		ProtocolClient client = new ProtocolClient();
		String id = client.start();
		// A final array lets the anonymous listener hand values back; the server runs in this JVM.
		final String[] seen = new String[ 2 ];
		ParserListenerRegistry.addParserListener( id, new ParserListener()
		{
			public void onElementParsed( Parser parser, Element element )
			{
				try
				{
					HttpServletRequest request = RequestResponseRegistry.getInstance().getRequest( parser );
					seen[ 0 ] = request.getContentType();
					seen[ 1 ] = new String( ObnonorTestServer.readFully( request.getInputStream() ), "UTF-8" );
				}
				catch ( Exception e )
				{
					throw new IllegalStateException( e );
				}
			}
		} );
		client.post( "<protocol/>", "application data" );
		assertEquals( "text/plain", seen[ 0 ] );
		// The request the listener sees is the application part alone, with that part's own
		// content type.
		assertEquals( "application data", seen[ 1 ] );
	}

	@Test
	public void fullQueuesDropAsConfiguredAndTellTheMonitoringService() throws Exception
	{
		ObnonorTestServer.overrideConfiguration( "<server><protocol-queues><messaging-queue size=\"2\" whenFullDrop=\"oldest\"/></protocol-queues></server>" );
		ProtocolClient client = new ProtocolClient();
		String id = client.start();
		// Queue of 2 dropping the oldest: of m1 to m4, m1 and m2 are dropped, so 2 drops, and the
		// last one is m2.
		for ( int i = 1; i <= 4; i++ )
		{
			client.communicator().publishMessage( "t", "m" + i );
		}
		String reply = protocolOf( client.send( "" ) );
		assertTrue( reply, reply.indexOf( "[m1]" ) == -1 && reply.indexOf( "[m2]" ) == -1 && reply.indexOf( "[m3]" ) != -1 && reply.indexOf( "[m4]" ) != -1 );
		QueueMonitoringService monitor = ServiceManager.getQueueMonitoringService();
		assertEquals( 2, monitor.getNumberDropped( id ) );
		UserMessageDropEvent event = (UserMessageDropEvent) monitor.getLastDropEvent( id );
		assertTrue( event.isOldest() );
		assertEquals( "m2", event.getString() );

		// Queue of 1 dropping the newest: "second" is dropped and "first" is delivered.
		ObnonorTestServer.overrideConfiguration( "<server><protocol-queues><messaging-queue size=\"1\" whenFullDrop=\"newest\"/></protocol-queues></server>" );
		client = new ProtocolClient();
		id = client.start();
		client.communicator().publishMessage( "t", "first" );
		client.communicator().publishMessage( "t", "second" );
		reply = protocolOf( client.send( "" ) );
		assertTrue( reply, reply.indexOf( "first" ) != -1 && reply.indexOf( "second" ) == -1 );
		assertTrue( monitor.getLastDropEvent( id ).isNewest() );
	}

	@Test
	public void droppedSerializableMessagesAreReadBackAsPlainValuesOnly() throws Exception
	{
		// Queue of 1 dropping the oldest, so each publish drops the one before it.
		ObnonorTestServer.overrideConfiguration( "<server><protocol-queues><messaging-queue size=\"1\" whenFullDrop=\"oldest\"/></protocol-queues></server>" );
		ProtocolClient client = new ProtocolClient();
		String id = client.start();
		QueueMonitoringService monitor = ServiceManager.getQueueMonitoringService();
		Vector values = new Vector();
		values.addElement( "a" );
		values.addElement( new Integer( 2 ) );
		values.addElement( new byte[] { 3 } );
		client.communicator().publishMessage( "t", values );
		// This drops the Vector: String, Integer and byte[] come back as values.
		client.communicator().publishMessage( "t", new File( "notes.txt" ) );
		Vector read = (Vector) ( (UserMessageDropEvent) monitor.getLastDropEvent( id ) ).getSerializable();
		assertEquals( "a", read.elementAt( 0 ) );
		assertEquals( new Integer( 2 ), read.elementAt( 1 ) );
		assertEquals( 3, ( (byte[]) read.elementAt( 2 ) )[ 0 ] );
		// This drops the File, which is not read back, so its drop event gives null.
		client.communicator().publishMessage( "t", "last" );
		assertNull( ( (UserMessageDropEvent) monitor.getLastDropEvent( id ) ).getSerializable() );
	}
}
