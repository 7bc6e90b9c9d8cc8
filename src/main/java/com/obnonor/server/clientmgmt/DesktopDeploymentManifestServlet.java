package com.obnonor.server.clientmgmt;

import com.obnonor.common.util.Configuration;
import com.obnonor.common.util.PropertiesLoader;
import com.obnonor.server.resourcepool.bytebuffers.ByteBufferPool;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterFactory;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that generates a configuration file describing how to deploy the 
 * desktop client WAR file. It looks for its data in desktop-client-deployment.xml.
 */
public class DesktopDeploymentManifestServlet extends HttpServlet
{
	/** Xpath for getting all classpath entries */
	private static final String CLASSPATH_XPATH = "/client-app/client-classpath";

	/** 
	 * Local name (i.e. unprefixed) for elements within the 
	 * /client-app/client-classpath element that describe jar classpath entries.
	 */
	private static final String ARCHIVE_LOCAL_NAME = "archive";

	/** 
	 * Local name (i.e. unprefixed) for elements within the 
	 * /client-app/client-classpath element that describe 
	 * directory classpath entries.
	 */
	private static final String DIRECTORY_LOCAL_NAME = "directory";

	/** 
	 * Local name (i.e. unprefixed) for elements within the 
	 * /client-app/client-classpath element that list
	 * the jars that are pre-loaded in the applet that are part of the desktop client's classpath.
	 */
	private static final String PRE_LOADED_LOCAL_NAME = "pre-loaded-in-applet-def";

	/** Path that this servlet is mapped to in web.xml */
	private static final String SERVLET_PATH = "/DesktopManifestServlet";

	/** Content type to send out by default */
	private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
	
	/** Path to where the desktop client configuration file is deployed. */
	private static final String DESKTOP_XML_PATH = "/WEB-INF/obnonor-desktop-client.xml";

	/** Attribute for extensions */
	private static final String EXTENSION_ATTRIBUTE = "extension";

	/** Attribute for content types */
	private static final String CONTENT_TYPE_ATTRIBUTE = "content-type";

	/** Xpath on entries in the extension-to-content type */
	private static final XPath ENTRIES = XPathFactory.createXPath(
		"/server/client-classloader-servlet-type-map/map-entry");

	/** HTTP GET method */
	private static final String HTTP_GET_METHOD = "GET";

	/** URL parameter used to identify a requested resource */
	private static final String RESOURCE_PARAMETER = "resource";
	
	private static final String START_TAG = "<desktopClientManifest ";
	private static final String END_TAG = "</desktopClientManifest>\n";
	private static final String START_RESOURCE_TAG = "    <resource ";
	private static final String START_CONFIGURATION_TAG = "    <configuration ";
	private static final String START_BINARY_TAG = "    <binary ";
	/**
	 * Each attribute constant carries its opening quote. CLOSE_ATTRIBUTE supplies the closing
	 * quote and a separating space, so URL_ATTRIBUTE + "/a" + CLOSE_ATTRIBUTE gives url="/a"
	 * followed by a space.
	 */
	private static final String URL_ATTRIBUTE = "url=\"";
	private static final String MAJOR_VERSION_ATTRIBUTE = "majorVersion=\"";
	private static final String MINOR_VERSION_ATTRIBUTE = "minorVersion=\"";
	private static final String MAINTENANCE_VERSION_ATTRIBUTE = 
		"maintenanceVersion=\"";
	private static final String BUILD_NUMBER_ATTRIBUTE = "buildNumber=\"";
	private static final String LAST_MODIFIED_ATTRIBUTE = "lastModified=\"";
	private static final String PATH_ATTRIBUTE = "path=\"";
	private static final String CLOSE_ATTRIBUTE = "\" ";
	private static final String CLOSE_RESOURCE_TAG = "/>\n";
	/**
	 * Unlike the other attribute constants, this one is complete, with its value and trailing
	 * space, and needs no CLOSE_ATTRIBUTE.
	 */
	private static final String CLASSPATH_ATTRIBUTE =
		"isClasspathResource=\"true\" ";
	private static final String CLASSPATH_ROOT_ATTRIBUTE = "classpathRoot=\"";

