package com.obnonor.messaging;

/**
 * A server-side subscriber of a topic (see MessagingService.subscribe).
 */
public interface MessageListener
{
	/**
	 * Called with each message published to the topic: a String, byte[], 
	 * Serializable, XmlSerializable, Document or Element.
	 */
	public void onMessage( String topic, Object message );
}
