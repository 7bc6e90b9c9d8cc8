/*
 * Declares a hook that pre-processes a data request through its DataRequestContext.
 */
package com.obnonor.server.data;

import com.obnonor.server.data.exceptions.DataProcessingException;

public interface DataRequestPreProcessor
{
	boolean preProcessDataRequest(DataRequestContext context)
	  throws DataProcessingException;
}
