package com.obnonor.server.messaging;

import com.obnonor.messaging.MessageListener;
import com.obnonor.server.protocol.util.ClientCommunicator;
import com.obnonor.server.protocol.util.ClientServerProtocolService;
import com.obnonor.server.resourcepool.threads.ThreadPool;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.events.ServerSessionListener;
import com.obnonor.util.Base64;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Delivers messages to the client sessions subscribed to a topic (through 
 * their ClientCommunicator) and to the server's MessageListeners.
 */
public class MessagingServiceImpl implements MessagingService, ServerSessionListener
{
	private static final String MSG_SESSION_NOT_REACHABLE = "sessionNotReachable";

	private static Log s_log = LogFactory.getLog( "MessagingService" );

	/**
	 * topic -> Vector of session ids, and topic -> Vector of MessageListeners
	 */
	private Hashtable _topicToSessionIds = new Hashtable();
	private Hashtable _topicToListeners = new Hashtable();

	public void publish( String topic, Element message ) { publishObject( topic, message ); }
	public void publish( String topic, Document message ) { publishObject( topic, message ); }
	public void publish( String topic, Serializable message ) { publishObject( topic, message ); }
	public void publish( String topic, XmlSerializable message ) { publishObject( topic, message ); }
	public void publish( String topic, byte[] message ) { publishObject( topic, message ); }
	public void publish( String topic, String message ) { publishObject( topic, message ); }

	public void send( ServerSession toClient, String topic, Element message ) throws MessageDispatchException { sendObject( toClient, topic, message ); }
	public void send( ServerSession toClient, String topic, Document message ) throws MessageDispatchException { sendObject( toClient, topic, message ); }
	public void send( ServerSession toClient, String topic, Serializable message ) throws MessageDispatchException { sendObject( toClient, topic, message ); }
	public void send( ServerSession toClient, String topic, XmlSerializable message ) throws MessageDispatchException { sendObject( toClient, topic, message ); }
	public void send( ServerSession toClient, String topic, byte[] message ) throws MessageDispatchException { sendObject( toClient, topic, message ); }
	public void send( ServerSession toClient, String topic, String message ) throws MessageDispatchException { sendObject( toClient, topic, message ); }

	public void sendAsynchronously( ServerSession toClient, String topic, Element message ) { sendObjectAsynchronously( toClient, topic, message ); }
	public void sendAsynchronously( ServerSession toClient, String topic, Document message ) { sendObjectAsynchronously( toClient, topic, message ); }
	public void sendAsynchronously( ServerSession toClient, String topic, Serializable message ) { sendObjectAsynchronously( toClient, topic, message ); }
	public void sendAsynchronously( ServerSession toClient, String topic, XmlSerializable message ) { sendObjectAsynchronously( toClient, topic, message ); }
	public void sendAsynchronously( ServerSession toClient, String topic, byte[] message ) { sendObjectAsynchronously( toClient, topic, message ); }
	public void sendAsynchronously( ServerSession toClient, String topic, String message ) { sendObjectAsynchronously( toClient, topic, message ); }

	public void subscribe( String topic, MessageListener listener )
	{
		// The same listener added twice is called twice for each message, and unsubscribe removes
		// only one of the copies.
		add( _topicToListeners, topic, listener );
	}

	public void unsubscribe( String topic, MessageListener listener )
	{
		remove( _topicToListeners, topic, listener );
	}

	public boolean isClientSubscribed( ServerSession client, String topic )
	{
		// Never null: get() returns an empty Vector for an unknown topic.
		return get( _topicToSessionIds, topic ).contains( client.getSessionId() );
	}

	public void subscribeClient( ServerSession client, String topic )
	{
		// Holds the map's lock across the check and the add, so two concurrent calls can't both
		// add the id. A duplicate id would get every message twice, and one unsubscribeClient
		// would leave the other copy behind. The lock is re-entrant, so add() can take it again.
		synchronized ( _topicToSessionIds )
		{
			if ( !isClientSubscribed( client, topic ) )
			{
				add( _topicToSessionIds, topic, client.getSessionId() );
			}
		}
	}

	public void unsubscribeClient( ServerSession client, String topic )
	{
		remove( _topicToSessionIds, topic, client.getSessionId() );
	}

	/**
	 * A message a client published (a csp:message element): it is published 
	 * to the topic, decoded as its encoding says.
	 */
	public void onClientMessage( ServerSession client, Element message )
	{
		// This is null when the element has no text child. With BASE64 that throws, and the
		// message is dropped.
		String text = message.getFirstTextChild();
		String encoding = message.getAttribute( "encoding" );
		Object content = text;
		try
		{
			// Any other encoding, or none, publishes the text as a String.
			if ( "BASE64".equals( encoding ) )
			{
				content = Base64.decode( text.getBytes( "UTF-8" ) );
			}
			else if ( "XMLDOCUMENT".equals( encoding ) )
			{
				content = ParserFactory.getParser().parseXml( text );
			}
			else if ( "XMLELEMENT".equals( encoding ) )
			{
				content = ParserFactory.getParser().parseXml( text ).getRootElement();
			}
		}
		catch ( Exception e )
		{
			// A message that can't be decoded is logged and reaches no subscriber.
			s_log.exception( e );
			return;
		}
		publishObject( message.getAttribute( "topic" ), content );
	}

