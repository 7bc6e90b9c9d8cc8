package com.obnonor.xml;

/**
 * Creates parsers.
 */
public class ParserFactory
{
	/**
	 * @return a new parser on each call; it also implements {@link ExtendedParser}.
	 */
	public static Parser getParser()
	{
		return new ParserImpl();
	}
}
