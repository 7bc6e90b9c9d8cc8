package com.obnonor.server.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obnonor.test.ObnonorTestServer;

import java.net.HttpURLConnection;

import org.junit.Test;

public class RedirectionTest
{
	private static final String PAGE = "/Obnonor/jsp/redirection.jsp";

	@Test
	public void browserIsSentIntoTheClientsSession() throws Exception
	{
		ObnonorTestServer.start();
		// the session id in the URL, not nexweb-param-sid: the browser gets it as a cookie
		HttpURLConnection c = ObnonorTestServer.open( "GET", PAGE + ";jsessionid=abc?nexweb-param-user-url=/app/page&nexweb-param-sid=xyz&p=1" );
		assertEquals( 302, c.getResponseCode() );
		assertEquals( ObnonorTestServer.url( "/app/page?p=1" ), c.getHeaderField( "Location" ) );
		assertEquals( "JSESSIONID=abc; Path=/", c.getHeaderField( "Set-Cookie" ) );
	}

	@Test
	public void sessionCookieIsSetOnlyWhenItCarriesAnotherId() throws Exception
	{
		ObnonorTestServer.start();
		HttpURLConnection c = ObnonorTestServer.open( "GET", PAGE + "?nexweb-param-user-url=/app/page&nexweb-param-sid=abc" );
		c.setRequestProperty( "Cookie", "JSESSIONID=old" );
		assertEquals( 302, c.getResponseCode() );
		assertEquals( ObnonorTestServer.url( "/app/page" ), c.getHeaderField( "Location" ) );
		assertEquals( "JSESSIONID=abc; Path=/", c.getHeaderField( "Set-Cookie" ) );

		c = ObnonorTestServer.open( "GET", PAGE + "?nexweb-param-user-url=/app/page&nexweb-param-sid=abc" );
		c.setRequestProperty( "Cookie", "JSESSIONID=abc" );
		assertEquals( 302, c.getResponseCode() );
		assertNull( c.getHeaderField( "Set-Cookie" ) );
	}
}
