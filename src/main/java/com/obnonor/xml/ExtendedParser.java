package com.obnonor.xml;

import java.io.Reader;
import java.util.Vector;

/**
 * A parser that assigns ids and calls {@link ParserListener}s.
 */
public interface ExtendedParser
	extends Parser
{
	/**
	 * Parses a document, then calls the listeners with each element in document order.
	 * @param xml the XML.
	 * @param registry if not null, every element without an <code>id</code> attribute
	 * gets an auto-assigned one made of <code>idPrefix</code> and a counter.
	 * @param idPrefix the prefix for auto-assigned ids, may be null.
	 * @param parserListeners the {@link ParserListener}s, may be null.
	 * @return the document.
	 */
	public Document parseXmlWithProcessing(String xml, DocumentRegistry registry, String idPrefix, Vector parserListeners)
		throws ParserException;

	/**
	 * Same as {@link #parseXmlWithProcessing(String, DocumentRegistry, String, Vector)}, from a Reader.
	 */
	public Document parseXmlWithProcessing(Reader reader, DocumentRegistry registry, String idPrefix, Vector parserListeners)
		throws ParserException;

	/**
	 * @return the registry of the current parseXmlWithProcessing call, or null.
	 */
	public DocumentRegistry getDocumentRegistry();
}
