package com.obnonor.server.session;

import com.obnonor.session.SessionConfig;
import com.obnonor.xml.DocumentRegistry;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * A server session, kept as an attribute of the HTTP session of the same id: 
 * it ends when it is unbound from the HTTP session, that is when the HTTP 
 * session ends.
 */
public class ServerSessionImpl implements ServerSession, HttpSessionBindingListener
{
	static final String HTTP_SESSION_ATTRIBUTE = "com.obnonor.server.session.ServerSession";

	private String _sessionId = null;
	private SessionConfig _sessionConfig = null;
	private DocumentRegistry _registry = null;
	private HttpSession _httpSession = null;
	private SessionManagerImpl _manager = null;
	private volatile boolean _isValid = true;

	ServerSessionImpl( SessionManagerImpl manager, HttpSession httpSession, SessionConfig config, DocumentRegistry registry )
	{
		_manager = manager;
		_httpSession = httpSession;
		_sessionId = httpSession.getId();
		_sessionConfig = config;
		_registry = registry;
	}

	public String getSessionId()
	{
		return _sessionId;
	}

	public SessionConfig getSessionConfig()
	{
		return _sessionConfig;
	}

	public DocumentRegistry getDocumentRegistry()
	{
		return _registry;
	}

	public boolean isValid()
	{
		return _isValid;
	}

	public void invalidate()
	{
		try
		{
			_httpSession.invalidate();
		}
		catch ( IllegalStateException e )
		{
			// already invalidated
		}
	}

	public void valueBound( HttpSessionBindingEvent event )
	{
	}

	public void valueUnbound( HttpSessionBindingEvent event )
	{
		if ( _isValid )
		{
			_isValid = false;
			_manager.onSessionEnd( this );
		}
	}
}
