/*
 * Works out once whether the code runs on a server, a desktop client or an applet client, by which
 * marker classes can be loaded, and caches the answer. Other methods branch on it: class loading
 * uses the server class loader off the client, and configuration reads go reflectively to a server
 * configuration class. Those reads return null or the given default on a client, when that class
 * is missing, or on any exception. Also holds the short-seed flag, which is read from server
 * configuration only after onServerConfigLoaded has been called.
 */
package com.obnonor.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Utils
{
    private static final String SHARED_CLIENT_CLASS = "com.obnonor.client.ClientSession";
    private static final String NON_DESKTOP_CLIENT_CLASS = "com.obnonor.client.launcher.DefaultJvmDetector";
    private static final String SERVER_CONFIGURATION_CLASS = "com.obnonor.common.util.Configuration";

    private static final int RUNNING_ON_APPLET_CLIENT = 1;
    private static final int RUNNING_ON_SERVER = 2;
    private static final int RUNNING_ON_DESKTOP_CLIENT = 3;
    private static final int RUNNING_ON_UNDERTERMINED = -1;

    /**
     * Set once by getRuntimeLocation and never reset afterwards.
     */
    private static int s_runningLocation = RUNNING_ON_UNDERTERMINED;
    /**
     * s_isShortSeed holds the value; s_isShortSeedSet marks it as fixed, either by setIsShortSeed
     * or by a configuration read.
     */
    private static boolean s_isShortSeed = true;
    private static boolean s_isServerConfigLoaded = false;
    private static boolean s_isShortSeedSet = false;

    public synchronized static boolean isRunningOnClient()
    {
        return isRunningOnAppletClient() || isRunningOnDesktopClient();
    }

    public synchronized static boolean isRunningOnDesktopClient()
    {
        return getRuntimeLocation() == RUNNING_ON_DESKTOP_CLIENT;
    }

    public synchronized static boolean isRunningOnAppletClient()
    {
        return getRuntimeLocation() == RUNNING_ON_APPLET_CLIENT;
    }

    /**
     * If the named server loader class or its static getInstance can't be reached, every exception
     * is swallowed and this class's own loader is used.
     */
    public static ClassLoader getServerClassLoader()
    {
        try
        {
            Class obnonorClassLoaderClass = Class.forName( "com.obnonor.server.util.ObnonorClassLoader" );
            Method getInstance = obnonorClassLoaderClass.getDeclaredMethod( "getInstance", new Class[] {} );
            return (ClassLoader)getInstance.invoke( null, new Object[] {} );
        }
        catch ( Exception e )
        {
        }
        return Utils.class.getClassLoader();
    }

    /**
     * Only ClassNotFoundException turns into null; on the server the class is also initialized
     * through the server class loader.
     */
    public synchronized static Class getClass( String name )
    {
        try
        {
            Class result = null;
            if ( isRunningOnClient() )
                result = Class.forName( name );
            else
                result = Class.forName( name, true, getServerClassLoader() );
            return result;
        }
        catch ( ClassNotFoundException e )
        {
        }
        return null;
    }

    public static String getServerConfigString( String name )
    {
        try
        {
            if ( isRunningOnClient() )
                return null;
            Class configClass = getClass( SERVER_CONFIGURATION_CLASS );
            if ( configClass == null )
                return null;
            Method getString = configClass.getDeclaredMethod( "getString", new Class[] { String.class } );
            // The class object is passed as the target, which invoke ignores for a static method.
            return (String)getString.invoke( configClass, new Object[] { name } );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return null;
    }

    public static String getClientConfigString( String key )
    {
        try
        {
            if ( isRunningOnClient() )
                return null;

            Class configClass = getClass( SERVER_CONFIGURATION_CLASS );
            if ( configClass == null )
                return null;

            // The public static CLIENT_XML field supplies the second argument that selects the
            // client configuration.
            Field CLIENT_XML = configClass.getField("CLIENT_XML");
            String clientXml = (String) CLIENT_XML.get(configClass);

            Method getStringFromConfig = configClass.getDeclaredMethod("getStringFromConfig", new Class[] { String.class, String.class });
            return (String)getStringFromConfig.invoke( configClass, new Object[] { key, clientXml } );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean getServerConfigBoolean(String key, boolean defaultValue)
    {
        try
        {
            if ( isRunningOnClient() )
                return defaultValue;

            Class configClass = getClass( SERVER_CONFIGURATION_CLASS );
            if ( configClass == null )
                return defaultValue;

            Method getBoolean = configClass.getDeclaredMethod( "getBoolean", new Class[] { String.class, boolean.class } );
            // The default is boxed for the reflective call and the returned Boolean unboxed.
            return ((Boolean)getBoolean.invoke( configClass, new Object[] { key, defaultValue ? Boolean.TRUE : Boolean.FALSE })).booleanValue();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        return defaultValue;
    }

    public static boolean getClientConfigBoolean(String key, boolean defaultValue)
    {
        try
        {
            if ( isRunningOnClient() )
                return defaultValue;

            Class configClass = getClass( SERVER_CONFIGURATION_CLASS );
            if ( configClass == null )
                return defaultValue;

            Field CLIENT_XML = configClass.getField("CLIENT_XML");
            String clientXml = (String) CLIENT_XML.get(configClass);

            Method getBoolean = configClass.getDeclaredMethod( "getBoolean", new Class[] { String.class, String.class, boolean.class } );
            return ((Boolean)getBoolean.invoke( configClass, new Object[] { key, clientXml, defaultValue ? Boolean.TRUE : Boolean.FALSE })).booleanValue();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static boolean isShortSeed()
    {
        // On a client, or once fixed, the stored flag is returned; its initial value is true.
        if ( isRunningOnClient() || s_isShortSeedSet )
        {
            return s_isShortSeed;
        }
        else
        {
            // Before server configuration is loaded, true is returned without fixing the flag, so
            // a call after onServerConfigLoaded still reads the real setting.
            if ( s_isServerConfigLoaded )
            {
                s_isShortSeed = getServerConfigBoolean( "/server/id-generation/is-short-seed", true );
                s_isShortSeedSet = true;
                return s_isShortSeed;
            }
        }
        return true;
    }

    public static void setIsShortSeed(boolean isShortSeed)
    {
        s_isShortSeed = isShortSeed;
        s_isShortSeedSet = true;
    }


    public static void onServerConfigLoaded()
    {
        s_isServerConfigLoaded = true;
        // The flag is set before this call, so isShortSeed and the config readers already see
        // configuration as loaded while it runs.
        UidProvider.checkServerLoadTestSeed();
    }

    public static boolean isServerConfigLoaded()
    {
        return s_isServerConfigLoaded;
    }

    public static String getClassName( Object o )
    {
        // For "java.util.Vector" lastIndexOf gives 9, plus one is 10, leaving "Vector"; a name
        // without dots gives 0 and stays whole.
        String value = o.getClass().getName();
		int dotPos = value.lastIndexOf( "." ) + 1;

		if ( dotPos != -1 && dotPos < value.length() )
			value = value.substring( dotPos );
        return value;
    }

    private static int getRuntimeLocation()
    {
        // Probe order: no client marker means server; client marker plus the non-desktop marker
        // means applet; client marker alone means desktop. Throwable is caught, so linkage errors
        // also count as the class being absent.
        if ( s_runningLocation == RUNNING_ON_UNDERTERMINED )
        {
            try
            {
                Class.forName( SHARED_CLIENT_CLASS );
                try
                {
                    Class.forName( NON_DESKTOP_CLIENT_CLASS );
                    s_runningLocation = RUNNING_ON_APPLET_CLIENT;    // client and also Applet environment
                }
                catch ( Throwable t )
                {
                    s_runningLocation = RUNNING_ON_DESKTOP_CLIENT;    // client and also Desktop environment
                }
            }
            catch ( Throwable t )
            {
                // server side
                s_runningLocation = RUNNING_ON_SERVER;
            }
        }

        return s_runningLocation;
    }
}
