package com.obnonor.server.session.queues;

/**
 * A dropped DOM update.
 */
public interface DomChangeDropEvent extends DropEvent
{
	public String getUpdateXml();

	public String getDocumentName();
}