	private static final String INDIVIDUAL_RESOURCES_COMMENT = 
		"    <!-- Resources listed individually in the manifest. -->\n";

	private static final String PLUGIN_RESOURCES_COMMENT = 
		"    <!-- Plugins. -->\n";

	private static final String CLASSPATH_RESOURCES_COMMENT = 
		"    <!-- Resources listed because they are in the " +
		"client classpath. -->\n";

	private static final String DIRECTORY_RESOURCES_COMMENT = 
		"    <!-- Resources listed as a result of a directory " +
		"included in the manifest. -->\n";


	/** Message indicating no desktop client was deployed */
	private static final String MSG_NO_DESKTOP_CLIENT_DEPLOYMENT_FOUND = 
		"noDesktopClientDeploymentFound";

	/** 
	 * Message indicating an attempt was made to load a restricted file 
	 * out of /WEB-INF 
	 */
	private static final String MSG_NO_ACCESS_TO_WEB_INF_ALLOWED = 
		"noAccessToWebInfAllowed";

	/** Message indicating the servlet only supports HTTP GET */
	private static final String MSG_ONLY_GET_METHOD_SUPPORTED = 
		"onlyGetMethodSupported";

	/** 
	 * Message indicating an extension or content type was missing or 
	 * null for an entry in /server/client-classloader-servlet-type-map 
	 */
	private static final String MSG_ERROR_MALFORMED_MAP_ENTRY = 
		"malformedMapEntry";

	/** 
	 * Message indicating classpath entries were not walked since
	 * entries by URL are not supported by the desktop client deployment.
	 */
	private static final String MSG_CLASSPATH_ENTRIES_BY_URL_NOT_SUPPORTED = 
		ResourceDictionary.getMessage("classpathEntriesByUrl", DesktopDeploymentManifestServlet.class);
	
	/** 
	 * Xpath for getting the list of resources that should be included
	 * in the manifest (e.g. images, xml files, etc.)
	 */ 
	private static final String INDIVIDUAL_RESOURCES_XPATH = 
		"/desktop-deployment/resources/resource";
		
	/** 
	 * Xpath for getting the list of directories whose contents should
	 * be included in the manifest
	 */ 
	private static final String DIRECTORIES_XPATH = 
		"/desktop-deployment/resources/directory";

	/** Xpath for getting the excludes-by-extension list */ 
	private static final String EXCLUDES_XPATH = 
		"/desktop-deployment/excludes-by-extension/extension";

	/** Location in WAR of the desktop client binary */
	private static final String DESKTOP_CLIENT_JAR_PATH = 
		Configuration.getStringFromConfig(
			"/client-app/desktop-client-jar-location", 
			"client.xml", 
			"/WEB-INF/client/desktopclient/obnonor-desktop-client.jar");
		
	/** Configuration file that describes the deployment */
	private static final String DESKTOP_XML_FILE_NAME = 
		"desktop-client-deployment.xml";
	

	/** Set of resources users can request via the servlet directly */
	private Set _requestableWebInfResources = new HashSet();

	/** Manifest describing what files should be included in the deployment */
	private String _deploymentManifest = null;

	/** Files NOT to include in the manifest */
	private List _exclusions = new ArrayList();

	/** Performance meter */
	private PerformanceMeter _meter = PerformanceMeterFactory.getPerformanceMeter(
		"DesktopManifestServlet");

	private Log _log = LogFactory.getLog("DesktopManifestServlet");

	/** Map of content types by file extension */
	private Map _extensionToContentType = new HashMap();
	
	/** The servlet context for this servlet */
	private ServletContext _context = null;	
	
