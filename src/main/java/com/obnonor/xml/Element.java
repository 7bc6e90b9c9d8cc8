package com.obnonor.xml;

import com.obnonor.xml.xpath.Attribute;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An XML element. Its children are a Vector of Element and String (text) items;
 * its attributes, namespace declarations included, are {@link Attribute}s.
 */
public class Element
{
	private Document _ownerDocument;
	private Element _parent = null;
	private String _prefix;				// null when none
	private String _localName;
	private String _namespaceUri;		// null when none
	private Vector _attributes = new Vector();	// Contains Attribute
	private Vector _children = new Vector();	// Contains Element and String
	/**
	 * True only while the id attribute comes from assignId(). Any setAttribute("id", ...) clears
	 * it.
	 */
	private boolean _isIdAutoAssigned = false;

	Element(Document ownerDocument, String prefix, String localName, String namespaceUri)
	{
		_ownerDocument = ownerDocument;
		_prefix = prefix;
		_localName = localName;
		_namespaceUri = namespaceUri;
	}

	/**
	 * Appends a child, taking it away from its former parent.
	 */
	public void appendChild(Element child)
	{
		adopt(child);
		_children.addElement(child);
	}

	/**
	 * Inserts a child at an index, taking it away from its former parent.
	 * A child moved within this element lands before the child now at the index.
	 */
	public void insertChildAt(int index, Element child)
	{
		// Detaching a child that sits before the index shifts the later children down by one. For
		// example, with [A,B,C], insertChildAt(2, A) first gives [B,C], then the index becomes 1,
		// giving [B,A,C]: A lands before C, as documented.
		if (child._parent == this && indexOfChild(child) < index)
		{
			index--;
		}
		adopt(child);
		_children.insertElementAt(child, index);
	}

	/**
	 * Inserts a text child at an index.
	 */
	public void insertChildAt(int index, String text)
	{
		// Text is not adopted; a String has no parent.
		_children.insertElementAt(text, index);
	}

	public void removeChild(Element child)
	{
		// Clears the parent only when the element really was a child here.
		if (_children.remove(child))
		{
			child._parent = null;
		}
	}

	/**
	 * @return the index of the child among the children, -1 if it isn't one.
	 */
	public int indexOfChild(Element child)
	{
		return _children.indexOf(child);
	}

	/**
	 * @return the child (Element or String) at an index, null if the index is past the end.
	 */
	public Object getChildAt(int index)
	{
		// A negative index is not caught and makes elementAt throw.
		return index < _children.size() ? _children.elementAt(index) : null;
	}

	public int getChildCount()
	{
		return _children.size();
	}

	/**
	 * @return the live Vector of children (Element and String).
	 */
	public Vector getChildren()
	{
		return _children;
	}

	/**
	 * @return the first text child, or null if there is none.
	 */
	public String getFirstTextChild()
	{
		for (int i = 0; i < _children.size(); i++)
		{
			if (_children.elementAt(i) instanceof String)
			{
				return (String)_children.elementAt(i);
			}
		}
		return null;
	}

	/**
	 * Replaces the first text child, or appends one if there is none.
	 * @param text the text; null removes the first text child.
	 */
	public void setFirstTextChild(String text)
	{
		for (int i = 0; i < _children.size(); i++)
		{
			if (_children.elementAt(i) instanceof String)
			{
				if (text == null)
				{
					_children.removeElementAt(i);
				}
				else
				{
					_children.setElementAt(text, i);
				}
				return;
			}
		}
		if (text != null)
		{
			_children.addElement(text);
		}
	}

	/**
	 * @param name the attribute's name as written, with its prefix if it has one.
	 * @return the value, or null if the attribute is absent.
	 */
	public String getAttribute(String name)
	{
		int index = indexOfAttribute(name);
		return index < 0 ? null : ((Attribute)_attributes.elementAt(index)).getValue();
	}

	/**
	 * Sets an attribute; a null value removes it.
	 */
	public void setAttribute(String name, String value)
	{
		if ("id".equals(name))
		{
			_isIdAutoAssigned = false;
		}
		int index = indexOfAttribute(name);
		if (value == null)
		{
			if (index >= 0)
			{
				_attributes.removeElementAt(index);
			}
		}
		else if (index >= 0)
		{
			Attribute old = (Attribute)_attributes.elementAt(index);
			// A replaced attribute keeps its namespace URI.
			_attributes.setElementAt(new Attribute(this, name, old.getNamespaceUri(), value), index);
		}
		else
		{
			// A new attribute has no namespace URI, even if its name has a prefix.
			_attributes.addElement(new Attribute(this, name, null, value));
		}
	}

