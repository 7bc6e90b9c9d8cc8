package com.obnonor.server.servlet;

import com.obnonor.common.util.ArchiveUtils;
import com.obnonor.common.util.PropertiesLoader;
import com.obnonor.exceptions.ObnonorException;
import com.obnonor.server.licensing.LicenseManager;
import com.obnonor.server.util.ObnonorClassLoader;
import com.obnonor.server.util.ObnonorServerLifecycleListener;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterFactory;
import com.obnonor.server.util.Token;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

/**
 * This class controls the lifecycle of the Obnonor server.<br><br>
 * 
 * It takes care of all the steps needed to initialize the Obnonor server, 
 * as well as shutting down the Obnonor server.
 */
public class ObnonorServerLifecycleController 
{
	/**
	 * Loaded before setUpObnonorClasspath, which reads the lib directory setting from these
	 * properties.
	 */
	private static final String BOOTSTRAP_PROPERTIES = "com/obnonor/server/servlet/Bootstrap.properties";
	private static final String BUILDNUM_PROPERTIES = "com/obnonor/server/buildnum.properties";
	private static final String LOG_NAME = "ObnonorServerInitializer";
	
	/**
	 * Used for logging.
	 */
	private static Log s_log = null;
	
	/**
	 * Used for measuring performance.
	 */
	private static PerformanceMeter s_perfMeter = null;
	
	/**
	 * Variable to hold and store the list of classes that implement the 
	 * ObnonorServerLifecycleListener interface.
	 */
	private static List s_lifecycleListeners = null;
	
	private static boolean s_initialized = false;
	
	public synchronized static void initObnonorServer( ServletContext servletContext )
	{
		try
		{
			if ( s_initialized )
			{
				return;
			}
			// Set before the steps run, so a failed start is never retried; later calls return at
			// once.
			s_initialized = true;
			
			// Add the servletContext into the ContextHome so it can be accessed throughout the server.
			ContextHome.setServletContext( servletContext );
			
			// Initialize the ObnonorClassLoader and have it derive from this class' class loader.
			ObnonorClassLoader.createInstance( ObnonorServerLifecycleController.class.getClassLoader() );
			
			// Load the bootstrap and build number properties
			PropertiesLoader.load( BOOTSTRAP_PROPERTIES );
			PropertiesLoader.load( BUILDNUM_PROPERTIES );
			
			// Set the classpath
			setUpObnonorClasspath();
			
			// Initialize the license manager
			LicenseManager.init();
			
			// Load up list of lifecycle listeners
			s_lifecycleListeners = getLifecycleListenersList();
			// Listeners are notified in the order they are listed in the property.
			Iterator iter = s_lifecycleListeners.iterator();
			while ( iter.hasNext() )
			{
				ObnonorServerLifecycleListener lsnr = (ObnonorServerLifecycleListener) iter.next();
				lsnr.onInitialize( servletContext );
			}
			
			// Create Performance Meter
			s_perfMeter = PerformanceMeterFactory.getPerformanceMeter( LOG_NAME );
			
			// Create the static logger
			s_log = LogFactory.getLog( LOG_NAME );
			
			// s_log is assigned just above because outputStartupMessage uses it.
			outputStartupMessage();
		}
		catch ( RuntimeException rte )
		{
			// Runtime exceptions are logged and rethrown. Checked ones are only logged, so a
			// partial start still returns normally.
			LogFactory.getLog( LOG_NAME ).exception( rte );
			throw rte;
		}
		catch ( Exception se )
		{
			LogFactory.getLog( LOG_NAME ).exception( se );
		}
	}
	
