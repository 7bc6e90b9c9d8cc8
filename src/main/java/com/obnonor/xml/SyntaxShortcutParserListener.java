package com.obnonor.xml;

import com.obnonor.server.xml.BasicDocumentRegistry;

/**
 * Registers an absorbed page in the registry it was parsed with: once its root 
 * element is parsed, the document is registered under the root's id, shared 
 * between client and server.
 */
public class SyntaxShortcutParserListener implements ParserListener
{
	public void onElementParsed( Parser parser, Element element )
	{
		if ( element.getParent() != null || !( parser instanceof ExtendedParser ) )
		{
			return;
		}
		DocumentRegistry registry = ( (ExtendedParser) parser ).getDocumentRegistry();
		String id = element.getAttribute( "id" );
		if ( registry instanceof BasicDocumentRegistry && id != null )
		{
			( (BasicDocumentRegistry) registry ).registerDocument( id, element.getOwnerDocument(), DocumentLocation.CLIENT_AND_SERVER_SHARED );
		}
	}
}