	/**
	 * @return the live Vector of {@link Attribute}s, namespace declarations included.
	 */
	public Vector getAttributes()
	{
		return _attributes;
	}

	public String getLocalName()
	{
		return _localName;
	}

	/**
	 * @return the name as written, with its prefix if it has one.
	 */
	public String getQualifiedName()
	{
		return _prefix == null ? _localName : _prefix + ":" + _localName;
	}

	/**
	 * @return the namespace URI, null if the element is in no namespace.
	 */
	public String getNamespaceUri()
	{
		return _namespaceUri;
	}

	public Document getOwnerDocument()
	{
		return _ownerDocument;
	}

	/**
	 * @return the parent element, null for a root or a detached element.
	 */
	public Element getParent()
	{
		return _parent;
	}

	/**
	 * Copies this element and everything below it. The copy has no parent and the same owner document.
	 * @param keepAutoAssignedIds false to leave out the ids that the parser assigned.
	 */
	public Element deepClone(boolean keepAutoAssignedIds)
	{
		Element clone = new Element(_ownerDocument, _prefix, _localName, _namespaceUri);
		for (int i = 0; i < _attributes.size(); i++)
		{
			Attribute a = (Attribute)_attributes.elementAt(i);
			if (keepAutoAssignedIds || !isAutoAssignedId(a))
			{
				clone._attributes.addElement(new Attribute(clone, a.getName(), a.getNamespaceUri(), a.getValue()));
			}
		}
		// The clone is marked auto-assigned only if it kept that id.
		clone._isIdAutoAssigned = keepAutoAssignedIds && _isIdAutoAssigned;
		for (int i = 0; i < _children.size(); i++)
		{
			Object child = _children.elementAt(i);
			if (child instanceof Element)
			{
				Element childClone = ((Element)child).deepClone(keepAutoAssignedIds);
				childClone._parent = clone;
				clone._children.addElement(childClone);
			}
			else
			{
				// Text children are shared Strings, not copies.
				clone._children.addElement(child);
			}
		}
		return clone;
	}

	/**
	 * Serialises this element. Namespace declarations missing for its prefixes are added.
	 * @param indent true to put each element of element-only content on its own indented line.
	 */
	public String toXml(boolean indent)
	{
		return toXml(indent, true);
	}

	String toXml(boolean indent, boolean withAutoAssignedIds)
	{
		StringBuffer sb = new StringBuffer();
		write(sb, indent, withAutoAssignedIds, 0, new Hashtable());
		return sb.toString();
	}

	/** Adds an attribute while parsing. */
	void addAttribute(String name, String namespaceUri, String value)
	{
		_attributes.addElement(new Attribute(this, name, namespaceUri, value));
	}

	/** Sets an id assigned by the parser. */
	void assignId(String id)
	{
		setAttribute("id", id);
		_isIdAutoAssigned = true;
	}

