package com.obnonor.util;

import com.obnonor.xml.ParserException;

/**
 * An object that writes itself as XML and reads itself back from it.
 * Implementations have a public no-argument constructor.
 */
public interface XmlSerializable
{
	public String toXml();

	public void fromXml( String xml ) throws ParserException;
}
