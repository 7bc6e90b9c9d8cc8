package com.obnonor.server.resourcepool;

import com.obnonor.common.util.Configuration;

/**
 * The settings of one pool: the element /server/resource-pools/resource-pool 
 * of obnonor.xml whose name attribute is the pool's name.
 */
public class ResourcePoolConfig
{
	private String _name = null;

	public ResourcePoolConfig( String name )
	{
		_name = name;
	}

	public String getName()
	{
		return _name;
	}

	/**
	 * Returns the size held by the child element of the pool's element, or null 
	 * when it is not set.
	 */
	public Long getSize( String childName )
	{
		return Configuration.getSize( "/server/resource-pools/resource-pool[@name = '" + _name + "']/" + childName );
	}
}
