package com.obnonor.server.xml;

import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentRegistry;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A registry of named documents, each held at a DocumentLocation.
 */
public class BasicDocumentRegistry implements DocumentRegistry
{
	private Hashtable _nameToDocument = new Hashtable();
	private Hashtable _nameToLocation = new Hashtable();

	public synchronized void registerDocument( String name, Document document, int location )
	{
		_nameToDocument.put( name, document );
		_nameToLocation.put( name, new Integer( location ) );
	}

	public synchronized void unregisterDocument( String name )
	{
		_nameToDocument.remove( name );
		_nameToLocation.remove( name );
	}

	public synchronized Document findDocument( String name )
	{
		return (Document) _nameToDocument.get( name );
	}

	public synchronized String[] getDocumentNames( int location )
	{
		Vector names = new Vector();
		for ( Enumeration e = _nameToLocation.keys(); e.hasMoreElements(); )
		{
			String name = (String) e.nextElement();
			if ( ( (Integer) _nameToLocation.get( name ) ).intValue() == location )
			{
				names.addElement( name );
			}
		}
		String[] result = new String[ names.size() ];
		names.copyInto( result );
		return result;
	}

	/**
	 * Returns true when the server holds documents, so that what is written 
	 * to the client must also be absorbed on the server.
	 */
	public synchronized boolean areServerDocumentsPresent()
	{
		return !_nameToDocument.isEmpty();
	}
}
