package com.obnonor.server.protocol.util;

import java.util.Vector;

/**
 * A protocol constructed for a client, with the objects that wait for it to 
 * be written (see ClientCommunicator.addNotificationObject). Each object is 
 * notified once the protocol was written, or once writing it failed.
 */
public class ProtocolContent
{
	private String _content = null;
	private Vector _notificationObjects = null;

	public ProtocolContent( String content, Vector notificationObjects )
	{
		_content = content;
		_notificationObjects = notificationObjects;
	}

	public String getContent()
	{
		return _content;
	}

	public void notifyObjects()
	{
		for ( int i = 0; i < _notificationObjects.size(); i++ )
		{
			Object o = _notificationObjects.elementAt( i );
			synchronized ( o )
			{
				o.notifyAll();
			}
		}
	}

	public void notifyObjectsOnError()
	{
		notifyObjects();
	}
}