	public void onSessionEnd( ServerSession session )
	{
		synchronized ( _topicToSessionIds )
		{
			// The topics are snapshotted under the lock, so no subscribeClient can slip in between
			// the topics. Topics whose Vector becomes empty stay in the map.
			Object[] topics = _topicToSessionIds.keySet().toArray();
			for ( int i = 0; i < topics.length; i++ )
			{
				remove( _topicToSessionIds, (String) topics[ i ], session.getSessionId() );
			}
		}
	}

	private void publishObject( String topic, Object message )
	{
		// This is a copy, so delivery runs without the lock, and subscribes or unsubscribes made
		// during delivery don't affect this loop. A session with no communicator (unknown or
		// ended) is skipped without notice.
		Vector sessionIds = get( _topicToSessionIds, topic );
		for ( int i = 0; i < sessionIds.size(); i++ )
		{
			ClientCommunicator communicator = getCommunicator( (String) sessionIds.elementAt( i ) );
			if ( communicator != null )
			{
				deliver( communicator, topic, message );
			}
		}
		Vector listeners = get( _topicToListeners, topic );
		for ( int i = 0; i < listeners.size(); i++ )
		{
			// Only a RuntimeException is caught: a failing listener is logged, and the listeners
			// after it still get the message.
			try
			{
				( (MessageListener) listeners.elementAt( i ) ).onMessage( topic, message );
			}
			catch ( RuntimeException e )
			{
				s_log.exception( e );
			}
		}
	}

	private void sendObject( ServerSession toClient, String topic, Object message ) throws MessageDispatchException
	{
		ClientCommunicator communicator = getCommunicator( toClient.getSessionId() );
		// An ended session counts as unreachable even while a communicator is still registered for
		// it.
		if ( communicator == null || !toClient.isValid() )
		{
			throw new MessageDispatchException( MSG_SESSION_NOT_REACHABLE, toClient.getSessionId() );
		}
		deliver( communicator, topic, message );
	}

	private void sendObjectAsynchronously( final ServerSession toClient, final String topic, final Object message )
	{
		// A failure of the send is only logged; the caller is never told.
		ThreadPool.submit( new Runnable()
		{
			public void run()
			{
				try
				{
					sendObject( toClient, topic, message );
				}
				catch ( MessageDispatchException e )
				{
					s_log.exception( e );
				}
			}
		} );
	}

	private static void deliver( ClientCommunicator communicator, String topic, Object message )
	{
		// The order of the checks decides the route. An object that is both XmlSerializable and
		// Serializable goes as XmlSerializable, and anything unmatched is cast to Serializable.
		if ( message instanceof String ) communicator.publishMessage( topic, (String) message );
		else if ( message instanceof byte[] ) communicator.publishMessage( topic, (byte[]) message );
		else if ( message instanceof Element ) communicator.publishMessage( topic, (Element) message );
		else if ( message instanceof Document ) communicator.publishMessage( topic, (Document) message );
		else if ( message instanceof XmlSerializable ) communicator.publishMessage( topic, (XmlSerializable) message );
		else communicator.publishMessage( topic, (Serializable) message );
	}

	private static ClientCommunicator getCommunicator( String sessionId )
	{
		ClientServerProtocolService csp = (ClientServerProtocolService) ServiceManager.getServiceByInterface( ClientServerProtocolService.class );
		return csp.getClientCommunicator( sessionId );
	}

	private static Vector get( Hashtable map, String topic )
	{
		synchronized ( map )
		{
			Vector v = (Vector) map.get( topic );
			// The caller gets a snapshot it can iterate without the lock, or an empty Vector for
			// an unknown topic.
			return ( v == null ) ? new Vector() : (Vector) v.clone();
		}
	}

	private static void add( Hashtable map, String topic, Object o )
	{
		synchronized ( map )
		{
			Vector v = (Vector) map.get( topic );
			if ( v == null )
			{
				v = new Vector();
				// Vectors are never taken out of the map again, even when empty.
				map.put( topic, v );
			}
			v.addElement( o );
		}
	}

	private static void remove( Hashtable map, String topic, Object o )
	{
		synchronized ( map )
		{
			Vector v = (Vector) map.get( topic );
			if ( v != null )
			{
				// Removes only the first occurrence. Removing an absent object, or from an unknown
				// topic, does nothing.
				v.removeElement( o );
			}
		}
	}
}
