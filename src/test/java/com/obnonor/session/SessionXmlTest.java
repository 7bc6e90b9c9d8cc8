package com.obnonor.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.util.Locale;

import org.junit.Test;

public class SessionXmlTest
{
	@Test
	public void sessionConfigAndClientInfoRoundTripThroughXml() throws Exception
	{
		SessionConfig config = new SessionConfig( true, true, 5000, false, 60000, 1000, true );
		SessionConfig config2 = new SessionConfig();
		config2.fromXml( config.toXml() );
		assertEquals( config.toXml(), config2.toXml() );
		assertTrue( config2.isReliableMessagingEnabled() && config2.isPushConnectionEnabledAtStartup() );
		assertEquals( 60000, config2.getMessageTimeToLive() );

		ClientInfo info = new ClientInfo( "agent", "Linux", "6.1", "amd64", "17", "vendor", "1.0", "desktop",
										  new Dimension( 800, 600 ), Locale.CANADA_FRENCH, true );
		ClientInfo info2 = new ClientInfo();
		info2.fromXml( info.toXml() );
		assertEquals( info.toXml(), info2.toXml() );
		assertEquals( new Dimension( 800, 600 ), info2.getScreenSize() );
		assertEquals( Locale.CANADA_FRENCH, info2.getLocale() );
	}
}
