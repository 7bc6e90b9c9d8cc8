/*
 * Builds the launch settings for a client applet from "client.xml" and writes them out per request
 * as HTML param tags, XML argument pairs, getdown "apparg" lines or JavaScript calls. init reads
 * the configuration, adds plugin keys to the inherited parameter table and builds comma-separated
 * jar and cab lists for normal and UI-test launches; the fields stay null until it has run. Each
 * per-request method takes the table from getParameters, settles initialPage (request parameter if
 * allowed, else request attribute, else configured page) and emits one entry per key. The
 * per-request UI-test choice decides which archive lists are used.
 */
package com.obnonor.server.clientmgmt;

import com.obnonor.common.util.ClientParameters;
import com.obnonor.common.util.Configuration;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.util.UidProvider;
import com.obnonor.util.XmlUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class AppletParameters extends ClientParameters implements AppletParameterInterface
{
	private String  _appletClass                 = null;
	private String  _appletHeight                = null;
	private String  _appletId                    = null;
	private String  _appletName                  = null;
	private String  _appletWidth                 = null;
	/**
	 * Comma-separated archive names built by init; the uiTest variants hold the UI-test client
	 * archives in place of the normal ones and share the customer, plugin and nfc parts.
	 */
	private String  _cabs                        = null;
	private String  _clientClassloaderPath       = null;
	private String  _configuredContextPath       = null;
	private String  _configuredHostName          = null;
	private String  _configuredInitialPage       = null;
	private String  _jars                        = null;
	private String  _javaDisabledErrorPage       = null;
	private String  _uiTestCabs                  = null;
	private String  _uiTestJars                  = null;

	/**
	 * When true, an "initialPage" request parameter takes precedence over the request attribute
	 * and the configured page.
	 */
	private boolean _isInitialPageOverrideAllowed = false;
	/**
	 * Value isUiTest falls back to when the request carries no "uitest" parameter.
	 */
	private boolean _defaultIsUiTest              = false;

	
	/**
	 * super.init runs first so the inherited parameter table exists before plugin keys are added
	 * to it.
	 */
	public void init()
	{
		// reuse parent's init for params
		super.init();
		
		//	************************************************************************************
		//	configuration
		//	************************************************************************************
		
		_configuredInitialPage       = Configuration.getStringFromConfig( "/client-app/launch-configuration/initial-page",                               "client.xml", "index.xml" ).trim();
		_isInitialPageOverrideAllowed= Configuration.getBoolean         ( "/client-app/launch-configuration/allow-url-parameter-for-initial-page", "client.xml", false    );
		
		//Add plugin keys to the parameters.
		PluginManager pm = (PluginManager) ServiceManager.getServiceByInterface(PluginManager.class);
		if( pm != null )
		{
			Set  keys = pm.getPluginKeys();
			if( keys != null )
			{
				int index = 0;          
				// Keys are numbered from zero in the set's iteration order, so keys a and b give
				// plugin-key-0 = nxplugin-a and plugin-key-1 = nxplugin-b.
				for (Iterator it = keys.iterator(); it.hasNext();) 
				{
					addParameter( "plugin-key-" + index++, "nxplugin-" + it.next() );					
				}
			}
		}
		
		
		
		// Each trimmed setting falls back to the given default when absent from client.xml.
		_clientClassloaderPath       = Configuration.getStringFromConfig( "/client-app/launch-configuration/client-classloader-uri",                    "client.xml", "/ClientClassLoader" ).trim();

		// An empty default here means "no override"; getServerNotionOfContextPath tests for that.
		_configuredContextPath       = Configuration.getStringFromConfig( "/client-app/launch-configuration/context-path-override",                     "client.xml", ""    ).trim();
		
		_configuredHostName          = Configuration.getStringFromConfig( "/client-app/launch-configuration/jnlp/host-name",                            "client.xml", ""    ).trim();

		// The fallback id comes from UidProvider, evaluated when init runs.
		_appletId                    = Configuration.getStringFromConfig( "/client-app/launch-configuration/applet-id",                                 "client.xml", UidProvider.createId() ).trim();
		           
		_appletClass                 = Configuration.getStringFromConfig( "/client-app/launch-configuration/applet-class",                              "client.xml", "com.obnonor.client.launcher.DefaultJvmDetector.class" ).trim();
	
		_appletWidth                 = Configuration.getStringFromConfig( "/client-app/launch-configuration/applet-width",                              "client.xml", "100%" ).trim();
		           
		_appletHeight                = Configuration.getStringFromConfig( "/client-app/launch-configuration/applet-height",                             "client.xml", "100%" ).trim();
		           
		_appletName                  = Configuration.getStringFromConfig( "/client-app/launch-configuration/applet-name",                               "client.xml", "Obnonor Applet" ).trim();
		           
		_javaDisabledErrorPage       = Configuration.getStringFromConfig( "/client-app/launch-configuration/launch-error-pages/java-disabled",           "client.xml", "Obnonor/jsp/launcher/errorJavaDisabled.jsp" ).trim();

		_defaultIsUiTest             = Configuration.getBoolean         ( "/client-app/launch-configuration/ui-test",                                      "client.xml", false );

		// Decides whether the nfc jar and cab lists are appended to every archive list below.
		boolean includeNfcLibraries  = Configuration.getBoolean         ( "/client-app/launch-configuration/nfc",                                          "client.xml", false );

		
		//	************************************************************************************
		//	jars and cabs
		//	************************************************************************************

		String filter;

		// Base client jars: archives that are not cabs, not UI-test, not deferred and not nfc.
		// Deferred archives are left out of every list built here.
		filter           = "/client-app/obnonor-client-archives/archive" +
									"["+
									"not( @cab = 'true' )" +
									" and " +
									"not( @uitesting = 'true' )" +
									" and " +
									"not( @deferred = 'true' )" +
									" and " +
									"not( @nfc = 'true' )" +
									"]" +
									"/@name";

		// use config tool to retrieve xml jars for obnonor client archives
		List           currentList = Configuration.getStrings( filter, "client.xml" );

		// Plain join with no leading comma, because this list is the start of _jars.
		String obnonorClientJars = getArchiveList( currentList );

		
		// UI-test jars: non-cab, non-deferred, non-nfc archives flagged uitesting. They replace
		// the base jars in _uiTestJars rather than being added to them.
		filter           = "/client-app/obnonor-client-archives/archive" +
					   				"["+
					   				"not( @cab = 'true' )" +
					   				" and " +
									"not( @deferred = 'true' )" +
									" and " +
					   				"@uitesting = 'true'" +
									" and " + 
									"not( @nfc = 'true' )" +
					   				"]" +
					   				"/@name";

		// use config tool to retrieve xml jars for ui test obnonor client archives
		currentList    = Configuration.getStrings( filter, "client.xml" );

		String obnonorClientJarsUiTest = getArchiveList( currentList );

		
		// Cab counterpart of the base jar filter.
		filter           = "/client-app/obnonor-client-archives/archive" +
												"["+
												"@cab = 'true'" +
												" and " +
												"not( @deferred = 'true' )" +
												" and " +
												"not( @uitesting = 'true' )" +
												" and " +
												"not( @nfc = 'true' )" +
												"]" +
												"/@name";

		currentList = Configuration.getStrings( filter, "client.xml" );

		String obnonorClientCabs = getArchiveList( currentList );
		
		
		// Cab counterpart of the UI-test jar filter.
		filter           = "/client-app/obnonor-client-archives/archive" +
												"["+
												"@cab = 'true'" +
												" and " +
												"not( @deferred = 'true' )" +
												" and " +
												"@uitesting = 'true'" +
												" and " + 
												"not( @nfc = 'true' )" +
												"]" +
												"/@name";
		
		currentList = Configuration.getStrings( filter, "client.xml" );

		String obnonorClientCabsUiTest = getArchiveList( currentList );


		// Customer archives preloaded in the applet definition, joined with a leading comma so
		// they can follow the client list.
		filter           = "/client-app/client-classpath/pre-loaded-in-applet-def/archive" +
												"["+
												"not( @cab = 'true' )" +
												"]" +
												"/@name";

		currentList = Configuration.getStrings( filter, "client.xml" );

		String preLoadedCustomerLibs = getArchiveListPrefacedByComma( currentList );
		
		filter           = "/client-app/client-classpath/pre-loaded-in-applet-def/archive" +
															"["+
															"( @cab = 'true' )" +
															"]" +
															"/@name";
		
		currentList = Configuration.getStrings( filter, "client.xml" );

		String preLoadedCustomerCabs = getArchiveListPrefacedByComma( currentList );

		// Non-deferred nfc jars, used only when includeNfcLibraries is set.
		filter           = "/client-app/obnonor-client-archives/archive" +
									"["+
									"not( @cab = 'true' )" +
									" and " +
									"not( @deferred = 'true' )" +
									" and " +
									"( @nfc = 'true' )" +
									"]" +
									"/@name";
		
		currentList = Configuration.getStrings( filter, "client.xml" );

		String nfcJars = getArchiveListPrefacedByComma(currentList);
		
		filter = "/client-app/obnonor-client-archives/archive" +
							"["+
							"( @cab = 'true' )" +
							" and " +
							"not( @deferred = 'true' )" +
							" and " +
							"( @nfc = 'true' )" +
							"]" +
							"/@name";
		
		currentList = Configuration.getStrings(filter,"client.xml");

		String nfcCabs = getArchiveListPrefacedByComma(currentList);

		
		// lastly slap the prior strings together to form the jars and cabs
		String preLoadedPluginJars = pm != null ? getArchiveListPrefacedByComma( pm.getPreLoadedPluginJarNames() ) : "";
		
		// Base lists have no leading comma and the rest start with one when non-empty, e.g.
		// "a.jar,b.jar" + ",cust.jar" + "" gives "a.jar,b.jar,cust.jar". Plugin jar names go into
		// the cab lists as well as the jar lists.
		_cabs                        = obnonorClientCabs        + preLoadedCustomerCabs        + preLoadedPluginJars + ( includeNfcLibraries ? nfcCabs:"" ); 
		_jars                        = obnonorClientJars        + preLoadedCustomerLibs        + preLoadedPluginJars + ( includeNfcLibraries ? nfcJars:"" );
		_uiTestCabs                  = obnonorClientCabsUiTest  + preLoadedCustomerCabs        + preLoadedPluginJars + ( includeNfcLibraries ? nfcCabs:"" );
		_uiTestJars                  = obnonorClientJarsUiTest  + preLoadedCustomerLibs        + preLoadedPluginJars + ( includeNfcLibraries ? nfcJars:"" );
	}
	
	/**
	 * Picks the jar list by the same per-request UI-test decision that getCabsForAppletDef uses.
	 */
	public String getJarsForAppletDef( HttpServletRequest request )
	{
		boolean isUiTest = isUiTest( request );

		return isUiTest ? _uiTestJars : _jars;
	}
	
	public String getPathToClientClassloader()
	{
		return _clientClassloaderPath;
	}
	
	public String  getAppletId()
	{
		return _appletId;
	}

	public String  getAppletClass()
	{
		return _appletClass;
	}

	public String  getAppletWidth()
	{
		return _appletWidth;
	}
	
	public String  getAppletHeight()
	{
		return _appletHeight;
	}
	
	public String  getAppletName()
	{
		return _appletName; 
	}

	public String  getJavaDisabledErrorPage() 
	{
		return _javaDisabledErrorPage;
	}
	
	public String  getServerNotionOfContextPath(HttpServletRequest request) 
	{
	    // A non-empty configured override wins; the empty default falls back to the servlet
	    // context path.
	    if( _configuredContextPath.length() > 0 )
	    	return _configuredContextPath;

	    return request.getContextPath();
	}

	/**
	 * Empty string when no host name is configured.
	 */
	public String  getHostNameOfContextPath() 
	{
	    return _configuredHostName;
	}
	
	/**
	 * Values are XML-encoded but keys are written as they are; initialPage, user agent and cab
	 * settings are not added here.
	 */
	public String getAppletParametersAsTags()
	{
		Hashtable 		params = getParameters();
		StringBuffer 	buff   = new StringBuffer();
		
		Iterator iterator     = params.entrySet().iterator();		
		while( iterator.hasNext() )
		{
			Map.Entry entry = ( Map.Entry ) iterator.next();			
			buff.append( "    <param name=\"" ).append( String.valueOf( entry.getKey() ) 			    )
				.append(			"\" value=\"" )
				.append( XmlUtils.encode(             String.valueOf( entry.getValue() ) )			    )
				.append(			"\" />\n" );					
		}
		try {
			// Encodes to UTF-8 and decodes again, giving a string with the same text as the
			// buffer.
			return new String(buff.toString().getBytes("UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * initialPage precedence: allowed request parameter, then request attribute, then configured
	 * page.
	 */
	public String getAppletParameters( HttpServletRequest request )
	{
		Hashtable 		params = getParameters();		
		if ( _isInitialPageOverrideAllowed && request.getParameter( "initialPage" ) != null )
		{
			params.put( "initialPage", request.getParameter( "initialPage" ) );
		}
		else
		{
			if( request.getAttribute( "initialPage" ) != null )
			{
				params.put( "initialPage", request.getAttribute( "initialPage" ) );			    	
			}
			else
			{
				params.put( "initialPage", _configuredInitialPage );
			}
		}
		
		StringBuffer 	buff   = new StringBuffer();
		Iterator iterator     = params.entrySet().iterator();		
		while( iterator.hasNext() )
		{
			Map.Entry entry = ( Map.Entry ) iterator.next();
			String    value = String.valueOf( entry.getValue() );
			// String.valueOf turns a null value into "null", so only values that render empty are
			// skipped.
			if (value == null || value.length()==0) continue;
			// Each entry gives two arguments, e.g. initialPage=index.xml becomes
			// <argument>-initialPage</argument><argument>index.xml</argument>.
			buff.append( "<argument>-" ).append( String.valueOf( entry.getKey() ) 	)
				.append(                 "</argument><argument>" )
				.append( XmlUtils.encode(             value ) 	)
				.append(                 "</argument>" );					
		}
		
		return buff.toString();
	}
	
	
	// used to handle the ' around string args
	public List getAppletParametersForGetDown( HttpServletRequest request )
	{
		// Each kept entry adds two lines, so the list grows past its initial capacity of 50 once
		// more than 25 entries are present.
		List		   list   = new ArrayList( 50 );
		Hashtable 		params = getParameters();		
		// Same initialPage precedence as getAppletParameters.
		if ( _isInitialPageOverrideAllowed && request.getParameter( "initialPage" ) != null )
		{
			params.put( "initialPage", request.getParameter( "initialPage" ) );
		}
		else
		{
			if( request.getAttribute( "initialPage" ) != null )
			{
				params.put( "initialPage", request.getAttribute( "initialPage" ) );			    	
			}
			else
			{
				params.put( "initialPage", _configuredInitialPage );
			}
		}
		
		Iterator iterator     = params.entrySet().iterator();		
		while( iterator.hasNext() )
		{
			Map.Entry entry   = ( Map.Entry ) iterator.next();
			String    value   = String.valueOf( entry.getValue() );
			if (value == null || value.length()==0) continue;
			
			// Key line comes first, e.g. "apparg = -initialPage", then the value line.
			list.add( "apparg = -" + String.valueOf( entry.getKey() ) );
			String valueStr = XmlUtils.encode( value );
			// An encoded value of exactly "*" is written in single quotes as apparg = '*'; every
			// other value is written unquoted.
			if( XmlUtils.encode( value ).equals( "*" ) )
				valueStr = "'*'";
			list.add( "apparg = " + valueStr );			
		}
		
		return list;
	}	
	
	/**
	 * Uses the request-aware table, so the output also carries useragent, uitest and cabbase
	 * besides initialPage.
	 */
	public String getAppletParametersAsJavaScriptCalls( HttpServletRequest request )
	{
		Hashtable 		params = getParameters( request );
		StringBuffer 	buff   = new StringBuffer();
		
		Iterator iterator     = params.entrySet().iterator();		
		while( iterator.hasNext() )
		{
			Map.Entry entry = ( Map.Entry ) iterator.next();			
			buff.append( "    params += getAppletParameter( \"" ).append( String.valueOf( entry.getKey() ) 			    )
				.append(			    "\", \"" )
				.append( XmlUtils.encode(                         String.valueOf( entry.getValue() ) )			    )
				.append(				"\" );\n" );					
		}						
		
		return buff.toString();
	}
	
	/**
	 * A present "uitest" parameter overrides the configured default either way; only its absence
	 * uses _defaultIsUiTest.
	 */
	public boolean isUiTest( HttpServletRequest request )
	{
		if ( request.getParameter( "uitest" ) != null )
		{
			return Configuration.parseBoolean( request.getParameter( "uitest" ) );
		}
		else
		{
			return _defaultIsUiTest;
		}
	}

	
	//	************************************************************************************
	//	supporting methods
	//	************************************************************************************
	
	
	private String getCabsForAppletDef( HttpServletRequest request )
	{
		// Same UI-test decision as getJarsForAppletDef, so jars and cabs stay from matching lists.
		boolean isUiTest = isUiTest( request );

		return isUiTest ? _uiTestCabs : _cabs;
	}

	
	/**
	 * Adds request-derived entries to the base table: initialPage by the shared precedence, then
	 * useragent, uitest and cabbase.
	 */
	private Hashtable getParameters( HttpServletRequest request )
	{
		Hashtable params = getParameters();

		if ( _isInitialPageOverrideAllowed && request.getParameter( "initialPage" ) != null )
		{
			params.put( "initialPage", request.getParameter( "initialPage" ) );
		}
		else
		{
		    if( request.getAttribute( "initialPage" ) != null )
		    {
		    	params.put( "initialPage", request.getAttribute( "initialPage" ) );			    	
		    }
		    else
		    {
		    	params.put( "initialPage", _configuredInitialPage );
		    }
		}

		
		// user agent (Hashtable rejects null values)
		String userAgent = request.getHeader( "User-Agent" );
		if( userAgent != null )
		{
			params.put( "useragent", userAgent );
		}

		// ui test
		params.put( "uitest", String.valueOf( isUiTest( request ) ) );
		
		// cabbase holds the cab list selected by the same UI-test decision.
		params.put( "cabbase", getCabsForAppletDef( request ) );
		
		return params;
	}
	
	/**
	 * Joins names with commas and no trailing comma, e.g. [a.jar, b.jar] gives "a.jar,b.jar"; an
	 * empty collection gives "".
	 */
	private String getArchiveList( Collection archives )
	{
		StringBuffer buff = new StringBuffer();
		Iterator iterator = archives.iterator();
		
		while (iterator.hasNext()) 
		{
			buff.append( String.valueOf( iterator.next() ) );
			if( iterator.hasNext() )
			{
				buff.append( "," );
			}		
		}
	
		return buff.toString();
	}
	
	
	/**
	 * e.g. [x.jar] gives ",x.jar" and an empty collection gives "", so it can be appended after a
	 * non-empty list.
	 */
	private String getArchiveListPrefacedByComma( Collection archivesList )
	{
		// comma will only exist if list has an archive in it
		String archives = getArchiveList( archivesList );
		
		if( archives.length() > 0 )
		{
			return "," + archives;
		}
		
		return "";
	}
}
