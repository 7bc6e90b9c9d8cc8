package com.obnonor.server.util;

import com.obnonor.exceptions.ObnonorException;

import javax.servlet.ServletContext;

/**
 * Told when the Obnonor server starts and stops. Implementations are named in
 * the property ObnonorServer.lifecycleListeners and have a public no-argument constructor.
 */
public interface ObnonorServerLifecycleListener
{
	public void onInitialize( ServletContext context ) throws Exception;

	public void onDestroy( ServletContext context ) throws ObnonorException;
}
