package com.obnonor.server.protocol.util;

import com.obnonor.server.messaging.MessagingService;
import com.obnonor.server.messaging.MessagingServiceImpl;
import com.obnonor.server.pushconnection.PushConnectionManagerImpl;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.servlet.wrapper.ObnonorServletResponseWrapper;
import com.obnonor.server.session.ServerSession;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.Element;
import com.obnonor.xml.Parser;
import com.obnonor.xml.ParserListener;

import java.util.Vector;

/**
 * Carries out the commands a client sends in its protocol: pings, reliable 
 * messaging acks and naks, messages and subscriptions, push connections and 
 * the invalidation of its session.
 */
public class SessionProtocolParserListener implements ParserListener
{
	private static final String CSP_NAMESPACE = "http://obnonor.com/protocol";
	private static final String RMSG_NAMESPACE = "http://obnonor.com/reliableMessaging";
	private static final String RELIABLE_WRAPPER = "reliable-message-wrapper";

	private static Log s_log = LogFactory.getLog( "Protocol" );

	private ServerSession _session = null;
	private ClientCommunicator _communicator = null;
	private PingRegistry _pingRegistry = null;
	private int _lastReceivedSeqno = 0;

	/**
	 * The reliable wrappers received again: their commands were carried out already.
	 */
	private Vector _duplicateWrappers = new Vector();

	public SessionProtocolParserListener( ServerSession session, ClientCommunicator communicator, PingRegistry pingRegistry )
	{
		_session = session;
		_communicator = communicator;
		_pingRegistry = pingRegistry;
	}

	public void onElementParsed( Parser parser, Element element )
	{
		if ( element.getParent() == null )
		{
			_duplicateWrappers.removeAllElements();
		}
		if ( isInDuplicateWrapper( element ) )
		{
			return;
		}
		String name = element.getLocalName();
		if ( RMSG_NAMESPACE.equals( element.getNamespaceUri() ) )
		{
			onReliableMessagingCommand( name, element );
		}
		else if ( CSP_NAMESPACE.equals( element.getNamespaceUri() ) )
		{
			onCommand( name, element, parser );
		}
	}

	private synchronized void onReliableMessagingCommand( String name, Element element )
	{
		ReliableMessageBucket bucket = _communicator.getOutgoingMessageCache();
		if ( "message-ack".equals( name ) )
		{
			bucket.onMessageAck( new Integer( element.getAttribute( "seqno" ).trim() ) );
		}
		else if ( "message-nak".equals( name ) )
		{
			if ( element.getAttribute( "seqno" ) != null )
			{
				resend( bucket, Integer.parseInt( element.getAttribute( "seqno" ).trim() ) );
			}
			for ( int i = 0; i < element.getChildCount(); i++ )
			{
				Element interval = (Element) element.getChildAt( i );
				int end = Integer.parseInt( interval.getAttribute( "end" ).trim() );
				for ( int seqno = Integer.parseInt( interval.getAttribute( "start" ).trim() ); seqno <= end; seqno++ )
				{
					resend( bucket, seqno );
				}
			}
		}
		else if ( RELIABLE_WRAPPER.equals( name ) )
		{
			int seqno = Integer.parseInt( element.getAttribute( "seqno" ).trim() );
			_communicator.ackMessage( seqno );
			if ( seqno <= _lastReceivedSeqno )
			{
				_duplicateWrappers.addElement( element );
				return;
			}
			if ( seqno > _lastReceivedSeqno + 1 )
			{
				_communicator.nakMessages( _lastReceivedSeqno + 1, seqno - 1 );
			}
			_lastReceivedSeqno = seqno;
		}
	}

	private void resend( ReliableMessageBucket bucket, int seqno )
	{
		String message = bucket.getMessage( new Integer( seqno ) );
		if ( message == null )
		{
			_communicator.nakFailure( seqno );
		}
		else
		{
			bucket.resetMessageTimestamp( new Integer( seqno ) );
			_communicator.resendReliableMessage( message );
		}
	}

	private void onCommand( String name, Element element, Parser parser )
	{
		if ( "ping".equals( name ) )
		{
			_communicator.pingReply( element.getAttribute( "id" ) );
		}
		else if ( "ping-reply".equals( name ) )
		{
			_pingRegistry.removePingId( element.getAttribute( "id" ) );
		}
		else if ( "message".equals( name ) )
		{
			getMessagingService().onClientMessage( _session, element );
		}
		else if ( "subscribe".equals( name ) )
		{
			getMessagingService().subscribeClient( _session, element.getAttribute( "topic" ) );
		}
		else if ( "unsubscribe".equals( name ) )
		{
			getMessagingService().unsubscribeClient( _session, element.getAttribute( "topic" ) );
		}
		else if ( "open-push-connection".equals( name ) )
		{
			ObnonorServletResponseWrapper response = RequestResponseRegistry.getInstance().getResponse( parser );
			( (PushConnectionManagerImpl) ServiceManager.getPushConnectionManager() ).runPushConnection( _session, _communicator, response );
		}
		else if ( "close-push-connection".equals( name ) )
		{
			( (PushConnectionManagerImpl) ServiceManager.getPushConnectionManager() ).closePushConnection( _session.getSessionId() );
		}
		else if ( "invalidate-session".equals( name ) )
		{
			ObnonorServletResponseWrapper response = RequestResponseRegistry.getInstance().getResponse( parser );
			if ( response != null )
			{
				response.setIsClientSideInvalidation( true );
			}
			_session.invalidate();
		}
	}

	private boolean isInDuplicateWrapper( Element element )
	{
		for ( Element e = element.getParent(); e != null && !_duplicateWrappers.isEmpty(); e = e.getParent() )
		{
			if ( _duplicateWrappers.contains( e ) )
			{
				return true;
			}
		}
		return false;
	}

	private static MessagingServiceImpl getMessagingService()
	{
		return (MessagingServiceImpl) ServiceManager.getServiceByInterface( MessagingService.class );
	}
}
