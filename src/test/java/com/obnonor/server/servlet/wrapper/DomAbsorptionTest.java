package com.obnonor.server.servlet.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.protocol.util.ParserListenerRegistry;
import com.obnonor.server.protocol.util.RequestResponseRegistry;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.xml.ServerDocumentRegistry;
import com.obnonor.test.ObnonorTestServer;
import com.obnonor.test.ProtocolClient;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentLocation;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.Parser;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.ParserListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Server-side DOM absorption, over HTTP: an application's parser listener 
 * sets absorption up on the response and writes part 2 of the request as part 1 
 * of the reply.
 */
public class DomAbsorptionTest
{
	/**
	 * The csp namespace is declared on the command list itself.
	 */
	private static final String PROTOCOL = "<protocol><csp:command-list xmlns:csp=\"http://obnonor.com/protocol\"/></protocol>";

	private static Document s_config = null;

	@BeforeClass
	public static void start() throws Exception
	{
		ObnonorTestServer.start();
		// each session gets its ui document; the reply waits for the parse (read when the splitter class is first used)
		s_config = ParserFactory.getParser().parseXml( "<server><session><server-ui-document-enabled>true</server-ui-document-enabled></session>"
			+ "<output-stream-wrapper waitForServerToCompleteProcessing=\"true\"/></server>" );
		// Added after the server has started, so it only affects what is read later, such as the
		// splitter's static flag.
		Configuration.addConfiguration( "obnonor.xml", s_config );
	}

	@AfterClass
	public static void stop()
	{
		// The document stays registered as configuration. Emptying it takes its settings away from
		// later test classes.
		s_config.getRootElement().getChildren().clear();
	}

	@Test
	public void pageReachesClientUnchangedAndRegistryAsDocument() throws Exception
	{
		ProtocolClient client = newSession( null );
		String session = client._sessionId;
		String page = "<page id=\"home\"><label>Hi &amp; bye</label><field/></page>";
		List reply = post( client, page, null );
		// Absorption leaves the output alone: part 0 is the page exactly as posted.
		assertEquals( page, reply.get( 0 ) );
		assertTrue( (String) reply.get( 1 ), ( (String) reply.get( 1 ) ).indexOf( session ) != -1 );
		Document doc = registry( session ).findDocument( "home" );
		// Elements without an id get one with the prefix "p": the label is the first, p0, and the
		// field would be p1.
		assertEquals( page, doc.toXmlWithoutAutoAssignedIds( false ) );
		assertEquals( "label", doc.getElementById( "p0" ).getLocalName() );
	}

	@Test
	public void xincludeIdIsReplacedByThePageContent() throws Exception
	{
		ProtocolClient client = newSession( null );
		String session = client._sessionId;
		// The "ui" document exists because server-ui-document-enabled is set.
		Document ui = registry( session ).findDocument( "ui" );
		Element slot = ui.createElement( "slot" );
		slot.setAttribute( "id", "main" );
		ui.getRootElement().appendChild( slot );
		ui.getRootElement().appendChild( ui.createElement( "footer" ) );
		String page = "<a/>text<b id=\"x\"/>";
		assertEquals( page, post( client, page, "main" ).get( 0 ) );
		// The slot with id main is replaced in place by all of the page's nodes, text included,
		// ahead of the footer. The root keeps its id.
		assertEquals( "<ui id=\"nx:ui-root\"><a/>text<b id=\"x\"/><footer/></ui>", ui.toXmlWithoutAutoAssignedIds( false ) );
		// The xincluded page is not registered as a document of its own; "ui" stays the only one.
		assertEquals( 1, registry( session ).getDocumentNames( DocumentLocation.CLIENT_AND_SERVER_SHARED ).length );
	}

	@Test
	public void pageThatIsNotXmlIsDeliveredAndLoggedNotAbsorbed() throws Exception
	{
		ProtocolClient client = newSession( null );
		String session = client._sessionId;
		// An unclosed b is not well-formed XML. It still reaches the client, and the failure goes
		// to System.err.
		String page = "Hello <b>world";
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr( new PrintStream( log, true ) );
		List reply;
		try
		{
			reply = post( client, page, null );
		}
		finally
		{
			// Restored in finally so a failing post cannot leave System.err redirected for later
			// tests.
			System.setErr( err );
		}
		assertEquals( page, reply.get( 0 ) );
		assertTrue( log.toString(), log.toString().indexOf( "[ServerXmlAbsorber]" ) != -1 );
		assertEquals( 1, registry( session ).getDocumentNames( DocumentLocation.CLIENT_AND_SERVER_SHARED ).length );
	}

