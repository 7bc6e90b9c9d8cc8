package com.obnonor.session;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.util.Locale;

import org.junit.Test;

public class SessionXmlTest
{
	@Test
	public void sessionConfigAndClientInfoRoundTripThroughXml() throws Exception
	{
		// between them the two configs tell every pair of flags apart
		SessionConfig[] configs = { new SessionConfig( true, false, 5000, true, 60000, 1000, false ),
									new SessionConfig( true, true, 5000, false, 60000, 1000, false ) };
		// Each config must come back with the same XML after one trip through fromXml.
		for ( int i = 0; i < configs.length; i++ )
		{
			SessionConfig config2 = new SessionConfig();
			config2.fromXml( configs[ i ].toXml() );
			assertEquals( configs[ i ].toXml(), config2.toXml() );
		}

		// The locale has both language and country, so the country must survive the trip as well,
		// together with the screen size.
		ClientInfo info = new ClientInfo( "agent", "Linux", "6.1", "amd64", "17", "vendor", "1.0", "desktop",
										  new Dimension( 800, 600 ), Locale.CANADA_FRENCH, true );
		ClientInfo info2 = new ClientInfo();
		info2.fromXml( info.toXml() );
		assertEquals( info.toXml(), info2.toXml() );
		assertEquals( new Dimension( 800, 600 ), info2.getScreenSize() );
		assertEquals( Locale.CANADA_FRENCH, info2.getLocale() );
	}
}
