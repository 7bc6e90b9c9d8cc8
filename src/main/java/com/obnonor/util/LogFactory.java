/*
 * Hands out Log instances by choosing a source in a fixed order: a LogProvider registered for the
 * calling thread, then a cached console logger when running on a client, then a server logger
 * class loaded by name and queried reflectively. Providers are kept in a shared table keyed by
 * Thread, so getLog only sees a provider registered for the thread that calls it. If the server
 * logger can't be obtained reflectively, the error is printed to stderr and a console-backed
 * SynchronousLogger is returned instead.
 */
package com.obnonor.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LogFactory
{
    /**
     * Maps each Thread to its LogProvider, guarded by synchronizing on the table itself; a thread
     * has at most one provider, since a later put replaces the earlier one.
     */
    private static Hashtable s_threadToLogProviders = new Hashtable();
    private final static String SERVER_LOG_CLASS = "com.obnonor.common.log.Logger";

    /**
     * Console-backed loggers cached by name, so repeated client lookups for the same name return
     * the same instance.
     */
    private static Hashtable s_nameToConsoleLog = new Hashtable();

    public static void addLogProvider( Thread t, LogProvider provider )
    {
        // A null provider is dropped silently; Hashtable would reject a null value anyway.
        if ( provider == null ) return;
        synchronized ( s_threadToLogProviders )
        {
            s_threadToLogProviders.put( t, provider );
        }
    }

    public static void removeLogProvider( LogProvider provider )
    {
        // The same provider may be registered for several threads, so every matching key is
        // collected during the scan and then removed in a second pass; matching is by identity,
        // not equals.
        Vector toDelete = new Vector();
        synchronized ( s_threadToLogProviders )
        {
            for ( Enumeration threads = s_threadToLogProviders.keys(); threads.hasMoreElements(); )
            {
                Object curThread = threads.nextElement();
                if ( s_threadToLogProviders.get( curThread ) == provider )
                    toDelete.addElement( curThread );
            }
            for ( int i = 0; i < toDelete.size(); i++ )
                s_threadToLogProviders.remove( toDelete.elementAt( i ) );
        }
    }

    public static void removeLogProvider( Thread t )
    {
        synchronized ( s_threadToLogProviders )
        {
            s_threadToLogProviders.remove( t );
        }
    }

    public static boolean hasLogProvider( Thread t )
    {
        // Checks the given thread only, not the caller.
        return s_threadToLogProviders.containsKey( t );
    }

    public static Log getLog( String name )
    {
        // A registered provider takes priority even on a client or server.
        LogProvider provider = getLogProvider();
        if ( provider != null )
            return provider.getLog( name );

        if ( Utils.isRunningOnClient() )
            return getClientLog( name );

        Class serverLogClass = Utils.getClass( SERVER_LOG_CLASS );
        // When the server logger class can't be loaded, the caller is treated like a client and
        // gets a cached console logger.
        if ( serverLogClass == null )
            return getClientLog( name );

        return getServerLog( serverLogClass, name );
    }

    private static LogProvider getLogProvider()
    {
        synchronized ( s_threadToLogProviders )
        {
            return (LogProvider)s_threadToLogProviders.get( Thread.currentThread() );
        }
    }

    private static Log getClientLog( String name )
    {
        synchronized ( s_nameToConsoleLog )
        {
            // The check and insert happen under one lock, so two threads asking for the same new
            // name share a single instance.
            if ( !s_nameToConsoleLog.containsKey( name ) )
            {
                SynchronousLogger sl = new SynchronousLogger( name );
                sl.addLogConsumer( new ConsoleLogConsumer() );
                s_nameToConsoleLog.put( name, sl );
            }
            return (Log)s_nameToConsoleLog.get( name );
        }
    }

    private static Log getServerLog( Class serverLogClass, String name )
    {
        try
        {
            // getInstance must be static, because invoke is passed null as its target.
            Method getInstance = serverLogClass.getDeclaredMethod( "getInstance", new Class[] { String.class } );
            return (Log)getInstance.invoke( null, new Object[] { name } );
        }
        catch ( NoSuchMethodException e )
        {
            System.err.println( "Although running on the server, the static getInstance() method on the com.obnonor.common.log.Logger class could not be found." );
            e.printStackTrace();
        }
        catch ( IllegalAccessException e )
        {
            System.err.println( "Although running on the server, the static getInstance() method on the com.obnonor.common.log.Logger class could not be accessed." );
            e.printStackTrace();
        }
        catch ( InvocationTargetException e )
        {
            System.err.println( "There was an exception calling the server Log's getInstance( String name ) method." );
            e.printStackTrace();
        }
        // Reached only after one of the exceptions above; this logger is not cached, so each
        // failing call builds a new one.
        SynchronousLogger sl = new SynchronousLogger( name );
        sl.addLogConsumer( new ConsoleLogConsumer() );
        return sl;
    }
}