	private AppletParameterInterface _appletParameters = new AppletParameters();

	
	/**
	 * @see javax.servlet.http.HttpServlet#init(ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		// This runs before the configuration check, so the applet parameters are initialised even
		// when no desktop deployment exists. Their tags are appended before the closing manifest
		// tag.
		_appletParameters.init();

		_context = config.getServletContext();
		
		// Without the deployment configuration, no manifest, exclusions or type map are built.
		// Each request is answered with 404 at the matching check in service().
		if (Configuration.isConfigurationPresent(DESKTOP_XML_FILE_NAME))
		{
			// Exclusions must be loaded before createDeploymentManifest(), because directory
			// walking consults _exclusions. Once loaded, they are never changed.
			lookupExcludes();
			loadFileExtensionToContentTypeMap();
			try
			{
				createDeploymentManifest();
			}
			catch (IOException e)
			{
				// The failure is only logged. The servlet stays in service, and requests can still
				// reach the manifest branch.
				_log.exception(e);
			}
		}
	}

	/**
	 * @see javax.servlet.http.HttpServlet#service(HttpServletRequest, 
	 *   HttpServletResponse)
	 */
	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		_meter.stop(_meter.start("service()"));

		if (!Configuration.isConfigurationPresent(DESKTOP_XML_FILE_NAME))
		{
			res.sendError(
				HttpServletResponse.SC_NOT_FOUND, 
				ResourceDictionary.getMessage(
					MSG_NO_DESKTOP_CLIENT_DEPLOYMENT_FOUND, 
					DesktopDeploymentManifestServlet.class));
			return;
		}

		// The comparison ignores case. Any other method, HEAD included, is answered with 405.
		if (!HTTP_GET_METHOD.equalsIgnoreCase(req.getMethod()))
		{
			res.sendError(
				HttpServletResponse.SC_METHOD_NOT_ALLOWED, 
				ResourceDictionary.getMessage(
					MSG_ONLY_GET_METHOD_SUPPORTED, 
					DesktopDeploymentManifestServlet.class));
			return;
		}

