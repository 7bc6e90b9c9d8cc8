package com.obnonor.server.data;

import com.obnonor.server.session.ServerSession;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One data request. The request parameter "resource" names a resource of 
 * obnonor-data.xml, or "definition" carries an embedded resource definition 
 * (XML). The parameters start as the request's parameters (their first values).
 */
public class DataRequestContextImpl implements DataRequestContext
{
	private static final String RESOURCE_PARAMETER = "resource";
	private static final String DEFINITION_PARAMETER = "definition";

	private HttpServletRequest _request;
	private HttpServletResponse _response;
	private ServerSession _session;
	private Hashtable _parameters = new Hashtable();
	private Element _resourceDefinition = null;
	private DataService _dataService = null;
	private DataResponse _dataResponse = null;

	DataRequestContextImpl( HttpServletRequest request, HttpServletResponse response, ServerSession session )
	{
		_request = request;
		_response = response;
		_session = session;
		for ( Enumeration e = request.getParameterNames(); e.hasMoreElements(); )
		{
			String name = (String) e.nextElement();
			_parameters.put( name, request.getParameter( name ) );
		}
	}

	public ServletRequest getServletRequest()
	{
		return _request;
	}

	public ServletResponse getServletResponse()
	{
		return _response;
	}

	public DataService getDataService()
	{
		return _dataService;
	}

	public ServerSession getSession()
	{
		return _session;
	}

	public Object getParameter( String name )
	{
		return _parameters.get( name );
	}

	public Object[] getParameterValues()
	{
		return _parameters.values().toArray();
	}

	/**
	 * @return the former value; a null value removes the parameter.
	 */
	public Object setParameter( String name, Object value )
	{
		return ( value == null ) ? _parameters.remove( name ) : _parameters.put( name, value );
	}

	public boolean hasEmbeddedServiceResourceDefinition()
	{
		return _request.getParameter( DEFINITION_PARAMETER ) != null;
	}

	public String getServiceResourceReferenceId()
	{
		String id = _request.getParameter( RESOURCE_PARAMETER );
		if ( id == null )
		{
			throw new IllegalStateException( "The request names no resource" );
		}
		return id;
	}

	/**
	 * @return the embedded definition, null if there is none or it isn't XML.
	 */
	public Element getEmbeddedResourceDefinition()
	{
		String xml = _request.getParameter( DEFINITION_PARAMETER );
		try
		{
			return ( xml == null ) ? null : ParserFactory.getParser().parseXml( xml ).getRootElement();
		}
		catch ( ParserException e )
		{
			return null;
		}
	}

	/**
	 * The definition of the requested resource, embedded or from obnonor-data.xml.
	 */
	public Element getResourceDefinition()
	{
		return _resourceDefinition;
	}

	void setResource( Element definition, DataService service )
	{
		_resourceDefinition = definition;
		_dataService = service;
	}

	public void setDataResponse( DataResponse response )
	{
		_dataResponse = response;
	}

	public DataResponse getDataResponse()
	{
		return _dataResponse;
	}
}
