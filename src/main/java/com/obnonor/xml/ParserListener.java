package com.obnonor.xml;

/**
 * Receives the elements of a document parsed by
 * {@link ExtendedParser#parseXmlWithProcessing(String, DocumentRegistry, String, java.util.Vector)}.
 */
public interface ParserListener
{
	/**
	 * Called for each element of the parsed document, in document order,
	 * once the element (and the whole document) is complete.
	 * @param parser the parser that parsed the element.
	 * @param element the element.
	 */
	public void onElementParsed(Parser parser, Element element);
}