		// If they're requesting a specific file, send it back to them.
		// Otherwise send them the manifest.
		if (req.getParameter(RESOURCE_PARAMETER) != null)
		{
			handleRequestedResource(req, res);
		}
		else 
		{
			res.setContentType("text/xml");
			res.getWriter().print(_deploymentManifest);
		}
	}

	/**
	 * Generates a configuration file describing how to deploy the
	 * desktop client based on settings in desktop-client-deployment.xml
	 * and obnonor.xml.
	 *
	 * This configuration file includes how to deploy the core binary (jar file), 
	 * flat file resources (e.g. spring config files), plugins, and all 
	 * client classpath entries.
	 */
	private void createDeploymentManifest() throws IOException
	{
		StringBuffer buff = new StringBuffer(START_TAG);
		// Property values are inserted unescaped between the attribute quotes.
		buff.append(MAJOR_VERSION_ATTRIBUTE).
			 append(PropertiesLoader.getProperty("Obnonor.version.major")).
				 append(CLOSE_ATTRIBUTE).
			 append(MINOR_VERSION_ATTRIBUTE).
			 append(PropertiesLoader.getProperty("Obnonor.version.minor")).
			 	append(CLOSE_ATTRIBUTE).
			 append(MAINTENANCE_VERSION_ATTRIBUTE).
				 append(PropertiesLoader.getProperty("Obnonor.version.maintenance")).
				 	append(CLOSE_ATTRIBUTE).
			 append(BUILD_NUMBER_ATTRIBUTE).
				 append(PropertiesLoader.getProperty("Obnonor.build.number")).
				 	append(CLOSE_ATTRIBUTE).
				 append(">\n");

		// Add the desktop-client-xml and desktop client binary.
		addResourceWithTag(
			START_CONFIGURATION_TAG, buff, DESKTOP_XML_PATH, false, null);
		// Because the configuration file and the binary both go through getUrlFromPath, their
		// /WEB-INF/ paths are whitelisted and become downloadable.
		addResourceWithTag(
			START_BINARY_TAG, buff, DESKTOP_CLIENT_JAR_PATH, false, null);

		// We add resources to the deployment manifest by:
		// 1. Adding any listed explicitly in the manifest.
		// 2. Adding at the directory level (recursively if configured).
		// 3. Adding plugins.
		// 4. Adding client classpath entries by walking them.

		// Notice that the passed-in buffer keeps growing with the following
		// method calls.
		addIndividualResourcesToManifest(buff);
		// This order fixes the order of the sections in the manifest. Only directory walks apply
		// exclusions. Individual resources and classpath archives are listed even when they match
		// an exclusion, and a file reached twice is listed twice.
		addDirectoriesToManifest(buff);
		addPluginsToManifest(buff);
		addClasspathEntries(buff);
		
		buff.append(_appletParameters.getAppletParametersAsTags());

		buff.append(END_TAG);

		// The manifest is built once in init and is not rebuilt per request. If creation threw,
		// this field stays null.
		_deploymentManifest = buff.toString();
	}

	/**
	 * Handle a request for a specific file in the WAR.
	 */
	private void handleRequestedResource(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException
	{
		String resource = req.getParameter(RESOURCE_PARAMETER);

		// Membership is an exact string match against paths recorded during init. "/WEB-INF/a.jar"
		// is served, but "WEB-INF/a.jar" or "/WEB-INF//a.jar" is refused.
		if (!_requestableWebInfResources.contains(resource))
		{
			res.sendError(
				HttpServletResponse.SC_FORBIDDEN, 
				ResourceDictionary.getMessage(
					MSG_NO_ACCESS_TO_WEB_INF_ALLOWED, 
					DesktopDeploymentManifestServlet.class));
			return;
		}

		InputStream resourceStream = _context.getResourceAsStream(resource);
		if (resourceStream == null)
		{
			// This is an error, since it was in the formerly created manifest.
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// The type is looked up by the requested path's extension, defaulting to
		// application/octet-stream.
		res.setContentType(getContentType(resource));

		OutputStream outputStream = res.getOutputStream();

		// The pooled buffer is returned in finally, so a failed write does not leak it. The loop
		// uses buff.length, so a larger pooled array still works.
		byte[] buff = ByteBufferPool.checkout(16384);
		try
		{
			int read = 0;
			// The loop copies until read() reports end of stream with -1. The response stream is
			// left open for the container.
			while ((read = resourceStream.read(buff, 0, buff.length)) != -1)
			{
				outputStream.write(buff, 0, read);
			}
		}
		finally
		{
			ByteBufferPool.checkin(buff);
			resourceStream.close();
		}
	}

	/**
	 * Add all elements found in /client-app/client-classpath to the
	 * manifest.
	 */
	private void addClasspathEntries(StringBuffer buff) throws IOException
	{
		buff.append(CLASSPATH_RESOURCES_COMMENT);

		// Add the client classpath entries.
		Element element = Configuration.getElement(CLASSPATH_XPATH, "client.xml");

		// For each classpath entry, walk it and download 
		// the jar or the jars within the directory.
		Vector children = element.getChildren();
		Enumeration childEnumeration = children.elements();
		while (childEnumeration.hasMoreElements())
		{
			Element child = (Element)childEnumeration.nextElement();

			if (ARCHIVE_LOCAL_NAME.equals(child.getLocalName()))
			{
				// Load jars specified by path.
				String path = child.getAttribute("path");
				if (path != null)
				{
					// Classpath paths are used as written, without getCleanPath. A path lacking
					// the leading slash will not start with "/WEB-INF/" and is not routed through
					// this servlet.
					addResource(buff, path, true);
				}
				else
				{
					// Not supporting URLs for deploying the desktop client.
					_log.error(MSG_CLASSPATH_ENTRIES_BY_URL_NOT_SUPPORTED);
				}
			}
			else if (DIRECTORY_LOCAL_NAME.equals(child.getLocalName()))
			{
				// Walk directories specified by path.
				String path = child.getAttribute("path");
				if (path != null)
				{
					// The root passed here is the configured directory itself. Every file found
					// beneath it, at any depth, gets classpathRoot set to that top path.
					addDirectory(path, buff, true, true, path);
				}
				else
				{
					// Not supporting URLs for deploying the desktop client.
					_log.error(MSG_CLASSPATH_ENTRIES_BY_URL_NOT_SUPPORTED);
				}
			}
			else if (PRE_LOADED_LOCAL_NAME.equals(child.getLocalName()))
			{
				// Load jars specified by path
				Vector jars = child.getChildren();
				Enumeration jarEnumeration = jars.elements();
				while (jarEnumeration.hasMoreElements())
				{
					Element archive = (Element)jarEnumeration.nextElement();
					if (ARCHIVE_LOCAL_NAME.equals(archive.getLocalName()))
					{
						String path = archive.getAttribute("path");
						if (path != null)
						{
							addResource(buff, path, true);
						}
						else
						{
							// Not supporting URLs for deployment of desktop client.
							_log.error(MSG_CLASSPATH_ENTRIES_BY_URL_NOT_SUPPORTED);
						}
					}
				}
			}
		}	
	}

	/**
	 * Add the plugins to the manifest.
	 */
	private void addPluginsToManifest(StringBuffer buff) throws IOException
	{
		buff.append(PLUGIN_RESOURCES_COMMENT);

		// Add in the plugins installed in the configured plugin directory
		// (/WEB-INF/client/plugins by default).
		String pluginDir = 
			Configuration.getStringFromConfig(
				"/server/plugins/plugin-dir", 
				"obnonor.xml",
				"/WEB-INF/client/plugins/");
		
		// Adds the trailing slash, matching the form getResourcePaths uses for directories.
		if (!pluginDir.endsWith("/"))
		{
			pluginDir = new StringBuffer(pluginDir).append("/").toString();
		}
		
		// This walk is non-recursive, so subdirectories of the plugin directory are skipped. The
		// pre-loaded directory, a subdirectory under the defaults, is therefore added separately
		// below.
		addDirectory(pluginDir, buff, false);

		// Add in the pre-loaded plugins.
		String preLoadedPluginDir = 
			Configuration.getStringFromConfig(
				"/server/plugins/pre-loaded-plugin-dir", 
				"obnonor.xml", 
				"/WEB-INF/client/plugins/pre-loaded/");
				
		if (!preLoadedPluginDir.endsWith("/"))
		{
			preLoadedPluginDir = new StringBuffer(preLoadedPluginDir).append("/").toString();
		}
		
		addDirectory(preLoadedPluginDir, buff, false);
	}


	/**
	 * Add the resources specifically listed in desktop-client-deployment.xml
	 * to the manifest.
	 */
	private void addIndividualResourcesToManifest(StringBuffer buff) throws IOException
	{
		buff.append(INDIVIDUAL_RESOURCES_COMMENT);

		// Each listed string becomes one resource entry after a leading slash is added.
		List resources = Configuration.getStrings(
			INDIVIDUAL_RESOURCES_XPATH, DESKTOP_XML_FILE_NAME);

		if (_log.isDebug())
		{
			_log.debug(
				ResourceDictionary.getMessage(
					"xIndividualResourcesListed", 
					DesktopDeploymentManifestServlet.class, 
					String.valueOf(resources.size())));
		}
		
		Iterator resourceIterator = resources.iterator();
		while (resourceIterator.hasNext())
		{
			String path = getCleanPath((String)resourceIterator.next());
	
			if (_log.isDebug())
			{
				_log.debug(
					ResourceDictionary.getMessage(
						"addingIndividualResource", 
						DesktopDeploymentManifestServlet.class, 
						path));
			}
				
			addResource(buff, path, false);
		}	
	}
	
	/** 
	 * Add all directories to the manifest.
	 */
	private void addDirectoriesToManifest(StringBuffer buff) throws IOException
	{
		buff.append(DIRECTORY_RESOURCES_COMMENT);

		List directoryElements = 
			Configuration.getElements(DIRECTORIES_XPATH, DESKTOP_XML_FILE_NAME);

		if (_log.isDebug())
		{
			_log.debug(
				ResourceDictionary.getMessage(
					"xDirectoryResourcesListed", 
					DesktopDeploymentManifestServlet.class, 
					String.valueOf(directoryElements.size())));
		}

		Iterator directoryIterator = directoryElements.iterator();
		while (directoryIterator.hasNext())
		{
			Element directory = (Element)directoryIterator.next();
			// Directories are walked non-recursively unless the recursive attribute says
			// otherwise.
			boolean isRecursive = false;
			
			String recursive = directory.getAttribute("recursive");
			if (recursive != null)
			{
				isRecursive = Configuration.parseBoolean(recursive);
			}
			
			// Relative entries are made absolute, because ServletContext paths must start with
			// "/".
			String path = getCleanPath(directory.getFirstTextChild());
			addDirectory(path, buff, isRecursive);
		}	
	}

	/** 
	 * Add a directory into the manifest. The directory
	 * will be recursively traversed if isRecursive is true.
	 */
	private void addDirectory(
		String path, 
		StringBuffer buff, 
		boolean isRecursive) 
		throws IOException
	{
		addDirectory(path, buff, isRecursive, false);
	}

	/** 
	 * Add a directory into the manifest. If isClasspathResource is
	 * true, this method sets resources found under this directory
	 * as classpath resources on the client (i.e. they would be treated
	 * as if they were part of the desktop client jar file). If 
	 * isClasspathResource is false, they are added as individual files.
	 * 
	 * The directory will be recursively traversed if isRecursive is true.
	 */
	private void addDirectory(
		String path, 
		StringBuffer buff, 
		boolean isRecursive, 
		boolean isClasspathResource) 
		throws IOException
	{
		addDirectory(path, buff, isRecursive, isClasspathResource, null);
	}

	/** 
	 * Add a directory into the manifest. If isClasspathResource is
	 * true, this method sets resources found under this directory
	 * as classpath resources on the client (i.e. they would be treated
	 * as if they were part of the desktop client jar file). If 
	 * isClasspathResource is false, they are added as individual files.
	 * 
	 * The directory will be recursively traversed if isRecursive is true.
	 * The 'root' is used to indicate which root classpath entry this
	 * file is located under.
	 */
	private void addDirectory(
		String path, 
		StringBuffer buff, 
		boolean isRecursive, 
		boolean isClasspathResource,
		String root) throws IOException
	{
		// Per the servlet API, this is null when nothing exists at the path, so a missing
		// directory silently adds nothing.
		Set resourcePaths = _context.getResourcePaths(path);
		if (resourcePaths != null)
		{
			Iterator pathIterator = resourcePaths.iterator();
			while (pathIterator.hasNext())
			{
				String resourcePath = getCleanPath((String)pathIterator.next());
				
				// Paths returned by getResourcePaths that end in "/" denote subdirectories.
				// Without recursion, they are dropped rather than listed.
				if (resourcePath.endsWith("/"))
				{
					if (isRecursive)
					{
						// Subdirectories are tested against the exclusions too. A directory
						// matching a suffix is skipped with everything under it.
						if (!isResourceExcluded(resourcePath))
						{
							addDirectory(
								resourcePath, 
								buff, 
								true, 
								isClasspathResource,
								root);
						}
					}
				}
				else if (!isResourceExcluded(resourcePath))
				{
					addResource(buff, resourcePath, isClasspathResource, root);
				}
			}
		}
	}

	/** 
	 * Returns true if 'path' should not be added to the manifest (i.e. it
	 * matches one of the exclusions specified in desktop-client-deployment.xml
	 */
	private boolean isResourceExcluded(String path)
	{
		Iterator exclusionIterator = _exclusions.iterator();
		while (exclusionIterator.hasNext())
		{
			Exclusion e = (Exclusion)exclusionIterator.next();
			if (e.isMatch(path))
			{
				return true;
			}
		}

		return false;
	}

	/** 
	 * Return the URL at which a file can be requested via this servlet
	 */
	private String getUrlFromPath(String path)
	{
		if (path.startsWith("/WEB-INF/"))
		{
			// The path is appended unencoded. For example, "/WEB-INF/a.xml" becomes
			// "/DesktopManifestServlet?resource=/WEB-INF/a.xml". The client must send back the
			// same string so it matches the whitelist.
			String url = DesktopDeploymentManifestServlet.SERVLET_PATH + 
				"?" + RESOURCE_PARAMETER + "=" + path;
			// This set is the only whitelist checked before a /WEB-INF/ file is served. It is
			// filled purely as a side effect of building the manifest, so only /WEB-INF/ paths
			// that were written into the manifest become downloadable.
			_requestableWebInfResources.add(path);
			return url;
		}
		else
		{
			// We're assuming this is local to the WAR...for now.
			return path;
		}
	}
	
	/**
	 * Returns the passed-in path prefaced with a
	 * slash (if not already present).
	 */
	private String getCleanPath(String path)
	{
		// For example, "images/a.gif" becomes "/images/a.gif". An already absolute path is
		// returned unchanged.
		if (!path.startsWith("/"))
		{
			path = new StringBuffer("/").append(path).toString();
		}
		
		return path;
	}

	/** 
	 * Return the last modified time for the file (in millis since the epoch).
	 */
	private String getLastModifiedTime(String path) throws IOException
	{
		URL url = getServletContext().getResource(path);
		if (url != null)
		{
			// the connection opens the file to read its date: closed again
			URLConnection connection = url.openConnection();
			try
			{
				return String.valueOf(connection.getLastModified());
			}
			finally
			{
				connection.getInputStream().close();
			}
		}
		else
		{
			// A missing resource gets the build time as its timestamp. Each time the manifest is
			// rebuilt, it therefore looks newer.
			return String.valueOf(System.currentTimeMillis());
		}
	}

	/**
	 * Append a <resource> element to buff with the given information.
	 */
	private void addResource(StringBuffer buff, String path, boolean isClasspathResource) throws IOException
	{
		addResource(buff, path, isClasspathResource, null);
	}

	/**
	 * Append a <resource> element to buff with the given information.
	 */
	private void addResource(
		StringBuffer buff, 
		String path, 
		boolean isClasspathResource,
		String root) 
		throws IOException
	{
		addResourceWithTag(
			START_RESOURCE_TAG, buff, path, isClasspathResource, root);
	}

	/**
	 * Append a resource tag to buff with the given information.
	 */
	private void addResourceWithTag(
		String openTag,
		StringBuffer buff, 
		String path, 
		boolean isClasspathResource,
		String root) 
		throws IOException
	{
		String url = getUrlFromPath(path);
		
		// Path and URL are written into the attributes as they are. A quote or ampersand in a
		// configured path would therefore produce malformed manifest XML.
		buff.append(openTag).
			 append(URL_ATTRIBUTE).append(url).append(CLOSE_ATTRIBUTE).
			 	append("\n              ").
			 append(PATH_ATTRIBUTE).append(path).append(CLOSE_ATTRIBUTE).
			 	append("\n              ").
			 append(LAST_MODIFIED_ATTRIBUTE).
			 	append(getLastModifiedTime(path)).append(CLOSE_ATTRIBUTE);

		if (isClasspathResource)
		{
			buff.append("\n              ").append(CLASSPATH_ATTRIBUTE);
		}

		// A classpathRoot attribute is written only for files found under a classpath directory
		// entry.
		if (root != null)
		{
			buff.
				append("\n              ").
				append(CLASSPATH_ROOT_ATTRIBUTE).
				append(root).
				append(CLOSE_ATTRIBUTE);
		}
	
		buff.append(CLOSE_RESOURCE_TAG);
	}

	/**
	 * Cache the excludes-by-extension information
	 */
	private void lookupExcludes()
	{
		List excludes = 
			Configuration.getElements(EXCLUDES_XPATH, DESKTOP_XML_FILE_NAME);

		Iterator excludeIterator = excludes.iterator();
		while (excludeIterator.hasNext())
		{
			_exclusions.add(new Exclusion((Element)excludeIterator.next()));
		}

		// This is a suffix match like the configured ones, so it skips any subdirectory whose path
		// ends in "/WEB-INF/" found while walking. It never matches a file, because file paths do
		// not end in "/". It is not checked against the top directory passed to addDirectory.
		_exclusions.add(new Exclusion("/WEB-INF/", true));
	}

	/**
	 * Loads file extensions and their content types.
	 */
	private void loadFileExtensionToContentTypeMap()
	{
		List entries = Configuration.getElements(ENTRIES, "obnonor.xml");
		Iterator entryIterator = entries.iterator();
		while (entryIterator.hasNext())
		{
			Element entry = (Element)entryIterator.next();
			String extension = entry.getAttribute(EXTENSION_ATTRIBUTE);
			String contentType = entry.getAttribute(CONTENT_TYPE_ATTRIBUTE);
	
			// An entry lacking either attribute is logged and skipped, so the remaining entries
			// still load.
			if (extension == null || contentType == null)
			{
				_log.error(ResourceDictionary.getMessage(MSG_ERROR_MALFORMED_MAP_ENTRY, 
					DesktopDeploymentManifestServlet.class, 
					new String[] {entry.toXml(true)}));
				continue;
			}
	
			// Given that the user may have used mixed case and whitespace,
			// we want to strip the whitespace and store the extension in
			// lowercase so that lookups can be consistent.
			extension = extension.trim().toLowerCase();
			contentType = contentType.trim();
	
			_extensionToContentType.put(extension, contentType);
		}
	}

	/**
	 * Return the <code>content-type</code> for the file denoted by the given
	 *  filename. If a more specific <code>content-type</code> is 
	 * configured for the extension of the file then it is used, otherwise a
	 * default <code>content-type</code> of <code>application/octet-stream</code>
	 *  is returned.
	 * 
	 *  @param   filename  A filename the <code>content-type</code> is required for
	 */
	private String getContentType(String filename)
	{
		String extension = getFileExtension(filename);
		// Lowercased to match the keys, which were lowercased when loaded.
		String contentType = extension == null ? 
			DEFAULT_CONTENT_TYPE : 
			(String)_extensionToContentType.get(extension.toLowerCase());
		
		if (contentType == null)
		{
			contentType = DesktopDeploymentManifestServlet.DEFAULT_CONTENT_TYPE;
		} 
		
		return contentType;
	}
	
	/**
	 * Return the extension of the file denoted by the given filename. The extension
	 *  includes the leading period. If the file is determined to have no extension
	 *  then the return value will be <code>null</code>.
	 *  
	 *  @param   filename  A filename to determine the extension for
	 */
	private String getFileExtension(String filename)
	{
		int index = filename.lastIndexOf(".");
		String extension = null;
		
		// The dot is searched in the whole path, not just the file name. "/WEB-INF/a.jar" gives
		// ".jar", but "/WEB-INF/my.dir/file" gives ".dir/file", which matches no map key and falls
		// back to the default type. An index of 0 yields null.
		if (index > 0)
		{
			extension = filename.substring(index);
		}

		return extension;
	}

	/** 
	 * Describes a set of resources to not deploy to the client.
	 */
	private final static class Exclusion
	{
		/**
		 * Holds any path suffix, not only an extension. The built-in WEB-INF exclusion stores a
		 * directory suffix here.
		 */
		private String _extension = null;
		private boolean _isCaseSensitive = false;

		public Exclusion(String path, boolean isCaseSensitive)
		{
			_extension = path;
			_isCaseSensitive = isCaseSensitive;
		}

		public Exclusion(Element e)
		{
			_extension = e.getFirstTextChild();
			String isCaseSensitive = e.getAttribute("caseSensitive");
			if (isCaseSensitive != null)
			{
				// When the attribute is absent, matching stays case-insensitive.
				_isCaseSensitive = Configuration.parseBoolean(isCaseSensitive);
			}
		}

		/** 
		 * Return true if supplied path matches this exclusion.
		 */
		public boolean isMatch(String path)
		{
			if (_isCaseSensitive)
			{
				// This is a plain suffix test, not a true extension test. The exclusion ".bak"
				// matches "/x/y.bak", and without case sensitivity it also matches "/x/y.BAK".
				return path.endsWith(_extension);
			}
			else
			{
				return path.toLowerCase().endsWith(_extension.toLowerCase());
			}
		}
	}
}
