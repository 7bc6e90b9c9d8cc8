package com.obnonor.server.resourcepool.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks on pooled daemon threads.
 */
public class ThreadPool
{
	private static ExecutorService s_executor = Executors.newCachedThreadPool( new ThreadFactory()
	{
		public Thread newThread( Runnable r )
		{
			Thread t = new Thread( r, "ObnonorThreadPool" );
			t.setDaemon( true );
			return t;
		}
	} );

	public static void submit( Runnable task )
	{
		s_executor.execute( task );
	}
}
