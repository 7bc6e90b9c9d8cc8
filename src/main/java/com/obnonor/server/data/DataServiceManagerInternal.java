/*
 * Declares the internal manager contract. It is initialised from an XML configuration Document
 * plus the servlet config, then answers HTTP requests together with their ServerSession, and is
 * finally destroyed.
 */
package com.obnonor.server.data;

import com.obnonor.server.data.exceptions.DataServiceException;
import com.obnonor.server.session.ServerSession;
import com.obnonor.xml.Document;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface DataServiceManagerInternal
{
	void init(Document configDefinition, ServletConfig servletConfig) throws DataServiceException;

	void destroy();

	/**
	 * Writes the outcome straight to the servlet response, so only IOException escapes here.
	 */
	void service( HttpServletRequest request, HttpServletResponse response, ServerSession session ) 
	throws IOException;

}
