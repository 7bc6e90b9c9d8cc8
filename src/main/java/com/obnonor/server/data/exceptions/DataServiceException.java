/*
 * Data-service exception that renders itself as a small XML error element and writes that element
 * to a servlet response. getXmlString builds the text from getType, the localized message and an
 * optional cause message, and writeToResponse sends and closes it.
 */
package com.obnonor.server.data.exceptions;

import com.obnonor.exceptions.ObnonorException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;

import javax.servlet.ServletResponse;

public class DataServiceException
	extends ObnonorException
{

	public static final String RESOURCE_NOT_FOUND = "resourceNotFound";
	public static final String EMBEDDED_SERVICE_REQUEST_NOT_ALLOWED = "invalidEmbeddedServiceRequestNotAllowed";

	/**
	 * The placeholders are {0} for the type, {1} for the localized message and {2} for the cause
	 * message.
	 */
	private static final MessageFormat DATA_SERVICE_ERROR_WIRE_MESSAGE =
		new MessageFormat("<dataServiceError type=\"{0}\"><![CDATA[{1}]]></dataServiceError>");

	private static final MessageFormat DATA_SERVICE_ERROR_WIRE_MESSAGE_WITH_CAUSE =
		new MessageFormat("<dataServiceError type=\"{0}\"><![CDATA[{1} Cause: {2}]]></dataServiceError>");

	public static final String MSG_ERROR_PARSING_CONFIG  = "errorParsingConfig";

	public DataServiceException()
	{
		super();
	}


	public DataServiceException(String msgId, String[] args, Locale locale)
	{
		super(msgId, args, locale);
	}


	public DataServiceException(String msgId)
	{
		super(msgId);
	}


	public DataServiceException(String msgId, String msgArgument)
	{
		super(msgId, msgArgument);
	}


	public DataServiceException(String msgId, Throwable cause)
	{
		super(msgId, cause);
	}


	public DataServiceException(String msgId, String[] args)
	{
		super(msgId, args);
	}


	public DataServiceException(String msgId, String arg, Throwable cause)
	{
		super(msgId, arg, cause);
	}


	public DataServiceException(String msgId, String[] args, Throwable cause)
	{
		super(msgId, args, cause);
	}


	public DataServiceException(String msgId, String[] args, Throwable cause, Locale locale)
	{
		super(msgId, args, cause, locale);
	}

	/**
	 * Gives the type attribute of the XML element. Subclasses can override it.
	 */
	public String getType()
	{
		return "request";
	}


	/**
	 * For example, a causal throwable with message "timeout" gives <dataServiceError
	 * type="request"><![CDATA[msg Cause: timeout]]></dataServiceError>.
	 */
	public String getXmlString()
	{
		String cause = null;
		Object[] args;

		// getCausalThrowable takes precedence, and the standard getCause is used only when it is
		// null. If neither gives a message, the shorter format without "Cause:" is used.
		if ( getCausalThrowable() != null )
		{
			cause = getCausalThrowable().getMessage();
		}
		else if ( getCause() != null )
		{
			cause = getCause().getMessage();
		}

		if ( cause != null )
		{
			args = new Object[] { getType(), getLocalizedMessage(), cause };
			return DATA_SERVICE_ERROR_WIRE_MESSAGE_WITH_CAUSE.format(args);
		}

		args = new Object[] { getType(), getLocalizedMessage() };
		return DATA_SERVICE_ERROR_WIRE_MESSAGE.format(args);
	}


	public void writeToResponse(ServletResponse response)
	throws IOException
	{
		// The content type is set before getWriter so that it takes effect.
		response.setContentType("application/obnonor-data-service-error;charset=UTF8");
		response.getWriter().write(getXmlString());
		response.getWriter().flush();
		// Closing the writer ends the response body, so nothing can be written after this call.
		response.getWriter().close();
	}
}
