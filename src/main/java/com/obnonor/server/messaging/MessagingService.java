package com.obnonor.server.messaging;

import com.obnonor.messaging.MessageListener;
import com.obnonor.server.services.Service;
import com.obnonor.server.session.ServerSession;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.io.Serializable;

/**
 * Server-side messaging contract with one overload per payload type (Element, Document,
 * Serializable, XmlSerializable, byte[] and String) for publish, send and sendAsynchronously. The
 * static type at the call site picks the overload. A bare null message is therefore ambiguous,
 * since String and byte[] are both Serializable, and needs a cast. publish goes to every
 * subscriber of a topic, while send and sendAsynchronously target one ServerSession. Only publish
 * and send declare MessageDispatchException, so a caller of sendAsynchronously learns of a failed
 * delivery only from the log. ClientCommunicator compares String publishes against
 * OBNONOR_INTERNAL_LIVE_TOPIC to route them as live messages. The other payload types on that
 * topic take the ordinary path.
 */
public interface MessagingService extends Service {

	/**
	 * This topic is used to send content to all live push clients
	 */
	public static final String OBNONOR_INTERNAL_LIVE_TOPIC = "OBNONOR_PLATFORM_INTERNAL_LIVE_TOPIC";

	/**
	 * Publish messages to all members subscribed to the given topic
	 * 
	 * @param topic
	 *            the topic of the messages
	 * @param message
	 *            the object to publish
	 * @exception MessageDispatchException
	 *                will be thrown when the message could not be dispatched
	 */
	public void publish(String topic, Element message)
			throws MessageDispatchException;

	/**
	 * Publish messages to all members subscribed to the given topic
	 * 
	 * @param topic
	 *            the topic of the messages
	 * @param message
	 *            the object to publish
	 * @exception MessageDispatchException
	 *                will be thrown when the message could not be dispatched
	 */
	public void publish(String topic, Document message)
			throws MessageDispatchException;

	/**
	 * Publish messages to all members subscribed to the given topic
	 * 
	 * @param topic
	 *            the topic of the messages
	 * @param message
	 *            the object to publish
	 * @exception MessageDispatchException
	 *                will be thrown when the message could not be dispatched
	 */
	public void publish(String topic, Serializable message)
			throws MessageDispatchException;

	/**
	 * Publish messages to all members subscribed to the given topic
	 * 
	 * @param topic
	 *            the topic of the messages
	 * @param message
	 *            the object to publish
	 * @exception MessageDispatchException
	 *                will be thrown when the message could not be dispatched
	 */
	public void publish(String topic, XmlSerializable message)
			throws MessageDispatchException;

	/**
	 * Publish messages to all members subscribed to the given topic
	 * 
	 * @param topic
	 *            the topic of the messages
	 * @param message
	 *            the object to publish
	 * @exception MessageDispatchException
	 *                will be thrown when the message could not be dispatched
	 */
	public void publish(String topic, byte[] message)
			throws MessageDispatchException;

	/**
	 * Publish messages to all members subscribed to the given topic
	 * 
	 * @param topic
	 *            the topic of the messages
	 * @param message
	 *            the object to publish
	 * @exception MessageDispatchException
	 *                will be thrown when the message could not be dispatched
	 */
	public void publish(String topic, String message)
			throws MessageDispatchException;

	/**
	 * Send a message stored as an Element object to a specific ServerSession.
	 * This is a synchronous operation. The MessageDispatchException may be
	 * thrown in the event that the message could not be sent to the client.
	 * 
	 * @param toClient
	 *            the ServerSession representing the client
	 * @param topic
	 *            an identifier for the type of message being sent
	 * @param message
	 *            the message content
	 * @exception MessageDispatchException
	 *                will be thrown when the message could not be dispatched
	 */
	public void send(ServerSession toClient, String topic, Element message)
			throws MessageDispatchException;

	/**
	 * Send a message stored as an Element object to a specific ServerSession.
	 * This is an asynchronous operation. Any associated exceptions will be
	 * logged instead of passed on to the caller. If the caller is required to
	 * be informed about any exceptions then call send() instead.
	 * 
	 * @param toClient
	 *            the ServerSession representing the client
	 * @param topic
	 *            an identifier for the type of message being sent
	 * @param message
	 *            the message content
	 */
	public void sendAsynchronously(ServerSession toClient, String topic,
			Element message);

	/**
	 * Send a message stored as a Document object to a specific ServerSession.
	 * This is a synchronous operation. The MessageDispatchException may be
	 * thrown in the event that the message could not be sent to the client.
	 * 
	 * @param toClient
	 *            the ServerSession representing the client
	 * @param topic
	 *            an identifier for the type of message being sent
	 * @param message
	 *            the message content
	 * @exception MessageDispatchException
	 *                will be thrown when the message could not be dispatched
	 */
	public void send(ServerSession toClient, String topic, Document message)
			throws MessageDispatchException;

	/**
	 * Send a message stored as a Document object to a specific ServerSession.
	 * This is an asynchronous operation. Any associated exceptions will be
	 * logged instead of passed on to the caller. If the caller is required to
	 * be informed about any exceptions then call send() instead.
	 * 
	 * @param toClient
	 *            the ServerSession representing the client
	 * @param topic
	 *            an identifier for the type of message being sent
	 * @param message
	 *            the message content
	 */
	public void sendAsynchronously(ServerSession toClient, String topic,
			Document message);

