package com.obnonor.server.jnlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnonor.test.ObnonorTestServer;

import java.net.HttpURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

public class JnlpServletTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ObnonorTestServer.start();
	}

	@Test
	public void jnlpHoldsTheArchivesTheArgumentsAndTheCookie() throws Exception
	{
		HttpURLConnection c = ObnonorTestServer.open( "GET", "/jnlp" );
		// The cookie has to be set before getResponseCode, which sends the request.
		c.setRequestProperty( "Cookie", "a=b" );
		assertEquals( 200, c.getResponseCode() );
		assertTrue( c.getContentType().startsWith( "application/x-java-jnlp-file" ) );
		String jnlp = new String( ObnonorTestServer.read( c ), "UTF-8" );
		String base = ObnonorTestServer.url( "/" );
		assertTrue( jnlp, jnlp.startsWith( "<?xml" ) );
		assertTrue( jnlp, jnlp.indexOf( "codebase=\"" + base + "\"" ) != -1 );
		assertTrue( jnlp, jnlp.indexOf( "<jar href=\"" + base + "ClientClassLoader/ObnonorBrowserAPI.jar\"/>" ) != -1 );
		// the applet's own archives and the UI-test archives are left out
		assertTrue( jnlp, jnlp.indexOf( "ObnonorClient.jar" ) == -1 && jnlp.indexOf( "detect.jar" ) == -1 && jnlp.indexOf( "UITesting" ) == -1 );
		assertTrue( jnlp, jnlp.indexOf( "main-class=\"com.obnonor.client.standalone.StandaloneClient\"" ) != -1 );
		// The -server argument is the base URL without its trailing slash, and -appcontext is
		// empty.
		assertTrue( jnlp, jnlp.indexOf( "<argument>-server</argument><argument>" + base.substring( 0, base.length() - 1 ) + "</argument><argument>-appcontext</argument><argument></argument>" ) != -1 );
		assertTrue( jnlp, jnlp.indexOf( "<argument>-initialPage</argument><argument>index.xml</argument>" ) != -1 );
		// "a=b", URL-encoded then Base64-encoded
		assertTrue( jnlp, jnlp.indexOf( "<argument>-cookie</argument><argument>OBNONOR_ENCODE=YSUzRGI=</argument>" ) != -1 );

		// This request carries no cookie, so no -cookie argument is written.
		c = ObnonorTestServer.open( "GET", "/jnlp" );
		jnlp = new String( ObnonorTestServer.read( c ), "UTF-8" );
		assertTrue( jnlp, jnlp.indexOf( "<argument>-cookie</argument>" ) == -1 );
	}

	@Test
	public void uiTestArchivesAndHostName() throws Exception
	{
		// uitest=true switches to the UITesting archive. This hostName is used for both the
		// codebase and the -server argument.
		HttpURLConnection c = ObnonorTestServer.open( "GET", "/jnlp?uitest=true&hostName=https://127.0.0.1:9090" );
		String jnlp = new String( ObnonorTestServer.read( c ), "UTF-8" );
		assertTrue( jnlp, jnlp.indexOf( "codebase=\"https://127.0.0.1:9090/\"" ) != -1 );
		assertTrue( jnlp, jnlp.indexOf( "<jar href=\"https://127.0.0.1:9090/ClientClassLoader/ObnonorBrowserAPI-UITesting.jar\"/>" ) != -1 );
		assertTrue( jnlp, jnlp.indexOf( "ObnonorClient-UITesting.jar" ) == -1 );
		assertTrue( jnlp, jnlp.indexOf( "<argument>-server</argument><argument>https://127.0.0.1:9090</argument>" ) != -1 );

		// a host name that names another server is not followed
		jnlp = new String( ObnonorTestServer.read( ObnonorTestServer.open( "GET", "/jnlp?hostName=http://other:9090" ) ), "UTF-8" );
		assertTrue( jnlp, jnlp.indexOf( "other" ) == -1 && jnlp.indexOf( "codebase=\"" + ObnonorTestServer.url( "/" ) + "\"" ) != -1 );

		// a host name with a path is refused
		assertEquals( 503, ObnonorTestServer.open( "GET", "/jnlp?hostName=http://other/x" ).getResponseCode() );
	}
}
