package com.obnonor.server.resourcepool.bytebuffers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obnonor.test.ObnonorTestServer;

import org.junit.Test;

public class ByteBufferPoolTest
{
	@Test
	public void poolsFromObnonorXmlHandOutAndTakeBackTheirBuffers() throws Exception
	{
		ObnonorTestServer.start();
		// Sizes come from the pools in obnonor.xml. A request gets a buffer from the smallest pool
		// that fits: 1000 gets 4096 and 5000 gets 16384.
		byte[] buffer = ByteBufferPool.checkout( 1000 );
		assertEquals( 4096, buffer.length );
		ByteBufferPool.checkin( buffer );
		// A checked-in buffer is the next one handed out by its pool.
		assertSame( buffer, ByteBufferPool.checkout( 4000 ) );
		assertEquals( 16384, ByteBufferPool.checkout( 5000 ).length );
		// Larger than every pool: an array of exactly the requested size.
		assertEquals( 100000, ByteBufferPool.checkout( 100000 ).length );
		assertTrue( ByteBufferPool.getReportForAllPoolsAsXml( 0 ).indexOf( "ByteBufferPool-16k" ) != -1 );
	}
}
