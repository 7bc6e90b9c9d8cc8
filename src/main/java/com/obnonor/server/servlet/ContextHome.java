package com.obnonor.server.servlet;

import javax.servlet.ServletContext;

/**
 * Holds the servlet context of the Obnonor server.
 */
public class ContextHome
{
	private static ServletContext s_servletContext = null;

	public static void setServletContext( ServletContext sc )
	{
		s_servletContext = sc;
	}

	public static ServletContext getServletContext()
	{
		return s_servletContext;
	}
}