	public synchronized static void deinitObnonorServer( ServletContext sc )
	{
        Token t = null;
        
        // Null when startup failed before the meter was created.
        if ( s_perfMeter != null )
        {
        	t = s_perfMeter.start( "deinitObnonorServer()" );
        }
        
		try
		{
			if ( !s_initialized )
			{
				// The finally block still runs here, so the class loader is destroyed even without
				// a prior start.
				return;
			}
			s_initialized = false;
			
	        if ( s_lifecycleListeners != null )
	        {
	            Iterator iter = s_lifecycleListeners.iterator();
    	        while ( iter.hasNext() )
        	    {
					// An ObnonorException from one listener does not stop the others. Other
					// exceptions leave the loop, but finally still runs.
					try
					{
	                	ObnonorServerLifecycleListener lsnr = (ObnonorServerLifecycleListener) iter.next();
    	                lsnr.onDestroy( sc );
					}
					catch ( ObnonorException se )
					{
						se.printStackTrace();
					}
        	    }
			}
	        s_lifecycleListeners = null;
	        
	        LicenseManager.deinit();
		}
		finally
		{
	        if ( s_perfMeter != null )
	        {
	        	s_perfMeter.stop( t );
	        }
	        
			ObnonorClassLoader.destroyInstance();
		}
	}
	
	private static void setUpObnonorClasspath() throws MalformedURLException, IOException
	{
		// Set up the class loader
		ObnonorClassLoader obnonorLoader = ObnonorClassLoader.getInstance();
		// A path inside the web application, read through ServletContext, not the file system.
		String dirProp = PropertiesLoader.getProperty( "ObnonorServer.libDir", "/WEB-INF/Obnonor/lib/" );
		ServletContext sc = ContextHome.getServletContext();
		// The servlet API returns null when no such path exists.
		Set resourcePaths = sc.getResourcePaths( dirProp );
		if ( resourcePaths == null )
		{
			// no such directory: no jars to add
			return;
		}
		Iterator iter = resourcePaths.iterator();
		while ( iter.hasNext() )
		{
			String jarPath = (String) iter.next();
			// Case-insensitive. Subdirectory entries end in "/" and are skipped.
			if ( !jarPath.toLowerCase().endsWith( ".jar" ) && !jarPath.toLowerCase().endsWith( ".zip" ) )
			{
				continue;
			}
			
			URL url = sc.getResource( jarPath );
			
			if ( url != null )
			{
				// Turn off default caching of URL connections
				try
				{
					URLConnection conn = url.openConnection();
					// setDefaultUseCaches changes the default for every later URLConnection in the
					// JVM, not just this one.
					conn.setDefaultUseCaches( false );
				}
				catch ( IOException ioe )
				{
					ioe.printStackTrace();
				}
			}
			
			// Wrap the archive in a safe URL using the container's temp dir
			url = ArchiveUtils.makeArchiveSafeUrl
			( 
				url, (File) sc.getAttribute( "javax.servlet.context.tempdir" ), true
			);

			obnonorLoader.addURL ( url );

		}
	}

	private static List getLifecycleListenersList() throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		String s = PropertiesLoader.getProperty( "ObnonorServer.lifecycleListeners" );

		StringTokenizer toker = new StringTokenizer ( s );
	   
		ArrayList lifecycleList = new ArrayList ( toker.countTokens() );
	   
		while ( toker.hasMoreTokens() ) 
		{
			// Loaded and initialized through ObnonorClassLoader so listeners can live in the lib
			// jars added above.
			Class c = Class.forName ( toker.nextToken(), true, ObnonorClassLoader.getInstance() );
        	Object lifecycleListenerObj = c.newInstance();
       	  	lifecycleList.add ( lifecycleListenerObj );
      	}
   	  	return lifecycleList;
	}

   	private static void outputStartupMessage ()
   	{
		// The message takes {0}, {1} and {2} for the major, minor and maintenance version
		// properties.
		MessageFormat format = new MessageFormat( PropertiesLoader.getProperty( "ObnonorServer.startupMessage" ) );
		
      	String msg = format.format( new String[]{ PropertiesLoader.getProperty( "Obnonor.version.major" ),
		  										  PropertiesLoader.getProperty( "Obnonor.version.minor" ),
												  PropertiesLoader.getProperty( "Obnonor.version.maintenance" ) } );

		s_log.info( msg );
   	}
    
}
