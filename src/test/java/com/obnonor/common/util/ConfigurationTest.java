package com.obnonor.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.xpath.XPathFactory;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurationTest
{
	private static final String NAME = "configuration-test.xml";

	@BeforeClass
	public static void load() throws Exception
	{
		Configuration.addConfiguration( NAME, ParserFactory.getParser().parseXml(
			"<client-app>"
			+ "<obnonor-client-archives><archive name='a.jar'/><archive name='b.cab' cab='true'/>"
			+ "<archive name='c.jar' uitesting='true'/><archive name='d.jar' cab='false'/></obnonor-client-archives>"
			+ "<resource-pools><resource-pool name='ByteBufferPool-1'/><resource-pool name='Other'/></resource-pools>"
			+ "<log-configuration default-log-level='3'><consumers><consumer class='x.Console'/></consumers></log-configuration>"
			+ "<timeout> 2m </timeout><size>3k</size><ratio>50%</ratio><count>7</count><flag>true</flag>"
			+ "</client-app>" ) );
		// A second document under the same name is searched before the first, so count reads 8
		// from this one, not 7.
		Configuration.addConfiguration( NAME, ParserFactory.getParser().parseXml( "<client-app><count>8</count></client-app>" ) );
		Configuration.addConfiguration( "configuration-test-ns.xml", ParserFactory.getParser().parseXml(
			"<csp:nxml xmlns:csp='http://obnonor.com/protocol'><csp:message topic='news'>text</csp:message></csp:nxml>" ) );
	}

	@Test
	public void pathsWithPredicatesAttributesAndPrefixedNames()
	{
		// b.cab drops out by cab='true' and c.jar by uitesting='true'. d.jar, with cab='false',
		// stays.
		assertEquals( Arrays.asList( new String[] { "a.jar", "d.jar" } ), Configuration.getStrings(
			"/client-app/obnonor-client-archives/archive[not(@cab = 'true') and not(@uitesting = 'true')]/@name", NAME ) );
		assertEquals( Arrays.asList( new String[] { "ByteBufferPool-1" } ), Configuration.getStrings(
			"/client-app/resource-pools/resource-pool[starts-with(@name, 'ByteBufferPool')]/@name", NAME ) );
		Element log = Configuration.getElement( "/client-app/log-configuration", NAME );
		assertEquals( "x.Console", ( (com.obnonor.xml.xpath.Attribute) XPathFactory.createXPath( "consumers/consumer/@class" ).evaluate( log ).get( 0 ) ).getValue() );
		assertEquals( "3", log.getAttribute( "default-log-level" ) );
		// The unprefixed path matches the csp-prefixed elements of this document.
		assertEquals( "news", Configuration.getStringFromConfig( "/nxml/message/@topic", "configuration-test-ns.xml" ) );
		assertEquals( "text", Configuration.getStringFromConfig( "/nxml/message", "configuration-test-ns.xml" ) );
	}

	@Test
	public void typedValuesDefaultsAndTheLatestDocumentFirst()
	{
		// The value " 2m " is trimmed, and two minutes give 120000 milliseconds.
		assertEquals( new Long( 120000 ), Configuration.getInterval( "/client-app/timeout", NAME ) );
		// 3k is 3 × 1024 = 3072.
		assertEquals( new Long( 3072 ), Configuration.getSize( "/client-app/size", NAME ) );
		// 50% is read as 0.5.
		assertEquals( new Double( 0.5 ), Configuration.getPercentage( "/client-app/ratio", NAME, 0 ) );
		assertEquals( new Integer( 8 ), Configuration.getInteger( "/client-app/count", NAME ) );
		assertEquals( Boolean.TRUE, Configuration.getBoolean( "/client-app/flag", NAME ) );
		assertEquals( new Integer( 4 ), Configuration.getInteger( "/client-app/missing", NAME, 4 ) );
		assertEquals( "dflt", Configuration.getStringFromConfig( "/client-app/missing", NAME, "dflt" ) );
		// An unknown configuration name gives null rather than an exception.
		assertNull( Configuration.getStringFromConfig( "/client-app/missing", "no-such-configuration.xml" ) );
	}
}
