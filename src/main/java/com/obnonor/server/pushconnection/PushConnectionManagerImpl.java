package com.obnonor.server.pushconnection;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.protocol.util.ClientCommunicator;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.servlet.wrapper.MultipartServletOutputStreamWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletResponseWrapper;
import com.obnonor.server.session.InvalidSessionException;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.events.ServerSessionListener;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

import java.util.Hashtable;

/**
 * Runs the push connections: one open connection per session at most. When a 
 * session ends, its connection carries the session timeout, then ends.
 */
public class PushConnectionManagerImpl implements PushConnectionManager, ServerSessionListener
{
	private static final String MSG_INVALID_SESSION = "invalidSession";

	private static Log s_log = LogFactory.getLog( "PushConnectionManager" );

	private Hashtable _sessionIdToConnection = new Hashtable();
	private long _pingInterval = Configuration.getInterval( "/server/push-connection-manager/ping-interval", 30000L ).longValue();

	public PushConnection findById( String sessionId ) throws InvalidSessionException
	{
		if ( sessionId == null || ServiceManager.getSessionManager().findById( sessionId ) == null )
		{
			throw new InvalidSessionException( MSG_INVALID_SESSION, sessionId );
		}
		return (PushConnection) _sessionIdToConnection.get( sessionId );
	}

	/**
	 * Turns the response into the session's push connection and runs it on 
	 * the calling thread until it ends. An open connection of the session is 
	 * closed first.
	 */
	public void runPushConnection( ServerSession session, ClientCommunicator communicator, ObnonorServletResponseWrapper response )
	{
		closePushConnection( session.getSessionId() );
		response.setIsThisResponseAPushConnection( true );
		PushConnectionImpl connection = new PushConnectionImpl( session, communicator,
			(MultipartServletOutputStreamWrapper) response.getOutputStream(), _pingInterval );
		_sessionIdToConnection.put( session.getSessionId(), connection );
		try
		{
			connection.run();
		}
		catch ( Exception e )
		{
			if ( s_log.isDebug() )
			{
				s_log.exception( e );
			}
		}
		finally
		{
			_sessionIdToConnection.remove( session.getSessionId(), connection );
		}
	}

	/**
	 * Tells the client its push connection closes, and closes it.
	 */
	public void closePushConnection( String sessionId )
	{
		PushConnection connection = (PushConnection) _sessionIdToConnection.get( sessionId );
		if ( connection != null )
		{
			ClientCommunicator communicator = ( (PushConnectionImpl) connection )._communicator;
			communicator.closePushConnection();
			connection.close();
		}
	}

	public void onSessionEnd( ServerSession session )
	{
		PushConnection connection = (PushConnection) _sessionIdToConnection.get( session.getSessionId() );
		if ( connection != null )
		{
			( (PushConnectionImpl) connection )._communicator.sessionTimeout();
			connection.close();
		}
	}
}
