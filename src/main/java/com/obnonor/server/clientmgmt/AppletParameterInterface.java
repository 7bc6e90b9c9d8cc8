/*
 * Declares what a server-side provider supplies to define an applet: jars, class, size, name,
 * error page, context path and parameters in several formats, six of the values being computed
 * from the current HTTP request.
 */
package com.obnonor.server.clientmgmt;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface AppletParameterInterface 
{
	public void    init();
	public String  getJarsForAppletDef(HttpServletRequest request);
	public String  getPathToClientClassloader();
	public String  getAppletId();
	public String  getAppletClass();
	public String  getAppletWidth();
	public String  getAppletHeight();
	public String  getAppletName();
	public String  getJavaDisabledErrorPage();
	public String  getServerNotionOfContextPath( HttpServletRequest request );		
	public String  getHostNameOfContextPath();
	/**
	 * Unlike the parameter methods below, this one receives no request.
	 */
	public String  getAppletParametersAsTags();	
	public String  getAppletParameters( HttpServletRequest request );	
	/**
	 * Returns a raw List, so callers get no element type and must cast each element.
	 */
	public List    getAppletParametersForGetDown( HttpServletRequest request );	
	public String  getAppletParametersAsJavaScriptCalls( HttpServletRequest request );	
	public boolean isUiTest( HttpServletRequest request );	
}
