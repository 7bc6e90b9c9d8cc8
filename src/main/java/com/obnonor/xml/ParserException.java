package com.obnonor.xml;

/**
 * Thrown when XML can't be parsed.
 */
public class ParserException
	extends Exception
{
	public ParserException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * @return the underlying cause (for example an IOException from the input), or null.
	 */
	public Throwable getCausalThrowable()
	{
		return getCause();
	}

	/**
	 * Cuts the stack traces of this exception and its causes down to their first frame,
	 * so that logging it stays short.
	 */
	public void enableShortStackTrace()
	{
		for (Throwable t = this; t != null; t = t.getCause())
		{
			StackTraceElement[] trace = t.getStackTrace();
			if (trace.length > 1)
			{
				t.setStackTrace(new StackTraceElement[] {trace[0]});
			}
		}
	}
}
