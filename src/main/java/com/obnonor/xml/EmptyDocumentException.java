package com.obnonor.xml;

/**
 * Thrown when the input to be parsed is empty.
 */
public class EmptyDocumentException
	extends ParserException
{
	public EmptyDocumentException()
	{
		super("Empty document", null);
	}
}
