/*
 * Data-service exception for processing failures that carries one message argument.
 */
package com.obnonor.server.data.exceptions;

public class DataProcessingException
	extends DataServiceException
{
	private static final String PROCESSING_ERROR = "processingError";
	private static final String PROCESSING_EXCEPTION = "processingException";

	public DataProcessingException(String message)
	{
		// Without a cause the message id is processingError; the constructor with a cause uses
		// processingException instead.
		super(PROCESSING_ERROR, new String[] {message});
	}

	public DataProcessingException(String message, Throwable cause)
	{
		super(PROCESSING_EXCEPTION, new String[] {message}, cause);
	}

}
