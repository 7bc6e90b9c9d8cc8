package com.obnonor.test;

import com.obnonor.server.protocol.util.ClientCommunicator;
import com.obnonor.server.protocol.util.ClientServerProtocolService;
import com.obnonor.server.services.ServiceManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * A client of the protocol servlet: posts a multipart request (part 1 the 
 * protocol, part 2 for the application) to /Nexel/..., keeps the session 
 * cookie, and splits the multipart reply into its part bodies.
 */
public class ProtocolClient
{
	public static final String CSP = "xmlns:csp=\"http://obnonor.com/protocol\"";
	public static final String RMSG = "xmlns:rmsg=\"http://obnonor.com/reliableMessaging\"";

	public String _sessionId = null;
	private String _cookie = null;
	private String _sessionIdHeader = null;
	public int _status = 0;

	/**
	 * More headers of the application's part, each ending with CRLF.
	 */
	public String _applicationHeaders = "";

	/**
	 * Sends the session id in the X-NXSESSIONID header instead of the cookie.
	 */
	public ProtocolClient useSessionIdHeader( String sessionId )
	{
		_cookie = null;
		_sessionIdHeader = sessionId;
		return this;
	}

	/**
	 * Opens a session; returns its id.
	 */
	public String start() throws Exception
	{
		_sessionId = sessionId( (String) send( "" ).get( 1 ) );
		return _sessionId;
	}

	/**
	 * The session's communicator on the server.
	 */
	public ClientCommunicator communicator()
	{
		return ( (ClientServerProtocolService) ServiceManager.getServiceByInterface( ClientServerProtocolService.class ) ).getClientCommunicator( _sessionId );
	}

	/**
	 * Posts a protocol holding the commands; returns the reply's part bodies.
	 */
	public List send( String commands ) throws Exception
	{
		return post( "<protocol><csp:command-list " + CSP + " " + RMSG + ">" + commands + "</csp:command-list></protocol>", "" );
	}

	public List post( String protocol, String applicationPart ) throws Exception
	{
		HttpURLConnection c = connect( protocol, applicationPart );
		String setCookie = c.getHeaderField( "Set-Cookie" );
		if ( setCookie != null && _sessionIdHeader == null )
		{
			_cookie = setCookie.substring( 0, setCookie.indexOf( ';' ) );
		}
		return parts( c.getContentType(), new String( ObnonorTestServer.read( c ), "UTF-8" ) );
	}

	/**
	 * Posts the request; the reply is left to read.
	 */
	public HttpURLConnection connect( String protocol, String applicationPart ) throws Exception
	{
		HttpURLConnection c = ObnonorTestServer.open( "POST", "/Nexel/Protocol" );
		c.setReadTimeout( 20000 );
		c.setDoOutput( true );
		c.setRequestProperty( "Content-Type", "multipart/mixed; boundary=BOUNDARY" );
		if ( _cookie != null ) c.setRequestProperty( "Cookie", _cookie );
		if ( _sessionIdHeader != null ) c.setRequestProperty( "X-NXSESSIONID", _sessionIdHeader );
		byte[] p1 = protocol.getBytes( "UTF-8" );
		byte[] p2 = applicationPart.getBytes( "UTF-8" );
		OutputStream out = c.getOutputStream();
		out.write( ( "--BOUNDARY\r\nContent-Length: " + p1.length + "\r\n\r\n" ).getBytes( "UTF-8" ) );
		out.write( p1 );
		out.write( ( "\r\n--BOUNDARY\r\nContent-Type: text/plain\r\n" + _applicationHeaders + "Content-Length: " + p2.length + "\r\n\r\n" ).getBytes( "UTF-8" ) );
		out.write( p2 );
		out.write( "\r\n--BOUNDARY--\r\n".getBytes( "UTF-8" ) );
		out.close();
		_status = c.getResponseCode();
		return c;
	}

	/**
	 * Splits a multipart reply into the bodies of its parts.
	 */
	public static List parts( String contentType, String reply )
	{
		List parts = new ArrayList();
		if ( contentType == null || contentType.indexOf( "boundary=" ) == -1 )
		{
			return parts;
		}
		String boundary = contentType.substring( contentType.indexOf( "boundary=" ) + 9 );
		boundary = "\r\n--" + boundary.substring( 0, boundary.indexOf( ';' ) == -1 ? boundary.length() : boundary.indexOf( ';' ) ).trim();
		String[] chunks = reply.split( java.util.regex.Pattern.quote( boundary ), -1 );
		for ( int i = 1; i < chunks.length && !chunks[ i ].startsWith( "--" ); i++ )
		{
			parts.add( chunks[ i ].substring( chunks[ i ].indexOf( "\r\n\r\n" ) + 4 ) );
		}
		return parts;
	}

	/**
	 * The session id of a protocol reply.
	 */
	public static String sessionId( String protocol )
	{
		int i = protocol.indexOf( "sessionId=\"" ) + 11;
		return protocol.substring( i, protocol.indexOf( '"', i ) );
	}
}
