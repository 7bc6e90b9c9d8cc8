/*
 * Declares a result that writes itself out using the request context.
 */
package com.obnonor.server.data;

import java.io.IOException;

public interface DataResponse
{
	void writeResult( DataRequestContext context ) throws IOException;
}
