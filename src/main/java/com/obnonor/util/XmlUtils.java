package com.obnonor.util;

public class XmlUtils
{
	/**
	 * Escapes the XML special characters of the string; null stays null.
	 */
	public static String encode( String s )
	{
		if ( s == null )
		{
			return null;
		}
		StringBuffer buff = new StringBuffer( s.length() + 16 );
		for ( int i = 0; i < s.length(); i++ )
		{
			char c = s.charAt( i );
			switch ( c )
			{
				case '<': buff.append( "&lt;" ); break;
				case '>': buff.append( "&gt;" ); break;
				case '&': buff.append( "&amp;" ); break;
				case '"': buff.append( "&quot;" ); break;
				case '\'': buff.append( "&apos;" ); break;
				default: buff.append( c );
			}
		}
		return buff.toString();
	}

	public static String getIndentation( int indent )
	{
		StringBuffer buff = new StringBuffer( indent );
		for ( int i = 0; i < indent; i++ )
		{
			buff.append( ' ' );
		}
		return buff.toString();
	}
}
