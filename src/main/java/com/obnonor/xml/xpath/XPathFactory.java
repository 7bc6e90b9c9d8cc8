package com.obnonor.xml.xpath;

/**
 * Creates XPath expressions.
 */
public class XPathFactory
{
	/**
	 * Compiles an expression.
	 * @throws IllegalArgumentException if the expression is not valid XPath.
	 */
	public static XPath createXPath(String expression)
	{
		return new XPath(expression);
	}
}
