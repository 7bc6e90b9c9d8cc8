package com.obnonor.xml.xpath;

import com.obnonor.xml.Element;

/**
 * A text child of an {@link Element}; XPath results for text() steps.
 */
public class Text
{
	private Element _parent;
	private int _index;
	private String _text;

	Text(Element parent, int index, String text)
	{
		_parent = parent;
		_index = index;
		_text = text;
	}

	public String getText()
	{
		return _text;
	}

	Element getParent()
	{
		return _parent;
	}

	/**
	 * Texts are equal when they are the same child of the same element.
	 */
	public boolean equals(Object o)
	{
		return o instanceof Text && ((Text)o)._parent == _parent && ((Text)o)._index == _index;
	}

	public int hashCode()
	{
		return System.identityHashCode(_parent) * 31 + _index;
	}
}
