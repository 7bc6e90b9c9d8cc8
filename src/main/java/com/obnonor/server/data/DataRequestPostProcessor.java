/*
 * Declares a hook that post-processes a data request through its DataRequestContext.
 */
package com.obnonor.server.data;

import com.obnonor.server.data.exceptions.DataProcessingException;

public interface DataRequestPostProcessor
{
	boolean postProcessDataRequest(DataRequestContext context)
	  throws DataProcessingException;
}