	@Test
	public void replyWaitsForTheParse() throws Exception
	{
		// The flag is static and read when the class is first used. It is false if that happened
		// before this class added its configuration.
		assertTrue( "read before this class set it", XmlAbsorptionOutputStreamSplitter.WAIT_FOR_SERVER_TO_COMPLETE_PROCESSING );
		// Registration is delayed by 500 ms. The document can only be found right after the post
		// if the reply waited for the parse.
		ServerDocumentRegistry slow = new ServerDocumentRegistry( "slow" )
		{
			public boolean areServerDocumentsPresent()
			{
				return true;
			}

			public void registerDocument( String name, Document document, int location )
			{
				try
				{
					Thread.sleep( 500 );
				}
				catch ( InterruptedException e )
				{
				}
				super.registerDocument( name, document, location );
			}
		};
		post( newSession( slow ), "<page id=\"late\"/>", null );
		assertNotNull( slow.findDocument( "late" ) );
	}

	/**
	 * These piped streams come from this package, not from java.io. The 10 s limit fails the test
	 * if the read hangs instead of timing out.
	 */
	@Test( timeout = 10000 )
	public void pipeReadEndsAtItsTimeoutWhenTheWriterStalls() throws Exception
	{
		PipedOutputStream out = new PipedOutputStream();
		PipedInputStream in = new PipedInputStream( out, 200 );
		out.write( 'a' );
		byte[] b = new byte[ 4 ];
		// what came is handed over, then the read ends
		assertEquals( 1, in.read( b ) );
		try
		{
			// Nothing more is written and the writer is never closed, so this read has to end by
			// throwing.
			in.read( b );
			fail();
		}
		catch ( InterruptedIOException e )
		{
		}
	}

	private static DocumentRegistry registry( String sessionId )
	{
		return ServiceManager.getSessionManager().findById( sessionId ).getDocumentRegistry();
	}

	/**
	 * Creates a session and registers the application's listener for it, absorbing into 
	 * registry (the session's own when null).
	 */
	private static ProtocolClient newSession( DocumentRegistry registry ) throws Exception
	{
		ProtocolClient client = new ProtocolClient();
		String id = client.start();
		// With null, pages are absorbed into the session's own registry.
		ParserListenerRegistry.addParserListener( id, new PageWriter( ( registry == null ) ? registry( id ) : registry ) );
		return client;
	}

	/**
	 * Posts the protocol and page; returns the bodies of the reply's parts.
	 */
	private static List post( ProtocolClient client, String page, String xincludeId ) throws Exception
	{
		// Assigned on every post, so a post without an xinclude id sends no header left over from
		// an earlier one.
		client._applicationHeaders = ( xincludeId == null ) ? "" : "X-Xinclude-Id: " + xincludeId + "\r\n";
		return client.post( PROTOCOL, page );
	}

	/**
	 * The application: writes part 2 of the request as part 1 of the reply, absorbed 
	 * into its registry, replacing the element of the X-Xinclude-Id part header if sent.
	 */
	private static class PageWriter implements ParserListener
	{
		private DocumentRegistry _registry;

		PageWriter( DocumentRegistry registry )
		{
			_registry = registry;
		}

		public void onElementParsed( Parser parser, Element element )
		{
			// Only the root element starts the writing. Without this, the body would be copied
			// once for every nested element parsed.
			if ( element.getParent() != null )
			{
				return;
			}
			ObnonorServletRequestWrapper request = RequestResponseRegistry.getInstance().getRequest( parser );
			ObnonorServletResponseWrapper response = RequestResponseRegistry.getInstance().getResponse( parser );
			try
			{
				String xincludeId = request.getHeader( "X-Xinclude-Id" );
				if ( xincludeId == null )
				{
					// "p" is the prefix for ids the absorber assigns.
					response.setUpDomAbsorption( _registry, "p", 5000 );
				}
				else
				{
					response.setUpXincludeDomAbsorption( _registry, "p", xincludeId, 5000 );
				}
				byte[] buf = new byte[ 1024 ];
				for ( int n; ( n = request.getInputStream().read( buf ) ) != -1; )
				{
					response.getOutputStream().write( buf, 0, n );
				}
			}
			catch ( IOException e )
			{
				// onElementParsed cannot throw IOException, so it is rethrown unchecked.
				throw new IllegalStateException( e );
			}
		}
	}
}
