package com.obnonor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class XmlModelTest
{
	@Test
	public void entitiesDeclaredInsideAreReadButOtherFilesAreNot() throws Exception
	{
		File file = File.createTempFile( "entity", ".txt" );
		file.deleteOnExit();
		FileWriter writer = new FileWriter( file );
		writer.write( "from the file" );
		writer.close();
		Document doc = ParserFactory.getParser().parseXml( "<!DOCTYPE a [<!ENTITY inside \"from inside\"><!ENTITY outside SYSTEM \""
														   + file.toURI() + "\">]><a><b>&inside;</b><c>&outside;</c></a>" );
		assertEquals( "from inside", ( (Element) doc.getRootElement().getChildAt( 0 ) ).getFirstTextChild() );
		assertNull( ( (Element) doc.getRootElement().getChildAt( 1 ) ).getFirstTextChild() );
	}

	@Test
	public void childMovedLaterInItsParentLandsBeforeTheChildAtTheIndex() throws Exception
	{
		Element p = ParserFactory.getParser().parseXml( "<p><a/><b/><c/></p>" ).getRootElement();
		p.insertChildAt( 2, (Element) p.getChildAt( 0 ) );
		assertEquals( "<p><b/><a/><c/></p>", p.toXml( false ) );
		p.insertChildAt( p.getChildCount(), (Element) p.getChildAt( 0 ) );
		assertEquals( "<p><a/><c/><b/></p>", p.toXml( false ) );
	}
}
