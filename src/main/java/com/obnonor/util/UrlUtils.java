package com.obnonor.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtils
{
	/**
	 * URL-encodes the string as UTF-8.
	 */
	public static String encode( String s )
	{
		try
		{
			return URLEncoder.encode( s, "UTF-8" );
		}
		catch ( UnsupportedEncodingException e )
		{
			throw new IllegalStateException( e.toString() );
		}
	}
}
