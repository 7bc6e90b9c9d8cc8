package com.obnonor.server.services;

import com.obnonor.server.pushconnection.PushConnectionManager;
import com.obnonor.server.session.SessionManager;
import com.obnonor.server.session.queues.QueueMonitoringService;

import java.util.Vector;

/**
 * Holds the started services of the server; they are found by the interface 
 * they implement.
 */
public class ServiceManager
{
	private static Vector s_services = new Vector();

	public static synchronized void addService( Object service )
	{
		s_services.addElement( service );
	}

	public static synchronized void removeAllServices()
	{
		s_services.removeAllElements();
	}

	/**
	 * Returns the first started service that implements the interface, or null.
	 */
	public static synchronized Object getServiceByInterface( Class serviceInterface )
	{
		for ( int i = 0; i < s_services.size(); i++ )
		{
			if ( serviceInterface.isInstance( s_services.elementAt( i ) ) )
			{
				return s_services.elementAt( i );
			}
		}
		return null;
	}

	/**
	 * Returns every started service that implements the interface.
	 */
	public static synchronized Vector getServicesByInterface( Class serviceInterface )
	{
		Vector result = new Vector();
		for ( int i = 0; i < s_services.size(); i++ )
		{
			if ( serviceInterface.isInstance( s_services.elementAt( i ) ) )
			{
				result.addElement( s_services.elementAt( i ) );
			}
		}
		return result;
	}

	public static SessionManager getSessionManager()
	{
		return (SessionManager) getServiceByInterface( SessionManager.class );
	}

	public static PushConnectionManager getPushConnectionManager()
	{
		return (PushConnectionManager) getServiceByInterface( PushConnectionManager.class );
	}

	public static QueueMonitoringService getQueueMonitoringService()
	{
		return (QueueMonitoringService) getServiceByInterface( QueueMonitoringService.class );
	}
}
