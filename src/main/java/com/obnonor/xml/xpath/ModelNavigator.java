package com.obnonor.xml.xpath;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.util.Iterator;
import java.util.Vector;

import org.jaxen.BaseXPath;
import org.jaxen.DefaultNavigator;
import org.jaxen.JaxenConstants;
import org.jaxen.JaxenException;
import org.jaxen.util.SingleObjectIterator;

/**
 * Jaxen navigator over the {@link Document}/{@link Element} model. Nodes are Document, Element,
 * {@link Attribute} and {@link Text}. Every namespace URI is reported as "" and every name as the
 * local name, so that name tests match local names whatever the prefix or namespace.
 * Namespace declarations are not attributes here.
 */
class ModelNavigator
	extends DefaultNavigator
{
	static final ModelNavigator s_instance = new ModelNavigator();

	public Iterator getChildAxisIterator(Object contextNode)
	{
		if (contextNode instanceof Document)
		{
			Element root = ((Document)contextNode).getRootElement();
			return root == null ? JaxenConstants.EMPTY_ITERATOR : new SingleObjectIterator(root);
		}
		if (!(contextNode instanceof Element))
		{
			return JaxenConstants.EMPTY_ITERATOR;
		}
		Element element = (Element)contextNode;
		Vector children = element.getChildren();
		Vector nodes = new Vector(children.size());
		for (int i = 0; i < children.size(); i++)
		{
			Object child = children.elementAt(i);
			nodes.addElement(child instanceof String ? new Text(element, i, (String)child) : child);
		}
		return nodes.iterator();
	}

	public Iterator getParentAxisIterator(Object contextNode)
	{
		Object parent = getParentNode(contextNode);
		return parent == null ? JaxenConstants.EMPTY_ITERATOR : new SingleObjectIterator(parent);
	}

	public Iterator getAttributeAxisIterator(Object contextNode)
	{
		if (!(contextNode instanceof Element))
		{
			return JaxenConstants.EMPTY_ITERATOR;
		}
		Vector attributes = ((Element)contextNode).getAttributes();
		Vector nodes = new Vector(attributes.size());
		for (int i = 0; i < attributes.size(); i++)
		{
			String name = ((Attribute)attributes.elementAt(i)).getName();
			if (!name.equals("xmlns") && !name.startsWith("xmlns:"))
			{
				nodes.addElement(attributes.elementAt(i));
			}
		}
		return nodes.iterator();
	}

	/**
	 * The parent of an element is its parent element, or its document if it is the root.
	 */
	public Object getParentNode(Object node)
	{
		if (node instanceof Element)
		{
			Element element = (Element)node;
			if (element.getParent() != null)
			{
				return element.getParent();
			}
			Document document = element.getOwnerDocument();
			return document != null && document.getRootElement() == element ? document : null;
		}
		if (node instanceof Attribute)
		{
			return ((Attribute)node).getParent();
		}
		if (node instanceof Text)
		{
			return ((Text)node).getParent();
		}
		return null;
	}

	/**
	 * @return the document of the node, or the top element of a detached tree.
	 */
	public Object getDocumentNode(Object contextNode)
	{
		Object node = contextNode;
		for (Object parent = getParentNode(node); parent != null; parent = getParentNode(node))
		{
			node = parent;
		}
		return node;
	}

	public String getElementNamespaceUri(Object element)
	{
		return "";
	}

	public String getElementName(Object element)
	{
		return ((Element)element).getLocalName();
	}

	public String getElementQName(Object element)
	{
		return ((Element)element).getQualifiedName();
	}

	public String getAttributeNamespaceUri(Object attribute)
	{
		return "";
	}

	public String getAttributeName(Object attribute)
	{
		String name = ((Attribute)attribute).getName();
		return name.substring(name.indexOf(':') + 1);
	}

	public String getAttributeQName(Object attribute)
	{
		return ((Attribute)attribute).getName();
	}

	public boolean isDocument(Object object)
	{
		return object instanceof Document;
	}

	public boolean isElement(Object object)
	{
		return object instanceof Element;
	}

	public boolean isAttribute(Object object)
	{
		return object instanceof Attribute;
	}

	public boolean isNamespace(Object object)
	{
		return false;
	}

	public boolean isComment(Object object)
	{
		return false;
	}

	public boolean isText(Object object)
	{
		return object instanceof Text;
	}

	public boolean isProcessingInstruction(Object object)
	{
		return false;
	}

	public String getCommentStringValue(Object comment)
	{
		return null;
	}

	/**
	 * @return the concatenation of the texts below the element.
	 */
	public String getElementStringValue(Object element)
	{
		StringBuffer sb = new StringBuffer();
		appendText(sb, (Element)element);
		return sb.toString();
	}

	public String getAttributeStringValue(Object attribute)
	{
		return ((Attribute)attribute).getValue();
	}

	public String getNamespaceStringValue(Object namespace)
	{
		return null;
	}

	public String getTextStringValue(Object text)
	{
		return ((Text)text).getText();
	}

	public String getNamespacePrefix(Object namespace)
	{
		return null;
	}

	public org.jaxen.XPath parseXPath(String xpath) throws JaxenException
	{
		return new BaseXPath(xpath, this);
	}

	private static void appendText(StringBuffer sb, Element element)
	{
		Vector children = element.getChildren();
		for (int i = 0; i < children.size(); i++)
		{
			Object child = children.elementAt(i);
			if (child instanceof String)
			{
				sb.append((String)child);
			}
			else
			{
				appendText(sb, (Element)child);
			}
		}
	}
}
