package com.obnonor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterFactory;
import com.obnonor.server.util.PerformanceMeterImpl;
import com.obnonor.server.util.Token;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LogMessagesAndMetersTest
{
	@Test
	public void metersLogsAndMessagesWorkAsTheServerLoadsThem() throws Exception
	{
		PerformanceMeter meter = PerformanceMeterFactory.getPerformanceMeter( "LogMessagesAndMetersTest" );
		assertTrue( meter instanceof PerformanceMeterImpl );
		Token token = meter.start( "event" );
		assertEquals( "event", token.getName() );
		meter.stop( token );

		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut( new PrintStream( captured, true, "UTF-8" ) );
		try
		{
			Log log = LogFactory.getLog( "LogMessagesAndMetersTest" );
			log.info( "shown" );
			log.debug( "hidden" );
		}
		finally
		{
			System.setOut( out );
		}
		String written = captured.toString( "UTF-8" );
		assertTrue( written, written.indexOf( "INFO [LogMessagesAndMetersTest] shown" ) != -1 );
		assertEquals( written, -1, written.indexOf( "hidden" ) );

		assertEquals( "noSuchMessage", ResourceDictionary.getMessage( "noSuchMessage", LogFactory.class, new String[] { "x" } ) );
	}
}
