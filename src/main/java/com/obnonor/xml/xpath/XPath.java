package com.obnonor.xml.xpath;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.util.List;
import java.util.Vector;

import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;

/**
 * A compiled XPath expression, evaluated by Jaxen over the {@link Document}/{@link Element} model.
 * Name tests match local names, whatever the prefix or namespace. Thread safe.
 */
public class XPath
{
	private BaseXPath _xpath;

	XPath(String expression)
	{
		try
		{
			_xpath = new BaseXPath(expression, ModelNavigator.s_instance);
		}
		catch (JaxenException e)
		{
			throw new IllegalArgumentException("Invalid XPath '" + expression + "': " + e.getMessage());
		}
	}

	/**
	 * @return the results: {@link Element}s, {@link Attribute}s, {@link Text}s, or the value of a
	 * function (String, Double, Boolean); never null.
	 */
	public Vector evaluate(Document context)
	{
		return select(context);
	}

	/**
	 * @see #evaluate(Document)
	 */
	public Vector evaluate(Element context)
	{
		return select(context);
	}

	/**
	 * @return the first resulting element, or null.
	 */
	public Element evaluateAsElement(Document context)
	{
		return firstElement(select(context));
	}

	/**
	 * @return the first resulting element, or null.
	 */
	public Element evaluateAsElement(Element context)
	{
		return firstElement(select(context));
	}

	/**
	 * @return the string value of the first result, or null if there is none.
	 */
	public String evaluateAsString(Document context)
	{
		Vector results = select(context);
		if (results.size() == 0)
		{
			return null;
		}
		Object first = results.elementAt(0);
		if (first instanceof Attribute)
		{
			return ((Attribute)first).getValue();
		}
		if (first instanceof Text)
		{
			return ((Text)first).getText();
		}
		if (first instanceof Element)
		{
			return ModelNavigator.s_instance.getElementStringValue(first);
		}
		return String.valueOf(first);
	}

	private Vector select(Object context)
	{
		try
		{
			List results = _xpath.selectNodes(context);
			return new Vector(results);
		}
		catch (JaxenException e)
		{
			throw new IllegalStateException("Error evaluating XPath '" + _xpath + "': " + e.getMessage());
		}
	}

	private static Element firstElement(Vector results)
	{
		for (int i = 0; i < results.size(); i++)
		{
			if (results.elementAt(i) instanceof Element)
			{
				return (Element)results.elementAt(i);
			}
		}
		return null;
	}
}
