/*
 * Declares a data service with an init, request and destroy lifecycle. Its processRequest hands
 * back a DataResponse, whose writeResult later renders the output, as DocumentResponse does.
 */
package com.obnonor.server.data;

import com.obnonor.server.data.exceptions.DataServiceException;

import javax.servlet.ServletConfig;

public interface DataService
{
	public static final String SERVICE_REQUEST_EXCEPTION = "exceptionProcessingDataRequestByService";

	void init(ServletConfig config) 
		throws DataServiceException;

	DataResponse processRequest(DataRequestContext context) 
		throws DataServiceException;
		
	String getResourceNamespace();

	void destroy();
}