	Element findById(String id)
	{
		// The search is depth-first in document order, and the first match wins. A null id throws.
		if (id.equals(getAttribute("id")))
		{
			return this;
		}
		for (int i = 0; i < _children.size(); i++)
		{
			if (_children.elementAt(i) instanceof Element)
			{
				Element found = ((Element)_children.elementAt(i)).findById(id);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	void setOwnerDocument(Document ownerDocument)
	{
		_ownerDocument = ownerDocument;
		for (int i = 0; i < _children.size(); i++)
		{
			if (_children.elementAt(i) instanceof Element)
			{
				((Element)_children.elementAt(i)).setOwnerDocument(ownerDocument);
			}
		}
	}

	void detach()
	{
		if (_parent != null)
		{
			_parent.removeChild(this);
		}
	}

	private void adopt(Element child)
	{
		// The child leaves its old parent before the new link is set. When the old parent is this
		// element, the child is removed from _children here too.
		child.detach();
		child._parent = this;
		// The owner document is reset through the whole subtree, only when it differs.
		if (child._ownerDocument != _ownerDocument)
		{
			child.setOwnerDocument(_ownerDocument);
		}
	}

	private int indexOfAttribute(String name)
	{
		for (int i = 0; i < _attributes.size(); i++)
		{
			if (((Attribute)_attributes.elementAt(i)).getName().equals(name))
			{
				return i;
			}
		}
		return -1;
	}

	private boolean isAutoAssignedId(Attribute a)
	{
		return _isIdAutoAssigned && "id".equals(a.getName());
	}

	/**
	 * Writes this element; scope maps the prefixes declared so far ("" for the default) to their URIs.
	 */
	private void write(StringBuffer sb, boolean indent, boolean withAutoAssignedIds, int depth, Hashtable scope)
	{
		String name = getQualifiedName();
		sb.append('<').append(name);
		Hashtable inner = scope;
		for (int i = 0; i < _attributes.size(); i++)
		{
			Attribute a = (Attribute)_attributes.elementAt(i);
			String attributeName = a.getName();
			if (!withAutoAssignedIds && isAutoAssignedId(a))
			{
				continue;
			}
			appendAttribute(sb, attributeName, a.getValue());
			// A declaration written as an attribute also binds its prefix for the children. The
			// scope is cloned on the first change, so the parent's map is never altered.
			if (attributeName.equals("xmlns") || attributeName.startsWith("xmlns:"))
			{
				if (inner == scope)
				{
					inner = (Hashtable)scope.clone();
				}
				// "xmlns" (5 characters) binds the default, ""; for "xmlns:p", substring(6) gives
				// "p".
				inner.put(attributeName.length() == 5 ? "" : attributeName.substring(6), a.getValue());
			}
		}
		// Runs after the explicit attributes, so a prefix they already declare is not declared
		// twice.
		inner = declare(sb, scope, inner, _prefix, _namespaceUri);
		for (int i = 0; i < _attributes.size(); i++)
		{
			Attribute a = (Attribute)_attributes.elementAt(i);
			int colon = a.getName().indexOf(':');
			String prefix = colon < 0 ? null : a.getName().substring(0, colon);
			// The xml and xmlns prefixes are bound by XML itself and are never declared.
			if (prefix != null && a.getNamespaceUri() != null && !prefix.equals("xmlns") && !prefix.equals("xml"))
			{
				inner = declare(sb, scope, inner, prefix, a.getNamespaceUri());
			}
		}
		if (_children.size() == 0)
		{
			sb.append("/>");
			return;
		}
		sb.append('>');
		// Only element-only content is indented, so no whitespace is added to text content.
		boolean isIndented = indent && getFirstTextChild() == null;
		for (int i = 0; i < _children.size(); i++)
		{
			Object child = _children.elementAt(i);
			if (isIndented)
			{
				appendNewLine(sb, depth + 1);
			}
			if (child instanceof Element)
			{
				((Element)child).write(sb, indent, withAutoAssignedIds, depth + 1, inner);
			}
			else
			{
				appendEscaped(sb, (String)child, false);
			}
		}
		if (isIndented)
		{
			appendNewLine(sb, depth);
		}
		sb.append("</").append(name).append('>');
	}

	/**
	 * Writes a declaration for prefix if the scope doesn't bind it to namespaceUri.
	 * @return the scope with that binding.
	 */
	private static Hashtable declare(StringBuffer sb, Hashtable scope, Hashtable inner, String prefix, String namespaceUri)
	{
		String p = prefix == null ? "" : prefix;
		String uri = namespaceUri == null ? "" : namespaceUri;
		String current = (String)inner.get(p);
		// Null and "" count as the same. An element in no namespace needs a declaration only under
		// a non-empty default, and then gets xmlns="".
		if (uri.equals(current == null ? "" : current))
		{
			return inner;
		}
		if (inner == scope)
		{
			inner = (Hashtable)scope.clone();
		}
		inner.put(p, uri);
		appendAttribute(sb, p.length() == 0 ? "xmlns" : "xmlns:" + p, uri);
		return inner;
	}

	private static void appendAttribute(StringBuffer sb, String name, String value)
	{
		sb.append(' ').append(name).append("=\"");
		appendEscaped(sb, value, true);
		sb.append('"');
	}

	private static void appendNewLine(StringBuffer sb, int depth)
	{
		sb.append('\n');
		for (int i = 0; i < depth; i++)
		{
			sb.append('\t');
		}
	}

	private static void appendEscaped(StringBuffer sb, String s, boolean isAttribute)
	{
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				// In attributes, newline and tab are escaped as well, because XML attribute-value
				// normalisation would otherwise turn them into spaces.
				case '\r': sb.append("&#13;"); break;
				case '"': sb.append(isAttribute ? "&quot;" : "\""); break;
				case '\n': sb.append(isAttribute ? "&#10;" : "\n"); break;
				case '\t': sb.append(isAttribute ? "&#9;" : "\t"); break;
				default: sb.append(c);
			}
		}
	}
}
