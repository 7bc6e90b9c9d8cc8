package com.obnonor.xml;

/**
 * An XML document: a root element and a lock for changes to the tree.
 */
public class Document
{
	private Element _rootElement = null;
	private Object _domSynchronizationObject = new Object();

	Document()
	{
	}

	/**
	 * Creates an element without namespace owned by this document; it is not yet in the tree.
	 */
	public Element createElement(String localName)
	{
		return new Element(this, null, localName, null);
	}

	/**
	 * @return the object to synchronize on while changing this document.
	 */
	public Object getDomSynchronizationObject()
	{
		return _domSynchronizationObject;
	}

	/**
	 * @return the first element, in document order, whose <code>id</code> attribute is <code>id</code>, or null.
	 */
	public Element getElementById(String id)
	{
		return _rootElement == null ? null : _rootElement.findById(id);
	}

	public Element getRootElement()
	{
		return _rootElement;
	}

	public void setRootElement(Element root)
	{
		if (root != null)
		{
			root.detach();
			root.setOwnerDocument(this);
		}
		_rootElement = root;
	}

	/**
	 * @param indent true to put each element of element-only content on its own indented line.
	 * @return the document as XML (without XML declaration), "" if it has no root.
	 */
	public String toXml(boolean indent)
	{
		return _rootElement == null ? "" : _rootElement.toXml(indent);
	}

	/**
	 * Like {@link #toXml(boolean)}, leaving out the ids assigned by the parser.
	 */
	public String toXmlWithoutAutoAssignedIds(boolean indent)
	{
		return _rootElement == null ? "" : _rootElement.toXml(indent, false);
	}
}
