package com.obnonor.server.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obnonor.messaging.MessageListener;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.ServerSession;
import com.obnonor.test.ObnonorTestServer;
import com.obnonor.test.ProtocolClient;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.xpath.XPathFactory;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessagingServiceTest
{
	private static MessagingService s_messaging = null;

	@BeforeClass
	public static void start() throws Exception
	{
		ObnonorTestServer.start();
		s_messaging = (MessagingService) ServiceManager.getServiceByInterface( MessagingService.class );
	}

	private static String protocol( ProtocolClient client, String commands ) throws Exception
	{
		// The second element of what send returns is taken as the reply text.
		return (String) client.send( commands ).get( 1 );
	}

	private static ServerSession session( ProtocolClient client )
	{
		// Finds the server-side session of the client, so its subscriptions can be checked
		// directly.
		return ServiceManager.getSessionManager().findById( client._sessionId );
	}

	@Test
	public void publishReachesSubscribedClientsOnly() throws Exception
	{
		ProtocolClient subscriber = new ProtocolClient();
		ProtocolClient other = new ProtocolClient();
		subscriber.start();
		other.start();
		protocol( subscriber, "<csp:subscribe topic=\"quotes\"/>" );
		assertTrue( s_messaging.isClientSubscribed( session( subscriber ), "quotes" ) );
		assertFalse( s_messaging.isClientSubscribed( session( other ), "quotes" ) );

		s_messaging.publish( "quotes", "up 3%" );
		s_messaging.publish( "quotes", ParserFactory.getParser().parseXml( "<quote symbol=\"X\"/>" ).getRootElement() );
		// An empty command list polls for the messages queued for the client.
		String reply = protocol( subscriber, "" );
		assertTrue( reply, reply.indexOf( "<csp:message topic=\"quotes\" encoding=\"UTF8\"><![CDATA[up 3%]]></csp:message>" ) != -1 );
		// An element is sent serialised inside CDATA, marked with the XMLELEMENT encoding.
		assertTrue( reply, reply.indexOf( "<csp:message topic=\"quotes\" encoding=\"XMLELEMENT\"><![CDATA[<quote symbol=\"X\"/>]]>" ) != -1 );
		assertEquals( -1, protocol( other, "" ).indexOf( "csp:message" ) );

		protocol( subscriber, "<csp:unsubscribe topic=\"quotes\"/>" );
		s_messaging.publish( "quotes", "down" );
		assertEquals( -1, protocol( subscriber, "" ).indexOf( "down" ) );
	}

	@Test
	public void textWithTheCdataEndArrivesIntact() throws Exception
	{
		ProtocolClient client = new ProtocolClient();
		client.start();
		protocol( client, "<csp:subscribe topic=\"code\"/>" );
		// The text contains "]]>", which would end a CDATA section early; parsing the reply must
		// give it back unchanged.
		s_messaging.publish( "code", "if (a[b[0]]>1) x();" );
		Document reply = ParserFactory.getParser().parseXml( protocol( client, "" ) );
		assertEquals( "if (a[b[0]]>1) x();", XPathFactory.createXPath( "/protocol/command-list/message" ).evaluateAsString( reply ) );
	}

	@Test
	public void listenersReceiveWhatClientsPublish() throws Exception
	{
		final Vector received = new Vector();
		MessageListener listener = new MessageListener()
		{
			public void onMessage( String topic, Object message )
			{
				received.addElement( message );
			}
		};
		s_messaging.subscribe( "chat", listener );
		ProtocolClient client = new ProtocolClient();
		client.start();
		protocol( client, "<csp:message topic=\"chat\" encoding=\"UTF8\"><![CDATA[hi]]></csp:message>"
						  + "<csp:message topic=\"chat\" encoding=\"XMLELEMENT\"><![CDATA[<b>x</b>]]></csp:message>" );
		// UTF8 messages reach listeners as Strings and XMLELEMENT messages as Elements.
		assertEquals( "hi", received.elementAt( 0 ) );
		assertEquals( "x", ( (Element) received.elementAt( 1 ) ).getFirstTextChild() );
		s_messaging.unsubscribe( "chat", listener );
		s_messaging.publish( "chat", "after" );
		// After unsubscribing, the publish does not reach the listener, so the count stays at two.
		assertEquals( 2, received.size() );
	}

	@Test
	public void sendReachesOneSessionAndFailsForAnEndedOne() throws Exception
	{
		ProtocolClient client = new ProtocolClient();
		client.start();
		ServerSession session = session( client );
		s_messaging.send( session, "direct", "only you" );
		s_messaging.sendAsynchronously( session, "direct", new byte[] { 1, 2, 3 } );
		// The asynchronous send is delivered later, so the test waits before polling.
		Thread.sleep( 500 );
		String reply = protocol( client, "" );
		assertTrue( reply, reply.indexOf( "<![CDATA[only you]]>" ) != -1 );
		// The bytes 1, 2, 3 arrive Base64-encoded as "AQID".
		assertTrue( reply, reply.indexOf( "encoding=\"BASE64\"><![CDATA[AQID]]>" ) != -1 );

		protocol( client, "<csp:invalidate-session/>" );
		try
		{
			// Sending to a session that has been invalidated must throw MessageDispatchException.
			s_messaging.send( session, "direct", "gone" );
			fail( "sent to an ended session" );
		}
		catch ( MessageDispatchException expected )
		{
		}
	}
}
