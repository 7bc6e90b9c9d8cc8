package com.obnonor.exceptions;

import com.obnonor.util.ResourceDictionary;

import java.util.Locale;

/**
 * Base class of the Obnonor exceptions.<br><br>
 * 
 * The message is a message id; its text is looked up through the 
 * ResourceDictionary in the bundle of the exception's class, with the 
 * arguments put in. Without a bundle the id itself is the text.
 */
public class ObnonorException extends Exception
{
	private String _msgId = null;
	private String[] _args = new String[ 0 ];
	private Locale _locale = null;

	public ObnonorException()
	{
		super();
	}

	public ObnonorException( String msgId )
	{
		this( msgId, new String[ 0 ], null, null );
	}

	public ObnonorException( String msgId, String arg )
	{
		this( msgId, new String[] { arg }, null, null );
	}

	public ObnonorException( String msgId, String[] args )
	{
		this( msgId, args, null, null );
	}

	public ObnonorException( String msgId, Throwable cause )
	{
		this( msgId, new String[ 0 ], cause, null );
	}

	public ObnonorException( String msgId, String arg, Throwable cause )
	{
		this( msgId, new String[] { arg }, cause, null );
	}

	public ObnonorException( String msgId, String[] args, Throwable cause )
	{
		this( msgId, args, cause, null );
	}

	public ObnonorException( String msgId, String[] args, Locale locale )
	{
		this( msgId, args, null, locale );
	}

	public ObnonorException( String msgId, String[] args, Throwable cause, Locale locale )
	{
		super( msgId, cause );
		_msgId = msgId;
		_args = ( args == null ) ? new String[ 0 ] : args;
		_locale = locale;
	}

	public String getLocalizedMessage()
	{
		if ( _msgId == null )
		{
			return super.getLocalizedMessage();
		}
		return ResourceDictionary.getMessage( _msgId, getClass(), _args, ( _locale == null ) ? Locale.getDefault() : _locale );
	}

	public String getMessage()
	{
		return getLocalizedMessage();
	}

	/**
	 * Returns the throwable at the root of this exception's causes, or null if it has no cause.
	 */
	public Throwable getCausalThrowable()
	{
		Throwable t = getCause();
		while ( t != null && t.getCause() != null )
		{
			t = t.getCause();
		}
		return t;
	}
}
