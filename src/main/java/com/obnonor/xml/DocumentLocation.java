package com.obnonor.xml;

/**
 * Locations of the documents held by a {@link DocumentRegistry}.
 */
public class DocumentLocation
{
	/** Documents shared between the client and the server. */
	public static final int CLIENT_AND_SERVER_SHARED = 0;
}
