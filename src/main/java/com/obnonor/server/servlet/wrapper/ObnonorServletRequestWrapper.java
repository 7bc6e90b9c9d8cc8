package com.obnonor.server.servlet.wrapper;

import com.obnonor.session.SessionConfig;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * The request as the application sees it: its body is the second part of 
 * the multipart request, and that part's headers override the request's.
 */
public class ObnonorServletRequestWrapper extends HttpServletRequestWrapper
{
	private BoundedServletInputStream _inputStream = null;

	/**
	 * Lower-case header name to its values; a null value removes the header.
	 */
	private HashMap _overriddenHeaders = new HashMap();

	public ObnonorServletRequestWrapper( HttpServletRequest request, BoundedServletInputStream inputStream )
	{
		super( request );
		_inputStream = inputStream;
	}

	/**
	 * Replaces the values of a header; null removes the header.
	 */
	public void overrideHeader( String name, Vector values )
	{
		_overriddenHeaders.put( name.toLowerCase(), values );
	}

	public ServletInputStream getInputStream()
	{
		return _inputStream;
	}

	public String getHeader( String name )
	{
		if ( !_overriddenHeaders.containsKey( name.toLowerCase() ) )
		{
			return super.getHeader( name );
		}
		Vector values = (Vector) _overriddenHeaders.get( name.toLowerCase() );
		return ( values == null || values.isEmpty() ) ? null : (String) values.firstElement();
	}

	public Enumeration getHeaders( String name )
	{
		if ( !_overriddenHeaders.containsKey( name.toLowerCase() ) )
		{
			return super.getHeaders( name );
		}
		Vector values = (Vector) _overriddenHeaders.get( name.toLowerCase() );
		return ( values == null ) ? new Vector().elements() : values.elements();
	}

	public Enumeration getHeaderNames()
	{
		Set names = new HashSet();
		for ( Enumeration e = super.getHeaderNames(); e.hasMoreElements(); )
		{
			String name = ( (String) e.nextElement() ).toLowerCase();
			if ( !_overriddenHeaders.containsKey( name ) )
			{
				names.add( name );
			}
		}
		for ( java.util.Iterator i = _overriddenHeaders.keySet().iterator(); i.hasNext(); )
		{
			String name = (String) i.next();
			if ( _overriddenHeaders.get( name ) != null )
			{
				names.add( name );
			}
		}
		return Collections.enumeration( names );
	}

	public String getContentType()
	{
		return getHeader( "content-type" );
	}

	public int getContentLength()
	{
		String s = getHeader( "content-length" );
		return ( s == null ) ? -1 : Integer.parseInt( s.trim() );
	}

	/**
	 * The Obnonor session id of this request: the X-NXSESSIONID header if sent, 
	 * else the id of the request's HTTP session, else the session id the 
	 * request asked for.
	 */
	public String getObnonorSessionId()
	{
		String id = getHeader( SessionConfig.SESSION_ID_HEADER_NAME );
		if ( id != null )
		{
			return id;
		}
		HttpSession session = getSession( false );
		return ( session != null ) ? session.getId() : getRequestedSessionId();
	}
}
