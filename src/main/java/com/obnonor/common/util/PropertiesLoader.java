package com.obnonor.common.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * Loads property files from the class path into one store shared by all.
 */
public class PropertiesLoader
{
	private static Properties s_properties = new Properties();

	/**
	 * Adds the properties of the class path resource to the store.
	 */
	public static synchronized void load( String resourcePath )
	{
		try
		{
			InputStream in = PropertiesLoader.class.getClassLoader().getResourceAsStream( resourcePath );
			if ( in == null )
			{
				System.err.println( "PropertiesLoader: resource not found: " + resourcePath );
				return;
			}
			try
			{
				s_properties.load( in );
			}
			finally
			{
				in.close();
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	public static String getProperty( String key )
	{
		return s_properties.getProperty( key );
	}

	public static String getProperty( String key, String defaultValue )
	{
		return s_properties.getProperty( key, defaultValue );
	}

	public static boolean getBoolean( String key, boolean defaultValue )
	{
		String s = getProperty( key );
		return ( s == null ) ? defaultValue : Boolean.valueOf( s.trim() ).booleanValue();
	}
}
