package com.obnonor.server.pushconnection;

import com.obnonor.server.protocol.util.ClientCommunicator;
import com.obnonor.server.protocol.util.ProtocolContent;
import com.obnonor.server.servlet.wrapper.MultipartServletOutputStreamWrapper;
import com.obnonor.server.session.ServerSession;

/**
 * A response kept open to carry each new protocol of the session's 
 * ClientCommunicator to the client, each as a part of the multipart response.
 * While idle it pings the client every ping interval.
 */
public class PushConnectionImpl implements PushConnection
{
	private ServerSession _session = null;
	ClientCommunicator _communicator = null;
	private MultipartServletOutputStreamWrapper _out = null;
	private long _pingInterval = 0;
	private FlushPolicy _flushPolicy = new FlushPolicy( 0 );
	private ConnectionStatistics _statistics = new ConnectionStatistics();
	private volatile boolean _isOpen = true;

	PushConnectionImpl( ServerSession session, ClientCommunicator communicator, MultipartServletOutputStreamWrapper out, long pingInterval )
	{
		_session = session;
		_communicator = communicator;
		_out = out;
		_pingInterval = pingInterval;
	}

	/**
	 * Writes the session's protocols until the connection is closed or a write 
	 * fails; then ends the multipart response.
	 */
	void run() throws Exception
	{
		Object notification = _communicator.getNotificationObject();
		int unflushed = 0;
		try
		{
			_communicator.openPushConnection();
			while ( true )
			{
				synchronized ( notification )
				{
					if ( _isOpen && !_communicator.isThereNewContent() )
					{
						notification.wait( _pingInterval );
					}
				}
				if ( !_communicator.isThereNewContent() )
				{
					if ( !_isOpen )
					{
						break;
					}
					_communicator.pingWithNoReply();
				}
				ProtocolContent content = _communicator.constructProtocolForServer();
				try
				{
					byte[] bytes = content.getContent().getBytes( "UTF-8" );
					_out.flush();
					_out.writeBoundary();
					_out.write( bytes );
					_statistics.onWrite( bytes.length );
					unflushed += bytes.length;
					if ( _flushPolicy.shouldFlush( unflushed ) )
					{
						_out.flush();
						_statistics.onFlush();
						unflushed = 0;
					}
					content.notifyObjects();
				}
				catch ( Exception e )
				{
					content.notifyObjectsOnError();
					throw e;
				}
			}
		}
		finally
		{
			_isOpen = false;
			_out.reallyClose();
		}
	}

	public ServerSession getServerSession()
	{
		return _session;
	}

	/**
	 * Ends the connection once what is waiting was written.
	 */
	public void close()
	{
		_isOpen = false;
		Object notification = _communicator.getNotificationObject();
		synchronized ( notification )
		{
			notification.notifyAll();
		}
	}

	public boolean isOpen()
	{
		return _isOpen;
	}

	public void setFlushPolicy( FlushPolicy flushPolicy )
	{
		_flushPolicy = flushPolicy;
	}

	public FlushPolicy getFlushPolicy()
	{
		return _flushPolicy;
	}

	public ConnectionStatistics getConnectionStatistics()
	{
		return _statistics;
	}
}
