package com.obnonor.xml.xpath;

import com.obnonor.xml.Element;

/**
 * An attribute of an {@link Element}; XPath results for attribute steps.
 */
public class Attribute
{
	private Element _parent;
	private String _name;
	private String _namespaceUri;
	private String _value;

	/**
	 * @param parent the element carrying the attribute.
	 * @param name the name as written, with its prefix if it has one.
	 * @param namespaceUri the namespace URI, or null.
	 * @param value the value.
	 */
	public Attribute(Element parent, String name, String namespaceUri, String value)
	{
		_parent = parent;
		_name = name;
		_namespaceUri = namespaceUri;
		_value = value;
	}

	public String getName()
	{
		return _name;
	}

	public String getNamespaceUri()
	{
		return _namespaceUri;
	}

	public String getValue()
	{
		return _value;
	}

	Element getParent()
	{
		return _parent;
	}
}
