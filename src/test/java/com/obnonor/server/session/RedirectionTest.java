package com.obnonor.server.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.obnonor.test.ObnonorTestServer;
import com.obnonor.test.ProtocolClient;

import java.net.HttpURLConnection;

import org.junit.Test;

public class RedirectionTest
{
	private static final String PAGE = "/Obnonor/jsp/redirection.jsp";

	@Test
	public void browserIsSentIntoTheClientsSession() throws Exception
	{
		ObnonorTestServer.start();
		String a = new ProtocolClient().start();
		String b = new ProtocolClient().start();
		// the session id in the URL, not nexweb-param-sid: the browser gets it as a cookie
		HttpURLConnection c = ObnonorTestServer.open( "GET", PAGE + ";jsessionid=" + a + "?nexweb-param-user-url=/app/page&nexweb-param-sid=" + b + "&p=1&p=x%26y" );
		assertEquals( 302, c.getResponseCode() );
		// every value, encoded
		assertEquals( ObnonorTestServer.url( "/app/page?p=1&p=x%26y" ), c.getHeaderField( "Location" ) );
		// The cookie carries the id from the URL (a), not nexweb-param-sid (b).
		assertEquals( "JSESSIONID=" + a + "; Path=/", c.getHeaderField( "Set-Cookie" ) );

		// an id that names no session of the server is not handed on
		c = ObnonorTestServer.open( "GET", PAGE + ";jsessionid=abc?nexweb-param-user-url=/app/page&nexweb-param-sid=" + b );
		assertEquals( 302, c.getResponseCode() );
		assertNull( c.getHeaderField( "Set-Cookie" ) );
	}

	@Test
	public void sessionCookieIsSetOnlyWhenItCarriesAnotherId() throws Exception
	{
		ObnonorTestServer.start();
		String sid = new ProtocolClient().start();
		HttpURLConnection c = ObnonorTestServer.open( "GET", PAGE + "?nexweb-param-user-url=/app/page&nexweb-param-sid=" + sid );
		c.setRequestProperty( "Cookie", "JSESSIONID=old" );
		assertEquals( 302, c.getResponseCode() );
		assertEquals( ObnonorTestServer.url( "/app/page" ), c.getHeaderField( "Location" ) );
		// The cookie held another id, so it is replaced with sid.
		assertEquals( "JSESSIONID=" + sid + "; Path=/", c.getHeaderField( "Set-Cookie" ) );

		c = ObnonorTestServer.open( "GET", PAGE + "?nexweb-param-user-url=/app/page&nexweb-param-sid=" + sid );
		// The cookie already carries sid, so it is not set again.
		c.setRequestProperty( "Cookie", "JSESSIONID=" + sid );
		assertEquals( 302, c.getResponseCode() );
		// (the container may renew its own session cookie)
		assertFalse( String.valueOf( c.getHeaderFields().get( "Set-Cookie" ) ).contains( "JSESSIONID=" + sid + ";" ) );

		// xyz names no session, so no cookie is set even though the old one differs.
		c = ObnonorTestServer.open( "GET", PAGE + "?nexweb-param-user-url=/app/page&nexweb-param-sid=xyz" );
		c.setRequestProperty( "Cookie", "JSESSIONID=old" );
		assertEquals( 302, c.getResponseCode() );
		assertNull( c.getHeaderField( "Set-Cookie" ) );
	}

	@Test
	public void userUrlOnAnotherServerIsNotFollowed() throws Exception
	{
		ObnonorTestServer.start();
		String sid = new ProtocolClient().start();
		// A user URL on another host gets no redirect and no cookie: 200 with no Location.
		HttpURLConnection c = ObnonorTestServer.open( "GET", PAGE + "?nexweb-param-user-url=http://elsewhere.example/page&nexweb-param-sid=" + sid );
		c.setRequestProperty( "Cookie", "JSESSIONID=old" );
		assertEquals( 200, c.getResponseCode() );
		assertNull( c.getHeaderField( "Location" ) );
		assertNull( c.getHeaderField( "Set-Cookie" ) );

		// An absolute URL on this server's own host is followed like a relative one.
		c = ObnonorTestServer.open( "GET", PAGE + "?nexweb-param-user-url=" + ObnonorTestServer.url( "/app/page" ) + "&nexweb-param-sid=" + sid );
		c.setRequestProperty( "Cookie", "JSESSIONID=old" );
		assertEquals( 302, c.getResponseCode() );
		assertEquals( ObnonorTestServer.url( "/app/page" ), c.getHeaderField( "Location" ) );
	}
}
