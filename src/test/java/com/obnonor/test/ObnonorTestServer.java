package com.obnonor.test;

import com.obnonor.common.util.Configuration;
import com.obnonor.common.util.PropertiesLoader;
import com.obnonor.server.servlet.ObnonorServerLifecycleController;
import com.obnonor.server.util.ObnonorClassLoader;
import com.obnonor.server.util.ObnonorServerLifecycleListener;
import com.obnonor.xml.Document;
import com.obnonor.xml.ParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts src/main/webapp in Jetty on a free localhost port, once per test run.
 * The tests begin behind the licence: a context listener 
 * calls initObnonorServer (the licence stand-in refuses, and that is logged), 
 * then runs the lifecycle listeners named in ObnonorServer.lifecycleListeners 
 * itself, as the controller does after the licence.
 */
public class ObnonorTestServer
{
	private static Server s_server = null;
	private static int s_port = 0;
	private static String s_initLog = null;
	private static List s_shippedObnonorXml = null;

	public static synchronized void start() throws Exception
	{
		if ( s_server != null )
		{
			return;
		}
		s_server = new Server();
		ServerConnector connector = new ServerConnector( s_server );
		connector.setHost( "127.0.0.1" );
		s_server.addConnector( connector );
		final WebAppContext context = new WebAppContext( new File( "src/main/webapp" ).getAbsolutePath(), "/" );
		context.setParentLoaderPriority( true );
		context.setAttribute( InstanceManager.class.getName(), new SimpleInstanceManager() );
		context.addBean( new AbstractLifeCycle()
		{
			protected void doStart() throws Exception
			{
				ClassLoader old = Thread.currentThread().getContextClassLoader();
				Thread.currentThread().setContextClassLoader( context.getClassLoader() );
				try
				{
					new JettyJasperInitializer().onStartup( null, context.getServletContext() );
				}
				finally
				{
					Thread.currentThread().setContextClassLoader( old );
				}
			}
		}, true );
		context.addEventListener( new ServletContextListener()
		{
			public void contextInitialized( ServletContextEvent sce )
			{
				PrintStream err = System.err;
				ByteArrayOutputStream log = new ByteArrayOutputStream();
				System.setErr( new PrintStream( new TeeStream( log, err ), true ) );
				try
				{
					ObnonorServerLifecycleController.initObnonorServer( sce.getServletContext() );
				}
				finally
				{
					System.setErr( err );
				}
				s_initLog = log.toString();
				try
				{
					StringTokenizer toker = new StringTokenizer( PropertiesLoader.getProperty( "ObnonorServer.lifecycleListeners" ) );
					while ( toker.hasMoreTokens() )
					{
						Class c = Class.forName( toker.nextToken(), true, ObnonorClassLoader.getInstance() );
						( (ObnonorServerLifecycleListener) c.newInstance() ).onInitialize( sce.getServletContext() );
					}
				}
				catch ( Exception e )
				{
					throw new IllegalStateException( e );
				}
			}

			public void contextDestroyed( ServletContextEvent sce )
			{
			}
		} );
		s_server.setHandler( context );
		s_server.start();
		s_port = connector.getLocalPort();
	}

	/**
	 * Adds a document to the obnonor.xml configuration; it is searched before 
	 * the shipped one until restoreConfiguration().
	 */
	public static synchronized void overrideConfiguration( String xml ) throws Exception
	{
		if ( s_shippedObnonorXml == null )
		{
			s_shippedObnonorXml = Configuration.getDocumentsByName( Configuration.OBNONOR_XML );
		}
		Configuration.addConfiguration( Configuration.OBNONOR_XML, ParserFactory.getParser().parseXml( xml ) );
	}

	public static synchronized void restoreConfiguration()
	{
		if ( s_shippedObnonorXml != null )
		{
			List others = new ArrayList();
			others.add( Configuration.getDocumentsByName( Configuration.CLIENT_XML ) );
			others.add( Configuration.getDocumentsByName( Configuration.DESKTOP_CLIENT_DEPLOYMENT_XML ) );
			Configuration.clearConfiguration();
			String[] names = { Configuration.CLIENT_XML, Configuration.DESKTOP_CLIENT_DEPLOYMENT_XML };
			for ( int i = 0; i < names.length; i++ )
			{
				for ( int j = 0; j < ( (List) others.get( i ) ).size(); j++ )
				{
					Configuration.addConfiguration( names[ i ], (Document) ( (List) others.get( i ) ).get( j ) );
				}
			}
			for ( int j = 0; j < s_shippedObnonorXml.size(); j++ )
			{
				Configuration.addConfiguration( Configuration.OBNONOR_XML, (Document) s_shippedObnonorXml.get( j ) );
			}
			s_shippedObnonorXml = null;
		}
	}

	/**
	 * What initObnonorServer wrote to System.err.
	 */
	public static String getInitLog()
	{
		return s_initLog;
	}

	public static String url( String path )
	{
		return "http://127.0.0.1:" + s_port + path;
	}

	public static HttpURLConnection open( String method, String path ) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL( url( path ) ).openConnection();
		c.setRequestMethod( method );
		c.setInstanceFollowRedirects( false );
		return c;
	}

	public static byte[] read( HttpURLConnection c ) throws Exception
	{
		InputStream in = ( c.getResponseCode() < 400 ) ? c.getInputStream() : c.getErrorStream();
		return ( in == null ) ? new byte[ 0 ] : readFully( in );
	}

	public static byte[] readFully( InputStream in ) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[ 4096 ];
		for ( int n; ( n = in.read( buf ) ) != -1; )
		{
			out.write( buf, 0, n );
		}
		in.close();
		return out.toByteArray();
	}

	private static class TeeStream extends OutputStream
	{
		private OutputStream _a;
		private OutputStream _b;

		TeeStream( OutputStream a, OutputStream b )
		{
			_a = a;
			_b = b;
		}

		public void write( int b ) throws java.io.IOException
		{
			_a.write( b );
			_b.write( b );
		}
	}
}
