package com.obnonor.server.data;

import com.obnonor.server.session.ServerSession;
import com.obnonor.xml.Element;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public interface DataRequestContext
{
	ServletRequest    getServletRequest();
	ServletResponse   getServletResponse();

	DataService       getDataService();
	ServerSession getSession();

	Object            getParameter( String name );
	Object[]          getParameterValues();
	Object            setParameter( String name, Object value );

	/**
	 * Determines whether this request came with an embedded service resource definition.  If the request
	 * indeed has an embedded service resource, this method returns true.  Note that if the request does
	 * not have an embedded resource, this method may return false or an exception may be thrown if the
	 * caller then attempts to call getServiceResourceReferenceId().
	 */
	boolean hasEmbeddedServiceResourceDefinition();
	
	/**
	 * Gets the service resource reference id specified in this request.  If a service resource
	 * name was not specified with this request, this method will throw a RuntimeException.  To determine
	 * if this request came with embedded resource definition, call hasEmbeddedServiceResourceDefinition()
	 * before calling this method. 
	 */
	String getServiceResourceReferenceId();
	
	/**
	 * Gets the resource defined with this request, if it was a request for composed service.
	 * If no resource was specified with this request, then this method returns null.
	 */
	Element getEmbeddedResourceDefinition();

	void setDataResponse(DataResponse response);
	DataResponse getDataResponse();
}
