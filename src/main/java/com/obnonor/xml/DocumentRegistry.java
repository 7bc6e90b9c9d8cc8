package com.obnonor.xml;

/**
 * A set of named documents.
 */
public interface DocumentRegistry
{
	/**
	 * Finds a document by name.
	 * @param name the name of the document.
	 * @return the document, or null if there is none by that name.
	 */
	public Document findDocument(String name);

	/**
	 * Gets the names of the documents held at a location.
	 * @param location one of the {@link DocumentLocation} constants.
	 * @return the names, never null.
	 */
	public String[] getDocumentNames(int location);
}
