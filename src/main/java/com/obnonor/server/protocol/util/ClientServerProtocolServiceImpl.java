package com.obnonor.server.protocol.util;

import com.obnonor.server.session.InitialSessionConfig;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.events.ServerSessionListener2;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterFactory;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Makes the ClientCommunicator of each new session, registers the session's 
 * protocol parser listener and sends the session its configuration; drops 
 * them when the session ends.
 */
public class ClientServerProtocolServiceImpl implements ClientServerProtocolService, ServerSessionListener2
{
	private Hashtable _sessionIdToCommunicator = new Hashtable();
	private PerformanceMeter _perfMeter = PerformanceMeterFactory.getPerformanceMeter( "ClientCommunicator" );

	public ClientCommunicator getClientCommunicator( String sessionId )
	{
		return ( sessionId == null ) ? null : (ClientCommunicator) _sessionIdToCommunicator.get( sessionId );
	}

	public void onSessionCreation( ServerSession session, InitialSessionConfig config, HttpServletRequest req )
	{
		PingRegistry pingRegistry = new PingRegistry();
		ReliableMessageBucket bucket = new ReliableMessageBucket( config.getMessageTimeToLive(), config.getCacheCleanupTaskPeriod(), _perfMeter );
		ClientCommunicator communicator = new ClientCommunicator( session, _perfMeter, pingRegistry, bucket );
		_sessionIdToCommunicator.put( session.getSessionId(), communicator );
		ParserListenerRegistry.addParserListener( session.getSessionId(), new SessionProtocolParserListener( session, communicator, pingRegistry ) );
		communicator.sendSessionConfig( config, false );
	}

	public void onSessionEnd( ServerSession session )
	{
		ClientCommunicator communicator = (ClientCommunicator) _sessionIdToCommunicator.remove( session.getSessionId() );
		ParserListenerRegistry.removeParserListenersForSession( session.getSessionId() );
		if ( communicator != null )
		{
			communicator.sessionTimeout();
			communicator.getOutgoingMessageCache().stopBucketCleanup();
		}
	}
}
