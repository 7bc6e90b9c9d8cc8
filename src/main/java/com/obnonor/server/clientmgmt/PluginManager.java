package com.obnonor.server.clientmgmt;

import com.obnonor.server.services.Service;

import java.util.Collection;
import java.util.Set;

/**
 * Knows the client plugins that the server offers.
 */
public interface PluginManager extends Service
{
	/**
	 * The keys of the plugins in the plugin directory.
	 */
	public Set getPluginKeys();

	/**
	 * The jar names of the plugins that are pre-loaded with the client.
	 */
	public Collection getPreLoadedPluginJarNames();
}
