package com.obnonor.server.session;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.events.ServerSessionListener;
import com.obnonor.server.session.events.ServerSessionListener2;
import com.obnonor.server.util.ObnonorClassLoader;
import com.obnonor.server.xml.ServerDocumentRegistry;
import com.obnonor.session.SessionConfig;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Creates the server sessions with the session settings of obnonor.xml 
 * (/server/session) and tells the session listeners: the services that 
 * implement ServerSessionListener2 or ServerSessionListener, then the 
 * application's listeners named in /server/session/session-listener.
 */
public class SessionManagerImpl implements SessionManager
{
	private static Log s_log = LogFactory.getLog( "SessionManager" );

	private Hashtable _idToSession = new Hashtable();
	private Vector _applicationListeners = new Vector();

	public SessionManagerImpl()
	{
		List names = Configuration.getStrings( "/server/session/session-listener" );
		for ( int i = 0; i < names.size(); i++ )
		{
			try
			{
				Class c = Class.forName( ( (String) names.get( i ) ).trim(), true, ObnonorClassLoader.getInstance() );
				_applicationListeners.addElement( c.newInstance() );
			}
			catch ( Exception e )
			{
				s_log.exception( e );
			}
		}
	}

	public ServerSession findByRequest( HttpServletRequest request )
	{
		String id = request.getHeader( SessionConfig.SESSION_ID_HEADER_NAME );
		if ( id == null && request.getRequestedSessionId() != null )
		{
			HttpSession httpSession = request.getSession( false );
			if ( httpSession == null )
			{
				return null;
			}
			id = httpSession.getId();
		}
		if ( id != null )
		{
			return findById( id );
		}
		return createSession( request );
	}

	public ServerSession findById( String sessionId )
	{
		return (ServerSession) _idToSession.get( sessionId );
	}

	private ServerSession createSession( HttpServletRequest request )
	{
		HttpSession httpSession = request.getSession( true );
		ServerDocumentRegistry registry = new ServerDocumentRegistry( httpSession.getId() );
		InitialSessionConfig config = new InitialSessionConfig( registry,
			Configuration.getBoolean( "/server/session/push-connection-at-startup", false ).booleanValue(),
			Configuration.getBoolean( "/server/session/reliable-messaging-enabled", false ).booleanValue(),
			Configuration.getInterval( "/server/session/polling-interval", -1L ).longValue(),
			Configuration.getBoolean( "/server/session/server-ui-document-enabled", false ).booleanValue(),
			Configuration.getInterval( "/server/session/message-time-to-live", 300000L ).longValue(),
			Configuration.getInterval( "/server/session/message-cache-cleanup-task-period", 60000L ).longValue(),
			Configuration.getBoolean( "/server/session/polling-at-startup", false ).booleanValue() );

		ServerSessionImpl session = new ServerSessionImpl( this, httpSession, config, registry );
		_idToSession.put( session.getSessionId(), session );
		httpSession.setAttribute( ServerSessionImpl.HTTP_SESSION_ATTRIBUTE, session );

		Vector listeners = ServiceManager.getServicesByInterface( ServerSessionListener2.class );
		listeners.addAll( _applicationListeners );
		for ( int i = 0; i < listeners.size(); i++ )
		{
			if ( listeners.elementAt( i ) instanceof ServerSessionListener2 )
			{
				( (ServerSessionListener2) listeners.elementAt( i ) ).onSessionCreation( session, config, request );
			}
		}
		return session;
	}

	/**
	 * Called when the HTTP session of the server session ended.
	 */
	void onSessionEnd( ServerSession session )
	{
		_idToSession.remove( session.getSessionId() );
		Vector listeners = ServiceManager.getServicesByInterface( ServerSessionListener.class );
		listeners.addAll( _applicationListeners );
		for ( int i = 0; i < listeners.size(); i++ )
		{
			if ( listeners.elementAt( i ) instanceof ServerSessionListener )
			{
				try
				{
					( (ServerSessionListener) listeners.elementAt( i ) ).onSessionEnd( session );
				}
				catch ( RuntimeException e )
				{
					s_log.exception( e );
				}
			}
		}
	}
}
