package com.obnonor.server.services;

import com.obnonor.common.util.Configuration;
import com.obnonor.exceptions.ObnonorException;
import com.obnonor.server.clientmgmt.PluginManagerImpl;
import com.obnonor.server.data.DataServiceManagerImpl;
import com.obnonor.server.messaging.MessagingServiceImpl;
import com.obnonor.server.protocol.util.ClientServerProtocolServiceImpl;
import com.obnonor.server.pushconnection.PushConnectionManagerImpl;
import com.obnonor.server.session.SessionManagerImpl;
import com.obnonor.server.session.queues.QueueMonitoringServiceImpl;
import com.obnonor.server.util.ObnonorServerLifecycleListener;
import com.obnonor.util.Utils;
import com.obnonor.xml.ParserFactory;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ServletContext;

/**
 * Loads the configuration documents of WEB-INF into the Configuration and 
 * starts the server's services.
 */
public class ServerServicesLifecycleListener implements ObnonorServerLifecycleListener
{
	private static final String[] CONFIGURATIONS = { Configuration.OBNONOR_XML, Configuration.CLIENT_XML, Configuration.DESKTOP_CLIENT_DEPLOYMENT_XML };

	public void onInitialize( ServletContext context ) throws Exception
	{
		for ( int i = 0; i < CONFIGURATIONS.length; i++ )
		{
			InputStream in = context.getResourceAsStream( "/WEB-INF/" + CONFIGURATIONS[ i ] );
			if ( in != null )
			{
				try
				{
					Configuration.addConfiguration( CONFIGURATIONS[ i ], ParserFactory.getParser().parseXml( new InputStreamReader( in, "UTF-8" ) ) );
				}
				finally
				{
					in.close();
				}
			}
		}
		Utils.onServerConfigLoaded();

		// the order is the order in which the services hear of a session's end
		ServiceManager.addService( new SessionManagerImpl() );
		ServiceManager.addService( new QueueMonitoringServiceImpl() );
		ServiceManager.addService( new PushConnectionManagerImpl() );
		ServiceManager.addService( new ClientServerProtocolServiceImpl() );
		ServiceManager.addService( new MessagingServiceImpl() );
		ServiceManager.addService( new DataServiceManagerImpl() );
		ServiceManager.addService( new PluginManagerImpl( context ) );
	}

	public void onDestroy( ServletContext context ) throws ObnonorException
	{
		ServiceManager.removeAllServices();
		Configuration.clearConfiguration();
	}
}
