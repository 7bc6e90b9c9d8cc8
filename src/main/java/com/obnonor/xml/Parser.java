package com.obnonor.xml;

import java.io.Reader;

/**
 * Parses XML into a {@link Document}. Obtained from {@link ParserFactory#getParser()}.
 */
public interface Parser
{
	/**
	 * Parses a document from a String.
	 * @throws EmptyDocumentException if the input is empty.
	 */
	public Document parseXml(String xml) throws ParserException;

	/**
	 * Parses a document from a Reader.
	 * @throws EmptyDocumentException if the input is empty.
	 */
	public Document parseXml(Reader reader) throws ParserException;

	/**
	 * Creates a document without a root element.
	 */
	public Document createEmptyDocument();
}
