package com.obnonor.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.protocol.util.ClientServerProtocolService;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.test.ObnonorTestServer;

import java.net.HttpURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServerStartTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ObnonorTestServer.start();
	}

	@Test
	public void licenceRefusesAndServicesStartBehindIt() throws Exception
	{
		// The init log records the licence refusal, yet the services below must still be running.
		assertTrue( ObnonorTestServer.getInitLog(), ObnonorTestServer.getInitLog().indexOf( "licenseRefused" ) != -1 );
		// Read from the configuration loaded at startup.
		assertEquals( "30s", Configuration.getString( "/server/push-connection-manager/ping-interval" ) );
		assertTrue( Configuration.isConfigurationPresent( Configuration.CLIENT_XML ) );
		assertNotNull( ServiceManager.getSessionManager() );
		assertNotNull( ServiceManager.getPushConnectionManager() );
		assertNotNull( ServiceManager.getServiceByInterface( ClientServerProtocolService.class ) );
	}

	@Test
	public void pingAnswersEmptyAndOtherMethodsAreRefused() throws Exception
	{
		HttpURLConnection c = ObnonorTestServer.open( "GET", "/Nexel/Ping" );
		assertEquals( 200, c.getResponseCode() );
		// A GET ping gets 200 with an empty body.
		assertEquals( 0, ObnonorTestServer.read( c ).length );
		// Other methods are refused on any /Nexel path, not only on Ping.
		assertEquals( 405, ObnonorTestServer.open( "PUT", "/Nexel/x" ).getResponseCode() );
	}
}
