package com.obnonor.util;

import java.io.ByteArrayOutputStream;

/**
 * Base64 encoding and decoding (RFC 2045 alphabet, no line breaks).
 */
public class Base64
{
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	public static byte[] encode( byte[] data )
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream( ( data.length + 2 ) / 3 * 4 );
		for ( int i = 0; i < data.length; i += 3 )
		{
			int n = ( data[ i ] & 0xff ) << 16;
			if ( i + 1 < data.length ) n |= ( data[ i + 1 ] & 0xff ) << 8;
			if ( i + 2 < data.length ) n |= data[ i + 2 ] & 0xff;
			out.write( ALPHABET[ ( n >> 18 ) & 63 ] );
			out.write( ALPHABET[ ( n >> 12 ) & 63 ] );
			out.write( ( i + 1 < data.length ) ? ALPHABET[ ( n >> 6 ) & 63 ] : '=' );
			out.write( ( i + 2 < data.length ) ? ALPHABET[ n & 63 ] : '=' );
		}
		return out.toByteArray();
	}

	public static byte[] decode( byte[] data )
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream( data.length * 3 / 4 );
		int bits = 0;
		int count = 0;
		for ( int i = 0; i < data.length; i++ )
		{
			int c = data[ i ];
			int v;
			if ( c >= 'A' && c <= 'Z' ) v = c - 'A';
			else if ( c >= 'a' && c <= 'z' ) v = c - 'a' + 26;
			else if ( c >= '0' && c <= '9' ) v = c - '0' + 52;
			else if ( c == '+' ) v = 62;
			else if ( c == '/' ) v = 63;
			else continue;
			bits = ( bits << 6 ) | v;
			count += 6;
			if ( count >= 8 )
			{
				count -= 8;
				out.write( ( bits >> count ) & 0xff );
			}
		}
		return out.toByteArray();
	}
}
