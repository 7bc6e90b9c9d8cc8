package com.obnonor.server.servlet.util;

import java.util.Hashtable;

/**
 * The default reason phrases of the HTTP status codes.
 */
public class DefaultHttpMessages
{
	private static final Hashtable s_messages = new Hashtable();

	static
	{
		String[] pairs = {
			"100", "Continue", "101", "Switching Protocols",
			"200", "OK", "201", "Created", "202", "Accepted", "203", "Non-Authoritative Information",
			"204", "No Content", "205", "Reset Content", "206", "Partial Content",
			"300", "Multiple Choices", "301", "Moved Permanently", "302", "Found", "303", "See Other",
			"304", "Not Modified", "305", "Use Proxy", "307", "Temporary Redirect",
			"400", "Bad Request", "401", "Unauthorized", "402", "Payment Required", "403", "Forbidden",
			"404", "Not Found", "405", "Method Not Allowed", "406", "Not Acceptable",
			"407", "Proxy Authentication Required", "408", "Request Timeout", "409", "Conflict",
			"410", "Gone", "411", "Length Required", "412", "Precondition Failed",
			"413", "Request Entity Too Large", "414", "Request-URI Too Long", "415", "Unsupported Media Type",
			"416", "Requested Range Not Satisfiable", "417", "Expectation Failed",
			"500", "Internal Server Error", "501", "Not Implemented", "502", "Bad Gateway",
			"503", "Service Unavailable", "504", "Gateway Timeout", "505", "HTTP Version Not Supported" };
		for ( int i = 0; i < pairs.length; i += 2 )
		{
			s_messages.put( pairs[ i ], pairs[ i + 1 ] );
		}
	}

	/**
	 * Returns the reason phrase of the status code, or "" for an unknown code.
	 */
	public static String getMessage( int statusCode )
	{
		String s = (String) s_messages.get( String.valueOf( statusCode ) );
		return ( s == null ) ? "" : s;
	}
}
