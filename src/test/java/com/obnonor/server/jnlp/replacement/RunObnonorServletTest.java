package com.obnonor.server.jnlp.replacement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnonor.test.ObnonorTestServer;

import java.net.HttpURLConnection;

import org.junit.Test;

public class RunObnonorServletTest
{
	@Test
	public void getdownConfigurationIsAnAttachment() throws Exception
	{
		ObnonorTestServer.start();
		HttpURLConnection c = ObnonorTestServer.open( "GET", "/run.obnonor" );
		c.setRequestProperty( "Cookie", "a=b" );
		assertEquals( 200, c.getResponseCode() );
		assertEquals( "attachment;filename=run.obnonor", c.getHeaderField( "Content-Disposition" ) );
		assertTrue( c.getContentType().startsWith( "application/obnonor" ) );
		String run = new String( ObnonorTestServer.read( c ), "UTF-8" );
		String base = ObnonorTestServer.url( "/" );
		// The appbase line ends with "\n", while the code and apparg lines end with "\r\n". Both
		// endings are compared exactly.
		assertTrue( run, run.startsWith( "appbase = " + base + "\n" ) );
		assertTrue( run, run.indexOf( "code = ClientClassLoader/ObnonorBrowserAPI.jar\r\n" ) != -1 );
		assertTrue( run, run.indexOf( "ObnonorClient.jar" ) == -1 && run.indexOf( "UITesting" ) == -1 );
		assertTrue( run, run.indexOf( "class = com.obnonor.client.standalone.StandaloneClient\n" ) != -1 );
		// Spacing is compared exactly: there is no space before the server URL here, and there is
		// a trailing space after "-cookie".
		assertTrue( run, run.indexOf( "apparg = -server\r\napparg =" + base.substring( 0, base.length() - 1 ) + "\r\napparg = -appcontext\r\n" ) != -1 );
		assertTrue( run, run.indexOf( "apparg = -initialPage\r\napparg = index.xml\r\n" ) != -1 );
		assertTrue( run, run.indexOf( "apparg = -cookie \r\napparg = OBNONOR_ENCODE=YSUzRGI=\r\n" ) != -1 );
	}
}
