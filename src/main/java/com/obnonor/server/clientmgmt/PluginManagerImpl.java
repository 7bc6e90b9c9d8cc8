package com.obnonor.server.clientmgmt;

import com.obnonor.common.util.Configuration;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;

/**
 * The plugins are the jars of the plugin directories of obnonor.xml 
 * (/server/plugins/plugin-dir and pre-loaded-plugin-dir, in the webapp), 
 * read at each call; a plugin's key is its jar name without ".jar".
 */
public class PluginManagerImpl implements PluginManager
{
	private ServletContext _context;

	public PluginManagerImpl( ServletContext context )
	{
		_context = context;
	}

	public Set getPluginKeys()
	{
		Set keys = new TreeSet();
		Iterator it = getJarNames( "/server/plugins/plugin-dir", "/WEB-INF/client/plugins/" ).iterator();
		while ( it.hasNext() )
		{
			String jar = (String) it.next();
			keys.add( jar.substring( 0, jar.length() - ".jar".length() ) );
		}
		return keys;
	}

	public Collection getPreLoadedPluginJarNames()
	{
		return getJarNames( "/server/plugins/pre-loaded-plugin-dir", "/WEB-INF/client/plugins/pre-loaded/" );
	}

	private Set getJarNames( String path, String defaultDir )
	{
		String dir = Configuration.getStringFromConfig( path, Configuration.OBNONOR_XML, defaultDir ).trim();
		Set names = new TreeSet();
		Set paths = _context.getResourcePaths( dir.endsWith( "/" ) ? dir : dir + "/" );
		if ( paths != null )
		{
			for ( Iterator it = paths.iterator(); it.hasNext(); )
			{
				String name = (String) it.next();
				if ( name.endsWith( ".jar" ) )
				{
					names.add( name.substring( name.lastIndexOf( '/' ) + 1 ) );
				}
			}
		}
		return names;
	}
}
