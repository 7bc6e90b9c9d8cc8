package com.obnonor.xml;

/**
 * The tags of the application's documents: the root of the session's ui 
 * document and the root of a page.
 */
public class ApplicationNamespaceHelper
{
	private static final String UI_DOC_ROOT_TAG = "ui";
	private static final String PAGE_ROOT_TAG = "nxml";

	public static String getUiDocRootTag()
	{
		return UI_DOC_ROOT_TAG;
	}

	/**
	 * Returns true for the element that wraps a page's content.
	 */
	public static boolean isPageRootTag( Element e )
	{
		return e != null && PAGE_ROOT_TAG.equals( e.getLocalName() );
	}
}