	/**
	 * Send a message stored as a Serializable object to a specific
	 * ServerSession. This is a synchronous operation. The
	 * MessageDispatchException may be thrown in the event that the message
	 * could not be sent to the client.
	 * 
	 * @param toClient
	 *            the ServerSession representing the client
	 * @param topic
	 *            an identifier for the type of message being sent
	 * @param message
	 *            the message content
	 * @exception MessageDispatchException
	 *                will be thrown when the message could not be dispatched
	 */
	public void send(ServerSession toClient, String topic,
			Serializable message) throws MessageDispatchException;

	/**
	 * Send a message stored as a Serializable object to a specific
	 * ServerSession. This is an asynchronous operation. Any associated
	 * exceptions will be logged instead of passed on to the caller. If the
	 * caller is required to be informed about any exceptions then call send()
	 * instead.
	 * 
	 * @param toClient
	 *            the ServerSession representing the client
	 * @param topic
	 *            an identifier for the type of message being sent
	 * @param message
	 *            the message content
	 */
	public void sendAsynchronously(ServerSession toClient, String topic,
			Serializable message);

	/**
	 * Send a message stored as a XmlSerializable object to a specific
	 * ServerSession. This is a synchronous operation. The
	 * MessageDispatchException may be thrown in the event that the message
	 * could not be sent to the client.
	 * 
	 * @param toClient
	 *            the ServerSession representing the client
	 * @param topic
	 *            an identifier for the type of message being sent
	 * @param message
	 *            the message content
	 * @exception MessageDispatchException
	 *                will be thrown when the message could not be dispatched
	 */
	public void send(ServerSession toClient, String topic,
			XmlSerializable message) throws MessageDispatchException;

	/**
	 * Send a message stored as a XmlSerializable object to a specific
	 * ServerSession. This is an asynchronous operation. Any associated
	 * exceptions will be logged instead of passed on to the caller. If the
	 * caller is required to be informed about any exceptions then call send()
	 * instead.
	 * 
	 * @param toClient
	 *            the ServerSession representing the client
	 * @param topic
	 *            an identifier for the type of message being sent
	 * @param message
	 *            the message content
	 */
	public void sendAsynchronously(ServerSession toClient, String topic,
			XmlSerializable message);

	/**
	 * Send a message stored as a byte array to a specific ServerSession. This
	 * is a synchronous operation. The MessageDispatchException may be thrown in
	 * the event that the message could not be sent to the client.
	 * 
	 * @param toClient
	 *            the ServerSession representing the client
	 * @param topic
	 *            an identifier for the type of message being sent
	 * @param message
	 *            the message content
	 * @exception MessageDispatchException
	 *                will be thrown when the message could not be dispatched
	 */
	public void send(ServerSession toClient, String topic, byte[] message)
			throws MessageDispatchException;

	/**
	 * Send a message stored as a byte array to a specific ServerSession. This
	 * is an asynchronous operation. Any associated exceptions will be logged
	 * instead of passed on to the caller. If the caller is required to be
	 * informed about any exceptions then call send() instead.
	 * 
	 * @param toClient
	 *            the ServerSession representing the client
	 * @param topic
	 *            an identifier for the type of message being sent
	 * @param message
	 *            the message content
	 */
	public void sendAsynchronously(ServerSession toClient, String topic,
			byte[] message);

	/**
	 * Send a message stored as a String object to a specific ServerSession.
	 * This is a synchronous operation. The MessageDispatchException may be
	 * thrown in the event that the message could not be sent to the client.
	 * 
	 * @param toClient
	 *            the ServerSession representing the client
	 * @param topic
	 *            an identifier for the type of message being sent
	 * @param message
	 *            the message content
	 * @exception MessageDispatchException
	 *                will be thrown when the message could not be dispatched
	 */
	public void send(ServerSession toClient, String topic, String message)
			throws MessageDispatchException;

	/**
	 * Send a message stored as a String object to a specific ServerSession.
	 * This is an asynchronous operation. Any associated exceptions will be
	 * logged instead of passed on to the caller. If the caller is required to
	 * be informed about any exceptions then call send() instead.
	 * 
	 * @param toClient
	 *            the ServerSession representing the client
	 * @param topic
	 *            an identifier for the type of message being sent
	 * @param message
	 *            the message content
	 */
	public void sendAsynchronously(ServerSession toClient, String topic,
			String message);

	/**
	 * Subscribe to a topic
	 * 
	 * @param topic
	 *            the topic
	 * @param listener
	 *            the listener to add as a subscriber of the topic.
	 * @see com.obnonor.messaging.MessageListener
	 */
	public void subscribe(String topic, MessageListener listener);

	/**
	 * Unsubscribe from a topic
	 * 
	 * @param topic
	 *            the topic
	 * @param listener
	 *            the listener to remove from listening to the topic.
	 * @see com.obnonor.messaging.MessageListener
	 */
	public void unsubscribe(String topic, MessageListener listener);

	/**
	 * Check whether the client is subscribed to a certain topic
	 * 
	 * @param client
	 *            the ServerSession representing the client
	 * @param topic
	 *            the topic
	 * @return <code>true</code> if the client is subscribed.
	 *         <code>false</code> otherwise.
	 */
	public boolean isClientSubscribed(ServerSession client, String topic);

}
