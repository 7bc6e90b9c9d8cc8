package com.obnonor.xml;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The parser, on the JDK's namespace-aware SAX parser. Not thread safe: one per parse.
 */
class ParserImpl
	implements ExtendedParser
{
	private static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";
	private static SAXParserFactory s_factory = SAXParserFactory.newInstance();

	static
	{
		// Namespace awareness makes SAX report startPrefixMapping, local names and URIs, which
		// Handler relies on to build elements and xmlns attributes.
		s_factory.setNamespaceAware(true);
		try
		{
			// a document's DTD and entities may be declared inside it; no other file or address is read
			s_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			s_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			s_factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception e)
		{
			// If one of these features is not supported, the class fails to load instead of
			// parsing with a different entity setup.
			throw new ExceptionInInitializerError(e);
		}
	}

	private DocumentRegistry _registry = null;

	public Document parseXml(String xml) throws ParserException
	{
		return parseXmlWithProcessing(xml, null, null, null);
	}

	public Document parseXml(Reader reader) throws ParserException
	{
		return parseXmlWithProcessing(reader, null, null, null);
	}

	public Document createEmptyDocument()
	{
		return new Document();
	}

	public Document parseXmlWithProcessing(String xml, DocumentRegistry registry, String idPrefix, Vector parserListeners)
		throws ParserException
	{
		if (xml == null)
		{
			throw new EmptyDocumentException();
		}
		return parseXmlWithProcessing(new StringReader(xml), registry, idPrefix, parserListeners);
	}

	public Document parseXmlWithProcessing(Reader reader, DocumentRegistry registry, String idPrefix, Vector parserListeners)
		throws ParserException
	{
		_registry = registry;
		// Ids are assigned only when a registry is given. A null prefix then becomes "", so the
		// ids run "0", "1", "2"...
		Handler handler = new Handler(registry == null ? null : (idPrefix == null ? "" : idPrefix));
		try
		{
			// skip leading white space, so that an empty input is recognised
			PushbackReader in = new PushbackReader(reader, 1);
			int c;
			do
			{
				c = in.read();
			}
			while (c != -1 && Character.isWhitespace((char)c));
			if (c == -1)
			{
				throw new EmptyDocumentException();
			}
			// Puts the first non-white-space character back for the SAX parser. A push-back buffer
			// of one is enough because only one character is ever unread.
			in.unread(c);
			SAXParser saxParser;
			// SAXParserFactory gives no thread-safety promise, and parsers can run on several
			// threads at once while sharing s_factory.
			synchronized (s_factory)
			{
				saxParser = s_factory.newSAXParser();
			}
			saxParser.parse(new InputSource(in), handler);
		}
		catch (SAXParseException e)
		{
			// The cause is the exception the handler or reader wrapped, when there is one, so
			// callers see the underlying failure.
			throw new ParserException("Line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage(),
				e.getException() != null ? e.getException() : e);
		}
		catch (SAXException e)
		{
			throw new ParserException(e.getMessage(), e.getException() != null ? e.getException() : e);
		}
		catch (IOException e)
		{
			throw new ParserException(e.getMessage(), e);
		}
		catch (ParserConfigurationException e)
		{
			throw new ParserException(e.getMessage(), e);
		}
		// Listeners run only after the whole tree is built, so each element they receive already
		// has its complete subtree.
		if (parserListeners != null)
		{
			callListeners(parserListeners, handler._document.getRootElement());
		}
		return handler._document;
	}

	public DocumentRegistry getDocumentRegistry()
	{
		return _registry;
	}

	/**
	 * Calls the listeners with element and its descendants, in document order.
	 */
	private void callListeners(Vector parserListeners, Element element)
	{
		// Every listener sees an element before any of its children are visited: parent first,
		// then depth first.
		for (int i = 0; i < parserListeners.size(); i++)
		{
			((ParserListener)parserListeners.elementAt(i)).onElementParsed(this, element);
		}
		Vector children = element.getChildren();
		for (int i = 0; i < children.size(); i++)
		{
			if (children.elementAt(i) instanceof Element)
			{
				callListeners(parserListeners, (Element)children.elementAt(i));
			}
		}
	}

	/**
	 * Builds the tree from the SAX events.
	 */
	private static class Handler
		extends DefaultHandler
	{
		private Document _document = new Document();
		private Element _current = null;
		private StringBuffer _text = new StringBuffer();
		private Vector _declarations = new Vector();	// Contains attribute name, URI, name, URI...
		private String _idPrefix;		// null when no ids are to be assigned
		private int _idCounter = 0;

		Handler(String idPrefix)
		{
			_idPrefix = idPrefix;
		}

		public void startPrefixMapping(String prefix, String uri)
		{
			// Prefix mappings arrive before the startElement of the element that declares them.
			// The default namespace is recorded as plain "xmlns".
			_declarations.addElement(prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix);
			_declarations.addElement(uri);
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
			// Pending text is flushed at every element boundary, so it lands in the right parent
			// in its order among the child elements.
			flushText();
			int colon = qName.indexOf(':');
			Element element = new Element(_document, colon < 0 ? null : qName.substring(0, colon), localName,
				uri.length() == 0 ? null : uri);
			// The list holds pairs: the attribute name at i and its URI at i + 1.
			for (int i = 0; i < _declarations.size(); i += 2)
			{
				element.addAttribute((String)_declarations.elementAt(i), XMLNS_URI, (String)_declarations.elementAt(i + 1));
			}
			// Cleared so that each declaration is added only to the element that declared it.
			_declarations.removeAllElements();
			for (int i = 0; i < attributes.getLength(); i++)
			{
				String attributeUri = attributes.getURI(i);
				element.addAttribute(attributes.getQName(i), attributeUri.length() == 0 ? null : attributeUri,
					attributes.getValue(i));
			}
			// An id already in the document is kept. The counter advances only when an id is
			// assigned, so with prefix "p" elements get p0, p1, ...
			if (_idPrefix != null && element.getAttribute("id") == null)
			{
				element.assignId(_idPrefix + _idCounter++);
			}
			if (_current == null)
			{
				_document.setRootElement(element);
			}
			else
			{
				_current.appendChild(element);
			}
			_current = element;
		}

		public void endElement(String uri, String localName, String qName)
		{
			flushText();
			_current = _current.getParent();
		}

		public void characters(char[] ch, int start, int length)
		{
			// SAX may split one run of text over several calls. The pieces are joined until the
			// next element boundary.
			_text.append(ch, start, length);
		}

		/**
		 * Adds the text collected so far as a child, unless it is only white space.
		 */
		private void flushText()
		{
			// A run made only of white space is dropped. Otherwise the whole run is kept,
			// including its surrounding white space.
			for (int i = 0; i < _text.length(); i++)
			{
				if (!Character.isWhitespace(_text.charAt(i)))
				{
					_current.getChildren().addElement(_text.toString());
					break;
				}
			}
			_text.setLength(0);
		}
	}
}
